/*
 * RecyclerView adapter for the interest universities: each row shows the name and a logo loaded
 * through Glide, and a tap gives the university to the listener.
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
 * Universities of the profile's interests, logo and name; a tap reports the university.
 */
public class ProfileUniversityListAdapter extends RecyclerView.Adapter<ProfileUniversityListAdapter.ViewHolder> {

    private final List<University> mValues;
    private final OnListItemClickListener mListener;
    private final Context context;

    public ProfileUniversityListAdapter(Context context, List<University> items, OnListItemClickListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_university_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound university, so the tap handler below reports the one shown
        // now, even after recycling.
        holder.mItem = mValues.get(position);
        holder.tvName.setText(holder.mItem.getName());
        // The default university image shows while the logo loads and replaces it if loading
        // fails; DiskCacheStrategy.ALL keeps both the fetched and the resized image on disk, so
        // scrolling back can reuse them.
        Glide.with(context)
                .load(holder.mItem.getLogo())
                .placeholder(R.drawable.ic_university_default)
                .error(R.drawable.ic_university_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivLogo);
        // A new listener is set on every bind; it reads holder.mItem at tap time rather than using
        // a position.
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
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvName;
        public final ImageView ivLogo;
        public University mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = view.findViewById(R.id.tv_name);
            ivLogo = view.findViewById(R.id.iv_logo);
        }
    }

    /**
     * The adapter calls this only when the listener is not null.
     */
    public interface OnListItemClickListener {
        void onListItemClick(University item);
    }
}
