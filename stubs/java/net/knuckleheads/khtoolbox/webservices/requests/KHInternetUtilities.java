// Stand-in for the KH toolbox's KHInternetUtilities (net.knuckleheads.khtoolbox, a library no registry serves):
// the response check the app calls.
package net.knuckleheads.khtoolbox.webservices.requests;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class KHInternetUtilities {

	/** True for a 2xx status; false for null or any other status. */
	public static boolean isServerResponseSuccessful(HttpResponse response) {
		if (response == null) return false;
		StatusLine status = response.getStatusLine();
		if (status == null) return false;
		int code = status.getStatusCode();
		return code >= 200 && code < 300;
	}
}
