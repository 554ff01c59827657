/*
 * Home screen that fetches two strings by key once its view exists. One is shown as an alert
 * popup, and the other is put into the announcement text view. Both arrive through Strings
 * callbacks, and the fetch runs again each time the view is recreated.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrotia.C;
import com.torrotia.R;
import com.torrotia.util.Strings;
import com.torrotia.util.Window;

public class HomeFragment extends AppFragment {
    private static final String STRING_ANNOUNCEMENT_POPUP = "announcementPopup";
    private static final String STRING_ANNOUNCEMENT_HOME = "announcementHome";

    private Context context = null;

    TextView announcementHome = null;
    /**
     * Per-instance guard: a recreated view of the same fragment fetches again but does not show
     * the alert a second time, while a new fragment instance starts at false.
     */
    private boolean popupShown = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(C.TAG, "HomeFragment");

        context = view.getContext();

        announcementHome = view.findViewById(R.id.announcementHome);
        fetchAnnouncement();
    }

    private void fetchAnnouncement() {
        Strings.get(STRING_ANNOUNCEMENT_POPUP, new Strings.Callback() {
            @Override
            public void onSuccess(String value) {
                // An empty value means there is no announcement; the popupShown check stops
                // repeated deliveries from stacking alerts.
                if (value == null || value.isEmpty() || popupShown) return;

                Window.alert(value, null);
                popupShown = true;
            }
        });

        Strings.get(STRING_ANNOUNCEMENT_HOME, new Strings.Callback() {
            @Override
            public void onSuccess(String value) {
                // Set without a check, so an empty value clears whatever text the layout held.
                announcementHome.setText(value);
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
