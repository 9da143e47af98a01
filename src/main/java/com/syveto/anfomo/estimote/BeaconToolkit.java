package com.syveto.anfomo.estimote;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.syveto.anfomo.receivers.MonitorBeaconsAlarmReceiver;

/**
 * Toolkit with convenience methods for bluetooth enabled beacon detection and start monitoring
 *
 */
public class BeaconToolkit {

    private static final String TAG = "BeaconToolkit";
    protected static final String USER_SHARED_PREFS = "com.syveto.anfomo.userprefs";
    protected static final String BLUETOOTH_PREF_KEY = "isBluetoothEnabled";

    /**
     * <p>Method used to set up alarms so we periodically search for beacons. If the bluetooth
     * is not enabled in the phone settings, this method will request, the activation of bluetooth
     * and schedule the alarms (later, when the bluetooth will be enabled, the alarms will be already
     * running).</p>
     *
     * @param ctx
     */
    public static void setUpBluetoothAndScheduleAlarms(Context ctx) {
        // Below API 18 nothing is scheduled, and isBluetoothEnabled is never reached, since it
        // needs API 18 services.
        if (BeaconToolkit.isSystemSupportingBLE()) {
            if (!BeaconToolkit.isBluetoothEnabled(ctx)) {

                // Try to enable bluetooth
                BeaconToolkit.requestEnableBluetooth(ctx);
            }

            // Schedule a repeating alarm that triggers the beacon monitoring receiver
            AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ctx, MonitorBeaconsAlarmReceiver.class);
            // Request code 0 with no flags gives the same PendingIntent on every call, so calling
            // this again replaces the alarm instead of adding another.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);

            // One scan period plus the wait after it
            long alarmFrequency = BeaconDetector.SCAN_TIME + BeaconDetector.WAIT_AFTER_SCAN_TIME;

            // A trigger time of 0 in elapsed realtime is already past, so the first alarm fires at
            // once; the wakeup type wakes the device, and inexact timing lets the system shift
            // later alarms.
            alarmMgr.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    0,
                    alarmFrequency,
                    alarmIntent);
        } else {
            Log.i(TAG, "The system is not supporting Bluetooth Low Energy, so no alarms for scans will be created");
        }
    }

    /**
     * <p>For a BLE bluetooth to be supported the API of the android has to be at least 18
     * (JellyBean MR2).</p>
     * @return
     */
    public static boolean isSystemSupportingBLE() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /**
     * <p>Checks whether the bluetooth adapter exists and is enabled. Requires API 18 (JellyBean MR2).</p>
     *
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isBluetoothEnabled(Context context) {
        //this method should be called only if Bluetooth Low Energies are supported
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        // A device without a bluetooth adapter counts as disabled.
        return !(adapter == null) && adapter.isEnabled();
    }

    /**
     * <p>Request for activation of bluetooth to primary activity.</p>
     */
    private static void requestEnableBluetooth(Context context) {
        // Remember in shared preferences that bluetooth was requested - and
        // if it hasn't been requested before, request it
        SharedPreferences prefs = context.getSharedPreferences(USER_SHARED_PREFS, Context.MODE_PRIVATE);
        // The flag is stored before the prompt is shown, so the user is asked only once while this
        // preference is kept, whatever they answer.
        boolean isBluetoothRequestedSuccessfully = prefs.getBoolean(BLUETOOTH_PREF_KEY, false);
        if (!isBluetoothRequestedSuccessfully) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(BLUETOOTH_PREF_KEY, true);
            editor.commit();
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
