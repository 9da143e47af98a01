// Stand-in for the KH toolbox's KHImageCache (net.knuckleheads.khtoolbox, a library no registry serves):
// synchronous download of an image as a Drawable (callers run it off the UI thread).
package net.knuckleheads.khtoolbox.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class KHImageCache {

	/** Blocks; returns null on any failure. */
	public static Drawable retrieveDrawableForUrl(String url) {
		Bitmap bitmap = KHBitmapCache.retrieveBitmapForUrlWithDownsample(url, 1);
		return bitmap != null ? new BitmapDrawable(Resources.getSystem(), bitmap) : null;
	}
}
