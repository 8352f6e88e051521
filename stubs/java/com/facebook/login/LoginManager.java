// Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions opens the login screen
// (com.facebook.FacebookActivity) for a result under REQUEST_CODE; CallbackManager hands that result here, which
// turns it into onSuccess(LoginResult) or onCancel and keeps the current token until logOut.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();
    private AccessToken current;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).loginCallback = callback;
    }

    public void logOut() {
        current = null;
    }

    /** The token of the last successful login, null after logOut. */
    public AccessToken getCurrentAccessToken() {
        return current;
    }

    public void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            current = new AccessToken(token, data.getStringExtra(FacebookActivity.EXTRA_USER_ID));
            if (callback != null) callback.onSuccess(new LoginResult(current));
        } else if (callback != null) {
            callback.onCancel();
        }
    }
}
