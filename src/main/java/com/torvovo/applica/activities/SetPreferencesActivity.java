/*
 * Hosts a four-page pager that the user cannot swipe, and holds the lists and selections its pages
 * read and fill, so the pages share state through this activity rather than with each other. On
 * creation it builds the pages, keeps all of them alive and asks for location permission. When a
 * page is selected while its list is still empty, the activity tells that page to load it.
 * getLocation stores the device position in preferences, and startResideMenuActivity leaves
 * onboarding for good.
 */
package com.torvovo.applica.activities;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.torvovo.applica.R;
import com.torvovo.applica.fragments.SetCountryPreferenceFragment;
import com.torvovo.applica.fragments.SetProgramPreferenceFragment;
import com.torvovo.applica.fragments.SetStudyLevelPreferenceFragment;
import com.torvovo.applica.fragments.SetUniversityPreferenceFragment;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.services.GPSService;
import com.torvovo.applica.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run onboarding: four pages (country, study level, university, program) whose lists and
 * selections live here, shared by the page fragments.
 */
public class SetPreferencesActivity extends BaseActivity {

    /**
     * There is one full list and one selection per page, public so the page fragments can read and
     * change them directly; all start empty.
     */
    public List<Country> mCountryList = new ArrayList<>();
    public List<Country> mSelectedCountryList = new ArrayList<>();
    public List<StudyLevel> mStudyLevelList = new ArrayList<>();
    public List<StudyLevel> mSelectedStudyLevelList = new ArrayList<>();
    public List<University> mUniversityList = new ArrayList<>();
    public List<University> mSelectedUniversityList = new ArrayList<>();
    public List<Program> mProgramList = new ArrayList<>();
    public List<Program> mSelectedProgramList = new ArrayList<>();
    public ViewPager viewPager;
    public FragmentStatePagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_preferences);
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget((ImageView) findViewById(R.id.progressimage)));
        viewPager = findViewById(R.id.viewPager);
        // Pages only change through the pages' own buttons, so the one-country rule holds.
        viewPager.setOnTouchListener((v, event) -> true);
        mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions map as 0 country, 1 study level and 2 university; the default branch
                // serves position 3, the last of the four counted by getCount.
                switch (position) {
                    case 0: return SetCountryPreferenceFragment.newInstance("", "");
                    case 1: return new SetStudyLevelPreferenceFragment();
                    case 2: return SetUniversityPreferenceFragment.newInstance("", "");
                    default: return SetProgramPreferenceFragment.newInstance("", "");
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
        // All four pages stay alive: a recreated country page would fetch its list again on top of the kept one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With all pages kept alive, instantiateItem returns the fragment already built
                // for this position instead of creating another, so the casts below reach the page
                // on screen.
                Object page = mAdapter.instantiateItem(viewPager, position);
                // Each list is requested only when its page is selected while the list is empty;
                // coming back to a page that already has items asks for nothing. Position 0 has no
                // branch here, and each cast matches the fragment type getItem returns for that
                // position.
                if (position == 1 && mStudyLevelList.isEmpty()) {
                    ((SetStudyLevelPreferenceFragment) page).getStudyLevels(1, "");
                } else if (position == 2 && mUniversityList.isEmpty()) {
                    ((SetUniversityPreferenceFragment) page).getUniversities(1, "");
                } else if (position == 3 && mProgramList.isEmpty()) {
                    ((SetProgramPreferenceFragment) page).getPrograms(1, "");
                }
            }
        });
        // Asks for fine and coarse location at startup; 11 is the request code the permission
        // result callback receives.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
    }

    /**
     * Called off the main thread when the interests are saved: keeps the device's location as the
     * selected one.
     */
    public void getLocation() {
        // Any exception from the location service is printed and swallowed, so the caller never
        // learns of a failure, and whatever was saved before it stays.
        try {
            GPSService mGPSService = new GPSService(this);
            mGPSService.getLocation();
            // Nothing is saved when no location is available; latitude and longitude are stored as
            // decimal strings, and selected_location only when getLocationAddress returns an
            // address, taking its first line.
            if (mGPSService.isLocationAvailable) {
                Address address = mGPSService.getLocationAddress();
                Utilities.getInstance(this).saveStringPreferences("selected_latitude", String.valueOf(mGPSService.getLatitude()));
                Utilities.getInstance(this).saveStringPreferences("selected_longitude", String.valueOf(mGPSService.getLongitude()));
                if (address != null) {
                    Utilities.getInstance(this).saveStringPreferences("selected_location", address.getAddressLine(0));
                }
            }
            mGPSService.closeGPS();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startResideMenuActivity() {
        // Calling finish after starting the menu removes onboarding from the back stack, so Back
        // from the menu does not return here.
        startActivity(new Intent(this, ResideMenuActivity.class));
        finish();
    }
}
