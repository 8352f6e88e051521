/*
 * Shows the countries passed in under "selected_countries" as a read-only list in a horizontally
 * scrolling two-row grid, with an empty message when there are none. initialize reads the extras
 * and builds the list; clickListeners then wires the back button, which only closes the screen.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.CountryFilterListAdapter;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class SelectedCountriesPreferenceActivity extends AppCompatActivity
        implements Constants, CountryFilterListAdapter.OnListItemClickListener, View.OnClickListener {

    /**
     * Two spans take the GridLayoutManager branch in initialize; 1 or less would use a vertical
     * LinearLayoutManager.
     */
    private int mColumnCount = 2;
    private List<Country> mSelectedCountries = new ArrayList<>();
    private ImageView ivBack, progressGif;
    private TextView tvEmptyListMsg;
    RelativeLayout rlProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_country_preference);

        initialize();

        // Runs after initialize because ivBack is only assigned there.
        clickListeners();
    }

    private void clickListeners() {
        ivBack.setOnClickListener(this);
    }

    private void initialize() {
        rlProgressBar = findViewById(R.id.rl_progressbar);
        progressGif = findViewById(R.id.progressimage);

        Glide.with(SelectedCountriesPreferenceActivity.this)
                .load(R.drawable.ring_alt_red_2)
                .into(new DrawableImageViewTarget(progressGif));

        // The caller must pass a "selected_countries" list in the extras; no other key is read.
        Bundle bundle = getIntent().getExtras();
        mSelectedCountries.clear();
        mSelectedCountries.addAll((List<Country>) bundle.getSerializable("selected_countries"));

        ivBack = findViewById(R.id.iv_back);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);

        // The message is only shown, never hidden, since the list does not change after this
        // point.
        if (mSelectedCountries.size() <= 0)
            tvEmptyListMsg.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount, RecyclerView.HORIZONTAL, false));
        }
        // The same list is given as both the items and the selection.
        recyclerView.setAdapter(new CountryFilterListAdapter(this, R.layout.country_filter_list_item, mSelectedCountries, mSelectedCountries, this));
    }

    /**
     * Taps change nothing, so the list stays as passed in.
     */
    @Override
    public void onListItemClick(CountryFilterListAdapter.ViewHolder holder) {

    }

    @Override
    public void onClick(View view) {
        if (view == ivBack)
            finish();
    }
}
