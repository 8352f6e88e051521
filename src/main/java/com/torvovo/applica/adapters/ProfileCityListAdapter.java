/*
 * NameListAdapter for City that labels each row with the city name and sends a tapped city to the
 * listener.
 */
package com.torvovo.applica.adapters;

import android.content.Context;

import com.torvovo.applica.models.City;

import java.util.List;

/**
 * City rows of the city picker dialog; a tap reports the city.
 */
public class ProfileCityListAdapter extends NameListAdapter<City> {

    private final OnListFragmentInteractionListener mListener;

    public ProfileCityListAdapter(Context context, List<City> items, OnListFragmentInteractionListener listener) {
        super(items);
        mListener = listener;
    }

    @Override
    protected String getName(City item) {
        // The name is shown as returned; a null name leaves the row blank.
        return item.getName();
    }

    @Override
    protected void onItemClick(City item) {
        // With a null listener, a tap does nothing.
        if (null != mListener) {
            mListener.onListFragmentInteraction(item);
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(City item);
    }
}
