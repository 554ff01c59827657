/*
 * Shows a button that opens the coffee store dialog and logs an analytics event on each tap.
 * onViewCreated attaches the click listener and then calls init, which creates the store dialog if
 * none exists yet. The dialog reference is static, so every instance of this fragment and of its
 * subclasses opens one shared CoffeeStoreFragment.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torrotia.R;
import com.torrotia.util.Analytics;

public class CoffeeButtonFragment extends Fragment {
    /**
     * Static and never reset by this class, so the same dialog object, with its state, is reshown
     * on each opening.
     */
    private static DialogFragment coffeeStoreFragment = null;
    private static AlertDialog dialog = null;
    private Context context = null;

    class OnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            // The dialog exists only once some fragment has run init from onViewCreated. It is
            // added at once, so a second tap while it is still added opens nothing more.
            if (coffeeStoreFragment != null && !coffeeStoreFragment.isAdded()){
                coffeeStoreFragment.showNow(fm, "CoffeeStore");
            }

            // Logged on every tap, even when the dialog is already showing and nothing new opens.
            Analytics.logEvent("openedCoffee");

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        context = view.getContext();

        Button button = view.findViewById(R.id.coffeeButton);
        button.setOnClickListener(new CoffeeButtonFragment.OnClickListener());

        init();
    }

    /**
     * Protected so that subclasses which replace onViewCreated can still create the shared dialog;
     * only the first call across all instances creates it.
     */
    protected void init() {
        if (coffeeStoreFragment == null) {
            coffeeStoreFragment = new CoffeeStoreFragment();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        dialog = null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_coffeebutton, container, false);
    }
}
