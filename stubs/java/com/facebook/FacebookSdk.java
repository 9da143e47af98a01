// Stand-in for the Facebook Android SDK's FacebookSdk (an SDK no registry serves): initialisation
// only. The stand-in talks to no Facebook server, so it just keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    /**
     * May be called any number of times.
     */
    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
