/*
 * WavesActivity shows the signed-in user's stored echoes, and optionally their connections, in one
 * list under a custom action bar with back, refresh and settings buttons. Each resume reads a
 * cached location and starts LoadStuffTask. That task builds the echo adapter from the database,
 * asks WavesController for fresh echoes and, when the connections tab exists, asks
 * WavesConnectionWebController for the connection index, then hands off to onStuffLoaded on the UI
 * thread. Later controller replies come back through the callback methods, which use runOnUiThread
 * before touching adapters or views. A logged-out device is sent to the login flow, and a
 * cancelled login finishes this screen.
 */
package com.syveto.anfomo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.syveto.anfomo.adapters.ActionBarSpinnerAdapter;
import com.syveto.anfomo.adapters.WavesConnectionsAdapter;
import com.syveto.anfomo.adapters.WavesDeleteAdapter;
import com.syveto.anfomo.adapters.WavesEchoAdapter;
import com.syveto.anfomo.controller.AnalyticsRequestController;
import com.syveto.anfomo.controller.WavesConnectionWebController;
import com.syveto.anfomo.controller.WavesController;
import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.UserConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own row click listener and as the callback for the echo controller, both delete
 * adapters and the connection web controller, so every result for this screen ends up in this one
 * class.
 */
public class WavesActivity extends FomoActivity implements AdapterView.OnItemClickListener,
        WavesController.WavesControllerCallback, WavesEchoAdapter.WavesDeleteEchoCallback,
        WavesConnectionWebController.ConnectionWebControllerCallback, WavesConnectionsAdapter.WavesDeleteConnectionsCallback {

    public static final String TAG = WavesActivity.class.getSimpleName();

    public static final String WAVES_TAB = "wavesTab";

    // Device
    private Device _device;

    /**
     * Created lazily on the first load's background step and reused after that; onActivityResult
     * updates its device only if it already exists.
     */
    private WavesController _wavesController;
    private ListView _listView;
    private View _progressBar;
    private TextView _noEchoesText;
    private ImageView _noContentImage;
    /**
     * The load in flight, if any; loadMyStuff cancels it before starting another.
     */
    private LoadStuffTask mLoadStuffTask;

    /**
     * Replaced with a new adapter on every load, so the list shows whichever instance
     * updateListView last bound.
     */
    private WavesEchoAdapter _contentAdapter;

    // Connections, set up only when shouldDisplayConnectionsTab()
    private WavesConnectionsAdapter _connectionsAdapter;
    /**
     * Created on the first load that has a connections adapter, so it exists only when the
     * connections tab is shown.
     */
    private WavesConnectionWebController _connectionWebController;
    private WavesDatabaseController _databaseController;
    /**
     * True while spinner item 1 is selected; decides which adapter updateListView binds and how
     * onItemClick treats a row.
     */
    private boolean _showConnections;

    // State
    private boolean _isLoading;

    // Current Latitude and Longitude
    private Location currentLocation;
    /**
     * Both are refreshed on every findLocation; provider is the best enabled coarse provider, or
     * null when there is none.
     */
    private LocationManager locationManager;
    private String provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.waves);

        Intent i = getIntent();
        _device = populateDeviceFromIntent(i);

        _listView = (ListView) findViewById(R.id.waves_listview);
        _progressBar = findViewById(R.id.waves_progressbar);
        _noEchoesText = (TextView) findViewById(R.id.waves_no_echo_text);
        _noContentImage = (ImageView) findViewById(R.id.no_content);

        // Starts true so refresh taps are ignored until a load completes or reports an error.
        _isLoading = true;

        final ActionBar actionBar = getSupportActionBar();

        // Disable the default and enable the custom
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.ab_centertitle);
        actionBar.setDisplayShowCustomEnabled(true);

        ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_background));
        actionBar.setBackgroundDrawable(background);

        // Get the relative layout from the ActionBar
        RelativeLayout actionBarLayout = (RelativeLayout) actionBar.getCustomView();

        // Get the center titel text and set it
        TextView title = (TextView) actionBarLayout.findViewById(R.id.actionbar_title_text);
        Typeface customFont = ((App) getApplication()).getCustomTypeface();
        title.setTypeface(customFont);
        title.setText("My Stuff");

        if (shouldDisplayConnectionsTab()) {
            // Starts empty; it is filled from the database through handleUserConnections during
            // each load.
            _connectionsAdapter = new WavesConnectionsAdapter(this, true, new ArrayList<UserConnection>(), this);
            _databaseController = new WavesDatabaseController(this);
            // The spinner takes the title's place: item 0 lists the echoes, item 1 the connections.
            // EchoController's WAVES_TAB names "content" and "pass" are both echoes, the item it
            // starts on.
            title.setVisibility(View.GONE);
            Spinner spinner = (Spinner) actionBarLayout.findViewById(R.id.actionbar_spinner);
            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(new ActionBarSpinnerAdapter(this, ActionBarSpinnerAdapter.ActionBarForActivity.WAVES));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Any position other than 1, including item 0, shows the echoes; the list is
                    // then re-bound to the chosen adapter.
                    _showConnections = position == 1;
                    updateListView();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Back button returns to the map
        View backButtonLayout = actionBar.getCustomView().findViewById(R.id.back_button_layout);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(WavesActivity.this, SonarMapActivity.class);
                String deviceJson = _device.toJson().toString();
                i.putExtra("com.syveto.anfomo.model.device", deviceJson);
                // CLEAR_TOP goes back to a map activity already in the stack, closing this screen
                // and anything above it, and hands over the current device as JSON.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

        });

        // Refresh Button
        ImageView refreshIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.menu_icon_1);
        refreshIcon.setImageResource(R.drawable.ic_action_refresh);
        View refreshIconLayout = actionBar.getCustomView().findViewById(R.id.menu_icon_1_layout);
        refreshIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Taps during a load do nothing, so repeated taps never cancel and restart the
                // running task.
                if (!_isLoading)
                    loadMyStuff();

            }
        });

        // Settings Button
        ImageView MyStuffSettingsIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.menu_icon_2);
        MyStuffSettingsIcon.setImageResource(R.drawable.settings_ab_icon);
        View MyStuffSettingsIconLayout = actionBar.getCustomView().findViewById(R.id.menu_icon_2_layout);
        MyStuffSettingsIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A logged-out device gets the login flow instead of settings; its outcome arrives
                // in onActivityResult.
                if (_device.isLoggedIn()) {
                    // Navigate to My Stuff > Settings

                    Intent i = new Intent(WavesActivity.this, AccountDetailActivity.class);
                    String deviceJson = _device.toJson().toString();
                    i.putExtra("com.syveto.anfomo.model.device", deviceJson);
                    startActivity(i);
                } else {
                    loginAction();
                }

            }
        });

        _listView.setOnItemClickListener(this);
        // Multi-choice modal mode lets the bound adapter drive the contextual action mode for
        // selecting and deleting rows; updateListView re-attaches the listener of whichever
        // adapter it binds.
        _listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        _listView.setMultiChoiceModeListener(_contentAdapter);

        FlurryAgent.logEvent("Waves_Inspect");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            // Backing out of the login finished this screen in onActivityResult.
            return;
        }

        // Runs on every resume, so the location and the list are refreshed after returning from
        // any other screen, including login and location settings.
        findLocation();
        loadMyStuff();
    }

    /**
     * Fills currentLocation from cached fixes only and never requests new updates. It tries the
     * best enabled coarse provider, then rereads that provider up to 20 times, then tries each
     * provider in turn, stopping at the first non-null fix. If every step fails and the best
     * provider is missing or disabled, it offers the location settings.
     */
    private void findLocation() {
        Log.d(TAG, "finding location...");
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // Create a default location criteria
        Criteria criteria = new Criteria();
        // Coarse accuracy lets network-based providers qualify, not only satellite ones.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        List<String> providers = null;

        // Get a location provider
        provider = locationManager.getBestProvider(criteria, true);

        // Check if we found one
        if (provider != null) {

            // Get the last location
            currentLocation = locationManager.getLastKnownLocation(provider);

        } else {
            currentLocation = null;

        }

        // Validate the location
        if (currentLocation == null) {
            // The best provider is looked up again and its cached fix reread up to 20 times,
            // leaving the loop at the first non-null result.
            String bestProvider = locationManager.getBestProvider(criteria, true);

            if (bestProvider != null) {
                for (int i = 0; i < 20; i++) {
                    currentLocation = locationManager.getLastKnownLocation(bestProvider);
                    Log.i(TAG, "Location was null; checking inside loop " + i + " and _location is now: " + currentLocation);
                    if (currentLocation != null) {
                        Log.i(TAG, "Location is: " + currentLocation);
                        break;
                    }
                }

            }

        }

        // Validate the location
        if (currentLocation == null) {
            // Use any available provider
            providers = locationManager.getAllProviders();

            // This loop variable shadows the provider field, so after the loop the field still
            // holds the best provider for the check below.
            for (String provider : providers) {
                if (provider != null) {
                    currentLocation = locationManager.getLastKnownLocation(provider);

                }

                if (currentLocation != null) {
                    break;
                }
            }

        }

        // Display settings dialog if no provider
        if (currentLocation == null && (provider == null || !locationManager.isProviderEnabled(provider))) {
            showSettingsAlert();
        }

    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Settings opens the system location screen; coming back from it triggers onResume, which runs
     * findLocation again.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.location_unavailable));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.location_settings_message));

        // On pressing Settings button
        alertDialog.setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enableLocationSettings();
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    // Processes returning from the login screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult");

        switch (requestCode) {
        // Only the login request code is handled; results for any other code are ignored.
        case LOGIN_WORKFLOW_FROM_ANYWHERE_BUT_LANDING_CODE:
            if (resultCode == Activity.RESULT_OK) {
                // The login result carries the updated device, which replaces the current one
                // before the reload so the load uses the new token.
                _device = populateDeviceFromIntent(data);

                Log.d(TAG, "The device is now: " + _device + " and our waves controller is: " + _wavesController);
                if (_wavesController != null)
                    _wavesController.setDevice(_device);

                loadMyStuff();
            } else {
                // My Stuff needs a login, so backing out of it leaves this screen too, instead of
                // the resume opening the login again.
                finish();
            }
            break;

        }

    }

    /**
     * Starts the login flow tagged as coming from anywhere but the landing screen;
     * onActivityResult gets the outcome under the same request code.
     */
    private void loginAction() {
        Intent i = new Intent(WavesActivity.this, AccountNotLoggedActivity.class);
        i.putExtra(SignUpFrom.getFlag(), SignUpFrom.ANYWHERE_BUT_LANDING.getValue());
        startActivityForResult(i, LOGIN_WORKFLOW_FROM_ANYWHERE_BUT_LANDING_CODE);
    }

    /**
     * Binds the adapter for the selected tab to the list and to its action-mode listener, then
     * swaps the list for the no-content image when that adapter is empty. Returns false without
     * touching any view when that adapter doesn't exist yet, for example the echo adapter before
     * the first load builds it.
     */
    public boolean updateListView() {
        boolean contentUpdated = false;
        // Both adapters share the WavesDeleteAdapter type, which also serves as the multi-choice
        // listener.
        WavesDeleteAdapter adapter = _showConnections ? _connectionsAdapter : _contentAdapter;

        if (adapter != null) {

            _listView.setAdapter(adapter);
            _listView.setMultiChoiceModeListener(adapter);
            if (adapter.getCount() == 0) {
                _listView.setVisibility(View.INVISIBLE);
                _noContentImage.setVisibility(View.VISIBLE);
            } else {
                _listView.setVisibility(View.VISIBLE);
                _noContentImage.setVisibility(View.INVISIBLE);
            }
            contentUpdated = true;
        }

        return contentUpdated;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // On the connections tab every row opens that connection's details, passed as JSON.
        if (_showConnections) {
            Intent i = new Intent(this, UserConnectionActivity.class);
            i.putExtra(UserConnection.USER_CONNECTION_FLAG, ((UserConnection) _connectionsAdapter.getItem(position)).toJson().toString());
            startActivity(i);
            return;
        }
        // Echo rows go by attachment type: websites open in WebViewActivity, images in one of two
        // image viewers, and anything else in the echo detail screen.
        Echo echo = (Echo) _contentAdapter.getItem(position);

        if (echo.getPing().attachmentTypeIsWebsite()) {
            Log.d(TAG, "attachment type is website");
            Intent i = new Intent(this, WebViewActivity.class);
            String web_url = echo.getUrlForAttachment();
            i.putExtra("com.syveto.anfomo.model.echo", echo.toJson().toString());
            i.putExtra(WebViewActivity.getFlagForWebURL(), web_url);
            startActivity(i);

        } else if (echo.getPing().attachmentTypeIsImage()) {

            // Image views are reported for analytics, keyed by the echo id as a string, before the
            // viewer opens.
            AnalyticsRequestController arc = new AnalyticsRequestController(this, _device.getToken());
            arc.initiateRequestForWaveContent(String.valueOf(echo.getId()));

            // URLs with this prefix go to the S3 image viewer; any other image URL goes to the
            // plain image viewer.
            if (echo.getUrlForAttachment().startsWith("http://link4.me/")) {
                Log.d(TAG, "attachment type is s3 image");
                Intent i = new Intent(this, S3ImageViewActivity.class);
                i.putExtra("com.syveto.anfomo.model.echo", echo.toJson().toString());
                i.putExtra(WebViewActivity.getFlagForWebURL(), echo.getUrlForAttachment());
                startActivity(i);

            } else {
                Log.d(TAG, "attachment type is regular image");
                Intent i = new Intent(this, ImageViewActivity.class);
                i.putExtra("com.syveto.anfomo.model.echo", echo.toJson().toString());
                i.putExtra(WebViewActivity.getFlagForWebURL(), echo.getUrlForAttachment());
                startActivity(i);

            }

        } else {
            Intent i = new Intent(this, EchoDetailActivity.class);

            // The distance is recalculated only when findLocation found a fix; otherwise the echo
            // is passed on as it is.
            if (currentLocation != null) {
                echo.getPing().calculateDistanceFromCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            i.putExtra("com.syveto.anfomo.model.echo", echo.toJson().toString());
            i.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
            // Tells the detail screen it was opened from the content list.
            i.putExtra(FomoActivity.EchoDetailFrom.getFlag(), FomoActivity.EchoDetailFrom.CONTENT.getValue());
            startActivity(i);
        }

    }

    //
    // WavesControllerCallback
    //

    @Override
    public void showErrorToUser(final String errorMessage) {
        // The controller can call this from a background thread, so the work hops to the UI
        // thread; clearing the loading flag lets refresh work again before the error is shown.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _isLoading = false;
                invalidateOptionsMenu();
                dismissProgressDialog();

                showErrorDialog(R.string.error, errorMessage);
            }
        });

    }

    @Override
    public void notifyOfEchoWebRequestComplete() {
        // The echoes are swapped on the UI thread together with the notify and the list update, so
        // no layout sees the new echoes before the adapter's notify.
        refreshCurrentAdapter();
    }

    /**
     * Refreshes the echo adapter from the controller's active echoes, then re-binds the list for
     * whichever tab is selected.
     */
    private void refreshCurrentAdapter() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _isLoading = false;
                invalidateOptionsMenu();

                // Reading the active echoes again here makes deletions and server results appear
                // in the list.
                _contentAdapter.setEchoes(_wavesController.getEchoesForType(WavesController.EchoType.ACTIVE_ECHOES));
                _contentAdapter.notifyDataSetChanged();
                updateListView();

            }
        });

    }

    // WavesDeleteEchoCallback

    @Override
    public void deleteTheseEchoes(final List<Echo> echoes) {
        // Removal runs off the UI thread. Each server reply refreshes the list through
        // notifyOfEchoWebRequestComplete.
        Thread t = new Thread() {

            @Override
            public void run() {
                // Blocking controller work stays on this thread; the UI is updated only through
                // the callbacks.
                _wavesController.removeEchoes(echoes);
            }

        };

        t.start();

    }

    // ConnectionWebControllerCallback: the index, or the one connection an update or delete returns

    @Override
    public void handleUserConnections(List<UserConnection> connections) {
        _databaseController.processConnectionsForInsertUpdateOrDelete(connections);
        final List<UserConnection> stored = _databaseController.getAllConnections();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _connectionsAdapter.setConnections(stored);
                _connectionsAdapter.notifyDataSetChanged();
                if (_showConnections) {
                    updateListView();
                }
            }
        });
    }

    // WavesDeleteConnectionsCallback

    @Override
    public void deleteTheseConnections(List<UserConnection> connections) {
        // The server's reply is handled like any other through handleUserConnections, which
        // updates the store and the list.
        _connectionWebController.initiateRequestForDeleteConnections(connections);
    }

    @Override
    public void updateConnection(UserConnection connection) {
        _connectionWebController.initiateRequestForUpdateConnection(connection);
    }

    /**
     * Runs on the UI thread from onPostExecute: hides the progress bar, ends loading, binds the
     * newly built echo adapter and sends a logged-out device to login.
     */
    public void onStuffLoaded() {
        _progressBar.setVisibility(View.INVISIBLE);
        _isLoading = false;
        updateListView();

        invalidateOptionsMenu();

        if (!_device.isLoggedIn()) {
            loginAction();
        }
    }

    private void loadMyStuff() {
        // A cancelled task skips onPostExecute, so only the newest load reaches onStuffLoaded.
        if (mLoadStuffTask != null && !(mLoadStuffTask.isCancelled())) {
            mLoadStuffTask.cancel(true);

        }

        // Only a logged-in device loads; the list and empty text stay hidden behind the progress
        // bar until onStuffLoaded. A logged-out device goes straight to login.
        if (_device.isLoggedIn()) {
            _listView.setVisibility(View.INVISIBLE);
            _noEchoesText.setVisibility(View.INVISIBLE);
            _progressBar.setVisibility(View.VISIBLE);
            _isLoading = true;

            invalidateOptionsMenu();
            mLoadStuffTask = new LoadStuffTask();
            mLoadStuffTask.execute();
        } else {
            loginAction();
        }
    }

    /**
     * Does the database read and starts the web requests off the UI thread, then calls
     * onStuffLoaded when done; web replies arrive later through the controller callbacks.
     */
    private class LoadStuffTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "Loading My Stuff");
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (_wavesController == null) {
                // This activity serves as both context and callback; the controller is created
                // once and kept across loads.
                _wavesController = new WavesController(WavesActivity.this, WavesActivity.this, _device);
            }

            // Stored data is read first, so the adapter built next shows saved echoes before any
            // web reply arrives.
            _wavesController.readAllValuesFromDatabase();

            // Create the adapter
            _contentAdapter = new WavesEchoAdapter(WavesActivity.this, _wavesController.getEchoesForType(WavesController.EchoType.ACTIVE_ECHOES), WavesActivity.this);

            // The reply comes back through notifyOfEchoWebRequestComplete or showErrorToUser.
            _wavesController.initiateWebRequestForEchoes(WavesActivity.this);

            // Connections are loaded only when the tab exists, since the connections adapter is
            // created only in that case.
            if (_connectionsAdapter != null) {
                if (_connectionWebController == null) {
                    _connectionWebController = new WavesConnectionWebController(WavesActivity.this, _device.getToken(), WavesActivity.this);
                }
                // An empty list shows the stored connections until the server's arrive.
                handleUserConnections(new ArrayList<UserConnection>());
                _connectionWebController.initiateRequestForConnectionIndex();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "My Stuff loaded");

            onStuffLoaded();
        }

    }

}
