// Stand-in for Urban Airship's PushManager (a push-notification SDK no registry serves): keeps
// the user-notifications switch and a channel id, generated once and kept in the app's
// SharedPreferences so it stays the same across launches. No push service is contacted.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String TAG = "UAPushManager";
    private static final String PREFS = "com.urbanairship.push";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";

    private final SharedPreferences mPrefs;
    private final String mChannelId;

    public PushManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String channelId = mPrefs.getString(KEY_CHANNEL_ID, null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_CHANNEL_ID, channelId).apply();
        }
        mChannelId = channelId;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
        Log.i(TAG, "user notifications " + (enabled ? "enabled" : "disabled"));
    }

    public String getChannelId() {
        return mChannelId;
    }
}
