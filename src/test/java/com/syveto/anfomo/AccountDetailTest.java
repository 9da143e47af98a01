package com.syveto.anfomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syveto.anfomo.adapters.AccountDetailAdapter.AccountDetailData;
import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.model.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account detail from Waves' settings icon: the user, log out, and the profile and email/password updates. */
public class AccountDetailTest extends AppTestBase {

    @Test
    public void showsTheUserAndLogOutClearsDeviceAndDatabase() throws Exception {
        Device device = signUp();
        WavesDatabaseController db = new WavesDatabaseController(app);
        db.writeEchoToDb(new ServerSetup(app, device).claim(102), 102);
        AccountDetailActivity account = openAccountDetail(device);
        assertEquals("Test User", text(account, R.id.account_detail_name));
        assertEquals("2/14/1990", text(account, R.id.account_detail_dob));
        assertEquals("Austin, Texas", text(account, R.id.account_detail_city_state));
        assertEquals("United States", text(account, R.id.account_detail_country));
        assertEquals(View.GONE, account.findViewById(R.id.account_detail_pro_image).getVisibility());

        tapRow(account, AccountDetailData.LOG_OUT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // an activity request without a component that came meanwhile is passed over
        Intent[] started = new Intent[1];
        waitFor("log-out", () -> (started[0] = shadowOf(account).getNextStartedActivity()) != null && started[0].getComponent() != null);
        Intent home = started[0];
        assertEquals(SonarMapActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(new CreateUserController(app, null).isLoggedIn(app));
        assertTrue(db.getAllEchoes().isEmpty());
        // the map, now logged out, asks to log in
        SonarMapActivity map = Robolectric.buildActivity(SonarMapActivity.class, home).setup().get();
        assertEquals(AccountNotLoggedActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updatedProfileAndEmailAndPasswordShowOnAccountDetail() throws Exception {
        String email = ServerSetup.uniqueEmail(), newEmail = ServerSetup.uniqueEmail();
        AccountDetailActivity account = openAccountDetail(ServerSetup.signUp(app, email, "account123"));

        Activity one = openRow(account, AccountDetailData.UPDATE_PROFILE, SignUpOneActivity.class);
        assertEquals("Test User", text(one, R.id.signup_one_name));
        ((EditText) one.findViewById(R.id.signup_one_name)).setText("Renamed User");
        one.findViewById(R.id.signup_one_next_button).performClick();
        returnResult(account, one);
        assertEquals("Renamed User", text(account, R.id.account_detail_name));
        assertEquals(app.getString(R.string.user_update_success_toast), ShadowToast.getTextOfLatestToast());

        Activity three = openRow(account, AccountDetailData.UPDATE_EMAIL_PASSWORD, SignUpThreeActivity.class);
        assertEquals(email, text(three, R.id.signup_three_email));
        fill(three, newEmail, "changed123");
        returnResult(account, three);
        assertEquals("Renamed User", text(account, R.id.account_detail_name));
        // the server took both: the new email and password log in
        assertEquals("Renamed User", logIn(newEmail, "changed123").getUser().getName());
    }

    @Test
    public void refusedUpdateShowsTheServersErrorAndClosesTheProgressDialog() throws Exception {
        AccountDetailActivity account = openAccountDetail(signUp());
        Activity three = openRow(account, AccountDetailData.UPDATE_EMAIL_PASSWORD, SignUpThreeActivity.class);
        fill(three, "alice@example.com", "");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the server's error", () -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertFalse(progress.isShowing());
        assertEquals("That e-mail address is already in use.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(three.isFinishing());
    }

    /** Opens Waves as the map's icon does, then its settings icon. */
    static AccountDetailActivity openAccountDetail(Device device) {
        WavesActivity waves = Robolectric.buildActivity(WavesActivity.class, new Intent(RuntimeEnvironment.getApplication(), WavesActivity.class)
                .putExtra("com.syveto.anfomo.model.device", device.toJson().toString())).setup().get();
        waves.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon_2_layout).performClick();
        Intent intent = shadowOf(waves).getNextStartedActivity();
        assertEquals(AccountDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountDetailActivity.class, intent).setup().get();
    }

    private static void tapRow(AccountDetailActivity account, AccountDetailData row) {
        ListView list = account.findViewById(R.id.account_detail_listview);
        list.performItemClick(list.getChildAt(row.ordinal()), row.ordinal(), row.ordinal());
    }

    static <T extends Activity> T openRow(AccountDetailActivity account, AccountDetailData row, Class<T> screen) {
        tapRow(account, row);
        Intent intent = shadowOf(account).peekNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void fill(Activity three, String email, String password) {
        ((EditText) three.findViewById(R.id.signup_three_email)).setText(email);
        ((EditText) three.findViewById(R.id.signup_three_password)).setText(password);
        ((EditText) three.findViewById(R.id.signup_three_password_confirm)).setText(password);
        three.findViewById(R.id.signup_three_done_button).performClick();
    }

    /** Waits for the update screen to finish with its result and feeds that back to account detail. */
    private static void returnResult(AccountDetailActivity account, Activity screen) {
        waitFor("the update", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

}
