/*
 * NameListAdapter for the interest programs, labelled by program name, which reports a tapped
 * program to the listener.
 */
package com.torvovo.applica.adapters;

import android.content.Context;

import com.torvovo.applica.models.Program;

import java.util.List;

/**
 * Programs of the profile's interests; a tap reports the program.
 */
public class ProfileProgramListAdapter extends NameListAdapter<Program> {

    private final OnListItemClickListener mListener;

    public ProfileProgramListAdapter(Context context, List<Program> items, OnListItemClickListener listener) {
        super(items);
        mListener = listener;
    }

    @Override
    protected String getName(Program item) {
        return item.getName();
    }

    @Override
    protected void onItemClick(Program item) {
        // Taps are ignored while the listener is null.
        if (null != mListener) {
            mListener.onListItemClick(item);
        }
    }

    /**
     * Callback that carries the program bound to the tapped row.
     */
    public interface OnListItemClickListener {
        void onListItemClick(Program item);
    }
}
