/*
 * Models one ping received as a JSON object, turns it back into JSON, and derives display and
 * sharing text from its fields. The constructor reads each known key into its own field and falls
 * back to a fixed default when the key is missing or has the wrong type: "" for most strings, -1
 * for counts, false, 0, a Date at epoch 0, or a nested model built from null. toJson starts from
 * the base class's JSON and adds only values that differ from those defaults, so the defaults act
 * as "absent" markers in both directions. The remaining methods combine fields into answers such
 * as distance, echo eligibility, attachment kind and share links, and they expect the constructor
 * to have run its defaulting first.
 */
package com.syveto.anfomo.model;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.knuckleheads.khtoolbox.foundation.KHMath;
import net.knuckleheads.khtoolbox.foundation.KHTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends KHBaseObject, whose toJson output is the starting object this class adds to and which
 * supplies getId and the date parse and format helpers called here. The Shareable methods build
 * their links from getId.
 */
public class Ping extends KHBaseObject implements Shareable {


    //region
    private enum JsonKey {
        /**
         * Each constant holds the wire key that both the constructor reads and toJson writes, so
         * changing a key string changes both directions together. The key strings do not always
         * follow the constant names: ECHO_COUNT maps to countForEchoes, and
         * IS_FLOATING_GEO_LOCATION maps to floatingGeoLocation with no "is" prefix.
         */
        NAME("name"),
        AVERAGE_RATING("averageRating"),
        BARCODE("barcode"),
        ECHO_COUNT("countForEchoes"),
        ECHO_LIMIT("countForEchoLimit"),
        REDEEMED_COUNT("countForRedeemed"),
        DETAILS("details"),
        DISABLE_ICON_ANIMATION("disableIconAnimation"),
        DURATION_IN_SECONDS("durationInSeconds"),
        IS_GROUP_PING("isGroupPing"),
        IS_ONLINE("isOnline"),
        IS_ONLINE_SUNDAY("isOnlineSunday"),
        IS_ONLINE_MONDAY("isOnlineMonday"),
        IS_ONLINE_TUESDAY("isOnlineTuesday"),
        IS_ONLINE_WEDNESDAY("isOnlineWednesday"),
        IS_ONLINE_THURSDAY("isOnlineThursday"),
        IS_ONLINE_FRIDAY("isOnlineFriday"),
        IS_ONLINE_SATURDAY("isOnlineSaturday"),
        IS_OPEN_PING("isOpenPing"),
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        IS_FLOATING_GEO_LOCATION("floatingGeoLocation"),
        MONEY("money"),
        RANGE("range"),
        END_TIME("timeEnd"),
        EXPIRATION_TIME("timeExpiration"),
        TIME_OF_DAY_END("timeOfDayEnd"),
        TIME_OF_DAY_START("timeOfDayStart"),
        START_TIME("timeStart"),
        URL_FOR_ATTACHMENT("urlForAttachment"),
        URL_FOR_IMAGE("urlForImage"),
        ATTACHMENT_TYPE("attachmentType"),
        CATEGORY("category"),
        PING_TYPE("pingType"),
        DEVICE_FOR_FLOATING_GEO_LOCATION("deviceForFloatingGeoLocation"),
        USER("user"),
        GEO_RANGES("geoRanges"),
        SOCIAL_ACCOUNTS("socialAccounts"),
        IS_DEFAULT_PING("isDefaultPing"),
        IS_DELETED("isDeleted"),
        IS_PRO("isPro"),
        TIME_CHANGED("timeChanged"),
        TIME_CREATED("timeCreated"),
        TIME_ZONE_NAME("timeZoneName"),
        PING_ICON("pingIcon"),
        /**
         * The constructor reads this value when it is present, and toJson always writes it,
         * including the -300 default.
         */
        DISTANCE_FROM_LOCATION("distanceFromLocation");

        private final String key;

        JsonKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

    }
    //endregion


    private List<GeoRange> _geoRanges = new ArrayList<>();
    /**
     * Both lists start empty and only the constructor fills them. getGeoRanges and
     * getSocialAccounts return these same list objects, so anything a caller adds also shows up in
     * toJson.
     */
    private List<SocialAccount> _socialAccounts = new ArrayList<>();

    /**
     * After construction these strings are never null (missing keys become ""), which is why
     * toJson and getUrlForImageRecursive can call equals on them directly.
     */
    private String _name;
    private String _urlForAttachment;
    private String _urlForImage;
    private String _details;
    private String _barcode;
    private boolean _disableIconAnimation;

    /**
     * -1 marks a count that was absent. canEchoThisPing reads an echo limit of -1 as "no limit",
     * and toJson omits any of these four values while it is still -1.
     */
    private long _durationInSeconds;
    private long _echoCount;
    private long _echoLimit;
    private long _redeemedCount;

    /**
     * Missing keys default to false. toJson writes every boolean except _disableIconAnimation
     * unconditionally, so absent and false look the same after a round trip.
     */
    private boolean _isFloatingGeoLocation;
    private boolean _isGroupPing;
    private boolean _isOnline;
    private boolean _isDefaultPing;
    private boolean _isDeleted;
    private boolean _isPro;
    private boolean _isOnlineSunday;
    private boolean _isOnlineMonday;
    private boolean _isOnlineTuesday;
    private boolean _isOnlineWednesday;
    private boolean _isOnlineThursday;
    private boolean _isOnlineFriday;
    private boolean _isOnlineSaturday;

    /**
     * The doubles default to 0 and _range defaults to -1. getGeoLocation treats a latitude or
     * longitude of exactly 0 as having no position.
     */
    private double _averageRating;
    private double _latitude;
    private double _longitude;
    private double _money;
    private int _range;

