/*
 * Runs the echo-on-arrival request for the ping in the intent each time the activity resumes.
 * onCreate caches a last known location and reads the device and ping; onResume starts a thread
 * that creates the inner web controller once and queues the request. The response becomes an Echo
 * that takes its content and pass flags from the ping; the Echo is saved under the ping id, its
 * pending key is removed from shared preferences, and WavesActivity opens on the UI thread.
 * Failures reach the user as an error dialog through showErrorToUser, and the sonar callbacks only
 * store a fetched ping or supply the location.
 */
package com.syveto.anfomo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import com.syveto.anfomo.controller.EchoController;
import com.syveto.anfomo.controller.SonarController;
import com.syveto.anfomo.controller.WebControllerBase;
import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.PingType;

import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an Echo for the passed ping from the server, stores it in the database and then opens the waves list.
 */
public class EchoUponArrivalActivity extends FomoActivity implements SonarController.SonarCallback, EchoController.EchoControllerCallback {
	// member variables
	private Device _device;
	/**
	 * Read by the web request and its response handler; handlePing replaces it when a ping fetch
	 * returns.
	 */
	private Ping _ping;
	private WavesDatabaseController _wavesDatabaseController;
	private EchoUponArrivalController _echoUponArrivalController;
	/**
	 * Created lazily by setupSonarController and kept for later calls.
	 */
	private SonarController _controller;
	/**
	 * Cached in onCreate; stays null when no provider has a last known fix.
	 */
	private Location _location = null;
	private static final String USER_SHARED_PREFS = "com.syveto.anfomo.userprefs";
	private static final String ECHO_SHARED_PREFS = "com.syveto.anfomo.model.Echo";
	/**
	 * Pending echo keys are this prefix plus the ping id, e.g. ping id 42 gives EUAPingID_42, in
	 * the preferences file named by ECHO_SHARED_PREFS.
	 */
	private static final String PING_SHARED_KEY_PRE = "EUAPingID_";
	private final String DEBUG = "EUA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.echo_on_arrival_layout);

		_location = findLocation();

		// get ping and Device passed through
		Intent intent = getIntent();
		_device = populateDeviceFromIntent(intent);
		_ping = populatePingFromIntent(intent);
		Log.d(DEBUG, "onCreate, the device is: " + _device.toJson() + " and the ping is: " + _ping.toJson()
				+ " and the location is: " + _location);

		// initiate Database Connections
		_wavesDatabaseController = new WavesDatabaseController(this);

