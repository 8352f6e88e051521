/*
 * PagerAdapter that builds one image view per slider item, loads the image through Glide and opens
 * the item's link in a viewer on tap. The page view itself is the key object ViewPager tracks,
 * which is why isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.torvovo.applica.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torvovo.applica.R;
import com.torvovo.applica.models.Slider;

import java.util.List;

/**
 * Pages of the home slider: one image per {@link Slider}. A tap on a page with a web link opens it.
 */
public class HomeSliderAdapter extends PagerAdapter {

    private final List<Slider> mValues;
    private final Context context;

    public HomeSliderAdapter(Context context, List<Slider> items) {
        mValues = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated without attaching, then added to the container by hand below,
        // because instantiateItem must add its view itself.
        ImageView ivSlider = (ImageView) LayoutInflater.from(context).inflate(R.layout.home_slider_item, container, false);
        final Slider item = mValues.get(position);
        // Like the home tiles, the image value is a file name under the sliders' uploads path.
        Glide.with(context)
                .load("https://admin.portal.example/uploads/sliders/" + item.getImage())
                .placeholder(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivSlider);
        ivSlider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = item.getLink();
                // The lower-cased link must start with http, so both http and https links open and
                // an upper-case scheme passes too; an empty, null or scheme-less link is ignored.
                if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http"))
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        container.addView(ivSlider);
        return ivSlider;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view that instantiateItem added, which the pager passes back as object.
        container.removeView((View) object);
    }
}
