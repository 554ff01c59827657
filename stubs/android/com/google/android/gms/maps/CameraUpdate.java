// Stand-in for Google Maps (a renderer that runs in Google Play services): where to move the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

  final LatLng target;

  CameraUpdate(LatLng target) {
    this.target = target;
  }
}
