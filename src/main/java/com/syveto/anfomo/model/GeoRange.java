/*
 * Holds a coordinate box given by a from and a to latitude/longitude pair, read from a JSON object
 * and written back by toJson. The base constructor handles id, time, type and entity name, and
 * this class adds the four doubles. Any coordinate within 0.0001 of zero counts as unset, so it is
 * left out of the JSON and reads back as 0.0.
 */
package com.syveto.anfomo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoRange extends KHBaseObject
{
    /**
     * Enumerations
     */
    /**
     * For internal use.  Defines the string value for JSON key.
     */
    private enum JsonKey
    {
        FROM_LATITUDE ( "fromLatitude" ),
        FROM_LONGITUDE( "fromLongitude" ),
        TO_LATITUDE   ( "toLatitude" ),
        TO_LONGITUDE  ( "toLongitude" );

        private JsonKey( String key ) { _key = key; }
        public String getKey( ) { return _key; }
        private final String _key;
    }

    /**
     * Private Properties
     */
    private double _fromLatitude;
    private double _fromLongitude;
    private double _toLatitude;
    private double _toLongitude;

    public GeoRange( JSONObject json ) {
        super( json );

        // With JSON present, a missing or non-numeric key is swallowed and the field keeps Java's
        // 0.0, which equals DEFAULT_DOUBLE, so an absent key and the default look the same.
        if( json != null ) {
            try { _toLatitude = json.getDouble( JsonKey.TO_LATITUDE.getKey() ); } catch (JSONException ignored) { }
            try { _toLongitude = json.getDouble( JsonKey.TO_LONGITUDE.getKey() ); } catch (JSONException ignored) { }
            try { _fromLatitude = json.getDouble( JsonKey.FROM_LATITUDE.getKey() ); } catch (JSONException ignored) { }
            try { _fromLongitude = json.getDouble( JsonKey.FROM_LONGITUDE.getKey() ); } catch (JSONException ignored) { }
        }
        // Create model with default data.
        else {
            // A null JSON gives an empty model with every coordinate at DEFAULT_DOUBLE, so toJson
            // later writes none of them.
            _fromLatitude = DEFAULT_DOUBLE;
            _fromLongitude = DEFAULT_DOUBLE;
            _toLatitude = DEFAULT_DOUBLE;
            _toLongitude = DEFAULT_DOUBLE;
        }
    }

    public double getToLongitude() { return _toLongitude; }
    public double getToLatitude() { return _toLatitude; }
    public double getFromLongitude() {return _fromLongitude; }
    public double getFromLatitude() { return _fromLatitude; }

    /**
     * Retrieve JSON object representing GeoRange.
     * @return JSONObject representing GeoRange.
     */
    @Override
    public JSONObject toJson() {
        // Starts from the base object's keys, then adds each coordinate only when isDefaultDouble
        // rejects it. For example, a toLatitude of 0.00005 is omitted while 0.0002 is written.
        JSONObject json = super.toJson();

        if( !isDefaultDouble(_toLatitude) ) {
            try { json.put( JsonKey.TO_LATITUDE.getKey(), _toLatitude ); } catch (JSONException ignored) { }
        }

        if( !isDefaultDouble(_toLongitude) ) {
            try { json.put( JsonKey.TO_LONGITUDE.getKey(), _toLongitude ); } catch (JSONException ignored) { }
        }

        if( !isDefaultDouble(_fromLatitude) ) {
            try { json.put( JsonKey.FROM_LATITUDE.getKey(), _fromLatitude); } catch (JSONException ignored) { }
        }

        if( !isDefaultDouble(_fromLongitude) ) {
            try { json.put( JsonKey.FROM_LONGITUDE.getKey(), _fromLongitude ); } catch (JSONException ignored) { }
        }

        return json;
    }
}
