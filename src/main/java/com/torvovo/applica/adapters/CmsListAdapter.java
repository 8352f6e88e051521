/*
 * Lists CMS entries, each with a title and a logo, and forwards taps to a listener. Each row first
 * gets a default icon chosen from the slug. Glide then loads the entry's logo as a bitmap into a
 * per-holder target, which replaces the icon if the load succeeds.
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.utils.Constants;

import java.util.List;

public class CmsListAdapter extends RecyclerView.Adapter<CmsListAdapter.ViewHolder> implements Constants {

    private final List<Cms> mValues;
    private final Context context;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Section slug, given once per adapter. It must be non-null because binding calls contains on
     * it.
     */
    private String cmsSlug;

    public CmsListAdapter(Context context, List<Cms> items,String slug, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.context=context;
        cmsSlug=slug;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_cms_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvTitle.setText(mValues.get(position).getTitle());

        // The checks run in order with substring matching, so the first matching word wins. For
        // example, "study-tests" gives the test icon and "news-events" gives the events icon,
        // while a slug with none of these words gets the scholarship icon.
        if(cmsSlug.contains("guides"))
            holder.ivLogo.setImageResource(R.drawable.ic_visa_guide_default);
        else if(cmsSlug.contains("visa-guides"))
            holder.ivLogo.setImageResource(R.drawable.ic_visa_guide_default);
        else if(cmsSlug.contains("scholarships"))
            holder.ivLogo.setImageResource(R.drawable.ic_sholarship_default);
        else if(cmsSlug.contains("tests"))
            holder.ivLogo.setImageResource(R.drawable.ic_test_default);
        else if(cmsSlug.contains("news-events"))
            holder.ivLogo.setImageResource(R.drawable.ic_events_default);
        else
            holder.ivLogo.setImageResource(R.drawable.ic_sholarship_default);

        // The same target is reused on each bind, so Glide drops the earlier logo request for this
        // holder before starting the new one.
        Glide.with(context).asBitmap().load(holder.mItem.getLogo()).into(holder.target);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when no listener was given. holder.mItem is read at tap time,
                // so it is the entry bound last.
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

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView tvTitle;
        public final ImageView ivLogo;
        /**
         * Bitmap sink for the logo. Clearing the load does nothing, so the last image stays until
         * the next bind sets the default icon.
         */
        public CustomTarget target = new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                ivLogo.setImageBitmap(resource);
            }
        };
        public Cms mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvTitle = view.findViewById(R.id.tv_title);
            ivLogo = view.findViewById(R.id.iv_logo);
        }

    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Cms item);
    }
}
