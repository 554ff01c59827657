// Stand-in for the fused location provider (a device service of Google Play services): answers
// with the newest last location that Android's LocationManager knows, or null when it knows none.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

  private final Context context;

  FusedLocationProviderClient(Context context) {
    this.context = context;
  }

  /**
   * Returns an already finished task; the fused provider in Play services completes it later.
   */
  public Task<Location> getLastLocation() {
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Location newest = null;
    for (String provider : manager.getAllProviders()) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (newest == null || location.getTime() > newest.getTime())) {
        newest = location;
      }
    }
    return Tasks.forResult(newest);
  }
}
