/*
 * Drives the universities tab of ResideMenuActivity against the local backend. The study level
 * saved in preferences picks the rows, a filter result reloads them, and scrolling pages them in
 * while the network is switched off and on through the shadow ConnectivityManager. Two tests check
 * reply timing: a listing reply released after the user left the tab, and a first page arriving
 * between a search and its reply. The last test opens a university's detail, pages its consultants
 * and programs, and follows a row to the sign-in screen, the consultant detail or the chat. Each
 * test builds its own activity through universitiesTab.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.torvovo.applica.activities.ChatActivity4;
import com.torvovo.applica.activities.ConsultantDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.activities.UniversityDetailActivity;
import com.torvovo.applica.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The university list from the saved interests and the university detail (with the name prompt on its message action). */
@RunWith(RobolectricTestRunner.class)
public class UniversityTest {

    /**
     * Stores the level as a one-element JSON array, so studyLevel("3") saves [{"id":"3"}].
     */
    private static void studyLevel(String id) {
        Utilities.getInstance(RuntimeEnvironment.getApplication()).saveStringPreferences("selected_study_level", "[{\"id\":\"" + id + "\"}]");
    }

    /**
     * RecyclerView only binds holders for rows that are laid out, so the scroll comes first; the
     * holder stays null until Wait.until has idled the looper through layout.
     */
    private static String title(RecyclerView r, int position) {
        r.scrollToPosition(position);
        Wait.until(() -> r.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Scrolls down as a user would until the list holds count rows (the next page loads near the end). */
    private static void scrollUntil(RecyclerView r, int count) {
        // Each round scrolls 3000 px further and stops once the adapter holds exactly count rows;
        // if paging never lands on that count, Wait.until fails after 20 s.
        Wait.until(() -> {
            r.scrollBy(0, 3000);
            return r.getAdapter().getItemCount() == count;
        });
    }

    private static ResideMenuActivity universitiesTab() {
        // setup() runs create, start and resume; visible() attaches the window so views are
        // measured and laid out, which the list needs before it creates rows.
        ResideMenuActivity a = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        return a;
    }

    @Test
    public void listFollowsTheSavedInterestsAndPagesOnScroll() {
        // Saved before the activity is built, so the first load already uses this level.
        studyLevel("1");
        ResideMenuActivity a = universitiesTab();
        RecyclerView r = a.universityFragment.getView().findViewById(R.id.recycler_view);
        ConsultantListTest.waitRows(r, "Arizona State University", "Monash University", "University of Malaya", "University of Manchester");

        studyLevel("3");
        a.findViewById(R.id.iv_filter).performClick();
        // Feeding RESULT_OK back for the started filter screen delivers the activity result
        // without running that screen, so the list reloads with level 3.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // scrolled to the end while offline, the list asks for page 2 again once back online
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later; a null active network makes the device
        // look offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Ten rows is one full page; waiting for it makes the next scroll reach the list end, so
        // the page-2 request is made while offline.
        Wait.until(() -> r.getAdapter().getItemCount() == 10);
        r.scrollBy(0, 3000);
        assertEquals("Please make sure your device is connected with internet.", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        r.scrollBy(0, -3000);
        // Scrolling up and then down again reaches the end once more with the network back, and 15
        // rows means page 2 added five to the first ten.
        scrollUntil(r, 15);
        assertEquals("Arizona State University", title(r, 0));
        assertEquals("University of Toronto", title(r, 14));
        assertEquals(View.GONE, a.universityFragment.getView().findViewById(R.id.tv_empty_list_msg).getVisibility());

        // an offline search empties the shown list at once
        shadowOf(cm).setActiveNetworkInfo(null);
        a.searchView.setQuery("toronto", true);
        // getChildCount counts laid-out row views, so zero means the emptied adapter has been laid
        // out.
        Wait.until(() -> r.getChildCount() == 0);
    }

    @Test
    public void listReplyFailingAfterTheUserLeftIsIgnored() throws Exception {
        SlowNet net = new SlowNet("/university/listing", true);
        ResideMenuActivity a = universitiesTab();
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        // Applies the tab switch at once, so the university fragment is already gone when the held
        // reply is released; the test passes if the release throws nothing.
        a.getSupportFragmentManager().executePendingTransactions();
        net.release();
    }

    @Test
    public void searchWhileTheFirstPageIsOnItsWayShowsTheSearchReply() throws Exception {
        // the first page's reply comes back after the search was sent, and before the search's reply
        SlowNet.firstPageUntilNextRequest("/university/listing");
        ResideMenuActivity a = universitiesTab();
        a.searchView.setQuery("lund", true);
        // Only the search's row may be shown, so a first page landing after the search must not
        // replace it.
        ConsultantListTest.waitRows(a.universityFragment.getView().findViewById(R.id.recycler_view), "Lund University");
    }

    @Test
    public void detailShowsConsultantsAndProgramsPagedAndOpensDetailOrChat() throws Exception {
        ResideMenuActivity a = universitiesTab();
        RecyclerView list = a.universityFragment.getView().findViewById(R.id.recycler_view);
        // Waits for the first listing before searching, so the search does not race the first page
        // as in the test above.
        Wait.until(() -> list.getChildCount() > 0);
        a.searchView.setQuery("lund", true);
        ConsultantListTest.waitRows(list, "Lund University");
        list.getChildAt(0).performClick();
        // Robolectric records started activities without launching them, so the detail screen is
        // built here from the recorded intent.
        UniversityDetailActivity u = Robolectric.buildActivity(UniversityDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().visible().get();
        assertEquals("Lund University", ((TextView) u.findViewById(R.id.tv_university_name)).getText().toString());
        assertEquals("www.lunduniversity.lu.se", ((TextView) u.findViewById(R.id.tv_university_website)).getText().toString());
        assertEquals(View.GONE, u.findViewById(R.id.tv_empty_detail).getVisibility());

        RecyclerView r = u.findViewById(R.id.recycler_view);
        scrollUntil(r, 11); // 10 a page: Ask Consult and Lund's ten consultants
        assertEquals("Ask Consult", title(r, 0));
        r.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Before any sign-in, the Ask Consult row leads to SignInActivity.
        assertEquals(SignInActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());

        Account.signedIn(null);
        // Position 10 is the last consultant row; its title is kept to compare with the chat
        // intent's consultant_name.
        String last = title(r, 10);
        View row = r.findViewHolderForAdapterPosition(10).itemView;
        row.performClick();
        Intent detail = shadowOf(u).getNextStartedActivity();
        assertEquals(ConsultantDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("16", detail.getStringExtra("consultant_id"));
        row.findViewById(R.id.btn_msg).performClick();
        // The first message tap asks for a name; after the profile update toast, a second tap on
        // the same button opens the chat.
        ConsultantDetailTest.answerNamePrompt("Omar");
        Wait.until(() -> "Profile has been updated".equals(ShadowToast.getTextOfLatestToast()));
        row.findViewById(R.id.btn_msg).performClick();
        Intent chat = shadowOf(u).getNextStartedActivity();
        assertEquals(ChatActivity4.class.getName(), chat.getComponent().getClassName());
        assertEquals(last, chat.getStringExtra("consultant_name"));

        // Switches the same list to the programs, paged as well; 12 is the full count the
        // scrolling must reach.
        u.findViewById(R.id.btn_programs).performClick();
        scrollUntil(r, 12);
        assertEquals("Accounting and Finance", title(r, 0));
        assertEquals("Psychology", title(r, 11));
    }
}
