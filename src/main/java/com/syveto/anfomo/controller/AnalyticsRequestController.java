package com.syveto.anfomo.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

/**
 * This class is used to handle analytics requests. Each request is queued
 * on the KHInternetRequestController from a background task, which is handed its
 * own ids through execute, so a later initiate call made before an earlier task
 * runs does not change the id that task sends.
 */
public class AnalyticsRequestController extends WebControllerBase {
     
	
	public AnalyticsRequestController(Context context, String fomoToken) {
		super(context, fomoToken);
	}

	public void initiateRequestForEchoOnArrivalAttempt(String pingID) {
		Log.d("ARC", "initiating request for echo on arrival attempt with pingID: " + pingID);
		// AsyncTask instances must be created and executed on the main thread.
		new SendEchoOnArrivalAttemptRequest().execute(pingID);
	}
	
	public void initiateRequestForWaveContent(String waveID) {
		Log.d("ARC","initiating request for wave content view");
		// Only this request takes the echo id.
		new SendContentViewRequest().execute(waveID);
	}
	
	/**
	 * Only this request uses two ids: the account id first, then the ping id.
	 */
	public void initiateRequestForSocialContentView(String accountID, String pingID){
		Log.d("ARC", "initiating request for social content view");
		new SendSocialAccountRequest().execute(accountID, pingID);
	}
	
	public void initiateRequestForMapImpression(String pingID){
		Log.d("ARC", "initiating request for map marker impression with pingID: " + pingID);
		new SendMapImpressionRequest().execute(pingID);
	}
	
	public void initiateRequestForMapTap(String pingID){
		Log.d("ARC", "initiating request for map marker tap with pingID: " + pingID);
		new SendMapTapRequest().execute(pingID);
	}
	
	public void initiateRequestForListImpression(String pingID){
		Log.d("ARC", "initiating request for list impression with pingID: " + pingID);
		new SendListImpressionRequest().execute(pingID);
	}
	
	public void initiateRequestForListTap(String pingID){
		Log.d("ARC", "initiating request for list tap with pingID: " + pingID);
		new SendListTapRequest().execute(pingID);
	}
	
	public void initiateRequestForShareOrScan(String pingID){
		Log.d("ARC", "initiating request for share or scan with pingID: " + pingID);
		new SendShareScanOpenRequest().execute(pingID);
	}
	
	public void initiateRequestForPingMapNotification(String pingID){
		Log.d("ARC","initiating request for push ping to map with pingID" + pingID);
		new SendPushPingToMapRequest().execute(pingID);
	}

	@Override
	protected void showError(String errorMessage) {
		Log.d("ARC", "Error: " + errorMessage);
	}

	@Override
	protected void handleStringResponse(String response) {
		Log.d("ARC", "Response: " + response);
	}

	@Override
	protected String getControllerName() {
		return AnalyticsRequestController.class.getSimpleName();
	}
	
	private class SendEchoOnArrivalAttemptRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			// This only queues the request. Sending it and handling its result happen in the
			// shared controller.
			KHInternetRequest request = getRequestForEchoOnArrivalAttempt(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
		
	}
	
	private class SendContentViewRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForEchoContentView(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
		
	}
	
	private class SendSocialAccountRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForSocialAccountView(params[0], params[1]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
	}
	
	private class SendMapImpressionRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForSonarMapAnalyticsImpression(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
	}
	
	private class SendMapTapRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForSonarMapAnalyticsTap(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
	}

	private class SendListImpressionRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForSonarListAnalyticsImpression(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
	}
	
	private class SendListTapRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForSonarListAnalyticsTap(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
	}
	
	private class SendShareScanOpenRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected void onPreExecute() {
			// nothing to show in terms of UI, just return
		}

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForShareOrScanAnalytics(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
	}
	
	/**
	 * There is no onPreExecute override here; the default does nothing, which matches the other
	 * tasks.
	 */
	private class SendPushPingToMapRequest extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			KHInternetRequest request = getRequestForPushPingToMapAnalytics(params[0]);
			KHInternetRequestController.getInstance().addRequest(request);
			return null;
		}
	}
}
