/*
 * Generic base for single-line list rows: subclasses decide how to label an item and what a tap
 * does, and this class inflates, binds and wires clicks over the list it was given.
 */
package com.torvovo.applica.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvovo.applica.R;

import java.util.List;

/**
 * Rows of one name each (the pickers' and the profile's plain lists); a tap reports the row's item.
 */
public abstract class NameListAdapter<T> extends RecyclerView.Adapter<NameListAdapter.ViewHolder> {

    /**
     * The field holds the caller's list object itself, so items added to it appear after a notify
     * call on this adapter.
     */
    private final List<T> mValues;

    protected NameListAdapter(List<T> items) {
        mValues = items;
    }

    protected abstract String getName(T item);

    protected abstract void onItemClick(T item);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.name_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is captured at bind time, and each rebind replaces the click listener, so a
        // recycled row always reports the item it currently shows.
        final T item = mValues.get(position);
        holder.tvName.setText(getName(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvName;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name);
        }
    }
}
