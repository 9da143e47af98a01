/*
 * Reports a beacon entering or leaving range to the server and relays the outcome to an optional
 * BeaconCallback. Each process call records the event type and beacon id in fields, then starts an
 * AsyncTask whose doInBackground builds the matching request through inherited builders and queues
 * it on the shared KHInternetRequestController. The outcome arrives later through the overridden
 * showError and handleStringResponse hooks. Those hooks read the same fields to pick the enter or
 * exit callback, so they describe whichever process call set the fields last. A null id starts no
 * request.
 */
package com.syveto.anfomo.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

public class FOMOBeaconController extends WebControllerBase
{

	private static final String TAG = FOMOBeaconController.class.getSimpleName();

	/**
	 * Set by the last process call. The result hooks send anything other than BEACON_ENTER to the
	 * exit callbacks, including the null value before any call.
	 */
	private enum RequestType
	{
		BEACON_ENTER, BEACON_EXIT
	}

	public interface BeaconCallback extends ShowErrorInterface
	{
		public void beaconDidFailProcessEnterRangeWithBeaconIdentifier(String beaconIdentifier);

		public void beaconDidFinishProcessEnterRangeWithBeaconIdentifier(String beaconIdentifier);

		public void beaconDidFailProcessExitRangeWithBeaconIdentifier(String beaconIdentifier);

		public void beaconDidFinishProcessExitRangeWithBeaconIdentifier(String beaconIdentifier);
	}

	private String _beaconID;

	private RequestType _requestType;

	private BeaconCallback _beaconCallback;

	public FOMOBeaconController(Context context, BeaconCallback callback, String token)
	{
		super(context, token);
		this._beaconCallback = callback;
	}

	/**
	 * Leaves the callback null, so the result hooks only log.
	 */
	public FOMOBeaconController(Context context)
	{
		super(context);
	}

	public void processDidEnterRangeWithBeaconIdentifier(String beaconIdentifier)
	{
		this._requestType = RequestType.BEACON_ENTER;

		this._beaconID = beaconIdentifier;
		// The type and id are stored even when the id is null, so a later result hook reports that
		// null id with this call's type.
		if (_beaconID != null)
		{
			new SendEnterRangeBeaconRequest().execute(_beaconID);
		}
	}

	public void processDidExitRangeWithBeaconIdentifier(String beaconIdentifier)
	{
		this._requestType = RequestType.BEACON_EXIT;

		this._beaconID = beaconIdentifier;
		if (_beaconID != null)
		{
			new SendExitRangeBeaconRequest().execute(_beaconID);
		}
	}

	private class SendEnterRangeBeaconRequest extends AsyncTask<String, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// The id is the one given to execute, so queued tasks keep their own beacon.
			KHInternetRequest request = getRequestForBeaconEnteredRange(params[0]);
			Log.d("BEACON", "The beacon enter range request: " + request + " for beacon id: " + params[0]);

			// The request is built and queued off the UI thread. This task returns nothing, and
			// the server's answer arrives through the result hooks instead.
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}

	}

	private class SendExitRangeBeaconRequest extends AsyncTask<String, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(String... params)
		{
			KHInternetRequest request = getRequestForBeaconExitedRange(params[0]);
			Log.d("BEACON", "The beacon exit range request: " + request + " for beacon id: " + params[0]);

			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}

	}

	@Override
	protected void showError(String errorMessage)
	{
		Log.d("BEACON", "the beacon request error message is: " + errorMessage);
		// A controller built without a callback stops here after logging.
		if (this._beaconCallback != null)
		{
			if (this._requestType == RequestType.BEACON_ENTER)
				this._beaconCallback.beaconDidFailProcessEnterRangeWithBeaconIdentifier(this._beaconID);
			else
				this._beaconCallback.beaconDidFailProcessExitRangeWithBeaconIdentifier(this._beaconID);
		}
	}

	@Override
	protected void handleStringResponse(String response)
	{
		Log.d("BEACON", "the beacon request response is: " + response);
		if (this._beaconCallback != null)
		{
			if (this._requestType == RequestType.BEACON_ENTER)
				this._beaconCallback.beaconDidFinishProcessEnterRangeWithBeaconIdentifier(this._beaconID);
			else
				this._beaconCallback.beaconDidFinishProcessExitRangeWithBeaconIdentifier(this._beaconID);
		}
	}

	@Override
	protected String getControllerName()
	{
		return FOMOBeaconController.class.getSimpleName();
	}
}
