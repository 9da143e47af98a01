package com.syveto.anfomo.controller;

import android.content.Context;

import com.syveto.anfomo.R;
import com.syveto.anfomo.model.UserConnection;

import java.util.ArrayList;
import java.util.List;

import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequest;
import net.knuckleheads.khtoolbox.webservices.requests.KHInternetRequestController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The controller that gets Waves connections from the server.
 */
public class WavesConnectionWebController extends BatchedWebController
{

	/**
	 * The interface to callback when we're finished getting the waves connection information.
	 */
	public interface ConnectionWebControllerCallback extends ShowErrorInterface
	{
		/**
		 * Handles a list of waves connection.
		 * @param wavesConnections The list of waves connections.
		 */
		public void handleUserConnections(List<UserConnection> wavesConnections);
	}

	/**
	 * Must be non-null, because showError and handleStringResponse use it without a check.
	 */
	private ConnectionWebControllerCallback _callback;

	/**
	 * The default constructor. Initializes a new instance of the WavesConnectionWebController.
	 * @param context The application context.
	 * @param fomoToken The token used for determining which user is having their connections checked.
	 * @param callback The callback when completed.
	 */
	public WavesConnectionWebController(Context context, String fomoToken, ConnectionWebControllerCallback callback)
	{
		super(context, fomoToken);

		_callback = callback;
		// Replaces the inherited generic error text with the connection download message.
		_genericErrorMessage = context.getResources().getString(R.string.echo_connection_download_error);
	}

	/**
	 * Requests the user connections from the server.
	 */
	public void initiateRequestForConnectionIndex()
	{
		// Batch headers from BatchedWebController go with the request.
		KHInternetRequest connectionIndexRequest = getRequestForConnectionIndex(getBatchHeaders());
		KHInternetRequestController.getInstance().addRequest(connectionIndexRequest);
	}

	/**
	 * Sends a connection's changed state; the reply is that connection.
	 */
	public void initiateRequestForUpdateConnection(UserConnection connection)
	{
		KHInternetRequestController.getInstance().addRequest(getRequestForUpdateConnection(connection.toJson(), connection.getId()));
	}

	/**
	 * Removes the connections from the server, one request each; each reply is that connection.
	 */
	public void initiateRequestForDeleteConnections(List<UserConnection> connections)
	{
		for (UserConnection connection : connections)
		{
			KHInternetRequestController.getInstance().addRequest(getRequestForDeleteConnection(connection.getId()));
		}
	}

	@Override
	protected void showError(String errorMessage)
	{
		_callback.showErrorToUser(errorMessage);
	}

	@Override
	protected void handleStringResponse(String response)
	{
		try
		{
			// The index body is a JSON array; an empty array hands an empty list to the callback.
			// An update or delete answers with the one connection, handed on as a list of one.
			final JSONArray jArray = response.trim().startsWith("{") ? new JSONArray().put(new JSONObject(response)) : new JSONArray(response);
			final List<UserConnection> connections = new ArrayList<UserConnection>();
			final int size = jArray.length();

			for (int i = 0; i < size; i++)
			{
				connections.add(new UserConnection(jArray.getJSONObject(i)));
			}

			_callback.handleUserConnections(connections);
		}
		catch (Exception exception)
		{
			handleError(exception.getMessage());
		}
	}

	@Override
	protected String getControllerName()
	{
		return WavesConnectionWebController.class.getSimpleName();
	}
}
