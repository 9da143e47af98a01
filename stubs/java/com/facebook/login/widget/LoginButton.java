// Stand-in for the Facebook Android SDK's LoginButton (an SDK no registry serves): a Button whose
// click logs the stand-in user in at once (there is no Facebook login screen). The result goes the
// way a login activity's result would, through the CallbackManager to the registered
// FacebookCallback: the new AccessToken is made current, onSuccess is called, then the Profile is
// made current, which every started ProfileTracker sees. A listener set with setOnClickListener is
// called first, as the real button does.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {

    /** Long-lived tokens last 60 days. */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    /** The Facebook user every login signs in as. */
    private static final String STAND_IN_USER_ID = "100000000000001";
    private static final String STAND_IN_USER_NAME = "Test User";

    private CallbackManagerImpl callbackManager;
    private FacebookCallback<LoginResult> callback;
    private OnClickListener externalOnClickListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalOnClickListener != null) {
                    externalOnClickListener.onClick(v);
                }
                logIn();
            }
        });
    }

    /**
     * The stand-in user grants whatever is asked, so the permissions are not kept.
     */
    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return onLoginResult(resultCode);
                    }
                });
    }

    /**
     * Keeps the login on click: the given listener runs before it.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalOnClickListener = listener;
    }

    /**
     * The stand-in user approves at once.
     */
    private void logIn() {
        if (callbackManager != null) {
            callbackManager.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                    Activity.RESULT_OK, null);
        } else {
            onLoginResult(Activity.RESULT_OK);
        }
    }

    private boolean onLoginResult(int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult());
        }
        // As in the real SDK, the profile is loaded after the login succeeded.
        Profile.setCurrentProfile(new Profile(STAND_IN_USER_ID, STAND_IN_USER_NAME));
        return true;
    }
}
