/*
 * Lets the user choose a location, either by place name (a country dropdown plus an autocomplete
 * box) or by typed coordinates with hemisphere dropdowns, and stores the choice in LocalStorage as
 * place id, latitude and longitude. On first display it loads the place lists, restores the stored
 * place or locates the device through GPS and then GeoIP, and fills up to three recent-place
 * slots. Autocomplete clicks, recent-place clicks, location lookups and coordinate edits all end
 * in setCurrentPlace, which writes the widgets, persists the values and picks the visible tab.
 * Because setCurrentPlace and showTab change widgets whose listeners call onCoordChange, they move
 * coordListenerDebounceTill forward so those echoed events are dropped for 250 ms.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrotia.C;
import com.torrotia.MainActivity;
import com.torrotia.R;
import com.torrotia.data.CitiesDB;
import com.torrotia.data.MatchPlacesAdapter;
import com.torrotia.data.Places;
import com.torrotia.util.GPS;
import com.torrotia.util.GeoIP;
import com.torrotia.util.LocalStorage;
import com.torrotia.util.Window;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchBoxFragment extends AppFragment {

    /**
     * Must not exceed the length of recentPlaceElements, since populateRecentPlaces indexes that
     * array up to this bound.
     */
    private static final int MAX_RECENT_ENTRIES = 3;

    /**
     * Radius passed to Places.getNearestPlace; a located point with no known place inside it is
     * stored as custom coordinates.
     */
    private static final float CLOSEST_PLACE_WITHIN_KM = 40;
    /**
     * Milliseconds during which onCoordChange ignores events after the code itself changes
     * widgets.
     */
    private static final long COORD_LISTENER_DEBOUNCE_DURATION = 250;
    private static final String DEFAULT_COUNTRY_CODE = "US";
    /**
     * The two tab keys are internal names understood by showTab; RECENT_PLACES is the LocalStorage
     * key of the serialized recent list.
     */
    private static final String BY_NAME_TAB = "byNameTab", BY_COORD_TAB = "byCoordTab", RECENT_PLACES = "recentPlaces";
    private Spinner countriesSearchBox = null;
    private AutoCompleteTextView placesSearchBox = null;
    private EditText latitudeBox = null, longitudeBox = null;
    private Spinner latitudeDir = null, longitudeDir = null;
    private Button searchButton = null;
    private View byNameBox = null, byCoordBox = null, recentPlacesContainer = null;
    /**
     * One view per recent slot, filled in onViewCreated.
     */
    private TextView recentPlaceElements[] = { null, null, null };
    private TabLayout tabs = null;
    private Context context;
    private View view;
    private MatchPlacesAdapter placesAdapter;
    /**
     * Makes init run on the first onDisplay only.
     */
    private boolean inited = false;
    /**
     * Backs the country spinner's adapter, so a spinner position is an index into this list;
     * getCountryDropdownIdx and OnCountrySelected both depend on that.
     */
    private List<String> countriesSorted = null;
    private OnCoordDirChange dirChangeListener = new OnCoordDirChange();
    private OnCoordNumChange numChangeListener = new OnCoordNumChange();
    private OnCountrySelected countrySelectedListener = new OnCountrySelected();
    private OnPlaceClicked placeClickedListener = new OnPlaceClicked();
    private OnKeyboardDefocus onKeyboardDefocus = new OnKeyboardDefocus();
    private OnSearchFocus onSearchFocus = new OnSearchFocus();
    /**
     * Wall-clock time in ms before which coordinate listener events are dropped.
     */
    private long coordListenerDebounceTill = 0;
    /**
     * Name to put into the search box on the next country spinner callback; set by
     * setCurrentPlace, then consumed and cleared by OnCountrySelected.
     */
    private String placeNameQueued = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchbox, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v(C.TAG, "SearchBoxFragment");

        // Kept for hideKeyboard, alerts and adapter construction.
        this.context = view.getContext();
        this.view = view;

        // find views
        countriesSearchBox = view.findViewById(R.id.countriesSearchbox);
        placesSearchBox = view.findViewById(R.id.placesSearchbox);
        latitudeBox = view.findViewById(R.id.inputLatitude);
        longitudeBox = view.findViewById(R.id.inputLongitude);
        latitudeDir = view.findViewById(R.id.inputLatitudeDir);
        longitudeDir = view.findViewById(R.id.inputLongitudeDir);
        recentPlacesContainer = view.findViewById(R.id.recentPlaces);
        recentPlaceElements[0] = view.findViewById(R.id.recentPlace1);
        recentPlaceElements[1] = view.findViewById(R.id.recentPlace2);
        recentPlaceElements[2] = view.findViewById(R.id.recentPlace3);
        searchButton = view.findViewById(R.id.btnFindVisibleTimings);
        searchButton.setOnClickListener(new OnSearchClick());
        view.findViewById(R.id.btnLocateMe).setOnClickListener(new OnLocateMeClick());
        // Touching a direction spinner hides the soft keyboard without consuming the touch.
        latitudeDir.setOnTouchListener(onKeyboardDefocus);
        longitudeDir.setOnTouchListener(onKeyboardDefocus);

        // attach listeners
        tabs = view.findViewById(R.id.searchBoxTabs);
        tabs.addOnTabSelectedListener(new OnTabSelected());
        byNameBox = view.findViewById(R.id.byNameBox);
        byCoordBox = view.findViewById(R.id.byCoordBox);

        // initial setup
        tabs.getTabAt(0).select();
        // Sets the box visibility directly, without depending on a tab-selection callback firing.
        showTab(BY_NAME_TAB);
        // Registration also starts a debounce window, so events raised while the widgets settle
        // are ignored.
        attachListeners();
    }

    @Override
    public void onDisplay(boolean refresh) {
        super.onDisplay(refresh);

        // Setup waits for the first onDisplay rather than onViewCreated.
        if (!inited) {
            init();
            inited = true;
        }
    }

    private void init() {
        // Must come first: setCurrentPlace dereferences placesAdapter and countriesSorted, which
        // are created here.
        loadPlaces();
        initDefaultPlace();
        populateRecentPlaces();
    }

    private void initDefaultPlace() {
        // -1 means no place has been stored yet.
        int placeId = LocalStorage.getInt(C.PLACE_ID, -1);
        float latitude = LocalStorage.getFloat(C.LATITUDE, 0f);
        float longitude = LocalStorage.getFloat(C.LONGITUDE, 0f);
        String country = LocalStorage.getString(C.COUNTRY_CODE, null);

        if (placeId != -1) {
            Log.v(C.TAG, "Stored location used: " + placeId);

            // The exception for the custom id matters because it is stored for free coordinates,
            // which can only be restored from the saved latitude and longitude.
            if (placeId < 2000 && placeId != Places.CUSTOM_PLACE_ID) { // Stored place below 2000: locate afresh instead
                autoLocateMe();
            } else { // Custom coordinates or place from 2000 on: reuse the stored values
                setCurrentPlace(placeId, latitude, longitude, true, true);
            }
        } else {
            autoLocateMe();
        }

        // The country code is looked up separately, and only when none is stored; it does not
        // depend on which place gets chosen.
        if (country == null) {
            getCountryCode();
        }
    }

    private void autoLocateMe() {
        autoLocateMe(false);
    }

    /**
     * forced is true only from the Locate me button; only then does a failure of both GPS and
     * GeoIP raise an alert, while the automatic startup lookup just logs it.
     */
    private void autoLocateMe(boolean forced) {
        GPS.getDeviceLocation(new GPS.ResultCallback() {
            @Override
            public void onSuccess(Location location) {
                if (location == null) {
                    // A null fix is treated as a failure, so it falls through to GeoIP.
                    onFailure(new Exception("GPS returned null"));
                    return;
                }

                Log.v(C.TAG, "GPS location used: " + location);

                // Posting to the main looper makes setCurrentPlace, which touches views, run on
                // the UI thread whatever thread delivered the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentPlaceUsingCoordinates((float) location.getLatitude(), (float) location.getLongitude());
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                // Fallback when GPS fails or returns nothing.
                GeoIP.getLocation(new GPS.ResultCallback() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) {
                            onFailure(new Exception("GeoIP returned null"));
                            return;
                        }

                        Log.v(C.TAG, "GeoIP location used: " + location);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setCurrentPlaceUsingCoordinates((float) location.getLatitude(), (float) location.getLongitude());
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.w(C.TAG, "Couldn't fetch default location by any means. GeoIP error: ", e);

                        if (forced) {
                            Window.alert(context.getString(R.string.autolocate_failed));
                        }
                    }
                });
            }
        });
    }

    private void getCountryCode() {
        GeoIP.getLocation(new GPS.ResultCallback() {
            @Override
            public void onSuccess(Location location) {
                if (location == null) {
                    onFailure(new Exception("GeoIP returned null"));
                    return;
                }

                Log.v(C.TAG, "GeoIP location used: " + location);

                // The country code travels in the Location extras under C.COUNTRY_CODE.
                Bundle extras = location.getExtras();

                if (extras == null || !extras.containsKey(C.COUNTRY_CODE)) {
                    onFailure(new Exception("No country code in GeoIP result"));
                    return;
                }

                LocalStorage.putString(C.COUNTRY_CODE, extras.getString(C.COUNTRY_CODE));
            }

            @Override
            public void onFailure(Exception e) {
                // Every failure path, including missing extras, stores the default code.
                Log.v(C.TAG, "Defaulting to US country code: " + e.getMessage());
                LocalStorage.putString(C.COUNTRY_CODE, DEFAULT_COUNTRY_CODE);
            }
        });
    }

    private void setCurrentPlaceUsingCoordinates(float latitude, float longitude) {
        Places.Place closestKnownPlace = Places.getNearestPlace(latitude, longitude, CLOSEST_PLACE_WITHIN_KM);

        if (closestKnownPlace != null) {
            // Stores the known place's own coordinates, not the device's.
            setCurrentPlace(closestKnownPlace.id, closestKnownPlace.latitude, closestKnownPlace.longitude, true, true);
        } else {
            // When no known place lies within 40 km, the raw coordinates are kept under the custom
            // id. setCurrentPlace skips the place lookup for that id and switches to the
            // coordinates tab.
            setCurrentPlace(Places.CUSTOM_PLACE_ID, latitude, longitude, true, true);
        }
    }

    /**
     * The two flags let a caller leave alone the widget the user is editing: an autocomplete click
     * passes false for the search box, and coordinate typing passes false for the coordinate
     * boxes.
     */
    private void setCurrentPlace(int placeId, float latitude, float longitude, boolean changeSearchBox, boolean changeCoordsBox) {
        Places.Place place = null;
        Log.v(C.TAG, "setCurrentPlace: " + placeId + ", " + latitude + ", " + longitude);

        // The custom id never resolves to a place, so place stays null. The search box is then
        // cleared and the country is set to "custom".
        if (placeId != Places.CUSTOM_PLACE_ID) {
            place = Places.getPlace(placeId);
        }

        // Only magnitudes go into the text boxes; the sign goes into the direction spinners.
        // Example: latitude -33.5 gives "33.5" with direction index 1.
        final String latitudeStr = Math.abs(latitude) + "", longitudeStr = Math.abs(longitude) + "";
        // Index 0 means positive. Zero is not above 0, so 0 gets index 1.
        int latitudeDirInt = latitude > 0 ? 0 : 1;
        int longitudeDirInt = longitude > 0 ? 0 : 1;

        // Set before any setText or setSelection below, because those trigger the coordinate
        // listeners, which would otherwise re-store the values as a custom place. A time window
        // also covers callbacks delivered after this method returns.
        coordListenerDebounceTill = System.currentTimeMillis() + COORD_LISTENER_DEBOUNCE_DURATION;

        if (changeCoordsBox) {
            latitudeBox.setText(latitudeStr);
            latitudeDir.setSelection(latitudeDirInt);
            longitudeBox.setText(longitudeStr);
            longitudeDir.setSelection(longitudeDirInt);
        }

        if (changeSearchBox) {
            if (place == null) {
                placesSearchBox.setText("");
                countriesSearchBox.setSelection(getCountryDropdownIdx(Places.CUSTOM_COUNTRY_NAME));
                // An empty country on the adapter is used for the custom case.
                placesAdapter.country = "";
            } else {
                // Written now and also queued, because the spinner selection triggers
                // OnCountrySelected, which rewrites the search box from placeNameQueued; queuing
                // keeps that rewrite from emptying it.
                placeNameQueued = place.getFullname(false);
                placesSearchBox.setText(placeNameQueued);
                countriesSearchBox.setSelection(getCountryDropdownIdx(place.country));
                // Restricts autocomplete matches to the place's country.
                placesAdapter.country = place.country;
            }
        }

        // Persisted whatever the flags; initDefaultPlace reads these back on the next start.
        LocalStorage.putInt(C.PLACE_ID, placeId);
        LocalStorage.putFloat(C.LATITUDE, latitude);
        LocalStorage.putFloat(C.LONGITUDE, longitude);

        if (placeId == Places.CUSTOM_PLACE_ID) {
            showTab(BY_COORD_TAB);
        } else {
            showTab(BY_NAME_TAB);
        }
    }

    private int getCountryDropdownIdx(String item) {
        // Returns -1 when the item is absent.
        return countriesSorted.indexOf(item);
    }

    private void attachListeners() {
        countriesSearchBox.setOnItemSelectedListener(countrySelectedListener);
        placesSearchBox.setOnFocusChangeListener(onSearchFocus);
        placesSearchBox.setOnItemClickListener(placeClickedListener);
        latitudeBox.addTextChangedListener(numChangeListener);
        longitudeBox.addTextChangedListener(numChangeListener);
        latitudeDir.setOnItemSelectedListener(dirChangeListener);
        longitudeDir.setOnItemSelectedListener(dirChangeListener);
        coordListenerDebounceTill = System.currentTimeMillis() + COORD_LISTENER_DEBOUNCE_DURATION;
    }

    private void loadPlaces() {
        placesAdapter = new MatchPlacesAdapter(context, android.R.layout.simple_spinner_dropdown_item);
        placesSearchBox.setAdapter(placesAdapter);

        // Countries dropdown
        countriesSorted = new ArrayList<>(Arrays.asList(CitiesDB.countries));
        Collections.sort(countriesSorted);
        // "custom" is appended after sorting, so it always sits last.
        // getCountryDropdownIdx(Places.CUSTOM_COUNTRY_NAME) relies on it being present.
        countriesSorted.add(Places.CUSTOM_COUNTRY_NAME);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countriesSorted);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countriesSearchBox.setAdapter(adapter);
    }

    /**
     * Turns one coordinate field into a signed value. Commas become dots, and the sign is +1 when
     * the spinner's selected id equals dirSelectedId. Example: text "12,25", selected id 1,
     * dirSelectedId 0 gives -12.25. Any parse failure, empty text included, is rethrown as
     * NumberFormatException for onCoordChange to catch.
     */
    private float getCoordItem(EditText input, Spinner dirInput, long dirSelectedId) {
        String inputValue = input.getText().toString().replaceAll(",", ".");
        long dirInputSelected = dirInput.getSelectedItemId();

        try {
            float floatValue = Float.parseFloat(inputValue);
            float sign = dirInputSelected == dirSelectedId ? +1 : -1;
            floatValue = floatValue * sign;
            return floatValue;
        } catch (Exception e) {
            throw new NumberFormatException("Invalid coord item");
        }
    }

    private void showTab(String which) {
        byNameBox.setVisibility(which.equals(BY_NAME_TAB) ? View.VISIBLE : View.GONE);
        byCoordBox.setVisibility(which.equals(BY_COORD_TAB) ? View.VISIBLE : View.GONE);

        // Keeps the TabLayout in step with the boxes. The OnTabSelected callback this can trigger
        // calls showTab again, and that nested call stops because re-selecting the already
        // selected tab goes to onTabReselected, which does nothing.
        if (which.equals(BY_NAME_TAB)) {
            tabs.getTabAt(0).select();
        } else if (which.equals(BY_COORD_TAB)) {
            tabs.getTabAt(1).select();
        }

        // Restarts the window, so coordinate events just after a tab switch are ignored for 250
        // ms.
        coordListenerDebounceTill = System.currentTimeMillis() + COORD_LISTENER_DEBOUNCE_DURATION;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Entries have the form "name|id"; a string without "|" is dropped because
     * populateRecentPlaces splits on it and parses the id.
     */
    private void pushRecentPlace(String placeStr) {
        if (placeStr == null || !placeStr.contains("|")) {
            return;
        }

        List<String> recentPlaces = getRecentPlaces();

        // A duplicate keeps its current position instead of moving to the front.
        if (!recentPlaces.contains(placeStr)) {
            recentPlaces.add(0, placeStr);
        }

        // Removing one entry is enough, since at most one is added per call. Example: [A,B,C] plus
        // D gives [D,A,B,C], then [D,A,B].
        if (recentPlaces.size() > MAX_RECENT_ENTRIES) {
            recentPlaces.remove(recentPlaces.size() - 1);
        }

        String recentPlacesSerialized = "";

        for (int i = 0; i < recentPlaces.size(); i++) {
            // Entries are joined with ",". getRecentPlaces splits only on a comma that follows an
            // entry's "|id", so a comma inside a place name stays in its entry.
            recentPlacesSerialized += recentPlaces.get(i) + (i == recentPlaces.size() - 1 ? "" : ",");
        }

        LocalStorage.putString(RECENT_PLACES, recentPlacesSerialized);
        populateRecentPlaces();
    }

    private List<String> getRecentPlaces() {
        String recentPlacesSerialized = LocalStorage.getString(RECENT_PLACES, "");

        if (recentPlacesSerialized.isEmpty()) {
            return new ArrayList<>();
        }

        // Splits only on a comma preceded by "|" and 1 to 10 digits. Example: "Paris,
        // Texas|12,Rome|7" gives "Paris, Texas|12" and "Rome|7".
        return new ArrayList<>(Arrays.asList(recentPlacesSerialized.split("(?<=\\|\\d{1,10}),")));
    }

    private void populateRecentPlaces() {
        List<String> recentPlaces = getRecentPlaces();

        for (int i = 0; i < MAX_RECENT_ENTRIES; i++) {
            // Slots past the end of the stored list are hidden.
            recentPlaceElements[i].setVisibility(i < recentPlaces.size() ? View.VISIBLE : View.GONE);

            if (i < recentPlaces.size()) {
                String text[] = recentPlaces.get(i).split("\\|");
                String placeName = text[0];
                // Final so the click listener below can capture it.
                final int placeId = Integer.parseInt(text[1]);
                recentPlaceElements[i].setText(placeName);
                recentPlaceElements[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The place is looked up again by id, and an id that no longer resolves
                        // makes the click do nothing.
                        Places.Place place = Places.getPlace(placeId);

                        if (place == null) {
                            return;
                        }

                        setCurrentPlace(place.id, place.latitude, place.longitude, true, true);
                        // Runs the search right away, as if the button had been pressed.
                        searchButton.callOnClick();
                    }
                });
            }
        }
    }

    /**
     * Shared by the text watcher and the direction spinners; each accepted change re-reads both
     * fields.
     */
    void onCoordChange() {
        if (System.currentTimeMillis() < coordListenerDebounceTill) {
            return;
        }

        boolean valid = true;

        // Returning quietly on an empty field avoids an alert while the user has filled in only
        // one box.
        if (latitudeBox.getText().toString().trim().isEmpty() || longitudeBox.getText().toString().trim().isEmpty()) {
            return;
        }

        // Placeholders; they reach setCurrentPlace only when both fields parse.
        float latitude = 10000, longitude = 10000;

        try {
            // dirSelectedId 0 treats the first spinner entry as positive, matching the index
            // setCurrentPlace writes for positive values.
            latitude = getCoordItem(latitudeBox, latitudeDir, 0);
        } catch (NumberFormatException e) {
            Window.alert("Invalid latitude, please enter a number (e.g. 23 or 23.5 or 23,5)");
            // Opens a window before clearing the box, so the text event raised by setText("") is
            // dropped.
            coordListenerDebounceTill = System.currentTimeMillis() + COORD_LISTENER_DEBOUNCE_DURATION;
            latitudeBox.setText("");
            valid = false;
        }

        try {
            longitude = getCoordItem(longitudeBox, longitudeDir, 0);
        } catch (NumberFormatException e) {
            Window.alert("Invalid longitude, please enter a number (e.g. 23 or 23.5 or 23,5)");
            coordListenerDebounceTill = System.currentTimeMillis() + COORD_LISTENER_DEBOUNCE_DURATION;
            longitudeBox.setText("");
            valid = false;
        }

        if (valid) {
            // Stored as a custom place; the coordinate boxes are not rewritten under the user's
            // cursor, while the search box is cleared and the country set to custom.
            setCurrentPlace(Places.CUSTOM_PLACE_ID, latitude, longitude, true, false);
        }
    }

    /**
     * Switches to the results tab and only logs errors; recent-place clicks also trigger it
     * through callOnClick.
     */
    class OnSearchClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                hideKeyboard();
                MainActivity.openTab(MainActivity.RESULT_TAB);
            } catch (Exception e) {
                Log.e(C.TAG, "Error: ", e);
            }
        }
    }

    class OnTabSelected implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            hideKeyboard();
            // The tab is recognised by its visible text against the string resources; text
            // matching neither leaves the boxes as they are.
            String tabName = tab.getText().toString();
            if (tabName.equals(context.getString(R.string.tab_by_name))) {
                showTab(BY_NAME_TAB);
            } else if (tabName.equals(context.getString(R.string.tab_by_coord))) {
                showTab(BY_COORD_TAB);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
    }

    class OnKeyboardDefocus implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideKeyboard();
            // Returning false lets the spinner still handle the touch and open.
            return false;
        }
    }

    class OnLocateMeClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            autoLocateMe(true);
        }
    }

    class OnSearchFocus implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            List<String> recentPlaces = getRecentPlaces();

            // The recent list appears only while the search box has focus and at least one entry
            // is stored.
            if (hasFocus && recentPlaces.size() > 0) {
                recentPlacesContainer.setVisibility(View.VISIBLE);
            } else {
                recentPlacesContainer.setVisibility(View.GONE);
            }
        }
    }

    class OnPlaceClicked implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View parent, int pos, long id) {
            Places.Place place = placesAdapter.getItem(pos);

            // FAIL1 and FAIL2 are sentinel rows recognised by name: FAIL1 is ignored and FAIL2
            // switches to the coordinates tab.
            if (place == null || place.name.equals(MatchPlacesAdapter.FAIL1)) {
                return;
            } else if (place.name.equals(MatchPlacesAdapter.FAIL2)) {
                showTab(BY_COORD_TAB);
                return;
            }

            // The search box is left as it is, and only the coordinates, country and storage are
            // updated.
            setCurrentPlace(place.id, place.latitude, place.longitude, false, true);
            // Recorded after the place is set, in the "name|id" form that pushRecentPlace
            // requires.
            pushRecentPlace(place.name + "|" + place.id);
        }
    }

    class OnCoordDirChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onCoordChange();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class OnCoordNumChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Fires on every keystroke, so each complete, parseable pair is stored as a custom
            // place.
            onCoordChange();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    class OnCountrySelected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
            // Valid because countriesSorted is the same list that backs the spinner's adapter.
            String countrySelected = countriesSorted.get(i);
            // Applied on every selection. When nothing is queued, as after a manual country
            // change, this empties the search box.
            placesSearchBox.setText(placeNameQueued);
            placeNameQueued = "";

            // Choosing custom leaves the adapter's country filter unchanged.
            if (countrySelected.equals(Places.CUSTOM_COUNTRY_NAME)) {
                return;
            }

            placesAdapter.country = countrySelected;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
