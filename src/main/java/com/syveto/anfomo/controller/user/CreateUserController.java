/*
 * Creates or updates a user account over the web and keeps the resulting Device in memory and in
 * shared preferences. Each initiate method sets _isCreatingUser before queuing its request.
 * handleStringResponse reads that flag to either replace the Device with the reply or merge the
 * reply into it, then reports to the matching callback. The first constructor starts with an empty
 * Device and no token, so isLoggedIn then loads the stored Device from disk; the second reuses a
 * known Device and its token for updates. The flag reflects only the latest initiate call, so a
 * reply is parsed as the kind last requested.
 */
package com.syveto.anfomo.controller.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.syveto.anfomo.controller.WebControllerBase;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Device;
import com.syveto.anfomo.model.User;
import com.urbanairship.UAirship;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserController extends WebControllerBase {

	private final static String USER_SHARED_PREFS="com.syveto.anfomo.userprefs";
	private final static String DEVICE_FLAG="device.user";
	
	/**
	 * Current device model; an empty one (built from null) means not logged in, and it is swapped
	 * out whenever storage is read, storage is cleared or a create reply arrives.
	 */
	private Device _device;
	private CreateUserCallback _createCallback;
	private UpdateUserCallback _updateCallback;
	/**
	 * Chooses how the next reply is parsed: true replaces _device with the reply, false merges the
	 * reply into it.
	 */
	private boolean _isCreatingUser;
	
	public static interface CreateUserCallback extends ShowErrorInterface{
		public void wasUserCreatedSuccessfully(boolean wasCreated);
	}
	
	public static interface UpdateUserCallback extends ShowErrorInterface{
		public void wasUserUpdatedSuccessfully(boolean wasUpdated);
	}
	
	public CreateUserController(Context context, CreateUserCallback createCallback) {
		super(context);
		_createCallback=createCallback;
		_updateCallback=null;
		_device=new Device(null);
		_isCreatingUser=true;
	}
	
	public CreateUserController(Context context, UpdateUserCallback updateCallback, Device device){
		super(context, device.getToken());
		_updateCallback=updateCallback;
		_device = device;
		_isCreatingUser=false;
	}
	
	//Shared Prefs
	/*-------
	 * This method will read from shared prefs if it needs to
	 */
	public boolean isLoggedIn(Context context){
		// Disk is only consulted when memory is empty, so a Device already held wins over whatever
		// is stored.
		if(_device.isModelEmpty()){
			readDeviceFromDisk(context);
		}
		return !_device.isModelEmpty();
	}
	/*-------
	 * This method will write to shared prefs
	 */
	public void saveDeviceToDiskIfNotEmpty(Context context){
		if(!_device.isModelEmpty()){
			// A forced logout removes the stored copy instead of saving it; an empty Device writes
			// nothing and leaves any stored copy in place.
			if(_device.isLogoutForced()){
				clearDevice(context);
			}else{
				writeDeviceToDisk(context,_device.toJson().toString());
			}
		}
	}
	
	private void writeDeviceToDisk(Context context, String deviceString){
		SharedPreferences prefs = context.getSharedPreferences(USER_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICE_FLAG, deviceString);
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}
	public void readDeviceFromDisk(Context context){
		SharedPreferences prefs = context.getSharedPreferences(USER_SHARED_PREFS, Context.MODE_PRIVATE);
		String deviceString = prefs.getString(DEVICE_FLAG, null);
		if(deviceString!=null){
			Device device;
			try{
				// Stored text that is not valid JSON yields an empty Device, which isLoggedIn then
				// reports as logged out.
				device=new Device(new JSONObject(deviceString));
			}catch(JSONException e){
				device = new Device(null);
			}
			_device = device;
			return;
		}
		_device = new Device(null);
	}
	public void clearDevice(Context context){
		// Putting a null string removes the key, so a later readDeviceFromDisk finds nothing and
		// keeps an empty Device.
		writeDeviceToDisk(context,(String)null);
		_device=new Device(null);
	}
	/**
	 * Uses the same preferences file and key as the instance methods, so a Device saved here is
	 * what readDeviceFromDisk loads.
	 */
	public static void writeDeviceToDisk(Context context, Device device){
		SharedPreferences prefs = context.getSharedPreferences(USER_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICE_FLAG, device.toJson().toString());
		editor.commit();
	}
	
	//Requests
	public void initiateAccountCreationRequest(CreateUser user){
		_isCreatingUser=true;
		
		JSONObject requestJson = user.toJson();
		
		UAirship airship = UAirship.shared();
		String urbanAirshipPushToken = airship.getPushManager().getChannelId();
		try {
			// If adding the push channel id fails, the error is only printed and the request is
			// still sent without it.
			requestJson.put("pushToken", urbanAirshipPushToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KHInternetRequest request = getRequestForAccountCreation(requestJson);
		KHInternetRequestController.getInstance().addRequest(request);
	}
	public void initiateUpdateUserReuqest(User user, JSONObject updateJson){
		_isCreatingUser=false;
		KHInternetRequest request = getRequestForUpdateUser(updateJson, user.getId());
		KHInternetRequestController.getInstance().addRequest(request);
	}
	
	//Getters
	public Device getDevice(){
		return _device;
	}


	@Override
	protected void showError(String errorMessage) {
		// Null messages are dropped; a non-null one goes to whichever callbacks this controller
		// was built with.
		if (_createCallback!=null && errorMessage!=null){
			_createCallback.showErrorToUser(errorMessage);
		}
		if (_updateCallback!=null && errorMessage!=null){
			_updateCallback.showErrorToUser(errorMessage);
		}
	}


	@Override
	protected void handleStringResponse(String stringResponse) {
		
		try {
			JSONObject jObj = new JSONObject(stringResponse);
			if (_isCreatingUser){
				// Success is judged by whether the parsed Device is non-empty, not by a status
				// field; a reply that is not a JSON object goes to handleError instead of the
				// callback.
				_device = new Device(jObj);
				if (_createCallback!=null){
					_createCallback.wasUserCreatedSuccessfully(!_device.isModelEmpty());
				}else{
					handleError("create callback was null");
				}
			}else{
				// The reply is merged into the Device already held through updateUser instead of
				// building a new Device.
				_device.updateUser(jObj);
				if (_updateCallback!=null){
					_updateCallback.wasUserUpdatedSuccessfully(!_device.isModelEmpty());
				}else{
					handleError("update callback was null");
				}
			}
		} catch (JSONException e) {
			handleError(e.getMessage());
		}
	}


	@Override
	protected String getControllerName() {
		return CreateUserController.class.getSimpleName();
	}
}
