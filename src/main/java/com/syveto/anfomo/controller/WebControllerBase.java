package com.syveto.anfomo.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.syveto.anfomo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import net.knuckleheads.khtoolbox.webservices.KHAnalyticsHandler;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestCallback;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetUtilities;
import net.knuckleheads.khtoolbox.webservices.requests.KHRequestBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * An abstract class with some handler functions for
 * android web requests and response handling to
 * help DRY up code in inheriting controller classes
 *
 */
abstract public class WebControllerBase implements KHInternetRequestCallback{

	private static final String DEBUG = "WebControllerBase";
	
	/**
	 * Ends in "/", so the relative paths below, which do not start with "/", join directly, e.g.
	 * URL_BASE + "Ping/index.json".
	 */
	private static final String URL_BASE = System.getProperty("anfomo.api.url", "https://api.fomoapp.example/khloud/fomoapi/ra/");
	private static final String PROP_APP_API_KEY = "fomoAppApiKey";
	private static final String PROP_INC_APP_API = "includeFOMOAppAPIKey";
	private static final String APP_API_KEY_HEADER = "fomo-app-apikey";
	private static final String URL_SUFFIX_FOR_USER_CONNECTION_INDEX = "UserConnection/index.json";
	private static final String URL_PATH_FOR_BEACON_RESOURCE = "FOMOBeacon/";
	/**
	 * Also used as the path prefix for echo redemption and content view, e.g.
	 * "Echo/9/redeem.json".
	 */
	private static final String URL_SUFFIX_FOR_ECHO_DELETE = "Echo/";
	private static final String URL_SUFFIX_FOR_ECHO_INDEX = "Echo/index.json";
	private static final String URL_SUFFIX_CREATE_ACCOUNT = "User.json";
	private static final String URL_SUFFIX_FOR_PING = "Ping/";
	private static final String URL_SUFFIX_FOR_USER = "User/";
	/**
	 * Suffixes that start with "/" go after an id, e.g. "User/" + 42 + "/applyImage.json" gives
	 * "User/42/applyImage.json".
	 */
	private static final String URL_SUFFIX_FOR_UPDATE_IMAGE_POST = "/applyImage.json";
	private static final String URL_SUFFIX_SOCIAL_ACCOUNT_TYPES = "SocialAccountType/index.json";
	private static final String URL_SUFFIX_SOCIAL_CREATION = "SocialAccount.json";
	private static final String URL_SUFFIX_SOCIAL_INDEX = "SocialAccount/index.json";
	private static final String URL_SUFFIX_SOCIAL_UPDATE = "SocialAccount/";
	private static final String URL_SUFFIX_GET_LOCALE_ZIPCODE = "Device/localeForPostalCode.json";
	private static final String URL_SUFFIX_GET_LOCALE_GEOCOORDS = "Device/localeForGeoCoordinates.json";
	private static final String URL_SUFFIX_FOR_PING_INDEX = "Ping/index.json";
	private static final String URL_SUFFIX_FOR_PING_TYPE_INDEX = "PingType/index.json";
	private static final String URL_SUFFIX_PING_FOR_BARCODE = "Ping/scan.json";
	private static final String URL_SUFFIX_FOR_ECHO = "Echo.json";
	private static final String URL_SUFFIX_VALIDATE_EMAIL = "User/lookup.json";
	private static final String URL_SUFFIX_FORGOT_PASSWORD = "User/forgotEmail.json";
	private static final String URL_SUFFIX_LOGIN = "Device/Device/logIn.json";
	private static final String URL_SUFFIX_USER_PINGS = "/pings.json";
	private static final String URL_SUFFIX_USER_SOCIAL_ACCOUNTS = "/socialAccounts.json";
	private static final String URL_SUFFIX_FOR_ECHO_CONTENT = "/viewContent.json";
	private static final String URL_SUFFIX_FOR_CONNECTION_DELETE = "UserConnection/";
	private static final String URL_SUFFIX_FOR_USER_CONNECTION_UPDATE = "UserConnection/";
	private static final String URL_SUFFIX_FOR_SONOR_STATE_CHANGE = "User/";
	private static final String URL_SUFFIX_FOR_S3_TOKEN_FETCH = "Device/s3Token.json";
	private static final String URL_SUFFIX_FOR_ECHO_REDEMPTION = "/redeem.json";
	private static final String URL_SUFFIX_FOR_PING_TAP_TO_MAPS = "/tap.json";
	private static final String HEADER_FOMO_ERROR = "fomo-error";
	
