package com.syveto.anfomo.model;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Echo model object for data transfer.
 */
public class Echo extends KHBaseObject
{
    /**
     * Static Properties
     */
    public static final String ECHO_FLAG = "com.syveto.anfomo.model.echo";

    /**
     * Enumerations
     */
    /**
     * For internal use.  Defines the string value for JSON key.
     */
    private enum JsonKey
    {
        /**
         * These strings are the wire names for both parsing and toJson, and the same text is
         * stored in the content column, so renaming one stops older stored rows from reading back
         * that field.
         */
        BARCODE                     ("barcode"),
        COMMENT                     ("comment"),
        LOYALTY_COUNT               ("countForLoyalty"),
        IS_ACCEPTED                 ("isAccepted"),
        RATING                      ("rating"),
        EXPIRE_TIME                 ("timeExpires"),
        REDEEMED_TIME               ("timeRedeemed"),
        PING                        ("ping"),
        SOCIAL_ACCOUNTS             ("socialAccounts"),
        TIME_CHANGED                ("timeChanged"),
        TIME_CREATED                ("timeCreated"),
        IS_DELETED                  ("isDeleted"),
        IS_REDEEMED                 ("isRedeemed"),
        PAYMENT_RECEIPT             ("paymentReceipt"),
        URL_FOR_ATTACHMENT          ("urlForAttachment"),
        LOYALTY_PENDING_COUNT       ("countForLoyaltyPending"),
        LOYALTY_REDEEMED_COUNT      ("countForLoyaltyRedeemed"),
        SECONDS_CHECKED_IN          ("secondsCheckedIn"),
        CHECKIN_TIME                ("timeCheckin"),
        CHECKOUT_TIME               ("timeCheckout"),
        ATTACHMENT                  ("attachment"),
        IS_CONTENT                  ("isContent"),
        IS_PASS                     ("isPass"),
        PING_ID                     ("pingId");

        private JsonKey(String key) { _key = key; }
        public String getKey() { return _key; }
        private final String _key;
    }

    /**
     * Private Properties
     */
    private boolean _isPass;
    private boolean _isContent;
    private long _pingId;
    private Date _timeChanged;
    private Date _timeCreated;
    private Date _checkoutTime;
    private Date _checkinTime;
    private boolean _isDeleted;
    private boolean _isRedeemed;
    private long _redeemedLoyaltyCount;
    private long _pendingLoyaltyCount;
    private String _barcode;
    private Attachment _attachment;
    private long _secondsCheckedIn;
    private int _rating;
    private Date _expiresTime;
    private Date _redeemTime;
    private String _comment;
    private boolean _isAccepted;
    private Ping _ping;
    private String _paymentReceipt;
    private String _urlForAttachment;
    private long _loyaltyCount;
    /**
     * This list is created here, so it is non-null on both constructor paths and stays empty when
     * the JSON is null or has no usable array.
     */
    private List<SocialAccount> _socialAccounts = new ArrayList<SocialAccount>();

