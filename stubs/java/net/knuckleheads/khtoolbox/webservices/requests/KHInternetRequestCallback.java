// Stand-in for the KH toolbox's KHInternetRequestCallback (net.knuckleheads.khtoolbox, a library no registry serves):
// the callback a KHInternetRequest reports to. Exactly the two methods the app implements.
package net.knuckleheads.khtoolbox.webservices.requests;

import org.apache.http.HttpResponse;

public interface KHInternetRequestCallback {

	/** Called for every answer from the server, whatever its HTTP status, on a worker thread. */
	void handleResponse(HttpResponse response);

	/** Called only when no answer came (connection or I/O failure), on a worker thread. */
	void handleError(String errorMsg);
}
