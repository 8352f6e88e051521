package com.torvovo.applica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;

import org.robolectric.Robolectric;

/** Plays a user through the onboarding (SetPreferencesActivity): ticks the first entry of each page and goes on. */
public final class Onboarding {
    private static final int[] NEXT = {R.id.btn_next, R.id.btn_done, R.id.btn_next, R.id.btn_done};

    private Onboarding() {
    }

    /** Ticks the first entry on every page, presses Next and Get started; returns the main screen it opens. */
    public static Activity complete(Activity onboarding) {
        SetPreferencesActivity a = (SetPreferencesActivity) onboarding;
        for (int page = 0; page < NEXT.length; page++) {
            View view = page(a, page);
            RecyclerView list = view.findViewById(R.id.recycler_view);
            Wait.until(() -> list.getChildCount() > 0);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            view.findViewById(NEXT[page]).performClick();
        }
        Wait.until(a::isFinishing);
        Intent main;
        do {
            main = shadowOf(a).getNextStartedActivity();
        } while (!ResideMenuActivity.class.getName().equals(main.getComponent().getClassName()));
        return Robolectric.buildActivity(ResideMenuActivity.class, main).setup().visible().get();
    }

    /** The view of onboarding page i, once the pager shows it. */
    public static View page(SetPreferencesActivity a, int i) {
        Wait.until(() -> a.viewPager.getCurrentItem() == i);
        return ((Fragment) a.mAdapter.instantiateItem(a.viewPager, i)).getView();
    }
}
