/*
 * Models a user account that is parsed from a JSON object and written back to JSON, and builds the
 * share text, intent and bundle that the Shareable interface asks for. The constructor reads each
 * field from its own key in its own try block, so a missing or mistyped value only falls back to a
 * sentinel: empty string for text, -1 for counts, 0.0 for coordinates and the epoch for dates.
 * toJson reverses this, leaving out text, counts and dates that still hold their sentinel, and
 * writes the service level and gender as boolean flags. The three getJsonObjectForUpdate overloads
 * compare proposed values with the current fields and return only the changed keys, or null when
 * nothing changed.
 */
package com.syveto.anfomo.model;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.knuckleheads.khtoolbox.foundation.KHTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class User extends KHBaseObject implements Shareable {

	public static final String USER_FLAG = "com.syveto.anfomo.model.user";

	/**
	 * Maps the JSON keys used by the constructor, toJson and the update builders to constants, so
	 * a key renamed here changes reading and writing together.
	 */
	private enum JsonKey {

		AGE("age"),
		CITY("city"),
		COUNTRY("country"),
		LATITUDE_DEFAULT("defaultLatitude"),
		LONGITUDE_DEFAULT("defaultLongitude"),
		DEVICE_COUNT("countForDevices"),
		DEVICE_COUNT_MAX("countForDevicesMax"),
		PING_COUNT("countForPings"),
		PING_FREE_COUNT("countForPingsFree"),
		ECHO_COUNT("countForEchoes"),
		ECHO_RECEIVED_COUNT("countForEchoesReceived"),
		ECHO_SENT_COUNT("countForEchoesSent"),
		SCAN_USER_COUNT("countForScanUsers"),
		SCAN_USER_MAX("countForScanUsersMax"),
		DATE_OF_BIRTH("dob"),
		EMAIL("email"),
		FACEBOOK_USERNAME("facebookUsername"),
		IS_FEMALE("isFemale"),
		/**
		 * IS_MALE is never read when parsing; it is only written, by toJson and the gender update,
		 * next to IS_FEMALE.
		 */
		IS_MALE("isMale"),
		LAST_LATITUDE("lastKnownLatitude"),
		LAST_LONGITUDE("lastKnownLongitude"),
		/**
		 * The three pro flags are folded into one FomoServiceLevel when read and expanded back
		 * into three booleans when written.
		 */
		IS_PRO("isPro"),
		IS_PRO_EXTENDED("isProExtended"),
		IS_PRO_UNLIMITED("isProUnlimited"),
		NAME("name"),
		PASSWORD("password"),
		STATE("state"),
		URL_FOR_IMAGE("stringURLForImage"),
		EXPIRATION_DATE_EXTENDED("timeExtendedExpires"),
		EXPIRATION_DATE_UNLIMITED("timeUnlimitedExpires"),
		TIME_RANGE_RESETS("timeRangeResets"),
		PASSWORD_TOKEN_RESET_EXPIRATION("timeForTokenForPasswordReset"),
		PASSWORD_RESET_TOKEN("tokenForPasswordReset"),
		UA_PUSH_UDID("uaPushUdid"),
		DEFAULT_PING_SETTINGS("defaultPingSettings"),
		CONNECTIONS("connections"),
		DEVICES("devices"),
		/**
		 * The wire key is spelled echos, and payloads must use exactly that spelling for the echo
		 * list to be parsed or written.
		 */
		ECHOES("echos"),
		PINGS("pings"),
		SCAN_USERS("scanUsers"),
		SOCIAL_ACCOUNTS("socialAccounts");

		private final String _key;

		private JsonKey(String key) {
			_key = key;
		}

		public String getKey() {
			return _key;
		}
	}

	/**
	 * Count fields hold -1 when their key was absent or unreadable, and toJson omits any count
	 * equal to -1; a real 0 is still written.
	 */
	private int _age;
	private int _deviceCount;
	private int _deviceMax;
	private int _pingCount;
	private int _pingFreeCount;
	private int _echoCount;
	private int _echoReceivedCount;
	private int _echoSentCount;
	private int _scanUserCount;
	private int _scanUserMax;
	private Date _dob;
	/**
	 * Coordinates start at 0.0 and fall back to 0.0 on a failed read, so an unknown position and a
	 * position at 0,0 hold the same value.
	 */
	private double _defaultLatitude = 0.0;
	private double _defaultLongitude = 0.0;
	private double _lastLatitude = 0.0;
	private double _lastLongitude = 0.0;
	private String _name;
	private String _password;
	private String _email;
	private String _city;
	private String _state;
	private String _country;
	private String _facebookUsername;
	private String _urlForImage;
	/**
	 * Date fields hold new Date(0) rather than null when their key is missing, and toJson treats a
	 * time of 0 as absent.
	 */
	private Date _timeExtendedExpires;
	private Date _timeUnlimitedExpires;
	private Date _timeRangeResets;
	private String _passwordResetToken;
	private Date _passwordResetTokenExpiration;
	private String _uaPushUdid;
	/**
	 * Derived in the constructor from the three pro flags; no single JSON key holds it.
	 */
	private FomoServiceLevel _serviceLevel;
	private Gender _gender;
	/**
	 * The lists start empty and this class fills them only in the constructor, so the list getters
	 * never return null and an absent array leaves its list empty.
	 */
	private List<Connection> _connections = new ArrayList<Connection>();
	private List<Echo> _echoes = new ArrayList<Echo>();
	private List<Ping> _pings = new ArrayList<Ping>();
	private List<ScanUser> _scanUsers = new ArrayList<ScanUser>();
	private List<SocialAccount> _socialAccounts = new ArrayList<SocialAccount>();

	/**
	 * Reads every field independently from data: each lookup has its own try/catch, so one missing
	 * or wrongly typed key sets only that field to its default and never stops the rest. A null
	 * data takes the else branch, which assigns the same defaults an empty JSON object would
	 * produce.
	 */
	public User(JSONObject data) {

		// The base class receives the same object, which may be null, before any field of this
		// class is read.
		super(data);

		if (data != null) {
			try {
				// getString throws JSONException when the key is absent, which is how each text
				// field here falls back to an empty string.
				_name = data.getString(JsonKey.NAME.getKey());
			} catch (JSONException e) {
				_name = "";
			}

			try {
				_password = data.getString(JsonKey.PASSWORD.getKey());
			} catch (JSONException e) {
				_password = "";
			}

			try {
				_city = data.getString(JsonKey.CITY.getKey());
			} catch (JSONException e) {
				_city = "";
			}

			try {
				_state = data.getString(JsonKey.STATE.getKey());
			} catch (JSONException e) {
				_state = "";
			}

			try {
				_country = data.getString(JsonKey.COUNTRY.getKey());
			} catch (JSONException e) {
				_country = "";
			}

			try {
				_email = data.getString(JsonKey.EMAIL.getKey());
			} catch (JSONException e) {
				_email = "";
			}

			try {
				_facebookUsername = data.getString(JsonKey.FACEBOOK_USERNAME.getKey());
			} catch (JSONException e) {
				_facebookUsername = "";
			}

			try {
				_urlForImage = data.getString(JsonKey.URL_FOR_IMAGE.getKey());
			} catch (JSONException e) {
				_urlForImage = "";
			}

			try {
				_passwordResetToken = data.getString(JsonKey.PASSWORD_RESET_TOKEN.getKey());
			} catch (JSONException e) {
				_passwordResetToken = "";
			}

			try {
				_uaPushUdid = data.getString(JsonKey.UA_PUSH_UDID.getKey());
			} catch (JSONException e) {
				_uaPushUdid = "";
			}

			try {
				// getInt throws for a missing key or a value that cannot be read as a number,
				// leaving -1 as the marker that toJson later skips.
				_age = data.getInt(JsonKey.AGE.getKey());
			} catch (JSONException e) {
				_age = -1;
			}

			try {
				_deviceCount = data.getInt(JsonKey.DEVICE_COUNT.getKey());
			} catch (JSONException e) {
				_deviceCount = -1;
			}

			try {
				_deviceMax = data.getInt(JsonKey.DEVICE_COUNT_MAX.getKey());
			} catch (JSONException e) {
				_deviceMax = -1;
			}

			try {
				_pingCount = data.getInt(JsonKey.PING_COUNT.getKey());
			} catch (JSONException e) {
				_pingCount = -1;
			}

			try {
				_pingFreeCount = data.getInt(JsonKey.PING_FREE_COUNT.getKey());
			} catch (JSONException e) {
				_pingFreeCount = -1;
			}

			try {
				_echoCount = data.getInt(JsonKey.ECHO_COUNT.getKey());
			} catch (JSONException e) {
				_echoCount = -1;
			}

			try {
				_echoReceivedCount = data.getInt(JsonKey.ECHO_RECEIVED_COUNT.getKey());
			} catch (JSONException e) {
				_echoReceivedCount = -1;
			}

			try {
				_echoSentCount = data.getInt(JsonKey.ECHO_SENT_COUNT.getKey());
			} catch (JSONException e) {
				_echoSentCount = -1;
			}

			try {
				_scanUserCount = data.getInt(JsonKey.SCAN_USER_COUNT.getKey());
			} catch (JSONException e) {
				_scanUserCount = -1;
			}

			try {
				_scanUserMax = data.getInt(JsonKey.SCAN_USER_MAX.getKey());
			} catch (JSONException e) {
				_scanUserMax = -1;
			}

			try {
				// A failed coordinate read stores 0.0, the same value the field was initialized
				// with.
				_defaultLatitude = data.getDouble(JsonKey.LATITUDE_DEFAULT.getKey());
			} catch (JSONException e) {
				_defaultLatitude = 0.0;
			}

			try {
				_defaultLongitude = data.getDouble(JsonKey.LONGITUDE_DEFAULT.getKey());
			} catch (JSONException e) {
				_defaultLongitude = 0.0;
			}

			try {
				_lastLatitude = data.getDouble(JsonKey.LAST_LATITUDE.getKey());
			} catch (JSONException e) {
				_lastLatitude = 0.0;
			}

			try {
				_lastLongitude = data.getDouble(JsonKey.LAST_LONGITUDE.getKey());
			} catch (JSONException e) {
				_lastLongitude = 0.0;
			}

			try {
				// Only a JSONException from reading the key reaches the catch; what is stored for
				// a present but malformed date string is decided by getDateForString.
				String time = data.getString(JsonKey.DATE_OF_BIRTH.getKey());
				_dob = getDateForString(time);
			} catch (JSONException e) {
				_dob = new Date(0);
			}

			try {
				String time = data.getString(JsonKey.EXPIRATION_DATE_EXTENDED.getKey());
				_timeExtendedExpires = getDateForString(time);
			} catch (JSONException e) {
				_timeExtendedExpires = new Date(0);
			}

			try {
				String time = data.getString(JsonKey.EXPIRATION_DATE_UNLIMITED.getKey());
				_timeUnlimitedExpires = getDateForString(time);
			} catch (JSONException e) {
				_timeUnlimitedExpires = new Date(0);
			}

			try {
				String time = data.getString(JsonKey.TIME_RANGE_RESETS.getKey());
				_timeRangeResets = getDateForString(time);
			} catch (JSONException e) {
				_timeRangeResets = new Date(0);
			}

			try {
				String time = data.getString(JsonKey.PASSWORD_TOKEN_RESET_EXPIRATION.getKey());
				_passwordResetTokenExpiration = getDateForString(time);
			} catch (JSONException e) {
				_passwordResetTokenExpiration = new Date(0);
			}

			// The flags start false so that a missing key counts as not set, which is why the
			// catches below do nothing.
			boolean isPro = false;
			boolean isProExtended = false;
			boolean isProUnlimited = false;

			try {
				isPro = data.getBoolean(JsonKey.IS_PRO.getKey());
			} catch (JSONException e) {
				// Do nothing
			}

			try {
				isProExtended = data.getBoolean(JsonKey.IS_PRO_EXTENDED.getKey());
			} catch (JSONException e) {
				// Do nothing
			}

			try {
				isProUnlimited = data.getBoolean(JsonKey.IS_PRO_UNLIMITED.getKey());
			} catch (JSONException e) {
				// Do nothing
			}

			// Checked from the highest tier down, so the first true flag wins: isPro and
			// isProExtended both true gives EXTENDED, and all three false gives NORMAL. toJson
			// writes only that one flag as true, so such a user comes back out with isPro false.
			if (isProUnlimited) {
				_serviceLevel = FomoServiceLevel.UNLIMITED;
			} else if (isProExtended) {
				_serviceLevel = FomoServiceLevel.EXTENDED;
			} else if (isPro) {
				_serviceLevel = FomoServiceLevel.PRO;
			} else {
				_serviceLevel = FomoServiceLevel.NORMAL;
			}

			try {
				// Only isFemale is consulted: true gives FEMALE, while false, a missing key or an
				// unreadable value all give MALE.
				_gender = data.getBoolean(JsonKey.IS_FEMALE.getKey()) ? Gender.FEMALE : Gender.MALE;
			} catch (JSONException e) {
				_gender = Gender.MALE;
			}

			try {
				// Each array fills its own list. A missing key adds nothing; if element i is not a
				// JSON object the loop stops there and keeps the entries already added, so for
				// three elements where the second is a number only the first is kept.
				JSONArray jArray = data.getJSONArray(JsonKey.CONNECTIONS.getKey());
				int max = jArray.length();
				for (int i = 0; i < max; i++) {
					_connections.add(new Connection(jArray.getJSONObject(i)));
				}
			} catch (JSONException e) {

			}

			try {
				JSONArray jArray = data.getJSONArray(JsonKey.ECHOES.getKey());
				int max = jArray.length();
				for (int i = 0; i < max; i++) {
					_echoes.add(new Echo(jArray.getJSONObject(i)));
				}
			} catch (JSONException e) {

			}

			try {
				JSONArray jArray = data.getJSONArray(JsonKey.PINGS.getKey());
				int max = jArray.length();
				for (int i = 0; i < max; i++) {
					_pings.add(new Ping(jArray.getJSONObject(i)));
				}
			} catch (JSONException e) {

			}

			try {
				JSONArray jArray = data.getJSONArray(JsonKey.SCAN_USERS.getKey());
				int max = jArray.length();
				for (int i = 0; i < max; i++) {
					_scanUsers.add(new ScanUser(jArray.getJSONObject(i)));
				}
			} catch (JSONException e) {

			}

			try {
				JSONArray jArray = data.getJSONArray(JsonKey.SOCIAL_ACCOUNTS.getKey());
				int max = jArray.length();
				for (int i = 0; i < max; i++) {
					_socialAccounts.add(new SocialAccount(jArray.getJSONObject(i)));
				}
			} catch (JSONException e) {

			}
		} else {
			// Same defaults as the missing-key paths above; the lists need no setup because their
			// fields are initialized where declared.
			_gender = Gender.MALE;
			_serviceLevel = FomoServiceLevel.NORMAL;
			_dob = new Date(0);
			_timeExtendedExpires = new Date(0);
			_timeUnlimitedExpires = new Date(0);
			_timeRangeResets = new Date(0);
			_passwordResetTokenExpiration = new Date(0);
			_defaultLatitude = 0.0;
			_defaultLongitude = 0.0;
			_lastLatitude = 0.0;
			_lastLongitude = 0.0;
			_age = -1;
			_deviceCount = -1;
			_deviceMax = -1;
			_pingCount = -1;
			_pingFreeCount = -1;
			_echoCount = -1;
			_echoReceivedCount = -1;
			_echoSentCount = -1;
			_scanUserCount = -1;
			_scanUserMax = -1;
			_name = "";
			_password = "";
			_city = "";
			_state = "";
			_country = "";
			_email = "";
			_facebookUsername = "";
			_urlForImage = "";
			_passwordResetToken = "";
			_uaPushUdid = "";
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////////////////////////

	private String getUrlForShare() {
		return "http://media.example/user?i=" + getId();
	}

	////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////

	public String getPrintableBirthday() {
		// Wraps the birthday in a Calendar in the default time zone and lets KHTime build the
		// text; with no stored birthday this formats the epoch date.
		Calendar c = Calendar.getInstance();
		c.setTime(_dob);
		return KHTime.getDescriptiveDateString(c);
	}

	////////////////////////////////////////////////////////////////////////////
	// Getters
	////////////////////////////////////////////////////////////////////////////

	public String getName() {
		return _name;
	}

	public String getPassword() {
		return _password;
	}

	/**
	 * Returns -1 when the age was not supplied.
	 */
	public int getAge() {
		return _age;
	}

	public String getCity() {
		return _city;
	}

	public String getState() {
		return _state;
	}

	public String getCountry() {
		return _country;
	}

	public double getDefaultLatitude() {
		return _defaultLatitude;
	}

	public double getDefaultLongitude() {
		return _defaultLongitude;
	}

	public double getLastLatitude() {
		return _lastLatitude;
	}

	public double getLastLongitude() {
		return _lastLongitude;
	}

	/**
	 * As with the other counts, -1 here means the value was not supplied, not zero.
	 */
	public int getDeviceCount() {
		return _deviceCount;
	}

	public int getDeviceMax() {
		return _deviceMax;
	}

	public int getPingCount() {
		return _pingCount;
	}

	public int getPingFreeCount() {
		return _pingFreeCount;
	}

	public int getEchoCount() {
		return _echoCount;
	}

	public int getEchoReceivedCount() {
		return _echoReceivedCount;
	}

	public int getEchoSentCount() {
		return _echoSentCount;
	}

	public int getScanUserCount() {
		return _scanUserCount;
	}

	public int getScanUserMax() {
		return _scanUserMax;
	}

	/**
	 * When the key was absent this is new Date(0) rather than null.
	 */
	public Date getDob() {
		return _dob;
	}

	/**
	 * Builds month/day/year without zero padding, adding 1 because Calendar.MONTH counts from 0: 5
	 * March 1990 gives 3/5/1990. The parts come from the default time zone, so the epoch
	 * placeholder reads 12/31/1969 on a device west of UTC.
	 */
	public String getFormattedDob() {
		Calendar c = Calendar.getInstance();
		c.setTime(getDob());
		return (c.get(Calendar.MONTH) + 1) + "/" + (c.get(Calendar.DAY_OF_MONTH)) + "/" + c.get(Calendar.YEAR);
	}

	public String getEmail() {
		return _email;
	}

	public String getFacebookUsername() {
		return _facebookUsername;
	}

	/**
	 * Never null after construction; a missing or unreadable flag gives MALE.
	 */
	public Gender getGender() {
		return _gender;
	}

	/**
	 * Never null after construction: every path in the constructor assigns one of the four levels.
	 */
	public FomoServiceLevel getServiceLevel() {
		return _serviceLevel;
	}

	public String getUrlForImage() {
		return _urlForImage;
	}

	public Date getTimeExtendedExpires() {
		return _timeExtendedExpires;
	}

	public Date getTimeUnlimitedExpires() {
		return _timeUnlimitedExpires;
	}

	public Date getTimeRangeResets() {
		return _timeRangeResets;
	}

	public Date getPasswordResetTokenExpiration() {
		return _passwordResetTokenExpiration;
	}

	public String getPasswordResetToken() {
		return _passwordResetToken;
	}

	public String getUaPushUdid() {
		return _uaPushUdid;
	}

	////////////////////////////////////////////////////////////////////////////
	// Other Methods
	////////////////////////////////////////////////////////////////////////////

	public List<Connection> getConnections() {
		// Returns the live list, not a copy, so changes made through it appear in later toJson
		// output.
		return _connections;
	}

	public List<Echo> getEchoes() {
		return _echoes;
	}

	public List<Ping> getPings() {
		return _pings;
	}

	public List<ScanUser> getScanUsers() {
		return _scanUsers;
	}

	public List<SocialAccount> getSocialAccounts() {
		return _socialAccounts;
	}

	/**
	 * Builds a partial update holding only the keys whose proposed value differs from the current
	 * one, and returns null when nothing differs. A null or empty name leaves the name unchanged;
	 * month is 1-based, matching the month + 1 comparison below.
	 */
	public JSONObject getJsonObjectForUpdate(String name, Gender gender, int day, int month, int year) {
		JSONObject json = new JSONObject();
		boolean hasDifference = false;

		if ((name != null) && !name.equals("")) {
			if (!name.equals(_name)) {
				try {
					json.put(JsonKey.NAME.getKey(), name);
					hasDifference = true;
				} catch (JSONException ignored) {

				}
			}
		}

		if (gender != null) {
			if (gender != _gender) {
				try {
					// Both gender flags are sent together, each derived from the one gender value.
					json.put(JsonKey.IS_FEMALE.getKey(), (gender == Gender.FEMALE));
					json.put(JsonKey.IS_MALE.getKey(), (gender == Gender.MALE));
					hasDifference = true;
				} catch (JSONException ignored) {

				}
			}
		}

		// The stored birthday is split into parts in the default time zone, so the same instant
		// can compare as a different day on a device in another zone.
		Calendar currentDob = Calendar.getInstance();
		currentDob.setTime(_dob);

		// Any one of day, month or year differing sends a whole new date. With a stored 5 March
		// 1990, passing 5, 3, 1990 adds nothing, while 5, 4, 1990 sends a date string. A day of 0
		// never matches DAY_OF_MONTH, which starts at 1, so it always counts as a change.
		if ((day != currentDob.get(Calendar.DAY_OF_MONTH)) || (month != (currentDob.get(Calendar.MONTH) + 1)) || (year != currentDob.get(Calendar.YEAR))) {
			try {
				// The string comes from CreateUser.getDobString, not from the getStringForDate
				// that toJson uses for the same key.
				String newDobString = CreateUser.getDobString(day, month, year);
				json.put(JsonKey.DATE_OF_BIRTH.getKey(), newDobString);
				hasDifference = true;
			} catch (JSONException ignored) {

			}
		}

		// A null result, not an empty object, means there is nothing to send, so callers must
		// check for null.
		if (!hasDifference) {
			json = null;
		}

		return json;
	}

	/**
	 * Email is included only when non-empty and different from the stored one; null is returned
	 * when neither field is included.
	 */
	public JSONObject getJsonObjectForUpdate(String email, String password) {
		JSONObject json = new JSONObject();
		boolean hasDifference = false;

		if ((email != null) && !email.equals("")) {
			if (!email.equals(_email)) {
				try {
					json.put(JsonKey.EMAIL.getKey(), email);
					hasDifference = true;
				} catch (JSONException ignored) {

				}
			}
		}

		// Unlike email, the password is not compared with the stored value, so any non-empty
		// password always produces an update.
		if ((password != null) && !password.equals("")) {
			try {
				json.put(JsonKey.PASSWORD.getKey(), password);
				hasDifference = true;
			} catch (JSONException ignored) {

			}
		}

		if (!hasDifference) {
			json = null;
		}

		return json;
	}

	/**
	 * Each location part is checked on its own and only changed parts are sent; because null and
	 * empty inputs are skipped, this overload cannot clear a field.
	 */
	public JSONObject getJsonObjectForUpdate(String city, String state, String country) {
		JSONObject json = new JSONObject();
		boolean hasDifference = false;

		if ((city != null) && !city.equals("")) {
			if (!city.equals(_city)) {
				try {
					json.put(JsonKey.CITY.getKey(), city);
					hasDifference = true;
				} catch (JSONException e) {

				}
			}
		}

		if ((state != null) && !state.equals("")) {
			if (!state.equals(_state)) {
				try {
					json.put(JsonKey.STATE.getKey(), state);
					hasDifference = true;
				} catch (JSONException e) {

				}
			}
		}

		if ((country != null) && !country.equals("")) {
			if (!country.equals(_country)) {
				try {
					json.put(JsonKey.COUNTRY.getKey(), country);
					hasDifference = true;
				} catch (JSONException e) {

				}
			}
		}

		if (!hasDifference) {
			json = null;
		}

		return json;
	}

	/**
	 * Starts from the base class JSON and adds each field only when it holds a real value: empty
	 * text, -1 counts, zero-time dates and coordinates for which isDefaultDouble is true are left
	 * out, so a value that came from a missing key is not written back as if it had been sent.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject j = super.toJson();

		// The text fields are assigned a non-null value on every constructor path, so equals is
		// called on them directly.
		if (!_name.equals("")) {
			try {
				j.put(JsonKey.NAME.getKey(), _name);
			} catch (JSONException ignored) {
			}
		}

		if (!_password.equals("")) {
			try {
				j.put(JsonKey.PASSWORD.getKey(), _password);
			} catch (JSONException ignored) {
			}
		}

		if (!_city.equals("")) {
			try {
				j.put(JsonKey.CITY.getKey(), _city);
			} catch (JSONException ignored) {
			}
		}

		if (!_state.equals("")) {
			try {
				j.put(JsonKey.STATE.getKey(), _state);
			} catch (JSONException ignored) {
			}
		}

		if (!_country.equals("")) {
			try {
				j.put(JsonKey.COUNTRY.getKey(), _country);
			} catch (JSONException ignored) {
			}
		}

		if (!_email.equals("")) {
			try {
				j.put(JsonKey.EMAIL.getKey(), _email);
			} catch (JSONException ignored) {
			}
		}

		if (!_facebookUsername.equals("")) {
			try {
				j.put(JsonKey.FACEBOOK_USERNAME.getKey(), _facebookUsername);
			} catch (JSONException ignored) {
			}
		}

		if (!_urlForImage.equals("")) {
			try {
				j.put(JsonKey.URL_FOR_IMAGE.getKey(), _urlForImage);
			} catch (JSONException ignored) {
			}
		}

		if (!_passwordResetToken.equals("")) {
			try {
				j.put(JsonKey.PASSWORD_RESET_TOKEN.getKey(), _passwordResetToken);
			} catch (JSONException ignored) {
			}
		}

		if (!_uaPushUdid.equals("")) {
			try {
				j.put(JsonKey.UA_PUSH_UDID.getKey(), _uaPushUdid);
			} catch (JSONException ignored) {
			}
		}

		if (_age != -1) {
			try {
				j.put(JsonKey.AGE.getKey(), _age);
			} catch (JSONException ignored) {
			}
		}

		if (_deviceCount != -1) {
			try {
				j.put(JsonKey.DEVICE_COUNT.getKey(), _deviceCount);
			} catch (JSONException ignored) {
			}
		}

		if (_deviceMax != -1) {
			try {
				j.put(JsonKey.DEVICE_COUNT_MAX.getKey(), _deviceMax);
			} catch (JSONException ignored) {
			}
		}

		if (_pingCount != -1) {
			try {
				j.put(JsonKey.PING_COUNT.getKey(), _pingCount);
			} catch (JSONException ignored) {
			}
		}

		if (_pingFreeCount != -1) {
			try {
				j.put(JsonKey.PING_FREE_COUNT.getKey(), _pingFreeCount);
			} catch (JSONException ignored) {
			}
		}

		if (_echoCount != -1) {
			try {
				j.put(JsonKey.ECHO_COUNT.getKey(), _echoCount);
			} catch (JSONException ignored) {
			}
		}

		if (_echoReceivedCount != -1) {
			try {
				j.put(JsonKey.ECHO_RECEIVED_COUNT.getKey(), _echoReceivedCount);
			} catch (JSONException ignored) {
			}
		}

		if (_echoSentCount != -1) {
			try {
				j.put(JsonKey.ECHO_SENT_COUNT.getKey(), _echoSentCount);
			} catch (JSONException ignored) {
			}
		}

		if (_scanUserCount != -1) {
			try {
				j.put(JsonKey.SCAN_USER_COUNT.getKey(), _scanUserCount);
			} catch (JSONException ignored) {
			}
		}

		if (_scanUserMax != -1) {
			try {
				j.put(JsonKey.SCAN_USER_MAX.getKey(), _scanUserMax);
			} catch (JSONException ignored) {
			}
		}

		if (!isDefaultDouble(_defaultLatitude)) {
			try {
				j.put(JsonKey.LATITUDE_DEFAULT.getKey(), _defaultLatitude);
			} catch (JSONException ignored) {
			}
		}

		if (!isDefaultDouble(_defaultLongitude)) {
			try {
				j.put(JsonKey.LONGITUDE_DEFAULT.getKey(), _defaultLongitude);
			} catch (JSONException ignored) {
			}
		}

		if (!isDefaultDouble(_lastLatitude)) {
			try {
				j.put(JsonKey.LAST_LATITUDE.getKey(), _lastLatitude);
			} catch (JSONException ignored) {
			}
		}

		if (!isDefaultDouble(_lastLongitude)) {
			try {
				j.put(JsonKey.LAST_LONGITUDE.getKey(), _lastLongitude);
			} catch (JSONException ignored) {
			}
		}

		// Dates are written as strings from getStringForDate, and only when their time is not 0,
		// the epoch placeholder set for missing keys.
		if (_dob.getTime() != 0) {
			try {
				j.put(JsonKey.DATE_OF_BIRTH.getKey(), getStringForDate(_dob));
			} catch (JSONException ignored) {
			}
		}

		if ((_timeExtendedExpires != null) && (_timeExtendedExpires.getTime() != 0)) {
			try {
				j.put(JsonKey.EXPIRATION_DATE_EXTENDED.getKey(), getStringForDate(_timeExtendedExpires));
			} catch (JSONException ignored) {

			}
		}

		if ((_timeUnlimitedExpires != null) && (_timeUnlimitedExpires.getTime() != 0)) {
			try {
				j.put(JsonKey.EXPIRATION_DATE_UNLIMITED.getKey(), getStringForDate(_timeUnlimitedExpires));
			} catch (JSONException ignored) {

			}
		}

		if ((_timeRangeResets != null) && (_timeRangeResets.getTime() != 0)) {
			try {
				j.put(JsonKey.TIME_RANGE_RESETS.getKey(), getStringForDate(_timeRangeResets));
			} catch (JSONException ignored) {

			}
		}

		if ((_passwordResetTokenExpiration != null) && (_passwordResetTokenExpiration.getTime() != 0)) {
			try {
				j.put(JsonKey.PASSWORD_TOKEN_RESET_EXPIRATION.getKey(), getStringForDate(_passwordResetTokenExpiration));
			} catch (JSONException ignored) {
			}
		}

		// At most one pro flag is true, matching the level; NORMAL writes all three as false.
		try {
			j.put(JsonKey.IS_PRO.getKey(), (_serviceLevel == FomoServiceLevel.PRO));
			j.put(JsonKey.IS_PRO_EXTENDED.getKey(), (_serviceLevel == FomoServiceLevel.EXTENDED));
			j.put(JsonKey.IS_PRO_UNLIMITED.getKey(), (_serviceLevel == FomoServiceLevel.UNLIMITED));
		} catch (JSONException ignored) {

		}

		// Both gender flags are always written, though parsing reads back only isFemale.
		try {
			j.put(JsonKey.IS_FEMALE.getKey(), (_gender == Gender.FEMALE));
			j.put(JsonKey.IS_MALE.getKey(), (_gender == Gender.MALE));
		} catch (JSONException ignored) {

		}

		// A list is written only when it has entries, so an empty list and a missing key serialize
		// alike; each element supplies its own JSON through its toJson.
		if (_connections.size() > 0) {
			JSONArray jArray = new JSONArray();

			for (Connection c : _connections) {
				jArray.put(c.toJson());
			}

			if (jArray.length() > 0) {
				try {
					j.put(JsonKey.CONNECTIONS.getKey(), jArray);
				} catch (JSONException ignored) {

				}
			}
		}

		if (_echoes.size() > 0) {
			JSONArray jArray = new JSONArray();

			for (Echo e : _echoes) {
				jArray.put(e.toJson());
			}

			if (jArray.length() > 0) {
				try {
					j.put(JsonKey.ECHOES.getKey(), jArray);
				} catch (JSONException ignored) {

				}
			}
		}

		if (_pings.size() > 0) {
			JSONArray jArray = new JSONArray();

			for (Ping p : _pings) {
				jArray.put(p.toJson());
			}

			if (jArray.length() > 0) {
				try {
					j.put(JsonKey.PINGS.getKey(), jArray);
				} catch (JSONException ignored) {

				}
			}
		}

		if (_scanUsers.size() > 0) {
			JSONArray jArray = new JSONArray();

			for (ScanUser sc : _scanUsers) {
				jArray.put(sc.toJson());
			}

			if (jArray.length() > 0) {
				try {
					j.put(JsonKey.SCAN_USERS.getKey(), jArray);
				} catch (JSONException ignored) {

				}
			}
		}

		if (_socialAccounts.size() > 0) {
			JSONArray jArray = new JSONArray();

			for (SocialAccount sa : _socialAccounts) {
				jArray.put(sa.toJson());
			}

			if (jArray.length() > 0) {
				try {
					j.put(JsonKey.SOCIAL_ACCOUNTS.getKey(), jArray);
				} catch (JSONException ignored) {

				}
			}
		}

		return j;
	}

	/**
	 * Joins the name and the hashtag, each followed by a space: a name Sam with #tag gives "Sam
	 * #tag ".
	 */
	@Override
	public String getShareOnTwitterText(String twitterHashTag) {
		return _name + " " + twitterHashTag + " ";
	}

	/**
	 * Builds an HTML body with the name, a link to this user whose text is the name, and a link to
	 * sharableURL, then passes it through Html.fromHtml so EXTRA_TEXT carries styled text rather
	 * than raw tags; the sharableURL argument is used only in the body.
	 */
	@Override
	public Intent getShareOnEmailIntent(String sharableURL, String sharableSubject, String sharableObjectBaseURL) {
		String fullShareableURL = fullSharableURLWithBase(sharableObjectBaseURL);

		StringBuilder builder = new StringBuilder();
		builder.append("<p>").append(_name).append("</p>");
		builder.append("<p>Link: <a href=\"").append(fullShareableURL).append("\">").append(shareableText()).append("</a></p>");
		builder.append("<p>Get the app: <a href=\"").append(sharableURL).append("\">").append(sharableURL).append("</a></p>");
		String body = builder.toString();

		// ACTION_SEND with type text/html lets the chooser offer any app that accepts that type.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, sharableSubject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

		return intent;
	}

	/**
	 * Fills description, link and picture from the name, the full share URL and the image URL;
	 * picture is an empty string when no image URL was parsed.
	 */
	@Override
	public Bundle getShareOnFacebookBundle(String baseShareURL) {
		Bundle shareBundle = new Bundle();
		shareBundle.putString("description", _name);
		shareBundle.putString("link", fullSharableURLWithBase(baseShareURL));
		shareBundle.putString("picture", _urlForImage);

		return shareBundle;
	}

	/**
	 * The path is appended directly to a base URL, so a base ending in a slash yields a double
	 * slash before user; with id 42 the path is /user?i=42.
	 */
	@Override
	public String getShareablePathAndParameter() {
		return "/user?i=" + getId();
	}

	/**
	 * Used by the email intent, the Facebook bundle and shareableStringUrl, so all three build the
	 * same URL from a given base.
	 */
	private String fullSharableURLWithBase(String base) {
		return base + getShareablePathAndParameter();
	}

	@Override
	public String shareableStringUrl(String baseURL) {
		return fullSharableURLWithBase(baseURL);
	}

	/**
	 * The link text is the user's name, which is empty when the name key was missing.
	 */
	@Override
	public String shareableText() {
		return getName();
	}
}
