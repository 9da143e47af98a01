/*
 * Drives the claim ("echo") panel of a ping detail screen: it works out which state applies to the
 * current ping, shows a one-tier button layout or a two-tier title and message layout for that
 * state, and reacts to taps. Setting a ping starts a background database lookup; if no echo is
 * stored yet, the ping's echo limit, time window, pending-arrival marker and distance are checked
 * in that order on the UI thread. A tap in the ready state sends the echo request on a worker
 * thread; a successful response is stored, the waves screen opens and the panel animates to the
 * sent state. A tap when out of range registers a location proximity alert and a
 * shared-preferences marker so the claim can happen on arrival, and a tap while pending removes
 * both.
 */
package com.syveto.anfomo.controller;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.syveto.anfomo.AccountNotLoggedActivity;
import com.syveto.anfomo.EchoUponArrivalActivity;
import com.syveto.anfomo.FomoActivity;
import com.syveto.anfomo.R;
import com.syveto.anfomo.WavesActivity;
import com.syveto.anfomo.controller.database.WavesDatabaseController;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.Echo;
import com.syveto.anfomo.model.Ping;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.knuckleheads.khtoolbox.foundation.KHMath;
import net.knuckleheads.khtoolbox.foundation.KHTime;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the click listener for the panel. The host activity must be a FomoActivity, because onClick
 * and the web controller cast it, and it must already hold every ping_detail view that the
 * constructor looks up.
 */
