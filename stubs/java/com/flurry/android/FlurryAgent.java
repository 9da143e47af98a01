// Stand-in for the Flurry analytics SDK's FlurryAgent (an analytics SDK no registry serves):
// sessions and events are written to the log instead of being sent. A session ends when the
// last started context ends it, and a start within the continue-session time resumes it.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static long sContinueSessionMillis = 10000;
    /** Contexts started and not yet ended. */
    private static int sOpenContexts;
    /** elapsedRealtime of the last end of the session, or -1 if none. */
    private static long sEndedAt = -1;

    private FlurryAgent() {
    }

    public static synchronized void setContinueSessionMillis(long millis) {
        sContinueSessionMillis = millis;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        if (sOpenContexts++ > 0) {
            return;
        }
        if (sEndedAt >= 0 && SystemClock.elapsedRealtime() - sEndedAt <= sContinueSessionMillis) {
            Log.i(TAG, "session resumed");
        } else {
            Log.i(TAG, "session started, key " + apiKey);
        }
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenContexts > 0 && --sOpenContexts == 0) {
            sEndedAt = SystemClock.elapsedRealtime();
            Log.i(TAG, "session paused");
        }
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }
}
