/*
 * Downloads a flat JSON object of display strings once and hands values to callers by key. init
 * starts the fetch. get registers one callback per key and answers at once if strings are already
 * loaded; otherwise the response handler answers every registered key. Callbacks are posted to the
 * main thread and removed after each delivery round, including those whose key the response lacks.
 * A failed fetch is only logged and leaves registered callbacks waiting.
 */
package com.torrotia.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torrotia.C;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Strings loads the strings used in the app from the remote data directory
 */
public class Strings {
    private static final String STRINGS_URL = "https://app-data.example/data/strings_en-US.json?client=android";

    private static Map<String, String> stringMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * One callback per key: registering the same key again before delivery replaces the earlier
     * callback.
     */
    private static Map<String, Callback> callbacks = Collections.synchronizedMap(new HashMap<>());
    private static Context _context = null;
    /**
     * Set by the first init and never reset, so later init calls only update the context and never
     * fetch again, even after a failure.
     */
    private static boolean initing = false;

    public static void init(Context context) {
        _context = context;
        if (initing) {
            return;
        }
        initing = true;
        fetchStrings();
    }

    /**
     * get and triggerSuccess share the class lock, so a callback added while a fetch ends on an
     * OkHttp thread is neither missed by the walk nor cleared unanswered.
     */
    public static synchronized void get(String key, Callback callback) {
        callbacks.put(key, callback);
        // A non-empty map means the fetch has finished, so a get after that delivers the callbacks
        // registered so far, normally just this one.
        if (stringMap.size() > 0) {
            triggerSuccess();
        }
    }

    private static void fetchStrings() {
        if (stringMap.size() > 0) {
            // no need to re-fetch, strings don't update
            return;
        }
        // The trailing true passes noCache, so each fetch revalidates with the server instead of
        // using a fresh cached copy.
        Http.get(STRINGS_URL, new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.w(C.TAG, "Error fetching strings", e);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.w(C.TAG, "Error fetching strings", new Exception("HTTP Failed: " + response.code()));
                    response.close();
                    return;
                }
                String body = response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    Map<String, String> strMap = new HashMap<>();
                    // Each top-level value is read with getString, so non-string values arrive as
                    // their text form.
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = json.getString(key);
                        strMap.put(key, val);
                    }
                    // Merged into the shared map before triggering so that delivery can see the
                    // values.
                    stringMap.putAll(strMap);
                    triggerSuccess();
                } catch (Exception err) {
                    Log.w(C.TAG, "Error fetching strings", err);
                }
            }
        }, true);
    }

    private static synchronized void triggerSuccess() {
        for (String key: callbacks.keySet()) {
            final String value = stringMap.get(key);
            final Callback callback = callbacks.get(key);
            // A key with no fetched value is skipped, and the clear below drops its callback
            // anyway.
            if (callback == null || value == null) {
                continue;
            }
            // Posting to the main looper lets callbacks touch views, even though delivery starts
            // on an OkHttp thread or on the caller's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(value);
                }
            });
        }
        callbacks.clear();
    }

    public interface Callback {
        void onSuccess(String value);
    }
}
