/*
 * Shows pings in a single fragment container, as a map or a list, with an optional radio player
 * fragment on top; each fragment is tracked on the back stack under its tag. onCreate registers a
 * local receiver for device updates, starts location tracking and may send a logged-out user to
 * login. onResume reads the launch URI and picks one of three loads: one user's pings, a single
 * shared ping, or pings for the visible map area. Background tasks send requests through
 * SonarController or UserController, and their callbacks redraw the fragments on the UI thread.
 * Toggling sonar moves stored echo-on-arrival proximity alerts between an active store and a
 * suspended store.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.syveto.anfomo.adapters.SonarAdapter;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.controller.SocialCredentialController;
import com.syveto.anfomo.controller.SonarController;
import com.syveto.anfomo.controller.SonarLocationController;
import com.syveto.anfomo.controller.SonarLocationController.SonarState;
import com.syveto.anfomo.controller.user.CreateUserController;
import com.syveto.anfomo.controller.user.UserController;
import com.syveto.anfomo.fragment.FeedPlayerFragment;
import com.syveto.anfomo.fragment.SonarListFragment;
import com.syveto.anfomo.fragment.SonarMapFragment;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.PingType;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.User;
import com.syveto.anfomo.umbell.UmbelApi;
import com.google.android.gms.maps.model.VisibleRegion;
import com.urbanairship.google.PlayServicesUtils;

import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.PlayerAvailabilityListener;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.knuckleheads.khtoolbox.foundation.KHMath;

import org.json.JSONException;
import org.json.JSONObject;

public class SonarMapActivity extends FomoActivity implements SonarController.SonarCallback, SonarMapFragment.OnMapChangeListener, UserController.UserCallback, FragmentManager.OnBackStackChangedListener, FeedPlayerFragment.EventListener {

  /**
   * Local broadcast action. On receipt, populateDeviceFromIntent rebuilds the device from the
   * broadcast intent, and setDeviceForAll gives it to this activity and to the map fragment.
   */
  public static final String ACTION_UPDATE_DEVICE_INFO = "com.syveto.anfomo.ACTION_UPDATE_DEVICE_INFO";
  protected static final String TAG = SonarMapActivity.class.getSimpleName();
  /**
   * Active echo-on-arrival pings are kept here as JSON, one per key.
   * suspendAllPendingEchoOnArrivalPings moves each entry under the same key into the suspended
   * file below, and resumeAllPendingEchoOnArrivalPings rebuilds the alert and deletes the
   * suspended copy.
   */
  private static final String ECHO_SHARED_PREFS = "com.syveto.anfomo.model.Echo";
  private static final String SUSPENDED_ECHO_SHARED_PREFS = "com.syveto.anfomo.model.Echo.suspended";
  /**
   * Key prefix for stored echo pings; a ping with id 42 is stored under "EUAPingID_42".
   */
  private static final String PING_SHARED_KEY_PRE = "EUAPingID_";
  /**
   * Tags are also used as back stack entry names, so getActiveFragment can find the top fragment
   * from the name of the last entry.
   */
  private static final String LIST_TAG = "LIST";
  private static final String MAP_TAG = "MAP";
  private static final String SONAR_HELP_VIEWED = "sonar.help.viewed";
  private static final String FEED_PLAYER_TAG = "FEED_PLAYER";
  private SonarAdapter _adapter;
  private TextView _noPingsText;
  /**
   * Result of the most recent load, replaced as a whole and never merged; the map markers and the
   * SonarAdapter are built from it.
   */
  private List<Ping> pings;
  private boolean hasDisplayedAlternativePings;
  private Menu actionMenu;
  /**
   * Last known fix. It stays null until findLocation or the listener supplies one, and provider
   * callbacks reset it to null so that findLocation searches again.
   */
  private Location currentLocation;
  private LocationManager locationManager;
  /**
   * Provider chosen by findLocation. Once it is non-null, findLocation neither picks nor registers
   * again, and onRestart registers the listener with it.
   */
  private String provider;
  /**
   * Receives updates for the provider registered in findLocation or onRestart, and keeps
   * currentLocation current for the map, the list and the adapter.
   */
  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      // The previous fix is kept so the distance moved can be measured; with no previous fix,
      // distanceChanged stays 0.
      Location oldLocation = currentLocation;
      currentLocation = location;
      Log.d(TAG, "WE have an updated location");

      double distanceChanged = 0.0;
      if(oldLocation != null) {
        distanceChanged = KHMath.distanceBetweenPoints(oldLocation.getLatitude(), oldLocation.getLongitude(),
            location.getLatitude(), location.getLongitude());
      }

      // Only recenter the map on the first fix or after a significant move
      if(mapFragment != null && (oldLocation == null || distanceChanged > 200.0)) {
        mapFragment.setCurrentLocation(location);
      }
    }

    // Clearing currentLocation makes findLocation look up a last known fix again. provider is
    // still set, so no new listener is registered. The other two provider callbacks below recover
    // the same way.
    @Override
    public void onProviderDisabled(String provider) {
      currentLocation = null;
      findLocation();
      if(currentLocation != null && mapFragment != null) {
        mapFragment.setCurrentLocation(currentLocation);
      }
    }

    @Override
    public void onProviderEnabled(String provider) {
      currentLocation = null;
      findLocation();
      if(currentLocation != null && mapFragment != null) {
        mapFragment.setCurrentLocation(currentLocation);
      }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      currentLocation = null;
      findLocation();
      if(currentLocation != null && mapFragment != null) {
        mapFragment.setCurrentLocation(currentLocation);
      }
    }
  };
  private ListView _listView;
  private SonarController _controller;
  /**
   * Read in onResume and LoadPingIndexTask, flipped by SendSonarStateChangeRequest before its
   * reply arrives, and saved by StoreSonarStateTask.
   */
  private SonarState _sonarState;
  private CreateUserController _createUserController;
  private Device _device;
  /**
   * Set from the URI's "i" query parameter in onResume. Together with sharedPingID it decides
   * which of the three context checks holds.
   */
  private String userPingID;
  /**
   * Cleared by onCameraUpdated after the shared marker is opened, so later camera moves fall back
   * to loading area pings.
   */
  private String sharedPingID;
  private String intentURIPath;
  private SonarListFragment listFragment;
  private SonarMapFragment mapFragment;
  /**
   * Map bounds from the latest onCameraUpdated; LoadPingIndexTask sends them with the index
   * request.
   */
  private VisibleRegion currentVisibleRegion;
  /**
   * Set in onPreExecute of the index tasks and cleared in the response handlers on the UI thread;
   * while it is true, onCameraUpdated starts no new area load.
   */
  private boolean isLoadingPings;
  /**
   * Comes from the "idForPing" extra and is given to every map fragment this activity creates.
   */
  private Long wantedPingId;
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent != null && TextUtils.equals(intent.getAction(), ACTION_UPDATE_DEVICE_INFO)) {
        setDeviceForAll(populateDeviceFromIntent(intent));
      }
    }
  };

  /**
   * Returns the same instance for register and unregister, so the unregister in onDestroy matches
   * the registration in onCreate.
   */
  private BroadcastReceiver getBroadcastReceiver() {
    return broadcastReceiver;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Initialised before anything else so that AccessToken can be read later in sendFBAccessToken.
    FacebookSdk.sdkInitialize(getApplicationContext());

    setContentView(R.layout.map_layout);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_UPDATE_DEVICE_INFO);
    // Registered for the activity's whole lifetime and unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(getBroadcastReceiver(), intentFilter);

    _noPingsText = (TextView) findViewById(R.id.sonar_no_pings_maps);

    // Runs before any fragment exists, so drawMap and the list can be given a fix straight away
    // when one is available.
    findLocation();

    // The custom action bar view supplies the account button here and the back button in
    // shouldDisplayHomeUp.
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setCustomView(R.layout.ab_logo);
    actionBar.setDisplayShowCustomEnabled(true);

    Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
    actionBar.setBackgroundDrawable(background);

    // Setup menu button click
    ImageView myStuffButton = (ImageView) actionBar.getCustomView().findViewById(R.id.menu_icon_1);

    myStuffButton.setImageResource(R.drawable.icon_account_menu);

    View myStuffLayout = actionBar.getCustomView().findViewById(R.id.menu_icon_1_layout);

    myStuffLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(getDevice().isLoggedIn()) {
          myStuffActivity();
        } else {
          // This request code is checked in onActivityResult, where any result other than
          // RESULT_OK still opens WavesActivity.
          loginAction(SignUpFrom.ANYWHERE_BUT_LANDING.getValue(), LOGIN_WORKFLOW_FROM_ANYWHERE_BUT_LANDING_CODE);
        }
      }
    });

    // Registered before the first check so that every later push or pop updates the back button
    // and the radio button state.
    getFragmentManager().addOnBackStackChangedListener(this);
    shouldDisplayHomeUp();

    isLoadingPings = false;
    // An empty list from the start means size() calls on pings never meet null before the first
    // response.
    setPings(new ArrayList<Ping>());

    userPingID = null;
    sharedPingID = null;
    intentURIPath = null;
    hasDisplayedAlternativePings = true;

    // Builds the device from the launch intent's extras; CheckUserStatusTask may replace it later.
    setDeviceForAll(populateDeviceFromIntent(getIntent()));
    boolean skippingLoginViaLoginIntent = false;
    boolean forgetAboutSubsequentLoginRedirectsForThisRun = false;

    if(getIntent().getExtras() != null) {
      if(getIntent().getExtras().containsKey("com.syveto.anfomo.skiploggin")) {
        // The skip flag comes only from this extra; a missing key leaves both flags false.
        skippingLoginViaLoginIntent = getIntent().getExtras().getBoolean("com.syveto.anfomo.skiploggin");
        forgetAboutSubsequentLoginRedirectsForThisRun = skippingLoginViaLoginIntent;
        Log.d(TAG, "after resetting skippingLoginViaLoginIntent, it's value is: " + skippingLoginViaLoginIntent);
      }
    }

    // A logged-out user is sent to login unless the skip extra is true or the activity was opened
    // from a link. For example, a link with data but no extras still skips login because
    // hasShareURL is true.
    if(!getDevice().isLoggedIn() && !skippingLoginViaLoginIntent && !forgetAboutSubsequentLoginRedirectsForThisRun && !hasShareURL()) {
      Log.d(TAG, "We should be redirecting to loggin screen; skippingLoginViaLoginIntent is: " + skippingLoginViaLoginIntent);
      loginAction(SignUpFrom.MAP_NOT_LOGGED_IN.getValue(), MAP_NOT_LOGGED_IN_CODE);
    }

    try {
      // Takes a SHA digest of each signing certificate and logs it Base64-encoded; a lookup or
      // algorithm failure is silently ignored.
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      for (Signature signature : info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        Log.e(TAG, "MY KEY HASH:"+sign);
      }
    } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
    }

    if(getIntent().getExtras() != null) {
      if(getIntent().getExtras().containsKey("idForPing")) {
        // getLong is read only when the key is present, so wantedPingId stays null otherwise and
        // no map fragment is told to look for a ping.
        wantedPingId= getIntent().getExtras().getLong("idForPing");
      }
    }

    /** FEED RADIO BUTTON **/
    Player player = Player.getInstance();

    // The radio button is only set up when the player singleton exists; otherwise it keeps its
    // layout visibility.
    if (player != null) {
      final Button feedRadioButton = (Button) findViewById(R.id.feed_radio_button);

      try
      {
        // Uses the first entry of assets/fonts in the order AssetManager lists it; an empty folder
        // keeps the default typeface.
        List<String> fonts = Arrays.asList(getResources().getAssets().list("fonts"));
        if (!fonts.isEmpty()) {
          Typeface customTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + fonts.get(0));
          feedRadioButton.setTypeface(customTypeface);
        }

      } catch(final IOException e) {
      }

      // The click handler is attached only once the player reports it is available; when it is
      // unavailable the button is hidden.
      player.onPlayerAvailability(new PlayerAvailabilityListener() {
        @Override
        public void onAvailable() {
          findViewById(R.id.feed_radio_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              toggleFeedRadioButton();
            }
          });
          feedRadioButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onUnavailable() {
          feedRadioButton.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Whether a fragment is tagged FEED_PLAYER_TAG decides the action: present means close it,
   * absent means add a new player on top.
   */
  private void toggleFeedRadioButton() {

    Fragment playerFragment = getFragmentManager().findFragmentByTag(FEED_PLAYER_TAG);

    // Already displayed.
    if (playerFragment != null) {
      closePlayer();

      // Add player
    } else {
      FeedPlayerFragment feedPlayerFragment = new FeedPlayerFragment();
      feedPlayerFragment.setEventListener(this);

      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.add(R.id.fragment_container, feedPlayerFragment, FEED_PLAYER_TAG);
      // The back stack entry is named with the tag so that closePlayer can pop it by name.
      ft.addToBackStack(FEED_PLAYER_TAG);
      ft.commit();
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Handle any Google Play Services errors
    if(PlayServicesUtils.isGooglePlayStoreAvailable()) {
      PlayServicesUtils.handleAnyPlayServicesError(this);
    }
  }

  /**
   * Any data URI on the launching intent counts as a share link, whatever its path.
   */
  private boolean hasShareURL() {
    return getIntent().getData() != null;
  }

  /**
   * Runs on every resume, so the device, the sonar state and the chosen context are worked out
   * again from the same intent each time.
   */
  protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();

    setDeviceForAll(populateDeviceFromIntent(getIntent()));
    Log.d(TAG, "The device from intent is logged in: " + getDevice().isLoggedIn());

    _sonarState = SonarLocationController.getSonarState(this);
    Log.d(TAG, "after initial set, _sonarState is: " + _sonarState);

    final Uri requestURI = getIntent().getData();
    Log.d(TAG, "The intent's request data uri: " + requestURI);

    if(requestURI != null) {
      final List<String> uriComponents = requestURI.getPathSegments();
      Log.d(TAG, "The url path components are: " + uriComponents);
      // Expects two path segments. For example, /x/userpings?i=42 gives intentURIPath
      // "userpings" and userPingID "42"; any other second segment, or none, is treated as a shared
      // ping.
      intentURIPath = uriComponents.size() > 1 ? uriComponents.get(1) : null;
      Log.d(TAG, "The path component is: " + intentURIPath);
      hasDisplayedAlternativePings = false;

      if(intentURIPath != null && intentURIPath.equals("userpings")) {
        userPingID = requestURI.getQueryParameter("i");
        Log.d(TAG, "User Pings with userPingID: " + userPingID);
        setupForUserPings();
      } else {
        sharedPingID = requestURI.getQueryParameter("i");
        Log.d(TAG, "Shared Ping with sharedPingID: " + sharedPingID);

        // A shared ping triggers two analytics requests: this notification one, then
        // initiateRequestForShareOrScan inside setupForSharedPing.
        final AnalyticsRequestController arc = new AnalyticsRequestController(this, getDevice().getToken());
        arc.initiateRequestForPingMapNotification(sharedPingID);

        setupForSharedPing();
      }
    } else {
      hasDisplayedAlternativePings = true;
      setupForLocalPings();
    }

    // Runs in the background; its onPostExecute may replace the device that was just set from the
    // intent.
    new CheckUserStatusTask().execute();
    sendFBAccessToken();
  }

  /**
   * The token goes to Umbel only when the user is logged in, an access token exists, and
   * storeFacebookAccessToken reports that it stored it.
   */
  private void sendFBAccessToken() {
    if(getDevice().isLoggedIn() && AccessToken.getCurrentAccessToken() != null) {
      final String accessToken = AccessToken.getCurrentAccessToken().getToken();
      boolean stored = new SocialCredentialController().storeFacebookAccessToken(this, accessToken);
      if(stored) {
        Log.i(TAG, "Send access token to Umbel if it exist. Clear afterwards.");
        UmbelApi.getInstance().sendAccessToken(accessToken);
      }
    }
  }

  /**
   * Removes the listener that findLocation registered; onRestart registers it again.
   */
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "removing listener from locationManager");
    locationManager.removeUpdates(listener);
  }

  /**
   * findLocation requests updates only while provider is null, so the provider it kept is asked
   * again here.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if(provider != null) {
      locationManager.requestLocationUpdates(provider, 10000, 10, listener);
    }
  }

  /**
   * Unregisters before super.onDestroy, matching the registration made in onCreate.
   */
  @Override protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(getBroadcastReceiver());
    super.onDestroy();
  }

  private boolean didViewSonarHelp(){
    SharedPreferences settings = getSharedPreferences("com.syveto.anfomo.userprefs", Context.MODE_PRIVATE);
    return settings.getBoolean(SONAR_HELP_VIEWED, false);
  }

  /**
   * Records in the userprefs file that sonar help was seen; commit writes synchronously.
   */
  public void setViewedHelpAlertPref(){
    SharedPreferences settings = getSharedPreferences("com.syveto.anfomo.userprefs", Context.MODE_PRIVATE);
    settings.edit().putBoolean(SONAR_HELP_VIEWED, true).commit();
  }

  /**
   * The request is sent from a background task; the pings come back through handleUserPings, which
   * draws the list.
   */
  private void setupForUserPings() {
    new LoadUserPingIndexTask().execute(new Void[]{null, null});
  }

  /**
   * Reports the share or scan, then loads the ping; handlePing places it on the map.
   */
  private void setupForSharedPing() {
    Log.d(TAG, "WE have shared ping context");
    final AnalyticsRequestController arc = new AnalyticsRequestController(this, getDevice().getToken());
    arc.initiateRequestForShareOrScan(sharedPingID);
    new LoadPingTask().execute();
  }

  /**
   * Only adds the map. Area pings are requested from onCameraUpdated, so nothing is loaded here.
   */
  private void setupForLocalPings() {
    if(mapFragment == null) {
      drawMap();
    }
  }

  /**
   * With userPingID "42" and sharedPingID null, this holds. If both are set, neither this nor
   * isSharedPingContext holds, and the location context applies.
   */
  private boolean isUserPingsContext() {
    return userPingID != null && sharedPingID == null;
  }

  private boolean isSharedPingContext() {
    return userPingID == null && sharedPingID != null;
  }

  private boolean isLocationPingsContext() {
    return !isUserPingsContext() && !isSharedPingContext();
  }


  /**
   * Each call creates a new map fragment and adds it on top with its own MAP_TAG entry, and
   * mapFragment then points to the newest one. The back button calls this too.
   */
  private void drawMap() {
    mapFragment = new SonarMapFragment();
    if(wantedPingId != null) {
      mapFragment.setWantedPingId(wantedPingId);
    }
    FragmentTransaction trans = getFragmentManager().beginTransaction();
    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    trans.add(R.id.fragment_container, mapFragment, MAP_TAG);
    trans.addToBackStack(MAP_TAG);
    // Commit the transaction
    trans.commit();

    // The fix is handed over only when the new fragment does not yet have one.
    if((currentLocation != null) && (mapFragment.currentLocation == null)) {
      mapFragment.setCurrentLocation(currentLocation);
    }

    mapFragment.setDevice(getDevice());
  }

  /**
   * The adapter is made only together with a new list fragment; later calls reuse it with whatever
   * pings it was built with.
   */
  private void drawList() {
    if(listFragment == null) {
      listFragment = new SonarListFragment();
      _adapter = new SonarAdapter(this, getPings(), currentLocation);
      listFragment.setAdapter(_adapter);
    }

    // A resumed user-pings link draws the list again; the fragment is added only once.
    if(!listFragment.isAdded()) {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      transaction.add(R.id.fragment_container, listFragment, LIST_TAG);
      transaction.addToBackStack(LIST_TAG);

      // Commit the transaction
      transaction.commit();
    }

    if(currentLocation != null) {
      listFragment.setCurrentLocation(currentLocation);
    }

    // Hides the no-pings text only when there are pings; an empty list leaves it as it is.
    if(this.pings.size() > 0) {
      _noPingsText.setText("");
      _noPingsText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Passes the device to WavesActivity as a JSON string extra.
   */
  protected void myStuffActivity() {
    Intent intent = new Intent(this, WavesActivity.class);
    intent.putExtra("com.syveto.anfomo.model.device", getDevice().toJson().toString());
    startActivity(intent);
  }

  /**
   * The signUpFrom value goes in the SignUpFrom flag extra; requestCode tells onActivityResult
   * which flow finished.
   */
  private void loginAction(String signUpFrom, int requestCode) {
    Intent intent = new Intent(this, AccountNotLoggedActivity.class);
    intent.putExtra(SignUpFrom.getFlag(), signUpFrom);
    startActivityForResult(intent, requestCode);
  }

  /**
   * Called by the map fragment. The list replaces the container contents rather than being added,
   * and gets a new adapter built from the current pings and fix.
   */
  @Override
  public void replaceCurrentFragmentWithList() {
    Log.d(TAG, "Inserting List Fragment, with ping count: " + getPings().size());

    if(listFragment == null) {
      listFragment = new SonarListFragment();
    }
    setFlurryEventWithLoggedIn("Sonar_List");

    listFragment.setDevice(getDevice());

    listFragment.setAdapter(null);
    _adapter = null;
    _adapter = new SonarAdapter(this, getPings(), currentLocation);

    // Set the adapter
    listFragment.setAdapter(_adapter);

    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.replace(R.id.fragment_container, listFragment, LIST_TAG);
    transaction.addToBackStack(LIST_TAG);

    // Commit the transaction
    transaction.commit();

    if(currentLocation != null) {
      listFragment.setCurrentLocation(currentLocation);
    }

    if(this.pings.size() > 0) {
      _noPingsText.setText("");
      _noPingsText.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Takes the name of the top back stack entry and looks it up as a tag. For example, with entries
   * MAP then FEED_PLAYER, the player fragment is returned; with no entries, null.
   */
  private Fragment getActiveFragment() {
    Fragment fragment;

    if (getFragmentManager().getBackStackEntryCount() == 0) {
      fragment = null;
    } else {
      String tag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
      fragment = getFragmentManager().findFragmentByTag(tag);
    }

    return fragment;
  }

  /**
   * Same lookup as getActiveFragment but returns only the name, or null when the back stack is
   * empty.
   */
  private String getActiveFragmentTag(){
    String tag = null;

    if (getFragmentManager().getBackStackEntryCount() > 0) {
      tag = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    return tag;
  }

  /**
   * Offers the system location settings screen; cancel just closes the dialog.
   */
  public void showSettingsAlert() {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

    alertDialog.setTitle(getString(R.string.location_unavailable));
    alertDialog.setMessage(getString(R.string.location_settings_message));

    alertDialog.setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        enableLocationSettings();
      }
    });

    alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    alertDialog.show();
  }

  private void enableLocationSettings() {
    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    startActivity(settingsIntent);
  }

  /**
   * Pings are stored on the calling thread before the UI work is posted, so the runnable reads the
   * new list through getPings.
   */
  @Override
  public void handlePingResponse(final List<Ping> pings) {
    setPings(pings);

    runOnUiThread(new Runnable() {
      public void run() {
        // On the UI thread, since findLocation may show a dialog and registers a listener.
        if(currentLocation == null) {
          findLocation();
        }

        if(pings.size() > 0) {
          _noPingsText.setText("");
          _noPingsText.setVisibility(View.INVISIBLE);
          // With nothing on the back stack yet, a map is added and given the pings, the fix and
          // the device.
          if(getActiveFragment() == null) {
            // If no fragment added
            if(mapFragment == null) {
              mapFragment = new SonarMapFragment();
            }
            if(wantedPingId != null) {
              mapFragment.setWantedPingId(wantedPingId);
            }

            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.add(R.id.fragment_container, mapFragment, MAP_TAG);
            trans.addToBackStack(MAP_TAG);

            // Commit the transaction
            trans.commit();

            if(currentLocation != null) {
              mapFragment.setCurrentLocation(currentLocation);
            }

            if(getPings().size() > 0) {
              mapFragment.setPings(getPings());
              mapFragment.addMarkersForPings();
            }

            mapFragment.setDevice(getDevice());

          } else {
            // getActiveFragmentTag is non-null here because getActiveFragment returned a fragment,
            // which requires at least one back stack entry. The radio player may be on top of the
            // map, so the map takes the pings unless the list is shown.
            if(!getActiveFragmentTag().equals(LIST_TAG)) {
              mapFragment.setPings(getPings());
              mapFragment.addMarkersForPings();
            } else {
              listFragment.getAdapter().setPingsAndLocationAndRefresh(getPings(), currentLocation);
            }
          }
        } else {
          // An empty result clears the markers and shows the no-pings text, whichever fragment is
          // on top.
          mapFragment.setPings(new ArrayList<Ping>());
          mapFragment.addMarkersForPings();
          _noPingsText.setText(R.string.sonar_no_pings);
          _noPingsText.setVisibility(View.VISIBLE);
        }

        // Cleared only after the UI has been updated, so onCameraUpdated can start the next area
        // load.
        isLoadingPings = false;
      }
    });
  }

  @Override
  public void handlePingTypeResponse(List<PingType> pingTypes) {
  }

  /**
   * _sonarState was already flipped when the request started, so ON here means enabling succeeded
   * and OFF means disabling succeeded.
   */
  @Override
  public void handleSonarStateChangeResponse(final boolean success) {
    runOnUiThread(new Runnable() {
      public void run() {
        if(success) {
          String message;
          if(_sonarState == SonarState.ON) {
            message = getString(R.string.sonar_enabled);

          } else {
            message = getString(R.string.sonar_disabled);
          }
          Toast.makeText(SonarMapActivity.this, message, Toast.LENGTH_SHORT).show();

          View sonarMessage = findViewById(R.id.sonar_off_message);
          final View fragContainer = findViewById(R.id.fragment_container);

          // Sonar off suspends every stored arrival alert and hides the pings behind the sonar-off
          // message; sonar on restores the alerts and the container.
          if(_sonarState == SonarState.OFF) {
            suspendAllPendingEchoOnArrivalPings();
            sonarMessage.setVisibility(View.VISIBLE);
            fragContainer.setVisibility(View.INVISIBLE);

            if(_noPingsText.getVisibility() == View.VISIBLE) {
              _noPingsText.setVisibility(View.INVISIBLE);
            }
          } else {
            resumeAllPendingEchoOnArrivalPings();

            sonarMessage.setVisibility(View.INVISIBLE);
            fragContainer.setVisibility(View.VISIBLE);
          }

        } else {
          showErrorDialog(R.string.request_error_server_unavailable_response,
              R.string.request_error_server_unavailable_response);
        }

        _progressDialog.dismiss();
        _progressDialog = null;
        dismissProgressDialog();

        Log.d(TAG, "The progress indicator is: " + _progressDialog);
      }
    });
  }

  /**
   * For example, an entry "EUAPingID_7" whose JSON parses loses its proximity alert and moves to
   * the suspended file under the same key. An entry that fails to parse stays in the active file.
   */
  private void suspendAllPendingEchoOnArrivalPings() {
    // Get all the ECHO on arrival preferences
    SharedPreferences echos= getSharedPreferences(ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor echosEditor = echos.edit();

    // Open the storage for suspends
    SharedPreferences suspends = getSharedPreferences(SUSPENDED_ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor suspendsEditor = suspends.edit();

    // For each echo
    Map<String, ?> allKeysMap = echos.getAll();
    for(String key : allKeysMap.keySet()) {
      String pingJSONString = echos.getString(key, null);
      JSONObject pingJSON = null;
      try {
        pingJSON = new JSONObject(pingJSONString);
      } catch(JSONException e) {
        e.printStackTrace();
      }

      if(pingJSON != null) {
        Ping suspenedPing = new Ping(pingJSON);
        suspendPendingEchoOnArrivalForPing(suspenedPing);  // Suspend the echo on arrival

        echosEditor.remove(key);  // Remove from the ECHOs
        suspendsEditor.putString(key, pingJSONString); // Store in suspends
      }
    }

    // Both files are written only after the loop, so the edits made inside it take effect here.
    echosEditor.commit(); // Update the ECHO on arrivals
    suspendsEditor.commit(); // Update the suspends
  }

  /**
   * Rebuilds the same intent as createEchoOnArrivalForPing: same class, action with the ping id,
   * and request code 0. PendingIntent matching ignores extras, so this finds the registered alert
   * and removes it.
   */
  private void suspendPendingEchoOnArrivalForPing(final Ping aPing) {
    Intent echoOnArrivalActivity = new Intent(this, EchoUponArrivalActivity.class);
    echoOnArrivalActivity.putExtra("com.syveto.anfomo.model.ping", aPing.toJson().toString());
    echoOnArrivalActivity.putExtra("com.syveto.anfomo.model.device", getDevice().toJson().toString());
    echoOnArrivalActivity.setAction("EchoOnArrivalForID:" + aPing.getId());
    PendingIntent pendingEchoArrival = PendingIntent.getActivity(this, 0, echoOnArrivalActivity, PendingIntent.FLAG_ONE_SHOT);

    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    lm.removeProximityAlert(pendingEchoArrival);
  }

  /**
   * Each suspended entry that parses is registered again through createEchoOnArrivalForPing, which
   * also writes it back to the active file, and is then removed here.
   */
  private void resumeAllPendingEchoOnArrivalPings() {
    // Get all the suspends
    SharedPreferences suspends = getSharedPreferences(SUSPENDED_ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor suspendsEditor = suspends.edit();

    // For each suspension
    Map<String, ?> allKeysMap = suspends.getAll();
    for(String key : allKeysMap.keySet()) {
      String pingJSONString = suspends.getString(key, null);
      JSONObject pingJSON = null;
      try {
        pingJSON = new JSONObject(pingJSONString);
      } catch(JSONException e) {
        e.printStackTrace();
      }

      if(pingJSON != null) {
        Ping resumedPing = new Ping(pingJSON);
        createEchoOnArrivalForPing(resumedPing);
        suspendsEditor.remove(key);  // Remove the resumed Ping from the suspended pings in shared prefs
      }
    }

    suspendsEditor.commit(); // Update the suspends
  }

  /**
   * Registers a proximity alert around the ping's position, using the ping's radius and expiry,
   * that opens EchoUponArrivalActivity. The action carries the ping id so that each ping gets its
   * own PendingIntent.
   */
  private void createEchoOnArrivalForPing(final Ping aPing) {
    Intent echoOnArrivalActivity = new Intent(this, EchoUponArrivalActivity.class);
    echoOnArrivalActivity.putExtra("com.syveto.anfomo.model.ping", aPing.toJson().toString());
    echoOnArrivalActivity.putExtra("com.syveto.anfomo.model.device", getDevice().toJson().toString());
    echoOnArrivalActivity.setAction("EchoOnArrivalForID:" + aPing.getId());
    PendingIntent pendingEchoArrival = PendingIntent.getActivity(this, 0, echoOnArrivalActivity, PendingIntent.FLAG_ONE_SHOT);

    LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    lm.addProximityAlert(aPing.getLatitude(),
        aPing.getLongitude(),
        aPing.rangeExpressedAsRadius(),
        aPing.expirationInMillis(),
        pendingEchoArrival);

    // Store that we have a user defined ping
    SharedPreferences settings = getSharedPreferences(ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // The key is stored so the suspend and resume methods can move the ping between the two files.
    String pingIDKey = PING_SHARED_KEY_PRE + aPing.getId();
    editor.putString(pingIDKey, aPing.toJson().toString());
    editor.commit();
  }

  /**
   * Offers the location settings screen or a plain dismiss.
   */
  private void showGpsError() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.signup_validation_error_gps_title);
    builder.setMessage(R.string.signup_validation_error_gps_message);
    builder.setNegativeButton(R.string.signup_validation_goto_settings, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    });

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    builder.show();
  }


  /**
   * Opens the detail screen for the adapter row, passing the ping and the device as JSON; nothing
   * happens before an adapter exists.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if(_adapter != null) {
      Ping ping = (Ping) _adapter.getItem(position);

      Log.i(TAG, "PingDetailActivity intent to go");
      Intent intent  = new Intent(this, PingDetailActivity.class);
      intent.putExtra("com.syveto.anfomo.model.ping", ping.toJson().toString());
      intent.putExtra("com.syveto.anfomo.model.device", getDevice().toJson().toString());

      startActivity(intent);
    }
  }

  /**
   * Only a successful login started from the account button is handled: the device is rebuilt from
   * the returned intent and WavesActivity opens. Other request codes and results are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if(resultCode == RESULT_OK) {
      if(requestCode == LOGIN_WORKFLOW_FROM_ANYWHERE_BUT_LANDING_CODE) {
        setDeviceForAll(populateDeviceFromIntent(intent));
        myStuffActivity();
      }
    }
  }

  /**
   * Created once. A device whose model is empty gets a controller without a token.
   */
  private void setupSonarController() {
    if(_controller == null) {

      if(getDevice().isModelEmpty()) {
        this._controller = new SonarController(this, this);
      } else {
        this._controller = new SonarController(this, this, getDevice().getToken());
      }

    }
  }

  /**
   * Can be called from the background tasks, so the work is posted to the UI thread; no dialog is
   * shown while the activity is finishing.
   */
  public void showErrorToUser(final String errorMessage) {
    runOnUiThread(new Runnable() {
      public void run() {
        dismissProgressDialog();
        if(!isFinishing()) {
          showErrorDialog(R.string.error, errorMessage);
          _noPingsText.setText(R.string.sonar_error_retrieving_pings);
          _noPingsText.setVisibility(View.VISIBLE);

          if(_listView != null) {
          }
          if(mapFragment != null) {
          }
        }
      }
    });
  }

  /**
   * Picks and registers a provider once, then searches for a last known fix, first from that
   * provider and then from every provider. If none is found and the provider is missing or
   * disabled, it asks the user to open settings.
   */
  private void findLocation() {
    if(locationManager == null) {
      locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    if(provider == null) {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setPowerRequirement(Criteria.POWER_LOW);
      criteria.setCostAllowed(true);
      criteria.setBearingRequired(false);

      // enabledOnly is true, so only enabled providers are considered. Updates arrive at most
      // every 10000 ms and after at least 10 m of movement.
      provider= locationManager.getBestProvider(criteria, true);
      if(provider != null) {
        locationManager.requestLocationUpdates(provider, 10000, 10, listener);
      }
    }

    if(this.currentLocation == null) {
      if(provider != null) {
        // Asks the chosen provider for its last known fix up to 20 times and stops at the first
        // non-null one.
        int i= 0;
        while (i < 20) {
          currentLocation = locationManager.getLastKnownLocation(provider);
          if (currentLocation != null) {
            Log.i("Location", "Location is: " + currentLocation);
            break;
          }
          i++;
        }
      }
    }

    if(this.currentLocation == null) {
      // Falls back to any provider, enabled or not. The first one with a fix becomes the provider
      // that onRestart uses.
      for(String currentProvider : locationManager.getAllProviders()) {

        if(currentProvider != null) {
          currentLocation = locationManager.getLastKnownLocation(currentProvider);
        }

        if(currentLocation != null) {
          provider= currentProvider;
          break;
        }
      }
    }

    if(currentLocation == null) {
      if((provider== null) || (!locationManager.isProviderEnabled(provider))) {
        showSettingsAlert();
      }
    }
  }

  public List<Ping> getPings() {
    return pings;
  }

  public void setPings(List<Ping> pings) {
    this.pings = pings;
  }

  /**
   * In the shared context the first marker opens once and sharedPingID is cleared. For example,
   * with sharedPingID "9" the first camera event opens the marker, and the next one starts
   * LoadPingIndexTask.
   */
  public void onCameraUpdated(VisibleRegion newVisibleRegion) {
    Log.d(TAG, "onCameraUpdated HIT");
    currentVisibleRegion = newVisibleRegion;

    if(isSharedPingContext()) {
      Log.d(TAG, "sharedPingContext; not reloading pings");
      mapFragment.openFirstMarker();
      sharedPingID= null;
    } else if(!isLoadingPings) {
      Log.d(TAG, "sharedPingContext; LoadingPingIndexTask...");
      new LoadPingIndexTask().execute();
    }
  }

  @Override
  public void handlePasswordResetResponse(String response) {
  }

  @Override
  public void handleUser(User user) {
  }

  /**
   * Stores the pings on the calling thread, then again on the UI thread before drawing the list.
   */
  @Override
  public void handleUserPings(final List<Ping> pings) {
    Log.d(TAG, "Handling user pings callback, with returned pings: " + pings);
    setPings(pings);

    runOnUiThread(new Runnable() {
      public void run() {
        // On the UI thread, since findLocation may show a dialog and registers a listener.
        if(currentLocation == null) {
          findLocation();
        }

        hasDisplayedAlternativePings = true;
        isLoadingPings = false;
        setPings(pings);

        drawList();
      }
    });
  }

  /**
   * The shared ping becomes the only entry in pings, and the map centres on the ping's own
   * position rather than the device. A ping with no position, or an existing fragment, leaves the
   * view unchanged.
   */
  @Override
  public void handlePing(final Ping ping) {
    runOnUiThread(new Runnable() {
      public void run() {
        Log.d(TAG, "Handling shared ping on map, with ping: " + String.valueOf(ping));
        final Location pingLocation = ping.getGeoLocation();
        List<Ping> pings = new ArrayList<Ping>();
        pings.add(ping);
        setPings(pings);

        if(pingLocation != null) {

          if (getActiveFragment() == null) {

            // If no fragment added
            if (mapFragment == null) {
              mapFragment = new SonarMapFragment();
            }
            if(wantedPingId != null) {
              mapFragment.setWantedPingId(wantedPingId);
            }
            // Add the fragment if it is not added already
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.add(R.id.fragment_container, mapFragment, MAP_TAG);
            trans.addToBackStack(MAP_TAG);

            // Commit the transaction
            trans.commit();

            mapFragment.setCurrentLocation(pingLocation);

            if (getPings().size() > 0) {
              mapFragment.setPings(getPings());
              mapFragment.addMarkersForPings();
            }

            mapFragment.setDevice(getDevice());
          }
        }

        _progressDialog.dismiss();
        _progressDialog = null;
        dismissProgressDialog();
      }
    });

    hasDisplayedAlternativePings = true;
  }

  @Override
  public void handleUserSocialAccounts(final List<SocialAccount> socialAccounts) {
  }

  /**
   * The list fragment is given the device only in replaceCurrentFragmentWithList, not here.
   */
  public void setDeviceForAll(Device device) {
    setDevice(device);

    if(mapFragment != null) {
      mapFragment.setDevice(device);
    }
  }

  public Device getDevice() {
    return _device;
  }

  public void setDevice(Device device) {
    this._device = device;
  }

  /**
   * The radio button shows as selected exactly while a player fragment is present, and the back
   * button is re-evaluated after every change.
   */
  public void onBackStackChanged(){
    Button feedPlayerButton = (Button)findViewById(R.id.feed_radio_button);
    feedPlayerButton.setSelected(getFragmentManager().findFragmentByTag(FEED_PLAYER_TAG) != null);
    shouldDisplayHomeUp();
  }

  public void shouldDisplayHomeUp(){
    //Enable Up button only if there is more than one entry in the back stack
    boolean canback = getFragmentManager().getBackStackEntryCount()>1;

    final ActionBar actionBar = getSupportActionBar();

    ImageView backButton = (ImageView)actionBar.getCustomView().findViewById(R.id.ab_back_button);

    // The back button draws a new map on top instead of popping, which adds one more back stack
    // entry each time it is pressed.
    if(!canback) {
      backButton.setVisibility(View.GONE);
    } else {
      backButton.setVisibility(View.VISIBLE);
      View backLayout = actionBar.getCustomView().findViewById(R.id.back_button_layout);

      backLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          drawMap();
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    actionMenu = menu;
    getMenuInflater().inflate(R.menu.sonar, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle sends the state change and consumes the event; other items go to the superclass.
    if(item.getItemId() == R.id.sonar_toggle) {
      new SendSonarStateChangeRequest().execute();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed(){
    // With the map on top, the activity finishes; super.onBackPressed still runs afterwards in
    // either case.
    if(MAP_TAG.equals(getActiveFragmentTag())){
      finish();
    }
    super.onBackPressed();
  }

  @Override
  public boolean onNavigateUp(){
    // Pops only when more than one entry exists, so the last fragment is never popped this way.
    boolean canback = getFragmentManager().getBackStackEntryCount()>1;

    if(canback) {
      getFragmentManager().popBackStack();
    }

    return canback;
  }

  /**
   * POP_BACK_STACK_INCLUSIVE removes the player entry and every entry above it.
   */
  @Override
  public void closePlayer() {
    getFragmentManager().popBackStack(FEED_PLAYER_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  /**
   * The round trip through long normalises the id, e.g. "007" is sent as "7". A missing or
   * non-numeric id ends in the error shown by showErrorToUser. The progress dialog shown here is
   * dismissed in handlePing or showErrorToUser.
   */
  private class LoadPingTask extends AsyncTask<Void, Void, Void> {
    protected void onPreExecute() {
      showProgressDialog(R.string.please_wait, R.string.loading_data);
    }

    protected Void doInBackground(Void... params) {
      long id;
      try {
        id = Long.parseLong(SonarMapActivity.this.sharedPingID);
      } catch(NumberFormatException e) {
        showErrorToUser(getString(R.string.sonar_error_retrieving_pings));
        return null;
      }

      // The controller may be created here on the background thread if nothing made it earlier.
      setupSonarController();
      _controller.intitiateRequestForPing(id + "");

      return null;
    }
  }

  /**
   * The login check runs off the UI thread. onPostExecute applies the result on the UI thread,
   * installing an empty Device when the user is not logged in so that getDevice stays non-null.
   */
  private class CheckUserStatusTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... arg0) {
      _createUserController = new CreateUserController(SonarMapActivity.this, null);
      return _createUserController.isLoggedIn(SonarMapActivity.this);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if(result != null && result) {
        setDeviceForAll(_createUserController.getDevice());

      } else {
        // Set an empty device
        setDeviceForAll(new Device(null));
      }
    }
  }

  /**
   * The request carries the current state (true for ON). The comments below show that ON asks to
   * disable and OFF asks to enable. The local state is flipped as the request starts and persisted in onPostExecute.
   */
  private class SendSonarStateChangeRequest extends AsyncTask<String, Void, Void> {
    @Override
    protected void onPreExecute() {
      boolean sonarOn;

      // decide whether or not we should be toggling on or off (boolean)
      sonarOn = _sonarState.equals(SonarState.ON) ? true : false;

      Log.d(TAG, "Wtf with this crap? SonarState is: " + String.valueOf(_sonarState) + " and sonarOn is: " + sonarOn);
      if(sonarOn) {
        // The analytics event is logged only when sonar is being turned off.
        setFlurryEventWithLoggedIn("Power_Button");
        // sonar is turned on, send request to turn off
        SonarMapActivity.this.showProgressDialog(R.string.please_wait, R.string.sonar_requesting_disable);
      } else {
        // sonar is turned off, send request to turn on
        SonarMapActivity.this.showProgressDialog(R.string.please_wait, R.string.sonar_requesting_enable);
      }
    }

    protected Void doInBackground(String... params) {
      if(SonarMapActivity.this._controller == null) {
        SonarMapActivity.this._controller = new SonarController(SonarMapActivity.this, SonarMapActivity.this, true);
      }

      boolean sonarOn = _sonarState == SonarState.ON ? true : false;
      String userId = Long.valueOf(SonarMapActivity.this.getDevice().getUser().getId()).toString();
      // Flipped before the request starts, whatever the server answers: the reply handler reads it.
      _sonarState = _sonarState == SonarState.ON ? SonarState.OFF : SonarState.ON;
      // !sonarOn is the state requested: starting from ON it is false, and starting from OFF it is
      // true.
      _controller.initiateRequestForSonarStateChange(userId, !sonarOn);

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Saves the flipped state as soon as the request has been sent, without waiting for the
      // server's reply.
      new StoreSonarStateTask().execute();
    }
  }

  /**
   * userPingID comes from the share URI; one that does not parse as a long is told like a failed
   * request, through showErrorToUser. Results arrive in handleUserPings.
   */
  private class LoadUserPingIndexTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected void onPreExecute() {
      isLoadingPings = true;
    }

    protected Boolean doInBackground(Void... params) {
      Log.d(TAG, "Loading User Ping Index Task HIT");
      UserController uc = new UserController(SonarMapActivity.this, SonarMapActivity.this);

      Long userID;
      try {
        userID = Long.parseLong(userPingID);
      } catch(NumberFormatException e) {
        // Not false, which would show the location error.
        showErrorToUser(getString(R.string.sonar_error_retrieving_pings));
        return true;
      }
      uc.initiateRequestForUserPings(userID);


      return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // Runs on the UI thread once the request has been sent, so the menu is rebuilt from the
      // current state.
      invalidateOptionsMenu();

      if(success == null || !success) {
        Log.d(TAG, "We hit an error on ping task!");
        showGpsError();
      }
    }

  }

  /**
   * Loads pings inside currentVisibleRegion for today. The reply arrives in handlePingResponse,
   * which clears isLoadingPings.
   */
  private class LoadPingIndexTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected void onPreExecute() {
      isLoadingPings = true;
    }

    protected Boolean doInBackground(Void... params) {
      // Get the user Sonar State
      _sonarState = SonarLocationController.getSonarState(SonarMapActivity.this);

      Calendar cal = Calendar.getInstance();
      // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7; a Wednesday sends 4.
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      if(_controller == null) {
        if(getDevice().isModelEmpty()) {
          _controller = new SonarController(SonarMapActivity.this, SonarMapActivity.this);
        } else {
          _controller = new SonarController(SonarMapActivity.this, SonarMapActivity.this, getDevice().getToken());
        }
      }

      _controller.initiateRequestForPingIndexWithBounds(currentVisibleRegion, dayOfWeek);

      return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      invalidateOptionsMenu();

      if(success == null || !success) {
        Log.d(TAG, "We hit an error on ping task!");
        showGpsError();
      }
    }

  }

  /**
   * Saves _sonarState off the UI thread so that onResume and LoadPingIndexTask read it back later.
   */
  private class StoreSonarStateTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      SonarLocationController.setSonarState(SonarMapActivity.this, _sonarState);
      return null;
    }
  }
}
