// Stand-in for the LittleFluffy location library's LocationInfo (a location library no registry
// serves): the fix carried, Serializable, in the LOCATION_CHANGED broadcast that
// LocationLibrary sends; the app reads lastLat and lastLong.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.location.Location;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public float lastLat;
    public float lastLong;

    LocationInfo(Location location) {
        lastLat = (float) location.getLatitude();
        lastLong = (float) location.getLongitude();
    }
}
