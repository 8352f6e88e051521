/*
 * Exercises sign-up reached from the sign-in screen's link. The level, city and institute fields
 * open dialog pickers whose RecyclerViews fill as pages load. One test completes sign-up and
 * checks both the local profile and the server's copy. Another walks the form's checks in order up
 * to the server's taken-email reply. A third shows that a search made offline leaves the picker
 * list empty.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.activities.SignUpActivity;
import com.torvovo.applica.utils.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign up from the sign-in screen, with the study level, city and institute pickers. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private static SignUpActivity open(String email, String password, String confirm) {
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().visible().get();
        s.findViewById(R.id.tv_sign_up).performClick();
        // The sign-up screen is built from the intent the sign-in screen actually started for a
        // result, so it gets the same extras a real tap would give it.
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class, shadowOf(s).getNextStartedActivityForResult().intent).setup().visible().get();
        Account.type(a, R.id.et_email, email);
        Account.type(a, R.id.et_password, password);
        Account.type(a, R.id.et_confirm_pass, confirm);
        return a;
    }

    /** Opens a picker and waits until it holds the given number of rows (pages load as the list is shown). */
    private static RecyclerView picker(SignUpActivity a, int field, int rows) {
        a.findViewById(field).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Waiting for laid-out children as well as the adapter count makes
        // findViewHolderForAdapterPosition return a holder rather than null.
        Wait.until(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    private static String pick(RecyclerView list, int position) {
        // Each picker row's item view is a TextView; asking for a position not yet laid out would
        // give null and fail here.
        TextView row = (TextView) list.findViewHolderForAdapterPosition(position).itemView;
        String name = row.getText().toString();
        row.performClick();
        return name;
    }

    @Test
    public void signUpSignsTheNewUserIn() throws Exception {
        String email = Account.newEmail("new");
        SignUpActivity a = open(email, "secret99", "secret99");
        // Six study levels are listed; position 3 is "Postgraduate".
        assertEquals("Postgraduate", pick(picker(a, R.id.et_qualification, 6), 3));
        // 12 cities come in two pages of 10; a search starts again from its first page
        RecyclerView cities = picker(a, R.id.et_city, 12);
        ((SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.search_view)).setQuery("kar", true);
        // Only one city matches "kar", so the list shrinks to a single row.
        Wait.until(() -> cities.getAdapter().getItemCount() == 1 && cities.getChildCount() == 1);
        assertEquals("Karachi", pick(cities, 0));
        // The institute picker holds 14 rows; position 2 is picked.
        assertEquals("The City School", pick(picker(a, R.id.et_institute, 14), 2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Karachi", ((TextView) a.findViewById(R.id.et_city)).getText().toString());

        a.findViewById(R.id.btn_sign_up).performClick();
        // A successful submit finishes the sign-up screen; Wait.until keeps checking until it has.
        Wait.until(a::isFinishing);
        ResideMenuActivity m = Account.next(a);
        JSONObject user = new JSONObject(Utilities.getInstance(m).getStringPreferences("userProfileJson"));
        assertEquals("Karachi", user.getJSONObject("resident_city").getString("name"));
        assertEquals("Postgraduate", user.getJSONObject("study_level").getString("title"));
        // The name part of the header is empty and the e-mail part is the new address.
        assertEquals("|" + email, Account.header(m));
        String token = Utilities.getInstance(m).getStringPreferences("access_token");
        JSONObject saved = Account.call("mobile/profile?access_token=" + token, null).getJSONObject("response");
        // The institute is checked on the server's copy of the profile, fetched with the stored
        // token.
        assertEquals("The City School", saved.getJSONObject("institute").getString("name"));
    }

    @Test
    public void screenChecksAndTakenEmail() {
        SignUpActivity a = open(Account.newEmail("new"), "secret99", "secret98");
        a.findViewById(R.id.btn_sign_up).performClick();
        // The mismatched confirmation ("secret98" against "secret99") is reported on the confirm
        // field before any picker is checked.
        assertEquals("Confirm password does not match.", Account.error(a, R.id.et_confirm_pass));
        Account.type(a, R.id.et_confirm_pass, "secret99");
        a.findViewById(R.id.btn_sign_up).performClick();
        // Qualification is checked before city, so each toast appears only once the earlier field
        // is filled.
        Account.toast("Please select Qualification.");
        pick(picker(a, R.id.et_qualification, 6), 0);
        a.findViewById(R.id.btn_sign_up).performClick();
        Account.toast("Please select city.");
        pick(picker(a, R.id.et_city, 12), 0);

        // An upper-case form of an address already registered is still reported as taken. No
        // institute has been picked before that server reply.
        Account.type(a, R.id.et_email, "SARA@example.com");
        a.findViewById(R.id.btn_sign_up).performClick();
        Account.toast("The email has already been taken.");
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickerSearchedOfflineEmptiesItsList() {
        // Built directly, with no intent from the sign-in screen.
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().visible().get();
        RecyclerView institutes = picker(a, R.id.et_institute, 14);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ((SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.search_view)).setQuery("school", true);
        // Scrolling by one list height asks for the next page while offline.
        institutes.scrollBy(0, institutes.getHeight());
        // Idling the main looper runs the posted work before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, institutes.getChildCount());
        shadowOf(cm).setActiveNetworkInfo(online);
    }
}
