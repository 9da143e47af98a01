package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.syveto.anfomo.receivers.MonitorBeaconsAlarmReceiver;
import com.syveto.anfomo.service.FomoBeaconService;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import fomoserver.FomoServer;

public class BeaconTest extends AppTestBase {
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private final TimeZone zone = TimeZone.getDefault();

    /** Bluetooth on, and a time zone where it is now noon, inside the receiver's 10:00 to 02:00 window. */
    @Before
    public void setUpBluetoothAndNoon() {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
    }

    /** Fires the alarm App scheduled and runs the beacon service it starts through its 6 s scan. */
    private void scan() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(MonitorBeaconsAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FomoBeaconService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FomoBeaconService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void regionsEnteredAndLeftReachTheServer() {
        logIn("alice@example.com", "alice123");
        BeaconManager.setBeaconsInRange(Arrays.asList(new Beacon(UUID, 3, 1), new Beacon(UUID, 4, 7)));
        scan();
        waitFor("both regions entered", () -> FomoServer.events().containsAll(Arrays.asList("beaconEnter:beacon3", "beaconEnter:beacon4")));

        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
        scan();
        waitFor("both regions left", () -> FomoServer.events().containsAll(Arrays.asList("beaconExit:beacon3", "beaconExit:beacon4")));
    }
}
