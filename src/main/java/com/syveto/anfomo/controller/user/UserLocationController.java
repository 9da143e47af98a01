/*
 * Sends location lookups to a web service and hands the answers back through a callback. Both
 * initiateLocationRequest overloads get a request from the base class's getRequestForLocale, one
 * from a Location and one from a zip code string. Each queues that request on the shared
 * KHInternetRequestController singleton, so the call returns before any reply. Replies arrive
 * through the base class overrides below.
 */
package com.syveto.anfomo.controller.user;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.syveto.anfomo.controller.WebControllerBase;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocationController extends WebControllerBase {

    private static final String DEBUG = UserLocationController.class.getSimpleName();
    /**
     * Receives both parsed JSON and error reports, and is called without a null check, so it must
     * be non-null.
     */
    private UserLocationCallback _callback;

    public interface UserLocationCallback extends WebControllerBase.ShowErrorInterface {
        public void handleValidJson(JSONObject responseJson);
    }

    public UserLocationController(Context context, UserLocationCallback callback) {
        super(context);
        _callback = callback;

    }

    public void initiateLocationRequest(Location location) {
        KHInternetRequest request = getRequestForLocale(location);
        KHInternetRequestController.getInstance().addRequest(request);
    }

    public void initiateLocationRequest(String zipcode) {
        KHInternetRequest request = getRequestForLocale(zipcode);
        Log.d(DEBUG, "initiateLocationRequest with zip: " + zipcode + " and request: " + request);
        KHInternetRequestController.getInstance().addRequest(request);
    }

    @Override
    protected void showError(String errorMessage) {
        // The callback gets the base class's _genericErrorMessage, not errorMessage.
        _callback.showErrorToUser(_genericErrorMessage);
    }

    @Override
    protected void handleStringResponse(String response) {
        try {

            JSONObject json = new JSONObject(response);
            _callback.handleValidJson(json);
        } catch (JSONException e) {
            // A body that does not parse as a JSON object goes to the base class's error handling
            // instead of to handleValidJson.
            handleError(e.getMessage());
        }
    }

    @Override
    protected String getControllerName() {
        return UserLocationController.class.getSimpleName();
    }
}
