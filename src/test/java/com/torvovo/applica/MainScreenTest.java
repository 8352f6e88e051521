/*
 * A Robolectric test runs the splash and then ResideMenuActivity without signing in. It checks
 * that Explore opens first with two tabs. It collects the side-menu items by walking the window's
 * view tree, checks their labels in order, and clicks some of them. Finally it steps through the
 * bottom navigation, expecting the fragment class for each item, with the account item and the
 * inbox leading to SignInActivity.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.special.ResideMenu.ResideMenuItem;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SignInActivity;
import com.torvovo.applica.activities.SplashActivity;
import com.torvovo.applica.fragments.CmsListFragment;
import com.torvovo.applica.fragments.ConsultantFragment;
import com.torvovo.applica.fragments.EventsFragment;
import com.torvovo.applica.fragments.ExploreFragment;
import com.torvovo.applica.fragments.HomeFragment;
import com.torvovo.applica.fragments.UniversityFragment;
import com.torvovo.applica.models.Cms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The main screen opens on Explore; the side menu and the bottom navigation route as the code says. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * This walks the tree depth-first in child order, so the list follows the menu's layout order.
     * ResideMenuItem is added before the ViewGroup test, so an item's own children are not
     * searched.
     */
    private static void items(View v, List<ResideMenuItem> out) {
        if (v instanceof ResideMenuItem) {
            out.add((ResideMenuItem) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                items(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static Fragment shown(ResideMenuActivity a) {
        // Fragments arrive asynchronously here, so the helper polls until container_body holds
        // one, instead of idling the looper.
        Wait.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.container_body) != null);
        return a.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void menuAndTabsRoute() {
        // The splash has to finish before the main screen is built.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Wait.until(splash::isFinishing);
        ResideMenuActivity main = Robolectric.buildActivity(ResideMenuActivity.class).setup().visible().get();

        Fragment explore = shown(main);
        assertTrue(explore instanceof ExploreFragment);
        TabLayout tabs = explore.getView().findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());

        List<ResideMenuItem> menu = new ArrayList<>();
        items(main.getWindow().getDecorView(), menu);
        List<String> tags = new ArrayList<>();
        for (ResideMenuItem item : menu) {
            // An item tagged with a Cms is labelled by its title; any other item is labelled by
            // its String tag.
            tags.add(item.getTag() instanceof Cms ? ((Cms) item.getTag()).getTitle() : (String) item.getTag());
        }
        assertEquals(List.of("Profile", "Home", "My Aplica", "inbox", "Scholarship", "Study Guides", "Visa Guides", "Blog", "Scholarship Alerts", "events", "Settings"), tags);

        // The tags and the menu are filled in the same loop, so an index in the tags is the same
        // item's index in the menu.
        menu.get(tags.indexOf("events")).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(main) instanceof EventsFragment);
        menu.get(tags.indexOf("Study Guides")).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(main) instanceof CmsListFragment);
        // No sign-in is made in this test, so the inbox entry starts SignInActivity instead of
        // showing a fragment.
        menu.get(tags.indexOf("inbox")).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // The arrays are parallel: the item at each index of ids must show the fragment class at
        // the same index of screens.
        int[] ids = {R.id.navigation_home, R.id.navigation_consultants, R.id.navigation_universities, R.id.navigation_blogs};
        Class<?>[] screens = {HomeFragment.class, ConsultantFragment.class, UniversityFragment.class, CmsListFragment.class};
        for (int i = 0; i < ids.length; i++) {
            nav.setSelectedItemId(ids[i]);
            main.getSupportFragmentManager().executePendingTransactions();
            // getClass is compared exactly, so a subclass of the expected fragment would fail.
            assertEquals(screens[i], shown(main).getClass());
        }
        // gotoConsultantActivity is expected to put ConsultantFragment into the container rather
        // than start another activity.
        main.gotoConsultantActivity();
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(ConsultantFragment.class, shown(main).getClass());
        nav.setSelectedItemId(R.id.navigation_accounts);
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
