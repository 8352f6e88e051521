/*
 * Binds Program items as one title per row of university_detail_program_list_item and reports a
 * tap to the listener with that row's program. The program is stored on the ViewHolder at bind
 * time and read when the row is tapped, so a recycled row reports the program it currently shows.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.R;
import com.torvovo.applica.models.Program;

import java.util.List;

/**
 * Programs of a university, one name per row; a tap calls onListItemClick.
 */
public class UniversityDetailProgramListAdapter extends RecyclerView.Adapter<UniversityDetailProgramListAdapter.ViewHolder> {

    /**
     * The caller's list, used by reference for both binding and the item count.
     */
    private final List<Program> mValues;
    private final OnListItemClickListener mListener;

    public UniversityDetailProgramListAdapter(Context context, List<Program> items, OnListItemClickListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.university_detail_program_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvTitle.setText(holder.mItem.getName());
        // A null listener makes taps do nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListItemClick(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the live list, so after the caller adds or removes programs it must
        // notify the adapter before the rows rebind.
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvTitle;
        public Program mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvTitle = view.findViewById(R.id.tv_title);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(Program program);

        void onListItemMsgClick(Program program);
    }
}
