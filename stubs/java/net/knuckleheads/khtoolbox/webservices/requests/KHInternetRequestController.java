// Stand-in for the KH toolbox's KHInternetRequestController (net.knuckleheads.khtoolbox, a library no registry
// serves): the process-wide request queue. addRequest may be called from any thread; requests run on a small
// pool of worker threads over HttpURLConnection and report to their callback on that worker thread.
// A request that may not be duplicated is not sent again while an identical one is pending; its callback is
// attached to the pending one instead, so it still receives the answer.
package net.knuckleheads.khtoolbox.webservices.requests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

import android.util.Log;

public class KHInternetRequestController {

	private static final String TAG = "KHInternetRequest";
	private static final int WORKER_THREADS = 4;

	private static final KHInternetRequestController INSTANCE = new KHInternetRequestController(false);
	private static final KHInternetRequestController LOGGING_INSTANCE = new KHInternetRequestController(true);

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(WORKER_THREADS, new ThreadFactory() {
		private final AtomicInteger _count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "KHInternetRequest-" + _count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/** Pending requests (shared by both instances) and the callbacks of duplicates folded into them. */
	private static final HashMap<KHInternetRequest, List<KHInternetRequestCallback>> PENDING =
			new HashMap<KHInternetRequest, List<KHInternetRequestCallback>>();

	private final boolean _logging;

	private KHInternetRequestController(boolean logging) {
		_logging = logging;
	}

	public static KHInternetRequestController getInstance() {
		return INSTANCE;
	}

	/** The same queue, logging each request and answer. */
	public static KHInternetRequestController getInstanceWithLogging() {
		return LOGGING_INSTANCE;
	}

	/** Queues the request and returns at once; a null request is ignored. */
	public void addRequest(final KHInternetRequest request) {
		if (request == null) return;

		synchronized (PENDING) {
			List<KHInternetRequestCallback> folded = PENDING.get(request);
			if (folded != null && !request.canBeDuplicated()) {
				KHInternetRequestCallback callback = request.getCallback();
				if (callback != null && !folded.contains(callback)) {
					folded.add(callback);
				}
				if (_logging) Log.d(TAG, "Not queued, identical request pending: " + request);
				return;
			}
			if (folded == null) {
				PENDING.put(request, new ArrayList<KHInternetRequestCallback>());
			}
		}

		if (_logging) Log.d(TAG, "Queued " + request + " headers " + request.getHeaders().keySet());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				runRequest(request);
			}
		});
	}

	private void runRequest(KHInternetRequest request) {
		HttpResponse response = null;
		String error = null;
		try {
			response = request.execute();
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} catch (RuntimeException e) {
			// e.g. a header value the connection refuses
			error = e.toString();
		}

		List<KHInternetRequestCallback> callbacks = new ArrayList<KHInternetRequestCallback>();
		if (request.getCallback() != null) callbacks.add(request.getCallback());
		synchronized (PENDING) {
			List<KHInternetRequestCallback> folded = PENDING.remove(request);
			if (folded != null) {
				for (KHInternetRequestCallback c : folded) {
					if (!callbacks.contains(c)) callbacks.add(c);
				}
			}
		}

		if (_logging) {
			if (response != null) {
				Log.d(TAG, "Answer to " + request + ": " + response.getStatusLine() + ", "
						+ response.getAllHeaders().length + " headers, " + response.getEntity().getContentLength() + " bytes");
			} else {
				Log.d(TAG, "No answer to " + request + ": " + error);
			}
		}

		for (int i = 0; i < callbacks.size(); i++) {
			KHInternetRequestCallback callback = callbacks.get(i);
			try {
				if (response != null) {
					callback.handleResponse(i == 0 ? response : copyOf(response));
				} else {
					callback.handleError(error);
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "Callback failed for " + request, e);
			}
		}
	}

	/** A fresh response with the same status, headers and body, so each callback can read the entity. */
	private static HttpResponse copyOf(HttpResponse response) {
		BasicHttpResponse copy = new BasicHttpResponse(response.getStatusLine());
		copy.setHeaders(response.getAllHeaders());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				ByteArrayEntity body = new ByteArrayEntity(EntityUtils.toByteArray(entity));
				if (entity.getContentType() != null) body.setContentType(entity.getContentType());
				copy.setEntity(body);
			} catch (IOException e) {
				copy.setEntity(new ByteArrayEntity(new byte[0]));
			}
		}
		return copy;
	}
}
