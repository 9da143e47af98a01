package com.syveto.anfomo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the credentials of a scan user.
 */
public class ScanUser extends KHBaseObject {

    private enum JsonKey{
        NAME("name"),
        USERNAME("username"),
        /**
         * PASSOWRD holds the JSON key "password".
         */
        PASSOWRD("password");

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

    private String _name;

    /**
     * @return the name of this {@link ScanUser}
     */
    public String getName(){
        return _name;
    }

    private String _username;

    /**
     * @return the username of this {@link ScanUser}
     */
    public String getUsername(){
        return _username;
    }

    private String _password;

    /**
     * @return the password of this {@link ScanUser}
     */
    public String getPassword(){
        return _password;
    }

    /**
     * Constructor takes a {@link JSONObject} representing the {@link ScanUser}, and maps it into
     * a {@link ScanUser} instance
     * @param modelObject
     */
    public ScanUser(JSONObject modelObject){
        super(modelObject);

        if(modelObject != null){
            // A missing key here leaves the field null rather than "", unlike the null-JSON
            // branch, which is why toJson checks for null.
            try{
                _name = modelObject.getString(JsonKey.NAME.getKey());
            }catch (JSONException e){
                //silently fail
            }

            try{
                _username = modelObject.getString(JsonKey.USERNAME.getKey());
            }catch (JSONException e){
                //silently fail
            }

            try{
                _password = modelObject.getString(JsonKey.PASSOWRD.getKey());
            }catch (JSONException e){
                //silently fail
            }
        }else{
            _name = "";
            _username = "";
            _password = "";
        }
    }

    /**
     * Transfers this {@link ScanUser} object into a {@link JSONObject}.
     * @return a {@link JSONObject} representing this {@link ScanUser}
     */
    @Override
    public JSONObject toJson(){
        // Null and empty values are omitted. When set, the password is written into the JSON as a
        // plain string.
        JSONObject modelJson = super.toJson();

        if(_name != null && !_name.equals("")){
            try{
                modelJson.put(JsonKey.NAME.getKey(), _name);
            }catch (JSONException e){
                //silently fail
            }
        }

        if(_password != null && !_password.equals("")){
            try{
                modelJson.put(JsonKey.PASSOWRD.getKey(), _password);
            }catch (JSONException e){
                //silently fail
            }
        }

        if(_username != null && !_username.equals("")){
            try{
                modelJson.put(JsonKey.USERNAME.getKey(), _username);
            }catch (JSONException e){
                //silently fail
            }
        }

        return modelJson;
    }
}
