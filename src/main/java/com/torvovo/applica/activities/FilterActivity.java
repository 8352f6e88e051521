/*
 * Shows a filter menu in which each row opens a selection screen for countries, universities,
 * study areas or study levels, passing the selections already saved in preferences and an
 * "is_save_filter" flag set to true. Boolean extras from the launching intent hide rows:
 * "show_university_filter" hides the university row, and "show_consultant_filter" hides every row
 * except country. The back image, the done button and the system back button all close the screen
 * with RESULT_OK and an empty intent, so the result carries no data and the selections live only
 * in preferences.
 */
package com.torvovo.applica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torvovo.applica.R;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.util.List;

public class FilterActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout rlSelectCountry;
    RelativeLayout rlSelectUniversity;
    RelativeLayout rlSelectStudyArea;
    RelativeLayout rlSelectStudyLevel;
    Button btn_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        setDefaultToolbar();
        setToolbarTitle(getResources().getString(R.string.title_filter));
        showBackButton();
        initialize();
        clickListeners();
    }

    private void initialize() {
        rlSelectCountry = findViewById(R.id.rl_select_country);
        rlSelectUniversity = findViewById(R.id.rl_select_university);
        rlSelectStudyArea = findViewById(R.id.rl_select_study_area);
        rlSelectStudyLevel = findViewById(R.id.rl_select_study_level);
        btn_done = findViewById(R.id.btn_done);

        // The two extras are checked one after the other, so when both are true the university row
        // is hidden twice with the same outcome.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("show_university_filter", false))
                rlSelectUniversity.setVisibility(View.GONE);
        }
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("show_consultant_filter", false)) {
                rlSelectUniversity.setVisibility(View.GONE);
                rlSelectStudyArea.setVisibility(View.GONE);
                rlSelectStudyLevel.setVisibility(View.GONE);
            }
        }

    }

    private void clickListeners() {
        rlSelectCountry.setOnClickListener(this);
        rlSelectUniversity.setOnClickListener(this);
        rlSelectStudyArea.setOnClickListener(this);
        rlSelectStudyLevel.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        btn_done.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Back and done are handled the same way; neither checks the current selections.
        if (view == ivBack || view == btn_done) {
            finishActivityWithResultOK();
        } else if (view == rlSelectCountry) {
            showSelectCountryActivity();
        } else if (view == rlSelectUniversity) {
            showSelectUniversityActivity();
        }  else if (view == rlSelectStudyArea) {
            showSelectStudyAreaActivity();
        }  else if (view == rlSelectStudyLevel) {
            showSelectStudyLevelActivity();
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }



    /**
     * The university selector gets up to three saved lists (universities, countries and study
     * levels), and each is added only when preferences return a non-null list, so an unsaved
     * category is simply absent from the bundle.
     */
    private void showSelectUniversityActivity() {
        Intent intent = new Intent(this, SelectUniversityActivity.class);
        Bundle bundle = new Bundle();
        List<University> selectUniversityList = Utilities.getInstance(this).getListPreferences("selected_universities", University.class);
        if (selectUniversityList != null)
            bundle.putSerializable("selected_universities", (Serializable) selectUniversityList);

        List<Country> selectedCountries = Utilities.getInstance(this).getListPreferences("selected_countries", Country.class);
        if (selectedCountries != null)
            bundle.putSerializable("selected_countries", (Serializable) selectedCountries);

        List<StudyLevel> selectedLevels = Utilities.getInstance(this).getListPreferences("selected_study_level", StudyLevel.class);
        if (selectedLevels != null)
            bundle.putSerializable("selected_study_level", (Serializable) selectedLevels);

        bundle.putBoolean("is_save_filter", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Passes only the saved countries; unlike the other rows this screen is started for a result,
     * with request code 101.
     */
    private void showSelectCountryActivity() {
        Intent intent = new Intent(this, SelectCountryActivity.class);

        Bundle bundle = new Bundle();
        List<Country> selectCountriesList = Utilities.getInstance(this).getListPreferences("selected_countries", Country.class);
        if (selectCountriesList != null)
            bundle.putSerializable("selected_countries", (Serializable) selectCountriesList);

        bundle.putBoolean("is_save_filter", true);
        intent.putExtras(bundle);
        startActivityForResult(intent,101);

    }

    /**
     * The study area row opens the program selector with the lists saved under
     * "selected_programs".
     */
    private void showSelectStudyAreaActivity() {
        Intent intent = new Intent(this, SelectProgramActivity.class);
        Bundle bundle = new Bundle();

        List<Program> selectProgramList = Utilities.getInstance(this).getListPreferences("selected_programs", Program.class);
        if (selectProgramList != null)
            bundle.putSerializable("selected_programs", (Serializable) selectProgramList);

        bundle.putBoolean("is_save_filter", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showSelectStudyLevelActivity() {
        Intent intent = new Intent(this, SelectStudyLevelActivity.class);
        Bundle bundle = new Bundle();

        List<StudyLevel> selectedLevels = Utilities.getInstance(this).getListPreferences("selected_study_level", StudyLevel.class);
        if (selectedLevels != null)
            bundle.putSerializable("selected_study_level", (Serializable) selectedLevels);

        bundle.putBoolean("is_save_filter", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * super is not called, so the system back button ends the screen with RESULT_OK instead of the
     * default canceled result.
     */
    @Override
    public void onBackPressed() {
        finishActivityWithResultOK();
    }

    /**
     * Public, and used for the back image, the done button and the system back button alike.
     */
    public void finishActivityWithResultOK() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
