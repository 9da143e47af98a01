package com.syveto.anfomo.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class maps the JSON of a loyalty stamp
 */

public class LoyaltyStamp extends KHBaseObject {

    /**
     * Any exception leaves this at its default false, so a missing or non-boolean value reads as
     * not redeemed.
     */
    private boolean _isRedeemed;

    /**
     * @return whether the loyalty stamp was redeemed
     */
    public boolean isRedeemed(){
        return _isRedeemed;
    }

    private Date _timeIssued;

    /**
     * @return the {@link Date} representing the time the loyalty stamp was issued
     */
    public Date getTimeIssued(){
        return _timeIssued;
    }

    private Date _timeRedeemed;

    /**
     * @return the {@link Date} representing the time the loyalty stamp was redeemed
     */
    public Date getTimeRedeemed(){
        return _timeRedeemed;
    }

    private Echo _echo;

    /**
     * @return the {@link Echo} object attached to the loyalty stamp
     */
    public Echo getEcho(){
        return _echo;
    }

    private enum JsonKey{
        IS_REDEEMED("isRedeemed"),
        TIME_ISSUED("timeIssued"),
        TIME_REDEEMED("timeRedeemed"),
        ECHO("echo");

        private final String _key;

        JsonKey(String key){
            _key = key;
        }

        /**
         * @return the value of _key that will be used as the JSON key in the JSONObject
         */
        public String getKey(){
            return _key;
        }
    }

    /**
     * Constructor takes a {@link JSONObject} representing the {@link LoyaltyStamp}, and maps it
     * into a {@link LoyaltyStamp} instance
     * @param modelObject
     */
    public LoyaltyStamp(JSONObject modelObject) {
        super(modelObject);

        if(modelObject != null){
            try{
                _isRedeemed = modelObject.getBoolean(JsonKey.IS_REDEEMED.getKey());
            }catch (Exception e){
                //silently fail
            }

            // Catching Exception also covers failures from getDateForString, so a missing or
            // unparseable time becomes epoch zero.
            try{
                String dateHold = modelObject.getString(JsonKey.TIME_ISSUED.getKey());
                _timeIssued = getDateForString(dateHold);
            }catch (Exception e){
                // Epoch zero is the "no date" value; toJson omits any date equal to it, so such a
                // field is dropped on a round trip.
                _timeIssued = new Date(0);
            }

            try{
                String dateHold = modelObject.getString(JsonKey.TIME_REDEEMED.getKey());
                _timeRedeemed = getDateForString(dateHold);
            }catch (Exception e){
                _timeRedeemed = new Date(0);
            }

            // A missing or malformed echo still yields an Echo built from null, so getEcho never
            // returns null for a constructed stamp.
            try{
                _echo = new Echo(modelObject.getJSONObject(JsonKey.ECHO.getKey()));
            }catch (Exception e){
                _echo = new Echo(null);
            }
        }else{
            _isRedeemed = false;

            _timeIssued = new Date(0);
            _timeRedeemed = new Date(0);

            _echo = new Echo(null);
        }
    }

    /**
     * Transfers this {@link LoyaltyStamp} object into a {@link JSONObject}.
     * @return a {@link JSONObject} representing this {@link LoyaltyStamp}
     */
    @Override
    public JSONObject toJson(){
        JSONObject modelJson = super.toJson();

        try{
            modelJson.put(JsonKey.IS_REDEEMED.getKey(), _isRedeemed);
        }catch (JSONException e){
            //silently fail
        }

        if(_timeIssued != null && _timeIssued.getTime() != 0){
            try {
                modelJson.put(JsonKey.TIME_ISSUED.getKey(), getStringForDate(_timeIssued));
            }catch (JSONException e){
                //silently fail
            }
        }

        if(_timeRedeemed != null && _timeRedeemed.getTime() != 0){
            try {
                modelJson.put(JsonKey.TIME_REDEEMED.getKey(), getStringForDate(_timeRedeemed));
            }catch (JSONException e){
                //silently fail
            }
        }

        // An echo with an empty model is left out rather than written as an empty object.
        if(_echo != null && !_echo.isModelEmpty()){
            try{
                modelJson.put(JsonKey.ECHO.getKey(), _echo.toJson());
            }catch (JSONException e){
                //silently fail
            }
        }

        return modelJson;
    }
}
