/*
 * Drives the My Aplica screen under Robolectric. Messages posted through ChatTest for consultants
 * "1" and "2" must appear as chat rows with unread counts. A poll started from the fragment's
 * timer must update a count in place and append a new row. Tapping a row opens ChatActivity4, and
 * the OK result it returns hides that row's count. The second test sends the active-connections
 * request to a failing path and switches tabs before the reply, so the late failure reaches a
 * screen the user has already left.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.activities.ChatActivity4;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.fragments.MyAplicaFragment;
import com.torvovo.applica.services.ChatPollingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

/** My Aplica lists active chats with unread counts, polls for new ones, opens a chat and clears its count. */
@RunWith(RobolectricTestRunner.class)
public class MyAplicaTest {

    /**
     * Unread badge of the first row; callers wait for the adapter to hold at least one chat first,
     * because row 0 must already exist.
     */
    static TextView count(RecyclerView list) {
        return (TextView) ChatTest.row(list, 0).findViewById(R.id.tv_count);
    }

    @Test
    public void activeChatsCountsPollingAndOpening() throws Exception {
        // The token from sign-in authorises the consultant messages posted next.
        String token = ChatTest.signIn();
        // Two messages from consultant 1 arrive before the screen opens, so the first row's badge
        // must read "2".
        ChatTest.consultantSays(token, "1", "Hello from Global Pathways");
        ChatTest.consultantSays(token, "1", "Are your documents ready?");
        // setup() runs create, start and resume, and visible() attaches the window, so the tagged
        // side-menu item below can be found in the decor view.
        ActivityController<ResideMenuActivity> controller = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible();
        ResideMenuActivity main = controller.get();
        // The side-menu item is looked up by a tag equal to its localized label.
        main.getWindow().getDecorView().findViewWithTag(main.getString(R.string.nav_item_my_aplica)).performClick();
        // The fragment and its list are created after the click, so the test waits for the view to
        // exist before it waits for the adapter to hold the one chat.
        Wait.until(() -> main.findViewById(R.id.list) != null);
        RecyclerView list = main.findViewById(R.id.list);
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Global Pathways Lahore", ((TextView) ChatTest.row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2", count(list).getText().toString());

        // the next poll (the fragment's timer) brings the new count in place and appends a new chat
        ChatTest.consultantSays(token, "1", "I can call you tomorrow.");
        ChatTest.consultantSays(token, "2", "Maple Route here, how can we help?");
        // startTimer runs the fragment's poll now instead of on its schedule: row 0 goes from 2 to
        // 3 unread in place, and consultant 2 is appended as row 1.
        MyAplicaFragment fragment = (MyAplicaFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        fragment.startTimer();
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("3", count(list).getText().toString());
        assertEquals("Maple Route Consultants", ((TextView) ChatTest.row(list, 1).findViewById(R.id.tv_name)).getText().toString());

        // Kept so the polling service's timer can be stopped when the test ends.
        ChatPollingService service = ChatTest.pollingService();
        ChatTest.row(list, 0).performClick();
        // The row click starts the chat, and its intent carries the consultant id of row 0.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("consultant_id"));
        // The main screen is paused and stopped while the chat is in front, then resumed after the
        // result is handed back.
        controller.pause().stop();
        ChatActivity4 chat = Robolectric.buildActivity(ChatActivity4.class, open).setup().visible().get();
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // Consultant 1 sent three messages in all, so the chat shows three items.
        Wait.until(() -> messages.getAdapter().getItemCount() == 3);
        // Back sets RESULT_OK. Robolectric does not pass results between separately built
        // activities, so the test delivers the result to the main screen itself.
        chat.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        controller.start().resume();
        // After the result and the resume, row 0's badge is hidden.
        Wait.until(() -> count(list).getVisibility() == View.GONE);
        // Both timers are stopped so that no polling outlives the test.
        fragment.stopTimer();
        service.stopTimer();
    }

    @Test
    public void aFailedReplyAfterTheUserLeftIsDropped() throws Exception {
        ChatTest.signIn();
        // The active-connections path is routed to a failing path; the returned flag is what the
        // test finally waits on.
        AtomicBoolean replied = FailingRoute.install("/api/mobile/chat/connection/active", "/gone/mobile/chat/connection/active");
        ResideMenuActivity main = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        main.getWindow().getDecorView().findViewWithTag(main.getString(R.string.nav_item_my_aplica)).performClick();
        // executePendingTransactions shows the My Aplica fragment at once, so the switch to the
        // consultant tab replaces it before its request is answered.
        main.getSupportFragmentManager().executePendingTransactions();
        main.openConsultantTab();
        main.getSupportFragmentManager().executePendingTransactions();
        // The failing reply comes back after the user has moved to the consultant tab; an
        // exception while handling it would fail the test.
        Wait.until(replied::get);
    }
}
