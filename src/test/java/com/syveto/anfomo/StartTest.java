package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import fomoserver.FomoServer;

public class StartTest extends AppTestBase {

    @Test
    public void loggedOutLaunchGoesToNotLoggedScreen() {
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        assertEquals(Arrays.asList(AccountNotLoggedActivity.class.getName()), started(map));
        assertFalse(map.isLoggedIn());
    }

    @Test
    public void loggedInLaunchStaysOnMapAndShowsPingsAround() {
        logIn("alice@example.com", "alice123");
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        waitFor("map impressions", () -> FomoServer.events().contains("asmi:101"));
        assertTrue(started(map).isEmpty());
        assertTrue(map.isLoggedIn());
    }
}
