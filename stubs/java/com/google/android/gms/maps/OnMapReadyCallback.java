// Stand-in for Google Play services Maps' OnMapReadyCallback (an SDK no registry serves): told by
// MapView.getMapAsync when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
