// Stand-in for the Estimote SDK's BeaconManager (a device SDK no registry serves). There is no
// Bluetooth scanner: which beacons are in range is set with the static setBeaconsInRange (the
// simulated surroundings, none by default). A connected manager checks its monitored regions against
// them when monitoring starts and whenever they change, and reports on the main looper each region
// that gets a matching beacon (onEnteredRegion) or loses its last one (onExitedRegion).
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    private static final List<Beacon> beaconsInRange = new ArrayList<Beacon>();
    private static final List<BeaconManager> connectedManagers = new ArrayList<BeaconManager>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Monitored regions, each with whether it is entered. Touched on the main looper only. */
    private final Map<Region, Boolean> monitored = new LinkedHashMap<Region, Boolean>();
    private MonitoringListener monitoringListener;
    private volatile boolean connected;
    private boolean checkPending;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            synchronized (BeaconManager.this) {
                checkPending = false;
            }
            checkRegions();
        }
    };

    public BeaconManager(Context context) {
    }

    /**
     * Sets the beacons now in range; connected managers report the regions entered and left.
     */
    public static void setBeaconsInRange(Collection<Beacon> beacons) {
        List<BeaconManager> managers;
        synchronized (BeaconManager.class) {
            beaconsInRange.clear();
            beaconsInRange.addAll(beacons);
            managers = new ArrayList<BeaconManager>(connectedManagers);
        }
        for (BeaconManager manager : managers) {
            manager.scheduleCheck();
        }
    }

    private static synchronized List<Beacon> beaconsMatching(Region region) {
        List<Beacon> matching = new ArrayList<Beacon>();
        for (Beacon beacon : beaconsInRange) {
            if (region.matches(beacon)) {
                matching.add(beacon);
            }
        }
        return matching;
    }

    /**
     * Without a radio there is no scan cycle: the simulated surroundings are checked as soon as
     * they or the monitored regions change, so the periods are not used.
     */
    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    /**
     * The scanning service is ready at once; the callback comes from the main looper.
     */
    public void connect(final ServiceReadyCallback callback) {
        synchronized (BeaconManager.class) {
            connected = true;
            if (!connectedManagers.contains(this)) {
                connectedManagers.add(this);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    callback.onServiceReady();
                }
            }
        });
    }

    public void startMonitoring(Region region) throws RemoteException {
        if (!monitored.containsKey(region)) {
            monitored.put(region, false);
        }
        scheduleCheck();
    }

    public void stopMonitoring(Region region) throws RemoteException {
        monitored.remove(region);
    }

    public void disconnect() {
        synchronized (BeaconManager.class) {
            connected = false;
            connectedManagers.remove(this);
        }
        monitored.clear();
        synchronized (this) {
            mainHandler.removeCallbacks(check);
            checkPending = false;
        }
    }

    private synchronized void scheduleCheck() {
        if (!checkPending) {
            checkPending = true;
            mainHandler.post(check);
        }
    }

    private void checkRegions() {
        // The listener may stop monitoring while being told, so the regions are copied first.
        for (Region region : new ArrayList<Region>(monitored.keySet())) {
            if (!connected || !monitored.containsKey(region)) {
                continue;
            }
            List<Beacon> beacons = beaconsMatching(region);
            boolean entered = monitored.get(region);
            if (!beacons.isEmpty() && !entered) {
                monitored.put(region, true);
                if (monitoringListener != null) {
                    monitoringListener.onEnteredRegion(region, beacons);
                }
            } else if (beacons.isEmpty() && entered) {
                monitored.put(region, false);
                if (monitoringListener != null) {
                    monitoringListener.onExitedRegion(region);
                }
            }
        }
    }
}
