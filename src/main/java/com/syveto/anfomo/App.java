package com.syveto.anfomo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.syveto.anfomo.estimote.BeaconToolkit;
import com.syveto.anfomo.umbell.UmbelApi;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.urbanairship.UAirship;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The Application is created first when the app starts, even before the very first Activity
 * launched. It provides static global access to a custom {@link Typeface}.
 *
 * The class must be declared inside the <application> tag of the Android Manifest
 * so that Android creates it upon starting.
 */
public class App extends MultiDexApplication {

	//Constant log tag
	private static final String TAG = "App";

	// Custom typeface instance
	private static Typeface customTypeface;

	/**
	 * This getter provides a globally accessible instance of {@link Typeface} custom font,
	 * loaded lazily from the first file in the "fonts" assets folder.
	 */
	public Typeface getCustomTypeface(){
		if(customTypeface == null){
			try {
				// When several fonts are present, whichever one list() returns first is used. An
				// empty folder or an IOException falls back to Typeface.DEFAULT, so this never
				// returns null.
				final List<String> fonts = Arrays.asList(getResources().getAssets().list("fonts"));
				if (!fonts.isEmpty()) {
					customTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + fonts.get(0));
				} else {
					customTypeface = Typeface.DEFAULT;
				}
			} catch (IOException e) {
				customTypeface = Typeface.DEFAULT;
			}
		}
		return customTypeface;
	}

	/**
	 * Starts app-wide services before any Activity is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate is called, setting up bluetooth beacon detection");

		BeaconToolkit.setUpBluetoothAndScheduleAlarms(this);

		// Both durations are in milliseconds: 60 * 1000L is one minute and 120000 is two minutes.
		LocationLibrary.initialiseLibrary(getBaseContext(), 60 * 1000L, 120000, "com.syveto.anfomo");

		// initialize airship
		UAirship.takeOff(this);
				
		// enable push notifications
		UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

		UmbelApi.getInstance().setupUmbelApi(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Done in attachBaseContext so secondary dex files are loaded before onCreate touches any
		// class in them.
		MultiDex.install(this);
	}
}
