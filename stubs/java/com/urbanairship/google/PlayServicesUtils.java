// Stand-in for Urban Airship's com.urbanairship.google.PlayServicesUtils (a push-notification SDK
// no registry serves): the Play Store check looks for the store app with the PackageManager;
// the error handling only logs when Google Play services is missing (there is nothing to resolve
// without it, so no dialog is shown).
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.urbanairship.UAirship;

public class PlayServicesUtils {
    private static final String TAG = "PlayServicesUtils";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** Whether the Play Store app is installed; false before UAirship.takeOff. */
    public static boolean isGooglePlayStoreAvailable() {
        Context context = UAirship.getApplicationContext();
        return context != null && isInstalled(context, PLAY_STORE_PACKAGE);
    }

    public static void handleAnyPlayServicesError(Activity activity) {
        if (!isInstalled(activity, PLAY_SERVICES_PACKAGE)) {
            Log.w(TAG, "Google Play services is not installed; push notifications need it");
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
