/*
 * Handles both halves of a password reset, and which half runs depends on whether the launching
 * intent carries a data Uri. With no Uri the screen asks for an email address and starts a
 * background task that requests a reset email. With a Uri, from the emailed link, it reads the
 * token and user id from the query, asks for and confirms a new password, and starts a background
 * task that submits it. Both tasks share one LoginController, which reports back through the
 * LoginCallback methods here. Those callbacks close the progress dialog and show the result on the
 * UI thread, and on success they return to SonarMapActivity with CLEAR_TOP.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.LoginController;
import com.syveto.anfomo.model.Device;

import net.knuckleheads.khtoolbox.foundation.KHValidator;

import org.json.JSONObject;

public class ForgotPasswordActivity extends FomoActivity
                                    implements View.OnClickListener,
                                               LoginController.LoginCallback {

    private EditText _email;
    private EditText _password;
    private EditText _confirmPassword;

    /**
     * Both come from the link's query and are null when the screen opens in email mode. A link
     * without the parameters also leaves them null.
     */
    private String _resetToken;
    private String _userId;

    /**
     * Created lazily by whichever task runs first and then reused, so its third constructor
     * argument is fixed by that first task.
     */
    private LoginController _loginController;

    /**
     * Set once in onCreate. It picks the handler the button runs and decides where Up goes.
     */
    private boolean _cameFromEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.forgot_password );

        _email = (EditText)findViewById(R.id.forgot_password_email);
        _email.requestFocus();
        // The Done key runs the same handler as the button in email mode.
        _email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //hit Done on keyboard. run the handler.
                    handleSendEmailClick();
                    handled = true;
                }

                return handled;
            }
        });

        _password = (EditText)findViewById(R.id.forgot_password_password);
        _password.setTypeface(Typeface.DEFAULT);
        _password.setTransformationMethod(new PasswordTransformationMethod());

        _confirmPassword = (EditText)findViewById(R.id.forgot_password_confirm);
        _confirmPassword.setTypeface(Typeface.DEFAULT);
        _confirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        // Done on the confirm field submits the reset, matching the button in link mode.
        _confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //hit Done on keyboard. run the handler.
                    handleResetPasswordClick();
                    handled = true;
                }

                return handled;
            }
        });

        Button button = (Button)findViewById(R.id.forgot_password_reset_button);
        button.setOnClickListener(this);

        Intent forgotIntent = getIntent();
        Uri data = forgotIntent.getData();
        // A data Uri means the screen was opened from the emailed link, so the email field is
        // hidden and the two password fields are shown.
        if (data != null) {
            _cameFromEmail = true;
            findViewById(R.id.forgot_password_email_layout).setVisibility( View.GONE );
            findViewById(R.id.forgot_password_password_layout1).setVisibility(View.VISIBLE);
            findViewById(R.id.forgot_password_password_layout2).setVisibility(View.VISIBLE);
            button.setText(R.string.login_reset_password);

            // read the reset token and user id from the link
            _resetToken = data.getQueryParameter("t");
            _userId     = data.getQueryParameter("i");
        } else {
            _cameFromEmail = false;
            findViewById(R.id.forgot_password_password_layout1).setVisibility(View.GONE);
            findViewById(R.id.forgot_password_password_layout2).setVisibility(View.GONE);
            findViewById(R.id.forgot_password_email_layout).setVisibility( View.VISIBLE );
            button.setText(R.string.login_send_email);

            _resetToken = null;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.spacer);
        Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
        actionBar.setBackgroundDrawable(colorDrawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean commandCompleted = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // In link mode Up first opens SonarMapActivity with CLEAR_TOP. Otherwise it just
                // finishes and falls back to the screen that launched it.
                if ( _cameFromEmail == true ) {
                    Intent homeIntent = new Intent(this,SonarMapActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                }

                finish();
                break;
            default:
                commandCompleted = super.onOptionsItemSelected( item );
                break;
        }

        return commandCompleted;
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.forgot_password_reset_button:
                if ( _cameFromEmail ) {
                    handleResetPasswordClick();
                } else {
                    handleSendEmailClick();
                }

                break;
            default:
                break;
        }
    }

    private void handleSendEmailClick() {
        String email = _email.getText().toString();
        if (email != null) {
            email = email.trim();
        }

        if ( KHValidator.isValidEmailAddressSimple( email ) == true ) {
            new ForgotPasswordTask().execute( email );
        } else {
            showErrorDialog( R.string.signup_validation_error_title, R.string.signup_validation_error_email );
        }
    }

    /**
     * The token is checked only after both password checks pass, so a bad password is reported
     * before a missing-link problem.
     */
    private void handleResetPasswordClick() {
        String password = _password.getText().toString();
        String confirmPassword = _confirmPassword.getText().toString();

        // Checks run in order, and the first failure shows its dialog. The minimum is the sign-up
        // screen's PASSWORD_LENGTH, as in showPasswordLengthDialog. The password is not trimmed, so
        // spaces count toward the length.
        if ( password == null || password.length() < SignUpThreeActivity.PASSWORD_LENGTH ) {
            showPasswordLengthDialog();
        } else if ( password.equals( confirmPassword ) == false ) {
            showErrorDialog( R.string.signup_validation_error_title, R.string.signup_validation_error_password_match );
        } else if ( _resetToken == null || _resetToken.equals( "" ) ) {
            showErrorDialog( R.string.signup_validation_error_title, R.string.login_reset_token_error );
        } else {
            new ResetPasswordTask().execute( password );
        }
    }

    /**
     * Builds the message from three parts: the pre text, a space, the minimum length as a number,
     * a space, and the post text.
     */
    private void showPasswordLengthDialog() {
        int minPasswordLength = SignUpThreeActivity.PASSWORD_LENGTH;
        Resources r = getResources();
        String errorMessage = new StringBuilder()
                                    .append(r.getString(R.string.signup_validation_error_password_length_pre))
                                    .append(" ")
                                    .append(minPasswordLength)
                                    .append(" ")
                                    .append(r.getString(R.string.signup_validation_error_password_length_post))
                                    .toString();

        showErrorDialog( R.string.signup_validation_error_title, errorMessage );
    }

    @Override
    public void showErrorToUser(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                showErrorDialog( R.string.login_error_title, errorMessage );
            }
        });
    }

    @Override
    public void handleLogin(final boolean wasLoginSuccessful, JSONObject loginParams) {
        // STORE THE DEVICE.
        Device device = _loginController.getDevice();
        CreateUserController.writeDeviceToDisk( this, device );

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();

                if ( wasLoginSuccessful ) {
                    Toast.makeText( ForgotPasswordActivity.this, R.string.login_reset_password_changed, Toast.LENGTH_SHORT).show();

                    // START OVER AT THE MAP.
                    Intent intent = new Intent(ForgotPasswordActivity.this, SonarMapActivity.class);
                    // CLEAR_TOP drops any screens above an existing map, and finish removes this
                    // screen too.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    showErrorDialog( R.string.signup_validation_error_title, R.string.login_reset_unable_to_reset );
                }
            }
        });
    }

    @Override
    public void notifyForgotPasswordEmailSent(final boolean wasSent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if ( wasSent ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                    builder.setTitle( "Good; one more step" );
                    builder.setMessage("Please check your email, then click the link inside the the email we sent, " +
                                            "and you'll complete the process by creating a new password.");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ForgotPasswordActivity.this, SonarMapActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });

                    builder.show();
                } else {
                    showErrorDialog( R.string.signup_validation_error_title, R.string.login_email_error );
                }
            }
        });
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread. doInBackground only starts the
     * request and returns null, so the dialog is closed by the LoginCallback methods rather than
     * by an onPostExecute.
     */
    private class ResetPasswordTask extends AsyncTask<String,Void,Void> {
        @Override
        protected void onPreExecute() {
            showProgressDialog( R.string.please_wait, R.string.login_resetting_password );
        }

        @Override
        protected Void doInBackground(String... params) {
            String newPassword = params[0];

            if ( _loginController == null ) {
                _loginController = new LoginController( ForgotPasswordActivity.this, ForgotPasswordActivity.this, false );
            }

            // The token was checked for null or empty before this task started, but the user id is
            // passed as read from the link.
            _loginController.initiateResetPasswordRequest( _resetToken, _userId, newPassword );
            return null;
        }
    }

    /**
     * Follows the same flow as the reset task, except that a controller it creates gets true as
     * its third argument and it sends only the email.
     */
    private class ForgotPasswordTask extends AsyncTask<String,Void,Void> {
        @Override
        protected void onPreExecute() {
            showProgressDialog( R.string.please_wait, R.string.login_sending_email );
        }

        @Override
        protected Void doInBackground(String... params) {
            String email = params[0];

            if ( _loginController == null ) {
                _loginController = new LoginController( ForgotPasswordActivity.this, ForgotPasswordActivity.this, true );
            }

            _loginController.initiateForgotPasswordRequest( email );
            return null;
        }
    }
}
