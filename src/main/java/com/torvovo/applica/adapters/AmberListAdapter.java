/*
 * Feeds a list of AmberStudents to a RecyclerView. Each row is inflated from the grid-item layout.
 * Binding only attaches the row's AmberStudents to its holder, so the inflated view keeps the
 * content its layout gives it. The list is held by reference, so the item count and positions
 * follow whatever the caller later puts in it.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.R;
import com.torvovo.applica.models.AmberStudents;
import com.torvovo.applica.utils.Constants;

import java.util.List;

public class AmberListAdapter extends RecyclerView.Adapter<AmberListAdapter.ViewHolder> implements Constants {

    private final List<AmberStudents> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final Context context;

    public AmberListAdapter(Context context,List<AmberStudents> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.context=context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_amber_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Indexes mValues directly, so position must be below the current list size. The holder
        // keeps the item for later use by the row.
        holder.mItem = mValues.get(position);

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        public AmberStudents mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

        }

    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(AmberStudents item);
    }
}
