/*
 * RecyclerView adapter for the interest countries: each row shows the name and a flag picked from
 * the app's bundled drawables by the country's ISO code, and a tap hands the country to the
 * listener.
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
import com.torvovo.applica.R;
import com.torvovo.applica.models.Country;

import java.util.List;

/**
 * Countries of the profile's interests, flag and name; a tap reports the country.
 */
public class ProfileCountryListAdapter extends RecyclerView.Adapter<ProfileCountryListAdapter.ViewHolder> {

    private final List<Country> mValues;
    private final OnListItemClickListener mListener;
    private final Context context;

    public ProfileCountryListAdapter(Context context, List<Country> items, OnListItemClickListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_country_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvName.setText(holder.mItem.getName());
        // As in the country filter: flags are drawables named by the lower-case ISO code, "do" as "doo".
        String iso = holder.mItem.getIsoCode2() == null ? "" : holder.mItem.getIsoCode2().toLowerCase();
        // The lookup returns 0 when no drawable has that name. For example, "FR" is looked up as
        // fr, while "DO" is looked up as doo, because do is a Java keyword and cannot be a
        // resource name.
        int id = context.getResources().getIdentifier(iso.equals("do") ? "doo" : iso, "drawable", context.getPackageName());
        // A missing flag, id 0, falls back to the default country drawable; override makes Glide
        // decode the image at 100 by 100 pixels.
        Glide.with(context)
                .load(id != 0 ? id : R.drawable.ic_country_default)
                .override(100, 100)
                .into(holder.ivFlag);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Reports the country bound to this holder at the time of the tap.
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
        public final ImageView ivFlag;
        public Country mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = view.findViewById(R.id.tv_name);
            ivFlag = view.findViewById(R.id.iv_flag);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(Country item);
    }
}
