package com.syveto.anfomo.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.knuckleheads.khtoolbox.foundation.KHTime;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base model holding id, server timestamp, type and entity name. The constants below mark a field
 * as unset for every subclass.
 */
public class KHBaseObject
{
    /**
     * Constants
     */
    protected static final long    DEFAULT_LONG    = -1;
    protected static final double  DEFAULT_DOUBLE  = 0.0000;
    protected static final int     DEFAULT_INT     = -1;
    protected static final String  DEFAULT_STRING  = "";
    protected static final String  NULL_AS_STRING     = "null";
    protected static final boolean DEFAULT_BOOLEAN = false;

    /**
     * The trailing Z is a literal, not a zone pattern. Text with another offset or with fractional
     * seconds fails to parse and gives null.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Resolves to a zero offset, so formatted and parsed text is always GMT.
     */
    private static final String TIMEZONE    = "GMT-0";

    /**
     * Enumerations
     */
    /**
     * For internal use.  Defines the string value for JSON key.
     */
    protected enum BaseJsonKey {
        ID           ("id"),
        TYPE         ("type"),
        TIMESTAMP    ("time"),
        ENTITY_NAME  ("khEntityName");

        private BaseJsonKey( String key ) { _key = key; }
        public String getKey( ) { return _key; }
        private final String _key;
    }

    /**
     * Private Properties
     */
    private long    _id;
    private Date    _timestamp;
    private String  _type;
    private String  _entityName;
    private boolean _isEmptyModel;

    /**
     * Constructor
     * @param json JSON Object model representation
     */
    public KHBaseObject( JSONObject json ) {
        // Only a null object counts as empty. An empty JSONObject does not.
        _isEmptyModel = (json == null);

        // With a null json each call throws NullPointerException. Catching Exception rather than
        // JSONException is what sets the defaults on that path.
        try { _id = json.getLong( BaseJsonKey.ID.getKey() ); } catch (Exception e) { _id = DEFAULT_LONG; }
        // The timestamp can still be null here if the string is present but empty or unparseable.
        try { String time = json.getString( BaseJsonKey.TIMESTAMP.getKey() ); _timestamp = getDateForString( time ); } catch (Exception e) { _timestamp = new Date( 0 ); }
        try { _type = json.getString(BaseJsonKey.TYPE.getKey() ); } catch (Exception e) { _type = DEFAULT_STRING; }
        try { _entityName = json.getString(BaseJsonKey.ENTITY_NAME.getKey() ); } catch (Exception e) { _entityName = DEFAULT_STRING; }
    }

    /**
     * Whether this model was created with a NULL JSON object and therefore doesn't contain a representational
     * set of properties.
     * @return TRUE if model is empty and doesn't contain data.
     */
    public boolean isModelEmpty() { return _isEmptyModel; }

    /**
     * Whether the unique ID number is valid.  If the number is not valid, it has not yet been obtained from a permanent
     * resource.
     * @return TRUE if ID number is valid.
     */
    public boolean isValidId() { return _id != DEFAULT_LONG; }

    /**
     * Unique ID number for business entity.
     * @return Long value representing unique ID number.
     */
    public final long getId() { return _id; }

    /**
     * Return the timestamp associated with the object as established by the server.
     * @return Date representing the timestamp.
     */
    public final Date getTimestamp() { return _timestamp; }

    /**
     * Custom string type that may be provided in data portion.
     * @return An optional custom string provided in data portion.
     */
    public final String getType() { return _type; }

    /**
     * Custom string for entity name.
     * @return Optional custom entity name.
     */
    public final String getEntityName() { return _entityName; }

