// Stand-in for Urban Airship's UAirship (a push-notification SDK no registry serves): takeOff
// creates the process-wide instance with its PushManager; shared() returns it from any thread.
// No push service is contacted.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static final String TAG = "UAirship";

    private static volatile UAirship sShared;

    private final Application mApplication;
    private final PushManager mPushManager;

    private UAirship(Application application) {
        mApplication = application;
        mPushManager = new PushManager(application);
    }

    public static synchronized void takeOff(Application application) {
        if (sShared != null) {
            Log.w(TAG, "takeOff already called");
            return;
        }
        sShared = new UAirship(application);
        Log.i(TAG, "took off, channel id " + sShared.mPushManager.getChannelId());
    }

    public static UAirship shared() {
        UAirship airship = sShared;
        if (airship == null) {
            throw new IllegalStateException("UAirship.takeOff must be called first");
        }
        return airship;
    }

    /** The application given to takeOff, or null before it. */
    public static Context getApplicationContext() {
        UAirship airship = sShared;
        return airship == null ? null : airship.mApplication;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }
}
