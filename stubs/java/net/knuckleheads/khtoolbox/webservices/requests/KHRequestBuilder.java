// Stand-in for the KH toolbox's KHRequestBuilder (net.knuckleheads.khtoolbox, a library no registry serves):
// describes one HTTP request (absolute URL, callback, verb, headers, flags) and builds a KHInternetRequest
// with no body, a JSON body or a compressed bitmap body.
package net.knuckleheads.khtoolbox.webservices.requests;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONObject;

import android.graphics.Bitmap;

public class KHRequestBuilder {

	public enum RequestProtocol { GET, POST, PUT, DELETE }

	/** Queue priority; requests of equal priority run in the order they were added. */
	public enum RequestPriority { NORMAL }

	private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";

	private final URL _url;
	private final KHInternetRequestCallback _callback;
	private final RequestProtocol _protocol;
	private HashMap<String, String> _headers = new HashMap<String, String>();
	private boolean _canBeDuplicated = true;
	private RequestPriority _priority = RequestPriority.NORMAL;

	/**
	 * @throws MalformedURLException when url is null, not absolute or not http/https.
	 */
	public KHRequestBuilder(String url, KHInternetRequestCallback callback, RequestProtocol protocol)
			throws MalformedURLException {
		if (protocol == null) throw new IllegalArgumentException("protocol is null");
		_url = new URL(url);
		String scheme = _url.getProtocol();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			throw new MalformedURLException("not an http(s) URL: " + url);
		}
		_callback = callback;
		_protocol = protocol;
	}

	/** Every entry is sent as a request header (entries with a null value are left out). */
	public void setHeaders(HashMap<String, String> headers) {
		_headers = headers != null ? new HashMap<String, String>(headers) : new HashMap<String, String>();
	}

	public HashMap<String, String> getHeaders() {
		return _headers;
	}

	/** false: while an identical request (verb, URL, body) is pending, this one is not sent again. */
	public void setCanBeDuplicated(boolean canBeDuplicated) {
		_canBeDuplicated = canBeDuplicated;
	}

	public void setPriority(RequestPriority priority) {
		_priority = priority != null ? priority : RequestPriority.NORMAL;
	}

	/** A request without a body that expects a JSON answer. */
	public KHInternetRequest buildJsonRequest() {
		return new KHInternetRequest(_protocol, _url, _headers, null, JSON_CONTENT_TYPE, _callback,
				_canBeDuplicated, _priority);
	}

	/** A request whose body is the JSON text of payload. */
	public KHInternetRequest buildJsonRequestWithPayload(JSONObject payload) {
		byte[] body = (payload != null ? payload.toString() : "{}").getBytes(Charset.forName("UTF-8"));
		return new KHInternetRequest(_protocol, _url, _headers, body, JSON_CONTENT_TYPE, _callback,
				_canBeDuplicated, _priority);
	}

	/** A request whose body is the bitmap compressed with format and quality (raw bytes, image content type). */
	public KHInternetRequest buildBinaryRequestWithBitmapPayload(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null || format == null) throw new IllegalArgumentException("no bitmap or format");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!bitmap.compress(format, quality, out)) throw new IllegalArgumentException("bitmap could not be compressed");
		String contentType;
		if (format == Bitmap.CompressFormat.PNG) {
			contentType = "image/png";
		} else if (format == Bitmap.CompressFormat.JPEG) {
			contentType = "image/jpeg";
		} else {
			contentType = "image/webp";
		}
		return new KHInternetRequest(_protocol, _url, _headers, out.toByteArray(), contentType, _callback,
				_canBeDuplicated, _priority);
	}
}
