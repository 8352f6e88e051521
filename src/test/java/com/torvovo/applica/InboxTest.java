/*
 * Robolectric tests of the inbox, opened through the side-menu view tagged "inbox" after
 * ChatTest.signIn. The first test waits for three campaigns and forces the screen to rebuild and
 * fetch again, which must not duplicate rows. It then opens one campaign in InboxDetailActivity,
 * where the badge count drops to zero, and deletes another, checking the server's list as well.
 * The second test leaves the inbox for the consultant tab while a failing campaign request is
 * still out, and waits for its reply flag.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.activities.InboxDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.fcm.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** The inbox lists the campaigns, opens one on its page (badge reset) and deletes one on the server. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /**
     * This reads a TextView's text from the row at the given position, using ChatTest.row to reach
     * the row view.
     */
    static String text(RecyclerView list, int position, int id) {
        return ((TextView) ChatTest.row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listOpenAndDelete() throws Exception {
        String token = ChatTest.signIn();
        ResideMenuActivity main = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        // The side-menu entry has no id here, so it is found by its "inbox" tag on the decor view.
        main.getWindow().getDecorView().findViewWithTag("inbox").performClick();
        Wait.until(() -> main.findViewById(R.id.list) != null);
        RecyclerView first = main.findViewById(R.id.list);
        Wait.until(() -> first.getAdapter().getItemCount() == 3);
        // the screen builds its view again (as on a return from the back stack) and fetches again: no message twice
        main.refreshFragment(main.getSupportFragmentManager().findFragmentById(R.id.container_body));
        // The refresh is committed at once; otherwise the views read below would still be those of
        // the old view.
        main.getSupportFragmentManager().executePendingTransactions();
        // A gone progress view means the second fetch has finished. The list is then looked up
        // anew, because the earlier reference belongs to the replaced view.
        Wait.until(() -> main.findViewById(R.id.rl_progressbar).getVisibility() == View.GONE);
        RecyclerView list = main.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Welcome aboard", text(list, 0, R.id.tv_title));
        assertEquals("Ask Consult", text(list, 0, R.id.tv_name));

        // The badge is preset to a non-zero value so that the reset to 0 on opening a campaign can
        // be observed.
        MyFirebaseMessagingService.badgeCount = 5;
        ChatTest.row(list, 1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the detail screen is built from that
        // same intent to check what it shows.
        InboxDetailActivity detail = Robolectric.buildActivity(InboxDetailActivity.class, open).setup().visible().get();
        assertEquals("Global Pathways Lahore", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("UK University Fair", detail.mToolbarTitle.getText().toString());
        assertEquals("https://admin.portal.example/pages/inbox/2", shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(0, MyFirebaseMessagingService.badgeCount);

        // Deleting the first row shrinks the list to two, and the former second row moves up to
        // position 0.
        ChatTest.row(list, 0).findViewById(R.id.iv_delete).performClick();
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("UK University Fair", text(list, 0, R.id.tv_title));
        // The server is asked directly, so the deletion must have reached it rather than only the
        // adapter.
        JSONObject left = Account.call("mobile/campaign/channel/in-app/messages", new JSONObject().put("access_token", token));
        assertEquals(2, left.getJSONObject("response").getJSONArray("data").length());
    }

    @Test
    public void aFailedReplyAfterTheUserLeftIsDropped() throws Exception {
        ChatTest.signIn();
        // FailingRoute.install returns the flag the test ends on. It is set once the campaign
        // request's reply has come back.
        AtomicBoolean replied = FailingRoute.install("/api/mobile/campaign/", "/gone/mobile/campaign/");
        ResideMenuActivity main = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        main.getWindow().getDecorView().findViewWithTag("inbox").performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The user switches to the consultant tab before the reply arrives. The test passes only
        // if that late reply is handled without an exception while the flag is awaited.
        main.openConsultantTab();
        main.getSupportFragmentManager().executePendingTransactions();
        Wait.until(replied::get);
    }
}
