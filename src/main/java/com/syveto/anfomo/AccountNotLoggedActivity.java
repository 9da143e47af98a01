/*
 * Entry screen for a user who is not signed in, offering email log-in, sign-up and Facebook
 * connect. Log-in and sign-up are opened for a result; a RESULT_OK result carries a device JSON
 * string that is either returned to the caller or passed to the map, depending on the SignUpFrom
 * value this activity was started with. The Facebook path waits for the current Profile through a
 * ProfileTracker and uses pendingFBUserData to remember a click made before the profile was known,
 * then builds a CreateUser and calls startSignupProcess. Back and up both return to
 * SonarMapActivity, adding a skip flag when opened from the non-logged-in map.
 */
package com.syveto.anfomo;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Shareable;

import java.util.Arrays;

public class AccountNotLoggedActivity extends SocialShareActivity implements
		View.OnClickListener {

	private CallbackManager callbackManager;
	private LoginButton loginButton;
	private Profile user;
	/**
	 * True while a Facebook click has been seen but no Profile is known yet; the profile tracker
	 * checks it to resume the signup once the profile arrives.
	 */
	private boolean pendingFBUserData;

	private boolean _isFromAnywhereButLanding;
	private boolean _isFromNonLoggedInMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialized before setContentView because the layout inflates the Facebook
		// LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(R.layout.account_not_logged);

		// This manager must receive onActivityResult calls, which onActivityResult below forwards,
		// or the login callback never fires.
		callbackManager = CallbackManager.Factory.create();

		loginButton = (LoginButton) findViewById(R.id.account_facebook_connect_button);
		loginButton.setReadPermissions(Arrays.asList(
				"public_profile", "user_birthday", "user_location", "email"));

		// Callback registration
		loginButton.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					private ProfileTracker mProfileTracker;

					@Override
					public void onSuccess(LoginResult loginResult) {
						// After login succeeds, the tracker waits for the next profile change,
						// stores the current profile in user, and stops itself after that single
						// event.
						mProfileTracker = new ProfileTracker() {
							@Override
							protected void onCurrentProfileChanged(Profile oldProfile,
									Profile currentProfile) {
								user = Profile.getCurrentProfile();

								// Signup resumes here only if the button was clicked before the
								// profile existed; otherwise the next click uses the stored user.
								if (pendingFBUserData) {
									onFBUserDataChanged(user);
								}
								mProfileTracker.stopTracking();
							}
						};
						mProfileTracker.startTracking();
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						Log.e("SocialShareActivity", exception.getMessage());
					}
				});
		loginButton.setOnClickListener(this);

		findViewById(R.id.account_log_in_button).setOnClickListener(this);
		findViewById(R.id.account_sign_up_button).setOnClickListener(this);

		// Both flags are compared against the same SignUpFrom extra, so at most one of them can be
		// true.
		_isFromAnywhereButLanding = FomoActivity.SignUpFrom.ANYWHERE_BUT_LANDING == FomoActivity.SignUpFrom
				.getSignUpFromForValue(getIntent().getStringExtra(
						FomoActivity.SignUpFrom.getFlag()));
		_isFromNonLoggedInMap = FomoActivity.SignUpFrom.MAP_NOT_LOGGED_IN == FomoActivity.SignUpFrom
				.getSignUpFromForValue(getIntent().getStringExtra(
						FomoActivity.SignUpFrom.getFlag()));

		// setup the action bar...
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.ab_logo);
		actionBar.setDisplayShowCustomEnabled(true);
		// The back area inside the custom logo view is routed to this activity's onClick.
		actionBar.getCustomView().findViewById(R.id.back_button_layout).setOnClickListener(this);
		actionBar.setIcon(R.drawable.spacer);

		Drawable background = new ColorDrawable(getResources().getColor(
				R.color.actionbar_background));
		actionBar.setBackgroundDrawable(background);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.account, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// needsSuper stays true for items this screen does not handle, so those reach the
		// superclass.
		boolean needsSuper = true;

		// if user clicks on home, we DO need to go to the SonarMapActivity
		// otherwise, moving to an webview...
		if (itemId == android.R.id.home) {

			needsSuper = false;
			backToMap();
		} else if (itemId == R.id.account_menu_info) {
			needsSuper = false;
			Intent intent = new Intent(this, WebViewActivity.class);

			String privacyURL = getResources().getString(
					R.string.privacy_policy_url);
			// Opens the privacy policy URL from string resources in the in-app web view.
			intent.putExtra(WebViewActivity.getFlagForWebURL(), privacyURL);

			startActivity(intent);
		}

		if (needsSuper) {
			return super.onOptionsItemSelected(item);
		}
		// we return just true since it's already been handled...
		else {
			return true;
		}
	}

	private void backToMap() {
		Intent intent = new Intent(this, SonarMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Only the non-logged-in map origin adds the skip extra to the map intent.
		if (_isFromNonLoggedInMap) {
			Log.d("ANL", "Heading back to map via non logged in");
			intent.putExtra("com.syveto.anfomo.skiploggin", true);
		}

		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		// if the log in button...
		if (view.getId() == R.id.account_log_in_button) {
			Intent intent = new Intent(this, LogInActivity.class);
			startActivityForResult(intent, LOGIN_REQUEST_CODE);
		}
		// otherwise, if the signup button...
		else if (view.getId() == R.id.account_sign_up_button) {
			Intent intent = new Intent(this, SignUpOneActivity.class);
			intent.putExtra(FomoActivity.SignUpFrom.getFlag(),
					FomoActivity.SignUpFrom.NORMAL_SIGNUP.getValue());
			startActivityForResult(intent, SIGNUP_REQUEST_CODE);
		} else if (view.getId() == R.id.account_facebook_connect_button) {
			// Uses the profile stored by the tracker; if it is still null, onFBUserDataChanged
			// only marks the click as pending.
			onFBUserDataChanged(user);
		} else if (view.getId() == R.id.back_button_layout) {
			// ab_logo's back arrow, as home-as-up is off here
			backToMap();
		}
	}

	@Override
	public String getAuthorizationUrl() {
		// This screen offers nothing to share, so both SocialShareActivity hooks return null.
		return null;
	}

	@Override
	public Shareable getShareableObject() {
		return null;
	}

	private void onFBUserDataChanged(Profile user) {
		if (user != null) {
			pendingFBUserData = false;

			AccessToken accessToken = AccessToken.getCurrentAccessToken();

			// Signup proceeds only with a current, unexpired token; otherwise nothing happens, and
			// pendingFBUserData has already been reset to false.
			if (accessToken != null && !accessToken.isExpired()) {
				CreateUser createUser = new CreateUser(user);
				Log.d("SocialShareActivity", "the create user via facebook: "
						+ createUser.toJson().toString());
				startSignupProcess(createUser);
			}
		} else {
			pendingFBUserData = true;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding every result lets the Facebook SDK finish its login flow, whatever the
		// request code.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == LOGIN_REQUEST_CODE
				|| requestCode == SIGNUP_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				String deviceString = data
						.getStringExtra("com.syveto.anfomo.model.device");
				// The raw string is what gets forwarded below; the parsed Device is used only for
				// the log line.
				Device dev = populateDeviceFromIntent(data);

				// The device string holds the session token, so it is not logged.
				Log.d("ACNL", "The returned device from login is logged in: "
						+ dev.isLoggedIn());

				// if not from the landing, hand the device back to the caller...
				if (_isFromAnywhereButLanding) {

					// The caller receives the device string under the same extra key that the
					// update screens use.
					Intent returnIntent = new Intent();
					returnIntent.putExtra("com.syveto.anfomo.model.device",
							deviceString);
					setResult(RESULT_OK, returnIntent);
					finish();
				}
				// otherwise, head to the map with the device...
				else {

					Intent intent = new Intent(this, SonarMapActivity.class);
					intent.putExtra("com.syveto.anfomo.model.device", deviceString);
					// CLEAR_TOP together with finish() removes this screen, so Back from the map
					// does not return to it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
