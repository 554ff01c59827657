// Stand-in for Google Maps (a renderer that runs in Google Play services): a fragment with a plain
// view and no tiles, handing its GoogleMap to onMapReady on the main thread.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

  private final GoogleMap map = new GoogleMap();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = new View(inflater.getContext());
    view.setBackgroundColor(Color.rgb(0xAA, 0xD3, 0xDF));
    return view;
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
  }
}
