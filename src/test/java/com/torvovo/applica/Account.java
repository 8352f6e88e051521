/*
 * Helpers that drive the app's real screens under Robolectric against an HTTP backend. call sends
 * JSON as a POST, or a GET when there is no body, and reads the whole reply. signedIn skips the
 * sign-in screen by writing the three preferences that screen stores. signInScreen, signIn and
 * next fill in the form, click, wait with Wait.until for the activity to finish, and then start
 * the ResideMenuActivity it launched. header walks the view tree to the menu item that shows the
 * signed-in user.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.special.ResideMenu.ResideMenuItem;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;

import com.torvovo.applica.utils.Utilities;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Steps the account tests share: accounts on the backend stand-in, the sign-in screen, the menu header. */
final class Account {
    /**
     * Only static helpers; never instantiated.
     */
    private Account() {
    }

    static String newEmail(String name) {
        // nanoTime makes each address new, so repeated runs do not reuse an existing account.
        return name + System.nanoTime() + "@example.com";
    }

    /** Calls the backend stand-in directly (GET when body is null) and gives back its reply. */
    static JSONObject call(String path, JSONObject body) throws Exception {
        // Without setDoOutput the request stays a GET; with it, HttpURLConnection sends a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.backend.example/api/" + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, so a failing call fails the test. "\\A" as
        // the delimiter reads the whole body as one token.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** Signs a new account (password secret12) in on this device as the sign-in screen stores it, with a first name when one is given; gives its profile with access_token. */
    static JSONObject signedIn(String firstName) throws Exception {
        // The "response" object of the register reply is used as the profile, and access_token is
        // read from it.
        JSONObject user = call("mobile/register", new JSONObject().put("email", newEmail("c")).put("password", "secret12")).getJSONObject("response");
        String token = user.getString("access_token");
        if (firstName != null) {
            // The token is put back on the updated profile, so both the stored profile and the
            // returned one carry it.
            user = call("mobile/profile/update", new JSONObject().put("access_token", token).put("firstName", firstName)).getJSONObject("response").put("access_token", token);
        }
        // The application context is passed in, so later Utilities calls in the test also use it
        // until another getInstance call.
        Utilities u = Utilities.getInstance(RuntimeEnvironment.getApplication());
        u.saveStringPreferences("access_token", token);
        u.saveStringPreferences("userProfileJson", user.toString());
        u.saveStringPreferences("isSignIn", "true");
        return user;
    }

    /**
     * Unlike signedIn, this also sends confirm_password and ignores the reply.
     */
    static void register(String email, String password) throws Exception {
        call("mobile/register", new JSONObject().put("email", email).put("password", password).put("confirm_password", password));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    static void toast(String text) {
        Wait.until(() -> ShadowToast.showedToast(text));
    }

    static SignInActivity signInScreen(String email, String password) {
        // setup runs create, start and resume; visible attaches the window so that clicks and
        // focus act on a shown view.
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().visible().get();
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        a.findViewById(R.id.btn_sign_in).performClick();
        return a;
    }

    /** Signs in through the sign-in screen and opens the main screen it starts. */
    static ResideMenuActivity signIn(String email, String password) {
        SignInActivity a = signInScreen(email, password);
        // Waits until the sign-in screen has finished itself after signing in.
        Wait.until(a::isFinishing);
        return next(a);
    }

    static ResideMenuActivity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails at once if sign-in started any other screen. The same Intent, with its extras,
        // starts the menu activity.
        assertEquals(ResideMenuActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ResideMenuActivity.class, next).setup().visible().get();
    }

    /** Opens the Account tab (ProfileFragment when signed in). */
    static void profile(ResideMenuActivity m) {
        ((BottomNavigationView) m.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_accounts);
        // btn_logout is looked up until the tab has shown it, which marks the profile view as
        // loaded.
        Wait.until(() -> m.findViewById(R.id.btn_logout) != null);
    }

    /** Opens the side menu and reads its header: "name|e-mail". */
    static String header(ResideMenuActivity m) {
        // The header is only built into the view tree once the menu button has been clicked.
        m.findViewById(R.id.nav_button).performClick();
        ResideMenuItem item = find(m.getWindow().getDecorView());
        // Depends on the item's layout: its second child is a group whose first child is the name
        // text.
        TextView name = (TextView) ((ViewGroup) item.getChildAt(1)).getChildAt(0);
        return name.getText() + "|" + item.getEmail().getText();
    }

    private static ResideMenuItem find(View v) {
        if (v instanceof ResideMenuItem) {
            return (ResideMenuItem) v;
        }
        // Searches depth-first and returns the first match in child order; the loop condition also
        // stops at views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ResideMenuItem r = find(((ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
