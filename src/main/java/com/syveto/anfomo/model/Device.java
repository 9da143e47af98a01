/*
 * Models the current device session: a forced-logout flag, a lock flag, a token, a udid, and
 * nested User and ScanUser objects, all read from JSON after KHBaseObject takes the same object.
 * The login state comes from whether the token is non-empty. The user can be replaced later
 * through setUser or updateUser. toJson adds the fields to the base class JSON, leaving out empty
 * strings and nested objects that report themselves empty.
 */
package com.syveto.anfomo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends KHBaseObject {

    public static final String DEVICE_FLAG = "com.syveto.anfomo.model.device";
    private boolean _isLogoutForced;
    private boolean _isLocked;
    private String _token;
    private String _udid;
    private User _user;
    private ScanUser _scanUser;

    /**
     * Every missing or unreadable key falls back on its own: flags become false, strings "", and
     * nested objects are built from null rather than left null. A null object takes the same
     * defaults, so the constructor never leaves a field null.
     */
    public Device(JSONObject jObject) {
        super(jObject);
        if (jObject != null) {
            try {
                _isLogoutForced = jObject.getBoolean(JsonKey.FORCE_LOGOUT.getKey());
            } catch (JSONException e) {
                _isLogoutForced = false;
            }
            try {
                _isLocked = jObject.getBoolean(JsonKey.IS_LOCKED.getKey());
            } catch (JSONException e) {
                _isLocked = false;
            }
            try {
                _token = jObject.getString(JsonKey.TOKEN.getKey());
            } catch (JSONException e) {
                _token = "";
            }
            try {
                _udid = jObject.getString(JsonKey.UDID.getKey());
            } catch (JSONException e) {
                _udid = "";
            }
            try {
                _user = new User(jObject.getJSONObject(JsonKey.USER.getKey()));
            } catch (JSONException e) {
                _user = new User(null);
            }
            try {
                _scanUser = new ScanUser(jObject.getJSONObject(JsonKey.SCAN_USER.getKey()));
            } catch (JSONException e) {
                _scanUser = new ScanUser(null);
            }
        } else {
            _isLogoutForced = false;
            _isLocked = false;
            _token = "";
            _udid = "";
            _user = new User(null);
            _scanUser = new ScanUser(null);
        }
    }

    /**
     * The constructor never leaves _token null, so calling equals on it cannot throw unless the
     * token is changed elsewhere. An empty token means logged out.
     */
    public boolean isLoggedIn() {
        return !_token.equals("");
    }

    public boolean isLogoutForced() {
        return _isLogoutForced;
    }

    public boolean isLocked() {
        return _isLocked;
    }

    public String getToken() {
        return _token;
    }

    public String getUdid() {
        return _udid;
    }

    public User getUser() {
        return _user;
    }

    /**
     * A null user is stored as given; toJson skips it because of its null check.
     */
    public void setUser(User user) {
        _user = user;
    }

    public ScanUser getScanUser() {
        return _scanUser;
    }

    /**
     * The stored user is replaced by a new User built from the JSON, so a null argument gives a
     * User built from null instead of a null field.
     */
    public void updateUser(JSONObject jUser) {
        _user = new User(jUser);
    }

    @Override
    public JSONObject toJson() {
        // Both flags are always written. The token and udid are written only when non-empty. Each
        // nested object is written only when it is non-null and isModelEmpty returns false.
        JSONObject jObject = super.toJson();
        try {
            jObject.put(JsonKey.FORCE_LOGOUT.getKey(), _isLogoutForced);
        } catch (JSONException e) {}
        try {
            jObject.put(JsonKey.IS_LOCKED.getKey(), _isLocked);
        } catch (JSONException e) {}
        if (_token != null && !_token.equals("")) {
            try {
                jObject.put(JsonKey.TOKEN.getKey(), _token);
            } catch (JSONException e) {}
        }
        if (_udid != null && !_udid.equals("")) {
            try {
                jObject.put(JsonKey.UDID.getKey(), _udid);
            } catch (JSONException e) {}
        }
        if (_user != null && !_user.isModelEmpty()) {
            try {
                JSONObject userObject = _user.toJson();
                jObject.put(JsonKey.USER.getKey(), userObject);
            } catch (JSONException e) {}
        }
        if (_scanUser != null && !_scanUser.isModelEmpty()) {
            try {
                JSONObject scanUserObject = _scanUser.toJson();
                jObject.put(JsonKey.SCAN_USER.getKey(), scanUserObject);
            } catch (JSONException e) {}
        }
        return jObject;
    }

    private enum JsonKey {
        FORCE_LOGOUT("isForcedToLogOut"),
        IS_LOCKED("isLocked"),
        TOKEN("token"),
        UDID("udid"),
        USER("user"),
        SCAN_USER("scanUser");

        private final String _key;

        JsonKey(String key) {
            _key = key;
        }

        public String getKey() {
            return _key;
        }
    }

}
