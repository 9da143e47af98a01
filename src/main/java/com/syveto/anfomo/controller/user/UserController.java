/*
 * Fetches a user, that user's public pings and public social accounts, and submits password
 * resets, reporting each result through UserCallback. Every initiate method stores a RequestType
 * before queuing its request. handleStringResponse switches on that stored value: one JSON object
 * for a user, arrays for pings and accounts, and the raw text for a reset. Only the latest type is
 * remembered, so replies are read as the kind last requested. Both constructors start at USER and
 * share the same generic error text; one also passes a token to the base.
 */
package com.syveto.anfomo.controller.user;

import android.content.Context;
import android.util.Log;

import com.syveto.anfomo.R;
import com.syveto.anfomo.controller.WebControllerBase;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.User;

import java.util.ArrayList;
import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserController extends WebControllerBase {

	public interface UserCallback extends ShowErrorInterface{
		public void handleUser(User user);
		public void handleUserPings(List<Ping> pingsList);
		public void handleUserSocialAccounts(List<SocialAccount> accounts);
		public void handlePasswordResetResponse(String response);
	}
	
	private static enum RequestType{
		USER,
		USER_PINGS,
		USER_SOCIAL_ACCOUNTS,
		USER_PASSWORD_RESET
	}
	
	private RequestType _requestType;
	private UserCallback _callback;
	
	public UserController(Context context, UserCallback callback){
		super(context);
		_callback=callback;
		_requestType=RequestType.USER;
		_genericErrorMessage = context.getResources().getString(R.string.user_inspect_unable_to_retrieve_details);
	}
	public UserController(Context context, UserCallback callback, String token){
		super(context, token);
		_callback=callback;
		_requestType=RequestType.USER;
		_genericErrorMessage=context.getResources().getString(R.string.user_inspect_unable_to_retrieve_details);
	}
	
	/**
	 * The user id is passed as a string here, while the ping and account requests take a numeric
	 * id.
	 */
	public void initiateRequestForUser(String userId){
		_requestType=RequestType.USER;
		KHInternetRequest request =  getRequestForUser(userId);
		KHInternetRequestController.getInstance().addRequest(request);
	}
	public void initiateRequestForUserPings(long userId){
		Log.d("UC","initiating user pings");
		_requestType=RequestType.USER_PINGS;
		KHInternetRequest request =  getRequestForUserPublicPings(userId);
		// Pings go through the logging request controller; the other requests use the plain
		// instance.
		KHInternetRequestController.getInstanceWithLogging().addRequest(request);
	}
	public void initiateRequestForUserSocialAccounts(long userId){
		_requestType = RequestType.USER_SOCIAL_ACCOUNTS;
		KHInternetRequest request = getRequestForUserPublicSocialAccounts(userId);
		KHInternetRequestController.getInstance().addRequest(request);
	}
	public void initiateRequestForPasswordReset(String token, String userID, JSONObject resetJSON){

		// Only the user id is logged; the token and new password stay out of the log.
		Log.d("UC","init request for password reset with params userID: "+userID);
		_requestType=RequestType.USER_PASSWORD_RESET;
		KHInternetRequest request = getRequestForResetPassword(token, resetJSON, userID);
		Log.d("UC","The reset password request is: "+request);
		KHInternetRequestController.getInstance().addRequest(request);
	}
	@Override
	protected void showError(String errorMessage) {
		// The callback is assumed non-null; neither constructor checks it.
		_callback.showErrorToUser(errorMessage);
	}
	@Override
	protected void handleStringResponse(String stringResponse) {
		
		// A password reset reply holds the session token, so replies are not logged.
		Log.d("UC","UserController handleStringResponse for: "+_requestType);
		
		try {
			if (_requestType==RequestType.USER){
				
				JSONObject object = new JSONObject(stringResponse);
				User user = new User(object);
				// A reply that is not a JSON object fails before handleUser and goes to
				// handleError.
				_callback.handleUser(user);
			}else if (_requestType==RequestType.USER_PINGS){

				JSONArray jArray = new JSONArray(stringResponse);
				List<Ping> pings = new ArrayList<Ping>();
				// Each array element becomes a Ping; a single bad element throws, so no partial
				// list reaches the callback.
				for(int i=0, size=jArray.length(); i<size; i++){
				    JSONObject json_data = jArray.getJSONObject(i);
				    Ping ping = new Ping(json_data);
				    pings.add(ping);
				}
				_callback.handleUserPings(pings);
			}else if (_requestType==RequestType.USER_SOCIAL_ACCOUNTS){
				JSONArray jArray = new JSONArray(stringResponse);
				List<SocialAccount> socialAccounts = new ArrayList<SocialAccount>();
				for(int i = 0, size = jArray.length(); i < size; i++) {
				    JSONObject json = jArray.getJSONObject(i);
				    SocialAccount socialAccount = new SocialAccount(json);
				    socialAccounts.add(socialAccount);
				}
				_callback.handleUserSocialAccounts(socialAccounts);
			}else if(_requestType==RequestType.USER_PASSWORD_RESET){
				Log.d("UC","Handling password reset");
				// The reset reply is handed over unparsed, so this path cannot raise JSONException
				// and the callback must interpret the text.
				_callback.handlePasswordResetResponse(stringResponse);
			}

			
		} catch (JSONException e) {
			handleError(e.getMessage());
		}
		
	}
	@Override
	protected String getControllerName() {
		return UserController.class.getSimpleName();
	}

}
