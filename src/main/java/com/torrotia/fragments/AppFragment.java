/*
 * Base for fragments told when they are shown or hidden through the onDisplay and onHide hooks; a
 * child attached inside another fragment of this type takes on the parent's visible and refresh
 * flags and runs the matching hook at once.
 */
package com.torrotia.fragments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class AppFragment extends Fragment {

    public boolean visible;
    public boolean refresh;

    public void onDisplay(boolean refresh) {}

    public void onHide() {}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // Fragments at top level, or nested in another kind of fragment, keep their own flags and
        // get no hook call here.
        if (parent == null || !(parent instanceof AppFragment)) return;

        AppFragment appParent = (AppFragment) parent;
        visible = appParent.visible;
        refresh = appParent.refresh;

        if (visible) onDisplay(refresh);
        else onHide();
    }
}
