/*
 * Holds one shared OkHttp client with a 10 MB disk cache and offers asynchronous GET helpers that
 * send JSON headers; init must run before any get. When the network call throws, the client's
 * interceptor falls back to the disk cache. It uses the request's own Max-Stale header, which
 * every get sets, to decide how old a cached response may be. Results reach the given OkHttp
 * callback on OkHttp's worker threads.
 */
package com.torrotia.util;

import android.content.Context;
import android.util.Log;

import com.torrotia.C;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class Http {
    private static OkHttpClient httpClient;

    public static void init(Context context) {
        File cacheDir = new File(context.getCacheDir(), "http");
        // 10 * 1024 * 1024 = 10,485,760 bytes, stored under "http" in the app's cache directory.
        Cache cache = new Cache(cacheDir, 10 * 1024 * 1024);

        httpClient = new OkHttpClient.Builder()
                .cache(cache)
                .callTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new Interceptor() {
                    @NotNull
                    @Override
                    public Response intercept(@NotNull Chain chain) throws IOException {
                        try {
                            return chain.proceed(chain.request());
                        } catch (Exception e) {
                            // Max-Stale is a custom header set in get. A value of 3600 rebuilds
                            // the request with only-if-cached and max-stale=3600, so a cached copy
                            // up to an hour past expiry is served. With 0, only an unexpired entry
                            // qualifies, and a cache miss makes OkHttp answer 504 instead of
                            // throwing.
                            String maxStaleHeader = chain.request().header("Max-Stale");
                            int maxStaleSeconds = 0;
                            if (maxStaleHeader != null) {
                                maxStaleSeconds = Integer.parseInt(maxStaleHeader);
                            }
                            // The connection error, looking for cache
                            Request offlineRequest = chain.request().newBuilder()
                                    .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStaleSeconds)
                                    .build();
                            return chain.proceed(offlineRequest);
                        }
                    }
                })
                .build();
    }

    public static void get(String url, Callback callback) {
        get(url, callback, false, 0);
    }

    public static void get(String url, Callback callback, int maxStale) {
        get(url, callback, false, maxStale);
    }

    public static void get(String url, Callback callback, boolean noCache) {
        get(url, callback, noCache, 0);
    }

    /**
     * noCache adds Cache-Control: no-cache, so any cached copy is revalidated with the server.
     * maxStale travels only in the Max-Stale header, where the interceptor reads it for the
     * offline fallback.
     */
    public static void get(String url, Callback callback, boolean noCache, int maxStale) {
        try {
            CacheControl.Builder cacheBuilder = new CacheControl.Builder();
            if (noCache) {
                cacheBuilder.noCache();
            }
            Request request = new Request.Builder().url(url).cacheControl(cacheBuilder.build()).header("Accept", "application/json").header("Content-Type", "application/json").header("Max-Stale", "" + maxStale).build();
            Log.v(C.TAG, "hit size: " + httpClient.cache().hitCount());
            //noinspection ConstantConditions
            httpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            // Errors while building or enqueuing the request reach the same callback with a null
            // Call, so handlers must not depend on the Call argument.
            if (callback != null) {
                callback.onFailure(null, new IOException(e));
            }
        }
    }
}
