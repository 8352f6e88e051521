/*
 * Lets the user pick countries from a paged, searchable horizontal grid inside
 * SetPreferencesActivity, whose mCountryList and mSelectedCountryList hold all list and selection
 * state. Each page is requested through NetworkController, and its reply comes back through
 * ObservingService under the key "kNotificationCountryListing" to update(). That reply appends the
 * parsed Country objects to mCountryList and refreshes the adapter. Scrolling asks for the next
 * page while no request is pending and lastPage is above currentPage, and submitting or closing
 * the search clears the list and restarts from page 1. The fragment casts its context to
 * SetPreferencesActivity throughout, so it can only be hosted by that activity.
 */
package com.torvovo.applica.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.SelectedCountriesPreferenceActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;
import com.torvovo.applica.adapters.CountryFilterListAdapter;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Acts as its own Observer for network replies and as the listener for grid item clicks, button
 * clicks and search events.
 */
public class SetCountryPreferenceFragment extends Fragment implements Constants, Observer, CountryFilterListAdapter.OnListItemClickListener, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    RelativeLayout indecator_arrow;
    /**
     * With a HORIZONTAL GridLayoutManager this span count is the number of rows, so items fill two
     * rows and scroll sideways.
     */
    private int mColumnCount = 2;
    private String mParam1;
    private String mParam2;

    private GridLayoutManager mGridLayoutManager;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private CountryFilterListAdapter countryFilterListAdapter;
    private TextView tvEmptyListMsg, txtSelected;
    /**
     * The same reference is used to add and remove the observer, so each removeObserver call
     * matches its registration.
     */
    private Observer _mObserver = this;
    private Button btnNext;
    /**
     * Keeps the latest listing request so a new search or closing the search can cancel a reply
     * still in flight.
     */
    private Request<?> listingRequest;

    public static SetCountryPreferenceFragment newInstance(String param1, String param2) {
        SetCountryPreferenceFragment fragment = new SetCountryPreferenceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Paging state copied from each successful reply; queryText is kept so scroll-triggered pages
     * use the same search term.
     */
    public int totalPage = 0;
    public int lastPage = 0;
    public int currentPage = 0;
    public String queryText = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_country_preference, container, false);
        initialize(view);
        setListeners();

        // currentPage starts at 0, so the first request asks for page 1.
        currentPage = currentPage + 1;
        getCountries(currentPage, queryText);
        return view;
    }

    /**
     * Sends nothing when offline. Otherwise it sets loading, registers the observer before the
     * call so the reply key is caught, and starts the request; any exception, such as a failed
     * cast of the context, is only printed.
     */
    public void getCountries(int currentPageIndex, String searchString){
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((SetPreferencesActivity) getContext()).showProgressBar();
                // Blocks the scroll listener from sending more requests until responseGetCountry
                // clears it on success.
                loading = true;
                // URLEncoder uses form encoding, so "new zealand" is sent as "new+zealand".
                searchString = URLEncoder.encode(searchString,"utf-8");
                // Page size is fixed at 10; for example, page 3 with search "in" gives
                // current_page=3&per_page=10&search=in.
                String url = "https://api.service.example/api/" + String.format("mobile/country/listing?current_page=%1$s&per_page=10&search=%2$s", currentPageIndex, searchString);
                ObservingService.sharedManager(getContext()).addObserver("kNotificationCountryListing", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).getCallToServer(url, "kNotificationCountryListing");

            }else{
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setListeners() {

        btnNext.setOnClickListener(this);
        txtSelected.setOnClickListener(this);
        searchView.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    /**
     * findViewById must run before setSearchView and setListeners, because both dereference the
     * views assigned here.
     */
    private void initialize(View view) {

        searchView = view.findViewById(R.id.search_view);
        setSearchView();
        indecator_arrow = view.findViewById(R.id.indecator_arrow);
        btnNext = view.findViewById(R.id.btn_next);
        txtSelected = view.findViewById(R.id.seeAllSelected);
        tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);

        recyclerView = view.findViewById(R.id.recycler_view);
        mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        // The adapter gets the activity's own lists, so appending to mCountryList and calling
        // notifyDataSetChanged is enough to show new items.
        countryFilterListAdapter = new CountryFilterListAdapter(getContext(), R.layout.country_filter_list_item, (((SetPreferencesActivity) getContext()).mCountryList), ((SetPreferencesActivity) getContext()).mSelectedCountryList, this);
        recyclerView.setAdapter(countryFilterListAdapter);

        // Request the next page when the list is scrolled close enough to its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mGridLayoutManager.getItemCount();
                int firstVisibleItemPosition = mGridLayoutManager.findFirstVisibleItemPosition();

                // With visibleThreshold at 1000 this test passes on almost any scroll. For
                // example, 10 items with 6 visible and the first at 0 gives 4 <= 1000, so the real
                // gate is loading.
                if (!loading && totalItemCount - visibleItemCount <= firstVisibleItemPosition + visibleThreshold) {
                    // currentPage only advances when a reply arrives, so a pending request cannot
                    // cause a page to be skipped.
                    if(lastPage > currentPage){
                        getCountries(currentPage + 1, queryText);
                    }
                }
            }
        });
    }

    /**
     * Styles the SearchView's inner text field. kIntegerSearchBarTextSize comes from Constants.
     */
    private void setSearchView(){
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search);
        searchAutoComplete.setCompoundDrawables(searchIcon,null,null,null);
        searchAutoComplete.setHint(R.string.search_country);
    }

    /**
     * Flips the tick, the flag border and the model's selected flag at the clicked position.
     * Membership in mSelectedCountryList is then toggled on its own, even when ivTick is null.
     */
    @Override
    public void onListItemClick(CountryFilterListAdapter.ViewHolder holder) {

        if (holder.ivTick != null) {
            if (holder.ivTick.getVisibility() == View.VISIBLE) {
                holder.ivTick.setVisibility(View.GONE);
                holder.ivFlag.setBorderWidth(0);

                ((SetPreferencesActivity) getContext()).mCountryList.get(holder.getAdapterPosition()).setSelected(false);
            } else {
                holder.ivTick.setVisibility(View.VISIBLE);
                holder.ivFlag.setBorderWidth(5);
                ((SetPreferencesActivity) getContext()).mCountryList.get(holder.getAdapterPosition()).setSelected(true);
            }
        }

        // contains and remove depend on how Country defines equality.
        if (((SetPreferencesActivity) getContext()).mSelectedCountryList.contains(holder.mItem)) {
            ((SetPreferencesActivity) getContext()).mSelectedCountryList.remove(holder.mItem);
        } else {
            ((SetPreferencesActivity) getContext()).mSelectedCountryList.add(holder.mItem);
        }

        toggleShowAllCountrytxtBtn();
    }

    /**
     * INVISIBLE rather than GONE keeps the link's space in the layout when nothing is selected.
     */
    private void toggleShowAllCountrytxtBtn() {
        if (((SetPreferencesActivity) getContext()).mSelectedCountryList.size() > 0) {
            txtSelected.setVisibility(View.VISIBLE);
        } else {
            txtSelected.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnNext) {

            // Passing false clears the text without submitting, so no new fetch starts.
            searchView.setQuery("",false);
            searchView.clearFocus();

            // Index 1 is the pager page that follows this one; it is reached only with at least
            // one country selected.
            if (((SetPreferencesActivity) getActivity()).mSelectedCountryList.size() > 0) {
                ((SetPreferencesActivity) getActivity()).viewPager.setCurrentItem(1);
            } else {
                Toast.makeText(getContext(), "Please select at least one country to continue", Toast.LENGTH_SHORT).show();
            }

        } else if (v == txtSelected) {
            Intent intent = new Intent(getContext(), SelectedCountriesPreferenceActivity.class);
            Bundle bundle = new Bundle();
            // The cast throws unless the activity's list type is Serializable, and its Country
            // items must also serialize for the bundle.
            bundle.putSerializable("selected_countries", (Serializable) (((SetPreferencesActivity) getContext()).mSelectedCountryList));
            intent.putExtras(bundle);
            startActivity(intent);

        } else if (v == searchView) {
            // Expands the search field when the collapsed view is tapped.
            searchView.setIconified(false);
        }
    }

    /**
     * loading is reset only on a successful reply. After a failed or rejected reply, scrolling
     * requests nothing more until a search submit or close calls getCountries again.
     */
    public boolean loading = true;
    private int visibleThreshold = 1000;

    /**
     * ObservingService exposes the key of the last notification through a static getter; only the
     * country listing key is handled.
     */
    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        String key = ObservingService.getKey();
        if (key.equals("kNotificationCountryListing")) {
            responseGetCountry(arg);
        }
    }

    private void responseGetCountry(Object arg) {
        // Removed first so each registration in getCountries receives a single reply.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationCountryListing", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                // responseCode arrives as a string and is parsed before being compared with
                // kIntegerSuccessCode; a non-numeric value lands in the catch block.
                if (Integer.parseInt(response.getString("responseCode")) == kIntegerSuccessCode) {
                    JSONObject data = response.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Country>>() {}.getType();

                    totalPage = data.getInt("total");
                    lastPage = data.getInt("last_page");
                    currentPage = data.getInt("current_page");
                    loading = false;
                    ((SetPreferencesActivity) getContext()).mCountryList.addAll(gson.fromJson(data.getJSONArray("data").toString(), listType));
                    countryFilterListAdapter.notifyDataSetChanged();

                    ((SetPreferencesActivity) getContext()).hideProgressBar();
                    handleEmptyList();
                    toggleShowAllCountrytxtBtn();
                } else {
                    ((SetPreferencesActivity) getContext()).hideProgressBar();
                    handleEmptyList();
                    // On a rejected request the server's "response" string is shown as the
                    // message.
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                ((SetPreferencesActivity) getContext()).hideProgressBar();
                e.printStackTrace();
            }
        } else {
            ((SetPreferencesActivity) getContext()).hideProgressBar();
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the empty message and hides the arrow indicator when no countries are loaded, and does
     * the reverse otherwise.
     */
    private void handleEmptyList() {
        if (((SetPreferencesActivity) getContext()).mCountryList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
            indecator_arrow.setVisibility(View.INVISIBLE);

        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
            indecator_arrow.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Clears loaded results and cancels any pending request before asking for page 1 of the new
     * query. Returning false leaves the default submit handling to SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        ((SetPreferencesActivity) getContext()).mCountryList.clear();
        countryFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        totalPage = 0;
        queryText = newText;
        currentPage = currentPage + 1;
        getCountries(currentPage, newText);
        return false;
    }

    /**
     * Typing does not filter; a fetch only happens on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Resets to the unfiltered listing from page 1. Returning false lets SearchView clear and
     * collapse as usual.
     */
    @Override
    public boolean onClose() {
        ((SetPreferencesActivity) getContext()).mCountryList.clear();
        countryFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = "";
        currentPage = currentPage + 1;
        getCountries(currentPage, "");
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here stops a late reply from reaching the fragment after it has left its
        // activity.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationCountryListing", _mObserver);
    }
}
