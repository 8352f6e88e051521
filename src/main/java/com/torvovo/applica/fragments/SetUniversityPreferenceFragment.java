/*
 * Shows universities in a one-row horizontal grid, filtered on the server by the countries and
 * study levels already picked on the host SetPreferencesActivity, and lets the user tick
 * universities before moving the pager on. The university list and the selection list both live on
 * the activity and are shared with the adapter, so changes here are made in place and followed by
 * notifyDataSetChanged. Each load posts a JSON body, registers this fragment as observer under the
 * university notification key, and the response handler unregisters, stores the paging fields and
 * appends parsed items. Search submit and search close clear the list, cancel any request in
 * flight and reload from page 1.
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
import android.widget.ImageView;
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
import com.torvovo.applica.activities.SelectedUniversitiesPreferenceActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;
import com.torvovo.applica.adapters.UniversityFilterListAdapter;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.GridSpacingItemDecoration;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, search, close, list-item and response listener, so each callback picks
 * its branch by comparing the source view or the notification key.
 */
public class SetUniversityPreferenceFragment extends Fragment implements Constants, Observer, UniversityFilterListAdapter.OnListItemClickListener, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Button btnNext;
    private TextView tvEmptyListMsg;
    private TextView txtSelected;
    private String mParam1;
    private String mParam2;
    private RecyclerView recyclerView;
    private int mColumnCount = 1;
    /**
     * Held so that addObserver and removeObserver receive the same reference, which is this
     * fragment.
     */
    private Observer _mObserver = SetUniversityPreferenceFragment.this;
    private SearchView searchView;
    private UniversityFilterListAdapter universityFilterListAdapter;
    private int totalPage = 0;
    private ImageView ivBack;
    private GridLayoutManager mGridLayoutManager;
    private String queryText = "";
    private int lastPage = 0;
    /**
     * Paging state copied from the last successful response; scroll paging asks for currentPage +
     * 1 only while lastPage is greater than currentPage.
     */
    private int currentPage = 0;
    /**
     * With 30 items, 6 visible and the first visible at 2, 24 <= 1002 passes the scroll check, so
     * paging is gated mostly by loading and lastPage.
     */
    private int visibleThreshold = 1000;
    /**
     * True from sending a request until a successful response; it starts true, and a failed or
     * non-success response leaves it true, so scrolling then asks for nothing.
     */
    private boolean loading = true;
    /**
     * Latest request sent, kept so a new search or a close can cancel it before restarting.
     */
    private Request<?> listingRequest;

    public SetUniversityPreferenceFragment() {
        // Required empty public constructor
    }

    /**
     * The strings go into the arguments bundle, which Android keeps when it recreates the
     * fragment, and onCreate reads them back.
     */
    public static SetUniversityPreferenceFragment newInstance(String param1, String param2) {
        SetUniversityPreferenceFragment fragment = new SetUniversityPreferenceFragment();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_set_university_preference, container, false);
        // initialize must run before clickListeners, which sets listeners on the views that
        // initialize looks up.
        initialize(view);
        clickListeners();
        return view;
    }

    /**
     * Public; within this file it is called for the next page on scroll and for page 1 on search
     * submit or close. Without a connection it only shows a toast, leaving loading and the
     * progress bar as they were.
     */
    public void getUniversities(int page, String search) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((SetPreferencesActivity)getContext()).showProgressBar();
                loading = true;
                String url = "https://api.studyapp.example/api/" + "mobile/university/listing";
                JSONObject postBody = new JSONObject();
                postBody.put("current_page", page);
                // per_page is 1000 here, against 10 in the study-level listing, so up to 1000
                // matches arrive as one page.
                postBody.put("per_page", 1000);
                postBody.put("search", search);
                JSONArray arrCountries = new JSONArray();
                JSONArray arrStudyLevel = new JSONArray();
                // Country ids come from the activity's selected-country list and study-level ids
                // from the selection made on the study-level page, so earlier picks filter this
                // list; an empty selection sends an empty array.
                for (Country item : ((SetPreferencesActivity)getContext()).mSelectedCountryList) {
                    arrCountries.put(item.getId());
                }
                postBody.put("countryId", arrCountries);
                for (StudyLevel item : ((SetPreferencesActivity)getContext()).mSelectedStudyLevelList) {
                    arrStudyLevel.put(item.getId());
                }
                postBody.put("studyLevelId", arrStudyLevel);

                // Registered before the request is sent, so the response can't arrive before the
                // observer exists.
                ObservingService.sharedManager(getContext()).addObserver("kNotificationUniversityListing", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).postCallToServer(url, postBody, "kNotificationUniversityListing");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize(View view) {
        searchView = view.findViewById(R.id.search_view);
        setSearchView();
        btnNext = view.findViewById(R.id.btn_next);
        ivBack = view.findViewById(R.id.iv_back);
        txtSelected = view.findViewById(R.id.seeAllSelected);
        tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);
        recyclerView = view.findViewById(R.id.recycler_view);
        // With HORIZONTAL orientation the span count gives rows, so mColumnCount 1 yields a single
        // row scrolled sideways.
        mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));
        // The adapter gets the activity's own lists, so clear and addAll on them show up after
        // notifyDataSetChanged.
        universityFilterListAdapter = new UniversityFilterListAdapter(getContext(),
                ((SetPreferencesActivity)getContext()).mUniversityList,
                ((SetPreferencesActivity)getActivity()).mSelectedUniversityList, this);
        recyclerView.setAdapter(universityFilterListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mGridLayoutManager.getItemCount();
                int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();
                SetPreferencesActivity mActivity = ((SetPreferencesActivity)getContext());
                // instantiateItem at the current pager index returns the fragment for the page on
                // screen, which is tested below.
                Fragment viewPagerFragment = (Fragment) mActivity.mAdapter.instantiateItem(mActivity.viewPager, mActivity.viewPager.getCurrentItem());
                // Example: 8 items, 3 child views and first visible 1 give 5 <= 1001, so the next
                // page is requested once no load is pending.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    if (lastPage > currentPage) {
                        // load the next page only while this fragment is the visible pager page
                        if (viewPagerFragment instanceof SetUniversityPreferenceFragment) {
                            // The next page is asked for, and the response then sets currentPage
                            // to the server's current_page.
                            getUniversities(currentPage + 1, queryText);
                        }
                    }
                }
            }
        });
    }

    private void setSearchView() {
        // Styles the SearchView's inner text field with black text, the shared size constant, a
        // leading search icon and the university hint.
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        Drawable searchDrawable = getResources().getDrawable(R.drawable.ic_search);
        searchAutoComplete.setCompoundDrawables(searchDrawable, null, null, null);
        searchAutoComplete.setHint(R.string.search_university);
    }

    private void clickListeners() {
        btnNext.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        searchView.setOnClickListener(this);
        txtSelected.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    @Override
    public void onClick(View v) {
        // The query is wiped with submit false so no search fires, then the pager moves to index
        // 3.
        if (v == btnNext) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            ((SetPreferencesActivity)getActivity()).viewPager.setCurrentItem(3);
        } else if (v == ivBack) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            ((SetPreferencesActivity)getContext()).mUniversityList.clear();
            ((SetPreferencesActivity)getContext()).mSelectedUniversityList.clear();
            universityFilterListAdapter.notifyDataSetChanged();
            toggleShowAllSelectedTxtBtn();
            ((SetPreferencesActivity)getActivity()).viewPager.setCurrentItem(1);
        } else if (v == txtSelected) {
            // Opens the selected-universities screen, passing the activity's selection list in the
            // extras under selected_universities.
            Intent i = new Intent(getContext(), SelectedUniversitiesPreferenceActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("selected_universities", (Serializable) (((SetPreferencesActivity)getContext()).mSelectedUniversityList));
            i.putExtras(b);
            startActivity(i);
        } else if (v == searchView) {
            searchView.setIconified(false);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        String key = ObservingService.getKey();
        if (key.equals("kNotificationUniversityListing")) {
            responseGetUniversities(arg);
        }
    }

    private void responseGetUniversities(Object arg) {
        // Unregisters first so one registration serves one response; the next request registers
        // again.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationUniversityListing", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                // responseCode arrives as a string; a non-number throws, and the catch still hides
                // the progress bar.
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject data = response.getJSONObject("response");
                    totalPage = data.getInt("total");
                    lastPage = data.getInt("last_page");
                    // currentPage takes the server's value, so the next scroll asks for
                    // current_page + 1.
                    currentPage = data.getInt("current_page");
                    // Cleared only on success, which re-enables scroll paging.
                    loading = false;
                    JSONArray arrData = data.getJSONArray("data");

                    Gson gson = new Gson();
                    // TypeToken keeps the generic List<University> type at runtime so Gson builds
                    // University elements; they are appended, so pages build up until a search,
                    // close or back clears the list.
                    Type type = new TypeToken<List<University>>() {
                    }.getType();
                    List<University> list = gson.fromJson(arrData.toString(), type);
                    ((SetPreferencesActivity)getContext()).mUniversityList.addAll(list);
                    universityFilterListAdapter.notifyDataSetChanged();
                    ((SetPreferencesActivity)getContext()).hideProgressBar();
                    // Runs after the append so the empty message reflects the new contents.
                    handleEmptyList();
                } else {
                    ((SetPreferencesActivity)getContext()).hideProgressBar();
                    // On a non-success code the list is left as it is, and the server's response
                    // text is shown.
                    handleEmptyList();
                    String msg = response.getString("response");
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                ((SetPreferencesActivity)getContext()).hideProgressBar();
                e.printStackTrace();
            }
        } else {
            ((SetPreferencesActivity)getContext()).hideProgressBar();
            // A null response only hides the progress bar and shows a generic message; paging
            // fields and loading stay unchanged.
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleEmptyList() {
        // Only the empty message is toggled here; this layout has no indicator arrow to switch.
        if (((SetPreferencesActivity)getContext()).mUniversityList.size() <= 0) {

            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onListItemClick(UniversityFilterListAdapter.ViewHolder holder) {
        // Selection is read from the tick icon's visibility: a visible tick means selected, so the
        // tap removes the item and greys the body border; otherwise it adds the item and turns the
        // border green.
        if (holder.ivTick.getVisibility() == View.VISIBLE) {
            holder.llBody.setBackground(getResources().getDrawable(R.drawable.ic_grey_border_bg));
            holder.ivTick.setVisibility(View.GONE);
            ((SetPreferencesActivity)getContext()).mSelectedUniversityList.remove(holder.mItem);
        } else {
            holder.llBody.setBackground(getResources().getDrawable(R.drawable.ic_green_border_bg));
            holder.ivTick.setVisibility(View.VISIBLE);
            ((SetPreferencesActivity)getContext()).mSelectedUniversityList.add(holder.mItem);
        }
        // Keeps the see-all link in step with the selection count.
        toggleShowAllSelectedTxtBtn();
    }

    private void toggleShowAllSelectedTxtBtn() {
        if (((SetPreferencesActivity)getContext()).mSelectedUniversityList.size() > 0) {
            txtSelected.setVisibility(View.VISIBLE);
        } else {

            // INVISIBLE rather than GONE keeps the link's space in the layout when the selection
            // is empty.
            txtSelected.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Resets to the unfiltered list by clearing items, cancelling the pending request and
     * resetting paging. Returning false lets the SearchView run its default close, clearing the
     * text and collapsing.
     */
    @Override
    public boolean onClose() {
        ((SetPreferencesActivity)getContext()).mUniversityList.clear();
        universityFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = "";
        // currentPage is 0 here, so ++currentPage sends page 1 with an empty search.
        getUniversities(++currentPage, "");
        return false;
    }

    /**
     * Same reset as close, but queryText keeps the submitted text so later scroll pages use it.
     * Returning false leaves the SearchView's default submit handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        ((SetPreferencesActivity)getContext()).mUniversityList.clear();
        universityFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = query;
        getUniversities(++currentPage, query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationUniversityListing", _mObserver);
    }
}
