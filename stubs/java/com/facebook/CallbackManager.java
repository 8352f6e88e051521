// Stand-in for the Facebook SDK's CallbackManager: the activity forwards onActivityResult here, and the login
// screen's answer (LoginManager.REQUEST_CODE) goes to the callback registered through LoginManager.registerCallback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {
    /** False when the request code is not a Facebook one. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    final class Impl implements CallbackManager {
        public FacebookCallback<LoginResult> loginCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE) return false;
            LoginManager.getInstance().deliver(resultCode, data, loginCallback);
            return true;
        }
    }
}
