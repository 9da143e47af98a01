/*
 * Signs a user in with email and password and returns the resulting device to the calling
 * activity. The login button or the keyboard's Done action calls handleLogin, which runs
 * validateData and then starts LoginTask with the trimmed values. The task shows a progress
 * dialog, creates the LoginController on first use, and calls initiateLoginRequest. The controller
 * reports back through the LoginCallback methods, which post their UI work with runOnUiThread. On
 * success the device is written to disk, its JSON is set as a RESULT_OK result and the activity
 * finishes; otherwise an error dialog is shown.
 */
package com.syveto.anfomo;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.LoginController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.User;
import com.syveto.anfomo.umbell.UmbelApi;

import org.json.JSONObject;

public class LogInActivity extends FomoActivity implements View.OnClickListener, LoginController.LoginCallback
{	
	/**
	 * Tag for this screen.
	 */
	protected static final String TAG = "LogInActivity";
	private EditText _username, _password;
	/**
	 * Created on the first login attempt and reused for later ones. The success callback reads its
	 * device.
	 */
	private LoginController _loginController;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);
	    
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.spacer);
		Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
		actionBar.setBackgroundDrawable(background);
	    
	    Typeface typeface = ((App)getApplication()).getCustomTypeface();
	    
	    _username = (EditText)findViewById(R.id.login_email);
	    _username.setTypeface(typeface);
        
	    _password = (EditText)findViewById(R.id.login_password);
	    _password.setTypeface(typeface);
	    _password.setTransformationMethod(new PasswordTransformationMethod());
        _password.setOnEditorActionListener(new TextView.OnEditorActionListener() 
         {
			@Override
			public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) 
			{
				boolean returnValue = false;
				// Only the Done action starts a login. Other actions return false, so the editor's
				// default handling still applies.
				if (action == EditorInfo.IME_ACTION_DONE) 
				{
					handleLogin();
					returnValue = true;
				}
				
				return returnValue;
			}
        });
      	    
	    findViewById(R.id.login_login_button).setOnClickListener(this);
	    findViewById(R.id.login_forgot_password_button).setOnClickListener(this);
    }
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    boolean wasItemSelected = true;
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        	finish();
            break;

        default:
        	wasItemSelected = super.onOptionsItemSelected(item);
        }

        return wasItemSelected;
    }
    
    
	@Override
	public void onClick(View view) 
	{
		int id = view.getId();
		if(id == R.id.login_forgot_password_button)
		{
			Intent intent = new Intent(this, ForgotPasswordActivity.class);
    		startActivity(intent);
		}
		else if(id == R.id.login_login_button)
		{
			handleLogin();
		}
	}
	
	
	private void handleLogin()
	{
		if(validateData())
		{
			// Values are trimmed before sending, matching the check in validateData, so "  ann "
			// is sent as "ann".
			String enteredUserName = _username.getText().toString().trim();
			String enteredPassword = _password.getText().toString().trim();
			new LoginTask().execute(enteredUserName, enteredPassword);
		}
	}
	
	
	private boolean validateData() 
	{
		boolean isValid = true;
		String username = _username.getText().toString();
		String password = _password.getText().toString();

		// The name is checked first, so when both fields are blank only the name error appears.
		// Input made only of whitespace counts as empty.
		if(username == null || username.trim().equals(""))
		{
			isValid = false;
			showErrorDialog(R.string.login_error_title, R.string.login_please_enter_name);
		}
		else if(password == null || password.trim().equals(""))
		{
			isValid = false;
			showErrorDialog(R.string.login_error_title, R.string.login_please_enter_password);
		}

		return isValid;
	}
	
	
	/**
	 * Required by the callback interface.
	 */
	@Override
	public void notifyForgotPasswordEmailSent(boolean wasSent) 
	{
		// Not used on the login screen
	}
	
	
	@Override
	public void showErrorToUser(final String error)
	{
		// The controller may call this from a background thread, so the dialog work is posted to
		// the UI thread.
		runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					dismissProgressDialog();
					showErrorDialog(R.string.login_error_title, error);
				}
			});
	}


	@Override
    public void handleLogin(final boolean wasLoginSuccessful, JSONObject jsonObject)
    {
	    if(wasLoginSuccessful)
		{
	        // Runs on the thread that delivered the callback, before the UI work below is posted.
	        CreateUserController.writeDeviceToDisk(this, _loginController.getDevice());
		}
		
		runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					dismissProgressDialog();
					if(wasLoginSuccessful)
					{
						Device device = _loginController.getDevice();
					    User user = device.getUser();
	                    UmbelApi.getInstance().sendLoginOrRegistrationEvent(user);
					    
						Log.d("LOA", "Setting the device from login");
						Intent returnIntent = new Intent();
						// The caller receives the device as a JSON string under this extra key.
						returnIntent.putExtra("com.syveto.anfomo.model.device", device.toJson().toString());
						setResult(RESULT_OK, returnIntent);
						finish();
					}
					else
					{
						// Shows one generic message; the JSON passed to this callback is not read
						// here.
						showErrorDialog(R.string.login_error_title, R.string.login_generic_error);
					}
				}
			});
    }

 
	private class LoginTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before the request. The dialog is dismissed in the callbacks,
			// not in this task.
			showProgressDialog(R.string.please_wait, R.string.verifying_data);
		}

		
		@Override
		protected Void doInBackground(String... params) 
		{
			String enteredUserName = params[0];
			String enteredPassword = params[1];
			
			// Created on the worker thread, with this activity passed both as context and as
			// callback.
			if(_loginController == null)
				_loginController = new LoginController(LogInActivity.this, LogInActivity.this, false);
			
			// The task returns nothing and has no onPostExecute, so the outcome reaches the screen
			// only through the callbacks.
			_loginController.initiateLoginRequest(enteredUserName, enteredPassword);
			return null;
		}
	}
}
