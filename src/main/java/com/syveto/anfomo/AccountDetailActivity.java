/*
 * Shows the signed-in user's account details, built from a Device passed as a JSON string extra,
 * and lists account actions including log-out. onCreate parses the device, fills the text and icon
 * views from its User, and then starts DownloadImageTask to fetch the profile photo off the main
 * thread. Choosing the log-out row asks for confirmation and runs LogoutTask, which clears the
 * stored device and local database data in the background before returning to the map.
 * onActivityResult reparses the device returned by the update screens and refreshes either the
 * fields or the photo, so _device is the state every step reads.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syveto.anfomo.adapters.AccountDetailAdapter;
import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.FomoServiceLevel;
import com.syveto.anfomo.model.Gender;
import com.syveto.anfomo.model.User;

import net.knuckleheads.khtoolbox.utility.KHImageCache;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetailActivity extends FomoActivity implements
		AdapterView.OnItemClickListener {

	public static final int NUMBER_OF_CONNECTION_CELLS = 8;

	private AccountDetailAdapter _adapter;
	private RelativeLayout _imageLayout;
	/**
	 * Set in onCreate and replaced only by successful update results; onCreate never leaves it
	 * null, because it asks for an empty Device on any parse failure.
	 */
	private Device _device;
	private ListView _listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("FOMO ACCOUNT DETAIL", "HIT!");
		setContentView(R.layout.account_detail);

		// get the device from the intent...
		String deviceString = getIntent().getStringExtra(
				"com.syveto.anfomo.model.device");
		// Passing true means a missing or malformed extra still yields a Device built from null,
		// so the later _device.getUser() calls here and in DownloadImageTask never dereference a
		// null _device.
		setupDeviceFromString(deviceString, true);

		// setup the list adapter...
		_adapter = new AccountDetailAdapter(this);
		_listView = (ListView) findViewById(R.id.account_detail_listview);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);

		// setup the drawable for the image...
		_imageLayout = (RelativeLayout) findViewById(R.id.account_detail_user_image_layout);

		String version = null;

		// If the package lookup fails, version stays null and the action bar subtitle is simply
		// not set.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ActionBar actionBar = getSupportActionBar();

		if (version != null) {
			actionBar.setSubtitle("v." + version);
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.spacer);

		Drawable background = new ColorDrawable(getResources().getColor(
				R.color.actionbar_background));
		actionBar.setBackgroundDrawable(background);

		// Must run after setContentView, because setupUserData looks up views in the inflated
		// layout.
		setupUserData(_device.getUser());

		// finally, try to pull the image...
		new DownloadImageTask().execute();
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing SonarMapActivity in the
	 * task, including this one, so Back from the map does not return to the logged-out account
	 * screen.
	 */
	private void completeLogout() {
		Intent intent = new Intent(this, SonarMapActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * this method takes the string and sets up the device...
	 * 
	 * @param deviceString
	 * @param createNullDeviceOnFailure
	 */
	private void setupDeviceFromString(String deviceString,
			boolean createNullDeviceOnFailure) {
		// With createNullDeviceOnFailure false, a null or invalid string leaves the current
		// _device untouched; the result handlers rely on this to keep showing the previous data.
		if (deviceString != null) {
			try {
				_device = new Device(new JSONObject(deviceString));
			} catch (JSONException e) {
				if (createNullDeviceOnFailure) {
					_device = new Device(null);
				}
			}
		} else {
			if (createNullDeviceOnFailure) {
				_device = new Device(null);
			}
		}
	}

	/**
	 * this method sets up all of the user data on this page...
	 * 
	 * @param user
	 */
	private void setupUserData(User user) {

		/*
		 * if for whatever reason the user is null...
		 */
		if (user == null) {
			// Falling back to a User built from null lets the view setup below run without a null
			// check on every getter call.
			user = new User(null);
		}

		/*
		 * set up the textviews...
		 */
		TextView nameText = (TextView) findViewById(R.id.account_detail_name);
		nameText.setText(user.getName());

		TextView dob = (TextView) findViewById(R.id.account_detail_dob);
		dob.setText(user.getFormattedDob());

		TextView cityState = (TextView) findViewById(R.id.account_detail_city_state);
		cityState.setText(user.getCity() + ", " + user.getState());

		TextView country = (TextView) findViewById(R.id.account_detail_country);
		country.setText(user.getCountry());

		/*
		 * set up the image...
		 */
		ImageView image = (ImageView) findViewById(R.id.account_detail_gender_image);

		// if female...
		if (user.getGender() == Gender.FEMALE) {
			// Any gender other than FEMALE, including an unset one, gets the male icon.
			image.setImageResource(R.drawable.account_gender_female);
		}
		// male...
		else {
			image.setImageResource(R.drawable.account_gender_male);
		}

		/*
		 * the pro subscriber...
		 */

		image = (ImageView) findViewById(R.id.account_detail_pro_image);

		// if a non-pro user...
		if (user.getServiceLevel() == FomoServiceLevel.NORMAL) {
			// Only NORMAL hides the pro badge; every other service level shows it.
			image.setVisibility(View.GONE);
		}
		// otherwise, we have a pro user...
		else {
			image.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * this asynctask will do the logout and data deletion process...
	 * 
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.please_wait,
					R.string.account_detail_log_out);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// create a controller without a user to clear the device...
			CreateUserController createUserController = new CreateUserController(
					AccountDetailActivity.this, null);
			// Runs off the UI thread: the stored device is cleared first, then all local database
			// data is deleted, and only after both does onPostExecute navigate away.
			createUserController.clearDevice(AccountDetailActivity.this);

			WavesDatabaseController wdbc = new WavesDatabaseController(
					AccountDetailActivity.this);
			wdbc.deleteAllData();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog is dismissed before leaving so it is not left attached to a finishing
			// activity.
			dismissProgressDialog();
			completeLogout();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// manual override for the menu's home item.
		case android.R.id.home:
			// Up simply finishes this screen instead of building an intent for a parent activity.
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg) {
		// The cast relies on the adapter returning an AccountDetailAdapter.AccountDetailData value
		// for each position.
		AccountDetailAdapter.AccountDetailData data = (AccountDetailAdapter.AccountDetailData) adapter
				.getItemAtPosition(position);

		if (data == AccountDetailAdapter.AccountDetailData.LOG_OUT) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.account_detail_logout_title);
			builder.setMessage(R.string.account_detail_logout_text);

			builder.setPositiveButton(R.string.account_detail_log_out,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// Logout starts only from the positive button; the negative button
							// just closes the dialog.
							new LogoutTask().execute();
						}
					});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();
		}
		// otherwise, let the item start its own activity...
		else {
			// Every row other than log-out opens its own screen and is handed the current device.
			data.startActivity(this, _device);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		/*
		 * if update user was called...
		 */
		if (requestCode == UPDATE_USER_DATA_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {

				String deviceString = data.getStringExtra(
						"com.syveto.anfomo.model.device");
				// false keeps the existing device if the returned string is missing or invalid, in
				// which case the old data is redrawn and the success toast still shows.
				setupDeviceFromString(deviceString, false);

				if (_device != null) {
					setupUserData(_device.getUser());
				}

				Toast.makeText(this, R.string.user_update_success_toast,
						Toast.LENGTH_SHORT).show();
			}

		}
		/*
		 * if upload photo was called...
		 */
		else if (requestCode == UPDATE_USER_PHOTO_CODE) {
			if (resultCode == RESULT_OK) {

				String deviceString = data.getStringExtra(
						"com.syveto.anfomo.model.device");
				setupDeviceFromString(deviceString, false);

				if (_device != null) {
					// Only the photo is reloaded after a photo update; the text fields are left as
					// they were.
					new DownloadImageTask().execute();
				}

				Toast.makeText(this, R.string.user_update_success_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * this asynctask will do the image download...
	 * 
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, Drawable> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.please_wait, R.string.retrieving_data);
		}

		@Override
		protected Drawable doInBackground(Void... params) {

			// Stays null when there is no user or the image URL is null or empty, and
			// onPostExecute then leaves the current image layout untouched.
			Drawable image = null;

			User user = _device.getUser();

			if (user != null) {
				String url = user.getUrlForImage();
				if (url != null && !url.equals("")) {
					image = KHImageCache.retrieveDrawableForUrl(url);
				}
			}

			return image;
		}

		@Override
		protected void onPostExecute(Drawable image) {
			dismissProgressDialog();

			if (image != null) {
				// Existing children are removed so a repeated download replaces the photo instead
				// of stacking another view.
				_imageLayout.removeAllViews();

				ImageView imageView = new ImageView(AccountDetailActivity.this);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				imageView.setLayoutParams(params);
				// Lets the ImageView resize its bounds to keep the drawable's aspect ratio inside
				// the full-size layout parameters.
				imageView.setAdjustViewBounds(true);

				imageView.setImageDrawable(image);

				_imageLayout.addView(imageView);
			}
		}
	}
}
