/*
 * RecyclerView adapter listing active chats, each with name, avatar and an unread-count badge, and
 * passing a tapped row's chat to the listener. The count arrives as a string and is shown as
 * given, without parsing.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torvovo.applica.R;
import com.torvovo.applica.models.ActiveChat;

import java.util.List;

/**
 * Active chats with their unread count. The count badge hides when the count is empty or "0".
 */
public class MyAplicaListAdapter extends RecyclerView.Adapter<MyAplicaListAdapter.ViewHolder> {

    private final List<ActiveChat> mValues;
    private final OnItemClickListener mListener;
    private final Context context;

    public MyAplicaListAdapter(Context context, List<ActiveChat> items, OnItemClickListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_aplica_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.tvName.setText(holder.mItem.getName());
        String count = holder.mItem.getMessageCount();
        // TextUtils.isEmpty covers null too. The check compares text, so "00" or " 0" would still
        // show the badge with that text.
        if (TextUtils.isEmpty(count) || count.equals("0")) {
            holder.tvCount.setVisibility(View.GONE);
        } else {
            holder.tvCount.setText(count);
            // Visibility is set on both branches because holders are recycled: a row that hid its
            // badge for a zero count must show it again when it is rebound to a chat with unread
            // messages.
            holder.tvCount.setVisibility(View.VISIBLE);
        }
        // The default icon shows while loading and again on failure; each bind starts a new load
        // into the recycled image view.
        Glide.with(context)
                .load(holder.mItem.getAvatar())
                .placeholder(R.drawable.ic_default_consultant)
                .error(R.drawable.ic_default_consultant)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivProfile);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Reports the item the holder holds at tap time, which is the chat last bound
                    // to it.
                    mListener.onItemClick(holder.mItem);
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
        public final TextView tvName, tvCount;
        public final ImageView ivProfile;
        public ActiveChat mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = view.findViewById(R.id.tv_name);
            tvCount = view.findViewById(R.id.tv_count);
            ivProfile = view.findViewById(R.id.iv_profile);
        }
    }

    /**
     * With a null listener, taps do nothing.
     */
    public interface OnItemClickListener {
        void onItemClick(ActiveChat activeChat);
    }
}
