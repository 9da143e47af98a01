/*
 * Fetches pings, ping types and single pings from the server, and posts sonar on/off changes,
 * returning each result through a SonarCallback. Each initiate method stores a request type in a
 * field, then queues a request built by an inherited builder on the shared
 * KHInternetRequestController. The overridden handleStringResponse branches on that field. It
 * parses the body as a JSON array of pings or ping types, as a single ping object, or not at all
 * for a state change, so the field must describe the request whose response is arriving. Parse
 * failures go to the inherited handleError.
 */
package com.syveto.anfomo.controller;

import android.content.Context;
import android.util.Log;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.Ping;
import com.syveto.anfomo.model.PingType;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server requests for pings, ping types and the sonar state.
 */
public class SonarController extends WebControllerBase
{

	public interface SonarCallback extends ShowErrorInterface
	{
		// Handles the response for all pings
		public void handlePingResponse(List<Ping> pings);

		// Handles the response for a single ping
		public void handlePing(Ping ping);

		// When the sonar state was successfully changed
		public void handleSonarStateChangeResponse(boolean onState);

		public void handlePingTypeResponse(List<PingType> pingTypes);
	}

	private SonarCallback _callback;

	/**
	 * Holds only the type of the latest request, so a response is parsed according to whichever
	 * initiate method ran last.
	 */
	private enum RequestType
	{
		PING_TYPE_INDEX, PINGS, INDIVIDUAL_PING, SONAR_STATE_CHANGE
	}

	private RequestType _requestType;

	/**
	 * Refilled in place on every PINGS response and handed out as is by getPings and
	 * handlePingResponse, so a held reference changes on the next such response.
	 */
	private List<Ping> _pings;

	public SonarController(Context context, SonarCallback callback)
	{
		super(context);
		this._callback = callback;
		this._pings = new ArrayList<Ping>();
		this._requestType = RequestType.PING_TYPE_INDEX;
		this._genericErrorMessage = context.getResources().getString(R.string.add_account_generic_server_error);
	}

	/**
	 * This constructor is to make a call when controlling the sonar toggle state
	 * 
	 * @param context
	 * @param callback
	 */
	public SonarController(Context context, SonarCallback callback, boolean doNothing)
	{
		super(context);
		this._callback = callback;
		// The boolean parameter is not read. This starting type is the only difference from the
		// two-argument constructor.
		this._requestType = RequestType.SONAR_STATE_CHANGE;
		this._pings = new ArrayList<Ping>();
		this._genericErrorMessage = context.getResources().getString(R.string.add_account_generic_server_error);
	}

	public SonarController(Context context, SonarCallback callback, String fomoToken)
	{
		super(context, fomoToken);
		this._callback = callback;
		this._pings = new ArrayList<Ping>();
		this._requestType = RequestType.PING_TYPE_INDEX;
		this._genericErrorMessage = context.getResources().getString(R.string.add_account_generic_server_error);
	}

	public List<Ping> getPings()
	{
		return _pings;
	}

	public void intitiateRequestForPingFromQRCode(String barcode)
	{
		this._requestType = RequestType.INDIVIDUAL_PING;
		KHInternetRequest request = getRequestForPingFromQRCode(barcode);
		KHInternetRequestController.getInstance().addRequest(request);
	}

	/**
	 * Queries by a centre point and a distance, while the bounds version below sends a map
	 * rectangle instead.
	 */
	@Deprecated
	public void initiateRequestForPingIndex(double latitudeIn, double longitudeIn, int distanceIn)
	{
		this._requestType = RequestType.PINGS;
		KHInternetRequest request = getRequestForPingIndex(latitudeIn, longitudeIn, distanceIn);
		KHInternetRequestController.getInstance().addRequest(request);
	}

	public void initiateRequestForPingIndexWithBounds(VisibleRegion bounds, int distanceIn)
	{
		this._requestType = RequestType.PINGS;
		// The northeast corner becomes the start and the southwest the end. For a region spanning
		// 40,-74 to 41,-73 this sends start 41,-73 and end 40,-74.
		double startLatitude = bounds.latLngBounds.northeast.latitude;
		double startLongitude = bounds.latLngBounds.northeast.longitude;
		double endLatitude = bounds.latLngBounds.southwest.latitude;
		double endLongitude = bounds.latLngBounds.southwest.longitude;

		KHInternetRequest request = getRequestForPingIndexWithBounds(startLatitude, startLongitude, endLatitude, endLongitude, distanceIn);
		KHInternetRequestController.getInstance().addRequest(request);
	}

	public void initiateRequestForPingTypes()
	{
		this._requestType = RequestType.PING_TYPE_INDEX;
		KHInternetRequest request = getRequestForPingTypeIndex();
		KHInternetRequestController.getInstance().addRequest(request);
	}

	public void intitiateRequestForPing(String id)
	{
		this._requestType = RequestType.INDIVIDUAL_PING;
		KHInternetRequest request = getRequestForPing(id);
		KHInternetRequestController.getInstance().addRequest(request);
	}

	public void initiateRequestForSonarStateChange(String userId, boolean isOn)
	{
		this._requestType = RequestType.SONAR_STATE_CHANGE;
		// The builder takes isOn before userId, the reverse of this method's parameter order.
		KHInternetRequest request = getRequestForSonarStateChange(isOn, userId);
		KHInternetRequestController.getInstance().addRequest(request);
	}

	@Override
	protected void showError(String errorMessage)
	{
		Log.d("SONAR_CONTROLLER", "showError with message: " + errorMessage);
		this._callback.showErrorToUser(errorMessage);
	}

	@Override
	protected void handleStringResponse(String response)
	{

		try
		{
			if (this._requestType == RequestType.PINGS)
			{
				// Clears rather than replacing the list, so references obtained from getPings stay
				// current. The else branch only covers a null list.
				if (_pings != null)
					_pings.clear();
				else
					_pings = new ArrayList<Ping>();
				Log.d("SONAR_CONTROLLER", "handleStringReponse for PINGS request type with response: " + response);
				final JSONArray jArray = new JSONArray(response);
				final int size = jArray.length();
				// Each element must be a JSON object. A bad element throws JSONException, which
				// skips the callback and leaves _pings holding the pings parsed before it. For
				// example, with three elements where the second is invalid, _pings keeps one.
				for (int i = 0; i < size; i++)
				{
					_pings.add(new Ping(jArray.getJSONObject(i)));
				}
				this._callback.handlePingResponse(_pings);
			}
			else if (this._requestType == RequestType.PING_TYPE_INDEX)
			{
				List<PingType> types = new ArrayList<PingType>();
				final JSONArray jArray = new JSONArray(response);
				final int size = jArray.length();
				for (int i = 0; i < size; i++)
				{
					types.add(new PingType(jArray.getJSONObject(i)));
				}
				this._callback.handlePingTypeResponse(types);
			}
			else if (this._requestType == RequestType.SONAR_STATE_CHANGE)
			{
				// Reports true for any response without reading the body.
				this._callback.handleSonarStateChangeResponse(true);
			}
			else if (this._requestType == RequestType.INDIVIDUAL_PING)
			{
				// The body must be one JSON object. An array body throws here and goes to
				// handleError.
				final JSONObject json = new JSONObject(response);
				Ping ping = new Ping(json);
				this._callback.handlePing(ping);
			}

		}
		catch (JSONException e)
		{
			// The exception message is passed to the inherited handleError rather than to
			// showError directly.
			handleError(e.getMessage());
		}
	}

	@Override
	protected String getControllerName()
	{
		return SonarController.class.getSimpleName();
	}
}
