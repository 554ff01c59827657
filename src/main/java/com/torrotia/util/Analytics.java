/*
 * Wraps Firebase Analytics in static calls; init must run before any logEvent, because the client
 * field stays null until then.
 */
package com.torrotia.util;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

public class Analytics {
    private static FirebaseAnalytics firebaseAnalytics;

    public static void init(Context context, Application application) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Delegates to the two-argument form with no parameters.
     */
    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, JSONObject params) {
        firebaseAnalytics.logEvent(event, null);
    }
}
