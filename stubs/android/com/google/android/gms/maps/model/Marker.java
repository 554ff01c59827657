// Stand-in for Google Maps (a renderer that runs in Google Play services): a marker kept in place.
package com.google.android.gms.maps.model;

public final class Marker {

  private LatLng position;
  private BitmapDescriptor icon;

  public Marker(MarkerOptions options) {
    position = options.position;
    icon = options.icon;
  }

  public LatLng getPosition() {
    return position;
  }

  public void setPosition(LatLng position) {
    this.position = position;
  }

  public void setIcon(BitmapDescriptor icon) {
    this.icon = icon;
  }
}