    /**
     * new Date(0) is the "absent" marker for every date field. getDurationAsString and toJson test
     * getTime() == 0 to detect it.
     */
    private Date _endTime;
    private Date _startTime;
    private Date _expirationDate;
    private Date _timeOfDayEnd;
    private Date _timeOfDayStart;
    private Date _timeCreated;
    private Date _timeChanged;

    /**
     * _attachmentType defaults to null, not "", unlike the other strings, so every attachment
     * check tests for null first. _timeZoneName is read here but toJson never writes it.
     */
    private String _attachmentType;
    private String _timeZoneName;

    /**
     * The constructor replaces each missing nested object with a model built from null, except
     * _geoLocationDevice, which stays null when the key is missing from a non-null JSON object.
     */
    private PingCategory _pingCategory;
    private PingType _pingType;
    private User _user;
    private Device _geoLocationDevice;

    /**
     * Either the server-supplied distance or the result of calculateDistanceFromCoordinates, and
     * DEFAULT_DISTANCE_FROM_COORDINATES until one of them sets it.
     */
    private double _distanceFromCurrentLocation;
    private PingIcon _pingIcon;

    public final static String PING_FLAG = "com.syveto.anfomo.model.ping";
    /**
     * These values are compared with equalsIgnoreCase, so "website" and "WEBSITE" both match
     * AttachmenTypeWebsite.
     */
    public static final String AttachmenTypeWebsite = "Website";
    public static final String AttachmenTypeImage = "Image";
    public static final String AttachmenTypeDelayed = "Delayed";

    /**
     * Sentinel meaning "no distance known". isDefaultDistanceFromCoordinates recognises it with a
     * tolerance of 10 rather than by exact equality.
     */
    public static final double DEFAULT_DISTANCE_FROM_COORDINATES = -300;

