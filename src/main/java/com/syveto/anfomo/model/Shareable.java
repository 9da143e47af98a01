package com.syveto.anfomo.model;

import android.content.Intent;
import android.os.Bundle;

/**
 * This interface represents a class that is a sharable object on Ping, such as a ping.
 */
public interface Shareable {

    /**
     * Returns an intent for sharing by email, built from the app link, a subject and the base
     * share URL.
     */
    public Intent getShareOnEmailIntent(String sharableURL,
                                        String sharableSubject,
                                        String sharableObjectBaseURL);

    public String getShareOnTwitterText(String twitterHashTag);

    public Bundle getShareOnFacebookBundle(String webDomain);
    
    public String shareableText();

    /**
     * Implementations may return null, as ShareableLink does here and for
     * shareableStringUrl(String).
     */
    public String getShareablePathAndParameter();

    public String shareableStringUrl(String baseURL);
}
