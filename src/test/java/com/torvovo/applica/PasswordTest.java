/*
 * Covers forgotten, reset and changed passwords through the screens. The tests check field errors
 * and toasts, and use direct login calls to check which password the server accepts afterwards.
 * forgot starts from SignInActivity and change starts from the profile. reset reuses the forgot
 * screen's button, which submits the code and the new password once the reset view is shown. Codes
 * are read from an outbox file that the test backend writes.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.torvovo.applica.activities.ForgotPasswordActivity;
import com.torvovo.applica.activities.PasswordChangeActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Forgot and reset password, change password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Opens the forgot screen from sign-in and submits an email. The returned activity then shows
     * an email error, a toast or the reset view.
     */
    private static ForgotPasswordActivity forgot(String email) {
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().visible().get();
        s.findViewById(R.id.tv_forgot_password).performClick();
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(s).getNextStartedActivity()).setup().visible().get();
        Account.type(f, R.id.et_email, email);
        f.findViewById(R.id.btn_reset_pass).performClick();
        return f;
    }

    /**
     * Same button as in forgot; once the reset view is visible it sends the code and both
     * passwords.
     */
    private static void reset(ForgotPasswordActivity f, String code, String password, String confirm) {
        Account.type(f, R.id.et_code, code);
        Account.type(f, R.id.et_password, password);
        Account.type(f, R.id.et_confirm_pass, confirm);
        f.findViewById(R.id.btn_reset_pass).performClick();
    }

    /** The last code the stand-in mailed to this address (its outbox file). */
    private static String mailedCode(String email) throws Exception {
        // Every line is scanned and the last match is kept, so the newest code wins and null means
        // nothing was mailed. The tabs around to= stop the address matching inside a longer one.
        // The greedy ".*code=" removes everything up to the last "code=".
        String code = null;
        for (String line : Files.readAllLines(Paths.get("stubs/backend/target/outbox.txt"))) {
            if (line.contains("\tto=" + email + "\t")) {
                code = line.replaceAll(".*code=", "");
            }
        }
        return code;
    }

    /**
     * Each call builds a new PasswordChangeActivity, which shows errors or finishes on success.
     */
    private static PasswordChangeActivity change(ResideMenuActivity m, String current, String password, String confirm) {
        m.findViewById(R.id.tv_change_password).performClick();
        PasswordChangeActivity p = Robolectric.buildActivity(PasswordChangeActivity.class, shadowOf(m).getNextStartedActivity()).setup().visible().get();
        Account.type(p, R.id.et_old_password, current);
        Account.type(p, R.id.et_password, password);
        Account.type(p, R.id.et_confirm_pass, confirm);
        p.findViewById(R.id.btn_update_password).performClick();
        return p;
    }

    /**
     * Logs in directly against the server and returns its response code, independent of the UI.
     */
    private static int login(String email, String password) throws Exception {
        return Account.call("mobile/login", new JSONObject().put("email", email).put("password", password)).getInt("responseCode");
    }

    @Test
    public void forgotThenResetWithMailedCode() throws Exception {
        String email = Account.newEmail("forgot");
        Account.register(email, "oldpass1");
        ForgotPasswordActivity f = forgot(email);
        Wait.until(() -> f.findViewById(R.id.reset_view).getVisibility() == View.VISIBLE);
        // Once a code is sent, the email view hides and the heading changes to "Reset Password".
        assertEquals(View.GONE, f.findViewById(R.id.email_view).getVisibility());
        assertEquals("Reset Password", ((TextView) f.findViewById(R.id.tv_forgotPasswordHeading)).getText().toString());
        Account.toast("A code has been sent to your email address.");

        reset(f, mailedCode(email), "newpass1", "newpass1");
        Wait.until(f::isFinishing);
        Account.toast("Password has been changed.");
        // The old password is now refused at sign-in and the new one is accepted.
        Account.signInScreen(email, "oldpass1");
        Account.toast("The password is incorrect.");
        Account.signIn(email, "newpass1");
    }

    @Test
    public void forgotAndResetErrors() throws Exception {
        // An address without a domain fails the local check before any request is made.
        ForgotPasswordActivity f = forgot("someone@");
        assertEquals("Please enter a valid email", Account.error(f, R.id.et_email));
        f = forgot(Account.newEmail("nobody"));
        // An unknown address gets the server's message, and the reset view stays hidden.
        Account.toast("We can't find an account with that email address.");
        assertEquals(View.GONE, f.findViewById(R.id.reset_view).getVisibility());

        String email = Account.newEmail("forgot");
        Account.register(email, "oldpass1");
        ForgotPasswordActivity g = forgot(email);
        Wait.until(() -> g.findViewById(R.id.reset_view).getVisibility() == View.VISIBLE);
        // Each attempt stops at its first failing local check: an empty code, then a 5-character
        // password (minimum 6), then a confirmation that does not match. "x" is enough to pass the
        // code check.
        reset(g, "", "newpass1", "newpass1");
        assertEquals("Please enter a valid code", Account.error(g, R.id.et_code));
        reset(g, "x", "newpa", "newpa");
        assertEquals("New password must be at least 6 characters", Account.error(g, R.id.et_password));
        reset(g, "x", "newpass1", "newpass2");
        assertEquals("Confirm password does not match.", Account.error(g, R.id.et_confirm_pass));
        // A well-formed but wrong code reaches the server and is refused. The screen stays open
        // and the old password still logs in.
        reset(g, "abcdef", "newpass1", "newpass1");
        Account.toast("The code is invalid or has expired.");
        assertFalse(g.isFinishing());
        assertEquals(200, login(email, "oldpass1"));
    }

    @Test
    public void changePasswordFromProfile() throws Exception {
        String email = Account.newEmail("change");
        Account.register(email, "oldpass1");
        ResideMenuActivity m = Account.signIn(email, "oldpass1");
        Account.profile(m);

        // A 5-character current password fails the length check.
        PasswordChangeActivity p = change(m, "oldpa", "newpass1", "newpass1");
        assertEquals("Password must be at least 6 characters", Account.error(p, R.id.et_old_password));
        p = change(m, "oldpass1", "newpass1", "newpass2");
        assertEquals("Confirm password does not match.", Account.error(p, R.id.et_confirm_pass));
        // Only the confirmation error shows, because the current password now passes the length
        // check.
        assertNull(Account.error(p, R.id.et_old_password));

        // A wrong current password passes the local checks, is refused by the server, and the
        // screen stays open.
        p = change(m, "wrongpass", "newpass1", "newpass1");
        Account.toast("The current password is incorrect.");
        assertFalse(p.isFinishing());
        p = change(m, "oldpass1", "newpass1", "newpass1");
        Wait.until(p::isFinishing);
        Account.toast("Your password has been changed.");
        assertEquals(200, login(email, "newpass1"));
        // After the change the old password gets 422 and the new one gets 200.
        assertEquals(422, login(email, "oldpass1"));
    }
}
