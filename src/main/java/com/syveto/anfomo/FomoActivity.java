/*
 * A shared base for the app's screens, and every screen that extends it reports Flurry analytics
 * sessions from onStart to onStop and colors the status bar on Lollipop and later. Model objects
 * (Device, Echo, Ping, User, UserConnection) are rebuilt from JSON strings kept in intent extras,
 * or for Device also in private shared preferences, and every populate or read method returns an
 * empty model rather than null when the JSON is missing or malformed. Subclasses also get one
 * tracked progress dialog, OK-only error dialogs, resource-backed feature flags and colors, and a
 * check for mock-location setups that scans installed packages.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.User;
import com.syveto.anfomo.model.UserConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FomoActivity extends AppCompatActivity {
    private static final String TAG = FomoActivity.class.getSimpleName();

    /**
     * Request codes run 40042 to 40049 with no repeats, so a result handler can tell which started
     * activity is answering.
     */
    public static final int LOGIN_REQUEST_CODE               = 40042;
    public static final int SIGNUP_REQUEST_CODE              = 40043;
    public static final int UPDATE_USER_DATA_REQUEST_CODE    = 40044;
    public static final int UPDATE_USER_PHOTO_CODE           = 40045;
    public static final int TAKE_PHOTO_CODE                  = 40046;
    public static final int USE_EXISTING_PHOTO_CODE          = 40047;
    public static final int LOGIN_WORKFLOW_FROM_ANYWHERE_BUT_LANDING_CODE   = 40048;
    public static final int MAP_NOT_LOGGED_IN_CODE           = 40049;

    /**
     * Passed to Flurry in onStart, so a session that ends and starts again within 30000 ms is
     * counted as the same session.
     */
    public static final long FLURRY_SESSION_RESUME_INTERVAL = 30000; //aka 30 seconds

    /**
     * The preferences file name and the key inside it under which the device is stored as a JSON
     * string, as read by getDeviceFromSharedPreferences.
     */
    protected static final String USER_SHARED_PREFS = "com.syveto.anfomo.userprefs";
    protected static final String DEVICE_FLAG       = "device.user";

    /**
     * Tells a screen where the sign-up flow began: the constant's string goes in an intent extra
     * keyed by getFlag, and getSignUpFromForValue turns it back into the constant.
     */
    public enum SignUpFrom {
        NORMAL_SIGNUP        ("com.syveto.anfomo.intent.from_normal_signup"),
        FACEBOOK_SIGNUP      ("com.syveto.anfomo.intent.from_facebook_signup"),
        UPDATE               ("com.syveto.anfomo.intent.from_update"),
        ANYWHERE_BUT_LANDING ("com.syveto.anfomo.intent.from_anywhere_but_landing"),
        MAP_NOT_LOGGED_IN    ("com.syveto.anfomo.intent.from_map_not_logged_in")
        ;

        private final String _value;
        SignUpFrom(String value) {
            _value = value;
        }
        public final String getValue() {
            return _value;
        }

        //static
        public static final String getFlag() {
            return "com.syveto.anfomo.intent.signup_from_flag";
        }

        /**
         * Scans the constants in order and stops at the first value equal to the argument. An
         * unknown string, or null, matches nothing, so the result is null.
         */
        public static SignUpFrom getSignUpFromForValue(String fromValue) {
            SignUpFrom findValue = null;
            for (SignUpFrom curValue : SignUpFrom.values()) {
                if (curValue.getValue().equals(fromValue)) {
                    findValue = curValue;
                    break;
                }
            }

            return findValue;
        }
    }

    public enum EchoDetailFrom {
        ACTIVE        ("com.syveto.anfomo.intent.from_active_echo"),
        CONTENT       ("com.syveto.anfomo.intent.from_content")
        ;

        private final String _value;
        EchoDetailFrom(String value) {
            _value = value;
        }
        public final String getValue() {
            return _value;
        }

        //static
        public static final String getFlag() {
            return "com.syveto.anfomo.intent.echo_from_flag";
        }

        /**
         * Same reverse lookup as in SignUpFrom. It returns null when nothing matches.
         */
        public static EchoDetailFrom getEchoDetailFromForValue(String fromValue) {
            EchoDetailFrom findValue = null;
            for (EchoDetailFrom curValue : EchoDetailFrom.values()) {
                if (curValue.getValue().equals(fromValue)) {
                    findValue = curValue;
                    break;
                }
            }

            return findValue;
        }
    }

    /**
     * Holds the dialog from the latest showProgressDialog call, and dismissProgressDialog sets it
     * back to null.
     */
    protected ProgressDialog _progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        String flurryID = getResources().getString(R.string.flurry_app_id);
        // The continue interval is set before the session starts so that it applies to this
        // session.
        FlurryAgent.setContinueSessionMillis(FLURRY_SESSION_RESUME_INTERVAL);
        FlurryAgent.onStartSession(this, flurryID);

        //color the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_color));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Ends the session that onStart opened, keeping the two calls paired.
        FlurryAgent.onEndSession(this);
    }

    /**
    * Returns the Device stored in shared preferences. If there is a problem
    * with the stored object a new Device is created and returned.
    *
    * @return the Device object saved into shared preferences
     **/
    protected Device getDeviceFromSharedPreferences(){
        // The preferences are read again on every call, so the result always shows the latest
        // stored device. A missing key or a bad JSON string both give the empty Device(null), and
        // the method never returns null.
        Device _device = null;
        String deviceString = getBaseContext().getSharedPreferences(USER_SHARED_PREFS, MODE_PRIVATE)
                                              .getString(DEVICE_FLAG, null);

        if (deviceString != null) {
            try {
                _device = new Device(new JSONObject(deviceString));
            } catch (JSONException e) {
                _device = new Device(null);
            }
        } else {
            _device = new Device(null);
        }

        return _device;
    }

    /**
     * The device comes from preferences on each call, so the token reflects what is stored right
     * now.
     */
    protected String getTokenFromStoredDevice() {
        String authToken = null;
        Device dev = getDeviceFromSharedPreferences();
        if (dev != null) {
            authToken = dev.getToken();
        }

        return authToken;
    }

    public boolean isLoggedIn() {
        return getDeviceFromSharedPreferences().isLoggedIn();
    }

    /**
     * Adds one parameter to the event, for example {"isLoggedIn": "YES"} when the stored device
     * reports logged in, and "NO" otherwise.
     */
    protected void setFlurryEventWithLoggedIn(String event) {
        Map<String, String> params = new HashMap<>();
        String isLoggedIn = (isLoggedIn()) ? "YES" : "NO";
        params.put("isLoggedIn", isLoggedIn);
        FlurryAgent.logEvent(event, params);
    }

    /**
     * An extra carried by the intent wins over the stored device. Only a missing extra falls back
     * to shared preferences, while a malformed extra gives an empty Device and not the stored one.
     */
    protected Device populateDeviceFromIntent(Intent populateFrom) {
        Device _device = null;
        String deviceString = populateFrom.getStringExtra("com.syveto.anfomo.model.device");
        // The device JSON holds the session token, so only its presence is logged.
        Log.d(TAG, "The intent has a deviceString: " + (deviceString != null));

        if (deviceString != null) {
            try {
                _device = new Device(new JSONObject(deviceString));
            } catch (JSONException e) {
                Log.d("FO Base", "Problem with device json" + e.toString());
                _device = new Device(null);
            }
        } else {
            _device = getDeviceFromSharedPreferences();
        }

        if (_device == null) {
            _device = new Device(null);
        }

        Log.d("FA Base", "populate Device from intent, logged in: " + _device.isLoggedIn());
        return _device;
    }

    /**
     * Echo, Ping, User and UserConnection all follow the same pattern: a missing or unparseable
     * extra gives the model built from null, so callers never get null back.
     */
    protected Echo populateEchoFromIntent(Intent populateFrom) {
        Echo _echo = null;
        String echoString = populateFrom.getStringExtra("com.syveto.anfomo.model.echo");

        if (echoString != null) {
            try {
                _echo = new Echo(new JSONObject(echoString));
            } catch (JSONException e) {
                _echo = new Echo(null);
            }
        } else {
            _echo = new Echo(null);
        }

        return _echo;
    }

    /**
     * Reads the ping extra, with the same empty-model fallback as the echo.
     */
    protected Ping populatePingFromIntent(Intent populateFrom) {
        Ping _ping = null;
        String pingString = populateFrom.getStringExtra("com.syveto.anfomo.model.ping");

        if (pingString != null) {
            try {
                _ping = new Ping(new JSONObject(pingString));
            } catch (JSONException e) {
                _ping = new Ping(null);
            }
        } else {
            _ping = new Ping(null);
        }

        return _ping;
    }

    /**
     * Reads the user extra, with the same empty-model fallback.
     */
    protected User populateUserFromIntent(Intent populateFrom) {
        User _user = null;
        String userString = populateFrom.getStringExtra("com.syveto.anfomo.model.user");

        if (userString != null) {
            try {
                _user = new User(new JSONObject(userString));
            } catch (JSONException e) {
                _user = new User(null);
            }
        } else {
            _user = new User(null);
        }

        return _user;
    }

    /**
     * Reads the user connection extra, with the same empty-model fallback.
     */
    protected UserConnection populateUserConnectionFromIntent(Intent populateFrom) {
        UserConnection _uc = null;
        String userString = populateFrom.getStringExtra("com.syveto.anfomo.model.user_connection");

        if (userString != null) {
            try {
                _uc = new UserConnection(new JSONObject(userString));
            } catch (JSONException e) {
                _uc = new UserConnection(null);
            }
        } else {
            _uc = new UserConnection(null);
        }

        return _uc;
    }

    /**
     * The title is given by resource id and the message is resolved to a string. The dialog can be
     * canceled, so the user can close it with Back while the work goes on.
     */
    protected void showProgressDialog(int titleRes, int msgRes) {
        _progressDialog = new ProgressDialog( this );
        _progressDialog.setTitle( titleRes );
        _progressDialog.setMessage(getResources().getString(msgRes));
        _progressDialog.setCancelable( true );
        _progressDialog.show();
    }

    /**
     * Any exception from dismiss is logged instead of thrown. The finally block clears the field
     * in every case, so a second call does nothing.
     */
    protected void dismissProgressDialog() {
        if ( _progressDialog != null ) {
            try {
                _progressDialog.dismiss();
            } catch (Exception e) {
                Log.e("ERROR", "Exception dismissing progress dialog: " + e);
            } finally {
                _progressDialog = null;
            }
        }
    }

    /**
     * Resolves the message resource and hands it to the String overload, so both overloads build
     * the same dialog.
     */
    protected void showErrorDialog(int errorTitleRes, int errorMessageRes) {
        showErrorDialog(errorTitleRes, getResources().getString(errorMessageRes));
    }

    protected void showErrorDialog(int errorTitleRes, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(errorTitleRes));
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Comes from a boolean resource, so the value can differ by resource qualifier without code
     * changes.
     */
    protected boolean shouldDisplayConnectionsTab() {
        return getResources().getBoolean(R.bool.should_display_connections_tab);
    }

    public String leftClaimSpinnerColor() {
        return getResources().getString(R.string.left_claim_button_color);
    }

    public String rightClaimSpinnerColor() {
        return getResources().getString(R.string.right_claim_button_color);
    }

    /**
     * Both conditions must hold. Because && short-circuits, the costly package scan runs only when
     * the mock-location setting is on.
     */
    public boolean locationsShouldNotBeTrusted() {
        return isMockLocationEnabled() && areThereMockPermissionApps(this);
    }

    protected boolean isMockLocationEnabled() {
        String mockLocation = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // Any stored value other than "0" counts as enabled; a device without the setting has it off.
        return mockLocation != null && !mockLocation.equals("0");
    }

    /**
     * Asks the PackageManager for each installed app's requested permissions and counts the apps,
     * other than this one, that request ACCESS_MOCK_LOCATION. A package whose info can't be found,
     * such as one removed after the list was taken, is logged and skipped. One match is enough for
     * true.
     */
    public static boolean areThereMockPermissionApps(Context context) {
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if(requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Got exception " + e.getMessage());
            }
        }

        return count > 0;
    }

    /**
     * True only on hardware that reports the telephony feature.
     */
    public boolean hasPhoneAbilities() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