	/**
	 * Appended after "Ping/<id>/", with the slash added at the call site.
	 */
	private static final String URL_SUFFIX_FOR_PUSH_PING_TO_SONAR_MAP_ANALYTICS = "asmi.json";
	private static final String URL_SUFFIX_FOR_SONAR_MAP_TAP_ANALYTICS = "asmt.json";
	private static final String URL_SUFFIX_FOR_SONAR_LIST_IMPRESSION = "asli.json";
	private static final String URL_SUFFIX_FOR_SONAR_LIST_TAP = "aslt.json";
	private static final String URL_SUFFIX_FOR_SHARE_OR_SCAN_SUCCEEDED_ANALYTCS = "assi.json";
	
	/**
	 * Built once in the constructor and only read afterwards. Every request builder copies it
	 * before adding per-request headers, so values such as an email or barcode never carry over to
	 * later requests.
	 */
	private HashMap<String, String> _headers;
	/**
	 * Null until setHeaderReader is called. Until then, successful responses are handled without a
	 * header callback.
	 */
	private HeaderReader _headerReader = null;
	/**
	 * Used by handleError when it receives a null message. It is protected, so subclasses may
	 * replace it.
	 */
	protected String _genericErrorMessage;
	
	/**
	 * Callback class for web requests to handle success headers
	 * 
	 *
	 */
	public interface HeaderReader{
		/**
		 * Called with every header of a successful response, before the body is handled. It is not
		 * called on errors.
		 */
		public void handleHeaders(Header[] headers);
	}
	
	/**
	 * Callback for showing an error message to the user
	 * 
	 *
	 */
	public interface ShowErrorInterface{
		public void showErrorToUser(String errorMsg);
	}
	
	/**
	 * Constructor which builds the request headers
	 * 
	 * @param c Activity context
	 */
	public WebControllerBase( Context c ){
		// Without a token, no "fomo-token" header is added; this is for calls made before login.
		this(c, null);
	}
	
	/**
	 * Constructor which builds the request headers
	 * 
	 * @param c Activity context
	 * @param fomoToken unique user token provided by service
	 */
	public WebControllerBase( Context c , String fomoToken ){
		
		boolean includeAppAPI = false;
		String appAPI = null;
		
		try{
			InputStream is = c.getResources().getAssets().open("app.properties");
			Properties p = new Properties();
			p.load(is);
			is.close();
			// Only the exact text "YES" turns the app key header on. A missing property, any other
			// spelling, or a missing or unreadable app.properties leaves it off, because the catch
			// keeps the defaults of false and null.
			includeAppAPI = p.getProperty(PROP_INC_APP_API, "NO").equals("YES");
			// When the flag is "YES" but no key is given, the header is sent with the literal
			// value "NONE".
			appAPI = p.getProperty(PROP_APP_API_KEY, "NONE");
		}catch (Exception e) {
			Log.d("WCB", e.getLocalizedMessage());
		}
		
		//Helper class generates the analytics headers
		HashMap<String , String> khaHeaders = KHAnalyticsHandler.createKHAnalyticsHeader(c);
		_headers = new HashMap<String, String>(); //using forEach loop below to add fomo tag
		
		//we iterate over the above headers in order to prefix each key with "fomo-"
		for (String keys : khaHeaders.keySet()) {
			// Every analytics key gets a "fomo-" prefix, so a helper key "kha-udid" is sent as
			// "fomo-kha-udid". The copy to "fomo-kha-did" below and getUnqiueIdentifier both
			// depend on that exact prefixed name.
			_headers.put( "fomo-" + keys , khaHeaders.get(keys) );
		}
		
		//processes the keys used just by the FOMO API that are built into the header above
		_headers.put( "fomo-kha-did", _headers.get("fomo-kha-udid") );
		
		_headers.put( "fomo-apikey", "YOUR_FOMO_API_KEY" );
		
		if( includeAppAPI ){
			Log.d("WCB" , "Including the custom app api key header");
			_headers.put( APP_API_KEY_HEADER , appAPI);
		}
		
		/* If the user is not logged in, we won't have a fomoToken so we won't set that header */
		if( fomoToken != null ){
			// Only logged-in callers pass a token. Every request then copies this header from the
			// shared map.
			_headers.put("fomo-token", fomoToken);
		}
		
		// Only key names are logged, not values, so the token and API keys do not appear in this
		// log line.
		Log.i( "HEADERS-WBC" , "The request headers are: " + _headers.keySet());
		
		// Loaded here once; handleError falls back to it for a null message.
		_genericErrorMessage = c.getResources().getString(R.string.signup_validation_error_in_code);
	} //end WebControllerBase constructor
	
