/*
 * NameListAdapter for the interest study levels, labelled by title, which hands a tapped level to
 * the listener.
 */
package com.torvovo.applica.adapters;

import android.content.Context;

import com.torvovo.applica.models.StudyLevel;

import java.util.List;

/**
 * Study levels of the profile's interests; a tap reports the study level.
 */
public class ProfileInterestStudyLevelListAdapter extends NameListAdapter<StudyLevel> {

    private final OnListItemClickListener mListener;

    public ProfileInterestStudyLevelListAdapter(Context context, List<StudyLevel> items, OnListItemClickListener listener) {
        super(items);
        mListener = listener;
    }

    @Override
    protected String getName(StudyLevel item) {
        // Study levels are labelled by their title rather than by a name field.
        return item.getTitle();
    }

    @Override
    protected void onItemClick(StudyLevel item) {
        // A null listener turns taps into no-ops.
        if (null != mListener) {
            mListener.onListItemClick(item);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(StudyLevel item);
    }
}
