/*
 * Shows a static guide screen with the shared toolbar, titled from the nav_item_guide string, and
 * a back arrow that closes the screen.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;

import com.torvovo.applica.R;

public class GuideDetailActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_detail);
        setDefaultToolbar();
        setToolbarTitle(getResources().getString(R.string.nav_item_guide));
        showBackButton();
        initialize();
    }

    private void initialize() {
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compares by reference with the inherited back arrow view, so taps on any other view are
        // ignored.
        if (v == ivBack) {
            finish();
        }
    }
}
