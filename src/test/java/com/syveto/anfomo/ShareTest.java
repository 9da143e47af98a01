/*
 * Checks that each detail screen shares its own item. The ping, user, user-connection, echo, web
 * and image screens are built from their extras, then share menu items are tapped and the test
 * reads what reaches the Facebook share dialog and the e-mail chooser. One test follows the
 * Twitter share through the authorize redirect, back into the image viewer through onNewIntent,
 * and on to the tweet that the test server records. Another checks that resetting stored Twitter
 * credentials brings back the defaults.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.syveto.anfomo.controller.SocialCredentialController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.UserConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fomoserver.FomoServer;

public class ShareTest extends AppTestBase {

    /** Taps an item of the screen's options menu, as the user picks it from the share submenu. */
    static void tapMenuItem(Activity activity, int id) {
        // The PopupMenu serves only as a source of a real Menu. The activity inflates its own
        // options into it, and performIdentifierAction then dispatches the item found by id as a
        // tap would.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(id, 0);
    }

    /** Shares the screen's item to Facebook, which gets its link and description, and by e-mail, which links to it. */
    private static void assertSharesItem(Activity screen, String link, String description) {
        tapMenuItem(screen, R.id.generic_share_facebook);
        // Reads back the content of the latest share dialog; the description passed in is checked
        // against the content title.
        ShareLinkContent facebook = ShareDialog.getLastSharedContent();
        assertEquals(link, facebook.getContentUrl().toString());
        assertEquals(description, facebook.getContentTitle());

        tapMenuItem(screen, R.id.generic_share_email);
        // The e-mail item starts a chooser that wraps the actual send intent, so the send intent
        // is unwrapped from EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The body is a Spanned, so it is converted to HTML and only checked to contain the link,
        // not compared as plain text.
        assertTrue(Html.toHtml((Spanned) email.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains(link));
    }

    @Test
    public void pingAndUserScreensShareTheirItem() throws Exception {
        Device device = logIn("alice@example.com", "alice123");
        String ping = UserInspectTest.apiGet("Ping/101.json");
        // The detail screen gets the ping JSON as fetched from the API, and the logged-in device,
        // through the extras it reads.
        PingDetailActivity detail = Robolectric.buildActivity(PingDetailActivity.class, new Intent(app, PingDetailActivity.class)
                .putExtra("com.syveto.anfomo.model.ping", ping)
                .putExtra("com.syveto.anfomo.model.device", device.toJson().toString())).setup().get();
        // The expected description is the ping's own name, parsed from the same JSON the screen
        // received.
        assertSharesItem(detail, "http://share.example/app/ping?i=101", new Ping(new JSONObject(ping)).getName());

        UserInspectActivity inspect = Robolectric.buildActivity(UserInspectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/app/user?i=2"))).setup().get();
        waitFor("the user", () -> "Capitol Sounds".equals(text(inspect, R.id.user_inspect_name)));
        assertSharesItem(inspect, "http://share.example/app/user?i=2", "Capitol Sounds");

        // A minimal connection JSON wraps user 1, so the connection screen shares that user's
        // link.
        String connection = "{\"id\": 1, \"connectedUser\": " + UserInspectTest.apiGet("User/1.json") + "}";
        UserConnectionActivity connected = Robolectric.buildActivity(UserConnectionActivity.class,
                new Intent(app, UserConnectionActivity.class).putExtra(UserConnection.USER_CONNECTION_FLAG, connection)).setup().get();
        assertSharesItem(connected, "http://share.example/app/user?i=1", "Lone Star Tacos");
    }

    @Test
    public void echoScreensShareTheirItemFromTheShareMenu() throws Exception {
        logIn("alice@example.com", "alice123");
        // The echo needs only an id and its ping here; the shared link is the ping's, 109.
        String echo = "{\"id\": 1, \"ping\": " + UserInspectTest.apiGet("Ping/109.json") + "}";
        EchoDetailActivity detail = Robolectric.buildActivity(EchoDetailActivity.class,
                new Intent(app, EchoDetailActivity.class).putExtra("com.syveto.anfomo.model.echo", echo)).setup().get();
        assertSharesItem(detail, "http://share.example/app/ping?i=109", "Gear swap");

        String site = "https://www.example.com/armadillos";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("com.syveto.anfomo.model.echo", echo).putExtra(WebViewActivity.getFlagForWebURL(), site)).setup().get();
        // For a web page, the link and the description are both the page URL itself.
        assertSharesItem(web, site, site);
    }

    @Test
    public void twitterShareComesBackToTheScreenThatStartedItWithItsItemsText() throws Exception {
        logIn("alice@example.com", "alice123");
        String ping = UserInspectTest.apiGet("Ping/106.json");
        // The echo carries an attachment URL on the test server, which the viewer also gets as its
        // web URL extra.
        String echo = "{\"id\": 1, \"urlForAttachment\": \"" + SERVER + "/images/setlist.png\", \"ping\": " + ping + "}";
        ActivityController<ImageViewActivity> viewer = Robolectric.buildActivity(ImageViewActivity.class,
                new Intent(app, ImageViewActivity.class).putExtra("com.syveto.anfomo.model.echo", echo)
                        .putExtra(WebViewActivity.getFlagForWebURL(), SERVER + "/images/setlist.png")).setup();

        // The app opens the authorize page in a browser, which redirects to the callback.
        tapMenuItem(viewer.get(), R.id.generic_share_twitter);
        Intent[] browser = new Intent[1];
        // Started activities are polled until an ACTION_VIEW one appears, which is the browser
        // opening the authorize page. The array keeps the last intent read so it can be used after
        // the wait.
        waitFor("the browser", () -> (browser[0] = shadowOf(viewer.get()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(browser[0].getAction()));
        HttpURLConnection authorize = (HttpURLConnection) new URL(browser[0].getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's callback URL,
        // can be read directly and turned into a VIEW intent.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")));

        // Of the screens that take anfomo://twitter-echo, Android hands it to this one, on top and
        // singleTop, in onNewIntent.
        List<ResolveInfo> takers = app.getPackageManager().queryIntentActivities(callback, 0);
        // Exactly one activity must resolve the callback: the image viewer, in singleTop mode.
        // Delivering it with newIntent therefore matches what the platform does when that viewer
        // is on top.
        assertEquals(1, takers.size());
        assertEquals(ImageViewActivity.class.getName(), takers.get(0).activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, takers.get(0).activityInfo.launchMode);
        viewer.newIntent(callback);

        waitFor("the tweet dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tweet_send_button) != null);
        AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((EditText) tweet.findViewById(R.id.tweet_text)).getText().toString();
        // The prefilled tweet is the ping's name followed by " #FOMO ", trailing space included.
        assertEquals(new Ping(new JSONObject(ping)).getName() + " #FOMO ", text);
        tweet.findViewById(R.id.tweet_send_button).performClick();
        // The server records each tweet prefixed with the test account name, so the text is
        // checked in that form.
        waitFor("the tweet", () -> FomoServer.tweets().contains("fomo_tester: " + text));
        waitFor("the toast", () -> app.getString(R.string.tweet_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resetTwitterCredentialsAreTheDefaultsAgain() {
        SocialCredentialController credentials = new SocialCredentialController();
        credentials.storeTwitterCredentials(app, "token", "secret");
        // The wait uses a fresh controller so the pair is read back from storage, not from the
        // instance that wrote it.
        waitFor("the pair saved", () -> "token".equals(new SocialCredentialController().getTwitterCredentials(app).twitterToken));
        credentials.resetTwitterCredentials(app);
        // The instance that did the reset reports default credentials, and its read-back token
        // equals DEFAULT_TOKEN.
        assertTrue(credentials.isDefaultCredentials());
        assertEquals(SocialCredentialController.DEFAULT_TOKEN, credentials.getTwitterCredentials(app).twitterToken);
    }
}
