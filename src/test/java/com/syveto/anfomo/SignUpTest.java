/*
 * Walks the three-step sign-up through the real screens. Step one picks name, gender, date of
 * birth and terms; step two takes a postal code or GPS; step three takes email and password. Each
 * step's result is handed back down to the not-logged-in screen, which opens the map with the new
 * device. Other tests open step two directly, either with a geocoder shadow that answers null or
 * with an email that is already taken. One test starts from Facebook connect to check that the
 * profile name prefills step one and that the Facebook id reaches the new user.
 */
package com.syveto.anfomo;

import static com.syveto.anfomo.LogInTest.dialogMessage;
import static com.syveto.anfomo.LogInTest.follow;
import static com.syveto.anfomo.LogInTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.Profile;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.User;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends AppTestBase {

    /** Picks Female (normal sign-up then opens the date picker itself), 5 March 1990 and the terms. */
    static void fillStepOne(SignUpOneActivity one) {
        one.findViewById(R.id.signup_one_gender).performClick();
        // Item 1 of the gender list is the one the later assertion expects as FEMALE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // In normal sign-up, picking a gender already opens the date picker, so the date field is
        // tapped only when some other dialog is on top.
        if (!(ShadowDialog.getLatestDialog() instanceof DatePickerDialog)) {
            one.findViewById(R.id.signup_one_dob).performClick();
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so 2 means March and the date is 1990-03-05, as the
        // later assertion formats it.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date set by the positive button reach the screen before Next is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) one.findViewById(R.id.signup_one_terms)).setChecked(true);
        one.findViewById(R.id.signup_one_next_button).performClick();
    }

    static void enterPostalCode(SignUpTwoActivity two) {
        ((EditText) two.findViewById(R.id.signup_two_zipcode)).setText("78701");
        two.findViewById(R.id.signup_two_next_button).performClick();
    }

    static void fillStepThree(SignUpThreeActivity three, String email) {
        ((EditText) three.findViewById(R.id.signup_three_email)).setText(email);
        ((EditText) three.findViewById(R.id.signup_three_password)).setText("secret1");
        ((EditText) three.findViewById(R.id.signup_three_password_confirm)).setText("secret1");
        three.findViewById(R.id.signup_three_done_button).performClick();
    }

    @Test
    public void threeStepsEndLoggedInOnTheMap() throws Exception {
        // A nanoTime suffix makes the email new on every run, so the server does not refuse it as
        // taken.
        String email = "nora" + System.nanoTime() + "@example.com";
        AccountNotLoggedActivity notLogged = LogInTest.notLoggedFromStart();
        notLogged.findViewById(R.id.account_sign_up_button).performClick();
        SignUpOneActivity one = follow(notLogged, SignUpOneActivity.class);
        ((EditText) one.findViewById(R.id.signup_one_name)).setText("Nora New");
        fillStepOne(one);
        SignUpTwoActivity two = follow(one, SignUpTwoActivity.class);
        enterPostalCode(two);
        SignUpThreeActivity three = follow(two, SignUpThreeActivity.class);
        fillStepThree(three, email);
        // Step three finishes itself once the server has created the account, so isFinishing marks
        // sign-up as done.
        waitFor("the account", three::isFinishing);

        // Each finished step's result goes back to the screen that started it, innermost first, as
        // the back stack unwinds.
        returnResult(three, two);
        returnResult(two, one);
        returnResult(one, notLogged);
        SonarMapActivity map = follow(notLogged, SonarMapActivity.class);
        Device device = new Device(new JSONObject(map.getIntent().getStringExtra("com.syveto.anfomo.model.device")));
        User user = device.getUser();
        // All fields are joined into one string, so a single mismatch shows the whole user in the
        // failure; the date of birth is formatted back to yyyy-MM-dd.
        assertEquals(email + " Nora New Austin 1990-03-05 FEMALE", user.getEmail() + " " + user.getName() + " " + user.getCity()
                + " " + new SimpleDateFormat("yyyy-MM-dd").format(user.getDob()) + " " + user.getGender());
        assertTrue(map.isLoggedIn());
        // Once the map opens logged in, it starts nothing further.
        assertTrue(started(map).isEmpty());
    }

    /** Step two, opened for a new account, after a tap on its GPS button. */
    private SignUpTwoActivity stepTwoAfterGps() {
        // Opens step two directly, skipping step one, with a create-user body that holds only a
        // name and with the normal sign-up origin flag.
        Intent intent = new Intent(app, SignUpTwoActivity.class)
                .putExtra("com.syveto.anfomo.model.createuser", new CreateUser().setName("Taken").toJson().toString())
                .putExtra(FomoActivity.SignUpFrom.getFlag(), FomoActivity.SignUpFrom.NORMAL_SIGNUP.getValue());
        SignUpTwoActivity two = Robolectric.buildActivity(SignUpTwoActivity.class, intent).setup().get();
        two.findViewById(R.id.signup_two_use_gps).performClick();
        return two;
    }

    /** The geocoder of a device without its backend, which answers null. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutBackend {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = GeocoderWithoutBackend.class)
    public void aGeocoderWithoutAnswerLeavesTheLookupToTheServer() {
        // Reaching step three shows that the null geocoder answer did not stop the GPS path.
        follow(stepTwoAfterGps(), SignUpThreeActivity.class);
    }

    @Test
    public void anAddressAlreadyTakenIsRefused() {
        SignUpThreeActivity three = follow(stepTwoAfterGps(), SignUpThreeActivity.class);
        fillStepThree(three, "alice@example.com");
        // The refusal appears as a dialog, and step three stays open.
        assertEquals("That email address is already in use.", dialogMessage());
        assertFalse(three.isFinishing());
    }

    @Test
    public void facebookConnectPrefillsSignUpAndKeepsTheFacebookId() throws Exception {
        AccountNotLoggedActivity notLogged = LogInTest.notLoggedFromStart();
        notLogged.findViewById(R.id.account_facebook_connect_button).performClick();
        // The profile is read after the connect tap, which sets the current profile.
        Profile profile = Profile.getCurrentProfile();
        SignUpOneActivity one = follow(notLogged, SignUpOneActivity.class);
        assertEquals(profile.getName(), ((EditText) one.findViewById(R.id.signup_one_name)).getText().toString());
        fillStepOne(one);
        SignUpTwoActivity two = follow(one, SignUpTwoActivity.class);
        enterPostalCode(two);
        SignUpThreeActivity three = follow(two, SignUpThreeActivity.class);
        fillStepThree(three, "fb" + System.nanoTime() + "@example.com");
        waitFor("the account", three::isFinishing);

        // The created device is read from step three's result intent instead of following it down
        // to the map.
        String device = shadowOf(three).getResultIntent().getStringExtra("com.syveto.anfomo.model.device");
        User user = new Device(new JSONObject(device)).getUser();
        // Name and Facebook id are joined so both are compared in one assertion; the id is
        // expected in the user's Facebook username field.
        assertEquals(profile.getName() + " " + profile.getId(), user.getName() + " " + user.getFacebookUsername());
    }
}
