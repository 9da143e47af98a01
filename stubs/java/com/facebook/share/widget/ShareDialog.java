// Stand-in for the Facebook Android SDK's ShareDialog (an SDK no registry serves): there is no
// Facebook to post to, so showing the dialog records the content as shared (getLastSharedContent)
// and logs it.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    private static final String TAG = "ShareDialog";

    private static ShareLinkContent lastSharedContent;

    private ShareDialog() {
    }

    public static synchronized void show(Activity activity, ShareLinkContent content) {
        lastSharedContent = content;
        Log.i(TAG, activity.getClass().getSimpleName() + " shared " + content.getContentUrl()
                + " \"" + content.getContentTitle() + "\"");
    }

    /**
     * The content of the last show, or null.
     */
    public static synchronized ShareLinkContent getLastSharedContent() {
        return lastSharedContent;
    }
}
