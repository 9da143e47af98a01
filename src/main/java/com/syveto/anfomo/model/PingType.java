package com.syveto.anfomo.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This objects maps the JSON received about the type of a {@link Ping}.
 */
public class PingType extends KHBaseObject {

    private enum JsonKey{
        NAME("name"),
        ALLOW_EXPIRATION("allowExpiration"),
        IS_DELETED("isDeleted"),
        TIME_CHANGED("timeChanged"),
        TIME_CREATED("timeCreated"),
        PING_DETAIL_RESOURCE("pingDetailResource");

        private final String _key;

        JsonKey(String key){
            this._key = key;
        }

        /**
         * @return the value of _key that will be used as the JSON key in the JSONObject
         */
        public String getKey(){
            return _key;
        }
    }

    /**
     * Builds the resource name on demand when it was neither supplied nor derived, e.g. name
     * "Coupon Deal" gives "ping_detail_coupon" and an empty name gives "ping_detail_connection".
     */
    public String getResourceNameForPingDetail(){
        if(this._pingDetailResource == null || _pingDetailResource.equals("")){
            constructPingDetailResource();
        }

        return this._pingDetailResource;
    }

    /**
     * Builds the detail resource name from the first word of the name, falling back to the
     * connection resource when there is no name.
     */
    private void constructPingDetailResource(){
        if(_name == null || _name.equals("")){
            this._pingDetailResource = "ping_detail_connection";
        }else{
            // Only the text before the first space is used, lowercased: "Loyalty Card" becomes
            // "loyalty".
            int indexOfSpace = _name.indexOf(" ");

            String temp;

            if(indexOfSpace != -1){
                temp = _name.substring(0, indexOfSpace);
            }else{
                temp = _name;
            }

            this._pingDetailResource = "ping_detail_" + temp.toLowerCase().trim();
        }
    }

    /**
     * These comparisons ignore case. getName is never null after construction, so they cannot
     * throw.
     */
    public boolean isCoupon(){
        return getName().equalsIgnoreCase("coupon");
    }

    public boolean isConnection(){
        return getName().equalsIgnoreCase("connection");
    }

    public boolean isTicket(){
        return getName().equalsIgnoreCase("ticket");
    }

    public boolean isLoyalty(){
        return getName().equalsIgnoreCase("loyalty");
    }

    private String _pingDetailResource;

    private String _name;

    /**
     * @return the name of this {@link PingType}
     */
    public String getName(){
        return _name;
    }

    private boolean _isDeleted;

    /**
     * @return whether this {@link PingType} is considered deleted or not
     */
    public boolean isDeleted(){
        return _isDeleted;
    }

    private boolean _allowExpiration;

    /**
     * @return whether this {@link PingType} allows the given {@link Ping}s to be expireable
     */
    public boolean isAllowExpiration(){
        return _allowExpiration;
    }

    private Date _timeChanged;

    /**
     * @return the {@link Date} representing when this {@link PingType} was last changed
     */
    public Date getTimeChanged(){
        return _timeChanged;
    }

    private Date _timeCreated;

    /**
     * @return the {@link Date} representing when this {@link PingType} was created
     */
    public Date getTimeCreated(){
        return _timeCreated;
    }

    /**
     * Constructor takes a {@link JSONObject} representing the {@link PingType}, and maps it
     * into a {@link PingType} instance
     */
    public PingType(JSONObject modelObject) {
        super(modelObject);
        if(modelObject != null){

            // Must be read before the name, because the name derives the resource only while this
            // is still empty; an explicit value from the JSON therefore wins.
            try{
                _pingDetailResource = modelObject.getString(JsonKey.PING_DETAIL_RESOURCE.getKey());
            }catch (JSONException e){
                _pingDetailResource = "";
            }

            try{
                _name = modelObject.getString(JsonKey.NAME.getKey());

                // Runs only when the name key was present. Otherwise the resource stays "" until
                // getResourceNameForPingDetail derives the connection default.
                if(_pingDetailResource.equals("")){
                    constructPingDetailResource();
                }
            }catch (JSONException e){
                _name = "";
            }

            try{
                _isDeleted = modelObject.getBoolean(JsonKey.IS_DELETED.getKey());
            }catch (JSONException e){
                _isDeleted = false;
            }

            try{
                _allowExpiration = modelObject.getBoolean(JsonKey.ALLOW_EXPIRATION.getKey());
            }catch (JSONException e){
                _allowExpiration = false;
            }

            try{
                String dateHold = modelObject.getString(JsonKey.TIME_CHANGED.getKey());
                _timeChanged = getDateForString(dateHold);
            }catch (JSONException e){
                // Epoch zero marks a missing date and is omitted by toJson.
                _timeChanged = new Date(0);
            }

            try{
                String dateHold = modelObject.getString(JsonKey.TIME_CREATED.getKey());
                _timeCreated = getDateForString(dateHold);
            }catch (JSONException e){
                _timeCreated = new Date(0);
            }
        }else{
            _name = "";
            _pingDetailResource = "";

            _isDeleted = false;
            _allowExpiration = false;

            _timeChanged = new Date(0);
            _timeCreated = new Date(0);
        }
    }

    /**
     * Transfers this {@link PingType} object into a {@link JSONObject}.
     * @return a {@link JSONObject} representing this {@link PingType}
     */
    @Override
    public JSONObject toJson(){
        JSONObject modelJson = super.toJson();

        // A derived resource name is written as well, so the output carries it even when the input
        // JSON did not.
        if(!_pingDetailResource.equals("")){
            try{
                modelJson.put(JsonKey.PING_DETAIL_RESOURCE.getKey(), _pingDetailResource);
            }catch (JSONException e){
                //silently fail
            }
        }

        if(!_name.equals("")){
            try {
                modelJson.put(JsonKey.NAME.getKey(), _name);
            }catch (JSONException e){
                //silently fail
            }
        }

        // Booleans are always written, while empty strings and epoch-zero dates are omitted.
        try{
            modelJson.put(JsonKey.IS_DELETED.getKey(), _isDeleted);
        }catch (JSONException e){
            //silently fail
        }

        try{
            modelJson.put(JsonKey.ALLOW_EXPIRATION.getKey(), _allowExpiration);
        }catch (JSONException e){
            //silently fail
        }

        if(_timeChanged != null && _timeChanged.getTime() != 0){
            try {
                modelJson.put(JsonKey.TIME_CHANGED.getKey(), getStringForDate(_timeChanged));
            }catch (JSONException e){
                //silently fail
            }
        }

        if(_timeCreated != null && _timeCreated.getTime() != 0){
            try {
                modelJson.put(JsonKey.TIME_CREATED.getKey(), getStringForDate(_timeCreated));
            }catch (JSONException e){
                //silently fail
            }
        }

        return modelJson;
    }
}
