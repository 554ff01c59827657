// Stand-in for Google Maps (a renderer that runs in Google Play services).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

  final List<LatLng> points = new ArrayList<>();
  /**
   * Starts at 0, which is transparent, where Google Maps defaults to black.
   */
  int color;

  public PolylineOptions clickable(boolean clickable) {
    return this;
  }

  public PolylineOptions color(int color) {
    this.color = color;
    return this;
  }

  public PolylineOptions width(float width) {
    return this;
  }

  public PolylineOptions add(LatLng point) {
    points.add(point);
    return this;
  }
}
