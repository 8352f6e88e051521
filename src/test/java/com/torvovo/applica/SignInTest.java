/*
 * Checks e-mail sign-in through the Account test helpers. A successful sign-in must store
 * isSignIn, the profile JSON and an access token. That token must also be accepted by the profile
 * endpoint. Failed input must show field errors or server toasts and leave the screen open and the
 * flag empty.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.utils.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in with e-mail and password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInStoresSessionAndShowsUserInMenu() throws Exception {
        ResideMenuActivity m = Account.signIn("sara@example.com", "secret12");
        Utilities u = Utilities.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("true", u.getStringPreferences("isSignIn"));
        assertEquals("Khan", new JSONObject(u.getStringPreferences("userProfileJson")).getString("lastName"));
        String token = u.getStringPreferences("access_token");
        // Proves the stored token works on a real call, not just that some string was saved.
        assertEquals(200, Account.call("mobile/profile?access_token=" + token, null).getInt("responseCode"));
        // The menu header reads "name|email": here "Sara Khan" and the address used to sign in.
        assertEquals("Sara Khan|sara@example.com", Account.header(m));
    }

    @Test
    public void screenChecksAndServerErrors() {
        SignInActivity a = Account.signInScreen("sara@example", "secret12");
        // The password is valid, so only the e-mail field carries an error.
        assertEquals("Please enter a valid email", Account.error(a, R.id.et_email));
        assertNull(Account.error(a, R.id.et_password));
        a = Account.signInScreen("sara@example.com", "");
        assertEquals("Please enter a valid password", Account.error(a, R.id.et_password));
        a = Account.signInScreen("sara@example.com", "secre");
        // "secre" has 5 characters, one short of the 6 the length rule asks for.
        assertEquals("Password must be at least 6 characters", Account.error(a, R.id.et_password));

        a = Account.signInScreen("sara@example.com", "wrongpass");
        Account.toast("The password is incorrect.");
        a = Account.signInScreen(Account.newEmail("nobody"), "secret12");
        Account.toast("No account is registered with this email.");
        // After a server error the screen stays open and nothing marks the session as signed in.
        assertFalse(a.isFinishing());
        assertEquals("", Utilities.getInstance(a).getStringPreferences("isSignIn"));
    }
}
