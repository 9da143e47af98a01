package com.syveto.anfomo.controller;

import android.content.Context;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

/**
 * The controller for handling downloading images from S3
 */
public class S3ImageViewController extends WebControllerBase
{
	/**
	 * The interface that needs to be implemented from the client
	 */
	public interface S3CallbackHandler extends ShowErrorInterface
	{
		/**
		 * Receives the raw response body as imageUrl, with no parsing.
		 */
		public void handleGetS3TokenCallback(String imageUrl);
	}

	/**
	 * The types of request for the web requests
	 */
	private enum RequestType
	{
		S3_TOKEN, IMAGE_DOWNLOAD
	}

	/**
	 * The callback
	 */
	private S3CallbackHandler _callback;

	/**
	 * The request type
	 */
	private RequestType _requestType;

	/**
	 * The private token from S3
	 */
	private String _token;

	/**
	 * Initializes a new instance of the Controller
	 * 
	 * @param context
	 *            The context
	 * @param callback
	 *            The callback
	 */
	public S3ImageViewController(Context context, S3CallbackHandler callback, String token)
	{
		super(context, token);
		this._callback = callback;
	}

	/**
	 * Gets the private token for an image
	 * 
	 * @param imageS3Key
	 *            The key for S3
	 */
	public void initiateRequestForS3Token(String imageS3Key)
	{
		this._requestType = RequestType.S3_TOKEN;
		// The key is passed through as given.
		KHInternetRequest request = getRequestForS3Token(imageS3Key);
		KHInternetRequestController.getInstance().addRequest(request);
	}

	@Override
	protected void showError(String errorMessage)
	{
		// The callback must be non-null, because it is used without a check.
		this._callback.showErrorToUser(errorMessage);
	}

	@Override
	protected void handleStringResponse(String response)
	{
		// The body goes straight to the callback as the image URL, whatever request type was set.
		this._callback.handleGetS3TokenCallback(response);
	}

	@Override
	protected String getControllerName()
	{
		return S3ImageViewController.class.getSimpleName();
	}

}
