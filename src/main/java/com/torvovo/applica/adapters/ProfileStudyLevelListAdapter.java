/*
 * Labels each row with the level's title and forwards taps through a listener interface of its
 * own, separate from the interest list's, even though both carry a StudyLevel.
 */
package com.torvovo.applica.adapters;

import android.content.Context;

import com.torvovo.applica.models.StudyLevel;

import java.util.List;

/**
 * Study level rows of the qualification picker dialog; a tap reports the study level.
 */
public class ProfileStudyLevelListAdapter extends NameListAdapter<StudyLevel> {

    private final OnListFragmentInteractionListener mListener;

    public ProfileStudyLevelListAdapter(Context context, List<StudyLevel> items, OnListFragmentInteractionListener listener) {
        super(items);
        mListener = listener;
    }

    @Override
    protected String getName(StudyLevel item) {
        return item.getTitle();
    }

    @Override
    protected void onItemClick(StudyLevel item) {
        // The guard lets an adapter built with a null listener still bind and scroll, ignoring
        // only taps.
        if (null != mListener) {
            mListener.onListFragmentInteraction(item);
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(StudyLevel item);
    }
}
