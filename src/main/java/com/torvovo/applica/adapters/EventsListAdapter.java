/*
 * Lists EventPojo items with a title, a description and an image drawn from the event's date text
 * by Utilities.textToBitmap. The date image is built synchronously on every bind and set directly
 * on the logo view. Tapping a row passes an EventPojo from the adapter's list to the listener
 * given at construction.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torvovo.applica.R;
import com.torvovo.applica.models.EventPojo;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.Utilities;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link EventPojo} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class EventsListAdapter extends RecyclerView.Adapter<EventsListAdapter.ViewHolder> implements Constants {

    private final OnListFragmentInteractionListener mListener;
    /**
     * Caller's list, stored as given; the count and binds read it directly.
     */
    private List<EventPojo> mList;
    private Context context;


    public EventsListAdapter(Context context, List<EventPojo> items, OnListFragmentInteractionListener listener) {
        mList = items;
        this.context = context;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_event_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.eventPojo = mList.get(position);
        holder.tvTitle.setText(mList.get(position).getName());
        holder.tvDesc.setText(mList.get(position).getDescription());

        // The logo shows the event date rendered as an image
        holder.ivLogo.setBackgroundColor(Color.WHITE);
        holder.ivLogo.setImageBitmap(Utilities.getInstance(context).textToBitmap(mList.get(position).getDate()));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(mList.get(position));
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Caches the title, logo and description views, found once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvTitle;
        public final ImageView ivLogo;
        public final TextView tvDesc;
        public EventPojo eventPojo;
        /**
         * Glide target that puts a delivered bitmap into ivLogo; onLoadCleared leaves the view
         * unchanged.
         */
        public com.bumptech.glide.request.target.CustomTarget target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                ivLogo.setImageBitmap(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        };

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            ivLogo = (ImageView) view.findViewById(R.id.iv_logo);
            tvDesc = (TextView) view.findViewById(R.id.tv_desc);
        }
    }


    /**
     * Receives the event chosen by a tap.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(EventPojo item);
    }
}