    /**
     * Every key sits in its own try block, so a missing or mistyped key only resets that one field
     * to its default and parsing carries on. A null argument skips all the reads and takes the
     * else branch, which assigns the same defaults directly.
     */
    public Ping(JSONObject json) {
        super(json);

        if (json != null) {
            try {
                // JSONObject.getString throws JSONException when the key is missing, and that
                // exception is what selects the "" default here and in the similar blocks below.
                _name = json.getString(JsonKey.NAME.getKey());
            } catch (JSONException ignored) {
                _name = "";
            }

            try {
                _urlForAttachment = json.getString(JsonKey.URL_FOR_ATTACHMENT.getKey());
            } catch (JSONException ignored) {
                _urlForAttachment = "";
            }

            try {
                // org.json's getString returns the text "null" for a JSON null value, so this maps
                // that text back to "". Only the image URL and the details get this treatment; a
                // JSON null in name or barcode stays as the four characters "null".
                _urlForImage = json.getString(JsonKey.URL_FOR_IMAGE.getKey());

                //this should not be in here... why is this in here?
                if (_urlForImage.equals("null")) _urlForImage = "";
            } catch (JSONException ignored) {
                _urlForImage = "";
            }

            try {
                _details = json.getString(JsonKey.DETAILS.getKey());

                //this should not be in here... why is this in here?
                if (_details.equals("null")) _details = "";
            } catch (JSONException ignored) {
                _details = "";
            }

            try {
                _barcode = json.getString(JsonKey.BARCODE.getKey());
            } catch (JSONException ignored) {
                _barcode = "";
            }

            try {
                _disableIconAnimation = json.getBoolean(JsonKey.DISABLE_ICON_ANIMATION.getKey());
            } catch (JSONException ignored) {
                _disableIconAnimation = false;
            }

            try {
                // getLong also accepts numeric strings such as "30", but a non-numeric value
                // throws, which falls back to the -1 "absent" marker.
                _durationInSeconds = json.getLong(JsonKey.DURATION_IN_SECONDS.getKey());
            } catch (JSONException ignored) {
                _durationInSeconds = -1;
            }

            try {
                _echoCount = json.getLong(JsonKey.ECHO_COUNT.getKey());
            } catch (JSONException ignored) {
                _echoCount = -1;
            }

            try {
                _echoLimit = json.getLong(JsonKey.ECHO_LIMIT.getKey());
            } catch (JSONException ignored) {
                _echoLimit = -1;
            }

            try {
                _redeemedCount = json.getLong(JsonKey.REDEEMED_COUNT.getKey());
            } catch (JSONException ignored) {
                _redeemedCount = -1;
            }

            try {
                _isFloatingGeoLocation = json.getBoolean(JsonKey.IS_FLOATING_GEO_LOCATION.getKey());
            } catch (JSONException ignored) {
                _isFloatingGeoLocation = false;
            }

            try {
                _isGroupPing = json.getBoolean(JsonKey.IS_GROUP_PING.getKey());
            } catch (JSONException ignored) {
                _isGroupPing = false;
            }

            try {
                _isOnline = json.getBoolean(JsonKey.IS_ONLINE.getKey());
            } catch (JSONException ignored) {
                _isOnline = false;
            }

            try {
                _isDefaultPing = json.getBoolean(JsonKey.IS_DEFAULT_PING.getKey());
            } catch (JSONException ignored) {
                _isDefaultPing = false;

            }

            try {
                _isDeleted = json.getBoolean(JsonKey.IS_DELETED.getKey());
            } catch (JSONException ignored) {
                _isDeleted = false;

            }

            try {
                _isPro = json.getBoolean(JsonKey.IS_PRO.getKey());
            } catch (JSONException ignored) {
                _isPro = false;

            }

            try {
                _isOnlineSunday = json.getBoolean(JsonKey.IS_ONLINE_SUNDAY.getKey());
            } catch (JSONException ignored) {
                _isOnlineSunday = false;
            }

            try {
                _isOnlineMonday = json.getBoolean(JsonKey.IS_ONLINE_MONDAY.getKey());
            } catch (JSONException ignored) {
                _isOnlineMonday = false;
            }

            try {
                _isOnlineTuesday = json.getBoolean(JsonKey.IS_ONLINE_TUESDAY.getKey());
            } catch (JSONException ignored) {
                _isOnlineTuesday = false;
            }

            try {
                _isOnlineWednesday = json.getBoolean(JsonKey.IS_ONLINE_WEDNESDAY.getKey());
            } catch (JSONException ignored) {
                _isOnlineWednesday = false;
            }

            try {
                _isOnlineThursday = json.getBoolean(JsonKey.IS_ONLINE_THURSDAY.getKey());
            } catch (JSONException ignored) {
                _isOnlineThursday = false;
            }

            try {
                _isOnlineFriday = json.getBoolean(JsonKey.IS_ONLINE_FRIDAY.getKey());
            } catch (JSONException ignored) {
                _isOnlineFriday = false;
            }

            try {
                _isOnlineSaturday = json.getBoolean(JsonKey.IS_ONLINE_SATURDAY.getKey());
            } catch (JSONException ignored) {
                _isOnlineSaturday = false;
            }

            try {
                _averageRating = json.getDouble(JsonKey.AVERAGE_RATING.getKey());
            } catch (JSONException ignored) {
                _averageRating = 0;
            }

            try {
                _latitude = json.getDouble(JsonKey.LATITUDE.getKey());
            } catch (JSONException ignored) {
                _latitude = 0;
            }

            try {
                _longitude = json.getDouble(JsonKey.LONGITUDE.getKey());
            } catch (JSONException ignored) {
                _longitude = 0;
            }

            try {
                _money = json.getDouble(JsonKey.MONEY.getKey());
            } catch (JSONException ignored) {
                _money = 0;
            }

            try {
                // getInt truncates a fractional number, so a range of 2.7 is stored as 2.
                _range = json.getInt(JsonKey.RANGE.getKey());
            } catch (JSONException ignored) {
                _range = -1;
            }

            try {
                // The value is read as a string and parsed by getDateForString. Only a
                // JSONException from the getString call selects the epoch-0 default.
                String time = json.getString(JsonKey.END_TIME.getKey());
                _endTime = getDateForString(time);
            } catch (JSONException ignored) {
                _endTime = new Date(0);
            }

            try {
                String time = json.getString(JsonKey.START_TIME.getKey());
                _startTime = getDateForString(time);
            } catch (JSONException ignored) {
                _startTime = new Date(0);
            }

            try {
                String time = json.getString(JsonKey.EXPIRATION_TIME.getKey());
                _expirationDate = getDateForString(time);
            } catch (JSONException ignored) {
                _expirationDate = new Date(0);
            }

            try {
                String time = json.getString(JsonKey.TIME_OF_DAY_END.getKey());
                // Time-of-day values go through the differently named helper, and toJson writes
                // them back with the matching getStringForDate variant, so the parse and format
                // helpers must stay paired.
                _timeOfDayEnd = getDateForStringAssumingTimezoneIsntGmtAndIsWhateverTheUserIsInBecauseYeah(time);
            } catch (JSONException ignored) {
                _timeOfDayEnd = new Date(0);
            }

            try {
                String time = json.getString(JsonKey.TIME_OF_DAY_START.getKey());
                _timeOfDayStart = getDateForStringAssumingTimezoneIsntGmtAndIsWhateverTheUserIsInBecauseYeah(time);
            } catch (JSONException ignored) {
                _timeOfDayStart = new Date(0);
            }

            try {
                String date = json.getString(JsonKey.TIME_CREATED.getKey());
                _timeCreated = getDateForString(date);
            } catch (JSONException ignored) {
                _timeCreated = new Date(0);
            }

            try {
                String date = json.getString(JsonKey.TIME_CHANGED.getKey());
                _timeChanged = getDateForString(date);
            } catch (JSONException ignored) {
                _timeChanged = new Date(0);
            }

            try {
                // Defaults to null rather than "", which is why isContent and the attachmentTypeIs
                // methods check for null before comparing.
                _attachmentType = json.getString(JsonKey.ATTACHMENT_TYPE.getKey());
            } catch (JSONException ignored) {
                _attachmentType = null;
            }

            try {
                _timeZoneName = json.getString(JsonKey.TIME_ZONE_NAME.getKey());
            } catch (JSONException ignored) {
                _timeZoneName = "";
            }

            try {
                // getJSONObject throws if the key is missing or holds something other than an
                // object. In that case an empty PingCategory built from null keeps later calls
                // such as mapIconImageName from hitting a null category.
                _pingCategory = new PingCategory(json.getJSONObject(JsonKey.CATEGORY.getKey()));
            } catch (JSONException ignored) {
                _pingCategory = new PingCategory(null);
            }

            try {
                _pingType = new PingType(json.getJSONObject(JsonKey.PING_TYPE.getKey()));
            } catch (JSONException ignored) {
                _pingType = new PingType(null);
            }

            try {
                _user = new User(json.getJSONObject(JsonKey.USER.getKey()));
            } catch (JSONException ignored) {
                _user = new User(null);
            }

            try {
                // No fallback here, so the device stays null when the key is missing. toJson
                // checks for null before using it.
                _geoLocationDevice = new Device(json.getJSONObject(JsonKey.DEVICE_FOR_FLOATING_GEO_LOCATION.getKey()));
            } catch (JSONException ignored) {
            }

            try {
                // If any element is not an object, getJSONObject throws partway through the loop.
                // Ranges added before that element stay in the list and the rest are dropped;
                // social accounts below behave the same way.
                JSONArray jArray = json.getJSONArray(JsonKey.GEO_RANGES.getKey());
                int max = jArray.length();
                for (int i = 0; i < max; i++) {
                    _geoRanges.add(new GeoRange(jArray.getJSONObject(i)));
                }
            } catch (JSONException ignored) {
            }

            try {
                JSONArray jArray = json.getJSONArray(JsonKey.SOCIAL_ACCOUNTS.getKey());
                int max = jArray.length();
                for (int i = 0; i < max; i++) {
                    _socialAccounts.add(new SocialAccount(jArray.getJSONObject(i)));
                }
            } catch (JSONException ignored) {
            }

            try {
                // A server-supplied distance replaces the sentinel. Without the key, the value
                // stays -300 until calculateDistanceFromCoordinates or setDistanceFromLocation is
                // called.
                _distanceFromCurrentLocation = json.getDouble(JsonKey.DISTANCE_FROM_LOCATION.getKey());
                Log.d("PING", "distanceFromCurrentLocation is: " + _distanceFromCurrentLocation);
            } catch (JSONException ignored) {
                _distanceFromCurrentLocation = DEFAULT_DISTANCE_FROM_COORDINATES; //default value
            }

            try {
                // Built from null when the key is missing, so getPingIcon always returns a
                // non-null value once construction ends.
                _pingIcon = new PingIcon(json.getJSONObject(JsonKey.PING_ICON.getKey()));
            } catch (JSONException ignored) {
                _pingIcon = new PingIcon(null);
            }
        }

        //avoids bugs and null pointers
        else {
            // Mirrors the per-key defaults above, with one difference: _geoLocationDevice becomes
            // new Device(null) here, while the JSON branch leaves it null when the key is missing.
            _attachmentType = null;
            _pingType = new PingType(null);
            _pingCategory = new PingCategory(null);
            _geoLocationDevice = new Device(null);
            _user = new User(null);
            _endTime = new Date(0);
            _startTime = new Date(0);
            _expirationDate = new Date(0);
            _timeOfDayStart = new Date(0);
            _timeOfDayEnd = new Date(0);
            _timeChanged = new Date(0);
            _timeCreated = new Date(0);
            _range = -1;
            _averageRating = 0;
            _latitude = 0;
            _longitude = 0;
            _money = 0;
            _isPro = false;
            _isDeleted = false;
            _isDefaultPing = false;
            _isGroupPing = false;
            _isOnline = false;
            _isOnlineSunday = false;
            _isOnlineMonday = false;
            _isOnlineTuesday = false;
            _isOnlineWednesday = false;
            _isOnlineThursday = false;
            _isOnlineFriday = false;
            _isOnlineSaturday = false;
            _isFloatingGeoLocation = false;
            _durationInSeconds = -1;
            _echoCount = -1;
            _echoLimit = -1;
            _redeemedCount = -1;
            _urlForAttachment = "";
            _urlForImage = "";
            _details = "";
            _barcode = "";
            _name = "";

            _pingIcon = new PingIcon(null);
            _disableIconAnimation = false;
            _distanceFromCurrentLocation = DEFAULT_DISTANCE_FROM_COORDINATES;
        }
    }

