// Stand-in for the Facebook Android SDK's FacebookSdk (an SDK no registry serves): initialisation
// only. The stand-in talks to no Facebook server, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * May be called any number of times.
     */
    public static void sdkInitialize(Context context) {
    }
}
