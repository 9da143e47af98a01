/*
 * Serves as the first sign-up screen and as the profile edit screen, collecting name, gender, date
 * of birth and, for new accounts, acceptance of the terms. The SignUpFrom value from the intent
 * picks the mode. Facebook sign-up prefills from a CreateUser JSON extra. UPDATE prefills from the
 * device's stored user and hides the terms row. Any other mode starts empty and chains the name
 * field to the gender and date pickers. In sign-up modes the next button validates the form, packs
 * it into a CreateUser and starts SignUpTwoActivity, passing an OK result back to the caller. In
 * UPDATE mode UpdateUserTask sends the change through CreateUserController, and the controller
 * reports back through wasUserUpdatedSuccessfully.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Gender;
import com.syveto.anfomo.model.User;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONObject;

public class SignUpOneActivity extends FomoActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, CreateUserController.UpdateUserCallback {

    /**
     * Marks "no date chosen yet"; showDatePicker then falls back to today.
     */
    private static final int DEFAULT_DATE_VALUE = -1;

    private int _day = DEFAULT_DATE_VALUE;
    /**
     * Zero-based like Calendar (0 is January); one is added whenever the date leaves this class.
     */
    private int _month = DEFAULT_DATE_VALUE;
    private int _year = DEFAULT_DATE_VALUE;
    /**
     * Loaded in onCreate; throughout this class index 0 means male and index 1 means female.
     */
    private String[] _genderOptions;
    /**
     * Stays null in UPDATE mode, whose save path never reads it.
     */
    private CreateUser _createUser;
    private SignUpFrom _signUpFrom;
    private TextView _dob;
    private TextView _gender;
    private CheckBox _terms;
    private TextView _termsCheckboxLabel;
    private EditText _username;
    /**
     * Created inside UpdateUserTask; wasUserUpdatedSuccessfully and the controller callbacks rely
     * on that having happened.
     */
    private CreateUserController _createUserController;
    private Device _device;

    /**
     * Runs the profile update off the UI thread; params[0] holds the name and the displayed gender
     * text.
     */
    private class UpdateUserTask extends AsyncTask<String[], Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.please_wait, R.string.user_update_updating);
        }

        @Override
        protected Boolean doInBackground(String[]... params) {

            boolean isUpdating = false;
            String[] userInfo = params[0];
            String name = userInfo[0];
            // Any text other than the first option, including the placeholder, maps to female.
            Gender gender = userInfo[1].equals(_genderOptions[0]) ? Gender.MALE : Gender.FEMALE;

            // The month is shifted to 1-12 here. When no JSON comes back, no request is sent and
            // the task returns false.
            JSONObject json = _device.getUser().getJsonObjectForUpdate(name, gender,
                    _day, (_month + 1), _year);

            if (json != null) {
                isUpdating = true;
                _createUserController = new CreateUserController(SignUpOneActivity.this,
                        SignUpOneActivity.this, _device);
                // The outcome arrives later through wasUserUpdatedSuccessfully or showErrorToUser,
                // and both close the progress dialog.
                _createUserController.initiateUpdateUserReuqest(_device.getUser(), json);
            }

            return isUpdating;
        }

        @Override
        protected void onPostExecute(Boolean isUpdating) {
            // On true the dialog stays open for the controller callback to close; on false the
            // screen closes with a cancelled result.
            if (isUpdating == null || isUpdating == false) {
                dismissProgressDialog();
                setResult(FomoActivity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_one);

        Intent intent = getIntent();
        _signUpFrom = SignUpFrom.getSignUpFromForValue(
                intent.getStringExtra(SignUpFrom.getFlag()));

        _device = populateDeviceFromIntent(intent);

        _genderOptions = getResources().getStringArray(R.array.signup_gender_options);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.spacer);
        Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
        actionBar.setBackgroundDrawable(background);

        Button button = (Button) findViewById(R.id.signup_one_next_button);
        button.setOnClickListener(this);

        Typeface typeface = ((App) getApplication()).getCustomTypeface();

        // setup the views
        _username = (EditText) findViewById(R.id.signup_one_name);
        _username.setTypeface(typeface);

        _gender = (TextView) findViewById(R.id.signup_one_gender);
        _gender.setOnClickListener(this);

        _dob = (TextView) findViewById(R.id.signup_one_dob);
        _dob.setOnClickListener(this);

        _terms = (CheckBox) findViewById(R.id.signup_one_terms);

        _termsCheckboxLabel = (TextView) findViewById(R.id.terms_check_label);
        _termsCheckboxLabel.setOnClickListener(this);

        // Empty fields from the profile are skipped. A birth date that fails to parse is cleared,
        // and the date field keeps its placeholder.
        if (_signUpFrom == SignUpFrom.FACEBOOK_SIGNUP) { // pre-populate from facebook profile
            String user = intent.getStringExtra("com.syveto.anfomo.model.createuser");
            _createUser = new CreateUser(user);

            if (!_createUser.getName().equals(""))
                _username.setText(_createUser.getName());

            // A profile that is neither male nor female leaves the gender placeholder in place.
            if (_createUser.isMale()) {
                _gender.setText(_genderOptions[0]);
            } else if (_createUser.isFemale()) {
                _gender.setText(_genderOptions[1]);
            }

            if (!_createUser.getDob().equals("")) {
                try {
                    Calendar calendar = _createUser.getCalendarDob();
                    setDobFromCalendar(calendar);
                } catch (Exception ignored) {
                    _createUser.clearDob();
                }
            }

        } else if (_signUpFrom == SignUpFrom.UPDATE) {
            // In edit mode the button saves, the terms row is hidden, and the keyboard's done
            // action ends input because the pickers are not chained.
            button.setText(R.string.save);
            findViewById(R.id.signup_one_terms_layout).setVisibility(View.GONE);
            actionBar.setTitle(R.string.title_update_profile);
            _username.setImeOptions(EditorInfo.IME_ACTION_DONE);

            User user = _device.getUser();

            _username.setText(user.getName());
            // Any gender other than MALE shows the second option.
            if (user.getGender() == Gender.MALE) {
                _gender.setText(_genderOptions[0]);
            } else {
                _gender.setText(_genderOptions[1]);
            }
            // A Calendar is built from the stored date so that _day, _month and _year start filled
            // and the picker opens on it.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(user.getDob());
            setDobFromCalendar(calendar);

        } else {
            // Covers every mode other than Facebook and UPDATE. The keyboard's next action opens
            // the gender picker, and in NORMAL_SIGNUP picking a gender then opens the date picker.
            _createUser = new CreateUser();
            _username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            _username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        showGenderPicker();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == R.id.signup_one_next_button) {
            // Edit mode skips validateData, and with it the terms check; the date comes from the
            // stored fields.
            if (_signUpFrom == SignUpFrom.UPDATE) { // update device/user info

                String[] userInfo = new String[]{
                        _username.getText().toString(),
                        _gender.getText().toString(),
                };

                new UpdateUserTask().execute(new String[][]{userInfo});

            } else if (validateData()) {
                _createUser.setName(_username.getText().toString().trim());

                boolean isMale = _gender.getText().toString().equals(_genderOptions[0]);
                if (isMale) {
                    _createUser.setGender(Gender.MALE);
                } else { // default to female
                    _createUser.setGender(Gender.FEMALE);
                }

                _createUser.setDateOfBirth(_day, (_month + 1), _year); // add 1 cuz 0-11

                Intent intent = new Intent(this, SignUpTwoActivity.class);
                intent.putExtra("com.syveto.anfomo.model.createuser", _createUser.toJson().toString());
                intent.putExtra(SignUpFrom.getFlag(), _signUpFrom.getValue());
                // SignUpTwoActivity's answer is handled in onActivityResult.
                startActivityForResult(intent, SIGNUP_REQUEST_CODE);
            }

        }

        else if (viewId == R.id.signup_one_dob) {
            showDatePicker();
        }

        else if (viewId == R.id.signup_one_gender) {
            showGenderPicker();
        }

        else if (viewId == R.id.terms_check_label) {
            // Tapping the label opens the privacy policy page instead of toggling the checkbox.
            Intent intent = new Intent(this, WebViewActivity.class);
            String privacyURL = getResources().getString(R.string.privacy_policy_url);
            intent.putExtra(WebViewActivity.getFlagForWebURL(), privacyURL);
            startActivity(intent);
        }
    }

    /**
     * Used by both prefill branches. For example, month 2, day 5, year 1990 shows "March 5, 1990"
     * in an English locale, since getMonths follows the default locale.
     */
    private void setDobFromCalendar(Calendar calendar) {
        _day = calendar.get(Calendar.DATE);
        _month = calendar.get(Calendar.MONTH);
        _year = calendar.get(Calendar.YEAR);

        String[] months = new DateFormatSymbols().getMonths();
        String dob = months[_month] + " " + _day + ", " + _year;
        _dob.setText(dob);
    }

    /**
     * Checks name, gender, date and terms in that order and shows only the first failure. Gender
     * and date fail only while their text still equals the signup_needs_input placeholder.
     */
    private boolean validateData() {

        boolean isValid = true;

        String defaultValue = getResources().getString(R.string.signup_needs_input);

        String name = _username.getText().toString();
        if (name == null || name.trim().equals("")) {
            isValid = false;
            showErrorDialog(R.string.signup_validation_error_title,
                    R.string.signup_validation_error_name);
        } else if (_gender.getText().equals(defaultValue)) {
            isValid = false;
            showErrorDialog(R.string.signup_validation_error_title,
                    R.string.signup_validation_error_gender);
        } else if (_dob.getText().equals(defaultValue)) {
            isValid = false;
            showErrorDialog(R.string.signup_validation_error_title,
                    R.string.signup_validation_error_dob);
        } else if (!_terms.isChecked()) {
            isValid = false;
            showErrorDialog(R.string.signup_validation_error_title,
                    R.string.signup_validation_error_terms);
        }

        return isValid;
    }

    private void showGenderPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpOneActivity.this);
        builder.setTitle(R.string.signup_please_select);
        builder.setItems(_genderOptions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                _gender.setText(_genderOptions[item]);
                dialog.dismiss();

                // Only NORMAL_SIGNUP chains on to the date picker; in the other modes the date may
                // already be filled.
                if (_signUpFrom == SignUpFrom.NORMAL_SIGNUP)
                    showDatePicker();
            }

        });
        builder.show();
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();

        // iff one wasn't already set, set it to current date
        int year = (_year == DEFAULT_DATE_VALUE ? c.get(Calendar.YEAR) : _year);
        int month = (_month == DEFAULT_DATE_VALUE ? c.get(Calendar.MONTH) : _month);
        int day = (_day == DEFAULT_DATE_VALUE ? c.get(Calendar.DAY_OF_MONTH) : _day);

        // This activity is the listener, so the chosen date arrives in onDateSet.
        DatePickerDialog dialog = new DatePickerDialog(
                SignUpOneActivity.this,
                SignUpOneActivity.this,
                year, month, day);
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The month arrives zero-based and is stored as is, matching setDobFromCalendar.
        _year = year;
        _month = monthOfYear;
        _day = dayOfMonth;

        String[] months = new DateFormatSymbols().getMonths();
        String dob = months[_month] + " " + _day + ", " + _year;
        _dob.setText(dob);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a completed sign-up is forwarded, and it closes this screen too; a cancel leaves
        // the user here to edit.
        if (requestCode == SIGNUP_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void showErrorToUser(final String errorMessage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
                showErrorDialog(R.string.user_update_error_title, errorMessage);
            }

        });
    }

    @Override
    public void wasUserUpdatedSuccessfully(final boolean wasUserUpdated) {

        // The device is saved on the calling thread before any UI work, whether or not the update
        // succeeded.
        _createUserController.saveDeviceToDiskIfNotEmpty(this);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();

                // On success the caller receives the controller's device as JSON under the
                // com.syveto.anfomo.model.device key.
                if (wasUserUpdated) {
                    Device device = _createUserController.getDevice();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    showErrorDialog(R.string.user_update_error_title,
                            R.string.user_update_error_message);
                }
            }

        });
    }

}
