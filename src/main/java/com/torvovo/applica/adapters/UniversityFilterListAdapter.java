/*
 * Binds University items as picker cards of university_filter_list_item, each with a name, a logo
 * and either a selected or an unselected look. Whether a card looks selected is worked out at bind
 * time from the caller's selection list, which the adapter reads but never changes. Taps pass the
 * whole ViewHolder, so the listener can reach both the university and the views it has to restyle.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torvovo.applica.R;
import com.torvovo.applica.models.University;

import java.util.List;

/**
 * University cards of the university picker. A card in the selection list shows the tick and a
 * green border. A tap hands the holder to the listener, which toggles tick, border and selection.
 */
public class UniversityFilterListAdapter extends RecyclerView.Adapter<UniversityFilterListAdapter.ViewHolder> {

    private final List<University> mValues;
    /**
     * May be null, in which case every card shows as unselected. It is held by reference, so the
     * caller's later edits show on the next bind.
     */
    private final List<University> mSelectedList;
    private final OnListItemClickListener mListener;
    private final Context context;

    public UniversityFilterListAdapter(Context context, List<University> items, List<University> selectedList, OnListItemClickListener listener) {
        mValues = items;
        mSelectedList = selectedList;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.university_filter_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvName.setText(holder.mItem.getName());
        Glide.with(context)
                .load(holder.mItem.getLogo())
                .placeholder(R.drawable.ic_university_default)
                .error(R.drawable.ic_university_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivLogo);
        // contains relies on University.equals, which compares ids, so a university restored
        // elsewhere still matches the loaded one with the same id.
        boolean selected = mSelectedList != null && mSelectedList.contains(holder.mItem);
        holder.ivTick.setVisibility(selected ? View.VISIBLE : View.GONE);
        // Both branches set the tick and the border, because a recycled holder may still carry the
        // look of the card it showed before.
        holder.llBody.setBackground(context.getResources().getDrawable(selected ? R.drawable.ic_green_border_bg : R.drawable.ic_grey_border_bg));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The listener gets the holder rather than the item, so it can change ivTick
                    // and llBody on this card in place.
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
        public final View llBody;
        public final ImageView ivLogo, ivTick;
        public final TextView tvName;
        public University mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            llBody = view.findViewById(R.id.ll_body);
            ivLogo = view.findViewById(R.id.iv_logo);
            ivTick = view.findViewById(R.id.iv_tick);
            tvName = view.findViewById(R.id.tv_name);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(ViewHolder holder);
    }
}
