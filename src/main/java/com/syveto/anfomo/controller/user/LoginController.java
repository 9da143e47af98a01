/*
 * Sends login, forgot-password and password-reset requests and turns the replies into callback
 * events. Each initiate method sets _isRequestForLogin before queuing. handleStringResponse uses
 * that flag to read the reply either as a Device (login and reset) or as a success flag (forgot
 * password). The flag reflects only the most recent request. JSON failures, whether building a
 * request or parsing a reply, go to handleError and from there to showError and the callback.
 */
package com.syveto.anfomo.controller.user;

import android.content.Context;
import android.util.Log;

import com.syveto.anfomo.R;
import com.syveto.anfomo.controller.WebControllerBase;
import com.syveto.anfomo.model.Device;
import com.urbanairship.UAirship;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController extends WebControllerBase{

	private LoginCallback _callback;
	/**
	 * Stays null until a login or reset reply has been parsed.
	 */
	private Device _device;
	private boolean _isRequestForLogin;
	private boolean _isPasswordResetRequest;
	
	public interface LoginCallback extends ShowErrorInterface{
		public void handleLogin(boolean wasSuccessful, JSONObject data);
		public void notifyForgotPasswordEmailSent(boolean wasSent);
	}

	
	public LoginController(final Context context, final LoginCallback callback, final boolean isForgotPassword){
		super(context);
		_callback=callback;
		
		if (isForgotPassword){
			// The generic error text is fixed at construction, so one instance uses either the
			// forgot-password or the login wording for all its failures.
			_genericErrorMessage = context.getResources().getString(R.string.forgot_password_generic_error);
		}else{
			_genericErrorMessage=context.getResources().getString(R.string.login_generic_error);
		}
		_isRequestForLogin=true;
		
	}
	
	public void initiateLoginRequest(String username, String password){

		KHInternetRequest request;
		JSONObject object = new JSONObject();
		
		_isRequestForLogin=true;
		try{
			object.put("username", username);
			object.put("password", password);
			
			UAirship airship = UAirship.shared();
			
			String channelId = airship.getPushManager().getChannelId();
			
			// The push channel id is sent with the credentials; if any put fails, no request is
			// queued.
			object.put("pushToken", channelId);
			Log.i("LOGIN_REQ","The json for the request was built");
			request = getRequestForAccountLogin(object);
			KHInternetRequestController.getInstance().addRequest(request);
		}catch(JSONException e){
			handleError(e.getMessage());
		}
	}
	public void initiateForgotPasswordRequest(String emailAddress){
		KHInternetRequest request;
		
		_isRequestForLogin=false;
		request = getRequestForForgotPassword(emailAddress);
		Log.d("LoginController", "initiateForgotPasswordRequest request: "+request);
		KHInternetRequestController.getInstance().addRequest(request);
		
	}
	
	public void initiateResetPasswordRequest(String token, String userId, String newPassword){
		KHInternetRequest request;
		// Reset replies are parsed like login replies, so a successful reset yields a Device and a
		// handleLogin call.
		_isRequestForLogin=true;
		
		JSONObject object = new JSONObject();
		try {
			object.put("password", newPassword);
			request = getRequestForResetPassword(token, object, userId);
			// This path uses the logging request controller rather than the plain instance.
			KHInternetRequestController requestController = KHInternetRequestController.getInstanceWithLogging();
			Log.d("LoginController", "initiateResertPasswordRequest: "+request);
			
			requestController.addRequest(request);
		} catch (JSONException e) {
			handleError(e.getMessage());
		}
	}
	
	//Getters
	public Device getDevice(){
		return _device;
	}

	@Override
	protected void showError(String errorMessage) {
		Log.d("LOGINCONTROLLER","showError hit with message: "+errorMessage);
		// The callback must be non-null; the constructor does not check it.
		_callback.showErrorToUser(errorMessage);
	}

	@Override
	protected void handleStringResponse(String stringResponse) {
		// The reply holds the session token, so it is not logged.
		Log.d("LOGINCONTROLLER","handleStringResponse hit");	
		try {
			JSONObject jObj = new JSONObject(stringResponse);
			
			if (_isRequestForLogin){
			Log.d("LIC","handleStringResponse with callback: "+_callback);
			
				_device = new Device(jObj);
				// Login success means the parsed Device is non-empty; the raw JSON is passed along
				// as well.
				_callback.handleLogin(!_device.isModelEmpty(), jObj);
			}else{
				// A reply without a boolean success field throws and ends in handleError instead
				// of notifyForgotPasswordEmailSent.
				boolean wasSuccessful = jObj.getBoolean("success");
				_callback.notifyForgotPasswordEmailSent(wasSuccessful);
				
			}
		} catch (JSONException e) {
			handleError(e.getMessage());
		}
		
	}

	@Override
	protected String getControllerName() {
		return LoginController.class.getSimpleName();
	}
}
