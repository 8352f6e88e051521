/*
 * NameListAdapter for Institute: rows show the institute name, and a tap passes the institute to
 * the listener.
 */
package com.torvovo.applica.adapters;

import android.content.Context;

import com.torvovo.applica.models.Institute;

import java.util.List;

/**
 * Institute rows of the institute picker dialog; a tap reports the institute.
 */
public class ProfileInstituteListAdapter extends NameListAdapter<Institute> {

    private final OnListFragmentInteractionListener mListener;

    public ProfileInstituteListAdapter(Context context, List<Institute> items, OnListFragmentInteractionListener listener) {
        super(items);
        mListener = listener;
    }

    @Override
    protected String getName(Institute item) {
        // Calling setText with a null name leaves the row empty.
        return item.getName();
    }

    @Override
    protected void onItemClick(Institute item) {
        // With no listener, the tap is dropped.
        if (null != mListener) {
            mListener.onListFragmentInteraction(item);
        }
    }

    /**
     * Receives the tapped institute; it is called on the main thread from the row's click handler.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Institute item);
    }
}
