package com.syveto.anfomo.umbell;

import android.content.Context;
import android.util.Log;

import com.syveto.anfomo.model.Gender;
import com.syveto.anfomo.model.User;
import com.umbel.UmbelSDK;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Wraps the communication with the Umbel SDK:
 * <p/>
 * First to setup the sdk we need to call
 * 1. {@link #setupUmbelApi(android.content.Context)}
 * <p/>
 * We can setup more information for the user via
 * 2. {@link #sendLoginOrRegistrationEvent(com.syveto.anfomo.model.User)} fire these event in case of possible updates
 * in case of the Facebook login we need to call sendAccessToken separately
 * 3. {@link #sendAccessToken(String)} facebook token
 * EMAIL: profile.email
 * BIRTH: profile.birth_year
 * GENDER: profile.gender
 * UID: profile.unique_id
 * <p/>
 * <p/>
 * Entered beacon regions are sent to Umbel as tags
 * 4. {@link #sendEnteredRegions(java.util.HashSet)} fire this when there is an update for the regions.
 * <p/>
 * <p/>
 * No event is sent until the Umbel API has been set up.
 */
public class UmbelApi {

    public static final String UMBEL_API_KEY = "YOUR_UMBEL_API_KEY";

    private final static String TAG = "UmbelApi";
    private final static String TAG_EMAIL = "profile.email";
    private final static String TAG_BIRTH_YEAR = "profile.birth_year";
    private final static String TAG_GENDER = "profile.gender";
    private final static String TAG_PROFILE_UNIQUE_ID = "profile.unique_id";
    private final static String TAG_FACEBOOK_TOKEN = "profile.facebook_access_token";

    /**
     * Created lazily on first use.
     */
    private static UmbelApi instance;
    /**
     * Stays false until setupUmbelApi is called. Until then every send is only logged, and nothing
     * is kept for later.
     */
    private boolean isUmbelApiUsed = false;

    public static UmbelApi getInstance() {
        if (instance == null) {
            instance = new UmbelApi();
        }
        return instance;
    }

    private UmbelApi() {
    }

    /**
     * fire these event in case of possible updates in case of the Facebook login
     * we need to call sendAccessToken separately
     *
     * @param user
     */
    public void sendLoginOrRegistrationEvent(User user) {
        if (isUmbelApiUsed) {

            String email = user.getEmail();
            // Any gender other than MALE is sent as "F".
            boolean isMale = (user.getGender() == Gender.MALE) ? true : false;
            Calendar dobCal = new GregorianCalendar();
            // The user must have a date of birth, because Calendar.setTime needs a non-null Date.
            dobCal.setTime(user.getDob());
            // Only the year is sent, taken in the default time zone.
            int birthYear = dobCal.get(Calendar.YEAR);
            long uId = user.getId();
            Log.i(TAG, String.format("making Umbel request with email: %s isMale: %b birthYear: %d uId: %d", email, isMale, birthYear, uId));
            UmbelSDK.setEvent(TAG_EMAIL, email);
            UmbelSDK.setEvent(TAG_GENDER, (isMale) ? "M" : "F");
            UmbelSDK.setEvent(TAG_BIRTH_YEAR, Integer.toString(birthYear));
            UmbelSDK.setEvent(TAG_PROFILE_UNIQUE_ID, Long.toString(uId));
        } else {
            Log.i(TAG, "You have to call setUmbelApiUsed with true first to get it to work!");
        }
    }

    /**
     * If the user has access token initially use this method to set the token to the umbel SDK
     *
     * @param accessToken
     */
    public void sendAccessToken(String accessToken) {
        if (isUmbelApiUsed) {
            Log.i(TAG, "making Umbel request with accessToken");
            UmbelSDK.setEvent(TAG_FACEBOOK_TOKEN, accessToken);
        } else {
            Log.i(TAG, "You have to call setUmbelApiUsed with true first to get it to work!");
        }
    }

    public void sendEnteredRegions(HashSet<String> regionIdentifiers) {
        if (isUmbelApiUsed) {
            for (String regionId : regionIdentifiers) {
                // Each region is sent as its own tag under "Beacon", so an empty set sends
                // nothing.
                UmbelSDK.tag("Beacon", regionId);
            }
        } else {
            Log.i(TAG, "You have to call setUmbelApiUsed with true first to get it to work!");
        }
    }


    public boolean isUmbelApiUsed() {
        return isUmbelApiUsed;
    }

    /**
     * Private, so setupUmbelApi is the only way to enable sending, and nothing disables it again.
     */
    private void setUmbelApiUsed(boolean isUmbelApiUsed) {
        this.isUmbelApiUsed = isUmbelApiUsed;
    }

    public void setupUmbelApi(Context ctx) {
        this.setUmbelApiUsed(true);
        Log.i(TAG, "setting up umbel SDK API");
        UmbelSDK.setup(UMBEL_API_KEY, ctx);
    }

}