		// actionbar setup
		ActionBar actionBar = getSupportActionBar();
		// Up is enabled here; onOptionsItemSelected sends it to the sonar map.
		actionBar.setDisplayHomeAsUpEnabled(true);
		// spacer icon
		actionBar.setIcon(R.drawable.spacer);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.ab_logo);
		actionBar.setDisplayShowCustomEnabled(true);
		// The up arrow goes back; ab_logo's own arrow would be a second one.
		actionBar.getCustomView().findViewById(R.id.back_button_layout).setVisibility(android.view.View.GONE);
		Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
		actionBar.setBackgroundDrawable(background);
	}

	// Lifecycle
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume queues a fresh request, so coming back to this activity asks the server
		// again for the same ping.
		initiateEchoRequest();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the up arrow included, opens SonarMapActivity and is reported as
		// handled.
		Intent intent = new Intent(this, SonarMapActivity.class);
		startActivity(intent);
		return true;
	}

	// SonarCallback methods
	@Override
	public void showErrorToUser(final String errorMessage) {
		// Reached from worker and network code, so the dialog work is posted to the UI thread; it
		// also closes any progress dialog still open.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				showErrorDialog(R.string.error, errorMessage);
			}
		});
	}

	@Override
	public void handlePingResponse(List<Ping> pings) {
		// do nothing
	}

	@Override
	public void handlePingTypeResponse(List<PingType> pingTypes) {
		// do nothing
	}

	@Override
	public void handlePing(final Ping ping) {
		Log.d(DEBUG, "handling ping request, ping is: " + ping);
		// Replaces the ping that the next echo request will send.
		_ping = ping;
	}

	@Override
	public void handleSonarStateChangeResponse(boolean success) {
		// do nothing
	}

	@Override
	public Location getLocation() {
		// Falls back to a fresh lookup when nothing was cached, which can still return null.
		return _location != null ? _location : findLocation();
	}

	// Private methods
	private Location findLocation() {
		// setup location
		Log.d(DEBUG, "findLocation hit");
		Location location = null;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first; failing that, each provider is tried in the order getAllProviders
		// returns, and the first non-null fix is returned.
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			// try other Location methods including passive
			List<String> locationProviders = locationManager.getAllProviders();
			for (String provider : locationProviders) {
				if (provider == null)
					continue;
				location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		}
		return location;
	}

	private void setupSonarController() {
		// only initialize the Sonar controller once.
		if (_controller == null) {
			// An empty device model means there is no token to pass, so the controller is built
			// without one.
			if (_device.isModelEmpty())
				_controller = new SonarController(this, this);
			else
				_controller = new SonarController(this, this, _device.getToken());
		}
	}

	// EchoController method
	private void initiateEchoRequest() {
		Log.i(DEBUG, "EchoController initiateEchoRequest");
		// create new thread labeled t
		Thread t = new Thread() {
			@Override
			public void run() {
				if (_echoUponArrivalController == null)// only initialize the Echo controller once
					_echoUponArrivalController = new EchoUponArrivalController(EchoUponArrivalActivity.this, _device.getToken());
				_echoUponArrivalController.initiateRequestForEcho();
			}
		};
		t.start();// start running thread t
	}

	// Private classes
	private class EchoUponArrivalController extends WebControllerBase {
		// Constructors
		public EchoUponArrivalController(Context context, String fomoToken) {
			super(context, fomoToken);
			// Replaces the base class's error text with the echo-specific server error string.
			_genericErrorMessage = context.getResources().getString(R.string.echo_generic_server_error);
		}

		// IWebController methods and member Methods
		public void initiateRequestForEcho() {
			Log.d(DEBUG, "EchoController EchoWebController initiateRequestForEcho for ping: " + _ping);
			// The body is built from the ping's echo JSON and handed to the shared request queue,
			// whose reply comes back through handleStringResponse or showError.
			KHInternetRequest request = super.getRequestForEchoUponArrival(_ping.getJsonObjectForEcho());
			KHInternetRequestController.getInstance().addRequest(request);
		}

		@Override
		protected void showError(String errorMessage) {
			Log.d(DEBUG, "EchoController EchoWebController showErrror: " + errorMessage);
			showErrorToUser(errorMessage);
		}

		@Override
		protected void handleStringResponse(String response) {
			Log.d(DEBUG, "EchoController EchoWebController handleStringResponse: " + response);
			// Any JSONException, from the response or from building the Echo, ends in a fixed
			// error message and skips the database write, the preference removal and the
			// navigation.
			try {
				// map payload to Echo
				JSONObject echoJson = new JSONObject(response);
				Echo echo = new Echo(echoJson);
				// The content and pass flags come from the ping, not from the response JSON, and
				// the echo is then stored under the ping id.
				echo.setIsContent(_ping.isContent());
				echo.setIsPass(_ping.isPass());

				// write to database
				_wavesDatabaseController.writeEchoToDb(echo, _ping.getId());

				// Finally remove the echo key from Shared preferences since we have been able to write it to the database.
				SharedPreferences settings = getSharedPreferences(ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				String pingIDKey = PING_SHARED_KEY_PRE + _ping.getId();
				editor.remove(pingIDKey);
				// commit writes synchronously on this background thread, before the navigation is
				// posted.
				editor.commit();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d(DEBUG, "EchoController EchoWebController handleStringResponse about to go to WavesActivity");

						// Only the device is passed on, as a JSON string.
						Intent wavesIntent = new Intent(EchoUponArrivalActivity.this, WavesActivity.class);
						wavesIntent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
						startActivity(wavesIntent);
					}
				});
			} catch (JSONException e) {
				// the response could not be read as an Echo, inform the user
				showErrorToUser("Unable to Echo at this time.");
			}
		}

		@Override
		protected String getControllerName() {
			// Name reported to the base class for this controller.
			return EchoUponArrivalController.class.getSimpleName();
		}
	}

	/**
	 * Shows a progress dialog, then in the background sets up the sonar controller and asks it for
	 * the ping by id as a string; the fetched ping arrives through handlePing.
	 */
	private class LoadPingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.please_wait, R.string.loading_data);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			long id = _ping.getId();
			setupSonarController();
			_controller.intitiateRequestForPing(id + "");
			return null;
		}
	}

}
