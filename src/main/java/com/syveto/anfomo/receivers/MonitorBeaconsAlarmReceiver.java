/*
 * Starts FomoBeaconService under a wake lock each time its alarm fires, but only if the device
 * supports BLE, Bluetooth is enabled and the local hour falls in the allowed window.
 */
package com.syveto.anfomo.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.syveto.anfomo.estimote.BeaconToolkit;
import com.syveto.anfomo.service.FomoBeaconService;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonitorBeaconsAlarmReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = MonitorBeaconsAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "monitor receiver onReceive");

        if (BeaconToolkit.isSystemSupportingBLE() && BeaconToolkit.isBluetoothEnabled(context)) {
            Calendar rightNow = new GregorianCalendar();
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);

            // The window wraps midnight: hours 10 through 23 and 0 through 1 pass, so at 01:30 the
            // service starts and at 02:00 through 09:59 nothing happens.
            if (hour >= 10 || hour < 2) { //only between 10 am and 2 am
                Log.i(TAG, "start new wakeful service");
                Intent monitorIntent = new Intent(context, FomoBeaconService.class);
                // The wake lock taken here stays held until the service calls
                // completeWakefulIntent with this intent.
                startWakefulService(context, monitorIntent);
            }
        }

    }


}
