// Stand-in for Google Play services Maps' VisibleRegion (an SDK no registry serves): the four
// corners of what the map view shows and their bounding box. Built by Projection.getVisibleRegion.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /** Bottom-left and bottom-right corners of the view. */
    public final LatLng nearLeft;
    public final LatLng nearRight;
    /** Top-left and top-right corners of the view. */
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight,
                         LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "VisibleRegion{nearLeft=" + nearLeft + ", nearRight=" + nearRight + ", farLeft="
                + farLeft + ", farRight=" + farRight + ", latLngBounds=" + latLngBounds + "}";
    }
}