	/**
	 * Generates a unique ID
	 * @return
	 */
	protected String getUnqiueIdentifier(){
		// Date.toString() has one-second resolution, so two calls on one device in the same second
		// return the same string. With no udid header, the prefix is the text "null".
		return _headers.get("fomo-kha-udid") + (new Date()).toString();
	}
	
	/**
	 * Explicitly set the object used to read headers back from server
	 * 
	 * @param reader
	 */
	protected void setHeaderReader( HeaderReader reader ){
		// Replaces any earlier reader; passing null turns header reading off.
		_headerReader = reader;
	}
	
	/**
	 * Build request to pull locale based on 
	 * zipcode
	 * 
	 * @param zipcode
	 * @return KHInternetRequest
	 */
	protected KHInternetRequest getRequestForLocale( String zipcode ){
		// Like every builder here, this method swallows any exception while building and returns
		// null, so callers must check for null before sending.
		KHInternetRequest request = null;
		
		try{
			// clone() returns Object, hence the unchecked cast. The map is shallow-copied, which
			// is enough because its keys and values are immutable Strings.
			@SuppressWarnings("unchecked")
			HashMap<String, String> headers = (HashMap<String, String>)_headers.clone(); //must be cloned so we don't effect the original headers
			
			/* Add the passed in params as headers */
				headers.put( "fomo-postalcode",  zipcode );
						
			Log.d(DEBUG,"The getRequestForLocale headers: " + headers.keySet());
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_GET_LOCALE_ZIPCODE, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		
		return request;
	}//end getRequestForLocale( String )
	
	/**
	 * Build request to pull locale based on 
	 * geo coordinates provided by android location API
	 * 
	 * @param loc
	 * @return
	 */
	protected KHInternetRequest getRequestForLocale( Location loc ){
		KHInternetRequest request = null;
		
		try{
			@SuppressWarnings("unchecked")
			HashMap<String, String> headers = (HashMap<String, String>)_headers.clone(); //must be cloned so we don't effect the original headers
			
			/*Add the passed in params as headers */
				headers.put( "fomo-lat",  "" + loc.getLatitude() );
				headers.put( "fomo-lon", "" + loc.getLongitude() );
				
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_GET_LOCALE_GEOCOORDS, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		
		return request;
	}//end getRequestForLocale( GeoCode )
	
	/**
	 * Validate an email address to see if it has
	 * already been used to create an account
	 * 
	 * @param email
	 * @return
	 */
	protected KHInternetRequest getRequestForEmailValidation( String email ){
		KHInternetRequest request = null;
		
		try{
			// The HashMap copy constructor gives the same shallow copy as clone, without the
			// unchecked cast. The email goes only in a header on this GET.
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* Add the passed in params as headers */
				headers.put( "fomo-email",  email );
						
			Log.d(DEBUG,"The getRequestForEmailValidation headers: " + headers.keySet());
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_VALIDATE_EMAIL, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		
		return request;
	}//end getRequestForEmailValidation(String)
	
	/**
	 * build a request to create a new user account, all
	 * JSON data is JSONObject
	 * 
	 * @param body
	 * @return
	 */
	protected KHInternetRequest getRequestForAccountCreation( JSONObject body ){
		KHInternetRequest request = null;
		try{
			 @SuppressWarnings("unchecked")
			 HashMap<String, String> headers = new HashMap<String, String>( _headers ); //make sure not to mutate the class value
						
				
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_CREATE_ACCOUNT, this, KHRequestBuilder.RequestProtocol.POST );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( body );
				
		}catch(Exception e ){}
		return request;
	}//end getRequestForAccountCreation()
	
	/**
	 * 
	 * builds a request object to update an existing user account 
	 * 
	 * @param body
	 * @param userId
	 * @return
	 */
	protected KHInternetRequest getRequestForUpdateUser( JSONObject body , long userId){
		KHInternetRequest request = null;
		try{
			 @SuppressWarnings("unchecked")
			 HashMap<String, String> headers = new HashMap<String, String>( _headers ); //make sure not to mutate the class value
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_USER + userId + ".json", this, KHRequestBuilder.RequestProtocol.PUT );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( body );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to log in a user, all
	 * JSON data is JSONObject
	 * 
	 * @param body
	 * @return
	 */
	protected KHInternetRequest getRequestForAccountLogin( JSONObject body ){
		KHInternetRequest request = null;
		try{
			 @SuppressWarnings("unchecked")
			 HashMap<String, String> headers = new HashMap<String, String>( _headers ); //make sure not to mutate the class value
						
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_LOGIN, this, KHRequestBuilder.RequestProtocol.POST );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( body );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * Build a request to forgot a password by sending an
	 * email to the account
	 * 
	 * @param email
	 * @return
	 */
	protected KHInternetRequest getRequestForForgotPassword( String email ){
		KHInternetRequest request = null;
		try{
			 @SuppressWarnings("unchecked")
			 HashMap<String, String> headers = new HashMap<String, String>( _headers ); //make sure not to mutate the class value
						
			 // The address travels in a header on a GET, not in a body.
			 headers.put("fomo-email", email);
			 
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FORGOT_PASSWORD, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				Log.d("WCB" , "The forgotPassword request builder: " + builder );
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/** Builds and returns a request to the API for a user to reset
	 * their password.
	 * 
	 * @param token The password reset token
	 * @param json JSON payload for the password reset
	 * @param id The users id
	 * @return Request to API for password reset
	 */	
	protected KHInternetRequest getRequestForResetPassword( String token, JSONObject json, String id ) {
		KHInternetRequest request = null;
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> headers = new HashMap<String, String>(_headers);
			headers.put("fomo-tokenForPasswordReset", token);
			// For id "42" this builds ".../User/42/resetPassword.json". The id is inserted as
			// given, so a null id becomes the text "null" in the path.
			KHRequestBuilder builder = new KHRequestBuilder(URL_BASE + URL_SUFFIX_FOR_USER + id + "/resetPassword.json", this, KHRequestBuilder.RequestProtocol.PUT);
			builder.setHeaders(headers);
			builder.setCanBeDuplicated(false);
			// This is the only builder here that sets a priority; the others leave the builder's
			// default.
			builder.setPriority(KHRequestBuilder.RequestPriority.NORMAL);
			Log.d("WCB getRequestForResetPassword", "headers: " + headers.keySet() + " and builder: " + builder);
			request = builder.buildJsonRequestWithPayload(json);
		} catch (Exception e) {
			
		}
		return request;
	}
	
	/**
	 * build a request to retreive all social accounts
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForSocialAccountIndex(){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
				
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_SOCIAL_INDEX, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}//end getRequestForSocialAccountIndex()
	
	/**
	 * build a request to retreive all social networks
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForSocialAccountTypeIndex(){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
				
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_SOCIAL_ACCOUNT_TYPES, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to add  a social account
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForAddSocialAccount( JSONObject socialAccount ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_SOCIAL_CREATION, this, KHRequestBuilder.RequestProtocol.POST );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( socialAccount );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to update a social account
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForUpdateSocialAccount( JSONObject socialAccount , long acctId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_SOCIAL_UPDATE + acctId + ".json", this, KHRequestBuilder.RequestProtocol.PUT );
				builder.setHeaders( headers );
				// Unlike most builders here, this one and the social account view pass true.
				builder.setCanBeDuplicated(true);
				request = builder.buildJsonRequestWithPayload( socialAccount );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to view a social account
	 * record on server
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForSocialAccountView( String id, String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
			//add the pingId if there is one
			if( pingId != null ){
				// The ping id header is optional and is left out entirely when pingId is null.
				headers.put("fomo-pingID", pingId);
			}
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_SOCIAL_UPDATE + id + URL_SUFFIX_FOR_PING_TAP_TO_MAPS, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(true);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to delete a social account
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForDeleteSocialAccount( JSONObject socialAccount, long acctId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_SOCIAL_UPDATE + acctId + ".json" , this, KHRequestBuilder.RequestProtocol.DELETE );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				// This DELETE also carries the account JSON as its body.
				request = builder.buildJsonRequestWithPayload( socialAccount );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to update an image
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getUpdateImageRequest( Bitmap bm , long userId){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_USER + userId + URL_SUFFIX_FOR_UPDATE_IMAGE_POST, this, KHRequestBuilder.RequestProtocol.PUT );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				// PNG is lossless, so Bitmap.compress ignores the quality value of 100 for this
				// format.
				request = builder.buildBinaryRequestWithBitmapPayload( bm,  Bitmap.CompressFormat.PNG, 100);
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to retreive all ping types
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForPingTypeIndex(){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
					
				
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING_TYPE_INDEX, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to retreive pings based on a location
	 * 
	 * 
	 * @return
	 */
	@Deprecated
	protected KHInternetRequest getRequestForPingIndex( double lat, double lon , int dow ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			//add the location as headers
			headers.put("fomo-lat", String.valueOf(lat));
			headers.put("fomo-lon", String.valueOf(lon));
			// dow is sent as its decimal text, e.g. 3 becomes "3". No range is checked here.
			headers.put("fomo-dow", String.valueOf(dow));
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING_INDEX, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * build a request to retreive pings inside a location boundary
	 * 
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForPingIndexWithBounds( double startLat, double startLong, double endLat, double endLong, int dow ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			//add the location bounds as headers
			headers.put("fomo-fromlat", String.valueOf(startLat));
			headers.put("fomo-fromlon", String.valueOf(startLong));
			headers.put("fomo-tolat", String.valueOf(endLat));
			headers.put("fomo-tolon", String.valueOf(endLong));
			headers.put("fomo-dow", String.valueOf(dow));
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING_INDEX, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){
			Log.d("EXCEPTION" , "The exception we caught while building ping index request is: " + e.getLocalizedMessage() );
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * builds a request to retrieve a single ping
	 * 
	 * @param pingId server id of ping
	 * @return
	 */
	protected KHInternetRequest getRequestForPing( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + ".json" , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * Builds request to inform server that notifications for a ping
	 * attached to an echo that can be auto collected upon arrival in a geofenced 
	 * location have been attempted
	 * 
	 * @param pingId
	 * @return
	 */
	protected KHInternetRequest getRequestForEchoOnArrivalAttempt( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + "/echoUponArrivalAttempt.json" , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to inform server that a ping succesfully
	 * created marker on sonar map, aka was viewed in analytics report
	 * is coutned as an "impression"
	 * 
	 * @param pingId server id of ping
	 * @return
	 */
	protected KHInternetRequest getRequestForSonarMapAnalyticsImpression( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + "/" + URL_SUFFIX_FOR_PUSH_PING_TO_SONAR_MAP_ANALYTICS , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to inform server that a marker
	 * on the sonar map created by a ping was tapped by user and the ping's info
	 * was presented inside the call out text box representing the ping
	 * 
	 * @param pingId server id of ping
	 * @return
	 */
	protected KHInternetRequest getRequestForSonarMapAnalyticsTap( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + "/" + URL_SUFFIX_FOR_SONAR_MAP_TAP_ANALYTICS , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to inform server that a ping was presented
	 * in a list on a sonar screen to be counted as a
	 * impression for a ping on the Sonar Screen analytics report
	 * 
	 * @param pingId server id of ping
	 * @return
	 */
	protected KHInternetRequest getRequestForSonarListAnalyticsImpression( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + "/" + URL_SUFFIX_FOR_SONAR_LIST_IMPRESSION , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to inform server that a ping in a list on a
	 * sonar screen was tapped, to be counted as a
	 * tap for a ping on the Sonar Screen analytics report
	 * 
	 * @param pingId server id of ping
	 * @return
	 */
	protected KHInternetRequest getRequestForSonarListAnalyticsTap( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + "/" + URL_SUFFIX_FOR_SONAR_LIST_TAP , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to inform server that a user has succesfully completed
	 * a share ping action.  Counted as an
	 * impression for a ping on the share/scan analytics report
	 * 
	 * @param pingId server id of ping
	 * @return
	 */
	protected KHInternetRequest getRequestForShareOrScanAnalytics( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + "/" + URL_SUFFIX_FOR_SHARE_OR_SCAN_SUCCEEDED_ANALYTCS , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to inform server that a ping was
	 * pushed to the map, for the analytics report
	 * 
	 * @param pingId server id of ping
	 * @return
	 */
	protected KHInternetRequest getRequestForPushPingToMapAnalytics( String pingId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + pingId + "/aspi.json" , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to retrieve a single ping based off of its QR code
	 * 
	 * @param qrCode
	 * @return
	 */
	protected KHInternetRequest getRequestForPingWithQRCode( String qrCode ){
		
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
				
				headers.put( "fomo-barcode" , qrCode ); 
				
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_PING + qrCode + ".bplist" , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
		
	/**
	 * Builds a request to retrieve a user by their
	 * id.
	 * 
	 * @param userId
	 * @return
	 */
	protected KHInternetRequest getRequestForUser( String userId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			Log.d("WBC" , "The headers for this request are: " + headers.keySet());
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_USER + userId + ".json" , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * For userId 42 this builds ".../User/42/pings.json". Unlike most builders, it logs the
	 * failure before returning null.
	 */
	protected KHInternetRequest getRequestForUserPublicPings( long userId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			Log.d("WBC" , "The headers for this request are: " + headers.keySet());
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_USER  + userId + URL_SUFFIX_USER_PINGS, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception exc){
			Log.e("WCB" , "Exception building userPublicPings request: " + exc.getLocalizedMessage());
			exc.printStackTrace();
		}
		return request;
	}

	
	/**
	 * Same path shape as the public pings request, ending in "/socialAccounts.json".
	 */
	protected KHInternetRequest getRequestForUserPublicSocialAccounts( long userId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_USER  + userId + URL_SUFFIX_USER_SOCIAL_ACCOUNTS, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	
	/**
	 * Builds a request object to create a new echo based
	 * off of a ping
	 * 
	 * 
	 * @param json
	 * @return
	 */
	protected KHInternetRequest getRequestForEcho( JSONObject json ){
		KHInternetRequest request = null;
		try{
			
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			// A null json throws here, before the builder is made, and the method returns null.
			Log.d("ECHO REQUEST" , "json for post is: " + json.toString() );
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_ECHO , this, KHRequestBuilder.RequestProtocol.POST );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( json );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * Builds a request object to create a new echo
	 * upon arrival
	 * 
	 * 
	 * @param json
	 * @return
	 */
	protected KHInternetRequest getRequestForEchoUponArrival( JSONObject json ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
			
			// Same endpoint and body as getRequestForEcho; only this "Y" header marks the arrival
			// case.
			headers.put("fomo-echouponarrival", "Y");
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_ECHO , this, KHRequestBuilder.RequestProtocol.POST );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( json );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a reuqest for redeeming an echo
	 * 
	 * @param echoID
	 * @param token
	 * @return
	 */
	protected KHInternetRequest getRequestForEchoRedemption( String echoID, String token ){
		
		KHInternetRequest request = null;
		
		Log.i("REDEEM" , "The echo id is: " + echoID );
		
		// The copy is made outside the try, and only IllegalArgumentException and
		// MalformedURLException are caught here. Any other runtime exception reaches the caller
		// instead of producing null.
		HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
		
		try {
			
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_ECHO_DELETE + echoID + URL_SUFFIX_FOR_ECHO_REDEMPTION, this, KHRequestBuilder.RequestProtocol.GET );
			
			// This header is named plain "token", without the "fomo-" prefix used elsewhere. It is
			// added before setHeaders so that it is in the map handed to the builder.
			headers.put("token", token);
				
			builder.setHeaders(headers);
			
			request = builder.buildJsonRequest();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return request;
	}
	
	/**
	 * Builds a request to get s3 token from server
	 * 
	 * @param token used to allow resource
	 * @return KHInternetRequest
	 */
	protected KHInternetRequest getRequestForS3Token( String token ){
		KHInternetRequest request = null;
		
		/* Add the token to the headers */
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
		
			try {
				KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_S3_TOKEN_FETCH, this, KHRequestBuilder.RequestProtocol.GET );
					// Same plain "token" header as in echo redemption, added before setHeaders.
					headers.put("token", token);
					
					builder.setHeaders(headers);
					
					request = builder.buildJsonRequest();
					
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		
		return request;
	}
	
	/**
	 * Builds a request for getting the content document
	 * for a single echo
	 * 
	 * @param echoID
	 * @return
	 */
	protected KHInternetRequest getRequestForEchoContentView( String echoID ){
		
		KHInternetRequest request = null;
		 
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers); //must be cloned so we don't effect the original headers
		
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_ECHO_DELETE  + echoID + URL_SUFFIX_FOR_ECHO_CONTENT, this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to get a single ping
	 * from QR code
	 * @param qrCode
	 * @return
	 */
	protected KHInternetRequest getRequestForPingFromQRCode( String qrCode ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			
			// The barcode travels only in this header; the path is always "Ping/scan.json".
			headers.put("fomo-barcode", qrCode);
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_PING_FOR_BARCODE , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
		
	/**
	 * builds a request for retrieving all of a users echo's 
	 * 
	 * @param batchHeaders Headers for batch modification
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForEchoIndex( HashMap<String, String> batchHeaders ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			
			/* append the bactch headers to the client headers */
			for( String key : batchHeaders.keySet() ){
				headers.put( key, batchHeaders.get(key) );
			}
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_ECHO_INDEX , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request for deleting a single echo pared with
	 * provide id.
	 * 
	 * @param echoId
	 * @return
	 */
	protected KHInternetRequest getRequestForDeleteEcho( long echoId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_ECHO_DELETE + echoId + ".json" , this, KHRequestBuilder.RequestProtocol.DELETE );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to retrieve the user connections
	 * from the server
	 * 
	 * @return
	 */
	protected KHInternetRequest getRequestForConnectionIndex( HashMap<String, String> batchHeaders ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			
			/* append the bactch headers to the client headers */
			for( String key : batchHeaders.keySet() ){
				// Same override rule as the echo index: batch values win over base headers with
				// the same key.
				headers.put( key, batchHeaders.get(key) );
			}
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_USER_CONNECTION_INDEX , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request object to 
	 * remove a user connection from server
	 * 
	 * @param connectionId
	 * @return
	 */
	protected KHInternetRequest getRequestForDeleteConnection( long connectionId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			
			/* build the request */
			
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_CONNECTION_DELETE + connectionId + ".json",  this, KHRequestBuilder.RequestProtocol.DELETE );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * builds a request to update a user connection
	 * on the server
	 * 
	 * @param connectionId
	 * @return
	 */
	protected KHInternetRequest getRequestForUpdateConnection( JSONObject body, long connectionId ){
		KHInternetRequest request = null;
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_USER_CONNECTION_UPDATE + connectionId + ".json" , this, KHRequestBuilder.RequestProtocol.PUT );
				builder.setHeaders( headers );
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( body );
				
		}catch(Exception e ){}
		return request;
	}
	
	/**
	 * Builds a request object to change a User's
	 * "on/off" Sonor State
	 * 
	 * 
	 * @param newState be true or false, based on whether sonor on or off
	 * @return
	 */
	protected KHInternetRequest getRequestForSonarStateChange( boolean newState , String userInternalId){
		KHInternetRequest request = null;
		JSONObject json = new JSONObject();
		int sonarState;
		
		//If on, send 1, ir off send 0
		sonarState = newState ? 1 : 0;
		
		/* our flag injects a "isSonarOn" key with an int value desribing "on" or "off" */
		try {
			json.put("isSonarOn", sonarState);
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_SUFFIX_FOR_SONOR_STATE_CHANGE + userInternalId + ".json" , this, KHRequestBuilder.RequestProtocol.PUT );
				builder.setHeaders(new HashMap<String, String>(_headers));
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequestWithPayload( json );
			
		} catch (Exception e) {
		}
		return request;
	}
	
	/**
	 * Build a request for entering a beacon's range
	 * @param beaconIdentifier identifier of beacon in range
	 * @return
	 */
	protected KHInternetRequest getRequestForBeaconEnteredRange( String beaconIdentifier){
		KHInternetRequest request = null;
		
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			// The beacon id goes only in this header; the enter and exit requests differ by path
			// alone.
			headers.put("fomo-beaconIdentifier", beaconIdentifier);
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_PATH_FOR_BEACON_RESOURCE + "userEnteredRange.json" , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders(headers);
				Log.d("BEACON" , "The headers for beaconEnteredRange request are: " + builder.getHeaders());
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
		}catch(Exception e){}
		
		return request;
	}
	
	/**
	 * Build a request for exiting a beacon's range
	 * @param beaconIdentifier identifier of beacon exiting range
	 * @return
	 */
	protected KHInternetRequest getRequestForBeaconExitedRange( String beaconIdentifier ){
		KHInternetRequest request = null;
		
		try{
			HashMap<String, String> headers = new HashMap<String, String>(_headers ); //must be cloned so we don't effect the original headers
			headers.put("fomo-beaconIdentifier", beaconIdentifier);
			
			/* build the request */
			KHRequestBuilder builder = new KHRequestBuilder( URL_BASE + URL_PATH_FOR_BEACON_RESOURCE + "userExitedRange.json" , this, KHRequestBuilder.RequestProtocol.GET );
				builder.setHeaders(headers);
				Log.d("BEACON" , "The headers for beaconExitedRange request are: " + builder.getHeaders());
				builder.setCanBeDuplicated(false);
				request = builder.buildJsonRequest();
		}catch(Exception e){}
		
		return request;
	}
	
	/**
	 * 
	 * Helper method which reads an httpEntity into a String
	 * 
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("resource")
	protected String getStringFromEntity( HttpEntity entity ){
		
		BufferedReader br = null;
		String results = null;
		try{
		
			// The body is always decoded as UTF-8, whatever charset the response declares. A null
			// entity throws inside the try, and the method returns null.
			br = new BufferedReader( new InputStreamReader(entity.getContent(), "UTF-8") );
			StringBuilder strBuilder = new StringBuilder();
			// readLine drops line breaks, so "a\nb" becomes "ab". JSON still parses, but any text
			// that relies on newlines loses them.
			for ( String strTmp; (strTmp = br.readLine() ) != null; ) {
		    	strBuilder.append(strTmp);
		    }
		
			results = strBuilder.toString();
			
		}catch(Exception e){
		
			results = null;
		
		}finally {
			// Close failures are ignored so they cannot replace a result that was already read.
			try {
				if( br != null ){
					br.close();
				}
			} catch (IOException e) {}
		}
		
		return results;
	}
	
	///////////////////////////////////////////////////////
	// Request Response Handling Functions
	///////////////////////////////////////////////////////
	
	@Override
	public void handleResponse(HttpResponse response) {
		// Only successful responses reach the header reader and the body parser; all others go to
		// the error branches below.
		if( KHInternetUtilities.isServerResponseSuccessful(response) ){
			
			// The reader sees all headers of a successful response before the body is read or
			// handed to handleStringResponse. Error responses never reach it.
			if( _headerReader != null ){
				_headerReader.handleHeaders( response.getAllHeaders() );
			}
			
			//pull the string data from the response
			String results = getStringFromEntity( response.getEntity() );
			
			// getStringFromEntity returns null for any read failure, never partial text. A
			// successful status with an unreadable body therefore still ends in handleError.
			if( results == null ){
				handleError("error parsing http entity from server");
			}else{
				//turn the string data into something subclass objects can use
				handleStringResponse(results);
			}
			
		} else if (response != null) {
			// Only the first "fomo-error" header is used. getHeaders returns an empty array, not
			// null, when there is none.
			Header[] HEAD = response.getHeaders(HEADER_FOMO_ERROR);
			if (HEAD.length > 0) {
				Header head = HEAD[0];
				// The server's text goes straight to showError and skips handleError, so it is not
				// logged and is never replaced by the generic message.
				showError(head.getValue());
			} else {
				handleError("headers were empty");
			}
		} else {
			handleError("http response was null");
		}
	}//end handleResponse()

	//by default we just sent the error to the basic error handler
	@Override
	public void handleError(String errorMsg) {
		Log.e( getControllerName() + ".handleError()", errorMsg );
		// A null message falls back to the generic text loaded in the constructor.
		showError( errorMsg != null ? errorMsg : _genericErrorMessage ); //fall back to the generic message when there is no error text
	}

	
	/**
	 * Receives the whole body as one string with line breaks removed. It is only called for
	 * successful responses whose body could be read.
	 */
	protected abstract void handleStringResponse( String response );
	/**
	 * Receives either the server's "fomo-error" text or a message passed through handleError.
	 */
	protected abstract void showError( String errorMsg );
	/**
	 * Used as the log tag prefix in handleError, e.g. "<name>.handleError()".
	 */
	protected abstract String getControllerName();
	
}//end WebControllerBase
