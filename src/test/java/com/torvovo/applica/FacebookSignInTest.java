package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.FacebookActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Facebook sign in through the Facebook stand-in's login screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    /** Taps the Facebook button, logs in on the login screen with a Graph token and hands its result back. */
    private static SignInActivity facebook(String token) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().visible().get();
        a.findViewById(R.id.fb_login_button).performClick();
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class, login).setup().visible().get();
        fb.tokenField.setText(token);
        fb.loginButton.performClick();
        Wait.until(fb::isFinishing);
        shadowOf(a).receiveResult(login, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        return a;
    }

    @Test
    public void facebookSignInIsASocialSession() {
        SignInActivity a = facebook("fb-token-ali");
        Wait.until(a::isFinishing);
        ResideMenuActivity m = Account.next(a);
        assertEquals("true", Utilities.getInstance(m).getStringPreferences("social_login"));
        assertEquals("Ali Raza|ali.raza@example.com", Account.header(m));

        // a Facebook session has no password to change: the profile's link says so instead
        Account.profile(m);
        while (shadowOf(m).getNextStartedActivity() != null) {
            // drop the screens started so far
        }
        m.findViewById(R.id.tv_change_password).performClick();
        Account.toast("You are logged in with facebook.");
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void emailWithPasswordAccountGets191Message() {
        SignInActivity a = facebook("fb-token-sara");
        Account.toast("Email shared through facebook already exists in our system. Try resetting your password to login");
        assertFalse(a.isFinishing());
        assertEquals("", Utilities.getInstance(a).getStringPreferences("isSignIn"));
    }
}
