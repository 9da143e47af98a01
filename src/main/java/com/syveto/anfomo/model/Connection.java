/*
 * Models a connection to another user: an on/off flag plus a nested User, both read from JSON
 * after KHBaseObject takes the same object. toJson adds them to the base class JSON, writing the
 * flag every time and the nested user only when it has content.
 */
package com.syveto.anfomo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends KHBaseObject {

    private boolean _isOn;
    private User _connectedUser;

    public Connection(JSONObject jObject) {
        super(jObject);
        if (jObject != null) {
            try {
                // A missing or non-boolean flag falls back to false, the same as a null object.
                _isOn = jObject.getBoolean(JsonKey.IS_ON.getKey());
            } catch (JSONException e) {
                _isOn = false;
            }
            try {
                _connectedUser = new User(jObject.getJSONObject(JsonKey.CONNECTED_USER.getKey()));
            } catch (JSONException e) {
                // On a missing or non-object key the user is built from null, so the constructor
                // never leaves _connectedUser null.
                _connectedUser = new User(null);
            }
        } else {
            _isOn = false;
            _connectedUser = new User(null);
        }
    }

    public boolean isOn() {
        return _isOn;
    }

    public User getConnectedUser() {
        return _connectedUser;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jObject = super.toJson();
        try {
            jObject.put(JsonKey.IS_ON.getKey(), _isOn);
        } catch (JSONException e) {}
        // The nested user is left out when isModelEmpty reports true, so an empty User from the
        // fallback above is not written back.
        if (_connectedUser != null && !_connectedUser.isModelEmpty()) {
            try {
                JSONObject connectedUserObject = _connectedUser.toJson();
                jObject.put(JsonKey.CONNECTED_USER.getKey(), connectedUserObject);
            } catch (JSONException e) {}
        }
        return jObject;
    }

    private enum JsonKey {
        IS_ON("isOn"), CONNECTED_USER("connectedUser");

        private final String _key;

        JsonKey(String key) {
            _key = key;
        }

        public String getKey() {
            return _key;
        }
    }

}
