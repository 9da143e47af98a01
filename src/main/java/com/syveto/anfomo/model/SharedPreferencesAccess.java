/*
 * Stores the MonitoredBeacons sets as Gson JSON under one key in the app's default shared
 * preferences, reached through a lazily created single instance. Reads turn the stored string back
 * into an object. When nothing is stored yet, an empty object is saved first and then read back.
 */
package com.syveto.anfomo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

public class SharedPreferencesAccess {

    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String MONITORED_BEACONS = "monitored_beacons";

    private static SharedPreferencesAccess instance;
    private SharedPreferences settingsInstance;

    public static SharedPreferencesAccess getInstance(){
        if(instance == null){
            instance = new SharedPreferencesAccess();
        }

        return instance;
    }

    /**
     * The first Context passed fixes the settings handle, and later contexts are not used.
     */
    private SharedPreferences getSettings(Context ctx){
        if (settingsInstance == null) {
            settingsInstance = PreferenceManager.getDefaultSharedPreferences(ctx);
        }

        return settingsInstance;
    }

    /**
     * Each call decodes a fresh object from storage, so changes to it persist only once passed
     * back to setMonitoredBeacons.
     */
    public MonitoredBeacons getMonitoredBeacons(Context ctx) {
        MonitoredBeacons mBeacons = getObject(MONITORED_BEACONS, MonitoredBeacons.class, ctx);

        if(mBeacons == null){
            MonitoredBeacons newBeacons = new MonitoredBeacons();
            setMonitoredBeacons(newBeacons, ctx);
            mBeacons = getObject(MONITORED_BEACONS, MonitoredBeacons.class, ctx);
        }

        return mBeacons;
    }

    public void setMonitoredBeacons(MonitoredBeacons mBeacons, Context ctx){
        setObjectToSave(mBeacons, MONITORED_BEACONS, ctx);
    }

    private <T> T getObject(String objectKey, Class<T> tClass, Context ctx) {
        SharedPreferences settings = getSettings(ctx);
        T object;
        // The empty default means an absent key makes getObject return null.
        String json = settings.getString(objectKey,"");

        if (json != null && !json.isEmpty()) {
            Gson gson = new Gson();
            object = gson.fromJson(json, tClass);
        } else {
            object = null;
        }
        return object;
    }

    private void setObjectToSave(Object object, String objectKey, Context ctx) {
        SharedPreferences.Editor editor = getSettings(ctx).edit();
        Gson gson = new Gson();
        String json = gson.toJson(object);
        editor.putString(objectKey, json);
        // commit writes synchronously.
        editor.commit();
    }
}
