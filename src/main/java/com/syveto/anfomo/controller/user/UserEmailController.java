/*
 * Asks the server whether an email address is available and reports the answer through
 * UserEmailCallback. initiateEmailVerification queues the request. handleStringResponse reads the
 * boolean under available and passes it on, or sends a parse failure to handleError.
 */
package com.syveto.anfomo.controller.user;

import android.content.Context;
import android.util.Log;

import com.syveto.anfomo.controller.WebControllerBase;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEmailController extends WebControllerBase {

	/**
	 * The reply's boolean under this key is what the callback receives as isValid, so true means
	 * the address is free.
	 */
	private final static String JSON_KEY_IS_AVAILABLE="available";
	
	public static interface UserEmailCallback extends ShowErrorInterface{
		public void handleEmailValidity(boolean isValid);
	}

	private UserEmailCallback _callback;
	
	public UserEmailController(Context context, UserEmailCallback callback) {
		super(context);
		_callback=callback;
	}
	
	public void initiateEmailVerification(String userEmail){
		KHInternetRequest request = getRequestForEmailValidation(userEmail);
		Log.d("USEREMAILCONTROLLER", "The request for email validation is: " +request);
		KHInternetRequestController.getInstance().addRequest(request);
		
	}

	@Override
	protected void showError(String errorMessage) {
		_callback.showErrorToUser(errorMessage);
	}

	@Override
	protected void handleStringResponse(String stringResponse) {
		
		try{
			JSONObject json = new JSONObject(stringResponse);
			// A missing key or non-boolean value throws, so the callback hears nothing and the
			// error path runs instead.
			boolean isValid = json.getBoolean(JSON_KEY_IS_AVAILABLE);
			_callback.handleEmailValidity(isValid);
		}catch(JSONException e){
			handleError(e.getMessage());
		}
	}

	@Override
	protected String getControllerName() {
		return UserEmailController.class.getSimpleName();
	}

}
