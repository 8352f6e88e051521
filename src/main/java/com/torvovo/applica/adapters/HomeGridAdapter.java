/*
 * Feeds an AdapterView with Home items: each cell shows a name, a description and a remote image
 * whose URL is a fixed uploads path followed by the item's image name. Cells are reused with the
 * view-holder tag pattern: a new view is inflated and its children looked up once, and later calls
 * read the holder back from the tag. Glide loads each image, centered inside and rounded on the
 * top corners, with the app logo as placeholder. A tap sends the cell's Home and position to the
 * listener.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Home;

import java.util.List;

public class HomeGridAdapter extends BaseAdapter {

    private final List<Home> mValues;
    private final OnListFragmentInteractionListener mListener;
    // LayoutInflater
    private LayoutInflater layoutinflater;
    Home mItem;
    private Context context;


    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself as an Integer, not the Home at that position; getItemId
        // likewise returns the position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // The inflater is fetched from the Context on every call.
        layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder listViewHolder;
        // A null view means there is no recycled cell, so a new one is inflated and its holder is
        // created and attached as the tag.
        if (view == null) {
            listViewHolder = new ViewHolder();
            view = layoutinflater.inflate(R.layout.fragment_home_grid_item, viewGroup, false);

            listViewHolder.iv_thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
            listViewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
            listViewHolder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);

            view.setTag(listViewHolder);
        } else {
            listViewHolder = (ViewHolder) view.getTag();
        }

        listViewHolder.mItem = mValues.get(position);
        listViewHolder.tv_title.setText(mValues.get(position).getName());
        listViewHolder.tv_desc.setText(mValues.get(position).getDescription());
        // The rounded-top background and the logo are set before loading, so a recycled cell does
        // not show its previous image while the new one loads.
        listViewHolder.iv_thumbnail.setBackgroundResource(R.drawable.rounded_top_cornor_layout);
        listViewHolder.iv_thumbnail.setImageResource(R.drawable.logo);
        // The image name is appended as is, so "a.jpg" ends the URL with "/sliders/a.jpg".
        String imgUrl = "https://admin.portal.example/uploads/sliders/"+mValues.get(position).getImage();

        Glide.with(context)
                .load(imgUrl)
                .placeholder(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterInside(),new GranularRoundedCorners(35,35,0,0))
                .into(listViewHolder.iv_thumbnail);


        // Assumes mListener is non-null. The item is read from the holder at tap time, so it is
        // the Home bound to this view most recently, while position is the value captured at this
        // bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentInteraction(listViewHolder.mItem,position);
            }
        });
        return view;
    }

    public HomeGridAdapter(Context context, List<Home> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
    }

    /**
     * Per-cell cache of child views and the bound item, stored in the view's tag.
     */
    static class ViewHolder {
        ImageView iv_thumbnail;
        TextView tv_title;
        TextView tv_desc;
        Home mItem;
    }



    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Home item,int position);
    }
}
