// Stand-in for Google Maps (a renderer that runs in Google Play services).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

  LatLng position;
  BitmapDescriptor icon;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  /**
   * zIndex and anchor are dropped here; Google Maps keeps and applies both.
   */
  public MarkerOptions zIndex(float zIndex) {
    return this;
  }

  public MarkerOptions anchor(float u, float v) {
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }
}
