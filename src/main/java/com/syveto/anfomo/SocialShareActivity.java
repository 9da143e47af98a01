/*
 * Gives its subclass screens sharing to Facebook, Twitter, SMS, e-mail and a generic chooser, plus
 * map directions and a Facebook sign-up hand-off; subclasses supply the item through
 * getShareableObject and the Twitter callback base through getAuthorizationUrl. Twitter runs as a
 * chain: CredentialTask checks stored credentials, dispatchTwitterAuthorization gets a request
 * token and opens the browser, the callback URI returns through onCreate or onNewIntent to
 * RetrieveAccessTokenTask, which stores the access token and opens the tweet dialog, whose send
 * button runs TweetTask. The Twitter client and request token are static, so all instances share
 * them, and onResume rebuilds the client from stored credentials.
 */
package com.syveto.anfomo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.syveto.anfomo.controller.SocialCredentialController;
import com.syveto.anfomo.model.CreateUser;
import com.syveto.anfomo.model.Shareable;
import com.syveto.anfomo.model.ShareableLink;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public abstract class SocialShareActivity extends FomoActivity  {
    public static final String TAG = "SocialShareActivity";
    /**
     * Substring looked for in a Twitter error message to recognise a rejected duplicate status.
     */
    private static final String TWITTER_DUPLICATE_ERROR = "duplicate";

    protected static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    protected static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    protected static final String TWITTER_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    protected static final String TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    /**
     * Bundle key under which the pending action's enum name is saved across recreation.
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.syveto.anfomo.facebook:PendingAction";

    /**
     * NONE means nothing to do; SHARE_LINK makes handlePendingAction open the Facebook share
     * dialog.
     */
    private enum PendingAction {
        NONE,
        SHARE_LINK
    }
    private SocialCredentialController _credentialController;
    private Dialog _tweetDialog;
    /**
     * Subject and link for e-mail and generic sharing: onCreate fills them from resources, and
     * each Facebook share overwrites them with its bundle's values.
     */
    private String _shareSubject;
    private String _shareURL;
    private PendingAction _pendingAction = PendingAction.NONE;
    /**
     * Static, so it is shared by every instance of every subclass; onResume and
     * TwitterAuthenticateTask each replace it, and the other tasks use whichever client was set
     * last.
     */
    private static Twitter _twitter;
    /**
     * Static so the request token from TwitterAuthenticateTask is still there when
     * RetrieveAccessTokenTask exchanges it, even in another instance.
     */
    private static RequestToken _requestToken;



    /**
     * Base passed to the Shareable so it can build the item's full link.
     */
    public String baseShareURL (){
        return getResources().getString(R.string.base_share_url);
    }

    abstract public Shareable getShareableObject();

    protected String  getSharePingTwitterCallback(){
        return getResources().getString(R.string.twitter_share_ping_callback_url);
    }
    protected String  getShareUserTwitterCallback(){
        return getResources().getString(R.string.twitter_share_user_callback_url);
    }

    protected String  getShareEchoTwitterCallback(){
        return getResources().getString(R.string.twitter_share_echo_callback_url);
    }

    protected String  getShareConnectionDetailTwitterCallback(){
        return getResources().getString(R.string.twitter_share_connection_callback_url);
    }

    protected String twitterConsumerKey () {
        return getResources().getString(R.string.twitter_consumer_key);
    }

    protected String twitterConsumerSecret () {

        return getResources().getString(R.string.twitter_consumer_secret);
    }

    public abstract String getAuthorizationUrl();

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The name string is what onCreate turns back into the enum with valueOf.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, _pendingAction.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        _credentialController = new SocialCredentialController();

        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            // valueOf needs the exact name written by onSaveInstanceState; a bundle without the
            // key would give null and make it throw.
            _pendingAction = PendingAction.valueOf(name);
        }

        // Defaults from resources; they stay in use until a Facebook share replaces them.
        _shareSubject =  this.getResources().getString(R.string.sharable_email_subject);
        _shareURL =  this.getResources().getString(R.string.sharable_fomo_url);


        // Intercept Twitter callbacks
        handleTwitterCallback(getIntent().getData());
    }

    private void handleTwitterCallback(Uri data) {
        // A data URI with an oauth_verifier means the activity was opened by the Twitter callback.
        // The verifier is exchanged for an access token in the background.
        String oauthVerifier = data == null ? null : data.getQueryParameter (TWITTER_OAUTH_VERIFIER);
        if (oauthVerifier != null) {

            RetrieveAccessTokenTask retrieveAccessTokenTask = new RetrieveAccessTokenTask();
            retrieveAccessTokenTask.execute(oauthVerifier);
        }
    }

    private void handlePendingAction() {
        PendingAction previouslyPendingAction = _pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        _pendingAction = PendingAction.NONE;

        // Switches on the saved copy, since the field was already cleared to NONE.
        switch (previouslyPendingAction) {
            case NONE:
                break;
            case SHARE_LINK:
                Shareable shareable = getShareableObject();
                // The bundle may be null, in which case shareViaFacebook shows nothing and leaves
                // the share fields unchanged.
                Bundle jsonShareData = shareable.getShareOnFacebookBundle(baseShareURL());
                shareViaFacebook(jsonShareData);
                break;
        }
    }

    private void shareViaFacebook(Bundle jsonShareData) {

        if (jsonShareData != null) {
            // A missing link or description becomes an empty string. These values replace the
            // defaults used later by shareViaEmail and genericShare.
            if (jsonShareData.containsKey("link")) {
                _shareURL = jsonShareData.getString("link");
            } else {
                _shareURL = "";
            }
            if (jsonShareData.containsKey("description")) {
                _shareSubject = jsonShareData.getString("description");
            } else {
                _shareSubject = "";
            }


            // The description becomes the content title; an empty link string still parses to a
            // Uri.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(_shareURL))
                    .setContentTitle(_shareSubject)
                    .build();
            ShareDialog.show(this, content);
        }
    }

    public void postToFacebook(){

        // Shares the screen's item: the link and description of its Facebook bundle.
        _pendingAction = PendingAction.SHARE_LINK;
        handlePendingAction();
    }

    /** The share menu, its Facebook, Twitter and e-mail items handled by the listener. */
    protected void inflateShareMenu(Menu menu, MenuItem.OnMenuItemClickListener listener) {
        getMenuInflater().inflate(R.menu.generic_share, menu);
        menu.findItem(R.id.generic_share_facebook).setOnMenuItemClickListener(listener);
        menu.findItem(R.id.generic_share_twitter).setOnMenuItemClickListener(listener);
        menu.findItem(R.id.generic_share_email).setOnMenuItemClickListener(listener);
    }

    protected void handleDirections (String location, double lat, double lng) {

        // Builds a geo URI that centres on the point and labels it; for location "Cafe", lat 40.5
        // and lng -3.7 it gives "geo:0,0?q=40.5,-3.7(Cafe)".
        String urlString = "geo:0,0?q=" + lat + "," + lng + "(" + location + ")";
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    protected void startSignupProcess(CreateUser createUser) {
        Intent signUpActivityIntent;

        signUpActivityIntent = new Intent(this, SignUpOneActivity.class);
        // Marks the sign-up as coming from Facebook and hands the prefilled user over as a JSON
        // string.
        signUpActivityIntent.putExtra(SignUpFrom.getFlag(), SignUpFrom.FACEBOOK_SIGNUP.getValue());
        signUpActivityIntent.putExtra("com.syveto.anfomo.model.createuser", createUser.toJson().toString());

        // The result comes back through onActivityResult, which here only forwards it to the
        // superclass.
        startActivityForResult(signUpActivityIntent, SIGNUP_REQUEST_CODE);
    }

    //=================  TWITTER ====================================================================
    protected void dispatchTwitterAuthorization () {
        showProgressDialog(R.string.please_wait, R.string.twitter_authorize);
        Log.d(TAG, "dispatchTwitterAuthorization");
        TwitterAuthenticateTask twitterAuthenticateTask = new TwitterAuthenticateTask();
        twitterAuthenticateTask.execute();
    }

    protected void tweet(String accessToken, String accessTokenSecret, String message) {
        Log.d(TAG, "tweet() with message: " + message);
        // TweetTask reads the array by position, so the order token, secret, message must stay as
        // it is.
        String params[] = { accessToken, accessTokenSecret, message };
        new TweetTask().execute(params);
    }

    protected void createAndShowTweetDialog (final String token, final String secret) {
        Log.d(TAG, "create and show tweet dialog");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = inflater.inflate(R.layout.twitter_tweet_dialog, null);

        final EditText editText = (EditText) linearLayout.findViewById(R.id.tweet_text);
        Shareable shareable = getShareableObject();
        String hash = getResources().getString(R.string.twitter_hashtag);
        // With no item the text is the hashtag plus a space, ready for the user to type after it.
        if (shareable == null) {
            editText.setText(hash + " ");
        } else {
            editText.setText(shareable.getShareOnTwitterText(hash));
        }

        Button cancelButton = (Button) linearLayout.findViewById(R.id.tweet_cancel_button);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            try{
                // Reads the field at click time; it is set before the dialog is shown, so it is
                // never null here.
                _tweetDialog.dismiss();
            }catch (Exception e){

            }
            }
        });

        Button sendButton = (Button) linearLayout.findViewById(R.id.tweet_send_button);
        sendButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try{
                    // The dialog closes first, then the typed text is posted in the background
                    // with the token and secret passed into this method.
                    _tweetDialog.dismiss();
                    String status = editText.getText().toString();
                    tweet(token, secret, status);

                }catch (Exception e){}

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(linearLayout);
        // Kept in a field so both button listeners can dismiss the same dialog.
        _tweetDialog = builder.create();
        _tweetDialog.show();
        editText.requestFocus();
    }



    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
        // The Twitter callback comes back here, to the screen (launchMode singleTop) that started
        // the share.
        handleTwitterCallback(intent.getData());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a client holding the newest stored token and secret replaces
        // any earlier one.
        final ConfigurationBuilder confbuilder = new ConfigurationBuilder();

        Configuration conf = confbuilder
                .setOAuthConsumerKey(twitterConsumerKey())
                .setOAuthConsumerSecret(twitterConsumerSecret())
                .setOAuthAccessToken(_credentialController.getTwitterCredentials(this).twitterToken)
                .setOAuthAccessTokenSecret(_credentialController.getTwitterCredentials(this).twitterSecret)
                .build();

        // The token set here is overwritten by TweetTask before posting, which sets the token it
        // was handed.
        _twitter = new TwitterFactory(conf).getInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ================= SHARE ======================================================================
    protected void shareViaSMS (){
        Shareable shareable = getShareableObject();
        // Joins the start text, the item's text, a space and its link; with start "See ", text
        // "Ping" and link "u" the body is "See Ping u".
        String smsBody = this.getResources().getString(R.string.shareable_sms_subject_start)+shareable.shareableText()+" "+shareable.shareableStringUrl(baseShareURL());

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // SENDTO resolves by its data's scheme; "smsto:" with no number lets the user pick one.
        sendIntent.setData(Uri.parse("smsto:"));
        sendIntent.putExtra("sms_body", smsBody);
        startActivity(sendIntent);
    }

    protected void shareViaEmail (){
        Shareable shareable = getShareableObject();
        if (shareable != null) {
            // Passes the current share link and subject, which may come from the last Facebook
            // share rather than the resource defaults.
            Intent emailIntent = shareable.getShareOnEmailIntent(_shareURL, _shareSubject, this.baseShareURL());

            Intent chooser = Intent.createChooser(emailIntent, this.getResources().getString(R.string.generic_share_email) + ":");
            startActivity(chooser);

        } else {
            showErrorDialog(R.string.error, R.string.share_email_error);
        }
    }

    protected void genericShare(){
        // Wraps the current share link and reuses its e-mail intent inside a chooser, so any app
        // that takes the send can be picked.
        ShareableLink shareableLink = new ShareableLink(_shareURL);
        Intent sendIntent = shareableLink.getShareOnEmailIntent( _shareURL,_shareSubject,  this.baseShareURL());
        Intent chooser = Intent.createChooser(sendIntent, getResources().getText(R.string.share_to));
        startActivity(chooser);
    }

    /**
     * TwitterAuthenticateTask
     * TASK to obtain a Twitter request token and open its authentication URL
     */
    class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {

        @Override
        protected RequestToken doInBackground(String... args) {
            final ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(twitterConsumerKey());
            builder.setOAuthConsumerSecret(twitterConsumerSecret());

            final Configuration configuration = builder.build();
            // This client has only the consumer key and secret. The callback URL comes from the
            // subclass through getAuthorizationUrl, with the screen's name as its path, which picks
            // this screen among those that take the same callback.
            _twitter = new TwitterFactory(configuration).getInstance();
            try {
                String callback = getAuthorizationUrl() + "/" + SocialShareActivity.this.getClass().getSimpleName();
                _requestToken = _twitter.getOAuthRequestToken (callback);
            }
            catch (TwitterException e) {
                e.printStackTrace();
                // A token from an earlier attempt must not open its stale page.
                _requestToken = null;
            }

            return _requestToken;
        }

        @Override
        protected void onPostExecute(RequestToken requestToken) {
            dismissProgressDialog();
            // On failure only the progress dialog is dismissed; no message is shown.
            if (requestToken == null) {
                return;
            }
            Log.d(TAG, "Sending twitter authentication request " + requestToken.getAuthenticationURL());
            // Opens the authentication page in a browser; after the user approves, Twitter
            // redirects to the callback with the verifier.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
        }
    }

    /**
     * RetrieveAccessTokenTask
     *  TASK to retrieve the Twitter access token
     */
    private class RetrieveAccessTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... oauthVerifier) {
            String errorMessage = null;
            try {
                // Needs the static request token from the authenticate step; the verifier comes
                // from the callback URI.
                final AccessToken accessToken = _twitter.getOAuthAccessToken(_requestToken, oauthVerifier[0]);
                _credentialController.storeTwitterCredentials(SocialShareActivity.this, accessToken.getToken(), accessToken.getTokenSecret());

            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            // Null means success; otherwise the exception's message is handed to onPostExecute for
            // display.
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // Skips any UI when the activity is finishing, since a dialog cannot be shown then.
            if (!isFinishing()) {
                if (errorMessage == null) {
                    // Reads the credentials back from storage instead of keeping the fetched
                    // token, so the dialog uses what was saved.
                    SocialCredentialController.TwitterCredentials tc = _credentialController.getTwitterCredentials(SocialShareActivity.this);
                    createAndShowTweetDialog(tc.twitterToken, tc.twitterSecret);
                } else
                    showErrorDialog(R.string.error, errorMessage);
            }
        }
    }

    /**
     * CredentialTask
     * TASK to load the stored Twitter credentials
     */
    protected class CredentialTask extends AsyncTask<Void, Void, SocialCredentialController.TwitterCredentials > {
        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.please_wait, R.string.twitter_authorize);
        }

        @Override
        protected SocialCredentialController.TwitterCredentials doInBackground(Void... params) {
            return _credentialController.getTwitterCredentials(SocialShareActivity.this);
        }

        @Override
        protected void onPostExecute(SocialCredentialController.TwitterCredentials result) {
            dismissProgressDialog();
            // Null credentials show an error; default ones mean no user token yet, so
            // authorization starts; otherwise the tweet dialog opens at once.
            if (result != null) {
                if (_credentialController.isDefaultCredentials())
                    dispatchTwitterAuthorization();
                else
                    createAndShowTweetDialog(result.twitterToken, result.twitterSecret);
            } else
                showErrorDialog(R.string.error, R.string.twitter_credential_error);
        }
    }

    private class TweetTask extends AsyncTask<String, Void, String> {
        private String _message;
        @Override
        protected String doInBackground(String... params) {
            String accessToken = params[0];
            String accessTokenSecret = params[1];
            // Kept in a field so onPostExecute can check that the posted text contains it.
            _message = params[2];

            AccessToken token = new AccessToken(accessToken, accessTokenSecret);
            // Sets the token on the shared client before posting, whatever onResume configured.
            _twitter.setOAuthAccessToken(token);

            String returnStatus = null;
            try {
                twitter4j.Status status = _twitter.updateStatus(_message);
                returnStatus = status.getText();
            }
            catch (TwitterException e) {
                String error = e.getMessage();
                // A duplicate becomes a readable message; any other failure leaves the result
                // null.
                if (error.contains(TWITTER_DUPLICATE_ERROR)) {
                    returnStatus = getResources().getString(R.string.twitter_duplicate);
                }

            }
            return returnStatus;
        }

        @Override
        protected void onPostExecute(String status) {
            // Null shows failure; text containing the message shows success; anything else, such
            // as the duplicate message, is shown as it is.
            if (status == null)
                Toast.makeText(SocialShareActivity.this, R.string.tweet_failure, Toast.LENGTH_SHORT).show();
            else if (status.contains(_message))
                Toast.makeText(SocialShareActivity.this, R.string.tweet_success, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(SocialShareActivity.this, status, Toast.LENGTH_SHORT).show();
        }
    }
}
