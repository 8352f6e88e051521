/*
 * Shows a static news and events screen, titled from the nav_item_news string, with a back arrow
 * that closes the screen.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;

import com.torvovo.applica.R;

public class NewsEventsDetailActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_events_detail);
        setToolbarTitle(getResources().getString(R.string.nav_item_news));
        showBackButton();
        initialize();
    }

    private void initialize() {
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back arrow is inherited from the base class, and taps on any other view are ignored.
        if (v == ivBack) {
            finish();
        }
    }
}
