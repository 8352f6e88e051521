/*
 * RecyclerView adapter for selectable study level cards, on the same scheme as the program cards:
 * the selection list is read only to draw ticks and borders, and the whole holder goes to the
 * listener on tap.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.R;
import com.torvovo.applica.models.StudyLevel;

import java.util.List;

/**
 * Study level cards of the study level picker. A card in the selection list shows the tick and a green
 * border. A tap hands the holder to the listener, which toggles tick, border and selection.
 */
public class StudyLevelFilterListAdapter extends RecyclerView.Adapter<StudyLevelFilterListAdapter.ViewHolder> {

    private final List<StudyLevel> mValues;
    /**
     * The field holds the caller's list itself, not a copy, so whatever the listener adds or
     * removes there decides how each card looks on its next bind. Null is allowed and reads as no
     * selection.
     */
    private final List<StudyLevel> mSelectedList;
    private final OnListItemClickListener mListener;
    private final Context context;

    public StudyLevelFilterListAdapter(Context context, List<StudyLevel> items, List<StudyLevel> selectedList, OnListItemClickListener listener) {
        mValues = items;
        mSelectedList = selectedList;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.study_level_filter_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // The level's title goes into tvProgramName, the card's only label.
        holder.tvProgramName.setText(holder.mItem.getTitle());
        // Selection is tested with contains, which compares with equals, so StudyLevel's equals
        // decides whether a card is ticked.
        boolean selected = mSelectedList != null && mSelectedList.contains(holder.mItem);
        // Both states are written on every bind, so a recycled card never keeps the tick or green
        // border of the level it showed before.
        holder.ivTick.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.tvProgramName.setBackground(context.getResources().getDrawable(selected ? R.drawable.ic_green_border_bg : R.drawable.ic_grey_border_bg));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The listener gets the holder, so it can read mItem and change ivTick and the
                    // border of this card without rebinding.
                    mListener.onListItemClick(holder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvProgramName;
        public final ImageView ivTick;
        public StudyLevel mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvProgramName = view.findViewById(R.id.tv_program_name);
            ivTick = view.findViewById(R.id.iv_tick);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(ViewHolder holder);
    }
}
