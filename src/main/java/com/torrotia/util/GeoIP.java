/*
 * Gets a coarse location and country code from the device's IP address with one HTTP JSON request
 * and keeps the outcome in static fields for the rest of the process. Callers queue in callbacks.
 * Only the caller that finds the list empty starts the request; later callers wait in the list.
 * When the response arrives, triggerSuccess or triggerFailure stores the outcome, answers every
 * queued callback and empties the list, and later callers are answered at once from the stored
 * location or error. A failure is stored too, so no retry happens.
 */
package com.torrotia.util;

import android.location.Location;
import android.os.Bundle;

import com.torrotia.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * GeoIP class handles logic for determining user's general location based on IP address
 */
public class GeoIP {
    private static final String GEO_IP_URL = "https://get.geojs.io/v1/ip/geo.json?client=com.torrotia";

    private static Location location;
    private static Exception error;
    /**
     * Callers waiting on the single fetch. The HTTP result arrives on an OkHttp thread, so the
     * methods that add, walk and clear the list share the class lock.
     */
    private static List<GPS.ResultCallback> callbacks = Collections.synchronizedList(new ArrayList<>());

    public static synchronized void getLocation(GPS.ResultCallback callback) {
        // The caller is queued first so that both the immediate answers below and the later
        // response reach it through the same list.
        callbacks.add(callback);

        // loaded fine in past
        if (location != null) {
            triggerSuccess(location);
            return;
        }
        // loaded but failed in past
        if (error != null) {
            triggerFailure(error);
            return;
        }
        // not loaded yet, load it
        if (callbacks.size() > 1) {
            // only attempt fetch once
            return;
        }
        Http.get(GEO_IP_URL, new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                triggerFailure(e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    triggerFailure(new Exception("HTTP Failed: " + response.code()));
                    return;
                }
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    // Values are read as strings and then parsed, so a missing key or a
                    // non-numeric value throws and is reported as a failure by the catch below.
                    String latStr = json.getString("latitude");
                    String lonStr = json.getString("longitude");
                    String countryCode = json.getString("country_code");
                    float lat = Float.parseFloat(latStr);
                    float lon = Float.parseFloat(lonStr);
                    Location loc = new Location("");
                    loc.setLatitude(lat);
                    loc.setLongitude(lon);
                    Bundle extras = new Bundle();
                    // Callers read the country code from the location's extras under
                    // C.COUNTRY_CODE.
                    extras.putString(C.COUNTRY_CODE, countryCode);
                    loc.setExtras(extras);
                    triggerSuccess(loc);
                } catch (Exception err) {
                    triggerFailure(err);
                }
            }
        });
    }

    /**
     * Callbacks run on the calling thread while it holds the class lock; for a fresh fetch that
     * thread is OkHttp's.
     */
    private static synchronized void triggerSuccess(Location loc) {
        location = loc;
        for (GPS.ResultCallback cb: callbacks) {
            cb.onSuccess(location);
        }
        callbacks.clear();
    }

    private static synchronized void triggerFailure(Exception err) {
        error = err;
        for (GPS.ResultCallback cb: callbacks) {
            cb.onFailure(error);
        }
        callbacks.clear();
    }
}
