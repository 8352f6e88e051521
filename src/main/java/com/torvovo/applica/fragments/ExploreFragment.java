/*
 * Hosts a tabbed pager whose pages come from ExplorePagerAdapter, and records in shared
 * preferences which of two filters the selected tab should show. initialize links the pager and
 * the TabLayout in both directions: swipes move the tab indicator through
 * TabLayoutOnPageChangeListener, and tab taps move the pager through onTabSelected. onTabSelected
 * also writes the "show_consultant_filter" and "show_university_filter" flags.
 */
package com.torvovo.applica.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.adapters.ExplorePagerAdapter;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.Utilities;

public class ExploreFragment extends Fragment implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener, Constants {
    public ViewPager viewPager;
    private TabLayout tabLayout;
    private ExplorePagerAdapter mAdapter;

    public ExploreFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        ((BaseActivity) getActivity()).setDefaultToolbar();
        initialize(view);
        return view;
    }

    /*region Initialize*/
    private void initialize(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // The page count is read from the tabs already present in the inflated layout, so tabs
        // must be declared there rather than added later.
        mAdapter = new ExplorePagerAdapter(getContext(), getChildFragmentManager(), tabLayout.getTabCount());
        // ViewPager raises a limit below 1 to its default of 1, so neighbouring pages are still
        // kept alive.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
        mAdapter.notifyDataSetChanged();

        addBorderBetweenTabs();

    }

    private void addBorderBetweenTabs() {
        // Relies on the TabLayout's first child being the LinearLayout that holds the tab views;
        // SHOW_DIVIDER_MIDDLE puts a divider between tabs but none at either end.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        linearLayout.setDividerDrawable(getResources().getDrawable(R.drawable.tab_divider));
    }


    /*region METHOD OF INTERFACE ViewPager.OnPageChangeListener*/
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
    /*endregion*/


    /*endregion*/

    /*region METHOD OF INTERFACE TabLayout.OnTabSelectedListener*/
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Taken together, the two checks give: tab 0 sets consultant true and university false,
        // tab 1 sets university true and consultant false, and any other tab sets both to false.
        if (tab.getPosition() == 0) {
            Utilities.getInstance(getContext()).saveStringPreferences("show_consultant_filter", "true");
            Utilities.getInstance(getContext()).saveStringPreferences("show_university_filter", "false");
        } else {
            Utilities.getInstance(getContext()).saveStringPreferences("show_consultant_filter", "false");
        }
        if (tab.getPosition() == 1) {
            Utilities.getInstance(getContext()).saveStringPreferences("show_university_filter", "true");
            Utilities.getInstance(getContext()).saveStringPreferences("show_consultant_filter", "false");

        } else {
            Utilities.getInstance(getContext()).saveStringPreferences("show_university_filter", "false");
        }
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
    /*endregion*/

}