    /**
     * Constructor
     */
    public Echo( JSONObject json ) {
        // The base constructor reads id, time, type and khEntityName, and records isModelEmpty
        // only when json is null.
        super( json );

        if( json != null ) {
            // If the key is missing or is not an array, the list stays empty. If an entry is not
            // an object, the loop stops at that point and keeps the accounts already added.
            try { JSONArray jArray = json.getJSONArray( JsonKey.SOCIAL_ACCOUNTS.getKey() );
                int max = jArray.length();
                for( int i = 0; i < max; i++ ) {
                    _socialAccounts.add( new SocialAccount(jArray.getJSONObject(i)) );
                }
            } catch (JSONException e) { }
            // A missing ping or attachment falls back to an instance built from null rather than a
            // null field, so toJson can call isModelEmpty on it.
            try { _ping = new Ping( json.getJSONObject(JsonKey.PING.getKey()) ); } catch (JSONException e) { _ping = new Ping(null); }
            try { _attachment = new Attachment( json.getJSONObject(JsonKey.ATTACHMENT.getKey()) ); } catch (JSONException e) { _attachment = new Attachment(null); }
            // A missing key gives Date(0), which toJson treats as unset. A present but empty or
            // unparseable string gives null, because getDateForString returns null instead of
            // throwing.
            try { String time = json.getString( JsonKey.REDEEMED_TIME.getKey() ); _redeemTime = getDateForString( time ); } catch (JSONException e) { _redeemTime = new Date(0); }
            try { String time = json.getString( JsonKey.EXPIRE_TIME.getKey() ); _expiresTime = getDateForString( time ); } catch (JSONException e) { _expiresTime = new Date(0); }
            try { String time = json.getString( JsonKey.CHECKOUT_TIME.getKey() ); _checkoutTime = getDateForString( time ); } catch (JSONException e) { _checkoutTime = new Date(0); }
            try { String time = json.getString( JsonKey.CHECKIN_TIME.getKey() ); _checkinTime = getDateForString( time ); } catch (JSONException e) { _checkinTime = new Date( 0 ); }
            // DEFAULT_LONG is -1, so a server value of -1 looks the same as an absent one and is
            // dropped again by toJson.
            try { _secondsCheckedIn = json.getLong( JsonKey.SECONDS_CHECKED_IN.getKey() ); } catch (JSONException e) { _secondsCheckedIn = DEFAULT_LONG; }
            // A rating of -1 means unset. A rating of 0 is kept and sent.
            try { _rating = json.getInt( JsonKey.RATING.getKey() ); } catch (JSONException e) { _rating = DEFAULT_INT; }
            try { _isAccepted = json.getBoolean( JsonKey.IS_ACCEPTED.getKey() ); } catch (JSONException e) { _isAccepted = DEFAULT_BOOLEAN; }
            try { _redeemedLoyaltyCount = json.getLong( JsonKey.LOYALTY_REDEEMED_COUNT.getKey() ); } catch (JSONException e) { _redeemedLoyaltyCount = DEFAULT_LONG; }
            try { _pendingLoyaltyCount = json.getLong( JsonKey.LOYALTY_PENDING_COUNT.getKey() ); } catch (JSONException e) { _pendingLoyaltyCount = DEFAULT_LONG; }
            try { _loyaltyCount = json.getLong( JsonKey.LOYALTY_COUNT.getKey() ); } catch (JSONException e) { _loyaltyCount = DEFAULT_LONG; }
            // Non-string JSON values are coerced to text by getString, so these fields are never
            // null after construction.
            try { _comment = json.getString( JsonKey.COMMENT.getKey() ); } catch (JSONException e) { _comment = DEFAULT_STRING; }
            try { _barcode = json.getString( JsonKey.BARCODE.getKey() ); } catch (JSONException e) { _barcode = DEFAULT_STRING; }
            try { _isContent = json.getBoolean( JsonKey.IS_CONTENT.getKey() ); } catch (JSONException e) { _isContent = DEFAULT_BOOLEAN; }
            try { _isPass = json.getBoolean( JsonKey.IS_PASS.getKey() ); } catch (JSONException e) { _isPass = DEFAULT_BOOLEAN; }
            try { String date = json.getString( JsonKey.TIME_CREATED.getKey() ); _timeCreated = getDateForString( date ); } catch (JSONException e) { _timeCreated = new Date( 0 ); }
            try { String date = json.getString( JsonKey.TIME_CHANGED.getKey() ); _timeChanged = getDateForString( date ); } catch (JSONException e) { _timeChanged = new Date( 0 ); }
            try { _isDeleted = json.getBoolean( JsonKey.IS_DELETED.getKey() ); } catch (JSONException e) { _isDeleted = DEFAULT_BOOLEAN; }
            try { _isRedeemed = json.getBoolean( JsonKey.IS_REDEEMED.getKey() ); } catch (JSONException e) { _isRedeemed = DEFAULT_BOOLEAN; }
            try { _paymentReceipt = json.getString( JsonKey.PAYMENT_RECEIPT.getKey() ); } catch (JSONException e) { _paymentReceipt = DEFAULT_STRING; }
            try { _urlForAttachment = json.getString( JsonKey.URL_FOR_ATTACHMENT.getKey() ); } catch (JSONException e) { _urlForAttachment = DEFAULT_STRING; }
            try { _pingId = json.getLong( JsonKey.PING_ID.getKey() ); } catch (JSONException e ) { _pingId = DEFAULT_LONG; }
        }
        // Create model with default data.
        else {
            // Strings
            _barcode = DEFAULT_STRING;
            // The null path sets every field to the same sentinel the JSON path uses for a missing
            // key. Serialising such an Echo yields only the five boolean flags, all false.
            _comment = DEFAULT_STRING;
            _paymentReceipt = DEFAULT_STRING;
            _urlForAttachment = DEFAULT_STRING;
            // Longs
            _loyaltyCount = DEFAULT_LONG;
            _pendingLoyaltyCount = DEFAULT_LONG;
            _redeemedLoyaltyCount = DEFAULT_LONG;
            _pingId = DEFAULT_LONG;
            // Integers
            _rating = DEFAULT_INT;
            // Boolean
            _isAccepted = DEFAULT_BOOLEAN;
            _isContent = DEFAULT_BOOLEAN;
            _isPass = DEFAULT_BOOLEAN;
            _isDeleted = DEFAULT_BOOLEAN;
            _isRedeemed = DEFAULT_BOOLEAN;

            // Long values
            _secondsCheckedIn = DEFAULT_LONG;
            // Date values
            _checkinTime = new Date( 0 );
            _checkoutTime = new Date( 0 );
            _expiresTime = new Date( 0 );
            _redeemTime = new Date( 0 );
            _timeCreated = new Date( 0 );
            _timeChanged = new Date( 0 );

            // Model values
            _attachment = new Attachment( null );
            // Built from null, so getPing never returns null on this path either.
            _ping = new Ping( null );
        }
    }