    /**
     * Overwrites any server-supplied distance with KHMath's distance from the given point to this
     * ping's stored coordinates. If the ping had no coordinates, it measures to latitude 0,
     * longitude 0.
     */
    public void calculateDistanceFromCoordinates(double coordLat, double coordLong) {
        _distanceFromCurrentLocation = KHMath.distanceBetweenPoints(coordLat, coordLong, _latitude, _longitude);
        Log.d("PING", "Calculated distanceFromCurrentLocation and set it to our distanceFromCurrentLocation which is now: " + _distanceFromCurrentLocation);
    }

    public double getDistanceFromLocation() {
        return _distanceFromCurrentLocation;
    }

    /**
     * Treats the stored distance as miles. For example, 1.0 / 0.00062137 gives about 1609.3
     * meters, while the -300 sentinel would come out near -482,800, so check
     * isDefaultDistanceFromCoordinates before using this.
     */
    public double getMetersFromLocation() {
        //distance in miles converted to meters
        return getDistanceFromLocation() / .00062137; //.00062137mi = 1m
    }

    public boolean isDefaultDistanceFromCoordinates() {
        Log.d("PING", "checking if we're defaultDistanceFromCoordinate and distanceFromCurrentLocation is: " + _distanceFromCurrentLocation);
        // True for any value below -290, which keeps the test working if the sentinel was rounded
        // on the way. For example, -300 - 10 = -310 is below -300, so the sentinel returns true,
        // while 5 - 10 = -5 returns false.
        return (_distanceFromCurrentLocation - 10 < DEFAULT_DISTANCE_FROM_COORDINATES);
    }

    /**
     * Replaces whatever the constructor or calculateDistanceFromCoordinates stored. Setting -300
     * here makes isDefaultDistanceFromCoordinates return true again.
     */
    public void setDistanceFromLocation(double distanceFromLocation) {
        Log.d("PING", "setting our distanceFromLocation to: " + distanceFromLocation);
        _distanceFromCurrentLocation = distanceFromLocation;
    }


    //region Shareable
    private String getUrlForShare() {
        StringBuilder builder = new StringBuilder();
        builder.append("http://share.example/");
        builder.append(getId());
        return builder.toString();
    }

    /**
     * Returns defaultString when the start time is missing (epoch 0). Otherwise it formats the
     * hour and minute of the start and end, read in the device's default time zone, as "<start> to
     * <end>"; for example, 09:30 and 17:00 both go through KHTime.timeStringFromHoursMinutes.
     */
    public String getDurationAsString(String defaultString) {

        // Only the start is tested for the epoch-0 marker. The end is formatted whatever it holds.
        if (_timeOfDayStart == null || _timeOfDayStart.getTime() == 0) return defaultString;

        // Calendar.getInstance uses the default time zone, so the same Date can give different
        // hours on different devices.
        Calendar c = Calendar.getInstance();
        c.setTime(_timeOfDayStart);

        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        String toString = KHTime.timeStringFromHoursMinutes(hours, minutes) + " to ";

        // The Calendar is reused, so this call replaces the start time before the end's hour and
        // minute are read.
        c.setTime(_timeOfDayEnd);
        hours = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);

