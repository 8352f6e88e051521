/*
 * Shows the visa guide layout under the base toolbar, titled from a string resource and with a
 * back button, and closes the screen when the inherited ivBack view is tapped.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;

import com.torvovo.applica.R;

public class VisaGuideDetailActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visa_guide_detail);
        setDefaultToolbar();
        setToolbarTitle(getResources().getString(R.string.nav_item_visa_guide));
        showBackButton();
        initialize();
    }

    private void initialize() {

        ivBack.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {

        if (v == ivBack){

            finish();

        }

    }

}
