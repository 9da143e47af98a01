/*
 * Tests logging in, and holds static helpers that ForgotPasswordTest reuses. notLoggedFromStart
 * and follow walk from one started activity to the next. returnResult passes a finished activity's
 * result back to its starter. submit fills in and sends the log-in form, and dialogMessage reads
 * the latest dialog that is not a progress dialog. The tests cover a correct log-in whose device
 * reaches the map without its token being logged, a wrong password that shows the server's
 * message, and a blank password that is refused before any request.
 */
package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.syveto.anfomo.model.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LogInTest extends AppTestBase {

    /** The map, logged out, sends the user to the not-logged screen, whose log-in button opens LogInActivity. */
    static AccountNotLoggedActivity notLoggedFromStart() {
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class).setup().get();
        return Robolectric.buildActivity(AccountNotLoggedActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
    }

    /** Waits until the given activity is the last one started and opens it with that intent. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // peek leaves the intent queued, so the wait can look again and again. Once it matches,
        // getNextStartedActivity removes and returns that same intent.
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Hands the finished child's result to the activity that started it, as Android does. */
    static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // The child's own intent serves as the request, together with the result code and data the
        // child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static LogInActivity submit(LogInActivity logIn, String email, String password) {
        ((EditText) logIn.findViewById(R.id.login_email)).setText(email);
        ((EditText) logIn.findViewById(R.id.login_password)).setText(password);
        logIn.findViewById(R.id.login_login_button).performClick();
        return logIn;
    }

    /** The message of the last dialog shown, once it is not the progress dialog. */
    static String dialogMessage() {
        // ProgressDialog is a subclass of AlertDialog, so the wait passes over it while the
        // request is still running.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rightCredentialsStoreTheDeviceAndGoToTheMap() throws Exception {
        AccountNotLoggedActivity notLogged = notLoggedFromStart();
        notLogged.findViewById(R.id.account_log_in_button).performClick();
        LogInActivity logIn = submit(follow(notLogged, LogInActivity.class), "outdoors@example.com", "trail123");
        // LogInActivity finishing on success is the sign that the request has completed.
        waitFor("log-in result", logIn::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(logIn).getResultCode());
        Intent result = shadowOf(logIn).getResultIntent();
        Device device = new Device(new JSONObject(result.getStringExtra("com.syveto.anfomo.model.device")));
        assertEquals("outdoors@example.com", device.getUser().getEmail());
        assertTrue(logIn.isLoggedIn());

        returnResult(logIn, notLogged);
        Intent toMap = shadowOf(notLogged).getNextStartedActivity();
        assertEquals(SonarMapActivity.class.getName(), toMap.getComponent().getClassName());
        // The intent to the map must carry the same token the log-in result returned.
        assertEquals(device.getToken(), new Device(new JSONObject(toMap.getStringExtra("com.syveto.anfomo.model.device"))).getToken());
        assertTrue(notLogged.isFinishing());

        // no step on the way to the map writes the session token to the device log
        Robolectric.buildActivity(SonarMapActivity.class, toMap).setup();
        // ShadowLog holds every log line from the test, so this check covers log-in, the hand-off
        // and the map's setup.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(device.getToken()));
        }
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LogInActivity logIn = submit(Robolectric.buildActivity(LogInActivity.class).setup().get(), "outdoors@example.com", "wrong");
        assertEquals("Invalid e-mail address or password.", dialogMessage());
        assertFalse(logIn.isFinishing() || logIn.isLoggedIn());
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutARequest() {
        // A single space counts as an empty password and brings up the empty-password message.
        submit(Robolectric.buildActivity(LogInActivity.class).setup().get(), "outdoors@example.com", " ");
        assertEquals("Please enter your password.", dialogMessage());
        // Any progress dialog shown would mean that a request had started.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("a request was started", d instanceof ProgressDialog);
        }
    }
}
