/*
 * Covers ConsultantDetailActivity: the fields it fills for a consultant fetched by id, the name
 * prompt that an account without a first name gets before Msg Now opens ChatActivity4, and the
 * rating dialog shown when a chat comes back with messages written. Each test signs in through
 * Account, opens the screen with a consultant_id extra and waits until the name view has text. The
 * chat's result is delivered by hand with receiveResult.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torvovo.applica.activities.ChatActivity4;
import com.torvovo.applica.activities.ConsultantDetailActivity;
import com.torvovo.applica.utils.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Consultant detail, the name prompt before a chat and the rating after a chat. */
@RunWith(RobolectricTestRunner.class)
public class ConsultantDetailTest {

    /** Types into the name prompt and confirms it. */
    static void answerNamePrompt(String name) {
        // Casts the latest dialog to MaterialDialog, so the helper fails if another kind of dialog
        // is on top.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Name is required.", d.getTitleView().getText().toString());
        d.getInputEditText().setText(name);
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ConsultantDetailActivity open(String id) {
        ConsultantDetailActivity a = Robolectric.buildActivity(ConsultantDetailActivity.class, new Intent().putExtra("consultant_id", id)).setup().visible().get();
        // The name view getting text is taken as the sign that the consultant's details have
        // loaded.
        Wait.until(() -> text(a, R.id.tv_consultant_name).length() > 0);
        return a;
    }

    @Test
    public void detailShowsTheConsultantAndNaWhereEmpty() throws Exception {
        Account.signedIn("Sara");
        // The saved coordinates give the screen a point to measure from, and the expected 6.35 KM
        // depends on these two values.
        Utilities.getInstance(RuntimeEnvironment.getApplication()).saveStringPreferences("selected_latitude", "24.81");
        Utilities.getInstance(RuntimeEnvironment.getApplication()).saveStringPreferences("selected_longitude", "67.03");
        ConsultantDetailActivity a = open("2");
        assertEquals("Maple Route Consultants", text(a, R.id.tv_consultant_name));
        assertEquals("maple-route.example", text(a, R.id.tv_consultant_website));
        assertEquals("+92 21 3456 0002", text(a, R.id.tv_phone));
        assertEquals("6.35 KM", text(a, R.id.tv_distance));
        assertEquals("Friday", text(a, R.id.tv_weak_end));
        assertEquals("09:30 AM", text(a, R.id.tv_open_time));
        assertEquals("Within 1 day", text(a, R.id.tv_responsetimelabel));
        // The rating is compared with a tolerance of 0.5.
        assertEquals(4.0f, ((AppCompatRatingBar) a.findViewById(R.id.rating_bar)).getRating(), 0.5f);
        a.findViewById(R.id.tv_consultant_website).performClick();
        assertEquals("http://maple-route.example", shadowOf(a).getNextStartedActivity().getDataString());

        // Consultant 16 has an empty website, phone and response time, and each is shown as N/A.
        ConsultantDetailActivity empty = open("16");
        assertEquals("N/A", text(empty, R.id.tv_consultant_website));
        assertEquals("N/A", text(empty, R.id.tv_phone));
        assertEquals("N/A", text(empty, R.id.tv_responsetimelabel));
    }

    @Test
    public void msgNowAsksForANameFirstThenOpensTheChat() throws Exception {
        Account.signedIn(null);
        ConsultantDetailActivity a = open("3");
        a.findViewById(R.id.btn_msg_now).performClick();
        // With no first name on the account, a name made only of spaces is refused with a toast
        // and no chat starts.
        answerNamePrompt("   ");
        assertEquals("Name is required to start chat", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        a.findViewById(R.id.btn_msg_now).performClick();
        answerNamePrompt("Ana Maria Lopez");
        Wait.until(() -> "Profile has been updated".equals(ShadowToast.getTextOfLatestToast()));
        // The profile is read back from the userProfileJson preference after the update toast.
        JSONObject stored = new JSONObject(Utilities.getInstance(a).getStringPreferences("userProfileJson"));
        // The full name is split at its first space: the first word becomes the first name and the
        // rest the last name.
        assertEquals("Ana", stored.getString("firstName"));
        assertEquals("Maria Lopez", stored.getString("lastName"));

        a.findViewById(R.id.btn_msg_now).performClick();
        // With a name now stored, the tap opens the chat directly with the consultant's id and
        // name.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity4.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("consultant_id"));
        assertEquals("Southern Cross Education", chat.getStringExtra("consultant_name"));
    }

    @Test
    public void ratingAfterAChatPreloadsTheUsersRatingAndUpdatesTheBar() throws Exception {
        HostHttp.allowPatch();
        Account.signedIn("Sara");
        ConsultantDetailActivity a = open("16");
        a.findViewById(R.id.btn_msg_now).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        // A result whose is_write_messages extra is false shows no dialog.
        shadowOf(a).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("is_write_messages", false));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(a).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("is_write_messages", true));
        Dialog d = ShadowDialog.getLatestDialog();
        AppCompatRatingBar bar = d.findViewById(R.id.rating_bar);
        Wait.until(() -> bar.getRating() == 3.0f); // no rating yet: the floor of 3
        // A value below the floor reads back as 3, so 1.5 is not kept.
        bar.setRating(1.5f);
        assertEquals(3.0f, bar.getRating(), 0f);
        bar.setRating(5f);
        // Submitting 5 closes the dialog, and the detail screen's own bar then shows 5.
        d.findViewById(R.id.btn_rate).performClick();
        Wait.until(() -> !d.isShowing());
        assertEquals(5.0f, ((AppCompatRatingBar) a.findViewById(R.id.rating_bar)).getRating(), 0f);

        shadowOf(a).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("is_write_messages", true));
        // Another chat result opens a new dialog, whose bar is loaded with the 5 just given.
        Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(again == d);
        AppCompatRatingBar preload = again.findViewById(R.id.rating_bar);
        Wait.until(() -> preload.getRating() == 5.0f);
        assertTrue(again.isShowing());
    }
}