    /**
     * Retrieve JSON object representing KHBaseObject.
     * @return JSONObject representing KHBaseObject (BaseObject).
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // Date(0) and null both mean unset and are omitted.
        if( _timestamp != null && _timestamp.getTime() != 0 ) {
            try { json.put( BaseJsonKey.TIMESTAMP.getKey(), getStringForDate( _timestamp ) ); } catch (Exception e) { /* NO OP */ }
        }

        if( _id != DEFAULT_LONG ) {
            try { json.put( BaseJsonKey.ID.getKey(), _id ); } catch (Exception e) { /* NO OP */ }
        }

        try { if( !_type.equals(DEFAULT_STRING) ) { json.put( BaseJsonKey.TYPE.getKey(), _type ); } } catch (Exception e) { /* NO OP */ }

        try { if( !_entityName.equals(DEFAULT_STRING) ) { json.put( BaseJsonKey.ENTITY_NAME.getKey(), _entityName ); } } catch (Exception e) { /* NO OP */ }

        return json;
    }

    /**
     * JSON object containing only ID.
     * @return JSONObject holding only the ID value.
     */
    protected JSONObject getJsonObjectWithIdOnly() {
        JSONObject json = new JSONObject();
        // Unlike toJson, this writes the id even when it is -1.
        try { json.put( BaseJsonKey.ID.getKey(), _id ); } catch( JSONException ignored ) { }
        return json;
    }

    /**
     * String date value to date object.
     * @param time String version of date.
     * @return Date corresponding to the string value.
     */
    public Date getDateForString( String time ) {
        Date date = null;

        // Null, empty and unparseable input all return null rather than throwing.
        if( time != null && !time.equals("") ) {
            // A fresh formatter is made per call, because SimpleDateFormat instances are not
            // thread-safe.
            SimpleDateFormat dateFormat = getDefaultDateFormat();
            try { date = dateFormat.parse(time); } catch (ParseException ignored) { }
        }

        return date;
    }

    /**
     * This function takes a string, interprets it as a local time, and shifts it by the user's offset from GMT.
     *
     * @param time String value of the timestamp in the user's local time.
     * @return  Date object assuming the local time.
     */
    public Date getDateForStringAssumingTimezoneIsntGmtAndIsWhateverTheUserIsInBecauseYeah( String time ) {
        // Example: if the offset is 7,200,000 ms and a minute is 60,000 ms, 120 minutes are added,
        // so "2020-01-01T12:00:00Z" becomes 14:00 GMT.
        Date date = getDateForString( time );

        // Adjusts the time if it's established.
        if( date != null ) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime( date );
            long millisecondsInTimezone = KHTime.getUserTimeDifferenceFromGmtInMs();
            // Integer division drops any sub-minute part of the offset.
            int minutesInTimezone = (int) (millisecondsInTimezone / KHTime.getMillisecondsInMinute());
            calendar.add( Calendar.MINUTE, minutesInTimezone );
            date = calendar.getTime();
        }

        return date;
    }

    /**
     * By default, this module operates under the assumption that the string representation is in GMT.  This
     * treats the date as being in the user's timezone, so it subtracts whatever the difference is.
     *
     * @param date Date corresponding to selected date and time selected in user's timezone.
     * @return String representing the date and time selected had the GMT is 0.
     */
    public String getStringForDateAssumingTimezoneIsntGmtAndIsWhateverTheUserIsInBecauseYeah( Date date ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        long millisecondsInTimezone = KHTime.getUserTimeDifferenceFromGmtInMs();
        // This is the inverse of the parsing variant: it subtracts the same minutes, so 14:00
        // becomes "12:00:00Z" again while the offset is unchanged.
        calendar.add( Calendar.MINUTE, - (int) (millisecondsInTimezone / KHTime.getMillisecondsInMinute()) );
        return getStringForDate( calendar.getTime() );
    }

    /**
     * Date to string value.
     * @param date Date to be converted to string.
     * @return String representation of the date.
     */
    protected String getStringForDate( Date date ) {
        // A null date gives a null string.
        String string = null;

        if( date != null ) {
            SimpleDateFormat dateFormat = getDefaultDateFormat();
            string = dateFormat.format( date );
        }

        return string;
    }

    /**
     * Retrieve a string representing the current time according to the TIMEZONE.
     * @return Timestamp as of now (at the exact moment of execution).
     */
    protected static String getCurrentTimeStamp() {
        // An empty JSONObject, not null, is used only to reach the instance formatting helpers.
        KHBaseObject object = new KHBaseObject( new JSONObject() );
        return object.getStringForDate( new Date() );
    }

    /**
     * Based on the date timestamp provided, return the Calendar object.
     *
     * @param timestamp Timestamp in string format.
     * @return Initialized Calendar object for the timestamp provided.
     */
    public static Calendar getCalendarForString( String timestamp ) {
        KHBaseObject object = new KHBaseObject( new JSONObject() );
        // The timestamp must match DATE_FORMAT. Otherwise the date is null and setTime throws
        // NullPointerException.
        Date date = object.getDateForString( timestamp );
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        return calendar;
    }

    /**
     * Simple helper function that provides the default date formatter used by this module.
     * @return Simple date with default settings.
     */
    private SimpleDateFormat getDefaultDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT );
        dateFormat.setTimeZone( TimeZone.getTimeZone(TIMEZONE) );
        return dateFormat;
    }

    /**
     * Helper function that tests if a double exists in a threshold near 0 negative or positive.
     * @param theDouble Double to test.
     * @return TRUE if within threshold number of 0.0000.
     */
    protected boolean isDefaultDouble( double theDouble ) {
        // Both bounds are exclusive, so exactly 0.0001 or -0.0001 counts as a real value.
        return theDouble > -0.0001 && theDouble < 0.0001;
    }

    @Override
    public boolean equals( Object o ) {
        boolean result = false;

        if( o instanceof KHBaseObject ) {
            KHBaseObject object = (KHBaseObject) o;
            // Equality is by id alone, across all subclasses, so any two objects still at -1
            // compare equal.
            result = this.getId() == object.getId();
        }

        return result;
    }

    /**
     * Entities are identified by their unique ID number.
     * @return ID as integer.
     */
    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits. Equal ids always give equal hashes, which matches
        // equals.
        return (int) this.getId();
    }
}
