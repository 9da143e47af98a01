/*
 * Checks that a forced location update reaches the server as a device status event only while
 * sonar is on. With sonar on, HeaderRecorder captures the request so its fomo-kha-did header can
 * be compared with the device's UDID. Sonar is then switched off from the map's menu item, and a
 * further update must add no status event.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.syveto.anfomo.controller.SonarLocationController;
import com.syveto.anfomo.model.Device;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import fomoserver.FomoServer;

public class LocationReportTest extends AppTestBase {

    @Test
    public void locationReachesTheServerWhileSonarIsOnOnly() {
        Device device = logIn("outdoors@example.com", "trail123");
        String status = "status:" + device.getId();
        // Try-with-resources closes the recorder, which puts the previous default CookieHandler
        // back before the map is built.
        try (HeaderRecorder requests = new HeaderRecorder()) {
            LocationLibrary.forceLocationUpdate(app);
            waitFor("the device status", () -> FomoServer.events().contains(status));
            // A non-empty UDID makes the header check compare a real id.
            assertFalse(device.getUdid().isEmpty());
            assertEquals(device.getUdid(), requests.header("/Device/" + device.getId() + "/status.bplist", "fomo-kha-did"));
        }

        // Sonar off from the map's sonar button; the next location is kept on the device.
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.sonar_toggle);
        waitFor("sonar off", () -> SonarLocationController.getSonarState(app) == SonarLocationController.SonarState.OFF);
        // The status events are counted before the update and compared after a one-second wait,
        // which shows that the update sent nothing in that time.
        int sent = Collections.frequency(FomoServer.events(), status);
        LocationLibrary.forceLocationUpdate(app);
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second with sonar off", () -> System.currentTimeMillis() > end);
        assertEquals(sent, Collections.frequency(FomoServer.events(), status));
    }
}
