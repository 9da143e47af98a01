/*
 * Describes a kind of social account as read from JSON: a display name, payment and deleted flags,
 * a keyboard type, placeholder and help text, and two timestamps. The constructor reads each key
 * in its own try block and falls back to an empty string, false or Date(0). The kind is recognised
 * by comparing the lower-cased name with the string constants, and getTextInputType turns the
 * keyboard type into an Android InputType for text entry. toJson writes back only non-empty
 * strings and non-zero dates, so defaults filled in by the constructor are not serialized.
 */
package com.syveto.anfomo.model;

import android.text.InputType;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAccountType extends KHBaseObject {
    private String _name;
    private boolean _isPaymentType;
    private boolean _isDeleted;
    private String _keyboardType;
    private String _placeholderText;
    private Date _timeChanged;
    private Date _timeCreated;
    private String _helpText;

    /**
     * Lower-case names the is* checks compare against; PHONE and EMAIL are also matched,
     * case-sensitively, against the keyboard type in getTextInputType.
     */
    public static final String FACEBOOK = "facebook";
    public static final String LINKEDIN = "linkedin";
    public static final String ADDRESS = "address";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String TWITTER = "twitter";
    public static final String WEB = "website";

    private enum JsonKey {
        NAME("name"),
        /**
         * The field is called payment type, but the JSON key is "isPaymentAccount"; reading and
         * writing both go through this key.
         */
        IS_PAYMENT_TYPE("isPaymentAccount"),
        IS_DELETED("isDeleted"),
        KEYBOARD_TYPE("keyboardType"),
        PLACEHOLDER_TEXT("placeholderText"),
        TIME_CHANGED("timeChanged"),
        TIME_CREATED("timeCreated"),
        HELP_TEXT("helpText");

        private final String _key;

        private JsonKey(String k) { _key = k; }

        public String getKey() { return this._key; }
    }

    /**
     * A null json sets every field to its empty default, which is what SocialAccount stores when
     * its type object is missing.
     */
    public SocialAccountType(JSONObject json) {
        super(json);

        if (json != null) {
            try {
                _name = json.getString(JsonKey.NAME.getKey());
            }
            catch (JSONException ex) {
                _name = "";
            }

            try {
                _isPaymentType = json.getBoolean(JsonKey.IS_PAYMENT_TYPE.getKey());
            }
            catch (JSONException ex) {
                _isPaymentType = false;
            }

            try {
                _isDeleted = json.getBoolean(JsonKey.IS_DELETED.getKey());
            }
            catch (JSONException ex) {
                _isDeleted = false;
            }

            try {
                _keyboardType = json.getString(JsonKey.KEYBOARD_TYPE.getKey());
            }
            catch (JSONException ex) {
                _keyboardType = "";
            }

            try {
                _placeholderText = json.getString(JsonKey.PLACEHOLDER_TEXT.getKey());
            }
            catch (JSONException ex) {
                _placeholderText = "";
            }

            try{
                String dateString = json.getString(JsonKey.TIME_CHANGED.getKey());
                _timeChanged = getDateForString(dateString);
            }
            catch(JSONException ex){
                _timeChanged = new Date(0);
            }

            try{
                String dateString = json.getString(JsonKey.TIME_CREATED.getKey());
                _timeCreated = getDateForString(dateString);
            }
            catch(JSONException ex){
                _timeCreated = new Date(0);
            }

            try {
                _helpText = json.getString(JsonKey.HELP_TEXT.getKey());
            }
            catch (JSONException ex) {
                _helpText = "";
            }
        }
        else {
            // empty
            _name = "";
            _isPaymentType = false;
            _isDeleted = false;
            _keyboardType = "";
            _placeholderText = "";
            _timeChanged = new Date(0);
            _timeCreated = new Date(0);
            _helpText = "";
        }
    }

    public String getName() { return _name; }
    public boolean isPaymentType() { return _isPaymentType; }
    public boolean isDeleted() { return _isDeleted; }
    public String getKeyboardType() { return _keyboardType; }
    public String getPlaceholderText() { return _placeholderText; }
    public Date getTimeChanged() { return _timeChanged; }
    public Date getTimeCreated() { return _timeCreated; }

    /**
     * Matching ignores case, so "Email" and "EMAIL" both satisfy isEmail, but surrounding
     * whitespace does not match; only isLinkedIn also strips spaces, so "Linked In" counts.
     */
    public boolean isAddress(){ return _name.toLowerCase().equals(ADDRESS); }
    public boolean isEmail(){ return _name.toLowerCase().equals(EMAIL); }
    public boolean isFacebook(){ return _name.toLowerCase().equals(FACEBOOK); }
    public boolean isLinkedIn(){ return _name.toLowerCase().replace(" ", "").equals(LINKEDIN); } // Just incase the name contains a space.
    public boolean isPhone(){ return _name.toLowerCase().equals(PHONE); }
    public boolean isTwitter(){ return _name.toLowerCase().equals(TWITTER); }
    public boolean isWebsite(){ return _name.toLowerCase().equals(WEB); }

    public boolean hasHelpText(){
        return !_helpText.isEmpty();
    }
    public String getHelpText(){
        return _helpText;
    }

    /**
     * True for the three contact-detail kinds, phone, email and address; false for every other
     * name.
     */
    public boolean isTypeThatRequiresUserAuthorization(){
        return isPhone() || isEmail() || isAddress();
    }

    /**
     * Falls back to plain text for an empty or unrecognised keyboard type. Checks are exact and
     * case-sensitive: "phone" gives TYPE_CLASS_PHONE, "email" gives text with the email-address
     * variation, and "URL" in upper case gives text with the URI variation, while "url" falls
     * through to plain text. Each call also logs the name and keyboard type at info level.
     */
    public int getTextInputType(){
        String keyboardType = getKeyboardType();
        Log.i("SAT - getTextInputType", "For SAT named: " + getName() + " and the keyboard type is: " + keyboardType);
        int retVal = InputType.TYPE_CLASS_TEXT;
        if(keyboardType == null || keyboardType.equals("")){
            retVal = InputType.TYPE_CLASS_TEXT;
        }
        else{
            if(keyboardType.equals(PHONE)){
                retVal = InputType.TYPE_CLASS_PHONE;
            }
            else{
                if(keyboardType.equals(EMAIL)){
                    retVal = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                }
                else{
                    if(keyboardType.equals("URL")){
                        retVal = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                    }
                }
            }
        }
        return retVal;
    }

    @Override
    public JSONObject toJson() {
        // Starts from the base class JSON, then adds only values that differ from the
        // constructor's defaults, except the two booleans, which are written every time.
        JSONObject json = super.toJson();

        if(!_name.equals("")){
            try {
                json.put(JsonKey.NAME.getKey(), _name);
            }
            catch (JSONException ex) { }
        }
        try {
            json.put(JsonKey.IS_PAYMENT_TYPE.getKey(), _isPaymentType);
        }
        catch (JSONException ex) { }
        try {
            json.put(JsonKey.IS_DELETED.getKey(), _isDeleted);
        }
        catch (JSONException ex) { }
        if(!_keyboardType.equals("")){
            try {
                json.put(JsonKey.KEYBOARD_TYPE.getKey(), _keyboardType);
            }
            catch (JSONException ex) { }
        }
        if(!_placeholderText.equals("")){
            try {
                json.put(JsonKey.PLACEHOLDER_TEXT.getKey(), _placeholderText);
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
        if(hasHelpText()){
            try {
                json.put(JsonKey.HELP_TEXT.getKey(), _helpText);
            }
            catch (JSONException ex) { }
        }
        return json;
    }
}
