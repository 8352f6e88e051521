/*
 * RecyclerView adapter that shows one inbox campaign per row, with consultant name, title, preview
 * text and logo, and sends two kinds of tap to a single listener, told apart by a type string. The
 * listener receives the bound item together with the row's adapter position, read at the time of
 * the tap.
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
import com.torvovo.applica.models.Inbox;

import java.util.List;

/**
 * Inbox campaigns. A row tap reports type "open", the delete icon type "delete", each with the
 * row's adapter position.
 */
public class InboxListAdapter extends RecyclerView.Adapter<InboxListAdapter.ViewHolder> {

    private final List<Inbox> mValues;
    private final OnListItemClickListener mListener;
    private final Context context;

    public InboxListAdapter(Context context, List<Inbox> items, OnListItemClickListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inbox_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its bound item, so the click listeners set on each bind report
        // whichever campaign the recycled holder shows now.
        holder.mItem = mValues.get(position);
        holder.tvName.setText(holder.mItem.getConsultantname());
        holder.tvTitle.setText(holder.mItem.getCampaign_title());
        // The preview is the subject when it is neither null nor empty, otherwise the body; a
        // campaign with an empty subject shows its body instead.
        holder.tvDesc.setText(!TextUtils.isEmpty(holder.mItem.getCampaign_content_subject()) ? holder.mItem.getCampaign_content_subject() : holder.mItem.getCampaign_content_body());
        // The default consultant icon shows while the logo loads and stays if loading fails;
        // Glide's into also cancels any load still pending for this recycled view.
        Glide.with(context)
                .load(holder.mItem.getLogo())
                .placeholder(R.drawable.ic_default_consultant)
                .error(R.drawable.ic_default_consultant)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivLogo);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The position is read when the tap happens, not at bind time, so it follows
                    // rows moved or removed since; it is RecyclerView.NO_POSITION if the row is
                    // already being removed.
                    mListener.onListItemClick(holder.mItem, "open", holder.getAdapterPosition());
                }
            }
        });
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListItemClick(holder.mItem, "delete", holder.getAdapterPosition());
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
        public final TextView tvName, tvTitle, tvDesc;
        public final ImageView ivLogo, ivDelete;
        public Inbox mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvName = view.findViewById(R.id.tv_name);
            tvTitle = view.findViewById(R.id.tv_title);
            tvDesc = view.findViewById(R.id.tv_desc);
            ivLogo = view.findViewById(R.id.iv_logo);
            ivDelete = view.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Callback for row taps; type is either "open" or "delete", as sent by this adapter.
     */
    public interface OnListItemClickListener {
        void onListItemClick(Inbox inbox, String type, int position);
    }
}
