// Stand-in for Google Maps (a renderer that runs in Google Play services): keeps what is put on the
// map, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

  public final List<Marker> markers = new ArrayList<>();
  public final List<Polyline> polylines = new ArrayList<>();
  public MapStyleOptions style;
  public LatLng cameraTarget;
  private final UiSettings uiSettings = new UiSettings();

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options);
    markers.add(marker);
    return marker;
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline polyline = new Polyline(options, polylines);
    polylines.add(polyline);
    return polyline;
  }

  /**
   * Always true here; Google Maps returns false when the style JSON cannot be parsed.
   */
  public boolean setMapStyle(MapStyleOptions style) {
    this.style = style;
    return true;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public void moveCamera(CameraUpdate update) {
    cameraTarget = update.target;
  }
}
