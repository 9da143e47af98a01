/*
 * Lists social account types and a user's linked accounts, and adds, updates or deletes linked
 * accounts using the token given at construction. Each initiate method records a
 * ControllerRequestType before queuing. handleStringResponse uses that value to pick a parser: one
 * object for an add, an array of accounts or of account types for the index calls, and nothing for
 * update and delete. Only the latest type is held, so a reply is interpreted as the kind last
 * requested. Parse failures go to handleError.
 */
package com.syveto.anfomo.controller.user;

import android.content.Context;

import com.syveto.anfomo.R;
import com.syveto.anfomo.controller.WebControllerBase;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.SocialAccountType;

import java.util.ArrayList;
import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccountController extends WebControllerBase {

	private enum ControllerRequestType{
		USER_ACCOUNT_INDEX,
		ACCOUNT_TYPE_INDEX,
		ADD_ACCOUNT,
		UPDATE_ACCOUNT
	}
	
	/**
	 * Unset until the first initiate call; while null, handleStringResponse matches no branch and
	 * does nothing.
	 */
	private ControllerRequestType _requestType;
	private AddSocialCallback _callback;
	
	public static interface  AddSocialCallback extends ShowErrorInterface{
		public void handleAccountTypes(List<SocialAccountType> types);
		public void handleUserAccounts(List<SocialAccount> accounts);
		public void handleAddAccount(SocialAccount newAccount);
	}
	

	public SocialAccountController(Context context, AddSocialCallback callback, String token) {
		super(context, token);
		_callback=callback;
		// The add-account error text serves every request kind here, including the index calls.
		_genericErrorMessage=context.getResources().getString(R.string.add_account_generic_server_error);
	}
	
	public void initiateRequestForSocialTypeIndex(){
		_requestType=ControllerRequestType.ACCOUNT_TYPE_INDEX;
		KHInternetRequest request = getRequestForSocialAccountTypeIndex();
		KHInternetRequestController.getInstance().addRequest(request);
	}
	
	public void  initiateRequestForSocialIndex(){
		_requestType = ControllerRequestType.USER_ACCOUNT_INDEX;
		KHInternetRequest request=getRequestForSocialAccountIndex();
		KHInternetRequestController.getInstance().addRequest(request);
	}
	public void initiateRequestForAddingSocialAccount(SocialAccountType type, String username){
		
		//Twitter usernames are sent with a leading @
		String usernameForRequest = username;
		// Example: a Twitter type with name abc is sent as @abc, while @abc is left as it is; null
		// names and other types pass through unchanged.
		if (type.isTwitter() && username!=null && !username.startsWith("@")){
			usernameForRequest = "@"+username;
		}
		// The controller's unique identifier is added to the create body alongside the type and
		// name.
		JSONObject json = SocialAccount.getCreateJsonObject(type, usernameForRequest, this.getUnqiueIdentifier());
		_requestType=ControllerRequestType.ADD_ACCOUNT;
		KHInternetRequest request = getRequestForAddSocialAccount(json);
		KHInternetRequestController.getInstance().addRequest(request);
	}
	public void initiateRequestForUpdateSocialAccount(SocialAccount socialAccount){
		JSONObject json = socialAccount.toUpdateJson();
		long id = socialAccount.getId();
		_requestType = ControllerRequestType.UPDATE_ACCOUNT;
		KHInternetRequest request  = getRequestForUpdateSocialAccount(json, id);
		KHInternetRequestController.getInstance().addRequest(request);
	}
	public void initiateRequestForDeleteAccounts(SocialAccount[] accounts){
		// Deletes share UPDATE_ACCOUNT so their replies are ignored; one request is queued per
		// account, and an empty array queues none.
		_requestType = ControllerRequestType.UPDATE_ACCOUNT;
		for (SocialAccount account:accounts){
			KHInternetRequest request = getRequestForDeleteSocialAccount(account.toJson(), account.getId());
			KHInternetRequestController.getInstance().addRequest(request);
		}	
	}
	@Override
	protected void showError(String errorMessage) {
		// Requires a non-null callback; none is checked at construction.
		_callback.showErrorToUser(errorMessage);
		
	}
	@Override
	protected void handleStringResponse(String stringResponse) {
		
		try {
			if (_requestType==ControllerRequestType.ADD_ACCOUNT){
				JSONObject json = new JSONObject(stringResponse);
				SocialAccount socialAccount = new SocialAccount(json);
				_callback.handleAddAccount(socialAccount);
			}else if (_requestType==ControllerRequestType.USER_ACCOUNT_INDEX){
				// Each element is built into a SocialAccount; a non-object element throws and the
				// whole list is dropped in favour of handleError.
				JSONArray jArray = new JSONArray(stringResponse);
				List<SocialAccount> accounts = new ArrayList<SocialAccount>();
				for(int i = 0, size = jArray.length(); i < size; i++) {
				    JSONObject json = jArray.getJSONObject(i);
				    SocialAccount socialAccount = new SocialAccount(json);
				    accounts.add(socialAccount);
				}
				_callback.handleUserAccounts(accounts);
			}else if (_requestType==ControllerRequestType.ACCOUNT_TYPE_INDEX){
				JSONArray jArray = new JSONArray(stringResponse);
				List<SocialAccountType> socialAccountTypes = new ArrayList<SocialAccountType>();
				for(int i = 0, size = jArray.length(); i < size; i++) {
				    JSONObject json = jArray.getJSONObject(i);
				    SocialAccountType socialAccountType = new SocialAccountType(json);
				    socialAccountTypes.add(socialAccountType);
				}
				_callback.handleAccountTypes(socialAccountTypes);
			}else if (_requestType==ControllerRequestType.UPDATE_ACCOUNT){
				//Update and delete responses need no handling
			}
		} catch (JSONException e) {
			handleError(e.getMessage());
		}
		
	}
	@Override
	protected String getControllerName() {
		return SocialAccountController.class.getSimpleName();
	}

}
