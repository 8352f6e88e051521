/*
 * Drives SetPreferencesActivity through its four pages (countries, study levels, universities and
 * programs) and checks what it stores through Utilities and which screen it opens next.
 * Onboarding.page waits for the pager to reach a page and returns that page's view.
 * tickFirstAndPress taps row 0 there and presses the given button. Other tests use SlowNet, built
 * with a URL fragment and a flag, to hold matching requests until release, take the device offline
 * or make a request fail. They check that search replies, offline paging and late failures after
 * leaving reach only the list they belong to.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SelectedCountriesPreferenceActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;
import com.torvovo.applica.activities.SplashActivity;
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

import java.util.HashSet;

/** The first-run onboarding saves the four interest lists and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Reads back the preferences that the onboarding writes.
     */
    private final Utilities prefs = Utilities.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void onboardingSavesInterestsAndOpensMainScreen() {
        SetPreferencesActivity a = Robolectric.buildActivity(SetPreferencesActivity.class).setup().visible().get();
        View countries = Onboarding.page(a, 0);
        RecyclerView list = countries.findViewById(R.id.recycler_view);
        Wait.until(() -> list.getChildCount() > 0);
        // Next with nothing ticked is refused with a toast, and the pager stays on page 0.
        countries.findViewById(R.id.btn_next).performClick();
        assertEquals("Please select at least one country to continue", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.viewPager.getCurrentItem());

        // Onboarding.complete ticks row 0 on every page, so each stored list starts with the first
        // entry of its listing.
        assertEquals(ResideMenuActivity.class, Onboarding.complete(a).getClass());
        Country country = prefs.getListPreferences("selected_countries", Country.class).get(0);
        StudyLevel level = prefs.getListPreferences("selected_study_level", StudyLevel.class).get(0);
        University university = prefs.getListPreferences("selected_universities", University.class).get(0);
        assertEquals("Australia", country.getName());
        assertEquals("Foundation", level.getTitle());
        assertEquals("Monash University", university.getName());
        // The first university offered is in the country picked on page 0.
        assertEquals(country, university.getCountry());
        assertEquals(1, prefs.getListPreferences("selected_programs", Program.class).size());
        // The flag is stored as the string "true" and read back with getStringPreferences.
        assertEquals("true", prefs.getStringPreferences("isInterestSelected"));

        // Once the interests are saved, a fresh splash launch goes straight to ResideMenuActivity.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Wait.until(() -> splash.get().isFinishing());
        assertEquals(ResideMenuActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * findViewHolderForAdapterPosition(0) is null until the list has laid out a row, so the helper
     * waits for children before it clicks.
     */
    private static void tickFirstAndPress(View page, int button) {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        Wait.until(() -> list.getChildCount() > 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        page.findViewById(button).performClick();
    }

    /** Submits the query, or closes the search when it is empty, and scrolls before the reply: the old rows go at once. */
    private static void searchAndScroll(View page, String query) {
        SearchView search = page.findViewById(R.id.search_view);
        // setQuery submits only a non-empty query. An empty query is just set, and
        // setIconified(true) closes the search, which brings the full list back.
        search.setQuery(query, !query.isEmpty());
        if (query.isEmpty()) search.setIconified(true);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        list.scrollBy(list.getWidth(), 0);
        // The scroll would ask for a further page if rows were still shown; zero children right
        // after it means the list was emptied as soon as the query went out.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void searchAndCloseOnEachPageEmptyTheListBeforeTheReply() {
        SetPreferencesActivity a = Robolectric.buildActivity(SetPreferencesActivity.class).setup().visible().get();
        String[] queries = {"Ger", "Dip", "Monash", "Data"};
        // Full row count of each page, in page order; for example page 0 has 15 countries. Each
        // query leaves one row, and closing the search restores the count.
        int[] all = {15, 6, 1, 12};
        // Buttons for pages 0 to 2 only; the loop presses nothing on page 3, which would finish
        // the onboarding.
        int[] next = {R.id.btn_next, R.id.btn_done, R.id.btn_next};
        for (int page = 0; page < 4; page++) {
            View view = Onboarding.page(a, page);
            RecyclerView.Adapter<?> rows = ((RecyclerView) view.findViewById(R.id.recycler_view)).getAdapter();
            int count = all[page];
            Wait.until(() -> rows.getItemCount() == count);
            searchAndScroll(view, queries[page]);
            Wait.until(() -> rows.getItemCount() == 1);
            searchAndScroll(view, "");
            Wait.until(() -> rows.getItemCount() == count);
            if (page < 3) tickFirstAndPress(view, next[page]);
        }
    }

    /** A search sent while the study levels' first page is still on its way shows only its own rows. */
    @Test
    public void aSearchSentWhileThePageLoadsShowsOnlyItsRows() throws Exception {
        SetPreferencesActivity a = Robolectric.buildActivity(SetPreferencesActivity.class).setup().visible().get();
        // Set up for the "search=Dip" request before the search is sent.
        SlowNet net = new SlowNet("search=Dip", false);
        tickFirstAndPress(Onboarding.page(a, 0), R.id.btn_next);
        View levels = ((Fragment) a.mAdapter.instantiateItem(a.viewPager, 1)).getView();
        ((SearchView) levels.findViewById(R.id.search_view)).setQuery("Dip", true);
        // The page's own first request, with an empty search, is let to finish first. The search
        // reply is released only after it, so a late full page must not mix into the results.
        net.awaitEnd("search=&");
        net.release();
        // Only "Diploma" remains after the filtered reply.
        assertEquals("Diploma", a.mStudyLevelList.get(0).getTitle());
        assertEquals(1, a.mStudyLevelList.size());
    }

    /** The countries' second page, asked for by a scroll while offline, is asked for again once back online. */
    @Test
    public void aPageAskedForOfflineComesOnceOnline() throws Exception {
        // The fragment matches the request for the second page of countries.
        SlowNet net = new SlowNet("current_page=1&", false);
        SetPreferencesActivity a = Robolectric.buildActivity(SetPreferencesActivity.class).setup().visible().get();
        // Offline before the first scroll, so the request for the second page fails with the
        // connectivity toast.
        net.online(false);
        net.release();
        RecyclerView list = Onboarding.page(a, 0).findViewById(R.id.recycler_view);
        Wait.until(() -> list.getChildCount() > 0);
        list.scrollBy(list.getWidth(), 0);
        assertEquals("Please make sure your device is connected with internet.", ShadowToast.getTextOfLatestToast());
        net.online(true);
        // Scrolling back and forth asks again for the end-of-list load on every poll, until the
        // second page is in and the list holds all 15 countries.
        Wait.until(() -> {
            list.scrollBy(-list.getWidth(), 0);
            list.scrollBy(list.getWidth(), 0);
            return a.mCountryList.size() == 15;
        });
    }

    /** The user leaves the onboarding while the university (then the program) list loads, and that request fails. */
    @Test
    public void leavingWhileAListLoadsIgnoresItsLateFailure() throws Exception {
        // For last = 1, page 0 is passed and study levels' Done sends university/listing. For last
        // = 2, pages 0 and 1 are passed and universities' Next sends program/listing.
        String[] lists = {"university/listing", "program/listing"};
        int[] next = {R.id.btn_next, R.id.btn_done, R.id.btn_next};
        for (int last = 1; last <= 2; last++) {
            ActivityController<SetPreferencesActivity> onboarding = Robolectric.buildActivity(SetPreferencesActivity.class).setup().visible();
            for (int page = 0; page < last; page++) tickFirstAndPress(Onboarding.page(onboarding.get(), page), next[page]);
            View view = Onboarding.page(onboarding.get(), last);
            // Created before the button press that sends the matching request; the true flag makes
            // that request fail once released.
            SlowNet net = new SlowNet(lists[last - 1], true);
            tickFirstAndPress(view, next[last]);
            // The activity is destroyed before release, so the failure arrives after the user
            // left; any exception from it fails the test.
            onboarding.pause().stop().destroy();
            net.release();
        }
    }

    @Test
    public void backButtonsStepBackAndSeeAllShowsTheTicks() {
        SetPreferencesActivity a = Robolectric.buildActivity(SetPreferencesActivity.class).setup().visible().get();
        View countries = Onboarding.page(a, 0);
        tickFirstAndPress(countries, R.id.btn_next);
        tickFirstAndPress(Onboarding.page(a, 1), R.id.btn_done);
        tickFirstAndPress(Onboarding.page(a, 2), R.id.btn_next);
        View programs = Onboarding.page(a, 3);
        // Programs must finish loading first, so the back press below has a filled list to clear.
        Wait.until(() -> a.mProgramList.size() > 0);
        programs.findViewById(R.id.iv_back).performClick();

        View universities = Onboarding.page(a, 2);
        RecyclerView list = universities.findViewById(R.id.recycler_view);
        // Back from programs keeps the one chosen university ticked and empties the program list.
        Wait.until(() -> a.mUniversityList.size() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_tick).getVisibility());
        assertEquals(0, a.mProgramList.size());
        // Back from universities drops the university picks.
        universities.findViewById(R.id.iv_back).performClick();
        assertEquals(0, a.mSelectedUniversityList.size());

        Onboarding.page(a, 1).findViewById(R.id.iv_back).performClick();
        Onboarding.page(a, 0);
        assertEquals(0, a.mSelectedStudyLevelList.size());
        // Returning to countries must not append its list again: the set and the list have the
        // same size only when no country appears twice.
        assertEquals(new HashSet<>(a.mCountryList).size(), a.mCountryList.size());
        // The country pick survives all three back presses.
        assertEquals(1, a.mSelectedCountryList.size());

        countries = Onboarding.page(a, 0);
        // See all opens SelectedCountriesPreferenceActivity with the picks, and its single row
        // shows the tick.
        countries.findViewById(R.id.seeAllSelected).performClick();
        Intent seeAll = shadowOf(a).getNextStartedActivity();
        RecyclerView selected = Robolectric.buildActivity(SelectedCountriesPreferenceActivity.class, seeAll).setup().visible().get().findViewById(R.id.recycler_view);
        Wait.until(() -> selected.getChildCount() == 1);
        assertEquals(View.VISIBLE, selected.getChildAt(0).findViewById(R.id.iv_tick).getVisibility());
    }
}
