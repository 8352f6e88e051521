/*
 * Lets the user pick study programs from a horizontally scrolling, searchable single-row list
 * inside the host SetPreferencesActivity's pager, and finishes the preference flow. Program pages
 * are requested by posting a JSON body through NetworkController, and the reply comes back through
 * ObservingService under the "kNotificationProgramListing" key to update(). Each reply is appended
 * to the activity's shared mProgramList, which the adapter reads directly. Search submit or close
 * clears that list, cancels the pending request and restarts at page 1. The Done button writes
 * every selected list to preferences on a background task before the next activity starts.
 */
package com.torvovo.applica.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import com.torvovo.applica.activities.SelectedProgramsPreferenceActivity;
import com.torvovo.applica.activities.SetPreferencesActivity;
import com.torvovo.applica.adapters.ProgramFilterListAdapter;
import com.torvovo.applica.models.Program;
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

public class SetProgramPreferenceFragment extends Fragment implements Constants,Observer, ProgramFilterListAdapter.OnListItemClickListener,
        View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    Button btnGetStarted;
    private ImageView ivBack;
    RelativeLayout indecator_arrow;
    /**
     * One span with a horizontal GridLayoutManager gives a single scrolling row of programs.
     */
    private int mColumnCount = 1;
    /**
     * Held so that the same instance is added to and removed from ObservingService.
     */
    private Observer _mObserver = this;
    private RecyclerView recyclerView;
    private ProgramFilterListAdapter programFilterListAdapter;
    private SearchView searchView;

    private GridLayoutManager mGridLayoutManager;
    private TextView txtSelected;
    /**
     * Paging values copied from the last successful reply; currentPage stays 0 until a reply
     * arrives or a search resets it.
     */
    private int totalPage = 0, lastPage = 0, currentPage = 0;
    /**
     * Matches the 1000 per_page size, so the scroll check passes almost whenever the list is
     * scrolled and a later page exists.
     */
    private int visibleThreshold = 1000;
    /**
     * Starts true, so scrolling cannot trigger a page load until the first successful reply sets
     * it false.
     */
    private boolean loading = true;
    private TextView tvEmptyListMsg;
    /**
     * Remembered so that scroll-triggered page loads keep the active search filter.
     */
    private String queryText= "";
    /**
     * Kept so a new search or close can cancel a reply that would otherwise append stale programs.
     */
    private Request<?> listingRequest;

    public SetProgramPreferenceFragment() {
    }

    public static SetProgramPreferenceFragment newInstance(String param1, String param2) {
        SetProgramPreferenceFragment fragment = new SetProgramPreferenceFragment();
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
        // Views must be looked up in initialize() before clickListeners() uses them, or the
        // listener calls would hit null fields.
        View view = inflater.inflate(R.layout.fragment_set_program_preference, container, false);
        initialize(view);
        clickListeners();
        return view;
    }

    private void clickListeners() {
        btnGetStarted.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        searchView.setOnClickListener(this);
        txtSelected.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    private void initialize(View view) {
        searchView = view.findViewById(R.id.search_view);
        setSearchView();

        indecator_arrow = view.findViewById(R.id.indecator_arrow);
        btnGetStarted = view.findViewById(R.id.btn_done);

        ivBack = view.findViewById(R.id.iv_back);

        txtSelected = view.findViewById(R.id.seeAllSelected);
        tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);

        recyclerView = view.findViewById(R.id.recycler_view);

        // Set the adapter

        mGridLayoutManager = new GridLayoutManager(getContext(), mColumnCount, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10, true));

        // The adapter is handed the activity's own lists rather than copies, so changes to them
        // here and elsewhere show up after notifyDataSetChanged(); the host must be a
        // SetPreferencesActivity or these casts throw.
        programFilterListAdapter = new ProgramFilterListAdapter(getContext(), ((SetPreferencesActivity)getContext()).mProgramList,
                ((SetPreferencesActivity)getContext()).mSelectedProgramList, this);

        recyclerView.setAdapter(programFilterListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: 1000 items loaded, 5 on screen, first visible at 0 gives 995 <= 1000,
                // so page currentPage + 1 loads if lastPage is larger.
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mGridLayoutManager.getItemCount();
                int pastVisibleItems = mGridLayoutManager.findFirstVisibleItemPosition();
                // Gets the fragment the activity's pager adapter returns for the current page, so
                // only a programs page that is showing can ask for more data.
                Fragment fragment = (Fragment) ((SetPreferencesActivity) getContext()).mAdapter.instantiateItem(((SetPreferencesActivity) getContext()).viewPager, ((SetPreferencesActivity) getContext()).viewPager.getCurrentItem());
                // loading blocks duplicate requests while one is in flight; getPrograms() sets it
                // true and only a successful reply clears it.
                if (!loading) {
                    if ((totalItemCount - visibleItemCount)
                            <= (pastVisibleItems + visibleThreshold)) {
                        if (lastPage > currentPage && fragment instanceof SetProgramPreferenceFragment) {
                            getPrograms(currentPage + 1,queryText);
                        }
                    }
                }
            }
        });
    }

    private void setSearchView() {
        // Reaches the SearchView's internal text field through the appcompat id to style its text,
        // icon and hint.
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search);
        searchAutoComplete.setCompoundDrawables(searchIcon, null, null, null);

        searchAutoComplete.setHint(R.string.search_study_area);
    }

    public void getPrograms(int pageNumber, String queryString) {
        try {
            // When offline, only a toast is shown; no observer is registered and the loading flag
            // is left as it was.
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((SetPreferencesActivity)getContext()).showProgressBar();
                loading = true;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("current_page", pageNumber);
                jsonObject.put("per_page", 1000);
                jsonObject.put("search", queryString);
                // The observer must be registered before the post so that the reply notification
                // reaches update().
                ObservingService.sharedManager(getContext()).addObserver("kNotificationProgramListing", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).postCallToServer("https://api.studyapp.example/api/mobile/program/listing", jsonObject, "kNotificationProgramListing");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnGetStarted) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            saveInterestsLocally();
        } else if (view == ivBack) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            ((SetPreferencesActivity)getContext()).mProgramList.clear();
            ((SetPreferencesActivity)getContext()).mSelectedProgramList.clear();
            programFilterListAdapter.notifyDataSetChanged();
            ((SetPreferencesActivity)getActivity()).mUniversityList.clear();
            ((SetPreferencesActivity) getActivity()).viewPager.setCurrentItem(2);
        } else if (view == txtSelected) {
            Intent intent = new Intent(getContext(), SelectedProgramsPreferenceActivity.class);
            Bundle bundle = new Bundle();
            // The cast only succeeds if the activity's list object is Serializable at runtime;
            // otherwise it throws here.
            bundle.putSerializable("selected_programs", (Serializable)((SetPreferencesActivity)getContext()).mSelectedProgramList);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (view == searchView){
            // Clicking anywhere on the collapsed SearchView expands it instead of only the search
            // icon.
            searchView.setIconified(false);
        }
    }

    private void saveInterestsLocally() {
        // onPreExecute and onPostExecute run on the main thread, so the progress bar shows before
        // saving and the next activity starts only after every preference write in doInBackground
        // has returned.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((SetPreferencesActivity)getContext()).showProgressBar();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                ((SetPreferencesActivity)getContext()).getLocation();

                //Save selected countries locally permanently
                Utilities.getInstance(getContext()).saveListPreferences("selected_countries", ((SetPreferencesActivity)getContext()).mSelectedCountryList);

                //Save selected Universities locally permanently
                Utilities.getInstance(getContext()).saveListPreferences("selected_universities", ((SetPreferencesActivity)getContext()).mSelectedUniversityList);

                //Save selected Programs locally permanently
                Utilities.getInstance(getContext()).saveListPreferences("selected_programs", ((SetPreferencesActivity)getContext()).mSelectedProgramList);

                //Save selected Study Level locally permanently
                Utilities.getInstance(getContext()).saveListPreferences("selected_study_level", ((SetPreferencesActivity)getActivity()).mSelectedStudyLevelList);

                //Save the interest-selected flag
                Utilities.getInstance(getContext()).saveStringPreferences("isInterestSelected", "true");

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ((SetPreferencesActivity)getContext()).hideProgressBar();
                ((SetPreferencesActivity)getContext()).startResideMenuActivity();
            }

        }.execute(null, null, null);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Called only for the side effect of getting the shared manager; the key that fired is
        // then read statically.
        ObservingService.sharedManager(getContext());
        if (ObservingService.getKey().equals("kNotificationProgramListing")) {
            responseGetPrograms(arg);
        }
    }

    private void responseGetPrograms(Object arg) {
        // Registration is one-shot: it is removed on every reply, and getPrograms() adds it again
        // for the next request.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationProgramListing", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                // The response code arrives as a string and is parsed, so a non-numeric value
                // falls into the catch block.
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject responseObject = jsonObject.getJSONObject("response");
                    totalPage = responseObject.getInt("total");
                    lastPage = responseObject.getInt("last_page");
                    currentPage = responseObject.getInt("current_page");
                    loading = false;
                    // Paging fields and loading are updated before the items are added, so a
                    // scroll event fired by the refresh already sees the new page numbers.
                    setValues(responseObject.getJSONArray("data"));
                    ((SetPreferencesActivity)getContext()).hideProgressBar();
                } else {
                    handleEmptyList();
                    ((SetPreferencesActivity)getContext()).hideProgressBar();
                    // On a failure code, the "response" field is shown as the error text.
                    Toast.makeText(getContext(), jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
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

    private void setValues(JSONArray jsonArray) {
        try {
            Gson gson = new Gson();
            // A TypeToken subclass captures the generic List<Program> type, which Gson needs to
            // build Program objects instead of untyped maps.
            Type collectionType = new TypeToken<List<Program>>() {}.getType();
            List<Program> list = gson.fromJson(jsonArray.toString(), collectionType);
            ((SetPreferencesActivity)getContext()).mProgramList.addAll(list);
            programFilterListAdapter.notifyDataSetChanged();
            handleEmptyList();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void handleEmptyList() {
        // INVISIBLE keeps the arrow's layout space, while GONE on the message frees its space.
        if (((SetPreferencesActivity)getContext()).mProgramList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
            indecator_arrow.setVisibility(View.INVISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
            indecator_arrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onListItemClick(ProgramFilterListAdapter.ViewHolder holder) {
        // The tick's visibility serves as the item's current selected state, and both the selected
        // list and the Program's flag are changed to match it.
        if (holder.ivTick.getVisibility() == View.VISIBLE) {
            holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_grey_border_bg));
            holder.ivTick.setVisibility(View.GONE);
            ((SetPreferencesActivity)getContext()).mSelectedProgramList.remove(holder.mItem);
            ((SetPreferencesActivity)getContext()).mProgramList.get(holder.getAdapterPosition()).setSelected(false);
        } else {
            holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_green_border_bg));
            holder.ivTick.setVisibility(View.VISIBLE);
            ((SetPreferencesActivity)getContext()).mSelectedProgramList.add(holder.mItem);
            ((SetPreferencesActivity)getContext()).mProgramList.get(holder.getAdapterPosition()).setSelected(true);

        }

        // The "see all selected" link is shown only while at least one program is selected.
        if (((SetPreferencesActivity)getContext()).mSelectedProgramList.size() > 0) {
            txtSelected.setVisibility(View.VISIBLE);
        } else {
            txtSelected.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onClose() {
        ((SetPreferencesActivity)getContext()).mProgramList.clear();
        programFilterListAdapter.notifyDataSetChanged();
        // Cancelling first stops an older reply from appending into the cleared list.
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = "";
        // currentPage is reset to 0 and pre-incremented, so the first page requested is 1.
        getPrograms(++currentPage, "");
        // Returning false lets the SearchView run its default clear-and-collapse behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        ((SetPreferencesActivity)getContext()).mProgramList.clear();
        programFilterListAdapter.notifyDataSetChanged();
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        queryText = s;
        // Returning false lets the SearchView carry out its default submit handling after the list
        // reload starts.
        getPrograms(++currentPage, s);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing alone triggers no request; a reload happens only on submit or close.
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here stops a late listing reply from calling back into a fragment that is
        // no longer attached.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationProgramListing", _mObserver);
    }
}
