/*
 * RecyclerView adapter for selectable program cards. It only reads the selection list to draw each
 * card; the click listener gets the whole holder, with its bound item and views, and decides what
 * a tap changes.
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
import com.torvovo.applica.models.Program;

import java.util.List;

/**
 * Program cards of the program picker. A card in the selection list shows the tick and a green
 * border. A tap hands the holder to the listener, which toggles tick, border and selection.
 */
public class ProgramFilterListAdapter extends RecyclerView.Adapter<ProgramFilterListAdapter.ViewHolder> {

    private final List<Program> mValues;
    /**
     * The field holds the caller's list object, not a copy, so changes the listener makes there
     * show on the next bind; null means nothing is selected.
     */
    private final List<Program> mSelectedList;
    private final OnListItemClickListener mListener;
    private final Context context;

    public ProgramFilterListAdapter(Context context, List<Program> items, List<Program> selectedList, OnListItemClickListener listener) {
        mValues = items;
        mSelectedList = selectedList;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.program_filter_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvProgramName.setText(holder.mItem.getName());
        // contains compares with equals, so how Program defines equals decides whether a card
        // counts as selected; with a null list, every card is unselected.
        boolean selected = mSelectedList != null && mSelectedList.contains(holder.mItem);
        // Tick and border are set on both branches because a recycled holder may still show the
        // previous card's selection.
        holder.ivTick.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.tvProgramName.setBackground(context.getResources().getDrawable(selected ? R.drawable.ic_green_border_bg : R.drawable.ic_grey_border_bg));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Passing the holder lets the listener flip the tick and border on this card
                    // directly.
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
        public Program mItem;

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
