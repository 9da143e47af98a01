/*
 * Collects sign-up data for a new account: email, password, name, gender flags, date of birth,
 * city, state, country and a Facebook id. Values arrive from a JSON string, a Facebook Profile,
 * chained setters, or location helpers that overwrite only the place fields. toJson turns the
 * current values into a flat JSON object that leaves out empty strings. The dob is kept as a
 * string built by getDobString and turned into a Calendar through KHBaseObject.
 */
package com.syveto.anfomo.model;

import android.text.TextUtils;

import com.facebook.Profile;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUser {

    public static final String CREATE_USER_FLAG = "com.syveto.anfomo.model.createuser";
    private String _email;
    private String _city;
    private String _country;
    private String _dob;
    private String _facebookUserName;
    private String _facebookLocationId;
    private String _state;
    private boolean _isFemale;
    private boolean _isMale;
    private String _name;
    private String _password;

    public CreateUser() {
        populateFromNormalJson(null);
    }

    /**
     * If the string is not valid JSON, the parse error is swallowed and jsonObject stays null, so
     * every field gets the same defaults as for a null string.
     */
    public CreateUser(String userString) {
        if (userString != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(userString);
            } catch (JSONException e) {}
            populateFromNormalJson(jsonObject);
        } else {
            populateFromNormalJson(null);
        }

    }

    /**
     * Only the Facebook id and name come from the profile; every other string starts as "" and
     * both gender flags as false. A null profile throws a NullPointerException on the first line.
     */
    public CreateUser(Profile profile) {
        _facebookUserName = profile.getId();
        _name = profile.getName();
        _email = "";
        _city = "";
        _country = "";
        _facebookLocationId = "";
        _state = "";
        _dob = "";
        _isFemale = false;
        _isMale = false;
        _password = "";
    }

    public String getFacebookLocationId() {
        return _facebookLocationId;
    }

    public static String getCreateUserFlag() {
        return CREATE_USER_FLAG;
    }

    public String getEmail() {
        return _email;
    }

    public String getCity() {
        return _city;
    }

    public String getCountry() {
        return _country;
    }

    public String getDob() {
        return _dob;
    }

    public boolean isFemale() {
        return _isFemale;
    }

    public boolean isMale() {
        return _isMale;
    }

    public String getName() {
        return _name;
    }

    public String getState() {
        return _state;
    }

    public String getPassword() {
        return _password;
    }

    /**
     * The parsing is delegated, so the result for an empty or badly formed _dob depends on
     * KHBaseObject.getCalendarForString.
     */
    public Calendar getCalendarDob() {
        return KHBaseObject.getCalendarForString(_dob);
    }

    public void clearDob() {
        _dob = "";
    }

    /**
     * Each key is read in its own try, so one missing or unreadable key only resets that field to
     * "" or false and the others are still read. The null branch does not assign _facebookUserName
     * or _facebookLocationId, so after the no-argument constructor both stay null; toJson's null
     * check keeps the username out of the output.
     */
    private void populateFromNormalJson(JSONObject user) {
        if (user != null){
            try {
                _password = user.getString(JsonKey.PASSWORD.getKey());
            } catch (JSONException e) {
                _password = "";
            }
            try {
                _state = user.getString(JsonKey.STATE.getKey());
            } catch (JSONException e) {
                _state = "";
            }
            try {
                _name = user.getString(JsonKey.NAME.getKey());
            } catch (JSONException e) {
                _name = "";
            }
            try {
                _isMale = user.getBoolean(JsonKey.IS_MALE.getKey());
            } catch (JSONException e) {
                _isMale = false;
            }
            try {
                _isFemale = user.getBoolean(JsonKey.IS_FEMALE.getKey());
            } catch (JSONException e) {
                _isFemale = false;
            }
            try {
                _dob = user.getString(JsonKey.DOB.getKey());
            } catch (JSONException e) {
                _dob = "";
            }
            try {
                _country = user.getString(JsonKey.COUNTRY.getKey());
            } catch (JSONException e) {
                _country = "";
            }
            try {
                _city = user.getString(JsonKey.CITY.getKey());
            } catch (JSONException e) {
                _city = "";
            }
            try {
                _email = user.getString(JsonKey.EMAIL.getKey());
            } catch (JSONException e) {
                _email = "";
            }
            try {
                _facebookUserName = user.getString(JsonKey.FB_USERNAME.getKey());
            } catch (JSONException e) {
                _facebookUserName = "";
            }
        } else {
            _email = "";
            _city = "";
            _country = "";
            _dob = "";
            _isFemale = false;
            _isMale = false;
            _name = "";
            _state = "";
            _password = "";
        }
    }

    /**
     * Unlike populateFromNormalJson, a missing key here keeps the field's current value instead of
     * clearing it, and a null object changes nothing.
     */
    public void setCityCountryAndState(JSONObject location) {
        if (location != null) {
            try {
                _city = location.getString(JsonKey.CITY.getKey());
            } catch (JSONException e) {}
            try {
                _country = location.getString(JsonKey.COUNTRY.getKey());
            } catch (JSONException e) {}
            try {
                _state = location.getString(JsonKey.STATE.getKey());
            } catch (JSONException e) {}
        }
    }

    /**
     * The city, state and country are taken from the comma-separated "name" value only when it
     * splits into exactly three parts. For example, "Austin, Texas, USA" gives city "Austin",
     * state " Texas" and country " USA"; the leading spaces stay because the parts are not
     * trimmed. A name with two or four parts, a missing "name", or unparsable JSON leaves all
     * three fields unchanged.
     */
    public void setLocationDetailsFromFacebook(String locationString) {
        try {
            JSONObject locationJSON = new JSONObject(locationString);
            String locationName = locationJSON.getString("name");
            if (!TextUtils.isEmpty(locationName)) {
                String[] locationParts = locationName.split(",");
                if (locationParts != null && locationParts.length == 3) {
                    _city = locationParts[0];
                    _state = locationParts[1];
                    _country = locationParts[2];
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * This is true only when all three place fields are non-null and non-empty; one blank part is
     * enough to make it false.
     */
    public boolean hasCityStateCountry() {
        return _city != null && !_city.equals("") &&
                _state != null && !_state.equals("") &&
                _country != null && !_country.equals("");
    }

    /**
     * Each setter returns this, so calls can be chained.
     */
    public CreateUser setPassword(String password) {
        _password = password;
        return this;
    }

    public CreateUser setState(String state) {
        _state = state;
        return this;
    }

    public CreateUser setName(String name) {
        _name = name;
        return this;
    }

    /**
     * The two flags are always set as opposites. Any value other than Gender.MALE, including null,
     * marks the user as female.
     */
    public CreateUser setGender(Gender gender) {
        _isMale = gender == Gender.MALE ? true : false;
        _isFemale = !_isMale;
        return this;
    }

    public CreateUser setDateOfBirth(int day, int month, int year) {
        _dob = CreateUser.getDobString(day, month, year);
        return this;
    }

    /**
     * The parts are not zero-padded, and the time is fixed at noon UTC. For example, day 5, month
     * 3 and year 1990 give "1990-3-5T12:00:00Z". The month is written exactly as passed, with no
     * offset added.
     */
    public static String getDobString(int day, int month, int year) {
        StringBuilder sb = new StringBuilder();
        sb.append(year)
                .append("-")
                .append(month)
                .append("-")
                .append(day)
                .append("T12:00:00Z");
        return sb.toString();
    }

    public CreateUser setCountry(String country) {
        _country = country;
        return this;
    }

    public CreateUser setCity(String city) {
        _city = city;
        return this;
    }

    public CreateUser setEmail(String email) {
        _email = email;
        return this;
    }

    /**
     * The two gender flags are written every time, even when both are false. Each string field is
     * written only when it is non-null and non-empty. _facebookLocationId is never written.
     */
    public JSONObject toJson() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(JsonKey.IS_MALE.getKey(), _isMale);
        } catch (JSONException e) {}
        try {
            jObject.put(JsonKey.IS_FEMALE.getKey(), _isFemale);
        } catch (JSONException e) {}
        if (_password != null && !_password.equals("")) {
            try {
                jObject.put(JsonKey.PASSWORD.getKey(), _password);
            } catch (JSONException e) {}
        }
        if (_state != null && !_state.equals("")) {
            try {
                jObject.put(JsonKey.STATE.getKey(), _state);
            } catch (JSONException e) {}
        }
        if (_name != null && !_name.equals("")) {
            try {
                jObject.put(JsonKey.NAME.getKey(), _name);
            } catch (JSONException e) {}
        }
        if (_dob != null && !_dob.equals("")) {
            try {
                jObject.put(JsonKey.DOB.getKey(), _dob);
            } catch (JSONException e) {}
        }
        if (_country != null && !_country.equals("")) {
            try {
                jObject.put(JsonKey.COUNTRY.getKey(), _country);
            } catch (JSONException e) {}
        }
        if (_city != null && !_city.equals("")) {
            try {
                jObject.put(JsonKey.CITY.getKey(), _city);
            } catch (JSONException e) {}
        }
        if (_email != null && !_email.equals("")) {
            try {
                jObject.put(JsonKey.EMAIL.getKey(), _email);
            } catch (JSONException e) {}
        }
        if (_facebookUserName != null && !_facebookUserName.equals("")) {
            try {
                jObject.put(JsonKey.FB_USERNAME.getKey(), _facebookUserName);
            } catch (JSONException e) {}
        }
        return jObject;
    }

    private enum JsonKey {
        EMAIL("email"),
        CITY("city"),
        COUNTRY("country"),
        DOB("dob"),
        IS_FEMALE("isFemale"),
        IS_MALE("isMale"),
        NAME("name"),
        STATE("state"),
        /**
         * The Facebook id is written under the key "username".
         */
        FB_USERNAME("username"),
        PASSWORD("password");

        private final String _key;

        JsonKey(String key) {
            _key = key;
        }

        public String getKey() {
            return _key;
        }
    }


}
