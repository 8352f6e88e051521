/*
 * NameListAdapter for Country in the sign-up picker, which labels rows with the country name and
 * passes a tapped country to the listener.
 */
package com.torvovo.applica.adapters;

import android.content.Context;

import com.torvovo.applica.models.Country;

import java.util.List;

/**
 * Country rows of the sign-up country picker dialog; a tap reports the country.
 */
public class SignUpCountryListAdapter extends NameListAdapter<Country> {

    private final OnListFragmentInteractionListener mListener;

    public SignUpCountryListAdapter(Context context, List<Country> items, OnListFragmentInteractionListener listener) {
        super(items);
        mListener = listener;
    }

    @Override
    protected String getName(Country item) {
        // Only the name is shown, with no flag, unlike the profile's country list.
        return item.getName();
    }

    @Override
    protected void onItemClick(Country item) {
        // A null listener leaves taps without effect.
        if (null != mListener) {
            mListener.onListFragmentInteraction(item);
        }
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Country item);
    }
}
