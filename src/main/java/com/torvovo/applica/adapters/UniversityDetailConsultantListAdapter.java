/*
 * Binds a list of Consultant items into rows of university_detail_consultant_list_item, showing a
 * name, the about text, a logo loaded through Glide and a star rating. Each bind stores the row's
 * consultant on its ViewHolder, and both click listeners read that field when tapped, so a
 * recycled row always reports the consultant it currently shows. The adapter keeps the caller's
 * list and reads it on every bind and count.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Consultant;

import java.util.List;

/**
 * Consultants of a university. A row tap calls onListItemClick, its message button
 * onListItemMsgClick.
 */
public class UniversityDetailConsultantListAdapter extends RecyclerView.Adapter<UniversityDetailConsultantListAdapter.ViewHolder> {

    /**
     * Held by reference, so the caller's changes appear only after RecyclerView is notified and
     * the rows rebind.
     */
    private final List<Consultant> mValues;
    private final OnListItemClickListener mListener;
    private final Context context;

    public UniversityDetailConsultantListAdapter(Context context, List<Consultant> items, OnListItemClickListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.university_detail_consultant_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvName.setText(holder.mItem.getName());
        holder.tvDesc.setText(holder.mItem.getAbout());
        // Glide.with(context) ties the request to that context's lifecycle. The default consultant
        // icon shows while loading and when the load fails, and ALL keeps both the fetched and the
        // resized image on disk.
        Glide.with(context)
                .load(holder.mItem.getLogo())
                .placeholder(R.drawable.ic_default_consultant)
                .error(R.drawable.ic_default_consultant)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivProfile);
        // As in the consultant list: missing or lower ratings show as 3.
        float rating = TextUtils.isEmpty(holder.mItem.getRating()) ? 3.0f : Float.parseFloat(holder.mItem.getRating());
        // Example: "2.5" becomes 3.0 and "4.2" stays 4.2, so the bar never shows fewer than three
        // stars.
        holder.ratingBar.setRating(Math.max(rating, 3.0f));

        // Listeners are set anew on every bind. The null check lets the adapter run without a
        // listener, and taps then do nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListItemClick(holder.mItem);
                }
            }
        });
        holder.btnMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListItemMsgClick(holder.mItem);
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
        public final TextView tvName, tvDesc;
        public final AppCompatRatingBar ratingBar;
        public final ImageView ivProfile;
        public final Button btnMsg;
        /**
         * Reassigned on each bind; the click listeners read it at tap time rather than capturing
         * the item once.
         */
        public Consultant mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = view.findViewById(R.id.tv_title);
            tvDesc = view.findViewById(R.id.tv_desc);
            ratingBar = view.findViewById(R.id.rating_bar);
            ivProfile = view.findViewById(R.id.iv_profile);
            btnMsg = view.findViewById(R.id.btn_msg);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(Consultant consultant);

        void onListItemMsgClick(Consultant consultant);
    }
}
