// Stand-in for Google Maps (a renderer that runs in Google Play services): a line kept on its map
// until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

  public final List<LatLng> points;
  public final int color;
  private final List<Polyline> map;

  public Polyline(PolylineOptions options, List<Polyline> map) {
    points = options.points;
    color = options.color;
    this.map = map;
  }

  public void remove() {
    map.remove(this);
  }
}
