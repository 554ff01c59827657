/*
 * Coffee link with a different layout; that layout must still hold a coffeeLink view, which the
 * inherited onViewCreated finds and wires to the store.
 */
package com.torrotia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrotia.R;

public class CoffeeLinkFragmentResults extends CoffeeLinkFragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_coffeelink_results, container, false);
    }
}
