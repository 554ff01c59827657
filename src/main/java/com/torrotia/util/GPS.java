/*
 * Gets the device's last known location from the fused location provider and asks for
 * fine-location permission first when it is not held. init must be called with a context and an
 * activity before getDeviceLocation. When permission is missing, the request goes to the activity,
 * and the activity must forward its permission result to onRequestPermissionsResult. That method
 * resumes the lookup with the callback saved in static state. Only one callback is kept, so a
 * second call made before the permission answer replaces the first.
 */
package com.torrotia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torrotia.C;

/**
 * GPS class handles logic for determining user's location on device
 */
public class GPS {
    private static Context _context;
    private static Activity _activity;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; for any
     * other code the flag is left false and nothing else happens.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1337;

    private static Location mLastKnownLocation;
    private static FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Set to true only by getLocationPermission or by a granted permission result, and reset to
     * false at the start of every permission result.
     */
    private static boolean mLocationPermissionGranted;
    private static ResultCallback _callback;

    public interface ResultCallback {
        void onSuccess(Location location);
        void onFailure(Exception exception);
    }

    public static void init(Context context, Activity activity) {
        _context = context;
        _activity = activity;
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public static void getDeviceLocation(final ResultCallback callback) {
        _callback = callback; // capture global for permission response
        try {
            // If permission was granted earlier, the else branch sets this flag and reads the
            // location at once.
            if (mLocationPermissionGranted) {
                // getLastLocation can complete successfully with a null result when no fix is
                // cached, and that null is passed to onSuccess unchanged.
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                locationResult.addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            mLastKnownLocation = task.getResult();
                            callback.onSuccess(mLastKnownLocation);
                        } else {
                            Log.d(C.TAG, "Current location is null. Using defaults.");
                            Log.e(C.TAG, "Exception: %s", task.getException());
                            callback.onFailure(task.getException());
                        }
                    }
                });
            } else {
                getLocationPermission();
                // Recurses only when the check found the permission already granted; otherwise the
                // system dialog is pending and the lookup resumes from onRequestPermissionsResult.
                if (mLocationPermissionGranted) getDeviceLocation(callback);
            }
        } catch(SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
            callback.onFailure(e);
        }
    }

    private static void getLocationPermission() {
        // If the permission is already granted, only the flag is set and no prompt is shown.
        if (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(_activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            Log.v(C.TAG, "asking");
        }
        Log.v(C.TAG, "Perm: " + mLocationPermissionGranted);
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    getDeviceLocation(_callback);
                } else {
                    // _callback is whatever the last getDeviceLocation call stored.
                    _callback.onFailure(new Exception("Location permission denied"));
                }
            }
        }
    }
}
