/*
 * Builds the splash activity twice in one application and checks where each run goes. The first
 * run must start SetPreferencesActivity and leave a non-empty "cms_listing" list in the saved
 * preferences. Once the interest flag is saved as "true", the second run must start
 * ResideMenuActivity.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;
import com.torvovo.applica.activities.SplashActivity;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The splash caches the CMS listing and opens the onboarding on a first run, the main screen after it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Wait.until keeps idling the main looper, so posted work such as network replies runs until
     * the splash finishes. getNextStartedActivity then gives the intent it launched.
     */
    private Intent start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Wait.until(() -> splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensOnboardingThenMainScreen() {
        Intent next = start();
        assertEquals(SetPreferencesActivity.class.getName(), next.getComponent().getClassName());
        List<Cms> cms = Utilities.getInstance(RuntimeEnvironment.getApplication()).getListPreferences("cms_listing", Cms.class);
        assertEquals(true, cms.size() > 0);

        // Preferences persist for the rest of the test, so with this flag saved the next start is
        // expected to take the main-screen branch.
        Utilities.getInstance(RuntimeEnvironment.getApplication()).saveStringPreferences("isInterestSelected", "true");
        assertEquals(ResideMenuActivity.class.getName(), start().getComponent().getClassName());
    }
}
