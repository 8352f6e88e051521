/*
 * Shows Country rows with a flag, a name, and a tick plus border for countries found in an
 * optional selected list; the row layout is passed in as a resource id. Flags are app drawables
 * looked up by the country's two-letter code and loaded through Glide at 100x100 into a per-holder
 * target. A tap passes the whole ViewHolder to the listener, so the receiver can read the item and
 * change the tick or border views directly. Selection is tested at bind time with List.contains,
 * so it depends on Country.equals.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Country;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Country} and makes a call to the
 * specified {@link OnListItemClickListener}.
 */
public class CountryFilterListAdapter extends RecyclerView.Adapter<CountryFilterListAdapter.ViewHolder> {

    private final List<Country> mCountryList;
    private final OnListItemClickListener mListener;
    Context context;
    /**
     * Layout resource inflated for every row, chosen by the caller.
     */
    int resourceId;
    /**
     * Stays null when the four-argument constructor is used; in that case every row is drawn
     * unselected.
     */
    private List<Country> mSelectedCountryList;

    public CountryFilterListAdapter(Context context, int resource, List<Country> items, List<Country> selectedCountryList, OnListItemClickListener listener) {
        mCountryList = items;
        mListener = listener;
        this.context = context;
        resourceId = resource;
        mSelectedCountryList = selectedCountryList;
    }

    /**
     * Variant without a selection list, for lists where no row shows a tick.
     */
    public CountryFilterListAdapter(Context context, int resource, List<Country> items, OnListItemClickListener listener) {
        mCountryList = items;
        mListener = listener;
        this.context = context;
        resourceId = resource;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(resourceId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mCountryList.get(position);
        // Cancels any pending flag load for this holder before starting a new one, so a late
        // bitmap from the previously bound country cannot land in the reused view.
        Glide.with(context).clear(holder.target);

        // A null selection list and an empty one both give the unselected look.
        if (mSelectedCountryList != null && mSelectedCountryList.size() > 0) {
            if (mSelectedCountryList.contains(mCountryList.get(position))) {
                holder.ivTick.setVisibility(View.VISIBLE);
                // Selected rows get a border of width 5 around the flag; unselected rows get width
                // 0.
                holder.ivFlag.setBorderWidth(5.0f);
            } else {
                holder.ivTick.setVisibility(View.GONE);
                holder.ivFlag.setBorderWidth(0.0f);
            }
        } else {
            holder.ivTick.setVisibility(View.GONE);
            holder.ivFlag.setBorderWidth(0.0f);
        }
        // The default flag shows while loading and stays visible if no drawable matches the code.
        holder.ivFlag.setImageResource(R.drawable.ic_country_default);
        // Flag drawables are named after the lower-case ISO code; "do" is stored as "doo"
        int id = mCountryList.get(position).getIsoCode2().equalsIgnoreCase("do") ? context.getResources().getIdentifier("doo", "drawable", context.getPackageName()) : context.getResources().getIdentifier(mCountryList.get(position).getIsoCode2().toLowerCase(), "drawable", context.getPackageName());
        Glide.with(context)
                .asBitmap()
                .load(id)
                .override(100, 100)
                .into(holder.target);
        holder.tvName.setText(mCountryList.get(position).getName());

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The holder is passed rather than the country, so the listener gets both the
                    // item and the row's views.
                    mListener.onListItemClick(holder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCountryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Country mItem;
        /**
         * Circular image view whose border width marks the selected state.
         */
        public CircularImageView ivFlag;
        public ImageView ivTick;
        public TextView tvName;
        public com.bumptech.glide.request.target.CustomTarget target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                ivFlag.setImageBitmap(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        };

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivFlag = view.findViewById(R.id.iv_flag);
            ivTick = view.findViewById(R.id.iv_tick);
            tvName = view.findViewById(R.id.tv_name);
        }
    }


    /**
     * Receives the holder of the country row that was tapped.
     */
    public interface OnListItemClickListener {
        void onListItemClick(ViewHolder item);
    }

}
