/*
 * Gives subclass activities shared helpers for three toolbar looks, a progress overlay, and
 * fragment changes inside the R.id.container_body view. The toolbar methods switch colors,
 * backgrounds and visibility of views held in public fields, so a subclass must have set its
 * content view before calling them. The three toolbar-look methods each wrap their steps in one
 * try block, so an exception at any step ends the remaining steps and only prints the trace. The
 * lifecycle overrides only forward to the superclass.
 */
package com.torvovo.applica.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvovo.applica.R;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.Utilities;

public class BaseActivity extends AppCompatActivity implements Constants {
    /**
     * Public so subclasses share them; menuButton, rlHomeBar, rlMain and ivSearch are never looked
     * up in this class, so the toolbar methods act on whatever views a subclass stores there.
     */
    public ImageView ivBack;
    public ImageView ivFilter;
    public ImageView ivSearch;
    public Toolbar mToolbar;
    public TextView mToolbarTitle;
    public ImageView menuButton;
    public RelativeLayout rlHomeBar;
    public RelativeLayout rlMain;
    public RelativeLayout rlProgressBar;
    public RelativeLayout rlTitle;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Gives the white look, with the title row shown and the home bar hidden; menuButton and
     * rlMain are optional and are skipped when null.
     */
    public void setDefaultToolbar() {
        try {
            this.mToolbar = (Toolbar) findViewById(R.id.toolbar);
            this.mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
            this.rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
            this.rlTitle.setVisibility(View.VISIBLE);
            this.rlHomeBar.setVisibility(View.GONE);
            if (this.menuButton != null) {
                this.menuButton.setColorFilter(ContextCompat.getColor(this, R.color.red));
            }
            if (this.rlMain != null) {
                this.rlMain.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the red home look: home bar shown, title row hidden, and the search icon made
     * INVISIBLE, so it keeps its space in the layout.
     */
    public void setHomeToolbar() {
        try {
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            this.rlHomeBar.setVisibility(View.VISIBLE);
            this.mToolbar.setBackgroundColor(getResources().getColor(R.color.red));
            if (this.menuButton != null) {
                this.menuButton.setColorFilter(ContextCompat.getColor(this, R.color.white));
            }
            this.rlMain.setBackground(getResources().getDrawable(R.drawable.bottom_border_red));
            this.rlTitle.setVisibility(View.GONE);
            this.ivSearch.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the same red colors as setHomeToolbar but hides both the title row and the home bar;
     * menuButton is tinted last, after the other steps.
     */
    public void setProfileToolbar() {
        try {
            this.mToolbar.setBackgroundColor(getResources().getColor(R.color.red));
            this.rlMain.setBackground(getResources().getDrawable(R.drawable.bottom_border_red));
            this.rlTitle.setVisibility(View.GONE);
            this.rlHomeBar.setVisibility(View.GONE);
            this.ivSearch.setVisibility(View.INVISIBLE);
            this.menuButton.setColorFilter(ContextCompat.getColor(this, R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the view up on every call, so it works without an earlier toolbar setup.
     */
    public void setToolbarTitle(String title) {
        this.mToolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        this.mToolbarTitle.setText(title);
    }

    public void showBackButton() {
        this.ivBack = (ImageView) findViewById(R.id.iv_back);
        this.ivBack.setVisibility(View.VISIBLE);
    }

    /**
     * The overlay is looked up once and cached; bringToFront lifts it above its siblings, so it
     * covers content in the same parent.
     */
    public void showProgressBar() {
        if (this.rlProgressBar == null) {
            this.rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        }
        this.rlProgressBar.setVisibility(View.VISIBLE);
        this.rlProgressBar.bringToFront();
    }

    /**
     * Also looks the overlay up, so hiding works even when showProgressBar was never called.
     */
    public void hideProgressBar() {
        if (this.rlProgressBar == null) {
            this.rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        }
        this.rlProgressBar.setVisibility(View.GONE);
    }

    /**
     * The class name is the tag, so findFragmentByTag with that name finds it later;
     * commitAllowingStateLoss lets this run after state is saved, at the cost that the change may
     * be lost on restore.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_body, fragment, fragment.getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Detaching and reattaching the same instance tears down and rebuilds its view; plain commit
     * throws if the activity state has already been saved.
     */
    public void refreshFragment(Fragment fragment) {
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        fragTransaction.detach(fragment);
        fragTransaction.attach(fragment);
        fragTransaction.commit();
    }

    /**
     * Adds on top of the current fragment instead of replacing it and records a back-stack entry,
     * so Back removes it; the class name is also stored under "currentFragmentName".
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container_body, fragment, fragment.getClass().getName());
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
        Utilities.getInstance(this).saveStringPreferences("currentFragmentName", fragment.getClass().getName());
    }

    /**
     * mToolbar must already be set, as setDefaultToolbar does, or this throws.
     */
    public void hideToolbar() {
        this.mToolbar.setVisibility(View.GONE);
    }
}
