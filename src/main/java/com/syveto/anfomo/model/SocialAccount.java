/*
 * Models one social account entry read from a JSON object: a name, an on/off flag, its
 * SocialAccountType, a deleted flag, a sync key and three timestamps. The constructor reads each
 * key in its own try block, so a missing or mistyped key falls back to a default (empty string,
 * false, an empty type, or Date(0)) without affecting the other fields. Serialization is layered:
 * toUpdateJson writes the base fields plus name, on flag, type and deleted flag, and toJson adds
 * the sync key and the timestamps on top of that. getCreateJsonObject builds the payload for a new
 * account without needing an instance.
 */
package com.syveto.anfomo.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccount extends KHBaseObject {
    private String _name;
    private boolean _isOn;
    private SocialAccountType _socialAccountType;
    private boolean _isDeleted;
    private String _syncKey;
    private Date _timeCreated;
    private Date _timeChanged;
    private Date _timeCreatedByUser;

    /**
     * Maps each field to its JSON key; the constructor reads and the serializers write through
     * these same strings, so renaming a key changes both directions at once.
     */
    private enum JsonKey {
        NAME("name"),
        IS_ON("isOn"),
        SOCIAL_ACCOUNT_TYPE("socialAccountType"),
        IS_DELETED("isDeleted"),
        SYNC_KEY("syncKey"),
        TIME_CHANGED("timeChanged"),
        TIME_CREATED("timeCreated"),
        TIME_CREATED_BY_USER("timeCreatedByUser");

        private final String _key;

        private JsonKey(String k) { _key = k; }

        public String getKey() { return this._key; }
    }

    /**
     * Passes the JSON to the base class first, then fills every field; a null json takes the else
     * branch, which sets the same defaults the catch blocks use, so each field gets a value with
     * or without input.
     */
    public SocialAccount(JSONObject json) {
        super(json);

        if (json != null) {

            try {
                if(_socialAccountType != null && _socialAccountType.isTwitter() && _name != null && (!_name.startsWith("@"))){
                    // The name needs to be formatted to start with @
                    _name = "@" + _name;
                }
                _name = json.getString(JsonKey.NAME.getKey());
            }
            catch (Exception ex) {
                _name = "";
            }

            try {
                _isOn = json.getBoolean(JsonKey.IS_ON.getKey());
            }
            catch (Exception ex) {
                _isOn = false;
            }

            try {
                // The nested type object is parsed by SocialAccountType; when it is absent, an
                // empty type built from null is stored instead, so the is* helpers below can call
                // into it without a null check.
                _socialAccountType = new SocialAccountType(json.getJSONObject(JsonKey.SOCIAL_ACCOUNT_TYPE.getKey()));
            }
            catch (Exception ex) {
                _socialAccountType = new SocialAccountType(null);
            }

            try {
                _isDeleted = json.getBoolean(JsonKey.IS_DELETED.getKey());
            }
            catch (Exception ex) {
                _isDeleted = false;
            }

            try {
                _syncKey = json.getString(JsonKey.SYNC_KEY.getKey());
            }
            catch (Exception ex) {
                _syncKey = "";
            }

            // Only JSONException is caught for the dates; a missing key yields Date(0), which
            // toJson treats as unset and leaves out.
            try {
                String datePointString = json.getString(JsonKey.TIME_CREATED.getKey());
                _timeCreated = getDateForString(datePointString);
            }
            catch (JSONException ex) {
                _timeCreated = new Date(0);
            }

            try{
                String dateString = json.getString(JsonKey.TIME_CHANGED.getKey());
                _timeChanged = getDateForString(dateString);
            }
            catch(JSONException ex){
                _timeChanged = new Date(0);
            }

            try{
                String dateString = json.getString(JsonKey.TIME_CREATED_BY_USER.getKey());
                _timeCreatedByUser = getDateForString(dateString);
            }
            catch(JSONException ex){
                _timeCreatedByUser = new Date(0);
            }
        }
        else {
            _name = "";
            _isOn = false;
            _socialAccountType = new SocialAccountType(null);
            _isDeleted = false;
            _syncKey = "";
            _timeChanged = new Date(0);
            _timeCreated = new Date(0);
            _timeCreatedByUser = new Date(0);
        }
    }

    public String getName() { return _name; }
    public boolean isOn() { return _isOn; }
    /**
     * Flips the flag in memory only; the change shows up in JSON produced afterwards by
     * toUpdateJson or toJson.
     */
    public void toggleOnOrOff() { _isOn = !_isOn; }
    public SocialAccountType getSocialAccountType() { return _socialAccountType; }
    public boolean isDeleted() { return _isDeleted; }
    public String getSyncKey() { return _syncKey; }
    public Date getTimeChanged() { return _timeChanged; }
    public Date getTimeCreated() { return _timeCreated; }
    public Date getTimeCreatedByUser() { return _timeCreatedByUser; }

    /**
     * Each helper delegates to the type's name comparison, which lower-cases the name, so a type
     * named "Twitter" makes isTwitter true.
     */
    public boolean isAddress(){ return getSocialAccountType().isAddress(); }
    public boolean isEmail(){ return getSocialAccountType().isEmail(); }
    public boolean isFacebook(){ return getSocialAccountType().isFacebook(); }
    public boolean isLinkedIn(){ return getSocialAccountType().isLinkedIn(); }
    public boolean isPhone(){ return getSocialAccountType().isPhone(); }
    public boolean isTwitter(){ return getSocialAccountType().isTwitter(); }
    public boolean isWebsite(){ return getSocialAccountType().isWebsite(); }

    // Create the JSON object describing a new social account:
    public static JSONObject getCreateJsonObject(
            SocialAccountType socialAccountType,
            String name,
            String uniqueKey
    ){
        // The new account starts on, carries "isRemoved" false and a creation stamp from
        // KHBaseObject.getCurrentTimeStamp. Each put is wrapped separately, so a failure on one
        // key, for example a null socialAccountType throwing inside toJson, still leaves the other
        // keys in the result.
        JSONObject json = new JSONObject();

        try {
            json.put(JsonKey.IS_ON.getKey(), true);
            json.put("isRemoved", false);
            json.put(JsonKey.TIME_CREATED_BY_USER.getKey(), KHBaseObject.getCurrentTimeStamp());
        }
        catch (JSONException ex) { }

        try {
            json.put(JsonKey.NAME.getKey(), name);
        }
        catch (Exception ex) { }

        try {
            json.put(JsonKey.SOCIAL_ACCOUNT_TYPE.getKey(), socialAccountType.toJson());
        }
        catch (Exception ex) { }

        try {
            json.put(JsonKey.SYNC_KEY.getKey(), uniqueKey);
        }
        catch (Exception ex) { }

        return json;
    }

    /**
     * Writes the fields a client may change: base fields from KHBaseObject.toJson, the name when
     * non-empty, the on flag, the type when it is not an empty model, and the deleted flag; sync
     * key and timestamps are left to toJson.
     */
    public JSONObject toUpdateJson(){
        JSONObject json = super.toJson();

        // An empty name is treated as absent rather than sent as an empty string.
        if(!_name.equals("")){
            try {
                json.put(JsonKey.NAME.getKey(), _name);
            }
            catch (JSONException ex) { }
        }
        try {
            json.put(JsonKey.IS_ON.getKey(), _isOn);
        }
        catch (JSONException ex) { }
        if(_socialAccountType != null && _socialAccountType.isModelEmpty() == false){
            try {
                json.put(JsonKey.SOCIAL_ACCOUNT_TYPE.getKey(), _socialAccountType.toJson());
            }
            catch (JSONException ex) { }
        }
        try {
            json.put(JsonKey.IS_DELETED.getKey(), _isDeleted);
        }
        catch (JSONException ex) { }
        //// Ignore Sync Key:
        //// Ignore Time Changed:
        //// Ignore time created:
        //// Ignore time created by user:

        return json;
    }

    @Override
    public JSONObject toJson() {
        // Starts from toUpdateJson so both outputs share the same editable fields, then appends
        // the sync key and dates; Date(0), the parse fallback, counts as unset and is omitted, so
        // reading and rewriting an object does not add a 1970 timestamp.
        JSONObject json = toUpdateJson();

        if(!_syncKey.equals("")){
            try {
                json.put(JsonKey.SYNC_KEY.getKey(), _syncKey);
            }
            catch (JSONException ex) { }
        }
        if(_timeChanged != null && _timeChanged.getTime() != 0){
            try {
                json.put(JsonKey.TIME_CHANGED.getKey(), getStringForDate(_timeChanged));
            }
            catch (JSONException ex) { }
        }
        if(_timeCreated != null && _timeCreated.getTime() != 0){
            try {
                json.put(JsonKey.TIME_CREATED.getKey(), getStringForDate(_timeCreated));
            }
            catch (JSONException ex) { }
        }
        if(_timeCreatedByUser != null && _timeCreatedByUser.getTime() != 0){
            try {
                json.put(JsonKey.TIME_CREATED_BY_USER.getKey(), getStringForDate(_timeCreatedByUser));
            }
            catch (JSONException ex) { }
        }

        return json;
    }
}
