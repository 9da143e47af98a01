/*
 * Runs one short beacon-scan cycle each time the alarm receiver starts it. Each start builds a
 * fresh controller with the stored device token, loads the persisted MonitoredBeacons, and starts
 * scanning with this service as listener. Region entries seen during the scan are added to that
 * shared MonitoredBeacons object. Six seconds later a posted runnable stops scanning and reports
 * new regions to Umbel and the controller and left regions to the controller. It then rolls and
 * saves the region state, releases the wake lock and stops the service.
 */
package com.syveto.anfomo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.syveto.anfomo.controller.FOMOBeaconController;
import com.syveto.anfomo.estimote.BeaconDetector;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.MonitoredBeacons;
import com.syveto.anfomo.model.SharedPreferencesAccess;
import com.syveto.anfomo.receivers.MonitorBeaconsAlarmReceiver;
import com.syveto.anfomo.umbell.UmbelApi;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FomoBeaconService extends Service implements BeaconManager.MonitoringListener, FOMOBeaconController.BeaconCallback {

    private static final String TAG = FomoBeaconService.class.getSimpleName();
    protected static final String USER_SHARED_PREFS = "com.syveto.anfomo.userprefs";
    protected static final String DEVICE_FLAG = "device.user";

    private static boolean wasStarted = false;
    private FOMOBeaconController controller;
    /**
     * Loaded in onStartCommand, mutated by onEnteredRegion during the scan, and saved by the
     * timeout runnable, so it must be loaded before scanning begins.
     */
    private MonitoredBeacons beaconsRegions;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //The service was triggered by an alarm, so it is a wakeful service, completeWakefulIntent should be called when it stops.

        Log.i(TAG, "on Start, was started:" + wasStarted);

        // A new controller is created on every start; the token may be null when no device is
        // stored or the device has none.
        controller = new FOMOBeaconController(this, this,
                this.getTokenFromStoredDevice());
        this.beaconsRegions = SharedPreferencesAccess.getInstance().getMonitoredBeacons(getBaseContext());
        BeaconDetector.getInstance().startBeaconManager(this, this, BeaconDetector.SCAN_TIME, 0);

        //stop monitoring after 6s
        Handler timeoutHandler = new Handler();
        // The Handler is created in onStartCommand, which runs on the main thread, so this
        // runnable runs there too after 6000 ms.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "service life passed, stop beacon, release, stop service, send new regions");
                BeaconDetector.getInstance().stopBeaconManager();
                // Both sets are read before markCurrentRegionsAsPrevious runs, and the updated
                // object is then saved so the next alarm-started run loads this run's result.
                HashSet<String> regionIds = beaconsRegions.getNewRegionsToSend();
                HashSet<String> regionsIdsMarkAsLeft = beaconsRegions.getLeftRegions();
                notifyServicesEnteredBeaconRegions(regionIds);
                notifyServicesExitedBeaconRegions(regionsIdsMarkAsLeft);
                beaconsRegions.markCurrentRegionsAsPrevious();
                SharedPreferencesAccess.getInstance().setMonitoredBeacons(beaconsRegions, getBaseContext());

                // This intent is the one passed to onStartCommand; without this call the wake lock
                // from startWakefulService would remain held.
                MonitorBeaconsAlarmReceiver.completeWakefulIntent(intent); // release wake lock no longer needed
                stopSelf(); // the service still has to stop itself
            }
        }, 6000);

        //not restarted if killed, the next alarm starts it again
        return START_NOT_STICKY;
    }


    /**
     * Umbel receives the whole set as tags in one call, which it drops if setupUmbelApi was never
     * called; the controller then gets each id separately.
     */
    private void notifyServicesEnteredBeaconRegions(HashSet<String> beaconsIds) {
        UmbelApi.getInstance().sendEnteredRegions(beaconsIds);
        Log.d(TAG, "The notify service entered beaconsIds: " + beaconsIds);
        for (String beaconId : beaconsIds) {
            Log.d(TAG, "The current entered range beacon id is: " + beaconId);
            controller.processDidEnterRangeWithBeaconIdentifier(beaconId);
        }

    }

    /**
     * Exits go only to the controller; Umbel is not told about left regions.
     */
    private void notifyServicesExitedBeaconRegions(HashSet<String> beaconsIds) {
        Log.d(TAG, "The notify service exited beaconsIds: " + beaconsIds);
        for (String beaconId : beaconsIds) {
            controller.processDidExitRangeWithBeaconIdentifier(beaconId);
        }
    }

    /**
     * This fallback matches the location receiver: missing or invalid JSON yields new
     * Device(null), so the result is never null.
     */
    protected Device getDeviceFromSharedPreferences() {
        SharedPreferences sharedPreference =
                this.getBaseContext().getSharedPreferences(USER_SHARED_PREFS, Context.MODE_PRIVATE);
        String deviceStr = sharedPreference.getString(DEVICE_FLAG, null);
        Device device = null;

        if (deviceStr != null) {
            try {
                JSONObject deviceObject = new JSONObject(deviceStr);
                device = new Device(deviceObject);
            } catch (JSONException e) {
                device = new Device(null);
            }
        } else {
            device = new Device(null);
        }
        return device;
    }

    /**
     * Since the device is never null, the returned token is null only when the device itself has
     * no token.
     */
    protected String getTokenFromStoredDevice() {
        Device dev = this.getDeviceFromSharedPreferences();
        String token = null;
        if (dev != null) {
            token = dev.getToken();
        }
        return token;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind to this service; it runs only through startService from the alarm
        // receiver.
        return null;
    }

    @Override
    public void onEnteredRegion(Region region, List<Beacon> beacons) {
        Log.i(TAG, "Entered Region:"+region.getIdentifier());
        // Only entries are recorded; left regions are worked out from the stored state instead of
        // from onExitedRegion, which only logs.
        this.beaconsRegions.addNewDiscoveredRegionId(region.getIdentifier());
    }

    @Override
    public void onExitedRegion(Region region) {
        Log.i(TAG, "Exited region:"+region);
    }

    @Override
    public void showErrorToUser(String errorMessage) {
        Log.e(TAG, "show Error Mesage:"+errorMessage);
    }

    /**
     * The controller's four result callbacks only log the outcome; nothing retries a failed enter
     * or exit.
     */
    @Override
    public void beaconDidFinishProcessEnterRangeWithBeaconIdentifier(String beaconID) {
        Log.i(TAG, "finishedProcessEnterRange for beacon:"+beaconID);
    }

    @Override
    public void beaconDidFailProcessEnterRangeWithBeaconIdentifier(String beaconID) {
        Log.e(TAG, "failedProcessEnterRange for beacon:"+beaconID);
    }

    @Override
    public void beaconDidFinishProcessExitRangeWithBeaconIdentifier(String beaconID) {
        Log.i(TAG, "finishedProcessExitRange for beacon:"+beaconID);

    }

    @Override
    public void beaconDidFailProcessExitRangeWithBeaconIdentifier(String beaconID) {
        Log.e(TAG, "failedProcessExitRange for beacon:"+beaconID);
    }

}
