// Stand-in for the LittleFluffy location library's LocationLibrary (a location library no
// registry serves): a small replacement. Every alarmFrequency ms (a Handler on the main looper,
// so only while the process lives) it takes the newest last-known location of the enabled
// providers; a fix newer than the last one sent is broadcast, and when there is none or it is
// older than the maximum age a fresh fix is requested from the enabled providers and broadcast
// when it arrives. The broadcast is "<packageName>.littlefluffylocationlibrary.LOCATION_CHANGED",
// limited to the app's package, with the LocationInfo under
// "com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo".
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocationLibrary {
    private static final String TAG = "LocationLibrary";
    private static final String EXTRA_LOCATION_INFO = "com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo";

    private static Handler sHandler;
    private static Context sContext;
    private static long sAlarmFrequency;
    private static int sLocationMaximumAge;
    private static String sAction;
    /** Time (Location.getTime) of the last fix broadcast, or 0. */
    private static long sLastBroadcastFixTime;
    private static boolean sFixRequested;

    private static final Runnable sTick = new Runnable() {
        @Override
        public void run() {
            update(false);
            sHandler.postDelayed(sTick, sAlarmFrequency);
        }
    };

    private static final LocationListener sFixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager().removeUpdates(this);
            sFixRequested = false;
            broadcast(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** Starts (or restarts) the periodic updates, the first one right away. Call on the main thread. */
    public static void initialiseLibrary(Context context, long alarmFrequency, int locationMaximumAge, String packageName) {
        sContext = context.getApplicationContext();
        sAlarmFrequency = alarmFrequency;
        sLocationMaximumAge = locationMaximumAge;
        sAction = packageName + ".littlefluffylocationlibrary.LOCATION_CHANGED";
        sLastBroadcastFixTime = 0;
        sFixRequested = false;
        if (sHandler != null) {
            sHandler.removeCallbacks(sTick);
        }
        sHandler = new Handler(Looper.getMainLooper());
        sHandler.post(sTick);
    }

    /**
     * Broadcasts the newest last-known location now, even if it was sent before, and requests a
     * fresh fix if it is missing or too old. Call on the main thread, after initialiseLibrary.
     */
    public static void forceLocationUpdate(Context context) {
        update(true);
    }

    private static void update(boolean always) {
        Location newest = null;
        try {
            LocationManager manager = locationManager();
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null && (always || newest.getTime() > sLastBroadcastFixTime)) {
                broadcast(newest);
            }
            if (newest == null || System.currentTimeMillis() - newest.getTime() > sLocationMaximumAge) {
                requestFix(manager);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }

    private static void requestFix(LocationManager manager) {
        if (sFixRequested) {
            return;
        }
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, 0, 0, sFixListener, Looper.getMainLooper());
                sFixRequested = true;
            }
        }
    }

    private static void broadcast(Location location) {
        sLastBroadcastFixTime = Math.max(sLastBroadcastFixTime, location.getTime());
        Intent intent = new Intent(sAction);
        intent.setPackage(sContext.getPackageName());
        intent.putExtra(EXTRA_LOCATION_INFO, new LocationInfo(location));
        sContext.sendBroadcast(intent);
        Log.d(TAG, "location broadcast: " + location.getLatitude() + "," + location.getLongitude());
    }

    private static LocationManager locationManager() {
        return (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
    }
}
