// Stand-in for the Umbel SDK's UmbelSDK (an audience-data SDK no registry serves): the setup,
// profile attributes and tags are written to the log instead of being sent.
package com.umbel;

import android.content.Context;
import android.util.Log;

public final class UmbelSDK {
    private static final String TAG = "UmbelSDK";

    private UmbelSDK() {
    }

    public static void setup(String apiKey, Context context) {
        Log.i(TAG, "setup, key " + apiKey);
    }

    public static void setEvent(String key, String value) {
        Log.i(TAG, "event " + key + " = " + value);
    }

    public static void tag(String key, String value) {
        Log.i(TAG, "tag " + key + " = " + value);
    }
}
