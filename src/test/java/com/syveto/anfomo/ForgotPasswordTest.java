/*
 * Tests the full password-reset path. A user signed up with a unique address has the stored device
 * cleared, then walks from the map through log-in to the forgot-password screen and asks for a
 * reset. The reset link the test server recorded for that user is resolved as a browsable VIEW
 * intent, which must land on ForgotPasswordActivity. Entering a new password there must log in and
 * start the map, and a final log-in with the new password shows that the server took it.
 */
package com.syveto.anfomo;

import static com.syveto.anfomo.LogInTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.syveto.anfomo.controller.user.CreateUserController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import fomoserver.FomoServer;

public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void theEmailedLinkSetsANewPasswordAndLogsIn() {
        // nanoTime makes the address new on each run, so the sign-up does not clash with an
        // account from an earlier run.
        String email = "rita" + System.nanoTime() + "@example.com";
        long userId = ServerSetup.signUp(app, email, "old-pass").getUser().getId();
        // Clears the device that signUp stored, so the flow that follows starts logged out.
        new CreateUserController(app, null).clearDevice(app);

        AccountNotLoggedActivity notLogged = LogInTest.notLoggedFromStart();
        notLogged.findViewById(R.id.account_log_in_button).performClick();
        LogInActivity logIn = follow(notLogged, LogInActivity.class);
        logIn.findViewById(R.id.login_forgot_password_button).performClick();
        ForgotPasswordActivity forgot = follow(logIn, ForgotPasswordActivity.class);
        ((EditText) forgot.findViewById(R.id.forgot_password_email)).setText(email);
        forgot.findViewById(R.id.forgot_password_reset_button).performClick();
        waitFor("the check-your-email dialog", () -> "Good; one more step".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        String link = null;
        // Recorded links end with &i= and a user id. The loop keeps the last one for this user,
        // and link stays null if none was sent.
        for (String sent : FomoServer.resetLinks()) {
            if (sent.endsWith("&i=" + userId)) link = sent;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter for the link,
        // not just the class name.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(ForgotPasswordActivity.class.getName(), handler.activityInfo.name);
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, view).setup().get();
        ((EditText) reset.findViewById(R.id.forgot_password_password)).setText("new-pass");
        ((EditText) reset.findViewById(R.id.forgot_password_confirm)).setText("new-pass");
        reset.findViewById(R.id.forgot_password_reset_button).performClick();
        // The reset screen finishing marks that the new password was accepted and the next screen
        // started.
        waitFor("the map", reset::isFinishing);

        assertEquals(SonarMapActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reset.isLoggedIn());
        assertEquals(email, logIn(email, "new-pass").getUser().getEmail());
    }
}
