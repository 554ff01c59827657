/*
 * Map screen that draws the user's stored place as a marker, satellite ground tracks fetched over
 * HTTP as coloured polylines, and a moving marker pair for each satellite. onDisplay starts two
 * self-rescheduling loops on one main-thread handler. setSatPaths fetches the tracks again every 5
 * minutes. setSatMarkers moves the markers every second by interpolating between per-minute path
 * points. onHide and onStop cancel both loops. The parsed response lives in satPathResult, which
 * is assigned and cleared only on the main thread and is read by both renderers. Because the map
 * arrives asynchronously, setup attempted before onMapReady sets waitingForMap, and onMapReady
 * then replays the marker and track setup.
 */
package com.torrotia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.torrotia.C;
import com.torrotia.MainActivity;
import com.torrotia.R;
import com.torrotia.util.Http;
import com.torrotia.util.LocalStorage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends AppFragment implements OnMapReadyCallback {
    static final int DEFAULT_ZOOM = 2;

    private Context context;

    /**
     * Minutes between track fetches; multiplied by 60 * 1000, it gives a 300000 ms delay.
     */
    private static final int SAT_PATH_REDRAW_INTERVAL = 5;
    /**
     * Seconds between marker updates; multiplied by 1000, it gives a 1000 ms delay.
     */
    private static final int SAT_MARKERS_REDRAW_INTERVAL = 1;
    /**
     * Taken in turn by renderSatPaths, one per track, wrapping back to the first after the last.
     */
    private static final int[] COLORS = { 0xDDFFD534, 0xDD2FDF75, 0xDDF72323, 0xDD98CAFF, 0xDD6A0DAD, 0xDDFF2694, 0xDD00B7EB, 0xDDFFFFFF };

    // Google Map
    private GoogleMap mMap;
    private final LatLng mDefaultLocation = new LatLng(30, 31);

    /**
     * One callback object is reused for every fetch.
     */
    private OnPathResponse onPathResponse = new OnPathResponse();

    /**
     * Both loops post to this handler, so onHide can cancel them together; onDisplay and onHide
     * therefore need onViewCreated to have run first.
     */
    private Handler handler = null;

    // Markers and paths
    private IconGenerator iconFactory = null;
    /**
     * Last parsed response, keyed by satellite; it is null until the first success and becomes
     * null again after a failed request.
     */
    private JSONObject satPathResult = null;
    /**
     * Polylines currently on the map; they are removed and rebuilt on each render.
     */
    private List<Polyline> satPaths = new ArrayList<>();
    /**
     * Per satellite key, index 0 holds the icon marker and index 1 the name label; a pair is
     * created once and then only moved.
     */
    private Map<String, Marker[]> satMarkers = new HashMap<>();
    private Marker myMarker = null;
    /**
     * The camera jumps to a focused satellite at most once per fragment instance.
     */
    private boolean setInitialFocus = false;
    /**
     * Set when setup ran before the map or the stored place was ready; onMapReady checks it to
     * retry.
     */
    private boolean waitingForMap = false;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = view.getContext();
        Log.v(C.TAG, "MapFragment");

        // The map is a child fragment in this layout; getMapAsync later calls onMapReady on the
        // main thread.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);

        this.handler = new Handler(Looper.getMainLooper());
        this.iconFactory = new IconGenerator(context);
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.fragment_map, container, false);
    }


    public void onDisplay(boolean refresh) {
        super.onDisplay(refresh);
        // setSatPaths and setSatMarkers each reschedule themselves, so these calls start the two
        // loops that onHide stops.
        setMyMarker();
        setSatPaths();
        setSatMarkers();
        MainActivity.showResultsOption(true);
    }

    public void onHide() {
        super.onHide();
        // A null token removes every pending callback on this handler, which stops both loops.
        handler.removeCallbacksAndMessages(null);
        Log.v(C.TAG, "Stopped map handler");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Treated as a hide, so the loops stop whenever the fragment stops.
        onHide();
    }

    // Map //

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        Log.v(C.TAG, "Map ready");

        MapStyleOptions mapStyleOpts = MapStyleOptions.loadRawResourceStyle(context, R.raw.style_json);
        mMap.setMapStyle(mapStyleOpts);

        // Static configuration
        UiSettings settings = mMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);

        // Replays setup that gave up before the map existed. The marker loop needs no replay,
        // because it keeps polling every second until both the map and the data are present.
        if (waitingForMap) {
            setMyMarker();
            setSatPaths();
            waitingForMap = false;
        }
    }

    private void setMyMarker() {
        // -1 means no place has been saved yet; the coordinates are read only once a place id
        // exists.
        int placeId = LocalStorage.getInt(C.PLACE_ID, -1);
        if (placeId == -1 || mMap == null) {
            Log.v(C.TAG, "My location not set yet, or map is still null");
            waitingForMap = true;
            return;
        }

        float lat = LocalStorage.getFloat(C.LATITUDE, 0);
        float lng = LocalStorage.getFloat(C.LONGITUDE, 0);

        LatLng location = new LatLng(lat, lng);

        // Created on the first call and moved afterwards, so repeated displays keep a single
        // marker.
        if (myMarker == null) {
            myMarker = mMap.addMarker(new MarkerOptions().position(location));
        } else {
            myMarker.setPosition(location);
        }
    }


    // Satellite trajectories //
    private void setSatPaths() {
        // The next run is scheduled before the map check, so the loop keeps retrying every 5
        // minutes even while the map is not ready.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSatPaths();
            }
        }, SAT_PATH_REDRAW_INTERVAL * 60 * 1000);

        if (mMap == null) {
            Log.v(C.TAG, "Map not ready yet");
            waitingForMap = true;
            return;
        }
        // The response comes back through onPathResponse, which hands the parsed result to the
        // main thread before any drawing.
        Http.get("https://api.satellite-tracker.example/v1/trackpath?client=new_v2_android", onPathResponse);
    }

    class OnPathResponse implements Callback {
        public void onFailure(@NotNull Call call, @NotNull IOException e) {
            Log.w(C.TAG, "Error getting path", e);
            // Dropping the result makes the marker loop skip its updates until a fetch succeeds;
            // the lines and markers already drawn stay where they are.
            clearSatPathResult();
        }

        public void onResponse(@NotNull Call call, @NotNull Response response)
            throws IOException
        {
            if (!response.isSuccessful()) {
                Log.w(C.TAG, "Error fetching path: " + response.code());
                // Closed here because the body is not read on this path.
                response.close();
                clearSatPathResult();
                return;
            }

            // string() reads the whole body and closes it.
            String res = response.body().string();
            try {
                final JSONObject obj = new JSONObject(res);
                // Parsing stays on the calling thread; only the assignment and drawing move to the
                // main thread, where map objects must be changed.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        satPathResult = obj;
                        renderSatPaths();
                    }
                });
            } catch (Exception e) {
                // A body that is not valid JSON leaves the previous result in place, unlike a
                // failed request, which clears it.
                Log.w(C.TAG, "Error parsing path: ", e);
            }
        }
    }

    /**
     * Cleared on the main thread, like the assignment, so the marker loop never loses the result
     * between its check and its use.
     */
    private void clearSatPathResult() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                satPathResult = null;
            }
        });
    }

    private void renderSatPaths() {
        if (satPathResult == null) return;
        // Old tracks are removed first, so each fetch replaces the lines rather than adding to
        // them.
        if (!satPaths.isEmpty()) {
            for (Polyline polyline : satPaths) {
                polyline.remove();
            }
            satPaths.clear();
        }

        int len = COLORS.length;
        int colorIdx = 0;

        Iterator<String> keys = satPathResult.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Wraps the colour index: with 8 colours, the ninth track reuses the first.
            colorIdx = colorIdx == len ? 0 : colorIdx;

            try {
                // Each entry holds a path array of [lat, lng] pairs.
                JSONArray path = satPathResult.getJSONObject(key).getJSONArray(C.API_PATH);
                // The colour index advances only after the path is found, so an entry without a
                // path uses up no colour.
                PolylineOptions opts = new PolylineOptions().clickable(false)
                        .color(COLORS[colorIdx++])
                        .width(2.5f);

                int pathLen = path.length();
                for (int i = 0; i < pathLen; i++) {
                    JSONArray loc = path.getJSONArray(i);
                    double lat = loc.getDouble(0);
                    double lng = loc.getDouble(1);

                    opts.add(new LatLng(lat, lng));
                }

                Polyline line = mMap.addPolyline(opts);
                satPaths.add(line);
            } catch (JSONException e) {
                // A malformed entry is skipped while the others still draw.
                Log.w(C.TAG, "Error rendering path", e);
            }
        }
    }



    // Satellite unique markers //
    private void setSatMarkers() {
        // Rescheduled first, so this loop runs every second until it is cancelled, even when there
        // is no data.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSatMarkers();
            }
        }, SAT_MARKERS_REDRAW_INTERVAL * 1000);

        if (satPathResult == null || mMap == null) {
            Log.v(C.TAG, "No results yet, skipping markers");
            return;
        }
        renderSatMarkers();
    }

    private void renderSatMarkers() {
        if (satPathResult == null) return;
        // Current time in seconds, compared directly with the path's start epoch, which is
        // therefore treated as seconds.
        long now = System.currentTimeMillis() / 1000;

        Iterator<String> keys = satPathResult.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject obj = satPathResult.getJSONObject(key);
                long startTs = obj.getLong(C.API_PATH_START_EPOCH);
                JSONArray path = obj.getJSONArray(C.API_PATH);
                String name = obj.getString(C.API_TITLE);

                boolean focus = false;
                if (obj.has(C.API_FOCUS)) focus = obj.getBoolean(C.API_FOCUS);

                // Minutes since the start of the path: 150 s after the start gives 2.5, which puts
                // the marker halfway between points 2 and 3.
                double offset = (now - startTs) / 60.0;

                int pathLen = path.length();
                // Before the start, or at or past the last point, there is no next point to move
                // toward, so the satellite is skipped and any marker it has keeps its last
                // position.
                if (offset < 0 || offset >= pathLen - 1) continue;

                // The whole part picks the segment and the fractional part is the share of the way
                // along it; for an offset of 2.5, the index is 2 and thres is 0.5.
                int index = (int) Math.floor(offset);
                double thres = offset - index;
                double[] loc = new double[2];

                JSONArray locCurr = path.getJSONArray(index);
                JSONArray locNext = path.getJSONArray(index + 1);

                loc[0] = lerp(locCurr.getDouble(0), locNext.getDouble(0), thres);
                loc[1] = lerp(locCurr.getDouble(1), locNext.getDouble(1), thres);
                LatLng latLng = new LatLng(loc[0], loc[1]);

                // An existing pair is only moved, so the label bitmap is built once per satellite.
                if (satMarkers.containsKey(key)) {
                    Marker[] markers = satMarkers.get(key);
                    markers[0].setPosition(latLng);
                    markers[1].setPosition(latLng);
                } else {
                    Marker nameMarker = mMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .zIndex(1));

                    nameMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(name)));

                    // The icon is centred on the point and drawn beneath the name label, which has
                    // the higher zIndex.
                    Marker iconMarker = mMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .zIndex(0)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.sat_icon)));

                    Marker[] markers = new Marker[] { iconMarker, nameMarker };
                    satMarkers.put(key, markers);
                }

                // Only the first focused satellite seen moves the camera, and only once, so later
                // updates do not pull the view away from where the user has panned.
                if (!setInitialFocus && focus) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    setInitialFocus = true;
                }

            } catch (Exception e) {
                // All exceptions are caught here, so one bad entry cannot stop the remaining
                // satellites from updating.
                Log.w(C.TAG, "Error rendering path", e);
            }
        }
    }

    /**
     * Linear interpolation with the fraction clamped to the range 0 to 1; for example, lerp(10,
     * 20, 0.25) gives 12.5.
     */
    private static double lerp(double a, double b, double thres) {
        thres = thres < 0 ? 0 : thres;
        thres = thres > 1 ? 1 : thres;
        return a + thres * (b - a);
    }
}
