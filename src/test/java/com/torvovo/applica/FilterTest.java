/*
 * Exercises the filter hub (FilterActivity), its four pickers and the consultant country filter
 * against the app's request queue. Helpers read RecyclerView rows by scrolling each position into
 * place and collecting its visible TextView texts. They tap a row by the name it shows, and open
 * whatever activity the last click started by loading the class named in the started Intent.
 * Results are checked through the list preferences the pickers save. Hooks installed through
 * SlowNet hold particular requests back to force the order in which replies arrive. main() goes
 * through Onboarding from SetPreferencesActivity so that a test starts on the main screen.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.google.android.material.tabs.TabLayout;
import com.torvovo.applica.activities.FilterActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SelectCountryActivity;
import com.torvovo.applica.activities.SelectProgramActivity;
import com.torvovo.applica.activities.SelectStudyLevelActivity;
import com.torvovo.applica.activities.SelectUniversityActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Filter hub and pickers, the consultant country filter, and the picker rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    /**
     * Reads the same preferences the pickers write; getListPreferences parses a saved key into a
     * list of the given model class.
     */
    private final Utilities prefs = Utilities.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Depth-first collection in child order. Only each view's own visibility is checked, so a
     * visible TextView inside a hidden parent is still collected; index 0 is the first such text
     * in the row.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The first text of each row of a list, laid out one by one. */
    private static String rows(RecyclerView list) {
        // Lays out every adapter position in turn instead of reading attached children, so rows
        // beyond the screen are included. The result is List.toString, for example "[University of
        // British Columbia, University of Toronto]".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(row(list, i).get(0));
        return out.toString();
    }

    private static List<String> row(RecyclerView list, int i) {
        // Scrolling and then idling the main looper lays out position i. Without the idle,
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return texts(list.findViewHolderForAdapterPosition(i).itemView, new ArrayList<>());
    }

    private static void await(CountDownLatch latch) {
        try {
            // The return value of await is ignored: after at most 20 seconds the held request goes
            // on anyway, and only an interruption fails the test.
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Plays a slow network under the app's request queue: the consultant list's second country page stays in flight
     * until the picker asks for its first page, and the picker's reply comes after that second page is handled.
     */
    private static void slowSecondCountryPage() throws ReflectiveOperationException {
        // pickerAsked opens when the picker's first page is requested, and listHandled opens once
        // the list's second page has finished. Each held request waits on the other's step, which
        // forces the order described above.
        CountDownLatch pickerAsked = new CountDownLatch(1), listHandled = new CountDownLatch(1);
        String listPage2 = "https://api.consult-service.example/api/mobile/country/listing?current_page=2&";
        String pickerPage1 = "https://api.backend.example/api/mobile/country/listing?current_page=1&";
        RequestQueue queue = SlowNet.use(new HurlStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
                // A match is made on the URL prefix, so any query text after the page parameter
                // does not matter.
                if (request.getUrl().startsWith(listPage2)) await(pickerAsked);
                // The picker's request first releases the list's second page, then waits until
                // that page has finished before it is sent.
                if (request.getUrl().startsWith(pickerPage1)) {
                    pickerAsked.countDown();
                    await(listHandled);
                }
                return super.executeRequest(request, headers);
            }
        });
        queue.addRequestEventListener((request, event) -> {
            // REQUEST_FINISHED is reported when the queue is done with the request, whether it was
            // delivered or cancelled.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().startsWith(listPage2)) listHandled.countDown();
        });
    }

    /** Submits a search in a picker and returns its list. */
    private static RecyclerView search(Activity picker, String q) {
        SearchView search = picker.findViewById(R.id.search_view);
        // The search button expands the SearchView first; setQuery with submit true then sends the
        // query.
        search.findViewById(R.id.search_button).performClick();
        search.setQuery(q, true);
        return list(picker);
    }

    /** Scrolls through the rows (later pages load as it goes) until one shows the name, then taps it. */
    private static void tap(RecyclerView list, String name) {
        // A one-element array lets the lambda record the found position.
        int[] at = {-1};
        Wait.until(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Each pass scans every loaded position for the name in any visible text of the
                // row. If no row shows it, the list is scrolled by its full size so later pages
                // load, and the next pass scans again.
                if (row(list, i).contains(name)) {
                    at[0] = i;
                    return true;
                }
            }
            list.scrollBy(list.getWidth(), list.getHeight());
            return false;
        });
        // The matching row was the last one row() scrolled to, so its view holder is still laid
        // out.
        list.findViewHolderForAdapterPosition(at[0]).itemView.performClick();
    }

    /** Opens the activity the last click started and returns it with its list. */
    private static Activity open(Activity from) {
        // getNextStartedActivity removes the Intent, so each started activity can be opened only
        // once. Tests that also need the Intent for receiveResult peek at it first.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Built with the started Intent so the extras set by the caller reach the new
            // activity.
            return Robolectric.buildActivity(c, next).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    private static Activity main() {
        return Onboarding.complete(Robolectric.buildActivity(SetPreferencesActivity.class).setup().visible().get());
    }

    @Test
    public void universitiesTabFilterSavesPicksAndReloadsTheList() {
        ResideMenuActivity main = (ResideMenuActivity) main();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The fragment is created when the tab is selected, so its view can be null at first.
        Wait.until(() -> main.universityFragment != null && main.universityFragment.getView() != null);
        main.findViewById(R.id.iv_filter).performClick();
        Intent hubIntent = shadowOf(main).peekNextStartedActivity();
        Activity hub = open(main);
        // Opened from the universities tab, the hub starts with the university row hidden.
        assertEquals(View.GONE, hub.findViewById(R.id.rl_select_university).getVisibility());

        hub.findViewById(R.id.rl_select_study_level).performClick();
        Activity levels = open(hub);
        tap(list(levels), "Undergraduate");
        levels.findViewById(R.id.btn_done).performClick();
        // The tapped level is added to the one already saved, giving two, and the single saved
        // university is kept.
        assertEquals(2, prefs.getListPreferences("selected_study_level", StudyLevel.class).size());
        assertEquals(1, prefs.getListPreferences("selected_universities", University.class).size());

        hub.findViewById(R.id.rl_select_country).performClick();
        Activity countries = open(hub);
        // After tapping two countries, the first one saved is Canada, and choosing countries
        // empties the saved universities.
        tap(list(countries), "Australia");
        tap(list(countries), "Canada");
        countries.findViewById(R.id.btn_done).performClick();
        assertEquals("Canada", prefs.getListPreferences("selected_countries", Country.class).get(0).getName());
        assertEquals(0, prefs.getListPreferences("selected_universities", University.class).size());

        hub.findViewById(R.id.rl_select_study_area).performClick();
        Activity programs = open(hub);
        tap(list(programs), "Accounting and Finance");
        programs.findViewById(R.id.btn_done).performClick();
        // After this tap and Done, no program is saved.
        assertEquals(0, prefs.getListPreferences("selected_programs", Program.class).size());

        hub.findViewById(R.id.btn_done).performClick();
        // The hub's result is forwarded by hand; the reload then lists the universities for the
        // saved choices, in the order the server gives.
        shadowOf(main).receiveResult(hubIntent, Activity.RESULT_OK, new Intent());
        RecyclerView universities = main.universityFragment.getView().findViewById(R.id.recycler_view);
        Wait.until(() -> universities.getAdapter().getItemCount() == 2);
        assertEquals("[University of British Columbia, University of Toronto]", rows(universities));
    }

    /**
     * Names of the saved consultant country filters, for example "[Canada]".
     */
    private String filterCountries() {
        List<String> names = new ArrayList<>();
        for (Country c : prefs.getListPreferences("selected_countries_filters", Country.class)) names.add(c.getName());
        return names.toString();
    }

    @Test
    public void consultantCountryFilterReloadsTheConsultants() throws Exception {
        // Installed before the main screen is built so that the consultant list's own country
        // paging goes through the held requests.
        slowSecondCountryPage();
        ResideMenuActivity main = (ResideMenuActivity) main();
        Wait.until(() -> main.consultantFragment != null && main.consultantFragment.getView() != null);
        View fragment = main.consultantFragment.getView();
        RecyclerView consultants = fragment.findViewById(R.id.recycler_view);
        TextView country = fragment.findViewById(R.id.txt_country);

        // opened while the list's own country fetch is on its second page, the picker still gets every country
        main.findViewById(R.id.iv_filter).performClick();
        Intent pick = shadowOf(main).peekNextStartedActivity();
        Activity picker = open(main);
        assertEquals(SelectCountryActivity.class, picker.getClass());
        RecyclerView all = list(picker);
        // Each pass scrolls down to pull further pages. The count must reach all 15 countries even
        // though the list's second page was held back while the picker loaded.
        Wait.until(() -> {
            all.scrollBy(0, all.getHeight());
            return all.getAdapter().getItemCount() == 15;
        });
        // The picker also shows a location-unavailable toast.
        Wait.until(() -> "Your location is not available, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        tap(all, "Canada");
        // In the consultant picker a single tap saves the choice and finishes the screen, with no
        // Done step.
        assertTrue(picker.isFinishing());
        assertEquals("[Canada]", filterCountries());
        // The picker's own result Intent is forwarded, unlike the hub results elsewhere, which are
        // forwarded with an empty Intent.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Wait.until(() -> country.getText().toString().equals("Canada") && rows(consultants).contains("Maple Route Consultants"));
        // Consultants from the earlier country are gone after the reload.
        assertTrue(!rows(consultants).contains("Global Pathways Lahore"));

        // The change-country link in the fragment opens the same picker.
        fragment.findViewById(R.id.lv_change_country).performClick();
        pick = shadowOf(main).peekNextStartedActivity();
        picker = open(main);
        tap(list(picker), "Pakistan");
        assertEquals("[Pakistan]", filterCountries());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Wait.until(() -> country.getText().toString().equals("Pakistan") && rows(consultants).contains("Caribbean and Asia Study Hub"));
        assertTrue(!rows(consultants).contains("Maple Route Consultants"));
    }

    @Test
    public void searchSentWhileTheFirstPageIsInFlightShowsOnlyItsResults() throws Exception {
        // the first page's late reply is dropped, so it neither joins the results nor takes the search's reply away
        SlowNet.firstPageUntilNextRequest("mobile/country/listing");
        // The first page's request is held until the search request is made; only the three
        // matches for "land" may remain.
        RecyclerView countries = search(Robolectric.buildActivity(SelectCountryActivity.class).setup().visible().get(), "land");
        Wait.until(() -> countries.getAdapter().getItemCount() == 3);
        SlowNet.firstPageUntilNextRequest("mobile/study/level/listing");
        RecyclerView levels = search(Robolectric.buildActivity(SelectStudyLevelActivity.class).setup().visible().get(), "graduate");
        Wait.until(() -> levels.getAdapter().getItemCount() == 2);
        // Rows keep the order in which the server returned them.
        assertEquals("[Undergraduate, Postgraduate]", rows(levels));
        SlowNet.firstPageUntilNextRequest("mobile/program/listing");
        RecyclerView programs = search(Robolectric.buildActivity(SelectProgramActivity.class).setup().visible().get(), "Science");
        Wait.until(() -> programs.getAdapter().getItemCount() == 2);
        SlowNet.firstPageUntilNextRequest("mobile/university/listing");
        RecyclerView universities = search(Robolectric.buildActivity(SelectUniversityActivity.class).setup().visible().get(), "Toronto");
        Wait.until(() -> universities.getAdapter().getItemCount() == 1);
    }

    @Test
    public void offlinePickersSkipNoPageAndEmptyTheirListOnASearch() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // scrolled while offline, the countries ask for their second page once back online
        ActivityController<SelectCountryActivity> picker = Robolectric.buildActivity(SelectCountryActivity.class).create();
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView countries = list(picker.start().postCreate(null).resume().visible().get());
        Wait.until(() -> countries.getAdapter().getItemCount() == 10);
        countries.scrollBy(countries.getWidth(), 0);
        assertEquals("Please make sure your device is connected with internet.", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, each pass scrolls back and forth to re-run the end-of-list check. The count
        // can only reach 15 if the offline attempt did not count page 2 as fetched.
        Wait.until(() -> {
            countries.scrollBy(-countries.getWidth(), 0);
            countries.scrollBy(countries.getWidth(), 0);
            return countries.getAdapter().getItemCount() == 15;
        });

        // a search offline empties each picker's list, and a scroll then lays it out without stale rows
        for (Class<? extends Activity> c : Arrays.asList(SelectCountryActivity.class, SelectStudyLevelActivity.class,
                SelectProgramActivity.class, SelectUniversityActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().visible().get();
            // The list must hold rows first, so the offline search is seen to empty a filled list.
            Wait.until(() -> list(a).getChildCount() > 0);
            shadowOf(cm).setActiveNetworkInfo(null);
            RecyclerView list = search(a, "a");
            list.scrollBy(list.getWidth(), 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The message names the picker whose list kept rows.
            assertEquals(c.getSimpleName(), 0, list.getChildCount());
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void pickerRulesMinimumPagingPruningAndLevelRemoval() {
        // The hub is built directly, with no main screen behind it.
        Activity hub = Robolectric.buildActivity(FilterActivity.class).setup().visible().get();
        hub.findViewById(R.id.rl_select_country).performClick();
        Activity countries = open(hub);
        RecyclerView list = list(countries);
        Wait.until(() -> list.getAdapter().getItemCount() == 15);
        // The last row is scrolled into view and 1.5 real seconds are allowed to pass. The count
        // stays at 15, so no page is requested past the end.
        list.scrollToPosition(14);
        long settle = System.currentTimeMillis() + 1500;
        Wait.until(() -> System.currentTimeMillis() > settle);
        assertEquals(15, list.getAdapter().getItemCount());
        countries.findViewById(R.id.btn_done).performClick();
        // Done with nothing chosen shows a toast and keeps the picker open.
        assertEquals("Please select at least one country to continue", ShadowToast.getTextOfLatestToast());
        assertTrue(!countries.isFinishing());
        SearchView search = countries.findViewById(R.id.search_view);
        search.findViewById(R.id.search_button).performClick();
        search.setQuery("land", true);
        Wait.until(() -> list.getAdapter().getItemCount() == 3);
        // A choice made inside the filtered list is kept once the search is closed.
        tap(list, "Ireland");
        // the close button first empties the field, then closes the search and brings the whole list back
        search.findViewById(R.id.search_close_btn).performClick();
        search.findViewById(R.id.search_close_btn).performClick();
        Wait.until(() -> list.getAdapter().getItemCount() == 15);
        countries.findViewById(R.id.btn_done).performClick();
        assertTrue(countries.isFinishing());
        // Choosing a country here leaves no saved university.
        assertEquals(0, prefs.getListPreferences("selected_universities", University.class).size());

        hub.findViewById(R.id.rl_select_university).performClick();
        Activity universities = open(hub);
        Wait.until(() -> list(universities).getAdapter().getItemCount() > 0);
        // The university picker lists only the one university offered for the saved country.
        assertEquals("[University College Dublin]", rows(list(universities)));
        tap(list(universities), "University College Dublin");
        universities.findViewById(R.id.btn_done).performClick();

        hub.findViewById(R.id.rl_select_country).performClick();
        countries = open(hub);
        tap(list(countries), "Canada");
        countries.findViewById(R.id.btn_done).performClick();
        // This second country change keeps the one saved university, unlike the first choice,
        // which emptied the list.
        assertEquals(1, prefs.getListPreferences("selected_universities", University.class).size());

        hub.findViewById(R.id.rl_select_study_level).performClick();
        Activity levels = open(hub);
        // Tapping Diploma once keeps the saved university. Tapping it again in a new picker leaves
        // no saved level, and the university is removed with it.
        tap(list(levels), "Diploma");
        levels.findViewById(R.id.btn_done).performClick();
        assertEquals(1, prefs.getListPreferences("selected_universities", University.class).size());
        hub.findViewById(R.id.rl_select_study_level).performClick();
        levels = open(hub);
        tap(list(levels), "Diploma");
        levels.findViewById(R.id.btn_done).performClick();
        assertEquals(0, prefs.getListPreferences("selected_study_level", StudyLevel.class).size());
        assertEquals(0, prefs.getListPreferences("selected_universities", University.class).size());
    }
}
