package com.syveto.anfomo.model;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

public class ShareableLink implements Shareable {
    private String _urlString;

    /**
     * Constructor for making a sharable objects that is just a web link
     * @param urlString the url link that this share object will represent
     */
    public ShareableLink(String urlString){
        this._urlString = urlString;
    }

    /**
     * Retrieves an Intent to use for sharing this url to a user using Email.
     * @param sharableURL  the link to get the app
     * @param sharableSubject the subject to place in the email
     * @param sharableObjectBaseURL unused
     * @return the send intent with an HTML body
     */
    @Override
    public Intent getShareOnEmailIntent(String sharableURL, String sharableSubject, String sharableObjectBaseURL) {
        // The body is HTML turned into styled text by Html.fromHtml. sharableObjectBaseURL is not
        // used.
        StringBuilder builder = new StringBuilder();
        builder.append("<p>").append("Link").append("</p>");
        builder.append("<p>Link: " + this._urlString + "</p>");
        builder.append("<p>Get the app: <a href=\"").append(sharableURL).append("\">").append(sharableURL).append("</a></p>");
        String emailBody = builder.toString();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/html");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, sharableSubject);
        share.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
        return share;
    }

    @Override
    public String getShareOnTwitterText(String twitterHashTag) {
        // A trailing space follows the hashtag, e.g. "u" and "#x" give "u #x ".
        return this._urlString + " " + twitterHashTag + " ";
    }

    @Override
    public Bundle getShareOnFacebookBundle(String webDomain) {
        // The same URL fills description, link and picture, and webDomain is ignored.
        Bundle params = new Bundle();
        params.putString("description", this._urlString);
        params.putString("link", this._urlString);
        params.putString("picture", this._urlString);
        return params;
    }

    /**
     * get the string for the url that this share will send
     * @return string url
     */
    public String shareableStringUrl(){
        // This overload is not part of Shareable; the interface's one-argument version returns
        // null here.
        return this._urlString;
    }

    /**
     * Gets the text that should be used when sharing this object
     * @return the url string
     */
    @Override
    public String shareableText() {
        return this._urlString;
    }

    @Override
    public String getShareablePathAndParameter() {
        return null;
    }

    @Override
    public String shareableStringUrl(String baseURL) {
        return null;
    }
}
