// Stand-in for the KH toolbox's KHInternetRequest (net.knuckleheads.khtoolbox, a library no registry serves):
// one fully described HTTP request (verb, URL, headers, body, callback) that KHInternetRequestController runs
// over HttpURLConnection. Two requests are equal when verb, URL, headers and body are equal (used to spot duplicates).
package net.knuckleheads.khtoolbox.webservices.requests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class KHInternetRequest {

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final KHRequestBuilder.RequestProtocol _protocol;
	private final URL _url;
	private final HashMap<String, String> _headers;
	private final byte[] _body;
	private final String _contentType;
	private final KHInternetRequestCallback _callback;
	private final boolean _canBeDuplicated;
	private final KHRequestBuilder.RequestPriority _priority;

	KHInternetRequest(KHRequestBuilder.RequestProtocol protocol, URL url, HashMap<String, String> headers,
			byte[] body, String contentType, KHInternetRequestCallback callback, boolean canBeDuplicated,
			KHRequestBuilder.RequestPriority priority) {
		_protocol = protocol;
		_url = url;
		_headers = headers != null ? new HashMap<String, String>(headers) : new HashMap<String, String>();
		_body = body;
		_contentType = contentType;
		_callback = callback;
		_canBeDuplicated = canBeDuplicated;
		_priority = priority;
	}

	KHInternetRequestCallback getCallback() { return _callback; }
	boolean canBeDuplicated() { return _canBeDuplicated; }
	KHRequestBuilder.RequestPriority getPriority() { return _priority; }
	HashMap<String, String> getHeaders() { return _headers; }
	int getBodyLength() { return _body == null ? 0 : _body.length; }

	/**
	 * Sends the request and reads the whole answer, whatever its status. Throws IOException when no answer came.
	 */
	HttpResponse execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
		try {
			connection.setRequestMethod(_protocol.name());
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setUseCaches(false);
			if (_contentType != null && _contentType.startsWith("application/json")) {
				connection.setRequestProperty("Accept", "application/json");
			}
			for (Map.Entry<String, String> header : _headers.entrySet()) {
				if (header.getKey() != null && header.getValue() != null) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			if (_body != null) {
				// JDK 17's and Android's HttpURLConnection both accept a body on DELETE.
				connection.setDoOutput(true);
				if (connection.getRequestProperty("Content-Type") == null) {
					connection.setRequestProperty("Content-Type", _contentType);
				}
				connection.setFixedLengthStreamingMode(_body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(_body);
				} finally {
					out.close();
				}
			}

			int code = connection.getResponseCode();
			if (code < 0) throw new IOException("invalid HTTP answer from " + _url);

			BasicHttpResponse response = new BasicHttpResponse(
					new BasicStatusLine(HttpVersion.HTTP_1_1, code, connection.getResponseMessage()));
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() == null) continue; // the status line
				for (String value : field.getValue()) {
					response.addHeader(field.getKey(), value);
				}
			}

			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayEntity entity = new ByteArrayEntity(readAll(in));
			String contentType = connection.getContentType();
			if (contentType != null) entity.setContentType(contentType);
			response.setEntity(entity);
			return response;
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) return out.toByteArray();
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof KHInternetRequest)) return false;
		KHInternetRequest other = (KHInternetRequest) o;
		return _protocol == other._protocol && _url.toString().equals(other._url.toString())
				&& _headers.equals(other._headers) && Arrays.equals(_body, other._body);
	}

	@Override
	public int hashCode() {
		return (_protocol.hashCode() * 31 + _url.toString().hashCode()) * 31 + Arrays.hashCode(_body);
	}

	@Override
	public String toString() {
		return "KHInternetRequest[" + _protocol + " " + _url + (_body != null ? " (" + _body.length + " bytes)" : "") + "]";
	}
}
