// Stand-in for the KH toolbox's KHAnalyticsHandler (net.knuckleheads.khtoolbox, a library no registry serves):
// the kha-* device headers sent with every request. kha-udid is a random id made once per install and kept in
// SharedPreferences; the others describe the platform and the app version.
package net.knuckleheads.khtoolbox.webservices;

import java.util.HashMap;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class KHAnalyticsHandler {

	private static final String PREFS_NAME = "net.knuckleheads.khtoolbox.analytics";
	private static final String PREF_UDID = "kha-udid";

	private static String _udid;
	private static String _appVersion;

	/** A new map on each call: kha-udid, kha-os, kha-osversion, kha-appversion. */
	public static synchronized HashMap<String, String> createKHAnalyticsHeader(Context context) {
		if (_udid == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			_udid = prefs.getString(PREF_UDID, null);
			if (_udid == null) {
				_udid = UUID.randomUUID().toString();
				prefs.edit().putString(PREF_UDID, _udid).commit();
			}
		}
		if (_appVersion == null) {
			try {
				_appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				_appVersion = null;
			}
			if (_appVersion == null) _appVersion = "";
		}

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("kha-udid", _udid);
		headers.put("kha-os", "Android");
		headers.put("kha-osversion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
		headers.put("kha-appversion", _appVersion);
		return headers;
	}
}
