/*
 * Variant of the coffee button that uses a tappable text link instead of a button. It replaces
 * onViewCreated and onCreateView but reuses the parent's click listener and init, so it opens the
 * same shared store dialog.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrotia.R;

public class CoffeeLinkFragment extends CoffeeButtonFragment {
    private Context context = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        context = view.getContext();

        TextView textView = view.findViewById(R.id.coffeeLink);
        textView.setOnClickListener(new CoffeeButtonFragment.OnClickListener());

        // Needed here because this onViewCreated does not call super, where the parent would
        // otherwise call init.
        init();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_coffeelink, container, false);
    }
}
