/*
 * Collects the email and password for the last sign-up step, or edits them when the screen is
 * opened to update a profile. For a new account, the done button or the keyboard's done action
 * validates the fields, then ValidateEmailTask asks UserEmailController whether the email can be
 * used. Its handleEmailValidity callback starts CreateUserTask, and wasUserCreatedSuccessfully
 * returns the resulting device as JSON in the result intent. For an update, validateDataForUpdate
 * gates UpdateUserTask, and wasUserUpdatedSuccessfully answers in the same way. Callbacks post
 * their dialog and result work through runOnUiThread, and they read _credentials and
 * _createUserController, which earlier steps must have set.
 */
package com.syveto.anfomo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.CredentialWrapper;
import com.syveto.anfomo.controller.user.UserEmailController;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.User;
import com.syveto.anfomo.umbell.UmbelApi;

import net.knuckleheads.khtoolbox.foundation.KHValidator;

import org.json.JSONObject;

public class SignUpThreeActivity extends FomoActivity implements View.OnClickListener, UserEmailController.UserEmailCallback, CreateUserController.CreateUserCallback, CreateUserController.UpdateUserCallback {
  /**
   * Minimum password length, enforced by both validators and inserted into the length error
   * message.
   */
  public static final int PASSWORD_LENGTH = 4;
  /**
   * The flow that opened the screen; UPDATE changes the button text, the title, the validator and
   * the task used.
   */
  private SignUpFrom _signUpFrom;
  private CreateUser _createUser;
  private UserEmailController _emailController;
  /**
   * Snapshot of the validated email and password, taken on the UI thread so that background tasks
   * read exactly what passed validation.
   */
  private CredentialWrapper _credentials;
  /**
   * Assigned inside a background task; the result callbacks read its device, so they depend on
   * that task having run first.
   */
  private CreateUserController _createUserController;
  private EditText _email;
  private EditText _password;
  private EditText _confirmPassword;
  private Device _device;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.signup_three);
      Intent intent = getIntent();
      _signUpFrom = SignUpFrom.getSignUpFromForValue(intent.getStringExtra(SignUpFrom.getFlag()));
      _device = populateDeviceFromIntent(intent);
      // Rebuilt from a string extra; CreateUserTask fills in its email and password later.
      _createUser = new CreateUser(intent.getStringExtra("com.syveto.anfomo.model.createuser"));
      Button button = (Button) findViewById(R.id.signup_three_done_button);
      button.setOnClickListener(this);
      Typeface typeface = ((App) getApplication()).getCustomTypeface();
      _email = (EditText) findViewById(R.id.signup_three_email);
      _email.setTypeface(typeface);
      _password = (EditText) findViewById(R.id.signup_three_password);
      _password.setTypeface(typeface);
      _password.setTransformationMethod(new PasswordTransformationMethod());
      _confirmPassword = (EditText) findViewById(R.id.signup_three_password_confirm);
      _confirmPassword.setTypeface(typeface);
      _confirmPassword.setTransformationMethod(new PasswordTransformationMethod());
      android.support.v7.app.ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setIcon(R.drawable.spacer);
      Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
      actionBar.setBackgroundDrawable(background);
      if (_signUpFrom == SignUpFrom.UPDATE) {
          button.setText(R.string.save);
          actionBar.setTitle(R.string.title_update_profile);
          // In update mode no editor listener is attached, so only the button triggers a save.
          _email.setImeOptions(EditorInfo.IME_ACTION_DONE);
          User user = _device.getUser();
          _email.setText(user.getEmail());
      }
      else {
          // Prefill the email Facebook gave us, if any.
          if (_signUpFrom == SignUpFrom.FACEBOOK_SIGNUP && !_createUser.getEmail().equals("")) {
              _email.setText(_createUser.getEmail());
          }
          // Done on the confirm field runs the same checks as the done button; returning true
          // consumes the action, and any other action falls through to the default handling.
          _confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  boolean handled = false;
                  if (actionId == EditorInfo.IME_ACTION_DONE) {
                      initiateCheckForValidData();
                      handled = true;
                  }
                  return handled;
              }
          });
      }
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean response;
      switch (item.getItemId()) {
          case android.R.id.home:
              // Closing this way sets no result, so the caller receives Android's default
              // RESULT_CANCELED.
              finish();
              response = true;
              break;

          default:
              response = super.onOptionsItemSelected(item);
              break;
      }
      return response;
  }


  public void onClick(View v) {
      if (v.getId() == R.id.signup_three_done_button) {
          if (_signUpFrom == SignUpFrom.UPDATE) {
              if (validateDataForUpdate()) {
                  // Order matters: UpdateUserTask reads the email at index 0 and the password at
                  // index 1.
                  String[] userInfo = new String[]{_email.getText().toString(), _password.getText().toString()};
                  new UpdateUserTask().execute(userInfo);
              }
          }
          else {
            initiateCheckForValidData();
          }
      }
  }


  private void initiateCheckForValidData() {
      if (validateData()) {
          // The progress dialog opened here stays up until handleEmailValidity or showErrorToUser
          // dismisses it.
          _credentials = new CredentialWrapper(_email.getText().toString(), _password.getText().toString());
          showProgressDialog(R.string.please_wait, R.string.verifying_data);
          new ValidateEmailTask().execute();
      }
  }

  /**
   * Sign-up checks stop at the first failure: email format, then a missing password, then length,
   * then match. With a length of 4, "abc" shows the length dialog, and "abcd" confirmed as "abce"
   * shows the mismatch dialog.
   */
  private boolean validateData() {
    boolean isValid = true;
    String email = _email.getText().toString();
    String realPassword = _password.getText().toString();
    String passwordConfirmation = _confirmPassword.getText().toString();

    // An empty password becomes null so that the final else reports it through the length message.
    if (realPassword.equals("")) {
        realPassword = null;
    }

    if (! KHValidator.isValidEmailAddressSimple(email)) {
      showErrorDialog(R.string.signup_validation_error_title, R.string.signup_validation_error_email);
      isValid = false;
    }
    else if (realPassword != null) {
      if (realPassword.length() < PASSWORD_LENGTH) {
        showPasswordLengthDialog(R.string.signup_validation_error_title);
        isValid = false;
      }
      else if (! realPassword.equals(passwordConfirmation)) {
        showErrorDialog(R.string.signup_validation_error_title, R.string.signup_validation_error_password_match);
        isValid = false;
      }
    }
    else {
      showPasswordLengthDialog(R.string.signup_validation_error_title);
      isValid = false;
    }

    return isValid;
  }


  /**
   * For updates an empty password passes, so only the email has to be valid. If a password is
   * given it must match its confirmation and be at least PASSWORD_LENGTH long: "ab"/"ab" fails on
   * length, while "abcd"/"abcd" passes.
   */
  private boolean validateDataForUpdate() {
      boolean isValid = true;
      String email = _email.getText().toString();
      String realPassword = _password.getText().toString();
      String passwordConfirmation = _confirmPassword.getText().toString();

      if (realPassword.equals("")) {
          realPassword = null;
      }

      if (! KHValidator.isValidEmailAddressSimple(email)) {
          showErrorDialog(R.string.user_update_error_title, R.string.signup_validation_error_email);
          isValid = false;
      }
      else if (realPassword != null) {
          if (realPassword.equals(passwordConfirmation)) {
              if (realPassword.length() != 0 && realPassword.length() < PASSWORD_LENGTH) {
                  showPasswordLengthDialog(R.string.user_update_error_title);
                  isValid = false;
              }
          }
          else {
              showErrorDialog(R.string.user_update_error_title, R.string.signup_validation_error_password_match);
              isValid = false;
          }
      }

      return isValid;
  }


  /**
   * Builds the message as the pre text, a space, the length, a space and the post text, for
   * example "<pre> 4 <post>".
   */
  private void showPasswordLengthDialog(int titleResource) {
      Resources r = getResources();
      StringBuilder sb = new StringBuilder();
      sb.append(r.getString(R.string.signup_validation_error_password_length_pre));
      sb.append(" ").append(PASSWORD_LENGTH).append(" ");
      sb.append(r.getString(R.string.signup_validation_error_password_length_post));
      showErrorDialog(titleResource, sb.toString());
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


  @Override
  public void wasUserCreatedSuccessfully(final boolean wasUserCreated) {
      if (wasUserCreated) {
          // The device is written to disk on the calling thread before any UI work is posted.
          CreateUserController.writeDeviceToDisk(this, _createUserController.getDevice());
      }
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
             dismissProgressDialog();
             if (wasUserCreated) {
                 Device device = _createUserController.getDevice();
                 User user = device.getUser();
                 // Successful registrations are reported to UmbelApi before the screen closes.
                 UmbelApi.getInstance().sendLoginOrRegistrationEvent(user);
                 Intent returnIntent = new Intent();
                 // The caller can rebuild the device from this JSON string stored under the model
                 // key.
                 returnIntent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
                 setResult(Activity.RESULT_OK, returnIntent);
                 finish();
             }
             else {
                 showErrorDialog(R.string.signup_validation_error_title, R.string.signup_unable_to_create_account);
             }
         }
      });
  }


  @Override
  public void wasUserUpdatedSuccessfully(final boolean wasUserUpdated) {
      // Runs whether or not the update succeeded; the controller method decides from the device's
      // contents whether to save.
      _createUserController.saveDeviceToDiskIfNotEmpty(this);
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              dismissProgressDialog();
              if (wasUserUpdated) {
                  Device device = _createUserController.getDevice();
                  Intent returnIntent = new Intent();
                  returnIntent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
                  setResult(Activity.RESULT_OK, returnIntent);
                  finish();
              }
              else {
                  showErrorDialog(R.string.user_update_error_title, R.string.user_update_error_message);
              }
          }
      });
  }


  @Override
  public void handleEmailValidity(final boolean isValid) {
    if (isValid) {
        // The creation request starts before the UI update. The progress dialog is kept open and
        // only its message changes.
        new CreateUserTask().execute();
    }
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if (isValid) {
                // The dialog may already be gone, so its message is changed only if it still
                // exists.
                if (null != _progressDialog) {
                    _progressDialog.setMessage(getResources().getString(R.string.signup_creating_account));
                }
            }
            else {
                dismissProgressDialog();
                showErrorDialog(R.string.signup_validation_error_title, R.string.signup_validation_error_in_use);
            }
        }
    });
  }


  private class UpdateUserTask extends AsyncTask<String[], Void, Boolean> {

      @Override
      protected void onPreExecute() {
          showProgressDialog(R.string.please_wait, R.string.user_update_updating);
      }


      @Override
      protected Boolean doInBackground(String[]... params) {
          boolean isUpdating = false;
          String[] userInfo = params[0];
          String email = userInfo[0];
          String password = userInfo[1];
          // A null JSON object means there is nothing to send, and no request is made.
          JSONObject json = _device.getUser().getJsonObjectForUpdate(email, password);
          if (null != json) {
              isUpdating = true;
              // The update controller receives the current device, unlike the one used for
              // creation.
              _createUserController = new CreateUserController(SignUpThreeActivity.this, SignUpThreeActivity.this, _device);
              _createUserController.initiateUpdateUserReuqest(_device.getUser(), json);
          }
          return (isUpdating);
      }


      @Override
      protected void onPostExecute(Boolean isUpdating) {
          // No request was started, so no callback will arrive; the screen therefore closes itself
          // with RESULT_CANCELED. Otherwise the dialog stays open until
          // wasUserUpdatedSuccessfully.
          if (null == isUpdating || false == isUpdating.booleanValue()) {
              dismissProgressDialog();
              setResult(Activity.RESULT_CANCELED);
              finish();
          }
      }
  }


  private class CreateUserTask extends AsyncTask<Void, Void, Void> {

      @Override
      protected Void doInBackground(Void... params) {
          try {
              // Waits 100 ms before building the request; an interruption is ignored and the work
              // continues.
              Thread.sleep(100);
          }
          catch (InterruptedException iex) {}
          _createUserController = new CreateUserController(SignUpThreeActivity.this, SignUpThreeActivity.this);
          // Copies the snapshot into the CreateUser through chained setters before the request is
          // sent.
          _createUser.setPassword(_credentials.getPassword()).setEmail(_credentials.getEmail());
          _createUserController.initiateAccountCreationRequest(_createUser);
          return (null);
      }
  }


  private class ValidateEmailTask extends AsyncTask<Void, Void, Void> {

      @Override
      protected Void doInBackground(Void... params) {
          // The activity is passed as both arguments, so the verdict comes back through
          // handleEmailValidity.
          _emailController = new UserEmailController(SignUpThreeActivity.this, SignUpThreeActivity.this);
          _emailController.initiateEmailVerification(_credentials.getEmail());
          return (null);
      }
  }
}