    /**
     * Pointer to Ping object that owns the Echo.
     * @return Long value of ID.
     */
    public long getPingId() { return _pingId; }

    /**
     * Setting DEFAULT_LONG (-1) removes pingId from toJson output, but getContentValues still
     * writes -1 to the pingId column.
     */
    public void setPingId( long pingId ) { _pingId = pingId; }

    /**
     * Whether this echo is a pass.
     * @return TRUE if is pass.
     */
    public boolean isPass() { return _isPass; }

    /**
     * Whether this echo is content.
     * @return TRUE if is content.
     */
    public boolean isContent() { return _isContent; }

    /**
     * Time the record was last updated in the system.
     * @return Date object representing when record was last updated.
     */
    public Date getTimeChanged() { return _timeChanged; }

    /**
     * When the record was created.
     * @return Date object representing when record was created.
     */
    public Date getTimeCreated() { return _timeCreated; }

    public void setIsPass( boolean isPass ) { _isPass = isPass; }
    public void setIsContent( boolean isContent ) { _isContent = isContent; }

    /**
     * Barcode
     * @return String representation of the barcode associated with the echo.
     */
    public String getBarcode() { return _barcode; }

    /**
     * Whether this record should be considered deleted.
     * @return TRUE if echo should be considered deleted.
     */
    public boolean isDeleted()  { return _isDeleted; }

    /**
     * Redeemed
     * @return Boolean value representing whether the echo has been redeemed.
     */
    public boolean isRedeemed() { return _isRedeemed; }

    /**
     * Set whether the echo has been redeemed.
     * @param hasBeenRedeemed Boolean representing whether the echo has been redeemed.
     */
    public void setIsRedeemed( boolean hasBeenRedeemed ) { _isRedeemed = hasBeenRedeemed; }

    /**
     * PaymentReceipt
     * @return String representation of a payment receipt associated with the echo.
     */
    public String getPaymentReceipt() { return _paymentReceipt; }

    /**
     * UrlForAttachment
     * @return String representation of the URL corresponding to the attachment.
     */
    public String getUrlForAttachment() { return _urlForAttachment; }

    /**
     * Comment
     * @return String value of the comment.
     */
    public String getComment() { return _comment; }

    /**
     * Count for Loyalty
     * @return Long value of the count for loyalty.
     */
    public long getLoyaltyCount() { return _loyaltyCount; }

