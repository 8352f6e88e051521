/*
 * Helpers that act as a user of the home and content screens. open() goes through the splash to
 * the main activity and must come first, since menu() and rows() take the activity it returns.
 * menu() opens the side menu and taps an entry found by a depth-first view search; rows() waits
 * for the shown list to settle. call() makes a plain HTTP request and returns the body.
 */
package com.torvovo.applica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.special.ResideMenu.ResideMenuItem;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SplashActivity;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.utils.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

/** Plays a user of the home and content screens: opens the main screen through the splash, taps side-menu entries. */
public final class ContentUser {
    private ContentUser() {
    }

    public static ResideMenuActivity open() {
        // Saved before the splash is built so that its start-up reads it. The main activity is
        // then built from the Intent the splash started.
        Utilities.getInstance(RuntimeEnvironment.getApplication()).saveStringPreferences("isInterestSelected", "true");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Wait.until(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(ResideMenuActivity.class, next).setup().visible().get();
    }

    /** Opens the side menu and taps the entry tagged with this String, or with a Cms of this title. */
    public static void menu(ResideMenuActivity a, String entry) {
        a.findViewById(R.id.nav_button).performClick();
        // An entry matches when its tag is a String equal to entry, or a Cms whose title equals
        // it. If nothing matches, find returns null and performClick throws a
        // NullPointerException.
        find(a.getWindow().getDecorView(), v -> v instanceof ResideMenuItem && (entry.equals(v.getTag())
                || v.getTag() instanceof Cms && ((Cms) v.getTag()).getTitle().equals(entry))).performClick();
    }

    /** The shown list once it holds this many rows and has laid them out. */
    public static RecyclerView rows(Activity a, int count) {
        // Three conditions must hold: the view is a RecyclerView, its adapter count equals count
        // exactly, and at least one row is laid out. A list that fills past count keeps waiting.
        Wait.until(() -> a.findViewById(R.id.list) instanceof RecyclerView
                && ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount() == count
                && ((RecyclerView) a.findViewById(R.id.list)).getChildCount() > 0);
        return a.findViewById(R.id.list);
    }

    /**
     * Pre-order and depth-first: the view itself is tested before its children, and the first
     * match in child order is returned. Returns null when no view matches.
     */
    public static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    public static String call(String method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Reads the whole body as UTF-8. HttpURLConnection throws from getInputStream on an error
        // status, so a failing route ends in an exception rather than a body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
