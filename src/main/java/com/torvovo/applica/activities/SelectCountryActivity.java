/*
 * Shows a paged, searchable grid of countries fetched from the server, lets the user pick some,
 * and returns the picks to the caller as an activity result. getCountries asks for a page, the
 * answer comes back through ObservingService under kNotificationCountryListing, and
 * responseGetCountry appends it. responseGetCountry also records the page counters that the scroll
 * listener uses to ask for the next page. Submitting or closing a search clears the list, cancels
 * the pending request and starts again at page 1. Launch flags choose between multi-select and a
 * consultant-filter mode that keeps a single pick and returns at once.
 */
package com.torvovo.applica.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.torvovo.applica.adapters.CountryFilterListAdapter;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.University;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class SelectCountryActivity extends BaseActivity implements CountryFilterListAdapter.OnListItemClickListener, View.OnClickListener, Observer, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Span count of the horizontal grid, so countries are laid out in two rows that scroll
     * sideways.
     */
    private int mColumnCount = 2;

    private List<Country> mCountryList = new ArrayList<>();
    private GridLayoutManager mGridLayoutManager;

    /**
     * This same list object is handed to the adapter in initialize; it is seeded from the launch
     * extras and sent back in the result.
     */
    private List<Country> mSelectedCountryList = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView txtSelected;

    private Button btnDone;
    private TextView tvEmptyListMsg;
    private ImageView progressGif;

    /**
     * Set from the is_save_filter extra; when true, exitWithResult also saves the picks and prunes
     * the stored universities.
     */
    private boolean isSaveFilter = false;
    /**
     * Set from the is_consultant_filter extra. It turns selection into a single pick that ends the
     * screen and is stored under selected_countries_filters.
     */
    private boolean isConsultantFilter = false;

    private Observer _mObserver = this;

    /**
     * Page counters copied from each successful response; currentPage starts at 0 and is
     * pre-incremented to 1 for the first request.
     */
    private int totalPage = 0;
    private int lastPage = 0;
    private int currentPage = 0;
    private String queryText = "";
    /**
     * Added to the first visible position in the scroll test. For example, with 30 items loaded, 8
     * visible and the first at position 0, the test is 22 <= 1000 and passes, so a scroll asks for
     * the next page whenever loading is false and pages remain.
     */
    private int visibleThreshold = 1000;
    /**
     * True while a listing request is in flight. It starts true, so scrolling before the first
     * reply asks for nothing, and only a successful reply sets it to false.
     */
    private boolean loading = true;

    private CountryFilterListAdapter countryFilterListAdapter;

    private SearchView searchView;
    /**
     * Holds the latest listing request, so a new search can cancel it before starting over.
     */
    private Request<?> listingRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);
        initialize();
        setListeners();
        getCountries(++currentPage, queryText);
    }

    /**
     * page and query go into the URL with ten items per page, and the query is URL-encoded, so new
     * zealand is sent as new+zealand.
     */
    private void getCountries(int page, String query) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                showProgressBar();
                // Set before the request is sent, so the scroll listener cannot start a second
                // request meanwhile.
                loading = true;
                ObservingService.sharedManager(this).addObserver(
                        "kNotificationCountryListing", _mObserver);
                query = URLEncoder.encode(query, "utf-8");
                listingRequest = NetworkController.getInstance(this).getCallToServer(
                        "https://api.backend.example/api/" + String.format("mobile/country/listing?current_page=%1$s&per_page=10&search=%2$s", page, query),
                        "kNotificationCountryListing"
                );
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Encoding errors and request errors are only logged.
            e.printStackTrace();
        }
    }

    private void setListeners() {
        btnDone.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        txtSelected.setOnClickListener(this);
        searchView.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    private void initialize() {
        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        progressGif = (ImageView) findViewById(R.id.progressimage);
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
        // Both selection extras, when present, are merged into mSelectedCountryList before the
        // adapter receives it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                if (bundle.containsKey("is_save_filter")) isSaveFilter = bundle.getBoolean("is_save_filter");
                if(bundle.containsKey("is_consultant_filter")) isConsultantFilter = bundle.getBoolean("is_consultant_filter");
                if (bundle.containsKey("selected_countries")) {
                    List<Country> list = (List<Country>) bundle.getSerializable("selected_countries");
                    if (list != null && list.size() > 0) mSelectedCountryList.addAll(list);
                }
                if (bundle.containsKey("selected_countries_filters")) {
                    List<Country> list = (List<Country>) bundle.getSerializable("selected_countries_filters");
                    if (list != null && list.size() > 0) {
                        for (Country country : list) {
                            // Entries whose id is -1 are skipped; every other entry is added in
                            // order.
                            if (country.getId().equals("-1")) continue;
                            else mSelectedCountryList.add(country);
                        }
                    }
                }
            } catch (Exception e) {
                // A failed cast only logs, and any flags or countries read before the failure are
                // kept.
                e.printStackTrace();
            }
        }
        searchView = (SearchView) findViewById(R.id.search_view);
        setSearchView();
        // ivBack is declared in the base class and is assigned here from this screen's layout.
        ivBack = (ImageView) findViewById(R.id.iv_back);

        btnDone = (Button) findViewById(R.id.btn_done);
        txtSelected = findViewById(R.id.seeAllSelected);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mGridLayoutManager = new GridLayoutManager(this, mColumnCount, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        countryFilterListAdapter = new CountryFilterListAdapter(this, R.layout.country_filter_list_item,
                mCountryList, mSelectedCountryList, this);
        recyclerView.setAdapter(countryFilterListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mGridLayoutManager.getItemCount();
                int pastVisiblesItems = mGridLayoutManager.findFirstVisibleItemPosition();

                // All three conditions must hold: no request in flight, the distance test, and
                // more pages left, for example lastPage 5 against currentPage 2.
                if (!loading && (totalItemCount - visibleItemCount) <= (pastVisiblesItems + visibleThreshold)
                        && lastPage > currentPage) {
                    // The next page is asked for; the response then sets currentPage from
                    // current_page.
                    getCountries(currentPage + 1, queryText);
                }
            }
        });
        // Sets the visibility of the see-selected link to match the seeded selection before any
        // tap.
        toggelShowAllSelectedtxtBtn();
    }

    private void setSearchView() {
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        searchAutoComplete.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);
        searchAutoComplete.setHint(R.string.search_country);
    }

    @Override
    public void onListItemClick(CountryFilterListAdapter.ViewHolder holder) {
        // The tick and the border are updated only if the holder has a tick view, but the
        // selection list changes either way.
        if (holder.ivTick != null) {
            // Consultant mode keeps at most one country: every flag and the list are cleared
            // before the tap is applied, so the tapped item ends up as the only entry.
            if(isConsultantFilter) {
                for (int i = 0; i < mCountryList.size(); i++) {
                    mCountryList.get(i).setSelected(false);
                }
                mSelectedCountryList.clear();
            }
            if (holder.ivTick.getVisibility() == View.VISIBLE) {
                holder.ivTick.setVisibility(View.GONE);
                holder.ivFlag.setBorderWidth(0f);
                // getAdapterPosition indexes mCountryList, so the selected flag is stored on the
                // matching model.
                mCountryList.get(holder.getAdapterPosition()).setSelected(false);
            } else {
                holder.ivTick.setVisibility(View.VISIBLE);
                holder.ivFlag.setBorderWidth(5f);
                mCountryList.get(holder.getAdapterPosition()).setSelected(true);
            }
        }
        // Membership follows List.contains, so a second tap on the same country removes it.
        if (mSelectedCountryList.contains(holder.mItem)) mSelectedCountryList.remove(holder.mItem);
        else mSelectedCountryList.add(holder.mItem);
        toggelShowAllSelectedtxtBtn();
        if(isConsultantFilter) {
            exitWithResult();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the link's space in the layout, so nothing shifts when the
     * selection becomes empty.
     */
    private void toggelShowAllSelectedtxtBtn() {
        if (mSelectedCountryList.size() > 0) {
            txtSelected.setVisibility(View.VISIBLE);
        } else {
            txtSelected.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnDone) {
            exitWithResult();
        } else if (v == ivBack) finish();
        else if (v == txtSelected) {
            // Opens the list of current picks; it is started with startActivity, so no result
            // comes back to this screen.
            Intent intent = new Intent(this, SelectedCountriesPreferenceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_countries", (Serializable) mSelectedCountryList);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v == searchView) {
            // Tapping the collapsed search view expands it for typing.
            searchView.setIconified(false);
        }
    }

    private void exitWithResult() {
        // An empty selection never finishes the screen; the user gets a toast instead.
        if (mSelectedCountryList.size() > 0) {
            if (isSaveFilter) saveCountryInterestLocally();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Consultant mode stores the picks in preferences and uses the filters key; otherwise
            // only the selected_countries extra is set.
            if (isConsultantFilter) {
                Utilities.getInstance(this).saveListPreferences("selected_countries_filters", mSelectedCountryList);
                bundle.putSerializable("selected_countries_filters", (Serializable) mSelectedCountryList);
            } else {
                bundle.putSerializable("selected_countries", (Serializable) mSelectedCountryList);
            }
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "Please select at least one country to continue", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the picks under selected_countries, then keeps only the stored universities whose
     * country is among them. For example, with universities in France and Japan stored and only
     * France picked, the Japan one is dropped. When no list is stored, an empty list is saved.
     */
    private void saveCountryInterestLocally() {
        Utilities.getInstance(this).saveListPreferences("selected_countries", mSelectedCountryList);
        List<University> all_universities = Utilities.getInstance(this).getListPreferences("selected_universities", University.class);
        List<University> selected_universities = new ArrayList<>();
        for (int i = 0; all_universities != null && i < all_universities.size(); i++) {
            if (mSelectedCountryList.contains(all_universities.get(i).getCountry())) {
                selected_universities.add(all_universities.get(i));
            }
        }
        Utilities.getInstance(this).saveListPreferences("selected_universities", selected_universities);
    }

    @Override
    public void update(Observable o, Object arg) {
        // sharedManager is called before the static key is read, and any key other than the
        // listing key is ignored.
        ObservingService.sharedManager(this);
        if (ObservingService.getKey().equals("kNotificationCountryListing")) {
            responseGetCountry(arg);
        }
    }

    private void responseGetCountry(Object arg) {
        // Unregisters on every reply, so each getCountries call has to add the observer again.
        ObservingService.sharedManager(this).removeObserver("kNotificationCountryListing", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
                    JSONObject data = jsonObject.getJSONObject("response");
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic List<Country> type so Gson can build the
                    // list.
                    Type type = new TypeToken<List<Country>>() {
                    }.getType();
                    // Page fields are taken from the server, so currentPage becomes the page that
                    // arrived.
                    totalPage = data.getInt("total");
                    lastPage = data.getInt("last_page");
                    currentPage = data.getInt("current_page");
                    loading = false;
                    // Rows are appended, so pages accumulate; a new search empties the list first.
                    mCountryList.addAll(gson.fromJson(data.getJSONArray("data").toString(), type));
                    countryFilterListAdapter.notifyDataSetChanged();
                    hideProgressBar();
                    handleEmptyList();
                } else {
                    hideProgressBar();
                    // A failed reply leaves the list as it was and shows the server's response
                    // text.
                    handleEmptyList();
                    Toast.makeText(this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                hideProgressBar();
                e.printStackTrace();
            }
        } else {
            hideProgressBar();
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleEmptyList() {
        // When nothing is listed, the Done button is hidden and the empty message is shown.
        if (mCountryList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.GONE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
            btnDone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Resets to the state of a fresh screen: the list is emptied, the pending request is
        // cancelled and the page counter goes back to 0, so the pre-increment asks for page 1.
        mCountryList.clear();
        countryFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        // Stored so that pages fetched later by scrolling keep the same search.
        queryText = query;
        getCountries(++currentPage, query);
        // Returning false lets the SearchView also apply its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone starts no request; only a submit searches.
        return false;
    }

    @Override
    public boolean onClose() {
        // Closing the search clears the term and reloads page 1 with no filter; returning false
        // lets the SearchView also clear and collapse itself.
        mCountryList.clear();
        countryFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = "";
        getCountries(++currentPage, "");
        return false;
    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen is gone must not reach it.
        ObservingService.sharedManager(this).removeObserver("kNotificationCountryListing", _mObserver);
        super.onDestroy();
    }
}