    /**
     * Count for Loyalty Pending
     * @return Long value of the count for loyalty pending.
     */
    public long getPendingLoyaltyCount() { return _pendingLoyaltyCount; }

    /**
     * Redeemed Loyalty Count
     * @return Long value of loyalty count redeemed.
     */
    public long getRedeemedLoyaltyCount() { return _redeemedLoyaltyCount; }

    /**
     * Whether the checkin is accepted.
     * @return Boolean representing whether the checkin is accepted.
     */
    public boolean isAccepted() { return _isAccepted; }

    /**
     * Rating
     * @return Integer rating value
     */
    public int getRating() { return _rating; }

    /**
     * The number of seconds checked in to the ping.
     * @return Long value of the number of seconds checked into the ping.
     */
    public long getSecondsCheckedIn() { return _secondsCheckedIn; }

    /**
     * When the user checked in to the ping.
     * @return Date value of when the user checked in to the ping.
     */
    public Date getCheckinTime() { return _checkinTime; }

    /**
     * When the user checked out of the ping.
     * @return Date value of when the user checked out of the ping.
     */
    public Date getCheckoutTime() { return _checkoutTime; }

    /**
     * When the user checkin expires.
     * @return Date value of when the checkin expires.
     */
    public Date getExpiresTime() { return _expiresTime; }

    /**
     * When checkin was redeemed.
     * @return Date value of when the checkin was redeemed.
     */
    public Date getRedeemTime() { return _redeemTime; }

    /**
     * Attachment
     * @return Attachment object associated with this record.
     */
    public Attachment getAttachment() { return _attachment; }

    /**
     * Ping
     * @return Ping object that echo is for.
     */
    public Ping getPing() { return _ping; }

    /**
     * SocialAccounts
     * @return List of SocialAccounts that can be associated with this record.
     */
    public List<SocialAccount> getSocialAccounts() { return _socialAccounts; }

