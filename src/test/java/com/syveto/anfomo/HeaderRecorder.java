package com.syveto.anfomo;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Records the headers of the app's HTTP requests while open: HttpURLConnection hands each request's
 * headers to the default CookieHandler before sending it.
 */
class HeaderRecorder extends CookieHandler implements AutoCloseable {
    private final CookieHandler previous = CookieHandler.getDefault();
    private final List<Object[]> requests = Collections.synchronizedList(new ArrayList<Object[]>());

    HeaderRecorder() {
        CookieHandler.setDefault(this);
    }

    /** The header of the latest request whose path ends so, or null. */
    String header(String pathEnd, String name) {
        String value = null;
        synchronized (requests) {
            for (Object[] r : requests) {
                if (((URI) r[0]).getPath().endsWith(pathEnd)) {
                    @SuppressWarnings("unchecked")
                    List<String> values = ((Map<String, List<String>>) r[1]).get(name);
                    value = values == null ? null : values.get(0);
                }
            }
        }
        return value;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
        requests.add(new Object[] { uri, headers });
        return Collections.emptyMap();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> headers) {
    }

    @Override
    public void close() {
        CookieHandler.setDefault(previous);
    }
}
