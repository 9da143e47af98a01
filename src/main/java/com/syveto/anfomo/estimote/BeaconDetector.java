package com.syveto.anfomo.estimote;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

/**
 * Singleton that handles the detection of beacons and the callbacks for detection.
 *
 */
public class BeaconDetector implements BeaconManager.ServiceReadyCallback {

    private static final String TAG = BeaconDetector.class.getSimpleName();
    private static final String ESTIMOTE_PROXIMITY_UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    /**
     * Regions are built for majors 1 through this value, so 20 regions; beacons with a major
     * outside 1..20 are not monitored.
     */
    private static final int NR_BEACONS_TO_MONITOR = 20;
    private static BeaconDetector instance;
    BeaconManager manager;

    /**
     * Duration of a background beacon scan, in milliseconds.
     */
    public static final long SCAN_TIME = 5000;

    /**
     * Wait time between background beacon scans, in milliseconds.
     */
    public static final long WAIT_AFTER_SCAN_TIME = 30000;

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static BeaconDetector getInstance() {
        if (BeaconDetector.instance == null)
            BeaconDetector.instance = new BeaconDetector();
        return BeaconDetector.instance;
    }

    private BeaconDetector() {
        //nothing to do here yet
    }

    /**
     * <p>Connects and starts beacon manager service.<br/>
     * Each configuration param is set before connecting and starting the monitor</p>
     */
    public void startBeaconManager(Context ctx,
                                   BeaconManager.MonitoringListener cb,
                                   long scanTime,
                                   long waitTimeAfterScan) {
        //initiate manager, set scan periods, connect to service and initiate callbacks
        this.manager = new BeaconManager(ctx);
        // A new manager replaces any earlier one without disconnecting it, so call
        // stopBeaconManager first if one is running.
        this.manager.setBackgroundScanPeriod(scanTime, waitTimeAfterScan);
        this.manager.setMonitoringListener(cb);
        // Monitoring starts only once the service calls back onServiceReady.
        this.manager.connect(this);
    }

    /**
     * <P>Stops the manager and all associated monitoring regions.</P>
     */
    public void stopBeaconManager() {
        Log.i(TAG, "stop Beacon manager and monitoring");
        if (manager != null) {
            try {
                // Identifiers, UUID and majors must match those in onServiceReady so that the same
                // 20 regions are stopped.
                for (int beaconMajor = 1; beaconMajor <= NR_BEACONS_TO_MONITOR; beaconMajor++) {
                    Region r = new Region("beacon" + beaconMajor, ESTIMOTE_PROXIMITY_UUID, beaconMajor, null);
                    manager.stopMonitoring(r);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Disconnects even if stopping a region failed; clearing the field makes a second stop
            // do nothing.
            manager.disconnect();
            manager = null;
        }
    }

    @Override
    public void onServiceReady() {
        try {
            for (int beaconMajor = 1; beaconMajor <= NR_BEACONS_TO_MONITOR; beaconMajor++) {
                // A null minor matches every minor within the given major.
                Region r = new Region("beacon" + beaconMajor, ESTIMOTE_PROXIMITY_UUID, beaconMajor, null);
                manager.startMonitoring(r);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