    /**
     * Retrieve JSON object representing Echo.
     * @return JSONObject representing Echo.
     */
    @Override
    public JSONObject toJson() {
        // The base output supplies id, time, type and khEntityName. The keys below are added to
        // that same object.
        JSONObject json = super.toJson();

        // Strings equal to the empty default are left out, so an empty barcode, comment, receipt
        // or URL is never sent.
        if( !_barcode.equals(DEFAULT_STRING) ) {
            try { json.put( JsonKey.BARCODE.getKey(), _barcode ); } catch (JSONException ignored) { }
        }

        if( !_comment.equals(DEFAULT_STRING) ) {
            try { json.put( JsonKey.COMMENT.getKey(), _comment ); } catch (JSONException ignored) { }
        }

        // Counts of -1 are left out. A count of 0 is sent.
        if( _loyaltyCount != DEFAULT_LONG ) {
            try { json.put( JsonKey.LOYALTY_COUNT.getKey(), _loyaltyCount ); } catch (JSONException ignored) { }
        }

        if( _pendingLoyaltyCount != DEFAULT_LONG ) {
            try { json.put( JsonKey.LOYALTY_PENDING_COUNT.getKey(), _pendingLoyaltyCount ); } catch (JSONException ignored) { }
        }

        if( _redeemedLoyaltyCount != DEFAULT_LONG ) {
            try { json.put( JsonKey.LOYALTY_REDEEMED_COUNT.getKey(), _redeemedLoyaltyCount ); } catch (JSONException ignored) { }
        }

        // Booleans have no unset value and are always written, so false is sent explicitly.
        try { json.put( JsonKey.IS_CONTENT.getKey(), _isContent ); } catch (JSONException ignored) { }

        try { json.put( JsonKey.IS_PASS.getKey(), _isPass ); } catch (JSONException ignored) { }

        try { json.put( JsonKey.IS_ACCEPTED.getKey(), _isAccepted ); } catch (JSONException ignored) { }

        if( _rating != DEFAULT_INT ) {
            try { json.put( JsonKey.RATING.getKey(), _rating ); } catch (JSONException ignored) { }
        }

        if( _secondsCheckedIn != DEFAULT_LONG ) {
            try { json.put( JsonKey.SECONDS_CHECKED_IN.getKey(), _secondsCheckedIn ); } catch (JSONException ignored) { }
        }

        // Date(0) and null both count as unset. A real timestamp at the epoch would also be
        // dropped.
        if( _checkinTime != null && _checkinTime.getTime() != 0 ) {
            try { json.put( JsonKey.CHECKIN_TIME.getKey(), getStringForDate( _checkinTime ) ); } catch (JSONException ignored) { }
        }

        if( _checkoutTime != null && _checkoutTime.getTime() != 0 ) {
            try { json.put( JsonKey.CHECKOUT_TIME.getKey(), getStringForDate( _checkoutTime ) ); } catch (JSONException ignored) { }
        }

        if( _expiresTime != null && _expiresTime.getTime() != 0 ) {
            try { json.put( JsonKey.EXPIRE_TIME.getKey(), getStringForDate( _expiresTime ) ); } catch (JSONException ignored) { }
        }

        if( _redeemTime != null && _redeemTime.getTime() != 0 ) {
            try { json.put( JsonKey.REDEEMED_TIME.getKey(), getStringForDate( _redeemTime ) ); } catch (JSONException ignored) { }
        }

        // Nested models built from null are left out. Otherwise their own toJson output is
        // embedded.
        if( _attachment != null && !_attachment.isModelEmpty() ) {
            try { json.put( JsonKey.ATTACHMENT.getKey(), _attachment.toJson() ); } catch (JSONException ignored) { }
        }

        if( _ping != null && !_ping.isModelEmpty() ) {
            try { json.put( JsonKey.PING.getKey(), _ping.toJson() ); } catch (JSONException ignored) { }
        }

        // Each account is serialised through its own toJson. An empty list leaves the key out
        // entirely.
        if( _socialAccounts.size() > 0 ) {
            JSONArray jArray = new JSONArray();
            for (SocialAccount sa : _socialAccounts) {
                jArray.put(sa.toJson());
            }
            if( jArray.length() > 0 ) {
                try { json.put( JsonKey.SOCIAL_ACCOUNTS.getKey(), jArray ); } catch (JSONException ignored) { }
            }
        }

        if( _timeCreated != null && _timeCreated.getTime() != 0 ) {
            try { json.put( JsonKey.TIME_CREATED.getKey(), getStringForDate( _timeCreated ) ); } catch (JSONException ignored) { }
        }

        if( _timeChanged != null && _timeChanged.getTime() != 0 ) {
            try { json.put( JsonKey.TIME_CHANGED.getKey(), getStringForDate( _timeChanged ) ); } catch (JSONException ignored) { }
        }

        try { json.put( JsonKey.IS_DELETED.getKey(), _isDeleted ); } catch (JSONException ignored) { }

        try { json.put( JsonKey.IS_REDEEMED.getKey(), _isRedeemed ); } catch (JSONException ignored) { }

        if( !_paymentReceipt.equals(DEFAULT_STRING) ) {
            try { json.put( JsonKey.PAYMENT_RECEIPT.getKey(), _paymentReceipt); } catch (JSONException ignored) { }
        }

        if( !_urlForAttachment.equals(DEFAULT_STRING) ) {
            try { json.put( JsonKey.URL_FOR_ATTACHMENT.getKey(), _urlForAttachment); } catch (JSONException ignored) { }
        }

        if( _pingId != DEFAULT_LONG ) {
            try { json.put( JsonKey.PING_ID.getKey(), _pingId ); } catch (JSONException ignored) { }
        }

        return json;
    }

    /**
     * Retrieve the database ready equivalent of the Echo object.
     *
     * @return ContentValues representation of Model
     */
    public ContentValues getContentValues() {
        // The content column holds the full toJson text with the same keys the constructor reads,
        // so new Echo(new JSONObject(content)) rebuilds the object.
        ContentValues contentValues = new ContentValues();
        // The _id column takes the base id, which is -1 if the server never supplied one.
        contentValues.put( "_id", getId() );
        contentValues.put( "pingId", _pingId );
        contentValues.put( "content", toJson().toString() );
        return contentValues;
    }
}
