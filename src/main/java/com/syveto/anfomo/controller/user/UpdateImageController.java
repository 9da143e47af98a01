/*
 * Uploads a new profile image and fetches the user's social accounts, and builds profile-image
 * addresses for Facebook and Twitter names. The upload and index calls set _requestType before
 * queuing. handleStringResponse reads it to parse either a User object from the upload reply or an
 * array of SocialAccount entries. The type starts as SOCIAL_INDEX, so a reply with no prior
 * initiate call is read as an account list.
 */
package com.syveto.anfomo.controller.user;

import android.content.Context;
import android.graphics.Bitmap;

import com.syveto.anfomo.R;
import com.syveto.anfomo.controller.WebControllerBase;
import com.syveto.anfomo.model.SocialAccount;
import com.syveto.anfomo.model.User;

import java.util.ArrayList;
import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateImageController extends WebControllerBase {
	
	public interface UpdateImageCallback extends ShowErrorInterface{
		public void handleUserAccounts(List<SocialAccount> accounts);
		public void handleNewUserObject(User user);
	}

	private enum RequestType{
		UPLOAD_IMAGE,
		SOCIAL_INDEX
	}
	
	private RequestType _requestType;
	private UpdateImageCallback _callback;
	
	public UpdateImageController(Context context, String token, UpdateImageCallback callback) {
		super(context, token);
		_callback=callback;
		_genericErrorMessage=context.getResources().getString(R.string.update_image_error);
		_requestType=RequestType.SOCIAL_INDEX;
	}
	
	public void initiateRequestForImageUpload(Bitmap image, long userId){
		_requestType=RequestType.UPLOAD_IMAGE;
		// The base class builds the upload request from the bitmap and user id; the reply is read
		// as the updated user.
		KHInternetRequest request = super.getUpdateImageRequest(image, userId);
		KHInternetRequestController.getInstance().addRequest(request);
	}
	
	public void  initiateRequestForSocialIndex(){
		_requestType = RequestType.SOCIAL_INDEX;
		KHInternetRequest request=getRequestForSocialAccountIndex();
		KHInternetRequestController.getInstance().addRequest(request);
	}

	@Override
	protected void showError(String errorMessage) {
		_callback.showErrorToUser(errorMessage);
	}

	@Override
	protected void handleStringResponse(String stringResponse) {
		
		try {
			if (_requestType==RequestType.SOCIAL_INDEX){
				JSONArray jArray = new JSONArray(stringResponse);
				List<SocialAccount> accounts = new ArrayList<SocialAccount>();
				for(int i = 0, size = jArray.length(); i < size; i++) {
				    JSONObject json = jArray.getJSONObject(i);
				    SocialAccount socialAccount = new SocialAccount(json);
				    accounts.add(socialAccount);
				}
				_callback.handleUserAccounts(accounts);
			}else if(_requestType==RequestType.UPLOAD_IMAGE){
				// Upload replies become a fresh User handed to the callback; any JSON error goes
				// to handleError instead.
				User user = new User(new JSONObject(stringResponse));
				_callback.handleNewUserObject(user);
			}
		} catch (JSONException e) {
			handleError(e.getMessage());
		}
	}

	@Override
	protected String getControllerName() {
		return UpdateImageController.class.getSimpleName();
	}
	
	/** Facebook's Graph API and Twitter's API 1, each from its setting (a system property), else the real address. */
	private static final String FACEBOOK_GRAPH_URL = System.getProperty("anfomo.facebook.graph.url", "https://graph.facebook.com/");
	private static final String TWITTER_API_URL = System.getProperty("anfomo.twitter.api.url", "https://api.twitter.com/1/");

	public final static String getFacebookImageUrlForUsername(String fbUsername){
		// The name is appended without encoding; for example abc yields the Graph base followed by
		// abc/picture, and characters such as / or spaces go into the path as they are.
		return FACEBOOK_GRAPH_URL+fbUsername+"/picture";
	}
	public final static String getTwitterImageUrlForUsername(String twitterUsername){
		// The name goes into the screen_name query parameter unencoded, so an @ or & in it is sent
		// as it is.
		return TWITTER_API_URL+"users/profile_image?screen_name="+twitterUsername+"&size=bigger";
	}

}
