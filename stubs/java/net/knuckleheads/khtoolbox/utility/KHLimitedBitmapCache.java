// Stand-in for the KH toolbox's KHLimitedBitmapCache (net.knuckleheads.khtoolbox, a library no registry serves):
// an adapter-bound in-memory image cache holding a limited number of bitmaps. getImage never blocks: it returns
// the cached bitmap, or null while a background download runs; when that download ends the adapter is refreshed
// (notifyDataSetChanged on the UI thread of the activity).
package net.knuckleheads.khtoolbox.utility;

import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.BaseAdapter;

public class KHLimitedBitmapCache {

	private static final int DEFAULT_MAX_IMAGES = 32;
	private static final int DEFAULT_DOWNLOADS = 3;

	private final Activity _activity;
	private final BaseAdapter _adapter;
	private final LruCache<String, Bitmap> _cache;
	private final HashSet<String> _loading = new HashSet<String>();
	private final ThreadPoolExecutor _executor;

	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter) {
		this(activity, adapter, DEFAULT_MAX_IMAGES, DEFAULT_DOWNLOADS);
	}

	/**
	 * @param maxImages how many bitmaps are kept in memory (least recently used ones are dropped)
	 * @param maxDownloads how many downloads run at the same time
	 */
	public KHLimitedBitmapCache(Activity activity, BaseAdapter adapter, int maxImages, int maxDownloads) {
		_activity = activity;
		_adapter = adapter;
		_cache = new LruCache<String, Bitmap>(Math.max(1, maxImages));
		int threads = Math.max(1, maxDownloads);
		_executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "KHLimitedBitmapCache");
						t.setDaemon(true);
						return t;
					}
				});
		_executor.allowCoreThreadTimeOut(true);
	}

	/** The cached bitmap for url, or null (download started in the background). Never blocks. */
	public Bitmap getImage(final String url) {
		if (url == null || url.length() == 0) return null;
		Bitmap cached = _cache.get(url);
		if (cached != null) return cached;

		synchronized (_loading) {
			if (!_loading.add(url)) return null;
		}
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = KHBitmapCache.retrieveBitmapForUrlWithDownsample(url, 1);
				if (bitmap != null) _cache.put(url, bitmap);
				synchronized (_loading) {
					_loading.remove(url);
				}
				if (bitmap != null && _activity != null && _adapter != null) {
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		return null;
	}

	/** Same as KHBitmapCache.retrieveBitmapForUrlWithDownsample: blocks, null on failure. */
	public static Bitmap retrieveBitmapForUrlWithDownsample(String url, int inSampleSize) {
		return KHBitmapCache.retrieveBitmapForUrlWithDownsample(url, inSampleSize);
	}
}
