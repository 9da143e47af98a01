package com.syveto.anfomo.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class maps the JSON received about a category for a {@link Ping}
 */
public class PingCategory extends KHBaseObject {

    private enum JsonKey{
        COLOR("color"),
        IS_DELETED("isDeleted"),
        NAME("name"),
        TIME_CHANGED("timeChanged"),
        TIME_CREATED("timeCreated");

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

    private String _color;

    /**
     * @return the color of this category
     */
    public String getColor(){
        return _color;
    }

    /**
     * Strips every whitespace character, e.g. " 12 34 " becomes "1234". _color is never null after
     * construction, since every path assigns it.
     */
    public String getCleanedColor() {
        return getColor().replaceAll("\\s","");
    }

    private boolean _isDeleted;

    /**
     * @return whether this category is considered deleted or not
     */
    public boolean isDeleted(){
        return _isDeleted;
    }

    private String _name;

    /**
     * @return the name of this category
     */
    public String getName(){
        return _name;
    }

    private Date _timeChanged;

    /**
     * @return {@link Date} representing when this category was last changed
     */
    public Date getTimeChanged(){
        return _timeChanged;
    }

    private Date _timeCreated;

    /**
     * @return {@link Date} representing when this category was created
     */
    public Date getTimeCreated(){
        return _timeCreated;
    }

    /**
     * Constructor takes a {@link JSONObject} representing the {@link PingCategory}, and maps it
     * into a {@link PingCategory} instance
     * @param modelObject
     */
    public PingCategory(JSONObject modelObject){
        super(modelObject);

        if(modelObject != null){

            // Each field is read on its own, so a missing or mistyped key falls back to "", false
            // or epoch zero without affecting the others.
            try{
                _color = modelObject.getString(JsonKey.COLOR.getKey());
            }catch (JSONException e){
                _color = "";
            }

            try{
                _isDeleted = modelObject.getBoolean(JsonKey.IS_DELETED.getKey());
            }catch (JSONException e){
                _isDeleted = false;
            }

            try{
                _name = modelObject.getString(JsonKey.NAME.getKey());
            }catch (JSONException e){
                _name = "";
            }

            try{
                String dateHold = modelObject.getString(JsonKey.TIME_CREATED.getKey());
                _timeCreated = getDateForString(dateHold);
            }catch (JSONException e){
                // Epoch zero marks a missing date, and toJson skips dates equal to it.
                _timeCreated = new Date(0);
            }

            try{
                String dateHold = modelObject.getString(JsonKey.TIME_CHANGED.getKey());
                _timeChanged = getDateForString(dateHold);
            }catch (JSONException e){
                _timeChanged = new Date(0);
            }
        }else{
            _color = "";
            _name = "";

            _isDeleted = false;

            _timeChanged = new Date(0);
            _timeCreated = new Date(0);
        }
    }

    /**
     * Transfers this {@link PingCategory} object into a {@link JSONObject}.
     * @return a {@link JSONObject} representing this {@link PingCategory}
     */
    @Override
    public JSONObject toJson(){
        JSONObject modelJson = super.toJson();

        // Empty strings stand for absent values and are omitted, so an empty color or name does
        // not come back as a key.
        if(!_color.equals("")){
            try {
                modelJson.put(JsonKey.COLOR.getKey(), _color);
            }catch (JSONException e){
                //silently fail
            }
        }

        if(!_name.equals("")){
            try{
                modelJson.put(JsonKey.NAME.getKey(), _name);
            }catch (JSONException e){
                //silently fail
            }
        }

        // isDeleted is always written, so false appears in the output explicitly.
        try {
            modelJson.put(JsonKey.IS_DELETED.getKey(), _isDeleted);
        }catch (JSONException e){
            //silently fail
        }

        if(_timeCreated != null && _timeCreated.getTime() != 0) {
            try {
                modelJson.put(JsonKey.TIME_CREATED.getKey(), getStringForDate(_timeCreated));
            } catch (JSONException e) {
                //silently fail
            }
        }

        if(_timeChanged != null && _timeChanged.getTime() != 0) {
            try {
                modelJson.put(JsonKey.TIME_CHANGED.getKey(), getStringForDate(_timeChanged));
            } catch (JSONException e) {
                //silently fail
            }
        }

        return modelJson;
    }
}
