/*
 * Checks what a launch of the map activity does depending on login. When logged out, it starts
 * only the not-logged screen, whose action-bar back arrow returns to the map with the skip flag
 * set. When logged in, it starts nothing and the server logs the map's impression event.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import fomoserver.FomoServer;

public class StartTest extends AppTestBase {

    @Test
    public void loggedOutLaunchGoesToNotLoggedScreenWhoseBackArrowLeadsToTheMap() {
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        // Peek leaves the intent in the queue, so started(map) on the next line still sees it.
        Intent notLogged = shadowOf(map).peekNextStartedActivity();
        assertEquals(Arrays.asList(AccountNotLoggedActivity.class.getName()), started(map));
        assertFalse(map.isLoggedIn());

        // Built from the map's own intent, so the screen receives exactly what the map sent.
        AccountNotLoggedActivity screen = Robolectric.buildActivity(AccountNotLoggedActivity.class, notLogged).setup().get();
        // The back arrow sits in the action bar's custom view, not in the content view, so it is
        // looked up there.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.back_button_layout).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(SonarMapActivity.class.getName(), back.getComponent().getClassName());
        // The default of false means a missing extra fails this check as well.
        assertTrue(back.getBooleanExtra("com.syveto.anfomo.skiploggin", false));
    }

    @Test
    public void loggedInLaunchStaysOnMapAndShowsPingsAround() {
        logIn("alice@example.com", "alice123");
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        // The map keeps no started activity to check, so the server's event log is the evidence
        // that it fetched and showed the pings around.
        waitFor("map impressions", () -> FomoServer.events().contains("asmi:101"));
        assertTrue(started(map).isEmpty());
        assertTrue(map.isLoggedIn());
    }
}
