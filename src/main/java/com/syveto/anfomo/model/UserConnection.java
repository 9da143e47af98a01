/*
 * Represents a connection to another user as read from JSON: two timestamps, a connection count,
 * deleted, pro and on flags, the connected User and a list of SocialAccount entries. The
 * constructor reads each key independently with a default on failure and hands nested objects to
 * the User and SocialAccount constructors. toJson mirrors this, leaving out unset values and
 * serializing each social account through its own toJson. getContentValues stores the id and that
 * JSON string as Android ContentValues.
 */
package com.syveto.anfomo.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConnection extends KHBaseObject {
    public static final String USER_CONNECTION_FLAG = "com.syveto.anfomo.model.user_connection";

    private Date _timeChanged;
    private Date _timeCreated;
    private int _connectionCount;
    private boolean _isDeleted;
    private boolean _isPro;
    private boolean _isOn;
    private User _connectedUser;
    private List<SocialAccount> _socialAccounts;

    private enum JsonKey {
        CONNECTION_COUNT("countForConnections"),
        IS_DELETED("isDeleted"),
        IS_ON("isOn"),
        IS_PRO("isPro"),
        TIME_CHANGED("timeChanged"),
        TIME_CREATED("timeCreated"),
        CONNECTED_USER("connectedUser"),
        SOCIAL_ACCOUNTS("socialAccounts");

        private final String _key;

        private JsonKey(String k) { _key = k; }

        public String getKey() { return this._key; }
    }

    public UserConnection(JSONObject json) {
        super(json);
        // Init social account list:
        _socialAccounts = new ArrayList<>();

        // The account list was created before this check, so with a null json or no socialAccounts
        // array, getSocialAccounts returns an empty list rather than null.
        if (json != null) {
            try {
                String date = json.getString(JsonKey.TIME_CHANGED.getKey());

                _timeChanged = getDateForString(date);
            }
            catch (JSONException ex) {
                _timeChanged = new Date(0);
            }

            try {
                String date = json.getString(JsonKey.TIME_CREATED.getKey());

                _timeCreated = getDateForString(date);
            }
            catch (JSONException ex) {
                _timeCreated = new Date(0);
            }

            try {
                _connectionCount = json.getInt(JsonKey.CONNECTION_COUNT.getKey());
            }
            catch (JSONException ex) {
                // -1 marks an unknown count; toJson checks for exactly this value and omits the
                // key, so a real count of 0 is still written.
                _connectionCount = -1;
            }

            try {
                _isDeleted = json.getBoolean(JsonKey.IS_DELETED.getKey());
            }
            catch (JSONException ex) {
                _isDeleted = false;
            }

            try {
                _isPro = json.getBoolean(JsonKey.IS_PRO.getKey());
            }
            catch (JSONException ex) {
                _isPro = false;
            }

            try {
                _isOn = json.getBoolean(JsonKey.IS_ON.getKey());
            }
            catch (JSONException ex) {
                _isOn = false;
            }

            try {
                // A missing connectedUser gives a User built from null, so after construction
                // getConnectedUser returns an object even when the JSON had none.
                _connectedUser = new User(json.getJSONObject(JsonKey.CONNECTED_USER.getKey()));
            }
            catch (JSONException ex) {
                _connectedUser = new User(null);
            }
            try {
                // Accounts are appended one at a time, so if an element partway through is not an
                // object, the loop stops there and the list keeps the accounts parsed before it.
                JSONArray jArray = json.getJSONArray(JsonKey.SOCIAL_ACCOUNTS.getKey());
                int max = jArray.length();
                for(int i=0; i<max; i++){
                    JSONObject thisObj = jArray.getJSONObject(i);
                    SocialAccount thisSocialAccount = new SocialAccount(thisObj);
                    _socialAccounts.add(thisSocialAccount);
                }
            }
            catch(JSONException ex){
                // Do nothing. Either its not present or model is empty.
            }
        }
        else {
            _timeChanged = new Date(0);
            _timeCreated = new Date(0);
            _connectionCount = -1;
            _isDeleted = false;
            _isOn = false;
            _isPro = false;
            _connectedUser = new User(null);
        }
    }

    public boolean isDeleted() { return _isDeleted; }

    public boolean isPro() { return _isPro; }

    public int getConnectionCount() { return _connectionCount; }

    public boolean isOn() { return _isOn; }

    /**
     * Changes only the in-memory flag; the new value appears in JSON produced afterwards.
     */
    public void toggleIsOn() {
        _isOn = !_isOn;
    }

    public User getConnectedUser() { return _connectedUser; }

    public void setConnectedUser(User aUser) { _connectedUser = aUser; }

    /**
     * Returns the live list, not a copy, so changes made by callers are included in the next
     * toJson.
     */
    public List<SocialAccount> getSocialAccounts(){
        return _socialAccounts;
    }

    public Date getTimeChanged() { return _timeChanged; }

    public Date getTimeCreated() { return _timeCreated; }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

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
        if(_connectionCount != -1){
            try {
                json.put(JsonKey.CONNECTION_COUNT.getKey(), _connectionCount);
            }
            catch (JSONException ex) { }
        }
        try {
            json.put(JsonKey.IS_DELETED.getKey(), _isDeleted);
        }
        catch (JSONException ex) { }
        try {
            json.put(JsonKey.IS_ON.getKey(), _isOn);
        }
        catch (JSONException ex) { }
        try {
            json.put(JsonKey.IS_PRO.getKey(), _isPro);
        }
        catch (JSONException ex) { }
        // The connected user is written only when present and not an empty model; likewise an
        // empty account list omits the key entirely rather than writing an empty array.
        if(_connectedUser != null && _connectedUser.isModelEmpty() == false){
            try {
                json.put(JsonKey.CONNECTED_USER.getKey(), _connectedUser.toJson());
            }
            catch (JSONException ex) { }
        }
        if(_socialAccounts != null && _socialAccounts.size() > 0){
            try {
                JSONArray jArray = new JSONArray();
                for(SocialAccount thisSocialAccount : _socialAccounts){
                    JSONObject thisJSONObj = thisSocialAccount.toJson();
                    jArray.put(thisJSONObj);
                }
                json.put(JsonKey.SOCIAL_ACCOUNTS.getKey(), jArray);
            }
            catch (JSONException ex) { }
        }

        return json;
    }

    /**
     * Builds a two-column row: "_id" from the base class getId, and "content" holding the full
     * toJson output as a string, which can be parsed back into a JSONObject and passed to the
     * constructor to rebuild an instance.
     */
    public ContentValues getContentValues(){
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("content", toJson().toString());
        return cv;
    }
}
