/*
 * Collects a user's city, state and country, either for the sign-up flow or to update an existing
 * user's location, as chosen by the SignUpFrom mode read from the intent. A zip code entry or the
 * GPS button starts GetLocationDetailsTask, which reverse-geocodes a cached fix on the device and
 * otherwise hands the zip code or fix to UserLocationController, whose answer comes back through
 * handleValidJson or showErrorToUser. In sign-up mode the result fills _createUser and opens
 * SignUpThreeActivity, whose OK result is passed back to the caller. In UPDATE mode an update JSON
 * goes to UpdateUserTask, which starts CreateUserController, and wasUserUpdatedSuccessfully
 * returns the device JSON. The _location field, set by findLocation, is shared by validation and
 * the lookup task.
 */
package com.syveto.anfomo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.UserLocationController;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SignUpTwoActivity extends FomoActivity implements View.OnClickListener,
        UserLocationController.UserLocationCallback, CreateUserController.UpdateUserCallback {

    /**
     * Lets onActivityResult tell the result of SignUpThreeActivity apart from any other.
     */
    private static final int SIGNUP_THREE_REQUEST_CODE = 40043;

    private CreateUser _createUser;
    private Device _device;
    private CreateUserController _createUserController;
    private UserLocationController _userLocationController;
    /**
     * UPDATE changes the button label, the title and the error titles, and routes a found location
     * to a user update instead of the next screen.
     */
    private SignUpFrom _signUpFrom;
    private EditText _zipCode;
    private Button _useGpsButton;
    /**
     * Cached fix chosen by findLocation, null until the GPS button finds one; once set, it wins
     * over the zip code in validation and in both lookups.
     */
    private Location _location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_two);

        Intent intent = getIntent();
        _signUpFrom = SignUpFrom.getSignUpFromForValue(intent.getStringExtra(SignUpFrom.getFlag()));
        _device = populateDeviceFromIntent(intent);
        // The same extra key is written in goToSignupThreeActivity, so the CreateUser JSON passes
        // unchanged from screen to screen.
        String createUserJson = intent.getStringExtra("com.syveto.anfomo.model.createuser");
        _createUser = new CreateUser(createUserJson);

        Button confirmButton = (Button) findViewById(R.id.signup_two_next_button);
        confirmButton.setOnClickListener(this);

        Typeface face = ((App) getApplication()).getCustomTypeface();
        _zipCode = (EditText) findViewById(R.id.signup_two_zipcode);
        _zipCode.setTypeface(face);
        
        _useGpsButton = (Button) findViewById(R.id.signup_two_use_gps);
        _useGpsButton.setOnClickListener(this);
        

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(R.drawable.spacer);
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
        ab.setBackgroundDrawable(colorDrawable);
        
        if (_signUpFrom == SignUpFrom.UPDATE) {
            confirmButton.setText(R.string.save);
            ab.setTitle(R.string.title_update_location);
        } else {
            // Only in sign-up mode does the keyboard's Done action submit, running the same check
            // as the next button; in UPDATE mode only the button submits.
            _zipCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        initiateCheckForValidData();
                        handled = true;
                    }
                    // Returning false for any other action leaves it to the default editor
                    // handling.
                    return handled;
                }
            });
        }

        /*
         * if city, state and country are already known go straight to
         * SignupThreeActivity
         */
        if (_createUser.hasCityStateCountry()) {
            // This screen stays underneath; when SignUpThreeActivity returns OK, onActivityResult
            // finishes this one too, and pressing back lands the user here.
            goToSignupThreeActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Up finishes without calling setResult, so the caller sees the platform default of
        // RESULT_CANCELED.
        case android.R.id.home:
            finish();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // ----------------------------------------------------------------------
    // onClick
    // ----------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.signup_two_next_button) {
            // In UPDATE mode an empty field cancels with no lookup; the test does not trim, so a
            // zip of "  " goes on to validateData, which trims it and fails unless a fix exists.
            if (_signUpFrom == SignUpFrom.UPDATE && _zipCode.getText().toString().equals("")) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                initiateCheckForValidData();
            }

        } else if (id == R.id.signup_two_use_gps) {
            findLocation();
        }
    }

    // ----------------------------------------------------------------------
    // private methods
    // ----------------------------------------------------------------------

    private void initiateCheckForValidData() {
        if (validateData()) {
            // The task shows its own progress dialog, and the result arrives either in its
            // onPostExecute or through the controller callbacks.
            new GetLocationDetailsTask().execute();
        }
    }

    private boolean validateData() {
        boolean result = true;
        String zipCode = _zipCode.getText().toString();
        // if we don't have either we can't continue
        if ((zipCode == null || zipCode.trim().equals("")) && _location == null) {
            result = false;
        }

        if (!result) {
            if (_signUpFrom == SignUpFrom.UPDATE) {
                showErrorDialog(R.string.user_update_error_title, R.string.signup_validation_error_need_location_message);
            } else {
                showErrorDialog(R.string.signup_validation_error_title, R.string.signup_validation_error_need_location_message);
            }
        }
        return result;
    }
    
    private void findLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // These are cached fixes only, with no new location request, so they may be stale; GPS is
        // tried first, then each provider in the order getAllProviders returns, and the first
        // non-null fix wins.
        _location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
        if (_location == null) {
            /*
             * the gps provider may have no location, check the other
             * providers
             */
            List<String> providers = lm.getAllProviders();
            for (String provider : providers) {
                if (provider != null) {
                    _location = lm.getLastKnownLocation(provider);
                    if (_location != null) {
                        break;
                    }
                }
            }
        }
        
        // Nothing is looked up here; after changing settings the user must press the GPS button
        // again.
        if (_location == null) {
            // location requires a little set up. Show an alert and take
            // the user to their settings screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.signup_validation_error_gps_title);
            builder.setMessage(R.string.signup_validation_error_gps_message);
            builder.setNegativeButton(R.string.signup_validation_goto_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            // Goes straight to the lookup without validateData, since a non-null _location already
            // satisfies it.
            new GetLocationDetailsTask().execute();
        }
    }
    

    // ----------------------------------------------------------------------
    // UserLocationCallback
    // ----------------------------------------------------------------------

    @Override
    public void handleValidJson(final JSONObject json) {
        // Each branch moves dialog and activity work onto the main thread with runOnUiThread,
        // whichever thread the controller calls back on.
        if (_signUpFrom == SignUpFrom.UPDATE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    // The controller's JSON is sent as the update payload; the current dialog is
                    // dismissed first because UpdateUserTask opens its own.
                    new UpdateUserTask().execute(json);
                }
            });
        } else {
            // Runs on the calling thread before the hop to the UI thread, so _createUser already
            // holds the place when the next screen is built from it.
            _createUser.setCityCountryAndState(json);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    goToSignupThreeActivity();
                }
            });
        }
    }

    private void goToSignupThreeActivity() {
        Intent intent = new Intent(this, SignUpThreeActivity.class);
        intent.putExtra("com.syveto.anfomo.model.createuser", _createUser.toJson().toString());
        // Passes the mode along so the next screen runs in the same flow.
        intent.putExtra(SignUpFrom.getFlag(), _signUpFrom.getValue());
        startActivityForResult(intent, SIGNUP_THREE_REQUEST_CODE);
    }

    @Override
    public void showErrorToUser(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                showErrorDialog(R.string.signup_validation_error_generic, errorMessage);
            }
        });
    }

    // ----------------------------------------------------------------------
    // UpdateUserCallback
    // ----------------------------------------------------------------------

    @Override
    public void wasUserUpdatedSuccessfully(final boolean wasUserUpdated) {
        // Runs on the calling thread before the UI work, for both outcomes.
        _createUserController.saveDeviceToDiskIfNotEmpty(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (wasUserUpdated) {
                    // _createUserController was set in UpdateUserTask before the request started,
                    // so it is non-null when this callback fires.
                    Device device = _createUserController.getDevice();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    showErrorDialog(R.string.user_update_error_title, R.string.user_update_error_message);
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // onActivityResult
    // ----------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGNUP_THREE_REQUEST_CODE) {
            // Any other result, such as back from the next screen, leaves this screen open so the
            // user can enter another location.
            if (resultCode == Activity.RESULT_OK) {
                // we are done, pass the results back to the caller
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
    
    // --------------------------------------------------------
    // UpdateUserTask
    // --------------------------------------------------------

    private class UpdateUserTask extends AsyncTask<JSONObject, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.please_wait, R.string.user_update_updating);
        }

        @Override
        protected Boolean doInBackground(JSONObject... args) {
            // Reports only whether an update request was started; its success or failure arrives
            // later through wasUserUpdatedSuccessfully.
            Boolean result = false;
            JSONObject json = null;
            int size = args.length;
            if (size > 0) {
                json = args[0];
            }

            if (json != null) {
                result = true;
                // Built on the background thread and kept in the field so that
                // wasUserUpdatedSuccessfully can read its device.
                _createUserController = new CreateUserController(SignUpTwoActivity.this, SignUpTwoActivity.this, _device);
                _createUserController.initiateUpdateUserReuqest(_device.getUser(), json);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean isInitiateCall) {
            // With no JSON the dialog closes and the activity finishes as canceled; when a request
            // was started the dialog stays open until the callback dismisses it.
            if (isInitiateCall == null || !isInitiateCall) {
                dismissProgressDialog();
                
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }
    
    // --------------------------------------------------------
    // LocationWrapper
    // --------------------------------------------------------
    
    private class LocationWrapper {
        /**
         * Filled only together, from one address that had all three values.
         */
        String city;
        String state;
        String country;
    }
    
    // --------------------------------------------------------
    // GetLocationDetailsTask
    // --------------------------------------------------------
    
    private class GetLocationDetailsTask extends AsyncTask<Void, Void, LocationWrapper> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.please_wait, R.string.verifying_data);
        }

        @Override
        protected LocationWrapper doInBackground(Void... args) {
            // Stays null whenever the controller takes over, so onPostExecute then does nothing
            // and the answer comes through the callbacks.
            LocationWrapper locationWrapper = null;
           
            if (_location != null) {
                if (Geocoder.isPresent()) {
                    try {
                        Geocoder geocoder = new Geocoder(SignUpTwoActivity.this);
                        String city = null;
                        String state = null;
                        String country = null;
                        boolean haveData = false;
                        // Asks for at most two addresses near the fix.
                        List<Address> addresses = geocoder.getFromLocation(_location.getLatitude(), _location.getLongitude(), 2);
                        // A geocoder without a backend answers null, which counts as no match.
                        if (addresses == null) {
                            addresses = new ArrayList<Address>();
                        }
                        // The first address with all three parts wins; for example, if the first
                        // lacks a locality and the second is complete, the second is used. Partial
                        // values left from an incomplete last address are discarded because
                        // haveData stays false.
                        for (Address a : addresses) {
                            country = a.getCountryName();
                            state = a.getAdminArea();
                            city = a.getLocality();
                            if (country != null && state != null && city != null) {
                                haveData = true;
                                break;
                            }
                        }

                        if (haveData) {
                            locationWrapper = new LocationWrapper();
                            locationWrapper.city = city;
                            locationWrapper.state = state;
                            locationWrapper.country = country;
                        } else {
                            useLocationController();
                        }
                    } catch (IOException e) {
                        useLocationController();
                    }
                } else {
                    useLocationController();
                }
            } else {
                useLocationController();
            }
            return locationWrapper;
        }
        
        /**
         * Fallback for every case without a geocoded answer: no fix, no Geocoder, an IOException,
         * or no complete address.
         */
        private void useLocationController() {
            _userLocationController = new UserLocationController(SignUpTwoActivity.this, SignUpTwoActivity.this);
            // A fix is preferred over the zip code, and the zip text is sent as typed, without
            // trimming.
            if (_location != null) {
                _userLocationController.initiateLocationRequest(_location);
            } else {
                _userLocationController.initiateLocationRequest(_zipCode.getText().toString());
            }
        }

        @Override
        protected void onPostExecute(LocationWrapper lw) {
            // The dialog is dismissed here only when the geocoder answered; otherwise it stays
            // open for the controller callbacks to close.
            if (lw != null) {
                dismissProgressDialog();
                
                if (_signUpFrom == SignUpFrom.UPDATE) {
                    // The update JSON is built from the device's user with the geocoded values,
                    // and UpdateUserTask then shows a new progress dialog.
                    final JSONObject json = _device.getUser().getJsonObjectForUpdate(lw.city, lw.state, lw.country);
                    new UpdateUserTask().execute(json);
                } else {
                    _createUser.setCity(lw.city);
                    _createUser.setState(lw.state);
                    _createUser.setCountry(lw.country);
                    goToSignupThreeActivity();
                }
            }
        }
    }
}
