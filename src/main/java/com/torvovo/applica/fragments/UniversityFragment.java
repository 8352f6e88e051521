/*
 * Shows a paged, searchable list of universities with a rotating ad banner, hosted by
 * ResideMenuActivity. onCreateView builds the list and asks for page 1; getUniversities posts the
 * search text and the filter ids saved in preferences, registering the fragment as an observer
 * under "kNotificationGetUniversityList". update passes that reply to responseGetUniversities,
 * which appends the rows, stores the server's page counters and clears loading; the scroll
 * listener reads those counters to ask for the next page, and performSearch resets them. The first
 * listing reply asks the host for ads, and parseAdsResponse fills adsUrls and starts a Handler
 * loop that swaps banners until the close button sets stopLoading.
 */
package com.torvovo.applica.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.UniversityDetailActivity;
import com.torvovo.applica.adapters.UniversityListAdapter;
import com.torvovo.applica.models.AdResponse;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for list row taps from the adapter and clicks on the close button, takes
 * kIntegerSuccessCode from Constants, and receives network replies as a java.util.Observer.
 */
public class UniversityFragment extends Fragment implements UniversityListAdapter.OnListItemClickListener, View.OnClickListener, Constants, Observer {
    TextView tvEmptyListMsg;

    private static final int SELECT_LOCATION = 1;

    ImageView crossButton;
    ImageView adView;

    RelativeLayout adViewContainer;

    TextView tvCurrentLocation;
    TextView tvChangeLocation;

    private RecyclerView recyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private List<University> mUniversityList = new ArrayList<>();
    private UniversityListAdapter mUniversityAdapter;

    /**
     * Set to this in the constructor, so the same reference is both added and removed in
     * ObservingService.
     */
    private Observer _mObserver;
    /**
     * How close, in rows, the end of the loaded list may get before the next page is requested.
     */
    private int visibleThreshold = 10;
    /**
     * Starts true and is cleared only by a successful listing reply, so the scroll listener stays
     * idle until the first page has arrived.
     */
    private boolean loading = true;
    private int total_page = 0;
    /**
     * last_page and current_page are copied from each successful reply; more pages remain while
     * last_page is greater than current_page.
     */
    private int last_page = 0;
    private int current_page = 0;
    private String queryText = "";
    private ArrayList<AdResponse> adsUrls = new ArrayList<AdResponse>();
    /**
     * Set by the close button; the banner Runnable checks it on each tick and stops rescheduling
     * itself.
     */
    private boolean stopLoading = false;
    /**
     * Keeps the host's getAds call to the first listing reply only.
     */
    private  boolean isLoadAd = true;
    /**
     * Kept so that parseAdsResponse, which runs after onCreateView has returned, can still find
     * the ad ImageView.
     */
    private View rootView;
    /**
     * The most recent listing request, kept so performSearch can cancel it.
     */
    private Request<?> listingRequest;
    public UniversityFragment() {
        // Required empty public constructor
        _mObserver = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_university, container, false);
        ((BaseActivity) getActivity()).setDefaultToolbar();

        // initialize must run first because the scroll listener uses recyclerView and
        // mLinearLayoutManager, which it creates.
        initialize(view);

        onScrollUniversityList();

        rootView=view;
        // current_page starts at 0, so the pre-increment sends page 1 with an empty search.
        getUniversities(++current_page, "");


