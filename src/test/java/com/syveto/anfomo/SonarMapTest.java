/*
 * Exercises the sonar map screen against the test server. It covers markers and their impression
 * events for pings in the visible region, the no-pings text and how it hides when the camera
 * moves, the distance-sorted list and taps through to ping detail, and shared ping and user-pings
 * links. It also covers the sonar toggle and the login round trip from the menu icon. launch
 * builds the screen from a VIEW intent or a plain one, and the helpers read the GoogleMap, the
 * LIST fragment's ListView and its rows. Server effects are checked on the slice of the event log
 * recorded after the action.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.syveto.anfomo.adapters.SonarAdapter;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.fragment.SonarListFragment;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import fomoserver.FomoServer;

public class SonarMapTest extends AppTestBase {

    private static ActivityController<SonarMapActivity> launch(String link) {
        // A null link gives an empty intent, the screen's ordinary start; any other link becomes
        // the data URI of a VIEW intent.
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(SonarMapActivity.class, intent).setup();
    }

    private static GoogleMap googleMap(Activity map) {
        return ((MapView) map.findViewById(R.id.sonar_map_view)).getMap();
    }

    private static ListView list(Activity map) {
        // The tag lookup gives null before the list has been shown, so callers open the list or
        // wait for the fragment first.
        return (ListView) map.getFragmentManager().findFragmentByTag("LIST").getView();
    }

    private static List<Ping> rows(ListView list) {
        List<Ping> pings = new ArrayList<Ping>();
        // Rows are read through the adapter, so they reflect what the list holds now, in display
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            pings.add((Ping) list.getAdapter().getItem(i));
        }
        return pings;
    }

    private static Ping pingOf(Intent intent) throws Exception {
        // Pings travel between screens as JSON strings in this extra.
        return new Ping(new JSONObject(intent.getStringExtra("com.syveto.anfomo.model.ping")));
    }

    @Test
    public void mapShowsAMarkerForEachPingOfTheVisibleRegion() {
        logIn("alice@example.com", "alice123");
        // Events before this index belong to earlier actions, so only the tail is searched for
        // this test's impressions.
        int from = FomoServer.events().size();
        SonarMapActivity map = launch(null).get();
        waitFor("pings", () -> !map.getPings().isEmpty());
        LatLngBounds visible = googleMap(map).getProjection().getVisibleRegion().latLngBounds;
        for (Ping ping : map.getPings()) {
            // Every ping the screen holds must lie inside the visible bounds, edges included.
            assertTrue(ping.getName(), ping.getLatitude() >= visible.southwest.latitude && ping.getLatitude() <= visible.northeast.latitude
                    && ping.getLongitude() >= visible.southwest.longitude && ping.getLongitude() <= visible.northeast.longitude);
            waitFor("marker impression of " + ping.getId(),
                    () -> FomoServer.events().subList(from, FomoServer.events().size()).contains("asmi:" + ping.getId()));
        }
        assertEquals(View.INVISIBLE, map.findViewById(R.id.sonar_no_pings_maps).getVisibility());
    }

    @Test
    public void emptyRegionShowsNoPingsText() {
        // The location is set before login and launch, so the map opens over an area with no
        // pings.
        setLocation(60.0, -30.0);
        logIn("alice@example.com", "alice123");
        SonarMapActivity map = launch(null).get();
        TextView noPings = (TextView) map.findViewById(R.id.sonar_no_pings_maps);
        waitFor("no-pings text", () -> noPings.getVisibility() == View.VISIBLE);
        assertEquals(map.getString(R.string.sonar_no_pings), noPings.getText().toString());
        assertTrue(map.getPings().isEmpty());

        // the user pans the map to downtown, where there are pings: the text goes
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, LON)));
        waitFor("no-pings text hidden", () -> noPings.getVisibility() == View.INVISIBLE);
        assertFalse(map.getPings().isEmpty());
    }

    @Test
    public void listIsSortedByDistanceAndTapOpensDetail() throws Exception {
        logIn("alice@example.com", "alice123");
        SonarMapActivity map = launch(null).get();
        waitFor("pings", () -> !map.getPings().isEmpty());
        map.findViewById(R.id.sonar_map_list_button).performClick();
        // The list button's fragment transaction runs on the main looper, so the looper is idled
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = list(map);
        List<Ping> rows = rows(list);
        assertTrue(rows.size() > 1);
        // One-element arrays let the loop reuse distanceBetween's output array and carry the
        // previous distance along; the first row compares against 0.
        float[] previous = { 0 }, distance = new float[1];
        for (Ping ping : rows) {
            // Distances are measured from the fixed test location LAT, LON, so the rows must not
            // decrease.
            Location.distanceBetween(LAT, LON, ping.getLatitude(), ping.getLongitude(), distance);
            assertTrue(ping.getName() + " out of order", distance[0] >= previous[0]);
            previous[0] = distance[0];
        }

        // Position 1 is tapped rather than 0, so the check shows that the tapped row's own ping is
        // sent, not just the first one.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(PingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(rows.get(1).getId(), pingOf(detail).getId());
        // The detail screen gets the map's device, compared by token.
        assertEquals(map.getDevice().getToken(),
                new Device(new JSONObject(detail.getStringExtra("com.syveto.anfomo.model.device"))).getToken());

        // a newer fix set on the list is the one the tapped ping's distance is from
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(LAT + 0.1);
        there.setLongitude(LON);
        ((SonarListFragment) map.getFragmentManager().findFragmentByTag("LIST")).setCurrentLocation(there);
        list.performItemClick(null, 1, 1);
        Ping expected = new Ping(rows.get(1).toJson());
        // The expected distance is recomputed from the new fix on a copy made through JSON, which
        // leaves the row's own ping unchanged.
        expected.calculateDistanceFromCoordinates(LAT + 0.1, LON);
        assertEquals(expected.getDistanceFromLocation(), pingOf(shadowOf(map).getNextStartedActivity()).getDistanceFromLocation(), 1e-9);

        // pings handed to the list off the UI thread reach it only with the notify posted there
        SonarAdapter adapter = (SonarAdapter) list.getAdapter();
        // The worker empties the adapter off the main thread. The count stays unchanged until the
        // main looper runs the posted notify, and only then drops to zero.
        Thread worker = new Thread(() -> adapter.setPingsAndLocationAndRefresh(new ArrayList<Ping>(), null));
        worker.start();
        worker.join();
        assertEquals(rows.size(), adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void twoQuickImpressionsReportTheirOwnPings() throws Exception {
        // The controller uses the token of a freshly logged-in device.
        AnalyticsRequestController analytics = new AnalyticsRequestController(app, logIn("alice@example.com", "alice123").getToken());
        int from = FomoServer.events().size();
        // a task already running holds both in the queue until both are asked for
        CountDownLatch asked = new CountDownLatch(1);
        // This task holds the serial executor until the latch opens, so both impression requests
        // queue behind it and then run back to back; each must still report its own id.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                asked.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it.
                Thread.currentThread().interrupt();
            }
        });
        analytics.initiateRequestForMapImpression("101");
        analytics.initiateRequestForMapImpression("102");
        asked.countDown();
        waitFor("both impressions", () -> FomoServer.events().subList(from, FomoServer.events().size()).containsAll(Arrays.asList("asmi:101", "asmi:102")));
    }

    @Test
    public void withoutAnyLocationPingsAndUserPingsStillArrive() {
        logIn("alice@example.com", "alice123");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            // Every provider is both disabled and cleared, so the screen has no location from any
            // source.
            shadowOf(lm).setProviderEnabled(provider, false);
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        // the map stays where it starts, with no pings there
        TextView noPings = (TextView) launch(null).get().findViewById(R.id.sonar_no_pings_maps);
        waitFor("no-pings text", () -> noPings.getVisibility() == View.VISIBLE);

        // A user-pings link for user 2 must still reach the list with no location at all.
        SonarMapActivity userPings = launch("http://share.example/app/userpings?i=2").get();
        waitFor("list", () -> userPings.getFragmentManager().findFragmentByTag("LIST") != null);
    }

    @Test
    public void linksWithoutAPingOrUserIdShowTheError() {
        logIn("alice@example.com", "alice123");
        // The first link has nothing after the app path and the second has a non-numeric id; both
        // must end in the retrieving-pings error text.
        for (String link : new String[] { "http://share.example/app", "http://share.example/app/userpings?i=x" }) {
            TextView text = (TextView) launch(link).get().findViewById(R.id.sonar_no_pings_maps);
            waitFor("the error of " + link, () -> text.getVisibility() == View.VISIBLE
                    && text.getText().toString().equals(app.getString(R.string.sonar_error_retrieving_pings)));
        }
    }

    @Test
    public void sharedPingLinkCentresMapOnThePingAndOpensItsMarker() throws Exception {
        logIn("alice@example.com", "alice123");
        SonarMapActivity map = launch("http://share.example/app/ping?i=107").get();
        // The info window opens only after the ping loads, so the test waits for any info-window
        // marker.
        waitFor("marker opened", () -> googleMap(map).getInfoWindowMarker() != null);
        GoogleMap googleMap = googleMap(map);
        Marker marker = googleMap.getInfoWindowMarker();
        assertEquals("Barton Springs trail map", marker.getTitle());
        assertTrue(marker.isInfoWindowShown());
        // The camera is centred on the marker to within 1e-6 degrees on each axis.
        assertEquals(marker.getPosition().latitude, googleMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(marker.getPosition().longitude, googleMap.getCameraPosition().target.longitude, 1e-6);

        googleMap.performInfoWindowClick(marker);
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(PingDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(107, pingOf(detail).getId());
        // The info-window tap is also reported to the server as an event for ping 107.
        waitFor("map tap analytics", () -> FomoServer.events().contains("asmt:107"));
    }

    @Test
    public void userPingsLinkListsThatUsersPingsAlsoAfterResume() {
        logIn("alice@example.com", "alice123");
        ActivityController<SonarMapActivity> controller = launch("http://share.example/app/userpings?i=2");
        SonarMapActivity map = controller.get();
        waitFor("list", () -> map.getFragmentManager().findFragmentByTag("LIST") != null);
        List<Ping> rows = rows(list(map));
        assertFalse(rows.isEmpty());
        for (Ping ping : rows) {
            // Every row belongs to user 2, the id given in the link.
            assertEquals(ping.getName(), 2, ping.getUser().getId());
        }

        // Resuming loads the user's pings again and draws the same list.
        List<Ping> first = map.getPings();
        controller.pause().resume();
        // The reload is detected by identity: getPings must return a different list object from
        // the one held before the pause.
        waitFor("pings reloaded", () -> map.getPings() != first);
        shadowOf(Looper.getMainLooper()).idle();
        // After the reload the back stack still has one entry, so the list is not pushed a second
        // time.
        assertEquals(1, map.getFragmentManager().getBackStackEntryCount());
        assertEquals(rows.size(), list(map).getAdapter().getCount());
    }

    @Test
    public void sonarToggleTurnsSonarOffOnServerAndMap() throws Exception {
        // A freshly signed-up account is used because turning sonar off changes that user on the
        // server.
        Device device = signUp();
        SonarMapActivity map = launch(null).get();
        waitFor("pings", () -> !map.getPings().isEmpty());
        shadowOf(map).clickMenuItem(R.id.sonar_toggle);
        waitFor("sonar off on server", () -> FomoServer.events().contains("sonar:" + device.getUser().getId()));
        waitFor("sonar off message", () -> map.findViewById(R.id.sonar_off_message).getVisibility() == View.VISIBLE);
        // While sonar is off, the fragment container is hidden behind the message.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.fragment_container).getVisibility());
        // The user read back from the server must now have isSonarOn false.
        assertFalse(new JSONObject(serverGet("User/" + device.getUser().getId() + ".json", device)).getBoolean("isSonarOn"));
    }

    @Test
    public void loginFromMyStuffOpensWavesWithTheLoggedInDevice() throws Exception {
        // Launched without a login, so the menu icon leads to the login screen, started for a
        // result.
        SonarMapActivity map = launch(null).get();
        map.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon_1_layout).performClick();
        ShadowActivity.IntentForResult login = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(40048, login.requestCode);
        assertEquals(AccountNotLoggedActivity.class.getName(), login.intent.getComponent().getClassName());

        Device device = logIn("alice@example.com", "alice123");
        // receiveResult delivers to the request started with that intent. RESULT_OK with the
        // device JSON makes the map open the waves screen, which is checked to get that device by
        // token.
        shadowOf(map).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.syveto.anfomo.model.device", device.toJson().toString()));
        Intent waves = shadowOf(map).getNextStartedActivity();
        assertEquals(WavesActivity.class.getName(), waves.getComponent().getClassName());
        assertEquals(device.getToken(),
                new Device(new JSONObject(waves.getStringExtra("com.syveto.anfomo.model.device"))).getToken());
    }
}
