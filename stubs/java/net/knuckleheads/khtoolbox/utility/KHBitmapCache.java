// Stand-in for the KH toolbox's KHBitmapCache (net.knuckleheads.khtoolbox, a library no registry serves):
// synchronous image download and decode (callers run it off the UI thread). Also the download helper of the
// other image caches of this package.
package net.knuckleheads.khtoolbox.utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class KHBitmapCache {

	private static final String TAG = "KHBitmapCache";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * Downloads url and decodes it with BitmapFactory.Options.inSampleSize = inSampleSize (2: half width and half
	 * height). Blocks; returns null on any failure.
	 */
	public static Bitmap retrieveBitmapForUrlWithDownsample(String url, int inSampleSize) {
		if (url == null || url.length() == 0) return null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			if (connection.getResponseCode() / 100 != 2) return null;
			InputStream in = connection.getInputStream();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = Math.max(1, inSampleSize);
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Unable to download " + url + ": " + e);
			return null;
		} catch (RuntimeException e) {
			// a URL that is not http(s), or one HttpURLConnection refuses
			Log.w(TAG, "Unable to download " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
