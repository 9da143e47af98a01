/*
 * Shows one echo passed in the intent and, on creation, sends the user straight on to its
 * attachment. Website and image attachments open a viewer activity, and an image also sends an
 * analytics request first. A delayed attachment only shows a toast, and no attachment finishes the
 * activity. If it is not finishing, the screen is filled from the echo's ping, the action bar gets
 * back and share buttons, and a background task loads the ping image. onResume then sets the
 * redeem or view button, whose clicks repeat the same routing, while the inherited
 * SocialShareActivity hooks share the echo's ping.
 */
package com.syveto.anfomo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.Shareable;

import net.knuckleheads.khtoolbox.foundation.KHMath;
import net.knuckleheads.khtoolbox.utility.KHBitmapCache;

public class EchoDetailActivity extends SocialShareActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener {
	// member variables
	private static final String DEBUG = EchoDetailActivity.class.getSimpleName();
	/**
	 * Receives the LoadImageTask result; a null bitmap clears it.
	 */
	private ImageView _image;
	private Echo _echo;
	/**
	 * While false, setEchoStateViews shows the button without reading the database; when true it
	 * first reloads the echo by ping id. onCreate sets it false.
	 */
	private boolean shouldRefreshEcho;
	private Device _device;
	/**
	 * Only ACTIVE makes the button read as redeem; any other value makes it read as view
	 * attachment.
	 */
	private EchoDetailFrom _echoFrom;
	/**
	 * Created in onCreate only when the activity is not finishing, and read only on the refresh
	 * path of setEchoStateViews.
	 */
	private WavesDatabaseController _wavesDatabaseController;

	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate
		Log.d(DEBUG, "onCreate hit");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.echo_detail);
		_image = (ImageView) findViewById(R.id.echo_detail_ping_image);
		// get data passed
		Intent nativeIntent = getIntent();
		// The source comes from a string extra under EchoDetailFrom's flag key; the echo and
		// device read next are used by every later step.
		_echoFrom = EchoDetailFrom.getEchoDetailFromForValue(nativeIntent.getStringExtra(EchoDetailFrom.getFlag()));
		_echo = populateEchoFromIntent(nativeIntent);
		_device = populateDeviceFromIntent(nativeIntent);
		shouldRefreshEcho = false;

		// Routing runs before any view setup, so a viewer activity is started on top of this one
		// while this screen is still built behind it and shown when the user comes back.
		if (_echo.getPing().attachmentTypeIsWebsite()) {
			// start attachment
			Log.d(DEBUG, "attachment type is website");
			Intent intent = new Intent(this, WebViewActivity.class);
			String contentURL = _echo.getUrlForAttachment();
			// TODO Consider what to do when the content has expired.
			intent.putExtra("com.syveto.anfomo.model.echo", _echo.toJson().toString());
			intent.putExtra(WebViewActivity.getFlagForWebURL(), contentURL);
			startActivity(intent);
		} else if (_echo.getPing().attachmentTypeIsImage()) {
			// make analytics request
			AnalyticsRequestController arc;
			arc = new AnalyticsRequestController(this, _device.getToken());
			// The analytics call is keyed by the echo id as a string and uses the device token
			// read from the intent.
			arc.initiateRequestForWaveContent(String.valueOf(_echo.getId()));

			// Only this URL prefix decides between the two image viewers; both receive the same
			// extras.
			if (_echo.getUrlForAttachment().startsWith("http://links.example/")) {
				// start s3 attachment
				Log.d(DEBUG, "attachment type is s3 image");
				Intent intent = new Intent(this, S3ImageViewActivity.class);
				intent.putExtra("com.syveto.anfomo.model.echo", _echo.toJson().toString());
				intent.putExtra(WebViewActivity.getFlagForWebURL(), _echo.getUrlForAttachment());
				startActivity(intent);
			} else {
				// start image attachment
				Log.d(DEBUG, "attachment type is regular image");
				Intent intent = new Intent(this, ImageViewActivity.class);
				intent.putExtra("com.syveto.anfomo.model.echo", _echo.toJson().toString());
				intent.putExtra(WebViewActivity.getFlagForWebURL(), _echo.getUrlForAttachment());
				startActivity(intent);
			}
		} else if (_echo.getPing().attachmentTypeIsDelayed()) {
			// content is not available yet, tell the user with a Toast
			Log.d("SocialShareActivity", "_echo.getPing: " + _echo.getPing().toString());
			// A delayed attachment leaves the activity open, so the details below are still shown
			// along with the toast.
			Toast.makeText(this, getResources().getString(R.string.waves_content_unavailable_message), Toast.LENGTH_SHORT).show();
		} else {
			// No attachments, so close
			finish();
		}

		// True only after the no-attachment branch called finish; skipping the setup leaves the
		// views untouched, the database controller unset and the image load not started.
		if (!isFinishing()) {
			Ping ping = _echo.getPing();
			// set background image
			int resourceId = getResources().getIdentifier("drawable/" + ping.getPingType().getResourceNameForPingDetail(), null, getPackageName());
			findViewById(R.id.echo_detail_top_layout).setBackgroundResource(resourceId);
			// The inspect-user view and the echo button share this activity's onClick, which tells
			// them apart by view id.
			findViewById(R.id.echo_detail_inspect_user).setOnClickListener(this);
			// setup labels
			setupPingDetails(ping);
			// initialize data base controller
			_wavesDatabaseController = new WavesDatabaseController(this);

			// actionbar setup
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(R.layout.ab_logo);
			actionBar.setDisplayShowCustomEnabled(true);
			Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
			actionBar.setBackgroundDrawable(background);
			// back button
			View backButton = actionBar.getCustomView().findViewById(R.id.back_button_layout);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// share button
			ImageView shareMenuButton = (ImageView) actionBar.getCustomView().findViewById(R.id.menu_icon_1);
			shareMenuButton.setImageResource(R.drawable.share);
			View shareMenuLayout = actionBar.getCustomView().findViewById(R.id.menu_icon_1_layout);
			shareMenuLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genericShare();
				}
			});

			// Begin loading image
			new LoadImageTask().execute();
		}
	}

	/**
	 * Sets the already-redeemed label, the echo button's visibility and its text; onResume calls
	 * it, so it runs each time the screen comes back.
	 */
	private void setEchoStateViews() {
		// need to handle all permutations of states
		Log.d("EDA", "setEchoStateViews hit");
		if (shouldRefreshEcho) { // reload the echo from the database and update the view components
			Log.d("EDA", "shouldRefreshEcho true during setEchoStateViews");
			// If no echo is stored for the ping id, both views keep whatever state they had.
			if (_wavesDatabaseController.doesEchoAlreadyExistForPing(_echo.getPingId())) {
				_echo = _wavesDatabaseController.echoWithPingId(_echo.getPingId());

				// Redeemed wins over content: a redeemed echo shows the label and hides the button
				// even if it has content. A non-content echo only hides the button and leaves the
				// label as it was.
				if (_echo.isRedeemed()) {
					// show that the echo was already redeemed
					findViewById(R.id.echo_detail_already_redeemed).setVisibility(View.VISIBLE);
					findViewById(R.id.echo_detail_button).setVisibility(View.INVISIBLE);
				} else if (!_echo.isContent()) {
					// just pass so no button at all
					findViewById(R.id.echo_detail_button).setVisibility(View.INVISIBLE);
				} else {
					// make sure the already redeemed is not showing
					findViewById(R.id.echo_detail_already_redeemed).setVisibility(View.INVISIBLE);
					// configure the button, we have not redeemed this echo yet
					Button button = (Button) findViewById(R.id.echo_detail_button);
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(this);
					if (_echoFrom == EchoDetailFrom.ACTIVE)
						button.setText(R.string.echo_detail_redeem);
					else
						button.setText(R.string.echo_detail_view_attachment);
				}
			}
		} else {
			// Without a refresh the echo is treated as not redeemed: the label is hidden and the
			// button shown and wired.
			findViewById(R.id.echo_detail_already_redeemed).setVisibility(View.INVISIBLE);
			// configure the button, we have not redeemed this echo yet
			Button button = (Button) findViewById(R.id.echo_detail_button);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
			if (_echoFrom == EchoDetailFrom.ACTIVE)
				button.setText(R.string.echo_detail_redeem);
			else
				button.setText(R.string.echo_detail_view_attachment);
		}
	}

	// Member methods
	private void setupPingDetails(Ping ping) {
		// static user name
		TextView locationTitle = (TextView) findViewById(R.id.echo_detail_location_title);
		// Fills the detail labels and the type icon from the ping alone; the title shows the ping
		// user's name.
		locationTitle.setText(ping.getUser().getName());
		// distance away
		TextView distanceText = (TextView) findViewById(R.id.echo_detail_distance_text);
		// Default coordinates mean no real distance is known, so a fixed unknown-distance string
		// replaces the number of miles.
		if (ping.isDefaultDistanceFromCoordinates()) {
			distanceText.setText(R.string.sonar_unknown_distance);
		} else {
			distanceText.setText(KHMath.getStringFromDouble(ping.getDistanceFromLocation(), 1) + " "
					+ getResources().getString(R.string.sonar_miles));
		}
		// deal text
		TextView dealText = (TextView) findViewById(R.id.echo_detail_deal_text);
		dealText.setText(ping.getName());
		// time Text
		TextView timeText = (TextView) findViewById(R.id.echo_detail_time_text);
		timeText.setText(ping.getDurationAsString(getResources().getString(R.string.sonar_all_day)));
		// detail Text
		TextView detailText = (TextView) findViewById(R.id.echo_detail_detail_text);
		String details = ping.getDetails();
		// A null or empty details string both fall back to the no-details placeholder.
		if (details == null || details.length() == 0)
			detailText.setText(R.string.ping_detail_no_details_available);
		else
			detailText.setText(ping.getDetails());
		// ping type
		ImageView imageView = (ImageView) findViewById(R.id.echo_detail_ping_type_image);
		// Example: a type named "Happy Hour" becomes "happy hour", is cut to "happy", and resolves
		// drawable/waves_callout_happy.
		String name = ping.getPingType().getName().toLowerCase();
		// keep only the first word of the type name
		if (name.contains(" "))
			name = name.substring(0, name.indexOf(" "));
		String resourceUri = "drawable/waves_callout_" + name;
		// As with the background, a name with no matching drawable gives id 0.
		int resourceId = getResources().getIdentifier(resourceUri, null, getPackageName());
		imageView.setImageResource(resourceId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share menu is inflated with this activity as the item listener, so item clicks land
		// in onMenuItemClick.
		inflateShareMenu(menu, this);
		// The share items; this screen gives no directions.
		menu.removeItem(R.id.generic_share_directions);
		return true;
	}

	// SocialShareActivity Override methods
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returns true only for the three share items it handles; any other id returns false so
		// the click is not consumed. Twitter goes through CredentialTask rather than posting
		// directly.
		int id = item.getItemId();
		if (id == R.id.generic_share_facebook) {
			postToFacebook();
		} else if (id == R.id.generic_share_twitter) {
			new CredentialTask().execute();
		} else if (id == R.id.generic_share_email) {
			shareViaEmail();
		} else
			return false;
		return true;
	}

	@Override
	public String getAuthorizationUrl() {
		// Used by the inherited Twitter flow; this screen supplies the echo-specific callback.
		return getShareEchoTwitterCallback();
	}

	@Override
	public Shareable getShareableObject() {
		// The echo's ping, not the echo itself, is what gets shared.
		return _echo.getPing();
	}

	// onclick and click related methods
	@Override
	public void onClick(View v) {
		// Repeats onCreate's attachment routing for the echo button, except that a delayed
		// attachment and no attachment both show the same toast and the activity stays open.
		int id = v.getId();
		if (id == R.id.echo_detail_button) {
			if (_echo.getPing().attachmentTypeIsWebsite()) {
				// start attachment
				Log.d(DEBUG, "attachment type is website");
				Intent intent = new Intent(this, WebViewActivity.class);
				String contentURL = _echo.getUrlForAttachment();
				// TODO Consider what to do when the content has expired.
				intent.putExtra("com.syveto.anfomo.model.echo", _echo.toJson().toString());
				intent.putExtra(WebViewActivity.getFlagForWebURL(), contentURL);
				startActivity(intent);
			} else if (_echo.getPing().attachmentTypeIsImage()) {
				// make analytics request
				AnalyticsRequestController arc;
				arc = new AnalyticsRequestController(this, _device.getToken());
				arc.initiateRequestForWaveContent(String.valueOf(_echo.getId()));

				if (_echo.getUrlForAttachment().startsWith("http://links.example/")) {
					// start s3 attachment
					Log.d(DEBUG, "attachment type is s3 image");
					Intent intent = new Intent(this, S3ImageViewActivity.class);
					intent.putExtra("com.syveto.anfomo.model.echo", _echo.toJson().toString());
					intent.putExtra(WebViewActivity.getFlagForWebURL(), _echo.getUrlForAttachment());
					startActivity(intent);
				} else {
					// start image attachment
					Log.d(DEBUG, "attachment type is regular image");
					Intent intent = new Intent(this, ImageViewActivity.class);
					intent.putExtra("com.syveto.anfomo.model.echo", _echo.toJson().toString());
					intent.putExtra(WebViewActivity.getFlagForWebURL(), _echo.getUrlForAttachment());
					startActivity(intent);
				}
			} else if (_echo.getPing().attachmentTypeIsDelayed()) {
				// content is not available yet, tell the user with a Toast
				Toast.makeText(this, getResources().getString(R.string.waves_content_unavailable_message), Toast.LENGTH_SHORT).show();
			} else {
				// No attachments
				Toast.makeText(this, getResources().getString(R.string.waves_content_unavailable_message), Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.echo_detail_inspect_user) {
			// go to user inspect
			Intent intent = new Intent(this, UserInspectActivity.class);
			// UserInspectActivity receives the ping's user as a JSON string.
			intent.putExtra("com.syveto.anfomo.model.user", _echo.getPing().getUser().toJson().toString());
			// The ping id, for the analytics of a tap on one of the user's accounts.
			intent.putExtra("com.syveto.anfomo.model.ping", String.valueOf(_echo.getPing().getId()));
			startActivity(intent);
		}
	}

	// Resume
	@Override
	protected void onResume() {
		Log.d("EDA", "onResume hit");
		super.onResume();

		// Runs after onCreate and again on every return from a viewer, so the button reflects the
		// echo state at each resume.
		setEchoStateViews();
	}

	// Private classes
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * The progress dialog opens here on the UI thread and is closed in onPostExecute whatever
		 * the download result.
		 */
		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.please_wait, R.string.loading_data);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Ping ping = _echo.getPing();
			// Downsample factor handed to the bitmap cache together with the image URL taken from
			// the ping.
			int inSampleSize = 2;
			return KHBitmapCache.retrieveBitmapForUrlWithDownsample(ping.getUrlForImageRecursive(), inSampleSize);
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			dismissProgressDialog();
			_image.setImageBitmap(image);
			// A null bitmap still goes to setImageBitmap, clearing the view, and adds an error
			// toast.
			if (image == null) {
				Toast.makeText(EchoDetailActivity.this, R.string.ping_detail_image_download_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
