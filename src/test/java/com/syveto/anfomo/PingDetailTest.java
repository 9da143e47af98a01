/*
 * Tests the ping detail screen opened from the map's list: what it shows, a claim in range, a
 * claimed ping opened again, and the echo-upon-arrival path for a ping out of range. The class
 * registers ProximityAlerts as the LocationManager shadow so tests can read the alerts the app
 * sets, keyed by their PendingIntent. That map is static, so it is cleared before each test.
 * openFromList opens a ping's detail and waits for its claim area, claim presses echo back, and
 * wavesOpenedBy drains the started intents until Waves shows up. A logged-out claim is also
 * followed through the log-in result to a finished claim.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import fomoserver.FomoServer;

@Config(shadows = PingDetailTest.ProximityAlerts.class)
public class PingDetailTest extends AppTestBase {

    /** Robolectric's ShadowLocationManager keeps no proximity alerts; this one records them. */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * The map is static so tests can reach it. Each entry keeps latitude, longitude and
         * radius, keyed by the PendingIntent the alert would fire, and insertion order keeps the
         * first alert first.
         */
        static final Map<PendingIntent, double[]> alerts = new LinkedHashMap<PendingIntent, double[]>();

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            // A second alert with an equal PendingIntent replaces the first one, since the key
            // matches.
            alerts.put(intent, new double[] { latitude, longitude, radius });
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            alerts.remove(intent);
        }
    }

    private static final long IN_RANGE = 101, OUT_OF_RANGE = 108;   // both coupons; 108 lies 1.5 km from the fix

    private SonarMapActivity map;

    @Before
    public void clearAlerts() {
        ProximityAlerts.alerts.clear();
    }

    /** Launches the map, switches to the list and taps the ping's row; returns the detail screen once its claim area shows. */
    private PingDetailActivity openFromList(long pingId) {
        map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        // The list has rows only after the map has loaded pings.
        waitFor("pings", () -> !map.getPings().isEmpty());
        map.findViewById(R.id.sonar_map_list_button).performClick();
        // Idling the main looper runs the fragment transaction that the list button queued, so the
        // LIST fragment exists below.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) map.getFragmentManager().findFragmentByTag("LIST").getView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((Ping) list.getItemAtPosition(i)).getId() == pingId) {
                // The view argument is null and the id equals the position. Every row with the
                // ping's id is clicked.
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(PingDetailActivity.class.getName(), intent.getComponent().getClassName());
        PingDetailActivity detail = Robolectric.buildActivity(PingDetailActivity.class, intent).setup().get();
        // Either layout counts: one tier for an unclaimed ping, and two tier for one already in
        // Waves, as the re-open test checks.
        waitFor("claim area", () -> visible(detail, R.id.ping_detail_one_tier_layout) || visible(detail, R.id.ping_detail_two_tier_layout));
        return detail;
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }


    private static void claim(PingDetailActivity detail) {
        detail.findViewById(R.id.ping_detail_echo_back).performClick();
    }

    private static Device deviceOf(Intent intent) throws Exception {
        return new Device(new JSONObject(intent.getStringExtra("com.syveto.anfomo.model.device")));
    }

    /** Waits until the activity opened Waves and returns that intent. */
    private static Intent wavesOpenedBy(Activity activity) {
        Intent[] waves = new Intent[1];
        waitFor("Waves", () -> {
            // Drains every started intent and keeps the last one for WavesActivity, dropping the
            // others.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(WavesActivity.class.getName())) {
                    waves[0] = i;
                }
            }
            return waves[0] != null;
        });
        return waves[0];
    }

    @Test
    public void detailFromListShowsThePing() {
        logIn("alice@example.com", "alice123");
        PingDetailActivity detail = openFromList(IN_RANGE);
        assertEquals("Breakfast taco deal", text(detail, R.id.ping_detail_deal_text));
        assertEquals("Lone Star Tacos", text(detail, R.id.ping_detail_location_title));
        assertEquals("Show this coupon for two breakfast tacos for the price of one.", text(detail, R.id.ping_detail_detail_text));
        // IN_RANGE reads 0.0 miles from the current fix.
        assertEquals("0.0 " + detail.getString(R.string.sonar_miles), text(detail, R.id.ping_detail_distance_text));
        assertEquals(detail.getString(R.string.enter_to_win), text(detail, R.id.ping_detail_one_tier_text));
    }

    @Test
    public void claimInRangeStoresEchoAndOpensWaves() throws Exception {
        Device device = signUp();
        PingDetailActivity detail = openFromList(IN_RANGE);
        claim(detail);
        Intent waves = wavesOpenedBy(detail);
        assertEquals(device.getToken(), deviceOf(waves).getToken());
        // The echo is checked in the local Waves database, not just on screen.
        assertTrue(new WavesDatabaseController(detail).doesEchoAlreadyExistForPing(IN_RANGE));
    }

    @Test
    public void claimedPingShowsAlreadyInWavesWhenOpenedAgain() {
        signUp();
        PingDetailActivity detail = openFromList(IN_RANGE);
        claim(detail);
        wavesOpenedBy(detail);

        PingDetailActivity again = openFromList(IN_RANGE);
        assertTrue(visible(again, R.id.ping_detail_two_tier_layout));
        assertEquals(again.getString(R.string.echo_already_in_waves_coupon), text(again, R.id.ping_detail_echo_top_text));
        assertEquals(again.getString(R.string.echo_already_in_waves_coupon_message), text(again, R.id.ping_detail_echo_bottom_text));
    }

    @Test
    public void outOfRangeClaimSetsEchoUponArrivalAndSecondTapCancelsIt() {
        signUp();
        PingDetailActivity detail = openFromList(OUT_OF_RANGE);
        // Out of range, the label offers entry upon arrival instead.
        assertEquals(detail.getString(R.string.enter_to_win_upon_arrival), text(detail, R.id.ping_detail_one_tier_text));

        claim(detail);
        // Claiming out of range registers exactly one proximity alert at the checked position with
        // a radius of 300 metres.
        assertEquals(1, ProximityAlerts.alerts.size());
        double[] alert = ProximityAlerts.alerts.values().iterator().next();
        assertEquals(30.259, alert[0], 1e-9);
        assertEquals(-97.752, alert[1], 1e-9);
        assertEquals(300, alert[2], 1e-9);
        // The pending echo is also kept in the Echo preferences under EUAPingID_ followed by the
        // ping id.
        assertNotNull(detail.getSharedPreferences("com.syveto.anfomo.model.Echo", Context.MODE_PRIVATE).getString("EUAPingID_108", null));
        assertEquals(detail.getString(R.string.echo_on_arrival_confirmation_title), text(detail, R.id.ping_detail_echo_top_text));
        waitFor("attempt analytics", () -> FomoServer.events().contains("echoUponArrivalAttempt:108"));

        claim(detail);
        // The second tap cancels. Idling the main looper runs any work the tap posted before the
        // alert map and the preference are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProximityAlerts.alerts.isEmpty());
        assertNull(detail.getSharedPreferences("com.syveto.anfomo.model.Echo", Context.MODE_PRIVATE).getString("EUAPingID_108", null));
        assertEquals(detail.getString(R.string.enter_to_win_upon_arrival), text(detail, R.id.ping_detail_one_tier_text));
    }

    @Test
    public void arrivalAlertClaimsThePingAndOpensWaves() throws Exception {
        Device device = signUp();
        claim(openFromList(OUT_OF_RANGE));
        // The shadow's saved intent is the one the alert would deliver, so starting it acts as an
        // arrival at the ping.
        Intent fired = shadowOf(ProximityAlerts.alerts.keySet().iterator().next()).getSavedIntent();

        EchoUponArrivalActivity arrival = Robolectric.buildActivity(EchoUponArrivalActivity.class, fired).setup().get();
        assertOneBackArrow(arrival);
        Intent waves = wavesOpenedBy(arrival);
        assertTrue(FomoServer.events().contains("echoUponArrival:108"));
        assertEquals(device.getToken(), deviceOf(waves).getToken());
        assertTrue(new WavesDatabaseController(arrival).doesEchoAlreadyExistForPing(OUT_OF_RANGE));
        // A finished arrival claim removes the pending preference entry.
        assertNull(arrival.getSharedPreferences("com.syveto.anfomo.model.Echo", Context.MODE_PRIVATE).getString("EUAPingID_108", null));
    }

    @Test
    public void loggedOutClaimGoesToLoginAndGoesOnWithTheReturnedDevice() throws Exception {
        PingDetailActivity detail = openFromList(IN_RANGE);
        claim(detail);
        ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
        // The logged-out claim starts the not-logged screen for a result with this request code.
        assertEquals(40048, login.requestCode);
        assertEquals(AccountNotLoggedActivity.class.getName(), login.intent.getComponent().getClassName());

        // signUp is called only now, so the claim above ran logged out.
        Device device = signUp();
        // The claim area still shows from before the login. Hidden here, it shows again only once the
        // check that the returned device starts has ended, and a claim before that would race it.
        detail.findViewById(R.id.ping_detail_one_tier_layout).setVisibility(View.GONE);
        // Delivers the result as the log-in flow would, with the new device's JSON as the extra.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.syveto.anfomo.model.device", device.toJson().toString()));
        waitFor("claim ready", () -> visible(detail, R.id.ping_detail_one_tier_layout));
        claim(detail);
        // The second claim must carry the device from the result into Waves.
        assertEquals(device.getToken(), deviceOf(wavesOpenedBy(detail)).getToken());
        assertTrue(new WavesDatabaseController(detail).doesEchoAlreadyExistForPing(IN_RANGE));
    }
}
