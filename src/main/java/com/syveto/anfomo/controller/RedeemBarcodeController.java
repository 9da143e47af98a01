package com.syveto.anfomo.controller;

import android.content.Context;
import android.util.Log;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

/**
 * Handles the request for redeeming a ping.
 */
public class RedeemBarcodeController extends WebControllerBase
{

	/**
	 * The callback to handle whether the ping was redeemed or not.
	 */
	public interface RedeemCallback extends ShowErrorInterface
	{
		/**
		 * Called when the redemption request has finished.
		 */
		public void handleRedeemCallback(boolean wasRedeemed);
	}

	/**
	 * Must be non-null, because showError and handleStringResponse call it without a check.
	 */
	private RedeemCallback _callback;

	public RedeemBarcodeController(Context context, RedeemCallback callback, String token)
	{
		super(context, token);
		this._callback = callback;
	}

	public void initiateRedeemRequest(String pingId, String pingPurchaseToken)
	{
		// The outcome arrives later through handleStringResponse or showError, not from this call.
		KHInternetRequest request = getRequestForEchoRedemption(pingId, pingPurchaseToken);
		KHInternetRequestController.getInstance().addRequest(request);
	}

	@Override
	protected void showError(String errorMessage)
	{
		this._callback.showErrorToUser(errorMessage);
	}

	@Override
	protected void handleStringResponse(String response)
	{
		// Any response body, whatever its content, is reported as redeemed.
		Log.i("REDEEM", "The response is: " + response);
		// TODO: Handle the response to confirm the ping was properly redeemed
		this._callback.handleRedeemCallback(true);
	}

	@Override
	protected String getControllerName()
	{
		return RedeemBarcodeController.class.getSimpleName();
	}

}
