/*
 * Binds a list of Consultant records into RecyclerView rows, each showing a name, an about text, a
 * distance or help prompt, a logo loaded by Glide and a rating bar. Each bind stores the
 * consultant on its ViewHolder, and a tap on the row passes that consultant to the listener given
 * at construction. The list is held by reference, so the adapter shows whatever the caller's list
 * holds whenever RecyclerView asks for a count or a bind. Holders are reused, so every bind resets
 * visibility and image state before filling in the row.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Consultant;

import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Consultant} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class ConsultantListAdapter extends RecyclerView.Adapter<ConsultantListAdapter.ViewHolder> {

    /**
     * The caller's list is stored as given, so edits the caller makes to it change what is shown.
     */
    private final List<Consultant> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Context used to start the Glide logo requests.
     */
    private Context context;

    public ConsultantListAdapter(Context context, List<Consultant> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_consultant_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Kept on the holder so the click listener reports the consultant bound to this row most
        // recently.
        holder.mItem = mValues.get(position);

        holder.tvName.setText(mValues.get(position).getName());
        holder.tvDesc.setText(mValues.get(position).getAbout());
        String distance = mValues.get(position).getDistance();
        // Both visibilities are reset on every bind because a recycled holder may still carry the
        // help-row state from an earlier position.
        holder.tv_help.setVisibility(View.GONE);
        holder.tvDistance.setVisibility(View.VISIBLE);
        // Consultant "55" is the help entry: it shows a help prompt instead of a distance
        if (mValues.get(position).getId().equals("55")) {
            holder.tvDistanceLabel.setVisibility(View.GONE);
            holder.tvDistance.setVisibility(View.GONE);
            holder.tv_help.setVisibility(View.VISIBLE);
            holder.tv_help.setText("Need help? Tap here.");
        } else if (distance == null || distance.equals("") || distance.equals("null")) {
            holder.tvDistance.setText("");
            holder.tvDistanceLabel.setVisibility(View.INVISIBLE);
        } else {
            // Float.parseFloat throws NumberFormatException for text that is not a number.
            // Locale.US forces a dot as the decimal separator, so "3.14159" shows as "3.14 KM" on
            // any device locale.
            float km = Float.parseFloat(distance);
            holder.tvDistanceLabel.setVisibility(View.VISIBLE);
            distance = String.format(Locale.US, "%.2f", km);
            holder.tvDistance.setText(distance + " KM");
        }

        // The default image is set first so that a recycled row does not show the previous
        // consultant's logo while the new one loads.
        holder.ivProfile.setImageResource(R.drawable.ic_default_consultant);
        // The bitmap is delivered to holder.target, which sets ivProfile. Reusing one target per
        // holder lets Glide replace the earlier request on that target when the holder is bound
        // again.
        Glide.with(context)
                .asBitmap()
                .load(mValues.get(position).getLogo())
                .placeholder(R.drawable.ic_default_consultant)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.target);
        // Ratings below 3 are shown as 3; a missing rating also shows 3
        float rate = 3.0f;
        float ratingVal;
        // For example, "2.4" shows as 3.0 and "4.5" shows as 4.5. Text that is not a number makes
        // parseFloat throw.
        if (!TextUtils.isEmpty(mValues.get(position).getRating())) {
            ratingVal = Float.parseFloat(mValues.get(position).getRating());
            ratingVal = ratingVal < 3.0f ? 3.0f : ratingVal;
            holder.ratingBar.setRating(ratingVal);
        } else {
            holder.ratingBar.setRating(rate);
        }



        // A new listener is set on every bind, replacing the one from the previous bind of this
        // view.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Caches the row's child views, found once when the holder is created, together with the bound
     * consultant.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Consultant mItem;
        public TextView tvName, tvDesc,tvDistance, tvDistanceLabel,tv_help;
        public AppCompatRatingBar ratingBar;
        public ImageView ivProfile;
        /**
         * Glide target for the logo; onLoadCleared does nothing, so the last bitmap or the default
         * stays in place.
         */
        public com.bumptech.glide.request.target.CustomTarget target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                ivProfile.setImageBitmap(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        };

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = (TextView) view.findViewById(R.id.tv_title);
            tv_help = (TextView) view.findViewById(R.id.tv_help);
            tvDesc = (TextView) view.findViewById(R.id.tv_desc);
            tvDistance = (TextView) view.findViewById(R.id.tv_distance);
            tvDistanceLabel = (TextView) view.findViewById(R.id.tv_distance_label);
            ratingBar = (AppCompatRatingBar) view.findViewById(R.id.rating_bar);
            ivProfile = (ImageView) view.findViewById(R.id.iv_profile);
        }
    }


    /**
     * Receives the consultant whose row was tapped.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Consultant item);
    }

}