        toString += KHTime.timeStringFromHoursMinutes(hours, minutes);

        return toString;
    }

    public boolean canEchoThisPing() {

        // A limit of -1 ("absent") always allows echoing. Otherwise the count must be below the
        // limit: with a limit of 5, a count of 4 returns true and a count of 5 returns false.
        return (_echoLimit == -1 || _echoCount < _echoLimit);
    }

    public String getUrlForImageRecursive() {
        // Falls back to the owner's image when this ping has none. _user is never null after
        // construction, because both constructor branches assign it.
        return _urlForImage.equals("") ? _user.getUrlForImage() : _urlForImage;
    }


    public float rangeExpressedAsRadius() {
        // Widens the int range to float unchanged, so the -1 "absent" value comes back as -1.0.
        return getRange();
    }


    public long expirationInMillis() {
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        // Measured against _endTime, not _expirationDate. The result becomes negative once the end
        // has passed, and for the epoch-0 marker it equals minus the current epoch milliseconds.
        return (getEndTime() != null) ? getEndTime().getTime() - now.getTime() : -1;
    }

    public boolean isContent() {

        // Also rejects the literal "null" that getString produces for a JSON null. Any other
        // non-empty type counts as content, including one that none of the attachmentTypeIs
        // methods recognise.
        return _attachmentType != null && !_attachmentType.equals("null") && !_attachmentType.equals("");
    }

    /**
     * isPass: whether the ping type is a pass, i.e. a coupon, loyalty card or ticket.
     */
    public boolean isPass() {
        // Matches the type name after lowercasing, so "Coupon" and "TICKET" also count. An empty
        // or null ping type returns false.
        boolean retVal = false;

        if (_pingType != null && !_pingType.isModelEmpty()) {
            String ptName = _pingType.getName().toLowerCase();
            if (ptName.equals("coupon") || ptName.equals("loyalty card") || ptName.equals("ticket")) {
                retVal = true;
            }
        }

        return retVal;
    }

    public boolean attachmentTypeIsWebsite() {
        return (_attachmentType != null && _attachmentType.equalsIgnoreCase(AttachmenTypeWebsite));
    }

    public boolean attachmentTypeIsImage() {
        return (_attachmentType != null && _attachmentType.equalsIgnoreCase(AttachmenTypeImage));
    }

    public boolean attachmentTypeIsDelayed() {
        return (_attachmentType != null && _attachmentType.equalsIgnoreCase(AttachmenTypeDelayed));
    }

    public boolean attachmentTypeIsNone() {
        // True for a null type and also for any unrecognised type such as "Video", so a ping can
        // be both content and "none" at once.
        return !attachmentTypeIsWebsite() && !attachmentTypeIsImage() && !attachmentTypeIsDelayed();
    }

    public String mapIconImageName() {
        // Appends a fixed suffix to the category's cleaned colour; for example, a colour of "red"
        // gives "red_ping_marker".
        return getPingCategory().getCleanedColor() + "_ping_marker";
    }

    public boolean isFollowPing() {
        // Requires that no known attachment type is present and that the ping type is neither a
        // coupon nor a ticket. Loyalty cards are not excluded here, although isPass counts them.
        return attachmentTypeIsNone() && getPingType() != null && !getPingType().isCoupon() && !getPingType().isTicket();
    }


    // region Generated Getters & Setters
    public boolean isDefaultPing() {
        return _isDefaultPing;
    }

    public boolean isDeleted() {
        return _isDeleted;
    }

    public boolean isPro() {
        return _isPro;
    }

    public Date getTimeChanged() {
        return _timeChanged;
    }

    public Date getTimeCreated() {
        return _timeCreated;
    }

    public String getName() {
        return _name;
    }

    public String getUrlForAttachment() {
        return _urlForAttachment;
    }

    public String getUrlForImage() {
        return _urlForImage;
    }

    public String getDetails() {
        return _details;
    }

    public boolean shouldDisableIconAnimation() {
        return _disableIconAnimation;
    }

    public String getBarcode() {
        return _barcode;
    }

    public long getDurationInSeconds() {
        return _durationInSeconds;
    }

    public long getEchoCount() {
        return _echoCount;
    }

    public long getEchoLimit() {
        return _echoLimit;
    }

    public long getRedeemedCount() {
        return _redeemedCount;
    }

    public boolean isGroupPing() {
        return _isGroupPing;
    }

    public boolean isOnline() {
        return _isOnline;
    }

    public boolean isOnlineSunday() {
        return _isOnlineSunday;
    }

    public boolean isOnlineMonday() {
        return _isOnlineMonday;
    }

    public boolean isOnlineTuesday() {
        return _isOnlineTuesday;
    }

    public boolean isOnlineWednesday() {
        return _isOnlineWednesday;
    }

    public boolean isOnlineThursday() {
        return _isOnlineThursday;
    }

    public boolean isOnlineFriday() {
        return _isOnlineFriday;
    }

    public boolean isOnlineSaturday() {
        return _isOnlineSaturday;
    }

    public boolean isFloatingGeoLocation() {
        return _isFloatingGeoLocation;
    }

    public double getAverageRating() {
        return _averageRating;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public double getMoney() {
        return _money;
    }

    public int getRange() {
        return _range;
    }

    public Date getEndTime() {
        return _endTime;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getExpirationDate() {
        return _expirationDate;
    }

    public Date getTimeOfDayStart() {
        return _timeOfDayStart;
    }

    public Date getTimeOfDayEnd() {
        return _timeOfDayEnd;
    }

    public User getUser() {
        return _user;
    }

    public String getAttachmentType() {
        return _attachmentType;
    }

    public PingType getPingType() {
        return _pingType;
    }

    public PingCategory getPingCategory() {
        return _pingCategory;
    }

    public Device getGeoLocationDevice() {
        return _geoLocationDevice;
    }
    // endregion


    //region Geo-ranges Convenience Methods
    public List<GeoRange> getGeoRanges() {
        // Returns the stored list itself, so callers can change what toJson writes.
        return _geoRanges;
    }
    //endregion


    //region Social Account ConvenienceMethods
    public List<SocialAccount> getSocialAccounts() {
        // The live list, searched in order by the lookup methods below.
        return _socialAccounts;
    }

    public boolean hasSocialAccounts() {
        return (getSocialAccounts().size() > 0);
    }

    public SocialAccount getAddressSocialAccount() {
        // Returns the first account in list order whose isAddress is true, or null when none
        // matches. The other lookups below repeat this scan with a different SocialAccount test.
        for (SocialAccount sc : getSocialAccounts()) {
            if (sc.isAddress()) {
                return sc;
            }
        }
        return null;
    }

    public SocialAccount getEmailSocialAccount() {
        for (SocialAccount sc : getSocialAccounts()) {
            if (sc.isEmail()) {
                return sc;
            }
        }
        return null;
    }

    public SocialAccount getFacebookSocialAccount() {
        for (SocialAccount sc : getSocialAccounts()) {
            if (sc.isFacebook()) {
                return sc;
            }
        }
        return null;
    }

    public SocialAccount getLinkedinSocialAccount() {
        for (SocialAccount sc : getSocialAccounts()) {
            if (sc.isLinkedIn()) {
                return sc;
            }
        }
        return null;
    }

    public SocialAccount getPhoneSocialAccount() {
        for (SocialAccount sc : getSocialAccounts()) {
            if (sc.isPhone()) {
                return sc;
            }
        }
        return null;
    }

    public SocialAccount getTwitterSocialAccount() {
        for (SocialAccount sc : getSocialAccounts()) {
            if (sc.isTwitter()) {
                return sc;
            }
        }
        return null;
    }

    public SocialAccount getWebSocialAccount() {
        for (SocialAccount sc : getSocialAccounts()) {
            if (sc.isWebsite()) {
                return sc;
            }
        }
        return null;
    }
    // endregion


    public PingIcon getPingIcon() {
        return _pingIcon;
    }


    @Override
    public JSONObject toJson() {
        // Starts from the base class's JSON, so base fields appear first and this method only adds
        // to them. Each put sits in its own try block, so one failed put does not stop the rest.
        JSONObject json = super.toJson();

        // A null type means it was absent, so no key is written and reading the result back gives
        // null again.
        if (_attachmentType != null) {
            try {
                json.put(JsonKey.ATTACHMENT_TYPE.getKey(), _attachmentType);
            } catch (JSONException ignored) {
            }
        }

        // Nested models are written only when present and not empty, which skips the placeholders
        // that the constructor built from null.
        if (_user != null && !_user.isModelEmpty()) {
            try {
                json.put(JsonKey.USER.getKey(), _user.toJson());
            } catch (JSONException ignored) {
            }
        }

        if (_pingCategory != null && !_pingCategory.isModelEmpty()) {
            try {
                json.put(JsonKey.CATEGORY.getKey(), _pingCategory.toJson());
            } catch (JSONException ignored) {
            }
        }

        if (_pingType != null && !_pingType.isModelEmpty()) {
            try {
                json.put(JsonKey.PING_TYPE.getKey(), _pingType.toJson());
            } catch (JSONException ignored) {
            }
        }

        if (_pingIcon != null && !_pingIcon.isModelEmpty()) {
            try {
                json.put(JsonKey.PING_ICON.getKey(), _pingIcon.toJson());
            } catch (JSONException ignored) {
            }
        }

        // The device can be null (see the constructor), so the null check is required before
        // isModelEmpty is called.
        if (_geoLocationDevice != null && !_geoLocationDevice.isModelEmpty()) {
            try {
                json.put(JsonKey.DEVICE_FOR_FLOATING_GEO_LOCATION.getKey(), _geoLocationDevice.toJson());
            } catch (JSONException ignored) {
            }
        }

        // region GeoRanges
        if (_geoRanges.size() > 0) {
            // Each element goes through its own toJson. An empty list writes no key, so reading it
            // back gives an empty list again.
            JSONArray jArray = new JSONArray();
            for (GeoRange gr : _geoRanges) {
                jArray.put(gr.toJson());
            }
            try {
                json.put(JsonKey.GEO_RANGES.getKey(), jArray);
            } catch (JSONException ignored) {
            }
        }
        // endregion

        // region Social Media
        if (_socialAccounts.size() > 0) {
            JSONArray jArray = new JSONArray();
            for (SocialAccount sc : _socialAccounts) {
                jArray.put(sc.toJson());
            }
            try {
                json.put(JsonKey.SOCIAL_ACCOUNTS.getKey(), jArray);
            } catch (JSONException ignored) {
            }
        }
        // endregion


        // region Dates
        if (_timeCreated != null && _timeCreated.getTime() != 0) {
            // Dates still at the epoch-0 marker are left out, so a missing date survives a round
            // trip as missing instead of being written as 1970.
            try {
                json.put(JsonKey.TIME_CREATED.getKey(), getStringForDate(_timeCreated));
            } catch (JSONException e) {
            }
        }

        if (_timeChanged != null && _timeChanged.getTime() != 0) {
            try {
                json.put(JsonKey.TIME_CHANGED.getKey(), getStringForDate(_timeChanged));
            } catch (JSONException e) {
            }
        }

        if (_endTime != null && _endTime.getTime() != 0) {
            try {
                json.put(JsonKey.END_TIME.getKey(), getStringForDate(_endTime));
            } catch (JSONException e) {
            }
        }

        if (_startTime != null && _startTime.getTime() != 0) {
            try {
                json.put(JsonKey.START_TIME.getKey(), getStringForDate(_startTime));
            } catch (JSONException e) {
            }
        }

        if (_expirationDate != null && _expirationDate.getTime() != 0) {
            try {
                json.put(JsonKey.EXPIRATION_TIME.getKey(), getStringForDate(_expirationDate));
            } catch (JSONException e) {
            }
        }

        if (_timeOfDayStart != null && _timeOfDayStart.getTime() != 0) {
            try {
                // Uses the format helper that matches the parser the constructor used for
                // time-of-day keys.
                json.put(JsonKey.TIME_OF_DAY_START.getKey(), getStringForDateAssumingTimezoneIsntGmtAndIsWhateverTheUserIsInBecauseYeah(_timeOfDayStart));
            } catch (JSONException ignored) {
            }
        }

        if (_timeOfDayEnd != null && _timeOfDayEnd.getTime() != 0) {
            try {
                json.put(JsonKey.TIME_OF_DAY_END.getKey(), getStringForDateAssumingTimezoneIsntGmtAndIsWhateverTheUserIsInBecauseYeah(_timeOfDayEnd));
            } catch (JSONException ignored) {
            }
        }
        // endregion


        // region Numbers
        if (_range != -1) {
            // -1 means absent and is skipped. Every other value, including 0, is written.
            try {
                json.put(JsonKey.RANGE.getKey(), _range);
            } catch (JSONException ignored) {
            }
        }

        // Only values that isDefaultDouble does not flag are written, which mirrors the
        // constructor's default of 0 for these four doubles.
        if (!isDefaultDouble(_averageRating)) {
            try {
                json.put(JsonKey.AVERAGE_RATING.getKey(), _averageRating);
            } catch (JSONException ignored) {
            }
        }

        if (!isDefaultDouble(_latitude)) {
            try {
                json.put(JsonKey.LATITUDE.getKey(), _latitude);
            } catch (JSONException ignored) {
            }
        }

        if (!isDefaultDouble(_longitude)) {
            try {
                json.put(JsonKey.LONGITUDE.getKey(), _longitude);
            } catch (JSONException ignored) {
            }
        }

        if (!isDefaultDouble(_money)) {
            try {
                json.put(JsonKey.MONEY.getKey(), _money);
            } catch (JSONException ignored) {
            }
        }

        // endregion


        // region Booleans
        try {
            // Booleans are written unconditionally, so the output always carries these keys even
            // when the input lacked them. _disableIconAnimation is the only boolean that is not
            // written.
            json.put(JsonKey.IS_GROUP_PING.getKey(), _isGroupPing);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_DELETED.getKey(), _isDeleted);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_DEFAULT_PING.getKey(), _isDefaultPing);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_PRO.getKey(), _isPro);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE.getKey(), _isOnline);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE_SUNDAY.getKey(), _isOnlineSunday);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE_MONDAY.getKey(), _isOnlineMonday);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE_TUESDAY.getKey(), _isOnlineTuesday);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE_WEDNESDAY.getKey(), _isOnlineWednesday);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE_THURSDAY.getKey(), _isOnlineThursday);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE_FRIDAY.getKey(), _isOnlineFriday);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_ONLINE_SATURDAY.getKey(), _isOnlineSaturday);
        } catch (JSONException ignored) {
        }

        try {
            json.put(JsonKey.IS_FLOATING_GEO_LOCATION.getKey(), _isFloatingGeoLocation);
        } catch (JSONException ignored) {
        }
        // endregion


        // region Longs
        if (_durationInSeconds != -1) {
            // The same -1 marker the constructor assigns for a missing key keeps these longs out
            // of the output.
            try {
                json.put(JsonKey.DURATION_IN_SECONDS.getKey(), _durationInSeconds);
            } catch (JSONException ignored) {
            }
        }

        if (_echoCount != -1) {
            try {
                json.put(JsonKey.ECHO_COUNT.getKey(), _echoCount);
            } catch (JSONException ignored) {
            }
        }

        if (_echoLimit != -1) {
            try {
                json.put(JsonKey.ECHO_LIMIT.getKey(), _echoLimit);
            } catch (JSONException ignored) {
            }
        }

        if (_redeemedCount != -1) {
            try {
                json.put(JsonKey.REDEEMED_COUNT.getKey(), _redeemedCount);
            } catch (JSONException ignored) {
            }
        }
        //endregion


        // region Strings
        if (!_urlForAttachment.equals("")) {
            // Empty strings are skipped. The constructor never leaves these fields null, so equals
            // can be called on them safely.
            try {
                json.put(JsonKey.URL_FOR_ATTACHMENT.getKey(), _urlForAttachment);
            } catch (JSONException ignored) {
            }
        }

        if (!_urlForImage.equals("")) {
            try {
                json.put(JsonKey.URL_FOR_IMAGE.getKey(), _urlForImage);
            } catch (JSONException ignored) {
            }
        }

        if (!_details.equals("")) {
            try {
                json.put(JsonKey.DETAILS.getKey(), _details);
            } catch (JSONException ignored) {
            }
        }

        if (!_barcode.equals("")) {
            try {
                json.put(JsonKey.BARCODE.getKey(), _barcode);
            } catch (JSONException ignored) {
            }
        }

        if (!_name.equals("")) {
            try {
                json.put(JsonKey.NAME.getKey(), _name);
            } catch (JSONException ignored) {
            }
        }

        try {
            // Always written, including the -300 sentinel, which the constructor reads back
            // unchanged.
            json.put(JsonKey.DISTANCE_FROM_LOCATION.getKey(), _distanceFromCurrentLocation);
        } catch (JSONException ignored) {
        }
        // endregion

        return json;
    }

    /**
     * getJsonObjectForEcho: wraps the base object's JSON as { "ping" : { ... } } for the echo request.
     */
    public JSONObject getJsonObjectForEcho() {
        // super.toJson rather than this.toJson, so none of the ping-specific fields added by the
        // override above are included.
        JSONObject echoJson = new JSONObject(), pingJson = super.toJson();

        try {
            echoJson.put("ping", pingJson);
        } catch (JSONException ignored) {

        }
        return echoJson;
    }

    //endregion

    //region Shareable Interface
    @Override
    public String shareableStringUrl(String shareableURL) {

        // The argument is used as the base URL, so the result is the base followed by "/ping?i="
        // and the id.
        return fullSharableURLWithBase(shareableURL);

    }

    @Override
    public String getShareOnTwitterText(String hashTag) {
        // Produces the name, a space, the hashtag and a trailing space; for example, "Lunch" with
        // "#deal" gives "Lunch #deal ".
        StringBuilder builder = new StringBuilder();
        builder.append(_name);
        builder.append(" ");
        builder.append(hashTag);
        builder.append(" ");

        return builder.toString();
    }

    @Override
    public Intent getShareOnEmailIntent(String shareableURL, String emailSubject, String baseUrlString) {

        // Two different URLs are involved: baseUrlString builds the link to this ping, while
        // shareableURL is placed in the body unchanged as the app link.
        String fullShareableURL = fullSharableURLWithBase(baseUrlString);

        StringBuilder builder = new StringBuilder();

        // The name and both URLs are added to the HTML as they are, with no escaping.
        builder.append("<p>").append(_name).append("</p>")
                .append("<p>Link: <a href=\"").append(fullShareableURL).append("\">").append(fullShareableURL).append("</a></p>")
                .append("<p>Get the app: <a href=\"").append(shareableURL).append("\">").append(shareableURL).append("</a></p>");

        String body = builder.toString();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        // Html.fromHtml turns the markup into styled text before it goes into EXTRA_TEXT, and the
        // MIME type is text/html.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

        return emailIntent;
    }

    @Override
    public Bundle getShareOnFacebookBundle(String rootShareableUrl) {
        Bundle params = new Bundle();
        params.putString("description", _name);
        params.putString("link", fullSharableURLWithBase(rootShareableUrl));
        // The picture uses the owner's image when the ping has none of its own.
        params.putString("picture", getUrlForImageRecursive());
        return params;
    }

    @Override
    public String getShareablePathAndParameter() {
        StringBuilder builder = new StringBuilder();
        // With an id of 42 this produces "/ping?i=42", which fullSharableURLWithBase appends to a
        // base.
        builder.append("/ping?i=");
        builder.append(getId());

        return builder.toString();
    }

    private String fullSharableURLWithBase(String baseUrlString) {
        StringBuilder builder = new StringBuilder();
        // Plain concatenation, so a base ending in "/" gives a double slash before "ping".
        builder.append(baseUrlString).append(getShareablePathAndParameter());

        return builder.toString();
    }

    @Override
    public String shareableText() {
        // Returns _name, which is "" when the key was missing.
        return getName();
    }

    public String stringForReportAbuseMessage() {
        // The text is HTML, using <br /> tags for line breaks, and ends with the ping name
        // followed by a colon.
        StringBuilder builder = new StringBuilder();
        builder.append("Hi there,<br /><br />");
        builder.append("I found this link on FOMO Sonar that may need review.<br /><br />");
        builder.append("<br />").append(getName()).append(":");

        return builder.toString();
    }

    // endregion

    public int countForEchoesRemaining() {
        // Only a positive limit counts; -1 ("absent") and 0 both give 0. For example, a limit of
        // 10 and a count of 7 give 3, and a count above the limit gives a negative number.
        return getEchoLimit() > 0 ? (int) (getEchoLimit() - getEchoCount()) : 0;

    }

    //region Custom Image Helpers

    public boolean hasCustomImage() {
        // The icon is never null after construction, so this depends on the URL being non-empty.
        return (getPingIcon() != null && !getPingIcon().getStringURL().isEmpty());
    }

    public String getCustomPingIconURL() {
        // Returns null instead of "" when there is no custom image, so callers must check for
        // null.
        return hasCustomImage() ? getPingIcon().getStringURL() : null;
    }

    public String getDetailsDescription() {
        String details = getDetails();
        // With 3 remaining and details of "Free coffee", the result is "Free coffee (Only 3 Claims
        // Remaining)". Exactly 1 remaining uses the singular "Claim", and empty details get no
        // leading space.
        if (countForEchoesRemaining() > 0) {
            if (details.length() > 0) {
                details += " ";
            }

            if (countForEchoesRemaining() == 1) {
                details += "(Only 1 Claim Remaining)";
            } else {
                details += "(Only " + countForEchoesRemaining() + " Claims Remaining)";
            }
        } else {
            // When no claims remain, a group ping's details are replaced entirely by the fixed
            // sentence. Non-group pings keep their details unchanged.
            if (isGroupPing()) {
                details = "Exchange contact details in an instant with everyone at the table.";
            }
        }
        return details;
    }

    //endregion

    public String getTimeZoneName() {
        return _timeZoneName;
    }

    /**
     * Changes only this object. toJson does not write the time zone, so the value does not survive
     * serialization.
     */
    public void setTimeZoneName(String pTimeZoneName) {
        _timeZoneName = pTimeZoneName;
    }

    public Location getGeoLocation() {
        Location retVal = null;
        // Returns null if either coordinate is exactly 0, the constructor's missing-value default,
        // so a real point on the equator or the prime meridian also yields null.
        if (!(getLatitude() == 0) && !(getLongitude() == 0)) {
            retVal = new Location("");
            retVal.setLatitude(getLatitude());
            retVal.setLongitude(getLongitude());
        }
        return retVal;
    }
}
