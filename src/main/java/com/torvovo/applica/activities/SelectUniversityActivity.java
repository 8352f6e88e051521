/*
 * Lets the user pick universities from a paged server listing, filtered by the countries and study
 * levels passed in and by a search query, and returns the picks to the caller. onCreate reads the
 * extras, builds the views and asks for page 1. getUniversities posts a request and registers this
 * activity as an observer, and update hands the reply to responseGetUniversities, which
 * unregisters, stores the paging state and appends the rows. Scrolling near the end, submitting a
 * search or closing the search each start a new request; the last two first clear the list and
 * reset currentPage. Taps toggle entries in mSelectedUniversityList, which Done sends back as the
 * result.
 */
package com.torvovo.applica.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.UniversityFilterListAdapter;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.GridSpacingItemDecoration;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectUniversityActivity extends BaseActivity implements
        View.OnClickListener, UniversityFilterListAdapter.OnListItemClickListener, Observer,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener{

    private SearchView searchView;
    /**
     * Handle to the request still in flight, kept so a new search or a search close can cancel it
     * before asking for page 1 again.
     */
    private Request<?> listingRequest;
    private RecyclerView recyclerView;
    private Button btnDone;
    private TextView tvEmptyListMsg;
    private ImageView progressGif;
    /**
     * With a horizontal GridLayoutManager, one span means a single row that scrolls sideways.
     */
    private int mColumnCount = 1;

    private TextView txtSelected;
    private UniversityFilterListAdapter universityFilterListAdapter;

    private GridLayoutManager mGridLayoutManager;
    /**
     * The same observer reference is used to register and unregister for the listing key, so the
     * removes in responseGetUniversities and onDestroy match the add.
     */
    private Observer _mObserver = this;

    /**
     * Rows fetched so far; each successful page is appended, and only a search submit or close
     * empties it.
     */
    private List<University> mUniversityList = new ArrayList<>();
    /**
     * The user's picks: seeded from the "selected_universities" extra, changed by item taps, and
     * returned on Done.
     */
    public List<University> mSelectedUniversityList = new ArrayList<>();

    /**
     * JSON arrays of the ids of the countries and study levels passed in; each stays null when its
     * extra is absent.
     */
    private JSONArray selectedCountries, selectedStudyLevels;
    /**
     * currentPage starts at 0, so the first request asks for page 1; scrolling asks for
     * currentPage + 1. lastPage stays 0 until a response arrives, which keeps scroll paging off
     * until then.
     */
    private int totalPage = 0, lastPage = 0, currentPage = 0, visibleThreshold = 10;
    /**
     * Search text reused when scroll paging asks for later pages, so they match the first page's
     * filter.
     */
    private String queryText = "";
    /**
     * loading blocks scroll paging while a request is out; it starts true and only a successful
     * reply clears it. isSaveFilter comes from the "is_save_filter" extra and makes Done also save
     * the picks locally.
     */
    private boolean loading = true, isSaveFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_university);

        initialize();

        clickListeners();

        // The pre-increment turns currentPage 0 into 1, so the first request asks for page 1.
        getUniversities(++currentPage, "");
    }

    /**
     * Sends one page request for the given page and query; with no connection it only shows a
     * toast and changes no paging state. Any exception while building or sending is printed and
     * swallowed.
     */
    private void getUniversities(int pageNo, String query) {
        try {
            if (Utilities.getInstance(SelectUniversityActivity.this).isNetworkConnectionAvailable()) {

                showProgressBar();
                loading = true;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("current_page", pageNo);
                jsonObject.put("per_page", 100);
                jsonObject.put("search", query);
                // When no countries or study levels were passed in, the array is null and
                // Android's org.json put removes the key instead of storing a value.
                jsonObject.put("countryId", selectedCountries);
                jsonObject.put("studyLevelId", selectedStudyLevels);

                // Registering before the post puts the observer in place before the listing
                // notification for this request can be posted.
                ObservingService.sharedManager(SelectUniversityActivity.this).addObserver("kNotificationUniversityListing", _mObserver);
                listingRequest = NetworkController.getInstance(SelectUniversityActivity.this).postCallToServer("https://api.studyportal.example/api/mobile/university/listing", jsonObject, "kNotificationUniversityListing");
            } else {
                Toast.makeText(SelectUniversityActivity.this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before clickListeners, since it assigns the views that method wires, including
     * ivBack.
     */
    private void initialize() {

        rlProgressBar = findViewById(R.id.rl_progressbar);
        progressGif = findViewById(R.id.progressimage);

        Glide.with(SelectUniversityActivity.this)
                .load(R.drawable.ring_alt_red_2)
                .into(new DrawableImageViewTarget(progressGif));

        // Every extra is optional. An exception in any cast is printed and skips the keys read
        // after it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                if (bundle.containsKey("is_save_filter"))
                    isSaveFilter = bundle.getBoolean("is_save_filter");

                if (bundle.containsKey("selected_universities")) {
                    mSelectedUniversityList.clear();
                    mSelectedUniversityList.addAll((List<University>) bundle.getSerializable("selected_universities"));
                }

                if (bundle.containsKey("selected_countries")) {
                    List<Country> mSelectedCountryList = (List<Country>) bundle.getSerializable("selected_countries");

                    // Only the ids go into the request body: two countries with ids 3 and 7 become
                    // the JSON array [3,7].
                    selectedCountries = new JSONArray();
                    for (Country country : mSelectedCountryList)
                        selectedCountries.put(country.getId());
                }

                if (bundle.containsKey("selected_study_level")) {
                    List<StudyLevel> mSelectedStudyLevelList = (List<StudyLevel>) bundle.getSerializable("selected_study_level");

                    selectedStudyLevels = new JSONArray();
                    for (StudyLevel studyLevel : mSelectedStudyLevelList) {
                        selectedStudyLevels.put(studyLevel.getId());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        searchView = findViewById(R.id.search_view);
        setSearchView();
        btnDone = findViewById(R.id.btn_done);
        ivBack = findViewById(R.id.iv_back);
        txtSelected = findViewById(R.id.seeAllSelected);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);
        recyclerView = findViewById(R.id.recycler_view);

        mGridLayoutManager = new GridLayoutManager(this, mColumnCount, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));
        universityFilterListAdapter = new UniversityFilterListAdapter(SelectUniversityActivity.this, mUniversityList, mSelectedUniversityList, this);
        recyclerView.setAdapter(universityFilterListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mGridLayoutManager.getItemCount();
                // Example with threshold 10: with 100 items and 5 on screen, 100 - 5 = 95, so the
                // next page loads once firstVisibleItem reaches 85.
                int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

                // load the next page when close to the end of the list
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold) && lastPage > currentPage) {

                    // currentPage is not bumped here; it is taken from the reply's current_page,
                    // and loading stays true until then, so further scrolls do not repeat the
                    // request.
                    getUniversities(currentPage + 1, queryText);
                }
            }
        });

        // Shows the "see all selected" text at start when picks were passed in.
        toggelShowAllSelectedtxtBtn();
    }

    private void setSearchView() {
        SearchView.SearchAutoComplete searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.BLACK);
        searchEditText.setTextSize(kIntegerSearchBarTextSize);
        searchEditText.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search),
                null, null, null);
        searchEditText.setHint(R.string.search_university);
    }

    private void clickListeners() {
        btnDone.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        searchView.setOnClickListener(this);
        txtSelected.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    @Override
    public void onClick(View view) {
        // Done saves the picks locally when isSaveFilter is set, then returns them under
        // "selected_universities" with RESULT_OK. The Serializable cast holds because the field is
        // always an ArrayList.
        if (view == btnDone) {
            if (isSaveFilter)
                saveUniversityInterestLocally();

            Intent returnIntent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_universities", (Serializable) mSelectedUniversityList);

            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (view == ivBack) finish();
        else if (view == txtSelected) {
            Intent intent = new Intent(SelectUniversityActivity.this, SelectedUniversitiesPreferenceActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_universities", (Serializable) mSelectedUniversityList);

            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view == searchView) {
            searchView.setIconified(false);
        }
    }

    private void saveUniversityInterestLocally() {
        Utilities.getInstance(SelectUniversityActivity.this).saveListPreferences("selected_universities", mSelectedUniversityList);
    }

    /**
     * Reads the key of the notification being delivered from ObservingService and acts only on the
     * listing key.
     */
    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(SelectUniversityActivity.this);
        String key = ObservingService.getKey();

        if (key.equals("kNotificationUniversityListing")) responseGetUniversities(arg);
    }

    /**
     * Unregisters first, so one request yields one handled reply. A null argument only shows a
     * toast. A success code stores the paging values, clears loading and appends the data array;
     * any other code shows the server's "response" text. Since only the success path clears
     * loading, after a failure scroll paging stays off until a search submit or close.
     */
    private void responseGetUniversities(Object arg) {
        ObservingService.sharedManager(SelectUniversityActivity.this).removeObserver("kNotificationUniversityListing", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                String responseCode = response.getString("responseCode");
                if (Integer.parseInt(responseCode) == kIntegerSuccessCode) {
                    JSONObject res = response.getJSONObject("response");
                    totalPage = res.getInt("total");
                    lastPage = res.getInt("last_page");
                    // With last_page 3 and current_page 1, the check lastPage > currentPage allows
                    // two more scroll loads.
                    currentPage = res.getInt("current_page");
                    loading = false;
                    setValues(res.getJSONArray("data"));
                    hideProgressBar();
                } else {
                    hideProgressBar();
                    handleEmptyList();
                    Toast.makeText(SelectUniversityActivity.this, response.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
            Toast.makeText(SelectUniversityActivity.this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gson needs the TypeToken to build a List of University from the array. Rows are appended so
     * earlier pages stay; a parse failure is printed and leaves the list as it was.
     */
    private void setValues(JSONArray array) {
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<University>>() {
            }.getType();
            List<University> mResList = gson.fromJson(array.toString(), listType);

            mUniversityList.addAll(mResList);
            universityFilterListAdapter.notifyDataSetChanged();

            handleEmptyList();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleEmptyList() {
        if (mUniversityList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Decides from the tapped row's tick icon: a visible tick deselects (grey border, removed from
     * the picks), otherwise it selects (green border, added). List.remove matches the item by
     * equals.
     */
    @Override
    public void onListItemClick(UniversityFilterListAdapter.ViewHolder holder) {
        if (holder.ivTick.getVisibility() == View.VISIBLE) {
            holder.llBody.setBackground(getResources().getDrawable(R.drawable.ic_grey_border_bg));
            holder.ivTick.setVisibility(View.GONE);
            mSelectedUniversityList.remove(holder.mItem);
        } else {
            holder.llBody.setBackground(getResources().getDrawable(R.drawable.ic_green_border_bg));
            holder.ivTick.setVisibility(View.VISIBLE);
            mSelectedUniversityList.add(holder.mItem);
        }
        toggelShowAllSelectedtxtBtn();
    }

    /**
     * INVISIBLE rather than GONE keeps the text's space in the layout when nothing is picked.
     */
    private void toggelShowAllSelectedtxtBtn() {
        if (mSelectedUniversityList.size() > 0) {
            txtSelected.setVisibility(View.VISIBLE);
        } else {
            txtSelected.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the rows and cancels the request still out, so its reply cannot append to the new
     * results, then asks for page 1 with the query.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        mUniversityList.clear();
        universityFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = query;

        getUniversities(++currentPage, query);
        return false;
    }

    /**
     * Typing alone sends no request; only submit does.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Clears the query and reloads page 1 with no search term, keeping the country and study level
     * filters.
     */
    @Override
    public boolean onClose() {
        mUniversityList.clear();
        universityFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = "";

        getUniversities(++currentPage, "");
        return false;
    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen is gone must not reach it.
        ObservingService.sharedManager(SelectUniversityActivity.this).removeObserver("kNotificationUniversityListing", _mObserver);
        super.onDestroy();
    }
}
