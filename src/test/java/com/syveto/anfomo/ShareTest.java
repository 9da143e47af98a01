package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.facebook.share.widget.ShareDialog;
import com.syveto.anfomo.model.Device;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fomoserver.FomoServer;

public class ShareTest extends AppTestBase {

    /** Taps an item of the screen's options menu, as the user picks it from the share submenu. */
    static void tapMenuItem(Activity activity, int id) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(id, 0);
    }

    @Test
    public void pingIsSharedToFacebookEmailAndTwitter() throws Exception {
        Device device = logIn("alice@example.com", "alice123");
        Intent toDetail = new Intent(app, PingDetailActivity.class)
                .putExtra("com.syveto.anfomo.model.ping", UserInspectTest.apiGet("Ping/101.json"))
                .putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
        PingDetailActivity detail = Robolectric.buildActivity(PingDetailActivity.class, toDetail).setup().get();

        tapMenuItem(detail, R.id.generic_share_facebook);
        assertEquals("http://share.example/download", ShareDialog.getLastSharedContent().getContentUrl().toString());

        tapMenuItem(detail, R.id.generic_share_email);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://share.example/app/ping?i=101"));

        // Twitter: the app opens the authorize page in a browser, which redirects to the callback.
        tapMenuItem(detail, R.id.generic_share_twitter);
        Intent[] browser = new Intent[1];
        waitFor("the browser", () -> (browser[0] = shadowOf(detail).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(browser[0].getAction()));
        HttpURLConnection authorize = (HttpURLConnection) new URL(browser[0].getData().toString()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        Uri callback = Uri.parse(authorize.getHeaderField("Location"));
        assertEquals("anfomo://twitter-ping", callback.getScheme() + "://" + callback.getHost());
        Robolectric.buildActivity(PingDetailActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup();

        waitFor("the tweet dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tweet_send_button) != null);
        // The callback opens a new screen without the ping, so the user writes the text.
        AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) tweet.findViewById(R.id.tweet_text)).setText("Breakfast taco deal #FOMO");
        tweet.findViewById(R.id.tweet_send_button).performClick();
        waitFor("the tweet", () -> FomoServer.tweets().contains("fomo_tester: Breakfast taco deal #FOMO"));
        waitFor("the toast", () -> app.getString(R.string.tweet_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
