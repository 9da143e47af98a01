package com.syveto.anfomo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.LoginController;
import com.syveto.anfomo.model.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import fomoserver.FomoServer;

/**
 * Runs the app under Robolectric against the web API stand-in, started once for the JVM, with the
 * app's settings pointed at it and a GPS fix in downtown Austin, where the seed pings are.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final double LAT = 30.2669, LON = -97.7428;
    protected static final String SERVER = startServer();

    private static String startServer() {
        try {
            String url = System.getProperty("anfomo.server");
            if (url == null) {
                url = FomoServer.start(0).url();
                System.setProperty("anfomo.server", url);
            }
            System.setProperty("anfomo.api.url", url + "/khloud/fomoapi/ra/");
            System.setProperty("anfomo.status.url", url + "/api/ra/");
            System.setProperty("anfomo.s3.endpoint", url);
            System.setProperty("anfomo.facebook.graph.url", url + "/facebook/");
            System.setProperty("anfomo.twitter.api.url", url + "/twitter/1/");
            System.setProperty("twitter4j.restBaseURL", url + "/twitter/1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", url + "/twitter/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", url + "/twitter/oauth/authorize");
            System.setProperty("twitter4j.oauth.authenticationURL", url + "/twitter/oauth/authenticate");
            System.setProperty("twitter4j.oauth.accessTokenURL", url + "/twitter/oauth/access_token");
            return url;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the static set-up above before Robolectric creates the app, whose manifest receivers read the settings. */
    @BeforeClass
    public static void pointTheAppAtTheServer() {
    }

    protected Application app;

    @Before
    public void setUpLocation() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(LAT, LON);
        // An installed app is signed; the map logs its key hash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 1 }) };
    }

    protected void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** The components of the activities the given one started, oldest first; the Bluetooth request of App is left out. */
    protected static java.util.List<String> started(android.app.Activity activity) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        android.content.Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                names.add(0, intent.getComponent().getClassName());
            }
        }
        return names;
    }

    /** The screen shows one back arrow: the action bar's up arrow, and not the one of its ab_logo custom view. */
    protected static void assertOneBackArrow(android.support.v7.app.AppCompatActivity screen) {
        android.support.v7.app.ActionBar bar = screen.getSupportActionBar();
        org.junit.Assert.assertTrue((bar.getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        org.junit.Assert.assertEquals(android.view.View.GONE, bar.getCustomView().findViewById(R.id.back_button_layout).getVisibility());
    }

    /** The text of a TextView of the activity. */
    protected static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper and waits for the app's background requests until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh account, signed up and stored as sign-up does (see ServerSetup). */
    protected Device signUp() {
        return ServerSetup.signUp(app, ServerSetup.uniqueEmail(), "secret1");
    }

    /** Logs in through the app's LoginController and stores the device as the log-in screen does. */
    protected Device logIn(String email, String password) {
        final boolean[] done = new boolean[1];
        LoginController controller = new LoginController(app, new LoginController.LoginCallback() {
            public void handleLogin(boolean wasSuccessful, JSONObject data) { done[0] = true; }
            public void notifyForgotPasswordEmailSent(boolean wasSent) { }
            public void showErrorToUser(String message) { fail(message); }
        }, false);
        controller.initiateLoginRequest(email, password);
        waitFor("log-in", () -> done[0]);
        CreateUserController.writeDeviceToDisk(app, controller.getDevice());
        return controller.getDevice();
    }

    /** What the web API answers the device's user for GET of the path under the API base. */
    protected static String serverGet(String path, Device device) throws java.io.IOException {
        java.net.URLConnection c = new java.net.URL(System.getProperty("anfomo.api.url") + path).openConnection();
        c.setRequestProperty("fomo-token", device.getToken());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
