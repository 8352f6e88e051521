/*
 * Supplies the pages of a tabbed pager: position 0 gets a new ConsultantFragment and position 1 a
 * new UniversityFragment. The page count comes from the constructor, and any position other than 0
 * or 1 makes getItem return null.
 */
package com.torvovo.applica.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torvovo.applica.fragments.ConsultantFragment;
import com.torvovo.applica.fragments.UniversityFragment;

public class ExplorePagerAdapter extends FragmentStatePagerAdapter {
    Context context;
    /**
     * Number of pages reported to the pager; a value above 2 asks for positions that getItem
     * answers with null.
     */
    int mNumOfTabs;

    public ExplorePagerAdapter(Context c, FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.context = c;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls getItem only when it has no saved fragment state for
        // that position, so a new instance is built each time.
        switch (position) {
            case 0:
                return new ConsultantFragment();
            case 1:
                 return new UniversityFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
