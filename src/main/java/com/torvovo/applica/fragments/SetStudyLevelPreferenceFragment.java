/*
 * Shows study levels fetched page by page from a listing endpoint in a one-row horizontal grid,
 * lets the user tick levels, and moves the host pager back or forward. The level list and the
 * selected list both live on the host SetPreferencesActivity and are handed to the adapter, so
 * this fragment changes them in place and then notifies the adapter. Each request registers this
 * fragment as an observer under one notification key, the network layer answers through update,
 * and the handler unregisters, stores the paging fields and appends the items. Search submit and
 * search close both clear the list, cancel any request in flight and restart from page 1.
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
import com.torvovo.applica.activities.SelectedStudyLevelPreferenceActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;
import com.torvovo.applica.adapters.StudyLevelFilterListAdapter;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.GridSpacingItemDecoration;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, search, close, list-item and response listener, so each callback below
 * picks its branch by comparing the source view or the notification key.
 */
public class SetStudyLevelPreferenceFragment extends Fragment implements Constants, Observer, View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, StudyLevelFilterListAdapter.OnListItemClickListener {
    private String mParam1;
    private String mParam2;
    private int mColumnCount = 1;
    Button btnNext;
    private TextView tvEmptyListMsg;
    private TextView txtSelected;
    /**
     * Held so that addObserver and removeObserver receive the same reference, which is this
     * fragment itself.
     */
    private Observer _mObserver = SetStudyLevelPreferenceFragment.this;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private StudyLevelFilterListAdapter studyLevelFilterListAdapter;
    private int totalPage = 0;
    /**
     * Paging state copied from the last successful response; the scroll listener asks for
     * currentPage + 1 only while lastPage is greater than currentPage, e.g. currentPage 2 and
     * lastPage 5 allow page 3.
     */
    private int lastPage = 0;
    private int currentPage = 0;
    /**
     * Margin for the scroll check below: with 40 items, 5 visible and the first visible at 0, 35
     * <= 0 + 1000 passes, so paging is gated mostly by loading and lastPage.
     */
    private int visibleThreshold = 1000;
    /**
     * True from the moment a request is sent until a successful response arrives; it starts true,
     * so scrolling asks for nothing until a first load has succeeded, and a failed or non-success
     * response leaves it true.
     */
    private boolean loading = true;
    private GridLayoutManager mGridLayoutManager;
    private ImageView ivBack;
    /**
     * Last submitted search, reused when scrolling asks for more pages so they match the same
     * filter.
     */
    private String queryText = "";
    /**
     * Latest request sent, kept so a new search or a close can cancel it before restarting.
     */
    private Request<?> listingRequest;
    RelativeLayout indecator_arrow;
    public SetStudyLevelPreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_set_study_level_preference, container, false);

        // initialize must run before clickListeners, because clickListeners sets listeners on the
        // views that initialize looks up.
        initialize(view);
        clickListeners();
        return view;
    }

    private void clickListeners() {
        btnNext.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        searchView.setOnClickListener(this);
        txtSelected.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    private void initialize(View view) {
        searchView = view.findViewById(R.id.search_view);
        setSearchView();
        indecator_arrow= view.findViewById(R.id.indecator_arrow);;
        btnNext = view.findViewById(R.id.btn_done);
        ivBack = view.findViewById(R.id.iv_back);

        txtSelected = view.findViewById(R.id.seeAllSelected);
        tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);
        recyclerView = view.findViewById(R.id.recycler_view);
        // With HORIZONTAL orientation the span count gives rows, so mColumnCount 1 yields a single
        // row scrolled sideways.
        mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));
        // The adapter gets the activity's own lists, so later clear and addAll calls on those
        // lists show up after notifyDataSetChanged.
        studyLevelFilterListAdapter = new StudyLevelFilterListAdapter(getContext(),
                ((SetPreferencesActivity) getActivity()).mStudyLevelList,
                ((SetPreferencesActivity) getActivity()).mSelectedStudyLevelList,
                this);
        recyclerView.setAdapter(studyLevelFilterListAdapter);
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
                // Example: 12 items, 4 child views and first visible 3 give 8 <= 1003, so the next
                // page is requested once no load is pending.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    if (lastPage > currentPage) {
                        // load the next page only while this fragment is the visible pager page
                        if (viewPagerFragment instanceof SetStudyLevelPreferenceFragment) {
                            // The next page is asked for, and the response then sets currentPage
                            // to the server's current_page.
                            getStudyLevels(currentPage + 1, queryText);
                        }

                    }

                }
            }
        });
    }

    private void setSearchView() {
        // Styles the SearchView's inner text field with black text, the shared size constant, a
        // leading search icon and the study-level hint.
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        Drawable searchDrawable = getResources().getDrawable(R.drawable.ic_search);
        searchAutoComplete.setCompoundDrawables(searchDrawable, null, null, null);
        searchAutoComplete.setHint(R.string.search_study_Level);
    }

    /**
     * Public; within this file it is called for the next page on scroll and for page 1 on search
     * submit or close. Without a connection it only shows a toast, leaving loading and the
     * progress bar as they were.
     */
    public void getStudyLevels(int page, String search) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((SetPreferencesActivity)getContext()).showProgressBar();
                loading = true;
                // The search text is URL-encoded as UTF-8 so spaces and symbols survive in the
                // query string.
                String encodedSearch = URLEncoder.encode(search, "utf-8");
                // Asks for 10 items on the given page, filtered by the encoded search.
                String url = "https://api.studyapp.example/api/" + String.format("mobile/study/level/listing?access_token=%1$s&current_page=%2$s&search=%3$s&per_page=10", "", page, encodedSearch);
                // Registered before the request is sent, so the response can't arrive before the
                // observer exists.
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetStudyLevelList", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).getCallToServer(url, "kNotificationGetStudyLevelList");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The query is wiped with submit false so no search fires, then the pager moves to index
        // 2.
        if (v == btnNext) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            ((SetPreferencesActivity)getActivity()).viewPager.setCurrentItem(2);
        } else if (v == ivBack) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            ((SetPreferencesActivity)getActivity()).mStudyLevelList.clear();
            ((SetPreferencesActivity)getActivity()).mSelectedStudyLevelList.clear();
            studyLevelFilterListAdapter.notifyDataSetChanged();
            toggleShowAllSelectedTxtBtn();
            ((SetPreferencesActivity)getActivity()).viewPager.setCurrentItem(0);
        } else if (v == txtSelected) {
            Intent i = new Intent(getContext(), SelectedStudyLevelPreferenceActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("selected_study_level", (Serializable) (((SetPreferencesActivity)getActivity()).mSelectedStudyLevelList));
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
        if (key.equals("kNotificationGetStudyLevelList")) {
            responseGetStudyLevel(arg);
        }
    }

    private void responseGetStudyLevel(Object arg) {
        // Unregisters first so one registration serves one response; the next request registers
        // again.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetStudyLevelList", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                // responseCode arrives as a string; a non-number throws, and the catch below still
                // hides the progress bar.
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject data = response.getJSONObject("response");
                    totalPage = data.getInt("total");
                    lastPage = data.getInt("last_page");
                    // currentPage takes the server's value rather than a local count, so the next
                    // scroll asks for current_page + 1.
                    currentPage = data.getInt("current_page");
                    // Cleared only on success, which re-enables scroll paging.
                    loading = false;
                    JSONArray arrData = data.getJSONArray("data");
                    setValues(arrData);
                    ((SetPreferencesActivity)getContext()).hideProgressBar();
                } else {
                    // On a non-success code the list is left as it is; the empty message reflects
                    // what it already holds, and the server's response text is shown.
                    handleEmptyList();
                    ((SetPreferencesActivity)getContext()).hideProgressBar();
                    String msg = response.getString("response");
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                ((SetPreferencesActivity)getContext()).hideProgressBar();
                e.printStackTrace();
            }
        } else {
            ((SetPreferencesActivity)getContext()).hideProgressBar();
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends rather than replaces, so pages build up until a search, close or back clears the
     * shared list.
     */
    private void setValues(JSONArray data) {
        try {
            Gson gson = new Gson();
            // TypeToken keeps the generic List<StudyLevel> type at runtime, so Gson builds
            // StudyLevel elements; a parse error throws before addAll and leaves the list
            // unchanged.
            Type type = new TypeToken<List<StudyLevel>>() {
            }.getType();
            List<StudyLevel> list = gson.fromJson(data.toString(), type);
            ((SetPreferencesActivity)getActivity()).mStudyLevelList.addAll(list);
            studyLevelFilterListAdapter.notifyDataSetChanged();
            handleEmptyList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the empty message and hides the indicator arrow when the shared list is empty, and the
     * reverse otherwise.
     */
    private void handleEmptyList() {
        if (((SetPreferencesActivity)getActivity()).mStudyLevelList.size() <= 0) {

            tvEmptyListMsg.setVisibility(View.VISIBLE);
            indecator_arrow.setVisibility(View.INVISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
            indecator_arrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onListItemClick(StudyLevelFilterListAdapter.ViewHolder holder) {
        // Selection is read from the tick icon's visibility: a visible tick means selected, so the
        // tap removes the item and greys the border; otherwise it adds the item and turns the
        // border green.
        if (holder.ivTick.getVisibility() == View.VISIBLE) {
            holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_grey_border_bg));
            holder.ivTick.setVisibility(View.GONE);
            ((SetPreferencesActivity)getActivity()).mSelectedStudyLevelList.remove(holder.mItem);
        } else {
            holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_green_border_bg));
            holder.ivTick.setVisibility(View.VISIBLE);
            ((SetPreferencesActivity)getActivity()).mSelectedStudyLevelList.add(holder.mItem);
        }

        toggleShowAllSelectedTxtBtn();
    }

    /**
     * INVISIBLE rather than GONE keeps the see-all link's space in the layout when the selection
     * is empty.
     */
    private void toggleShowAllSelectedTxtBtn() {
        if (((SetPreferencesActivity)getContext()).mSelectedStudyLevelList.size() > 0) {
            txtSelected.setVisibility(View.VISIBLE);
        } else {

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
        ((SetPreferencesActivity)getActivity()).mStudyLevelList.clear();
        studyLevelFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = "";
        // currentPage is 0 here, so ++currentPage sends page 1 with an empty search.
        getStudyLevels(++currentPage, "");
        return false;
    }

    /**
     * Same reset as close, but queryText keeps the submitted text so later scroll pages use it
     * too. Returning false leaves the SearchView's default submit handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        ((SetPreferencesActivity)getActivity()).mStudyLevelList.clear();
        studyLevelFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = query;
        getStudyLevels(++currentPage, query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetStudyLevelList", _mObserver);
    }
}
