// Stand-in for Google Maps (a renderer that runs in Google Play services): the map's UI switches.
package com.google.android.gms.maps;

public class UiSettings {

  public boolean myLocationButtonEnabled = true, tiltGesturesEnabled = true,
      rotateGesturesEnabled = true, mapToolbarEnabled = true;

  public void setMyLocationButtonEnabled(boolean enabled) {
    myLocationButtonEnabled = enabled;
  }

  public void setTiltGesturesEnabled(boolean enabled) {
    tiltGesturesEnabled = enabled;
  }

  public void setRotateGesturesEnabled(boolean enabled) {
    rotateGesturesEnabled = enabled;
  }

  public void setMapToolbarEnabled(boolean enabled) {
    mapToolbarEnabled = enabled;
  }
}
