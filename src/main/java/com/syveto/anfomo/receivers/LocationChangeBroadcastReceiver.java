/*
 * Reports the device's latest location to a remote status endpoint whenever a location broadcast
 * arrives and the sonar state is ON. The receiver reads the coordinates from the intent, rebuilds
 * the stored Device from JSON in shared preferences, and builds headers from the analytics header
 * map plus location, timezone and token. It then queues a GET request with the shared request
 * controller, passing itself as the callback. Both callback methods are empty, so the request's
 * outcome is not acted on here.
 */
package com.syveto.anfomo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syveto.anfomo.controller.SonarLocationController;
import com.syveto.anfomo.model.Device;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import net.knuckleheads.khtoolbox.webservices.KHAnalyticsHandler;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;
import net.knuckleheads.khtoolbox.webservices.requests.KHRequestBuilder;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationChangeBroadcastReceiver extends BroadcastReceiver implements KHInternetRequestCallback {
    private SonarLocationController.SonarState _sonarState;

    private static final String LOCATION_CHANGE_BASE = "Device/";
    /**
     * The base can be set through the "anfomo.status.url" system property; for device id 42 the
     * final URL is URL_BASE + "Device/42/status.bplist".
     */
    private static final String URL_BASE = System.getProperty("anfomo.status.url", "https://www.service.example/api/ra/");

    private static final String DEVICE_FLAG = "device.user";
    private static final String USER_SHARED_PREFS = "com.syveto.anfomo.userprefs";


    @Override
    public void onReceive(Context context, Intent intent) {

        // The broadcast must carry a LocationInfo under this key, because its fields are read
        // below without a null check.
        LocationInfo info = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");

        float latitude = info.lastLat;
        float longitude = info.lastLong;


        // The state is read on every broadcast, so switching sonar off takes effect with the next
        // location update.
        this._sonarState = SonarLocationController.getSonarState(context);

        if (_sonarState == SonarLocationController.SonarState.ON) {


            HashMap<String, String> requestHeaders = KHAnalyticsHandler.createKHAnalyticsHeader(context);

            SharedPreferences sharedPreference =
                    context.getSharedPreferences(USER_SHARED_PREFS, Context.MODE_PRIVATE);

            String deviceStr = null;

            deviceStr = sharedPreference.getString(DEVICE_FLAG, null);

            Device _device = null;

            // A missing or unparsable stored device both fall back to new Device(null), so _device
            // is never null past this block.
            if (deviceStr != null) {
                try {
                    JSONObject deviceObject = new JSONObject(deviceStr);
                    _device = new Device(deviceObject);
                } catch (JSONException e) {
                    _device = new Device(null);
                }
            } else {
                _device = new Device(null);
            }

            // Long.toString never returns null, so the guard before the request depends only on
            // the id not being -1.
            String deviceID = Long.valueOf(_device.getId()).toString();
            String token = _device.getToken();
            Set<String> keysSet = requestHeaders.keySet();
            HashMap<String, String> _headers = new HashMap<String, String>();

            // Each analytics header is namespaced, so a key "kha-udid" is sent as "fomo-kha-udid".
            for (String key : keysSet) {
                _headers.put("fomo-" + key, requestHeaders.get(key));
            }

            // This copies the prefixed udid value under a second name; if the analytics map had no
            // "kha-udid", the HashMap stores null here.
            _headers.put("fomo-kha-did", _headers.get("fomo-kha-udid"));
            _headers.put("fomo-apikey", "YOUR_API_KEY");

            // The token header is sent only when the stored device has a token.
            if (token != null) {
                _headers.put("fomo-token", token);
            }

            // Float concatenation gives plain decimal text, e.g. 47.5f becomes "47.5".
            _headers.put("fomo-userlat", "" + latitude);
            _headers.put("fomo-userlon", "" + longitude);

            // This is the long standard-time name in the default locale, e.g. "Pacific Standard
            // Time", not a zone id.
            _headers.put("fomo-usertimezone", TimeZone.getDefault().getDisplayName());


            if (deviceID != null && !"-1".equals(deviceID)) {

                KHRequestBuilder builder = null;

                try {
                    // If the URL is rejected, the exception is only printed, builder stays null
                    // and no request is queued for this update.
                    builder = new KHRequestBuilder((URL_BASE + LOCATION_CHANGE_BASE + deviceID) + "/status.bplist", this,
                            KHRequestBuilder.RequestProtocol.GET);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (builder != null) {
                    builder.setHeaders(_headers);
                    builder.setCanBeDuplicated(false);

                    KHInternetRequest request = builder.buildJsonRequest();

                    // The singleton controller sends the request later, so onReceive returns
                    // without waiting for the network.
                    KHInternetRequestController.getInstance().addRequest(request);
                }

            }
        }
    }

    @Override
    public void handleResponse(HttpResponse response) {
    }

    @Override
    public void handleError(String error) {
    }
}