public class EchoController implements
        View.OnClickListener {
    private static final String TAG = EchoController.class.getSimpleName();
    /**
     * Milliseconds for the text fade-in and the spinner slide in the sent state. The right
     * spinner's fade-out uses 1200 - 240 = 960 ms, so it is gone before the slide ends.
     */
    private static final long ANIMATION_TIME = 1200;
    /**
     * Preferences file for the pending echo-on-arrival markers. It is read by
     * isSetForEchoUponArrival and written by storePingAsPendingEchoOnArrival and
     * removeProximityAlertForPing.
     */
    private static final String ECHO_SHARED_PREFS = "com.syveto.anfomo.model.Echo";
    /**
     * Marker key prefix. A ping with id 42 is stored under "EUAPingID_42".
     */
    private static final String PING_SHARED_KEY_PRE = "EUAPingID_";

    private View _oneTierLayout;
    private View _twoTierLayout;
    private ImageView _leftClaimSpinner;
    private ImageView _rightClaimSpinner;
    private View _oneTierButtonBackground;
    private TextView _oneTierText;
    private ProgressBar _oneTierProgressBar;
    private TextView _twoTierTitleText;
    private TextView _twoTierMessageText;
    private EchoControllerCallback _callback;
    /**
     * Never null once the constructor has run, because setEchoState maps null to UNKNOWN. Both
     * updateViews and onClick branch on this value.
     */
    private EchoState _echoState;
    private Activity _activity;
    private Device _device;
    /**
     * Null until setPingAndUpdateEchoState is called. While it is null, updateViews changes
     * nothing.
     */
    private Ping _ping;
    /**
     * Created on the first echo request and reused for later ones.
     */
    private EchoWebController _echoWebController;
    /**
     * Created inside checkDbForEcho's background thread. handleStringResponse writes the new echo
     * through this instance, so a ping has to go through that lookup before an echo can be stored.
     */
    private WavesDatabaseController _wavesDatabaseController;

    /**
     * The states the panel can show. Only ECHO_READY, ECHO_NOT_WITHIN_GEO_RANGE and
     * ECHO_PENDING_ARRIVAL respond to taps. ECHOING and ECHO_SENT are set by the request flow, not
     * by determineStateOfEcho.
     */
    public enum EchoState {
        UNKNOWN,
        ECHO_NOT_WITHIN_TIME_RANGE,
        ECHO_MAX_REACHED,
        ECHO_NOT_WITHIN_GEO_RANGE,
        ECHO_READY,
        ECHOING,
        ECHO_SENT,
        ALREADY_IN_WAVES,
        ECHO_PENDING_ARRIVAL
    }

    /**
     * Supplied by the host. getLocation feeds the distance check, and a null location counts as
     * out of range. showErrorToUser receives the messages from failed echo requests.
     */
    public interface EchoControllerCallback {
        public android.location.Location getLocation();
        public void showErrorToUser(String message);
    }

    /**
     * Caches the views from the activity's current layout, so the content view must be set before
     * construction. Then it starts both spinner animations and sets the UNKNOWN state. No ping is
     * set yet, so that last step changes no views.
     */
    public EchoController(Activity activity, EchoControllerCallback callback, Device dev) {
        _activity = activity;
        _callback = callback;
        _device = dev;

        _twoTierLayout = _activity.findViewById(R.id.ping_detail_two_tier_layout);
        _twoTierTitleText = (TextView) _activity.findViewById(R.id.ping_detail_echo_top_text);
        _twoTierMessageText = (TextView) _activity.findViewById(R.id.ping_detail_echo_bottom_text);

        _oneTierLayout = _activity.findViewById(R.id.ping_detail_one_tier_layout);
        _oneTierText = (TextView) _activity.findViewById(R.id.ping_detail_one_tier_text);
        _oneTierProgressBar = (ProgressBar) _activity.findViewById(R.id.ping_detail_progress_bar);
        _oneTierButtonBackground = _activity.findViewById(R.id.ping_detail_one_tier_button);

        int animationDrawableID = R.drawable.spinner_animation_blue;
        _leftClaimSpinner = (ImageView) _activity.findViewById(R.id.ping_detail_left_spinner);
        _leftClaimSpinner.setImageResource(animationDrawableID);
        // Starting the frame animation is posted to the view's queue, so it runs after this setup
        // finishes. The null check skips the case where no drawable is present.
        _leftClaimSpinner.post(new Runnable() {
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) _leftClaimSpinner.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
        });
        int animationDrawableID_2 = R.drawable.spinner_animation_blue;
        _rightClaimSpinner = (ImageView) _activity.findViewById(R.id.ping_detail_right_spinner);
        _rightClaimSpinner.setImageResource(animationDrawableID_2);
        _rightClaimSpinner.post(new Runnable() {
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) _rightClaimSpinner.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
        });

        setEchoStateAndUpdateViews(EchoState.UNKNOWN);
    }

    /**
     * Replaces the device used for login checks, the request token and the intent extras. It does
     * not re-evaluate the echo state.
     */
    public void setDevice(Device aDevice) {
        _device = aDevice;
    }

    public final void setEchoStateAndUpdateViews(EchoState echoState) {
        Log.d(TAG, "EchoController setEchoStateAndUpdateViews");
        setEchoState(echoState);
        updateViews();
    }

    public final void setEchoState(EchoState echoState) {
        Log.d(TAG, "EchoController setEchoState");
        // Stores the state only. Callers that need the screen redrawn use
        // setEchoStateAndUpdateViews.
        _echoState = echoState == null ? EchoState.UNKNOWN : echoState;
        Log.d(TAG, "EchoState: " + _echoState);
    }

    /**
     * A null ping is replaced by an empty Ping(null) and shown as UNKNOWN, which hides both
     * layouts. For a real ping, the state is settled later, through checkDbForEcho's background
     * lookup.
     */
    public void setPingAndUpdateEchoState(Ping aPing) {
        if (aPing == null) {
            _ping = new Ping(null);
            setEchoStateAndUpdateViews(EchoState.UNKNOWN);
        } else {
            _ping = aPing;
            checkDbForEcho();
        }
    }

    /**
     * True when any value is stored under the prefix plus the ping id. The stored JSON itself is
     * not examined. It reads the same preferences file that storePingAsPendingEchoOnArrival
     * writes.
     */
    private boolean isSetForEchoUponArrival() {
        SharedPreferences sharedPrefs = _activity.getBaseContext().getSharedPreferences(ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
        String echoOnArrivalPingKey = PING_SHARED_KEY_PRE + _ping.getId();
        String isSet = sharedPrefs.getString(echoOnArrivalPingKey, null);

        return isSet != null;
    }

    /**
     * The database query runs on a new thread. Its result is applied through runOnUiThread,
     * because every state change touches views. Each call creates a new thread and a new database
     * controller, replacing the field.
     */
    private void checkDbForEcho() {
        Log.d(TAG, "EchoController checkDbForEcho");
        Thread thread = new Thread() {
            public void run() {
                _wavesDatabaseController = new WavesDatabaseController(_activity);
                final boolean isInDb = _wavesDatabaseController.doesEchoAlreadyExistForPing(_ping.getId());
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isInDb) {
                            setEchoStateAndUpdateViews(EchoState.ALREADY_IN_WAVES);
                        } else {
                            determineStateOfEcho();
                        }
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * The first failing check decides the state. For example, a ping at its echo limit and outside
     * its time window shows ECHO_MAX_REACHED. The pending-arrival check comes before the distance
     * check, so a ping with an arrival alert shows as pending while the user is still out of
     * range.
     */
    private void determineStateOfEcho() {
        Log.d(TAG, "EchoController determineStateOfEcho");
        if (!_ping.canEchoThisPing()) {
            setEchoStateAndUpdateViews(EchoState.ECHO_MAX_REACHED);
        } else if (!isWithinTimeRange()) {
            Log.d(TAG, "setting echoState to not within time range");
            setEchoStateAndUpdateViews(EchoState.ECHO_NOT_WITHIN_TIME_RANGE);
        } else if (isSetForEchoUponArrival()) {
            setEchoStateAndUpdateViews(EchoState.ECHO_PENDING_ARRIVAL);
        } else if (!isWithinGeographicRange()) {
            setEchoStateAndUpdateViews(EchoState.ECHO_NOT_WITHIN_GEO_RANGE);
        } else {
            setEchoStateAndUpdateViews(EchoState.ECHO_READY);
        }
    }

    /**
     * Returns false when the callback has no location, which leads to ECHO_NOT_WITHIN_GEO_RANGE.
     * The distance worked out from both coordinates is only logged. The decision compares the
     * ping's own meters-from-location value with its range, and equal values pass: 150 against a
     * range of 200 passes, 250 fails.
     */
    private boolean isWithinGeographicRange() {
        boolean rval = false;

        android.location.Location myLoc = _callback.getLocation();
        if (myLoc != null) {
            double distance = KHMath.distanceBetweenPoints(_ping.getLatitude(), _ping.getLongitude(), myLoc.getLatitude(), myLoc.getLongitude());
            Log.d(TAG, "The calculated EC distance is: " + distance + " and the pings calculated distance is: " + _ping.getDistanceFromLocation() + " as meters: " + _ping.getMetersFromLocation());
            rval = _ping.getMetersFromLocation() <= _ping.getRange();
        }

        return rval;
    }

    /**
     * Starts out allowed. The check only restricts when both the start and the end convert to
     * non-zero Dates. If either bound is missing, the ping is inside the time range.
     */
    private boolean isWithinTimeRange() {
        boolean rval = true;

        Date startDateToUse = null;
        Date endDateToUse = null;

        Log.d(TAG, "at start of isWithinTimeRange, the pings raw start: " + _ping.getTimeOfDayStart() + " and raw end: " + _ping.getTimeOfDayEnd());
        if (_ping != null && _ping.getTimeOfDayStart() != null) {
            // The ping's time-of-day values are converted to Dates by KHTime before they are
            // compared with the current clock.
            startDateToUse = KHTime.todayAtGMTTime(_ping.getTimeOfDayStart());
        }

        if (_ping != null && _ping.getTimeOfDayEnd() != null) {
            endDateToUse = KHTime.todayAtGMTTime(_ping.getTimeOfDayEnd());
        }

        Log.d(TAG, "at isWithinTimeRange, the pings coerced start: " + startDateToUse + " and coerced end: " + endDateToUse);
        // A Date of zero milliseconds counts the same as a missing bound.
        if (startDateToUse != null && startDateToUse.getTime() != 0
                && endDateToUse != null && endDateToUse.getTime() != 0) {
            long currentTime = System.currentTimeMillis();
            // Both bounds are inclusive: a current time equal to the start or the end passes.
            if (startDateToUse.getTime() > currentTime || endDateToUse.getTime() < currentTime) {
                rval = false;
            }
        }

        return rval;
    }

    /**
     * Does nothing while no ping is set. Each branch ends in either setTwoTierLayout, which dims
     * the spinners, or prepareOneTierLayout, which restores them, so only one layout is visible at
     * a time.
     */
    public final void updateViews() {
        if (_ping != null) {
            Log.d(TAG, "EchoController updateViews: ping type " + _ping.getPingType().toString());

            if (_echoState == EchoState.ECHO_NOT_WITHIN_TIME_RANGE) {
                setTwoTierLayout(R.string.echo_not_within_range_title, R.string.echo_not_within_range_message);
            } else if (_echoState == EchoState.ECHO_READY) {
                prepareOneTierLayout();
                // For a follow ping in the ready state, the button and its text are hidden.
                if (_ping.isFollowPing()) {
                    _oneTierButtonBackground.setVisibility(View.INVISIBLE);
                    _oneTierText.setVisibility(View.INVISIBLE);
                } else {
                    _oneTierButtonBackground.setVisibility(View.VISIBLE);
                    _oneTierText.setText(R.string.claim);
                    if (_ping.getPingType().isConnection()) {
                        _oneTierText.setText(R.string.claim);
                    } else if (_ping.getPingType().isTicket()) {
                        _oneTierText.setText(R.string.claim);
                    } else if (_ping.getPingType().isCoupon()) {
                        // Coupons read "enter to win". Every other type keeps the claim text set
                        // above.
                        _oneTierText.setText(R.string.enter_to_win);
                    }
                    _oneTierText.setVisibility(View.VISIBLE);
                    _oneTierProgressBar.setVisibility(View.INVISIBLE);
                }
            } else if (_echoState == EchoState.ECHO_MAX_REACHED) {
                if (_ping.getPingType().isCoupon()) {
                    setTwoTierLayout(R.string.echo_max_reached_title, R.string.echo_max_reached_coupon);
                } else {
                    setTwoTierLayout(R.string.echo_max_reached_title, R.string.echo_max_reached_message);
                }
            } else if (_echoState == EchoState.ECHO_NOT_WITHIN_GEO_RANGE) {
                prepareOneTierLayout();

                // As in the ready state, a follow ping hides the button and its text.
                if (_ping.isFollowPing()) {
                    _oneTierButtonBackground.setVisibility(View.INVISIBLE);
                    _oneTierText.setVisibility(View.INVISIBLE);
                } else {
                    if (_ping.getPingType().isConnection()) {
                        prepareOneTierLayout();
                        _oneTierButtonBackground.setVisibility(View.VISIBLE);
                        _oneTierText.setText(R.string.claim_upon_arrival);
                    } else if (_ping.getPingType().isTicket()) {
                        prepareOneTierLayout();
                        _oneTierButtonBackground.setVisibility(View.VISIBLE);
                        _oneTierText.setText(R.string.claim_upon_arrival);
                    } else if (_ping.getPingType().isCoupon()) {
                        prepareOneTierLayout();
                        _oneTierButtonBackground.setVisibility(View.VISIBLE);
                        _oneTierText.setText(R.string.enter_to_win_upon_arrival);
                    } else {
                        // Any ping type other than connection, ticket or coupon gets the generic
                        // arrival prompt.
                        _oneTierButtonBackground.setVisibility(View.VISIBLE);
                        _oneTierText.setText(R.string.echo_arrival_prompt);
                    }
                    // Shown only here, so follow pings keep the text hidden, as when ready.
                    _oneTierText.setVisibility(View.VISIBLE);
                }

                // The progress bar is hidden for follow and non-follow pings alike.
                _oneTierProgressBar.setVisibility(View.INVISIBLE);
            } else if (_echoState == EchoState.ECHOING) {
                // While the request is in flight, only the progress bar shows. onClick sets this
                // state before the request thread starts.
                prepareOneTierLayout();

                _oneTierButtonBackground.setVisibility(View.INVISIBLE);
                _oneTierText.setVisibility(View.INVISIBLE);
                _oneTierProgressBar.setVisibility(View.VISIBLE);
            } else if (_echoState == EchoState.ECHO_SENT) {
                // The right spinner's left edge is read from the laid-out view, so the slide
                // distance depends on the current layout. The fade-out listener sets the right
                // spinner INVISIBLE once the fade completes, so it stays hidden afterwards.
                prepareOneTierLayout();

                _oneTierButtonBackground.setVisibility(View.INVISIBLE);
                _oneTierProgressBar.setVisibility(View.INVISIBLE);
                _oneTierText.setText(R.string.echo_echo_sent);
                _oneTierText.setVisibility(View.VISIBLE);

                //animate the claim button; fade out right spinner, move left spinner to right, fade in text field.
                Animation fadeInAnimation = AnimationUtils.loadAnimation(_activity, R.anim.fade_in);
                fadeInAnimation.setDuration(ANIMATION_TIME);

                Animation fadeOutAnimation = AnimationUtils.loadAnimation(_activity, R.anim.fade_out);
                fadeOutAnimation.setDuration(ANIMATION_TIME - 240);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        _rightClaimSpinner.setVisibility(View.INVISIBLE);
                    }
                });

                // Slides the left spinner from no offset to a translationX equal to the right
                // spinner's left coordinate. With that coordinate at 300 px, the spinner moves 300
                // px right over 1200 ms.
                ObjectAnimator moveLeftToRight = ObjectAnimator.ofFloat(_leftClaimSpinner, "translationX", 0f, _rightClaimSpinner.getLeft());
                moveLeftToRight.setDuration(ANIMATION_TIME);

                // setAnimation only attaches these view animations, so they begin when the views
                // next draw. The ObjectAnimator below starts immediately.
                _oneTierText.setAnimation(fadeInAnimation);
                _rightClaimSpinner.setAnimation(fadeOutAnimation);
                moveLeftToRight.start();
            } else if (_echoState == EchoState.ALREADY_IN_WAVES) {
                if (_ping.getPingType().isCoupon()) {
                    setTwoTierLayout(R.string.echo_already_in_waves_coupon, R.string.echo_already_in_waves_coupon_message);
                } else {
                    setTwoTierLayout(R.string.echo_already_in_waves_title, R.string.echo_already_in_waves_message);
                }
            } else if (_echoState == EchoState.ECHO_PENDING_ARRIVAL) {
                // The coupon check runs last, so it overrides the follow texts. A follow ping that
                // is also a coupon shows the echo title with the coupon message.
                int titleStringID = R.string.echo_on_arrival_confirmation_title;
                int messageStringID = R.string.echo_on_arrival_confirmation_message;

                if (_ping.isFollowPing()) {
                    titleStringID = R.string.follow_on_arrival_confirmation_title;
                    messageStringID = R.string.follow_on_arrival_confirmation_message;
                }

                if (_ping.getPingType().isCoupon()) {
                    titleStringID = R.string.echo_on_arrival_confirmation_title;
                    messageStringID = R.string.coupon_arrival_confirmation_message;
                }

                setTwoTierLayout(titleStringID, messageStringID);
            } else { //This is the UNKNOWN State; this isn't really something that gets displayed to the user.  Remove both layouts and the spinners.
                _oneTierLayout.setVisibility(View.INVISIBLE);
                _twoTierLayout.setVisibility(View.INVISIBLE);
                _leftClaimSpinner.setAlpha(1f);
                _rightClaimSpinner.setAlpha(1f);
            }
        }
    }

    /**
     * Shows the one-tier layout, hides the two-tier one and restores full spinner opacity. Callers
     * then set the button, text and progress bar visibility for their state.
     */
    private void prepareOneTierLayout() {
        _oneTierLayout.setVisibility(View.VISIBLE);
        _twoTierLayout.setVisibility(View.INVISIBLE);
        _leftClaimSpinner.setAlpha(1f);
        _rightClaimSpinner.setAlpha(1f);
    }

    /**
     * Fills and shows the title and message and hides the one-tier layout. The spinners are dimmed
     * to half opacity for these non-actionable states.
     */
    private void setTwoTierLayout(int titleTextResource, int messageTextResource) {
        _twoTierLayout.setVisibility(View.VISIBLE);
        _twoTierTitleText.setVisibility(View.VISIBLE);
        _twoTierTitleText.setText(titleTextResource);
        _twoTierMessageText.setVisibility(View.VISIBLE);
        _twoTierMessageText.setText(messageTextResource);

        _oneTierLayout.setVisibility(View.INVISIBLE);
        _leftClaimSpinner.setAlpha(.5f);
        _rightClaimSpinner.setAlpha(.5f);
    }

    /**
     * Only three states respond; taps in any other state are ignored. The ready state also
     * requires the tap to come from the view with id ping_detail_echo_back, while the two arrival
     * states accept a tap from any view this listener is attached to. A user who is not logged in
     * is sent to the login screen for a result, and the state is left unchanged.
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "EchoController onClick");
        if (_echoState == EchoState.ECHO_READY && v.getId() == R.id.ping_detail_echo_back) {
            if (_device.isLoggedIn()) {
                // When the activity reports untrusted locations, no request is sent. A dialog
                // offers to open the developer settings instead.
                if (((FomoActivity) _activity).locationsShouldNotBeTrusted()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
                    alert.setTitle(R.string.mock_locations_alert_title);
                    alert.setMessage(R.string.mock_locations_alert_message);
                    alert.setPositiveButton(R.string.mock_locations_alert_settings_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            _activity.startActivity(intent);
                        }
                    });

                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    // ECHOING is set before the request thread starts. This shows the progress
                    // bar, and any further tap finds a non-ready state and is ignored.
                    setEchoStateAndUpdateViews(EchoState.ECHOING);
                    initiateEchoRequest();
                }
            } else {
                Intent accountIntent = new Intent(_activity, AccountNotLoggedActivity.class);
                accountIntent.putExtra(FomoActivity.SignUpFrom.getFlag(), FomoActivity.SignUpFrom.ANYWHERE_BUT_LANDING.getValue());
                _activity.startActivityForResult(accountIntent, FomoActivity.LOGIN_WORKFLOW_FROM_ANYWHERE_BUT_LANDING_CODE);
            }
        } else if (_echoState == EchoState.ECHO_PENDING_ARRIVAL) {
            // Removes the alert and its marker, resets the state without redrawing, then re-runs
            // the checks directly without a database lookup. With the marker gone, the result
            // cannot be ECHO_PENDING_ARRIVAL again.
            removeProximityAlertForPing(_ping);
            setEchoState(EchoState.UNKNOWN);
            determineStateOfEcho();
        } else if (_echoState == EchoState.ECHO_NOT_WITHIN_GEO_RANGE) {
            Log.d(TAG, "Setup echo upon arrival here");
            if (_device.isLoggedIn()) {
                // The alert is added, and its marker written, before the pending state is shown.
                addProximityAlertForPing(_ping);
                setEchoStateAndUpdateViews(EchoState.ECHO_PENDING_ARRIVAL);
            } else {
                Intent accountIntent = new Intent(_activity, AccountNotLoggedActivity.class);
                accountIntent.putExtra(FomoActivity.SignUpFrom.getFlag(), FomoActivity.SignUpFrom.ANYWHERE_BUT_LANDING.getValue());
                _activity.startActivityForResult(accountIntent, FomoActivity.LOGIN_WORKFLOW_FROM_ANYWHERE_BUT_LANDING_CODE);
            }
        }
    }

    /**
     * Logs the attempt through analytics, then registers a one-shot proximity alert. The alert's
     * pending intent opens EchoUponArrivalActivity with the ping and device as JSON extras. The
     * center, radius and expiry come from the ping. The marker is written last.
     */
    private void addProximityAlertForPing(Ping aPing) {
        // Log the echo-on-arrival attempt
        AnalyticsRequestController arc = new AnalyticsRequestController(_activity, _device.getToken());
        arc.initiateRequestForEchoOnArrivalAttempt(String.valueOf(aPing.getId()));

        // create pending intent
        Intent intent = new Intent(_activity, EchoUponArrivalActivity.class);
        intent.putExtra("com.syveto.anfomo.model.ping", aPing.toJson().toString());
        intent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
        // Android matches pending intents by component and action but not by extras. Putting the
        // id in the action keeps each ping's alert distinct, and lets removeProximityAlertForPing
        // find the same one.
        intent.setAction("EchoOnArrivalForID:" + aPing.getId());
        PendingIntent pendingEchoArrival = PendingIntent.getActivity(_activity, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        LocationManager lm = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);

        // Register the proximity alert at the ping's coordinates, with radius and expiry from the
        // ping.
        lm.addProximityAlert(aPing.getLatitude(), aPing.getLongitude(), aPing.rangeExpressedAsRadius(), aPing.expirationInMillis(), pendingEchoArrival);

        storePingAsPendingEchoOnArrival(aPing);
    }

    /**
     * Rebuilds an intent that Android treats as equal, with the same component, action and request
     * code 0. getActivity then yields a matching PendingIntent for removeProximityAlert. It also
     * deletes the marker.
     */
    private void removeProximityAlertForPing(Ping aPing) {
        Intent intent = new Intent(_activity, EchoUponArrivalActivity.class);
        intent.putExtra("com.syveto.anfomo.model.ping", aPing.toJson().toString());
        intent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
        intent.setAction("EchoOnArrivalForID:" + aPing.getId());
        PendingIntent pendingEchoArrival = PendingIntent.getActivity(_activity, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        LocationManager lm = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
        lm.removeProximityAlert(pendingEchoArrival);

        SharedPreferences sharedPrefs = _activity.getSharedPreferences(ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String pingIDKey = PING_SHARED_KEY_PRE + aPing.getId();
        editor.remove(pingIDKey);
        // commit writes synchronously, so the isSetForEchoUponArrival call that onClick makes
        // right after this already sees the marker removed.
        editor.commit();
    }

    /**
     * Stores the ping's JSON as the marker value. Within this class, only the presence of the key
     * is checked.
     */
    private void storePingAsPendingEchoOnArrival(Ping aPing) {
        SharedPreferences sharedPrefs = _activity.getSharedPreferences(ECHO_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String pingIDKey = PING_SHARED_KEY_PRE + aPing.getId();

        editor.putString(pingIDKey, aPing.toJson().toString());
        // commit is synchronous, so the marker exists before the pending state is shown.
        editor.commit();
    }

    /**
     * Runs on a worker thread. The web controller is created on the first call and reused after
     * that.
     */
    private void initiateEchoRequest() {
        Log.d(TAG, "EchoController initiateEchoRequest");
        Thread thread = new Thread() {

            public void run() {
                if (_echoWebController == null) {
                    _echoWebController = new EchoWebController(_activity, _device.getToken());
                }

                _echoWebController.initiateRequestForEcho();
            }
        };

        thread.start();
    }

    /**
     * Plugs into WebControllerBase through its error, response and name hooks. View changes from
     * those hooks are posted with runOnUiThread.
     */
    private class EchoWebController extends WebControllerBase {

        public EchoWebController(Context context, String fomoToken) {
            super(context, fomoToken);

            // Replaces the base class's generic error text with the echo-specific string.
            _genericErrorMessage = context.getResources().getString(R.string.echo_generic_server_error);
        }

        /**
         * Logs a Claim_New analytics event with the login flag. Then it builds the request from
         * the ping's echo JSON and queues it on the shared request controller. The outcome comes
         * back through showError or handleStringResponse.
         */
        public void initiateRequestForEcho() {
            Log.d(TAG, "EchoController EchoWebController initiateRequestForEcho");
        	Map<String, String> flurryParams = new HashMap<String, String>();;
        	flurryParams.put("isLoggedIn", (((FomoActivity) _activity).isLoggedIn() ? "YES" : "NO"));
        	FlurryAgent.logEvent("Claim_New", flurryParams);

            JSONObject jsonObject = _ping.getJsonObjectForEcho();
            KHInternetRequest request = super.getRequestForEcho(jsonObject);
            KHInternetRequestController.getInstance().addRequest(request);
        }

        @Override
        protected void showError(final String errorMessage) {
            Log.d(TAG, "EchoController EchoWebController showErrror: " + errorMessage);
            _callback.showErrorToUser(errorMessage);
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (errorMessage.equals("You have already responded to this Ping.")) {
                        setEchoStateAndUpdateViews(EchoState.ALREADY_IN_WAVES);
                    } else {
                        setEchoStateAndUpdateViews(EchoState.ECHO_READY);
                    }
                }
            });
        }

        @Override
        protected void handleStringResponse(final String apiResponse) {
            Log.d(TAG, "EchoController EchoWebController handleStringResponse");
            try {
                JSONObject jsonObject = new JSONObject(apiResponse);
                Echo echo = new Echo(jsonObject);
                echo.setIsContent(_ping.isContent());
                echo.setIsPass(_ping.isPass());
                _wavesDatabaseController.writeEchoToDb(echo, _ping.getId());

                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.d(TAG, "EchoController EchoWebController handleStringResponse about to go to WavesActivity");

                    	Map<String, String> flurryParams = new HashMap<String, String>();;
                    	flurryParams.put("isLoggedIn", (((FomoActivity) _activity).isLoggedIn() ? "YES" : "NO"));
						FlurryAgent.logEvent("Claim_Success", flurryParams);

                        // The waves screen opens on the "content" tab for content pings and on the
                        // "pass" tab for all others.
                        String preSelectedTab = _ping.isContent() ? "content" : "pass";
                    	Intent wavesIntent = new Intent(_activity, WavesActivity.class);
                        wavesIntent.putExtra("com.syveto.anfomo.model.device", _device.toJson().toString());
                        wavesIntent.putExtra("wavesTab", preSelectedTab);
                        _activity.startActivity(wavesIntent);
                        // The sent state, with its animation, is applied to this panel after the
                        // waves screen has been started.
                        setEchoStateAndUpdateViews(EchoState.ECHO_SENT);
                    }

                });
            } catch (JSONException jsone) {
                _callback.showErrorToUser("Unable to Echo at this time.");
            }
        }

        @Override
        protected String getControllerName() {
            return EchoWebController.class.getSimpleName();
        }
    }
}
