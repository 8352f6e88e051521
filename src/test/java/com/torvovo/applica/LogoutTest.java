/*
 * A single test registers a fresh account, signs in and opens the profile, then confirms logout
 * through the dialog's positive button. It checks that the activity finishes, that the session
 * preferences are cleared, what Account.header reports for the next screen, and that the server's
 * reply code for the old token is 10.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logout from the profile. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private static ResideMenuActivity signedInProfile() throws Exception {
        String email = Account.newEmail("logout");
        Account.register(email, "secret77");
        ResideMenuActivity m = Account.signIn(email, "secret77");
        Account.profile(m);
        return m;
    }

    private static void confirmLogout(ResideMenuActivity m) {
        m.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * This returns the responseCode field of the server's reply to a profile request made with the
     * given token.
     */
    private static int profileReply(String token) throws Exception {
        return Account.call("mobile/profile?access_token=" + token, null).getInt("responseCode");
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        ResideMenuActivity m = signedInProfile();
        Utilities u = Utilities.getInstance(m);
        // The token is captured before logout, because logout empties this preference.
        String token = u.getStringPreferences("access_token");
        confirmLogout(m);
        Wait.until(m::isFinishing);
        assertEquals("", u.getStringPreferences("isSignIn"));
        assertEquals("", u.getStringPreferences("access_token"));
        assertEquals("", u.getStringPreferences("userProfileJson"));
        assertEquals("false", u.getStringPreferences("social_login"));
        assertEquals("|", Account.header(Account.next(m)));
        assertEquals(10, profileReply(token));
    }
}
