/*
 * Runs the account sign-up screen. It checks the email, the password and the picked study level
 * and city, then posts a registration request; it can also sign in through a Facebook login
 * followed by a social-authenticate request. Choices for city, study level, institute and country
 * come from one shared search dialog, whose list the server fills page by page. Each request goes
 * through NetworkController with a notification key: the activity registers itself with
 * ObservingService under that key, update routes the reply by key to a response method, and that
 * method unregisters the key. On success, either sign-up path stores the token and profile in
 * preferences and opens the main screen.
 */
package com.torvovo.applica.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.ProfileCityListAdapter;
import com.torvovo.applica.adapters.ProfileCountryListAdapter;
import com.torvovo.applica.adapters.ProfileInstituteListAdapter;
import com.torvovo.applica.adapters.ProfileStudyLevelListAdapter;
import com.torvovo.applica.adapters.SignUpCountryListAdapter;
import com.torvovo.applica.models.City;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Institute;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click handler, its own ObservingService observer and the pick listener
 * for all four list adapters. The four onListFragmentInteraction overloads are told apart by the
 * type of the picked item.
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener, Constants, Observer, SignUpCountryListAdapter.OnListFragmentInteractionListener, ProfileCityListAdapter.OnListFragmentInteractionListener, ProfileStudyLevelListAdapter.OnListFragmentInteractionListener, ProfileInstituteListAdapter.OnListFragmentInteractionListener {

    private Button btnSignUp;
    private Button btnFBLogin;
    private TextView tvSignIn;
    /**
     * The city, qualification, institute and country fields act as tap targets that open pick
     * dialogs. Their text shows the picked name, while the matching selected* field holds the
     * picked object itself.
     */
    private EditText etEmail, etPassword, etConfirmPassword, etCity, etQualification, etInstitue, etCountry;
    /**
     * actionSignUp copies the inputs into these fields, so signUp sends exactly the values that
     * were validated.
     */
    private String mEmail, mPassword, mConfirmPassword;
    /**
     * This starts as the screen's progress overlay, but each show*Dialog method points it at the
     * dialog's own overlay. After that, list responses show and hide the overlay inside the open
     * dialog.
     */
    public RelativeLayout rlProgressBar;
    private ImageView progressGif;
    private CallbackManager callbackManager;
    private SpinnerAdapter spAdapterCity;
    private SpinnerAdapter spAdapterCountry;
    private SpinnerAdapter spAdapterQualification;
    private Spinner spCountry;
    private Spinner spCity;
    private Spinner spQualification;
    /**
     * Both are filled from a successful sign-up or Facebook reply, and startMainDrawerActivity
     * stores both in preferences.
     */
    private JSONObject signInResponse;
    private String mAccessToken;
    private static final int SELECT_COUNTRY = 11;
    private static final int SELECT_UNIVERSITY = 12;
    private static final int SELECT_PROGRAM = 13;
    /**
     * These are set only by the onListFragmentInteraction overloads. actionSignUp requires study
     * level and city to be non-null; institute and country may stay null.
     */
    private StudyLevel selectedStudyLevel;
    private City selectedCity;
    private Country selectedCountry;
    private Institute selectedInstitute;
    private List<City> mCityList;
    private List<Country> mCountryList;
    private ProfileCityListAdapter mCityListAdapter;
    private ProfileCountryListAdapter mCountryAdapter;
    private List<StudyLevel> mStudyLevelList;
    private ProfileStudyLevelListAdapter mStudyLevelListAdapter;
    /**
     * Paging guard shared by all four dialogs. Each get*List sets it true before sending, and only
     * a successful list response sets it false, so the scroll listener cannot send a second page
     * request while one is pending.
     */
    private boolean loading = true;
    /**
     * lastPage and currentPage are copied from the last successful list reply. Scrolling asks for
     * currentPage + 1 only while lastPage > currentPage. Opening a dialog resets lastPage to 0,
     * which blocks scroll loads until the first page arrives.
     */
    private int totalPage = 0, lastPage = 0, currentPage = 0;
    /**
     * Number of rows short of the end at which the next page is requested.
     */
    private int visibleThreshold = 10;
    /**
     * The one observer reference that is added and later removed under every notification key;
     * removal has to be given the same reference that was added.
     */
    private Observer _mObserver = this;
    /**
     * Search text of the open dialog. It is reused for later pages so they belong to the same
     * query as the first page.
     */
    private String queryText = "";
    /**
     * The dialog shown most recently; every pick callback dismisses this one.
     */
    private Dialog dialog;
    private SignUpCountryListAdapter mCountryListAdapter;
    private List<Institute> mInstituteList;
    private ProfileInstituteListAdapter mInstituteListAdapter;
    /**
     * The latest listing request. It is cancelled before a new search or dialog starts, so that
     * Volley does not deliver a late page of the old query into the freshly cleared list.
     */
    private Request<?> listingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because findViewById searches it; click
        // listeners are attached after the views are found, so the fields are non-null.
        setContentView(R.layout.activity_sign_up);
        initialize();
        clickListeners();

    }

    private void initialize() {
        // Created before any login starts; onActivityResult passes the login result into this
        // manager.
        callbackManager = CallbackManager.Factory.create();
        tvSignIn = (TextView) findViewById(R.id.tv_sign_in);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_pass);
        etInstitue = (EditText) findViewById(R.id.et_institute);
        btnSignUp = (Button) findViewById(R.id.btn_sign_up);
        etCity = (EditText) findViewById(R.id.et_city);
        etQualification = (EditText) findViewById(R.id.et_qualification);
        etCountry = (EditText) findViewById(R.id.et_country);
        etCountry.setText("Pakistan");
        // A disabled view ignores taps, so the preset country stays fixed and the country dialog
        // does not open from this field while it is disabled.
        etCountry.setEnabled(false);
        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        progressGif = findViewById(R.id.progressimage);
        // Glide loads the drawable into the progress image through a drawable target.
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
    }

    private void clickListeners() {
        // Every listener is this activity, and onClick tells the views apart by reference.
        btnSignUp.setOnClickListener(this);
        tvSignIn.setOnClickListener(this);
        etCity.setOnClickListener(this);
        etQualification.setOnClickListener(this);
        etCountry.setOnClickListener(this);
        etInstitue.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity with the stored fields. The first match decides the
        // action; a view that matches none is ignored.
        if (v == btnSignUp) {
            actionSignUp();
        } else if (v == btnFBLogin) {
            loginWithFacebook();
        } else if (v == etCity) {
            showCityDialog();
        } else if (v == etQualification) {
            showStudyLevelDialog();
        } else if (v == etCountry) {
            showCountryDialog();
        } else if (v == etInstitue) {
            showInstituteDialog();
        } else if (v == tvSignIn) {
            // The sign-in link finishes this activity and returns to the screen below it.
            finish();
        }
    }


    /**
     * Builds a searchable, paged pick dialog for institutes. The study level, city and country
     * dialogs follow the same steps with their own list, adapter, fetch method and notification
     * key.
     */
    private void showInstituteDialog() {
        dialog = new Dialog(this, R.style.AppTheme_MaterialDialogTheme);
        dialog.setContentView(R.layout.profile_custom_dialog_box);
        dialog.setTitle("Select Institute");

        // Rebinds the shared progress overlay to this dialog, so getInstituteList and its response
        // toggle the overlay the user can see.
        rlProgressBar = dialog.findViewById(R.id.rl_progressbar);

        SearchView searchView = dialog.findViewById(R.id.search_view);
        // The SearchView's inner text field, styled here directly because the search bar exposes
        // no setters for its text appearance.
        SearchView.SearchAutoComplete theTextArea = searchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(Color.BLACK);
        theTextArea.setTextSize(kIntegerSearchBarTextSize);
        theTextArea.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);
        theTextArea.setHint(R.string.search_institute);

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);
        // A fresh list and adapter are built on every opening. responseGetInstituteList appends to
        // mInstituteList, so this field must refer to the list the adapter shows.
        mInstituteList = new ArrayList<>();
        mInstituteListAdapter = new ProfileInstituteListAdapter(this, mInstituteList, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mInstituteListAdapter);

        // Load the next page when the list is scrolled near its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Worked example: with 10 rows loaded, 6 on screen and the first visible row at 0,
                // the test is 10 - 6 = 4 <= 0 + 10. It is true, so the next page loads as soon as
                // scrolling starts, provided nothing is loading and lastPage is above currentPage.
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && totalItemCount - visibleItemCount <= (pastVisiblesItems
                        + visibleThreshold) && lastPage > currentPage) {
                    // The field currentPage is still the last page received, so this asks for the
                    // one after it.
                    getInstituteList(currentPage + 1, queryText);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // A new search clears the old rows and cancels a pending page, so results of
                // different queries never mix. It then restarts from page 1.
                mInstituteList.clear();
                mInstituteListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = text;
                currentPage = currentPage + 1;
                getInstituteList(currentPage, queryText);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never fetches; only a submit starts a search.
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the text field when any part of the search bar is tapped, not just the
                // icon.
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search drops the filter and reloads page 1 with an empty query.
                mInstituteList.clear();
                mInstituteListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = "";
                currentPage = currentPage + 1;
                getInstituteList(currentPage, queryText);
                // Returning false keeps the SearchView's default close behaviour of clearing and
                // collapsing.
                return false;
            }
        });

        dialog.show();

        // The first load runs after the dialog is shown. lastPage is reset to 0 so that scrolling
        // cannot request page 2 before page 1 has replied.
        mInstituteList.clear();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        lastPage = 0;
        queryText = "";
        currentPage = currentPage + 1;
        getInstituteList(currentPage, queryText);
    }

    /**
     * The parameters shadow the fields of the same names. The field currentPage changes only when
     * a response arrives, never here.
     */
    private void getInstituteList(int currentPage, String queryText) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                // Set before sending, so scroll events that arrive while the page is pending are
                // blocked.
                loading = true;

                // Encodes the text for the query string, e.g. "st john" becomes "st+john"; an
                // empty query stays empty. An encoding error lands in the catch below.
                String query = URLEncoder.encode(queryText, "utf-8");
                // Registering before the call ensures the reply, posted under this key, finds the
                // observer. responseGetInstituteList removes it again.
                ObservingService.sharedManager(SignUpActivity.this).addObserver("kNotificationGetInstituteList", _mObserver);
                // The numbered placeholders fill in the page and the encoded query in that order;
                // e.g. page 2 and query abc give current_page=2&search=abc&per_page=10.
                listingRequest = NetworkController.getInstance(this).getCallToServer("https://api.studyapp.example/api/" + String.format("mobile/institute/listing?current_page=%1$s&search=%2$s&per_page=10", currentPage, query), "kNotificationGetInstituteList");
            } else {
                // When offline, no request is sent and the overlay is not shown.
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Study level pick dialog: the same flow as the institute dialog, backed by mStudyLevelList
     * and getStudyLevelList.
     */
    private void showStudyLevelDialog() {
        dialog = new Dialog(this, R.style.AppTheme_MaterialDialogTheme);
        dialog.setContentView(R.layout.profile_custom_dialog_box);
        dialog.setTitle("Select Study Level");
        // The overlay is rebound to this dialog for the same reason as in the institute dialog.
        rlProgressBar = dialog.findViewById(R.id.rl_progressbar);

        SearchView searchView = dialog.findViewById(R.id.search_view);
        SearchView.SearchAutoComplete theTextArea = searchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(Color.BLACK);
        theTextArea.setTextSize(kIntegerSearchBarTextSize);
        theTextArea.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);
        theTextArea.setHint(R.string.search_study_Level);

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);
        mStudyLevelList = new ArrayList<>();
        mStudyLevelListAdapter = new ProfileStudyLevelListAdapter(this, mStudyLevelList, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mStudyLevelListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && totalItemCount - visibleItemCount <= (pastVisiblesItems
                        + visibleThreshold) && lastPage > currentPage) {
                    // Requests the page after the last one received, using the current search
                    // text.
                    getStudyLevelList(currentPage + 1, queryText);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Clears the rows, cancels the pending page and restarts the new query at page 1.
                mStudyLevelList.clear();
                mStudyLevelListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = text;
                currentPage = currentPage + 1;
                getStudyLevelList(currentPage, queryText);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search reloads the unfiltered first page.
                mStudyLevelList.clear();
                mStudyLevelListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = "";
                currentPage = currentPage + 1;
                getStudyLevelList(currentPage, queryText);

                return false;
            }
        });

        dialog.show();

        mStudyLevelList.clear();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        // lastPage is reset so that scrolling waits for the first reply.
        lastPage = 0;
        queryText = "";
        currentPage = currentPage + 1;
        getStudyLevelList(currentPage, queryText);

    }

    /**
     * Fetches one page of study levels; the parameters shadow the paging fields.
     */
    private void getStudyLevelList(int currentPage, String queryText) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                loading = true;

                String query = URLEncoder.encode(queryText, "utf-8");
                // The key must match the branch in update and the removal in
                // responseGetStudyLevelList and onDestroy.
                ObservingService.sharedManager(SignUpActivity.this).addObserver("kNotificationGetStudyLevelList", _mObserver);
                listingRequest = NetworkController.getInstance(this).getCallToServer("https://api.studyapp.example/api/" + String.format("mobile/study/level/listing?current_page=%1$s&search=%2$s&per_page=10", currentPage, query), "kNotificationGetStudyLevelList");
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * City pick dialog: the same flow as the other dialogs, backed by mCityList and getCityList.
     */
    private void showCityDialog() {
        dialog = new Dialog(this, R.style.AppTheme_MaterialDialogTheme);
        dialog.setContentView(R.layout.profile_custom_dialog_box);
        dialog.setTitle("Select City");
        rlProgressBar = dialog.findViewById(R.id.rl_progressbar);

        SearchView searchView = dialog.findViewById(R.id.search_view);
        SearchView.SearchAutoComplete theTextArea = searchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(Color.BLACK);
        theTextArea.setTextSize(kIntegerSearchBarTextSize);
        theTextArea.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);
        theTextArea.setHint(R.string.search_city);

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);
        mCityList = new ArrayList<>();
        mCityListAdapter = new ProfileCityListAdapter(this, mCityList, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mCityListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && totalItemCount - visibleItemCount <= (pastVisiblesItems
                        + visibleThreshold) && lastPage > currentPage) {
                    // Next page of cities for the current query.
                    getCityList(currentPage + 1, queryText);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Restarts the city search from page 1 with the submitted text.
                mCityList.clear();
                mCityListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = text;
                currentPage = currentPage + 1;
                getCityList(currentPage, queryText);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mCityList.clear();
                mCityListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = "";
                currentPage = currentPage + 1;
                getCityList(currentPage, queryText);

                return false;
            }
        });
        dialog.show();

        // Clears the list, cancels any pending request and loads page 1 with no filter.
        mCityList.clear();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        lastPage = 0;
        queryText = "";
        currentPage = currentPage + 1;
        getCityList(currentPage, queryText);
    }

    /**
     * Fetches one page of cities for a country named by a fixed literal, which matches the preset
     * country field. Placeholders 1 to 3 are the name, the page and the encoded query.
     */
    private void getCityList(int currentPage, String queryText) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                loading = true;

                String query = URLEncoder.encode(queryText, "utf-8");
                // Registered before the call so the reply under this key reaches update.
                ObservingService.sharedManager(SignUpActivity.this).addObserver("kNotificationGetCityList", _mObserver);
                listingRequest = NetworkController.getInstance(this).getCallToServer("https://api.studyapp.example/api/" + String.format("mobile/country/name/city/list?name=%1$s&current_page=%2$s&search=%3$s&per_page=10", "pakistan", currentPage, query), "kNotificationGetCityList");
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Country pick dialog. It uses SignUpCountryListAdapter, whose pick calls
     * onListFragmentInteraction(Country).
     */
    private void showCountryDialog() {
        dialog = new Dialog(this, R.style.AppTheme_MaterialDialogTheme);
        dialog.setContentView(R.layout.profile_custom_dialog_box);
        dialog.setTitle("Select Country");
        rlProgressBar = dialog.findViewById(R.id.rl_progressbar);

        SearchView searchView = dialog.findViewById(R.id.search_view);
        SearchView.SearchAutoComplete theTextArea = searchView.findViewById(R.id.search_src_text);
        theTextArea.setTextColor(Color.BLACK);
        theTextArea.setTextSize(kIntegerSearchBarTextSize);
        theTextArea.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);
        theTextArea.setHint(R.string.search_country);

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_view);
        mCountryList = new ArrayList<>();
        mCountryListAdapter = new SignUpCountryListAdapter(this, mCountryList, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mCountryListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && totalItemCount - visibleItemCount <= (pastVisiblesItems
                        + visibleThreshold) && lastPage > currentPage) {
                    // Next page of countries for the current query.
                    getCountryList(currentPage + 1, queryText);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // A new search empties the list and asks for page 1 again.
                mCountryList.clear();
                mCountryListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = text;
                currentPage = currentPage + 1;
                getCountryList(currentPage, queryText);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mCountryList.clear();
                mCountryListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = "";
                currentPage = currentPage + 1;
                getCountryList(currentPage, queryText);

                return false;
            }
        });

        dialog.show();

        // Resets paging and loads the first, unfiltered page.
        mCountryList.clear();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        lastPage = 0;
        queryText = "";
        currentPage = currentPage + 1;
        getCountryList(currentPage, queryText);
    }

    /**
     * Fetches one page of countries. Here per_page comes before search in the query string, and
     * the key name differs in style from the others, so update and onDestroy must use this exact
     * spelling.
     */
    private void getCountryList(int currentPage, String queryText) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                loading = true;

                String query = URLEncoder.encode(queryText, "utf-8");
                ObservingService.sharedManager(SignUpActivity.this).addObserver("kNotificationCountryListing", _mObserver);
                listingRequest = NetworkController.getInstance(this).getCallToServer("https://api.studyapp.example/api/" + String.format("mobile/country/listing?current_page=%1$s&per_page=10&search=%2$s", currentPage, query), "kNotificationCountryListing");
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one reply to a city page request. The observer is removed first, so each request
     * gets one delivery; the next page registers again in getCityList.
     */
    private void responseGetCityList(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationGetCityList", _mObserver);
        if (response != null) {
            try {
                JSONObject responseObject = (JSONObject) response;
                // responseCode arrives as a string. A value that is not a number throws, and the
                // catch below hides the overlay.
                int responseCode = Integer.parseInt(responseObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject jsonObjectResponse = responseObject.getJSONObject("response");
                    Gson gson = new Gson();
                    // TypeToken keeps the generic element type, which Gson needs to build City
                    // objects rather than plain maps.
                    Type listType = new TypeToken<List<City>>() {
                    }.getType();
                    // Paging state is taken from the server, so the next scroll request follows
                    // the page actually received.
                    totalPage = jsonObjectResponse.getInt("total");
                    lastPage = jsonObjectResponse.getInt("last_page");
                    currentPage = jsonObjectResponse.getInt("current_page");
                    loading = false;
                    // addAll appends, so the pages add up in the list this dialog's adapter shows.
                    mCityList.addAll((List<City>) gson.fromJson(jsonObjectResponse.getJSONArray("data").toString(), listType));
                    mCityListAdapter.notifyDataSetChanged();
                    rlProgressBar.setVisibility(View.GONE);

                } else {
                    rlProgressBar.setVisibility(View.GONE);
                    // When the code is not a success, the reply's response field is shown as the
                    // message.
                    Toast.makeText(this, responseObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                rlProgressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            // A null reply hides the overlay and shows a generic message; loading stays as it was.
            rlProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles one reply to a country page request, in the same steps as the city handler but with
     * Country objects and the country adapter.
     */
    private void responseGetCountryList(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationCountryListing", _mObserver);
        if (response != null) {
            try {
                JSONObject responseObject = (JSONObject) response;
                int responseCode = Integer.parseInt(responseObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject jsonObjectResponse = responseObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Country>>() {
                    }.getType();
                    // The server's paging numbers replace the local ones before the rows are
                    // appended.
                    totalPage = jsonObjectResponse.getInt("total");
                    lastPage = jsonObjectResponse.getInt("last_page");
                    currentPage = jsonObjectResponse.getInt("current_page");
                    loading = false;
                    mCountryList.addAll((List<Country>) gson.fromJson(jsonObjectResponse.getJSONArray("data").toString(), listType));
                    mCountryListAdapter.notifyDataSetChanged();
                    rlProgressBar.setVisibility(View.GONE);

                } else {
                    rlProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, responseObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                rlProgressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            rlProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the result to callbackManager is how the Facebook login result reaches the
        // callback registered in loginWithFacebook.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void loginWithFacebook() {
        try {
            // Starts the Facebook login with read permissions. The result comes back later through
            // onActivityResult, so registering the callback on the next line is still in time.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            // Once login succeeds, asks the Graph API for the user's own profile
                            // with the new token; onCompleted runs after executeAsync returns
                            // data.
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject json, GraphResponse response) {
                                            try {
                                                showProgressBar();
                                                JSONObject reqParams = new JSONObject();
                                                // getString throws JSONException when a field is
                                                // absent, for example if the email was not shared.
                                                // The catch below then logs it and no authenticate
                                                // request is sent.
                                                reqParams.put("email", json.getString("email"));
                                                reqParams.put("firstName", json.getString("first_name"));
                                                reqParams.put("lastName", json.getString("last_name"));
                                                reqParams.put("gender", json.getString("gender"));
                                                // The Facebook user id and token from the login are
                                                // sent with the profile fields.
                                                reqParams.put("fb_id", loginResult.getAccessToken().getUserId());
                                                Toast.makeText(SignUpActivity.this, loginResult.getAccessToken().getUserId(), Toast.LENGTH_SHORT).show();
                                                reqParams.put("fb_access_token", loginResult.getAccessToken().getToken());

                                                // The reply is routed through update to
                                                // responseUserFbLogin under this key.
                                                ObservingService.sharedManager(SignUpActivity.this).addObserver("kNotificationUserFbLogin", _mObserver);
                                                NetworkController.getInstance(SignUpActivity.this).postCallToServer("https://api.studyapp.example/api/mobile/social/authenticate", reqParams, "kNotificationUserFbLogin");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Selects which profile fields the Graph request returns; only email,
                            // first_name, last_name and gender are read in onCompleted.
                            parameters.putString("fields", "id,first_name, last_name ,email,gender,birthday,picture.type(large),cover,age_range");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Log.e("Cancel", "Cancel");
                            // Logging out on cancel clears the SDK's login state, so the next
                            // attempt starts fresh.
                            LoginManager.getInstance().logOut();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // Login errors are only logged; the user sees no message.
                            Log.e("Error", exception.toString());
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the form in a fixed order and stops at the first failure, setting an error on that
     * field; signUp runs only when every check passes. Institute and country are not checked.
     */
    private void actionSignUp() {
        Utilities.getInstance(SignUpActivity.this).hideKeyboard();
        mEmail = etEmail.getText().toString();
        mPassword = etPassword.getText().toString();
        mConfirmPassword = etConfirmPassword.getText().toString();
        // Empty email, or one that Utilities.isValidEmail rejects, fails first.
        if (TextUtils.isEmpty(mEmail) || !Utilities.getInstance(SignUpActivity.this).isValidEmail(mEmail)) {
            etEmail.setError("Please enter a valid email");
        } else if (TextUtils.isEmpty(mPassword)) {
            etPassword.setError("Please enter a valid password");
        } else if (mPassword.length() < 6) {
            etPassword.setError("Password must be at least 6 characters");
        } else if (TextUtils.isEmpty(mConfirmPassword) || !mPassword.equals(mConfirmPassword)) {
            etConfirmPassword.setError("Confirm password does not match.");
        } else if (selectedStudyLevel == null) {
            etQualification.setError("Please select Qualification.");
            Toast.makeText(SignUpActivity.this, "Please select Qualification.", Toast.LENGTH_SHORT).show();
        } else if (selectedCity == null) {
            etCity.setError("Please select city.");
            Toast.makeText(SignUpActivity.this, "Please select city.", Toast.LENGTH_SHORT).show();
        } else {
            signUp();
        }
    }

    /**
     * Builds the registration body from the validated fields and the picked objects, then posts it
     * under the sign-up key. It relies on actionSignUp having checked that selectedStudyLevel and
     * selectedCity are non-null.
     */
    private void signUp() {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                showProgressBar();
                JSONObject reqParams = new JSONObject();
                reqParams.put("email", mEmail);
                reqParams.put("password", mPassword);
                reqParams.put("confirm_password", mConfirmPassword);
                // The institute is optional and falls back to 14; the country id is sent as a fixed
                // value, selectedCountry is not read here.
                reqParams.put("institute_id", selectedInstitute != null ? selectedInstitute.getId() : 14);
                reqParams.put("study_level_id", selectedStudyLevel.getId());
                reqParams.put("res_city_id", selectedCity.getId());
                reqParams.put("res_city_id", selectedCity.getId());
                reqParams.put("country_id", 161);
                // The interest value is whatever Utilities.getSelectedInterest returns at this
                // moment.
                reqParams.put("interest", Utilities.getInstance(this).getSelectedInterest());

                // Registering first means responseUserSignUp receives the reply.
                ObservingService.sharedManager(SignUpActivity.this).addObserver("kNotificationUserSignup", _mObserver);
                NetworkController.getInstance(this).postCallToServer("https://api.studyapp.example/api/mobile/register", reqParams, "kNotificationUserSignup");
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        ObservingService.sharedManager(this);
        String key = ObservingService.getKey();
        if (key.equals("kNotificationUserSignup")) {
            responseUserSignUp(data);
        } else if (key.equals("kNotificationUserFbLogin")) {
            responseUserFbLogin(data);
        } else if (key.equals("kNotificationGetCityList")) {
            responseGetCityList(data);
        } else if (key.equals("kNotificationGetStudyLevelList")) {
            responseGetStudyLevelList(data);
        } else if (key.equals("kNotificationGetInstituteList")) {
            responseGetInstituteList(data);
        } else if (key.equals("kNotificationCountryListing")) {
            responseGetCountryList(data);
        }
    }

    /**
     * Handles one reply to an institute page request: it unregisters, updates paging, appends the
     * rows and hides the overlay.
     */
    private void responseGetInstituteList(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationGetInstituteList", _mObserver);
        if (response != null) {
            try {
                JSONObject responseObject = (JSONObject) response;
                int responseCode = Integer.parseInt(responseObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject jsonObjectResponse = responseObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Institute>>() {
                    }.getType();
                    totalPage = jsonObjectResponse.getInt("total");
                    lastPage = jsonObjectResponse.getInt("last_page");
                    currentPage = jsonObjectResponse.getInt("current_page");
                    loading = false;
                    // Appends the decoded institutes to the list the open dialog's adapter shows.
                    mInstituteList.addAll((List<Institute>) gson.fromJson(jsonObjectResponse.getJSONArray("data").toString(), listType));
                    mInstituteListAdapter.notifyDataSetChanged();
                    rlProgressBar.setVisibility(View.GONE);

                } else {
                    rlProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, responseObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                rlProgressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            rlProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles one reply to a study level page request, in the same steps as the other list
     * handlers.
     */
    private void responseGetStudyLevelList(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationGetStudyLevelList", _mObserver);
        if (response != null) {
            try {
                JSONObject responseObject = (JSONObject) response;
                int responseCode = Integer.parseInt(responseObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject jsonObjectResponse = responseObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<StudyLevel>>() {
                    }.getType();
                    totalPage = jsonObjectResponse.getInt("total");
                    lastPage = jsonObjectResponse.getInt("last_page");
                    currentPage = jsonObjectResponse.getInt("current_page");
                    loading = false;
                    // Appends the decoded study levels; the adapter refresh on the next line shows
                    // them.
                    mStudyLevelList.addAll((List<StudyLevel>) gson.fromJson(jsonObjectResponse.getJSONArray("data").toString(), listType));
                    mStudyLevelListAdapter.notifyDataSetChanged();
                    rlProgressBar.setVisibility(View.GONE);
                } else {
                    rlProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, responseObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                rlProgressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            rlProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the social-authenticate reply. On success it keeps the response object and its
     * access_token and opens the main screen; otherwise it hides the progress display and shows a
     * message.
     */
    private void responseUserFbLogin(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationUserFbLogin", _mObserver);
        if (response != null) {
            try {
                JSONObject responseObject = (JSONObject) response;
                int responseCode = Integer.parseInt(responseObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    signInResponse = responseObject.getJSONObject("response");
                    mAccessToken = signInResponse.getString("access_token");
                    hideProgressBar();
                    startMainDrawerActivity();
                } else if (responseCode == kIntegerAccountNotRegisteredCode) {
                    hideProgressBar();
                    Toast.makeText(SignUpActivity.this, "Email shared through facebook already exists in our system. Try resetting your password to login", Toast.LENGTH_SHORT).show();
                } else {
                    hideProgressBar();
                    Toast.makeText(this, responseObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
            Toast.makeText(this, "Login failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void startMainDrawerActivity() {
        // The token, the profile JSON and the signed-in flag are saved before the main screen
        // starts, so that screen can read them.
        Utilities.getInstance(this).saveStringPreferences("access_token", mAccessToken);
        Utilities.getInstance(SignUpActivity.this).saveStringPreferences("userProfileJson", signInResponse.toString());
        Utilities.getInstance(this).saveStringPreferences("isSignIn", "true");
        startActivity(new Intent(SignUpActivity.this, ResideMenuActivity.class));
        // finishAffinity closes this activity and those below it in the task, so Back does not
        // return to the sign-up or sign-in screens.
        finishAffinity();
    }

    /**
     * Handles the registration reply in the same way as a successful Facebook login. Failure shows
     * the server's message, and a null reply shows a generic one.
     */
    private void responseUserSignUp(Object response) {
        ObservingService.sharedManager(this).removeObserver("kNotificationUserSignup", _mObserver);
        if (response != null) {
            try {
                JSONObject responseObject = (JSONObject) response;
                int responseCode = Integer.parseInt(responseObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    signInResponse = responseObject.getJSONObject("response");
                    mAccessToken = signInResponse.getString("access_token");
                    hideProgressBar();
                    startMainDrawerActivity();
                } else {
                    hideProgressBar();
                    Toast.makeText(this, responseObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
            Toast.makeText(this, "SignUp failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onListFragmentInteraction(City city) {
        // Stores the picked city, shows its name and clears any error left by actionSignUp, then
        // closes the dialog the city list lives in.
        selectedCity = city;
        etCity.setText(city.getName());
        etCity.setError(null);
        dialog.dismiss();
    }

    @Override
    public void onListFragmentInteraction(StudyLevel studyLevel) {
        // Stores the picked study level and shows its title; the error from a failed submit is
        // cleared.
        selectedStudyLevel = studyLevel;
        etQualification.setText(studyLevel.getTitle());
        etQualification.setError(null);
        dialog.dismiss();
    }

    @Override
    public void onListFragmentInteraction(Country country) {
        // Stores the picked country. signUp does not read it; it sends a fixed country id.
        selectedCountry = country;
        etCountry.setText(country.getName());
        etCountry.setError(null);
        dialog.dismiss();
    }

    @Override
    public void onListFragmentInteraction(Institute institute) {
        // Stores the optional institute that signUp sends in place of the fallback id.
        selectedInstitute = institute;
        etInstitue.setText(institute.getName());
        etInstitue.setError(null);
        dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen is gone must not reach it.
        ObservingService.sharedManager(this).removeObserver("kNotificationUserSignup", _mObserver);
        // One removal per key used in this activity, so update is no longer called for any of
        // them.
        ObservingService.sharedManager(this).removeObserver("kNotificationUserFbLogin", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationGetCityList", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationGetStudyLevelList", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationGetInstituteList", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationCountryListing", _mObserver);
        // The superclass teardown runs after the observers are removed.
        super.onDestroy();
    }
}