        return view;
    }
    private void initialize(View view) {
        ((ResideMenuActivity)getContext()).universityFragment = this;

        tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);
        recyclerView = view.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter is given this same list object, so later clear and addAll calls show up once
        // notifyDataSetChanged is called.
        mUniversityAdapter = new UniversityListAdapter(getContext(), mUniversityList, this);
        recyclerView.setAdapter(mUniversityAdapter);

        adViewContainer = view.findViewById(R.id.ad_container);


        crossButton = view.findViewById(R.id.crossButton);
        crossButton.setOnClickListener(this);

    }

    /**
     * Expects a JSONObject whose "responseCode" is a numeric string; on success the "data" array
     * of response is parsed by Gson and appended to adsUrls. A non-success code is ignored, and
     * any parse or cast error is caught and logged.
     */
    public void parseAdsResponse(Object obj){

        if(obj!=null){
            try{
                JSONObject response = (JSONObject)obj;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if(responseCode == kIntegerSuccessCode){
                    JSONObject responseBlock = response.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<AdResponse>>() {}.getType();
                    adsUrls.addAll((List<AdResponse>)gson.fromJson(responseBlock.getJSONArray("data").toString(), listType));
                    // The banner loop starts only when there is at least one ad, so its first
                    // adsUrls.get call has an element.
                    if(adsUrls.size()>0)
                    {
                        initAdView(rootView);
                    }
                }
            }catch (Exception e){
                Log.d("AdsResponse",e.getMessage());
            }
        }
    }

    public void initAdView(View view)
    {
        adView = (ImageView)view.findViewById(R.id.adView);
        startAdLoading(adView);
    }

    public void startAdLoading(final ImageView adView)
    {
        if(adsUrls != null) {
            // The Runnable reposts itself on this Handler, so the first banner appears only after
            // the first 4000 ms delay.
            final Handler handler = new Handler();
            // Rotates through the ad banners every 4 seconds until the ad is closed
            handler.postDelayed(new Runnable() {
                // Kept as a field of the Runnable so the position survives from one tick to the
                // next.
                int adIndex = 0;

                @Override
                public void run() {


                    // When the fragment is no longer attached or the banner was closed, the
                    // Runnable returns without posting itself again, which ends the loop.
                    if (getActivity() != null && !stopLoading) {
                        Glide.with(getActivity())
                                .load(adsUrls.get(adIndex).getBanner_image())
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .dontAnimate()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                        // A failed banner hides only the image; returning false
                                        // leaves the failure to Glide's normal handling of the
                                        // target.
                                        adView.setVisibility(View.GONE);

                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // The container, image and close button are shown only
                                        // after a banner has actually loaded.
                                        adViewContainer.setVisibility(View.VISIBLE);
                                        adView.setVisibility(View.VISIBLE);
                                        crossButton.setVisibility(View.VISIBLE);
                                        return false;
                                    }
                                }).into(adView);
                        adIndex++;
                        // Wraps around: with three ads the index goes 0, 1, 2 and then back to 0.
                        if (adIndex >  adsUrls.size()  - 1) {
                            adIndex = 0;
                        }
                        handler.postDelayed(this, 4000L);
                    }

                }
            }, 4000L);
        }
    }

    public void performSearch(String query){
        // The old results are dropped and paging restarts at page 1 with the new query. The
        // adapter is told at once, so the list never shows rows the data no longer holds.
        mUniversityList.clear();
        mUniversityAdapter.notifyDataSetChanged();
        // A page still on its way belongs to the old query: Volley delivers nothing for it.
        if (listingRequest != null) listingRequest.cancel();
        current_page = 0;
        last_page = 0;
        queryText = query;
        // With current_page just reset to 0, this makes the new query start at page 1.
        current_page += 1;
        getUniversities(current_page, queryText);
    }

    private void onScrollUniversityList() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // visibleItemCount is the number of row views currently attached, not the total
                // number of rows.
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Example: with 20 rows loaded, 8 attached and a threshold of 10, 20 − 8 = 12 must
                // be at most firstVisibleItem + 10, so the next page is fetched once the first
                // visible row reaches position 2.
                if (!loading
                        && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)
                        && last_page > current_page) {
                    // current_page moves on only when the reply sets it, so a page not sent
                    // (offline) is asked for again. Because loading is now true, further scrolling
                    // cannot request the same page twice.
                    getUniversities(current_page + 1, queryText);

                }

            }
        });
    }

    /**
     * Sends one listing request for the given page and search text; the reply comes back through
     * update, not as a return value.
     */
    private void getUniversities(int page, String search){
        try{
            // When offline only a toast is shown, and loading and the page counters stay as they
            // were.
            if(Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity)getContext()).showProgressBar();

                // Set before sending, so the scroll listener asks for nothing more until a reply
                // clears it.
                loading = true;
                List<Country> countryList = null;
                List<University> universityList = null;
                List<Program> programList = null;
                List<StudyLevel> levelList = null;
                // A filter list that comes back null leaves its field out of the request body; a
                // list that is not null, even an empty one, is sent as an array of ids.
                countryList = Utilities.getInstance(getContext()).getListPreferences("selected_countries", Country.class);
                universityList = Utilities.getInstance(getContext()).getListPreferences("selected_universities", University.class);
                programList = Utilities.getInstance(getContext()).getListPreferences("selected_programs", Program.class);
                levelList = Utilities.getInstance(getContext()).getListPreferences("selected_study_level", StudyLevel.class);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("current_page",page);
                jsonObject.put("per_page", 10);
                jsonObject.put("search", search);
                if(countryList != null){
                    JSONArray array = new JSONArray();
                    for(Country country : countryList){
                        array.put(country.getId());
                    }
                    jsonObject.put("countryId", array);
                }
                if(universityList !=  null){
                    JSONArray array = new JSONArray();
                    for(University university : universityList){
                        array.put(university.getId());
                    }
                    jsonObject.put("universityId", array);
                }
                if(programList != null){
                    JSONArray array = new JSONArray();
                    for(Program program : programList){
                        array.put(program.getId());
                    }
                    jsonObject.put("studyAreaId", array);
                }
                if(levelList != null){
                    JSONArray array = new JSONArray();
                    for(StudyLevel studyLevel : levelList){
                        array.put(studyLevel.getId());
                    }
                    jsonObject.put("studyLevelId", array);
                }

                // The observer is registered before the request is sent, so the reply is always
                // delivered to this fragment.
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetUniversityList", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).postCallToServer("https://api.example/api/mobile/university/listing", jsonObject, "kNotificationGetUniversityList");
            }else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A reply that comes after the fragment has gone is not handled.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetUniversityList", _mObserver);
    }

    @Override
    public void onListItemClick(University university) {
        startUniversityDetailActivity(university);
    }

    private void startUniversityDetailActivity(University university){
        Intent intent = new Intent(getContext(), UniversityDetailActivity.class);
        Bundle bundle = new Bundle();
        // University must be Serializable for putSerializable; the detail activity reads it back
        // under this key.
        bundle.putSerializable("selected_universities", university);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // crossButton is the only view that has this fragment set as its click listener.
        if (v == crossButton) {
            adViewContainer.setVisibility(View.GONE);
            stopLoading = true;
        }
    }

    /*Region Observer Delegates*/
    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        // The key names the notification that fired; only the university listing key is handled
        // here.
        String key = ObservingService.getKey();
        if(key.equals("kNotificationGetUniversityList")){
            responseGetUniversities(arg);
        }
    }

    private void responseGetUniversities(Object obj){
        // Removed first, so each registration handles exactly one reply; getUniversities adds the
        // observer again for the next request.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetUniversityList", _mObserver);

        Log.d("responseunis", String.valueOf(obj));
        if(obj != null){
            try{
                JSONObject response = (JSONObject)obj;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if(responseCode == kIntegerSuccessCode){
                    JSONObject responseData = response.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<University>>() {}.getType();
                    // total, last_page and current_page come from the server's paging block, not
                    // from what was requested.
                    total_page = responseData.getInt("total");
                    last_page = responseData.getInt("last_page");
                    // The page number is taken from the server; the scroll listener asks for the
                    // one after it.
                    current_page = responseData.getInt("current_page");
                    loading = false;
                    Log.e("University", responseData.getJSONArray("data").toString());
                    // Rows are appended, so pages build up in the order their replies arrive.
                    mUniversityList.addAll((List<University>)gson.fromJson(responseData.getJSONArray("data").toString(), listType));
                    mUniversityAdapter.notifyDataSetChanged();


                    ((ResideMenuActivity)getContext()).hideProgressBar();

                    // Checked after the rows are added, so the empty message reflects the list as
                    // it now stands.
                    handleEmptyList();
                }else{

                    ((ResideMenuActivity)getContext()).hideProgressBar();

                    handleEmptyList();

                    // For a non-success code the "response" field is shown as the message text.
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
                }

            }catch (Exception e){


                ((ResideMenuActivity)getContext()).hideProgressBar();

                e.printStackTrace();
            }
        }else{

            ((ResideMenuActivity)getContext()).hideProgressBar();

            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }

        // This runs after every reply, including null and failed ones, so the first listing reply
        // always triggers the ad request.
        if(isLoadAd) {
            ((ResideMenuActivity)getActivity()).getAds();
            isLoadAd = false;
        }
    }

    private void handleEmptyList(){
        // The list is empty after a search with no matches or a failed first page; in those cases
        // the empty-list message is shown in place of rows.
        if(mUniversityList.size() <= 0){
            tvEmptyListMsg.setVisibility(View.VISIBLE);

        }else{
            tvEmptyListMsg.setVisibility(View.GONE);
        }

    }
    /*EndRegion Observer Delegates*/
}
