/*
 * Help screen whose email text starts an email action through MainActivity.OnEmailClick, and which
 * tells the activity to hide its results option each time the screen is displayed.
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

import com.torrotia.MainActivity;
import com.torrotia.R;

public class HelpFragment extends AppFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();

        TextView email = view.findViewById(R.id.helpEmail);
        email.setOnClickListener(new MainActivity.OnEmailClick(context));
    }

    public void onDisplay(boolean refresh) {
        super.onDisplay(refresh);
        // Runs on every display, so coming here from the map, whose onDisplay turns the option on,
        // turns it off again.
        MainActivity.showResultsOption(false);
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_help, container, false);
    }
}
