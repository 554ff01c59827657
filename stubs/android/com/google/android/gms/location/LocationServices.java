// Stand-in for the fused location provider (a device service of Google Play services).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
