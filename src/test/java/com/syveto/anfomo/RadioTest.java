/*
 * Drives the map screen's radio button against the test server. It logs in and clears every
 * provider's last known location, so the map opens with no pings. It then taps the radio and waits
 * for the player's history to show the first track. A location set while the radio plays must
 * still add map impressions to the server's event log. A second tap removes the FEED_PLAYER
 * fragment and unselects the button.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import fomoserver.FomoServer;

public class RadioTest extends AppTestBase {

    /** The map impressions the server has counted, one per marker drawn. */
    private static int mapImpressions() {
        int count = 0;
        for (String event : FomoServer.events()) {
            // Each event whose text begins with "asmi:" counts once, and the whole log is scanned
            // on every call, so callers compare against an earlier count rather than a fixed
            // number.
            count += event.startsWith("asmi:") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void radioButtonTogglesThePlayerWhichPlaysAndShowsTheHistory() {
        logIn("music@example.com", "music123");
        // No fix yet: the map opens on the world view, with no pings.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is cleared, not only GPS, so no fallback provider can hand the map a
        // starting position.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        waitFor("no pings shown", () -> map.findViewById(R.id.sonar_no_pings_maps).getVisibility() == View.VISIBLE);
        Button radio = map.findViewById(R.id.feed_radio_button);
        waitFor("the radio button", () -> radio.getVisibility() == View.VISIBLE);

        radio.performClick();
        // The history view can be absent until the player fragment is attached, so the null check
        // comes before the cast and the text comparison.
        waitFor("the first track in the history", () -> map.findViewById(R.id.feed_play_history) != null
                && ((TextView) map.findViewById(R.id.feed_play_history)).getText().toString()
                        .startsWith("Harbour Lights\nby The Quiet Tides\non Low Water"));
        assertTrue(radio.isSelected());

        // The fix arrives while the radio plays: the pings around go to the map under the player.
        int playing = mapImpressions();
        setLocation(LAT, LON);
        // Comparing against the count taken before the fix means impressions from the map's
        // earlier loads cannot satisfy this wait.
        waitFor("the pings around", () -> mapImpressions() > playing);

        radio.performClick();
        // Idling runs the fragment transaction posted by the click; without it, the FEED_PLAYER
        // fragment could still be found by the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(map.getFragmentManager().findFragmentByTag("FEED_PLAYER"));
        assertFalse(radio.isSelected());
    }
}
