/*
 * Reads an icon's type and URL string from a JSON object into two fields, after handing the same
 * object to the parent constructor.
 */
package com.syveto.anfomo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PingIcon extends KHBaseObject {
    private String iconType;

    private String _stringURL;
    
    private enum JsonKey{
        ICON_TYPE("type"),
        STRING_URL("stringURL");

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
     * A null object, or a key that getString cannot read, leaves that field as an empty string.
     * Because of this, both getters return a non-null value.
     */
    public PingIcon(JSONObject json) {
        super(json);

        if(json != null){
            try {
                this.iconType = json.getString(JsonKey.ICON_TYPE.getKey());
            }catch(JSONException e){
                this.iconType = "";
            }

            try{
                this._stringURL = json.getString(JsonKey.STRING_URL.getKey());
            }catch (JSONException e){
                this._stringURL = "";
            }
        }else{
            this.iconType = "";
            this._stringURL = "";
        }
    }
    
    public String getIconType(){
        return this.iconType;
    }

    public String getStringURL(){ return this._stringURL; }

}
