/*
 * Shows a paged list of consultants from the server, filtered by a search query, a saved location
 * and a saved country filter, and rotates ad banners above it. On view creation,
 * setCountryInformation reads the saved filter: with one, it loads the flag and asks for page 1
 * through getConsultants; without one, it walks the country listing through getCountries and
 * responseGetCountry, then getUserCurrentLocation picks the first country as the filter and
 * re-enters setCountryInformation. Server replies arrive asynchronously through ObservingService
 * notifications into update(), which routes them by key; the observer is added before each request
 * and removed when its reply is handled or on detach. The paging fields (currentPage, lastPage,
 * loading) are shared by the scroll listener, the reply handler and the two search methods, which
 * reset them. Pickers started from here report back through onActivityResult, which saves their
 * choice and restarts the search.
 */
package com.torvovo.applica.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.torvovo.applica.activities.ChangeLocationActivity;
import com.torvovo.applica.activities.ConsultantDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SelectCountryActivity;
import com.torvovo.applica.adapters.ConsultantListAdapter;
import com.torvovo.applica.models.AdResponse;
import com.torvovo.applica.models.Consultant;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.services.GPSService;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the adapter's item-click listener, the click handler for its own views and an Observer
 * for server replies; kIntegerSuccessCode comes in through the Constants interface.
 */
public class ConsultantFragment extends Fragment implements ConsultantListAdapter.OnListFragmentInteractionListener, View.OnClickListener, Constants, Observer {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which picker returned.
     */
    private static final int SELECT_LOCATION = 1;
    private static final int SELECT_DETAIL = 2;
    private static final int SELECT_COUNTRY = 3;
    public TextView tvCurrentLocation;
    LinearLayout lvChangeLocation, lvChangeCountry;
    TextView tvEmptyListMsg;
    TextView txt_country;
    ImageView img_country;
    ImageView adView;

    /**
     * The one instance passed to every addObserver and removeObserver call, so each removal
     * matches the registration made for that key.
     */
    private Observer _mObserver = this;
    private View rootView;
    /**
     * Created in the constructor and handed by reference to the adapter, which renders straight
     * from it; it is cleared and appended to but never replaced, so notifyDataSetChanged is enough
     * to refresh the list.
     */
    private List<Consultant> mConsultantList;
    private ConsultantListAdapter mConsultantAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * How many rows from the end of the loaded list the user may scroll before the next page is
     * asked for.
     */
    private int visibleThreshold = 10;
    /**
     * True while a request is in flight and the scroll listener must not send another. It starts
     * true, so no scrolling fetch happens before the first consultant reply clears it. The country
     * listing sets and clears it as well.
     */
    private boolean loading = true;
    /**
     * currentPage and lastPage hold the page numbers last reported by the server; the scroll
     * listener asks for more only while lastPage is greater than currentPage.
     */
    private int totalPage = 0, lastPage = 0, currentPage = 0;
    /**
     * The country paging counters. currentCountryPage starts at 0 and is pre-incremented before
     * the first listing request, so that request asks for page 1.
     */
    private int currentCountryPage = 0;
    private int totalCountryPage = 0;
    private int lastCountryPage = 0;
    private String queryText = "";
    /**
     * Filled by parseAdsResponse and read in order by the banner rotation; each reply appends to
     * what is already there.
     */
    private ArrayList<AdResponse> adsUrls = new ArrayList<>();
    RelativeLayout adViewContainer;
    ImageView crossButton;
    /**
     * Set once the cross button is tapped; the rotation checks it before each banner and stops
     * reposting itself once it is true.
     */
    private boolean stopLoading = false;
    /**
     * The in-memory copy of the saved country filter; null means no filter was found, or it was
     * dropped after the country listing or default selection failed.
     */
    List<Country> selectedCountryList = new ArrayList<>();
    /**
     * Gathers every page of the country listing in server order; its first entry becomes the
     * default filter.
     */
    private List<Country> mCountryList = new ArrayList<>();
    /**
     * The last consultant request sent, kept so that a new search can cancel it.
     */
    private Request<?> listingRequest;

    /**
     * The list is created here rather than in onCreateView so that the adapter built in initialize
     * shares this single instance.
     */
    public ConsultantFragment() {
        // Required empty public constructor
        mConsultantList = new ArrayList<>();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_consultant, container, false);
        ((BaseActivity)getActivity()).setDefaultToolbar();
        // Must run before setCountryInformation, which writes to the country label and flag and
        // attaches the scroll listener to the RecyclerView that initialize looks up.
        initialize(v);
        setCountryInformation();
        // An empty user_information preference means no profile has been saved yet, so one is
        // built from the device's GPS position; once saved, later views skip this lookup.
        if(Utilities.getInstance(getActivity()).getStringPreferences("user_information").equals("")){
            getUserLocation(getActivity());
        }
        // Kept so that parseAdsResponse, which is called later from outside, can find the ad
        // ImageView inside this layout.
        this.rootView = v;
        return v;
    }

    private void initialize(View view) {
        // The host must be a ResideMenuActivity, or this cast throws; the fragment stores itself
        // on that activity so the activity can reach it.
        ResideMenuActivity activity = (ResideMenuActivity) getContext();
        activity.consultantFragment = this;
        tvEmptyListMsg = (TextView)view.findViewById(R.id.tv_empty_list_msg);
        lvChangeLocation = (LinearLayout)view.findViewById(R.id.lv_change_location);
        lvChangeCountry = (LinearLayout)view.findViewById(R.id.lv_change_country);
        tvCurrentLocation = (TextView)view.findViewById(R.id.tv_current_location);
        img_country = (ImageView) view.findViewById(R.id.img_country);
        txt_country = (TextView) view.findViewById(R.id.txt_country);

        String selectedLocation = Utilities.getInstance(getContext()).getStringPreferences("selected_location");
        // An empty preference means no location was ever picked, so placeholder text is shown
        // instead of a blank label.
        if (selectedLocation.equals("")) {
            tvCurrentLocation.setText("No Location Selected");
        } else {
            tvCurrentLocation.setText(selectedLocation);
        }
        lvChangeLocation.setOnClickListener(this);
        lvChangeCountry.setOnClickListener(this);
        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter gets the same list object that the reply handler fills, and this fragment as
        // its click listener.
        mConsultantAdapter = new ConsultantListAdapter(getContext(), mConsultantList, ConsultantFragment.this);
        recyclerView.setAdapter(mConsultantAdapter);
        adViewContainer = (RelativeLayout) view.findViewById(R.id.ad_container);
        crossButton = (ImageView) view.findViewById(R.id.crossButton);
        crossButton.setOnClickListener(this);
    }

    /**
     * Parses an ad listing reply. responseCode arrives as a string, so a non-numeric value throws
     * inside the try and is only logged. Banners are appended to adsUrls, and rotation starts only
     * when at least one banner is present.
     */
    public void parseAdsResponse(Object response) {
        if (response != null) {
            try {
                JSONObject jsonObject = (JSONObject) response;
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<AdResponse>>() {
                    }.getType();
                    adsUrls.addAll(gson.<List<AdResponse>>fromJson(jsonResponse.getJSONArray("data").toString(), listType));
                    if (adsUrls.size() > 0) {
                        initAdView(rootView);
                    }
                }
            } catch (Exception e) {
                Log.d("AdsResponse", e.getMessage());
            }

        }
    }

    /**
     * Requires rootView, so this works only after onCreateView has returned.
     */
    public void initAdView(View view) {
        adView = (ImageView) view.findViewById(R.id.adView);
        startAdLoading(adView);

    }

    /**
     * The Handler is bound to the looper of the calling thread, so this must be called on a thread
     * that has one. The first banner appears only after the first 4000 ms delay, not at once.
     */
    public void startAdLoading(final ImageView adView) {
        if (adsUrls != null) {
            Handler handler = new Handler();
            // Rotates through the ad banners every 4 seconds until the ad is closed
            final Runnable r = new Runnable() {
                // The banner index lives in the Runnable itself, and the same Runnable is
                // reposted, so the index carries over from one tick to the next.
                int i = 0;
                public void run() {
                    // A detached fragment (getActivity() is null) or a closed ad ends the loop:
                    // the runnable then returns without reposting, and nothing in this class
                    // starts it again.
                    if (getActivity() != null && !stopLoading) {
                        Glide.with(getActivity()).load(adsUrls.get(i).getBanner_image()).fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .dontAnimate()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false lets Glide handle the failure itself;
                                        // the container is not made visible for a banner that
                                        // fails to load.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // The ad area is revealed only after a banner has actually
                                        // loaded, so a list of unreachable images never shows an
                                        // empty box.
                                        adViewContainer.setVisibility(View.VISIBLE);
                                        adView.setVisibility(View.VISIBLE);
                                        crossButton.setVisibility(View.VISIBLE);
                                        // Returning false leaves it to Glide to put the drawable
                                        // into adView.
                                        return false;
                                    }
                                }).into(adView);

                        i++;
                        // Wraps the index around; with three banners it shows 0, 1, 2, 0, 1 and so
                        // on.
                        if(i > adsUrls.size() - 1) {
                            i = 0;
                        }
                        handler.postDelayed(this, 4000);
                    }
                }
            };
            handler.postDelayed(r, 4000);
        }
    }

    private void onScrollConsultantList() {
        // Each load attaches the listener again, so the one attached before goes first.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // lastVisibleItem holds the first visible position. For example, 30 items with 8
                // on screen and the first visible at 13 gives 30 − 8 = 22 ≤ 13 + 10 = 23, so the
                // next page is asked for.
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int lastVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && (totalItemCount - recyclerView.getChildCount()) <= (lastVisibleItem + visibleThreshold)) {
                    // currentPage moves on only when the reply sets it, so a page not sent
                    // (offline) is asked for again.
                    if (lastPage > currentPage) {
                        // Next pages always use the saved country filter, together with the query
                        // stored by the last search.
                        getConsultants(currentPage + 1, queryText, true);
                    }
                }
            }
        });
    }

    /**
     * Restarts paging from page 1 with a new query. The adapter is told of the cleared list at
     * once.
     */
    public void performSearch(String queryText) {
        mConsultantList.clear();
        mConsultantAdapter.notifyDataSetChanged();
        // A page still on its way belongs to the old query: Volley delivers nothing for it.
        if (listingRequest != null) listingRequest.cancel();
        // lastPage is zeroed so the scroll listener cannot ask for page 2 before the reply to page
        // 1 sets the real page count. currentPage is zeroed so the pre-increment below asks for
        // page 1.
        currentPage = 0;
        lastPage = 0;
        this.queryText = queryText;
        getConsultants(++currentPage, queryText, true);
    }

    /**
     * Resets paging as performSearch does but sends no request itself: setCountryInformation
     * rereads the saved filter and then either asks for page 1 or starts the country listing.
     */
    public void performSearchWithFilters(String queryText) {

        // Whatever is left here is replaced at once, because setCountryInformation reloads
        // selectedCountryList from preferences.
        if (selectedCountryList == null) {
            selectedCountryList = new ArrayList<>();
        } else {
            selectedCountryList.clear();
        }
        mConsultantList.clear();
        mConsultantAdapter.notifyDataSetChanged();
        // A page still on its way belongs to the old query: Volley delivers nothing for it.
        if (listingRequest != null) listingRequest.cancel();
        currentPage = 0;
        lastPage = 0;
        this.queryText = queryText;
        setCountryInformation();
    }

    /**
     * The parameters shadow the fields of the same names: the page sent is the argument, and the
     * currentPage field changes only when a reply arrives. Any exception is only printed. When the
     * device is offline, only a toast is shown and loading keeps its earlier value.
     */
    private void getConsultants(int currentPage, String queryText, boolean isFilterApplied) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                loading = true;
                List<Country> filterCountryList;
                // With the filter applied, the saved filter countries are used, falling back to
                // the selected_countries preference when no filter is saved. Without it, only
                // selected_countries is read. When both are null, no countryId key is sent.
                if (isFilterApplied) {
                    filterCountryList = Utilities.getInstance(getContext()).getListPreferences("selected_countries_filters", Country.class);
                    if (filterCountryList == null) {
                        filterCountryList = Utilities.getInstance(getContext()).getListPreferences("selected_countries", Country.class);
                    }
                } else {
                    filterCountryList = Utilities.getInstance(getContext()).getListPreferences("selected_countries", Country.class);
                }
                String latitude = Utilities.getInstance(getContext()).getStringPreferences("selected_latitude");
                String longitude = Utilities.getInstance(getContext()).getStringPreferences("selected_longitude");
                // The user's coordinates from the host activity are used only when both saved
                // coordinates are empty and the user has both values; if just one saved value is
                // empty, the pair is sent as it is.
                if (latitude.equals("") && longitude.equals("")) {
                    if ((((ResideMenuActivity) getContext()).user != null) && !TextUtils.isEmpty(((ResideMenuActivity) getContext()).user.getLatitude()) && !TextUtils.isEmpty(((ResideMenuActivity) getContext()).user.getLongitude())) {
                        latitude = ((ResideMenuActivity) getContext()).user.getLatitude();
                        longitude = ((ResideMenuActivity) getContext()).user.getLongitude();
                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("current_page", currentPage);
                // Asks for up to 1000 consultants per page, so paging by scroll only matters for
                // very large results.
                jsonObject.put("per_page", 1000);
                jsonObject.put("search", queryText);
                jsonObject.put("latitude", latitude);
                jsonObject.put("longitude", longitude);
                if (filterCountryList != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (Country singleCountry : filterCountryList) {
                        jsonArray.put(singleCountry.getId());
                    }

                    jsonObject.put("countryId", jsonArray);
                }
                Log.d("jsonobject",jsonObject.toString());
                // Registered before the request is sent so the notification posted for the reply
                // finds this observer; responseGetConsultants removes it again with the same key.
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetConsultantList", _mObserver);
                // The returned request is kept so performSearch and performSearchWithFilters can
                // cancel it.
                listingRequest = NetworkController.getInstance(getContext()).postCallToServer("https://api.consult-service.example/api/mobile/consultant/filter", jsonObject, "kNotificationGetConsultantList");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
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
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetConsultantList", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationConsultantCountryListing", _mObserver);
    }

    @Override
    public void onListFragmentInteraction(Consultant item) {

        // Sign-in state is stored as the string "true"; any other value, including an empty one,
        // sends the user to sign in instead of to the details.
        if (Utilities.getInstance(getContext()).getStringPreferences("isSignIn").equals("true")) {
            startConsultantDetailActivity(item.getId());
        } else {
            ResideMenuActivity home = ((ResideMenuActivity) getActivity());
            home.startSignInActivity();
        }
    }

    public void startConsultantDetailActivity(String consultantId) {
        Intent i = new Intent(getContext(), ConsultantDetailActivity.class);
        i.putExtra("consultant_id", consultantId);
        // When the details screen returns RESULT_OK, onActivityResult reloads the list from page
        // 1.
        startActivityForResult(i, SELECT_DETAIL);
    }

    @Override
    public void onClick(View v) {

        // The clicked view is matched by identity against the views saved in initialize, and each
        // branch is checked in turn.
        if (v == lvChangeLocation) {
            startMapActivity();
        }
        if (v == lvChangeCountry) {
            showSelectCountryActivity();
        }
        if(v == crossButton){
            // Hiding the container does not cancel the callback already posted; it runs once more,
            // sees stopLoading and returns without reposting.
            adViewContainer.setVisibility(View.GONE);
            stopLoading = true;
        }
    }

    private void startMapActivity() {
        Intent intent = new Intent(getContext(), ChangeLocationActivity.class);
        Bundle bundle = new Bundle();
        // The picker gets the currently saved location name and coordinates, which are empty
        // strings when none has been picked.
        bundle.putString("selected_location", Utilities.getInstance(getContext()).getStringPreferences("selected_location"));
        bundle.putString("selected_latitude", Utilities.getInstance(getContext()).getStringPreferences("selected_latitude"));
        bundle.putString("selected_longitude", Utilities.getInstance(getContext()).getStringPreferences("selected_longitude"));
        intent.putExtras(bundle);
        bundle.putBoolean("is_save_filter", false);
        bundle.putBoolean("is_consultant_filter", true);
        startActivityForResult(intent, SELECT_LOCATION);
    }

    private void showSelectCountryActivity() {
        Intent intent = new Intent(getContext(), SelectCountryActivity.class);
        Bundle bundle = new Bundle();
        // The current filter is passed to the picker only when one is saved; otherwise the bundle
        // carries just the two flags.
        List<Country> countries = Utilities.getInstance(getContext()).getListPreferences("selected_countries_filters", Country.class);
        if (countries != null) bundle.putSerializable("selected_countries_filters", (Serializable) countries);
        bundle.putBoolean("is_save_filter", false);
        bundle.putBoolean("is_consultant_filter", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_COUNTRY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and in that case data is read without a null check; cancelled
        // pickers leave the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            switch (requestCode) {
                case SELECT_LOCATION:
                    // The chosen location is shown and saved before searching, because
                    // getConsultants reads the coordinates back from preferences; the search then
                    // restarts with an empty query.
                    tvCurrentLocation.setText(bundle.getString("selected_location"));
                    Utilities.getInstance(getContext()).saveStringPreferences("selected_location", bundle.getString("selected_location"));
                    Utilities.getInstance(getContext()).saveStringPreferences("selected_latitude", bundle.getString("selected_latitude"));
                    Utilities.getInstance(getContext()).saveStringPreferences("selected_longitude", bundle.getString("selected_longitude"));
                    performSearch("");
                    break;
                case SELECT_DETAIL:
                    performSearch("");
                    break;
                case SELECT_COUNTRY:
                    // Goes through performSearchWithFilters so the country filter is read again
                    // from preferences before page 1 is asked for.
                    performSearchWithFilters("");
                    break;

            }
        }
    }


    @Override
    public void update(Observable o, Object arg) {

        // Which reply this is comes from the shared manager's current key, not from arg; keys
        // other than these two are ignored.
        String notificationType = ObservingService.sharedManager(getContext()).getKey();
        if (notificationType.equals("kNotificationGetConsultantList")) {
            responseGetConsultants(arg);
        }
        if (notificationType.equals("kNotificationConsultantCountryListing")) {
            responseGetCountry(arg);
        }
    }

    private void responseGetConsultants(Object response) {
        // Removed first, so each registration handles one reply even when parsing fails below.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetConsultantList", _mObserver);
        if (response != null) {

            try {
                JSONObject jsonObject = (JSONObject) response;
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));

                if (responseCode == kIntegerSuccessCode) {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Consultant>>() {
                    }.getType();
                    // Paging now follows the server: with current_page 2 and last_page 5, the next
                    // scroll asks for page 3; once they match, scrolling asks for nothing more.
                    totalPage = jsonResponse.getInt("total");
                    lastPage = jsonResponse.getInt("last_page");
                    // currentPage takes the server's value; the scroll listener asks for the page
                    // after it.
                    currentPage = jsonResponse.getInt("current_page");
                    loading = false;
                    // Each page is appended, so results build up across pages until a search
                    // clears the list.
                    mConsultantList.addAll(gson.<List<Consultant>>fromJson(jsonResponse.getJSONArray("data").toString(), listType));

                    List consultants = new ArrayList();
                    // Built-in support consultant that is always shown first in the list
                    final Consultant aplicaConsultation = new Consultant();
                    aplicaConsultation.setId("55");
                    aplicaConsultation.setName("Ask Consult");
                    aplicaConsultation.setRating("5.0");
                    aplicaConsultation.setLogo("https://api.consult-service.example/uploads/images/business/logo/b53b3a3d6ab90ce0268229151c9bde11/brand_logo.png");
                    aplicaConsultation.setBanner("https://api.consult-service.example/uploads/images/business/banner/b53b3a3d6ab90ce0268229151c9bde11/bc_01_back.jpg");
                    aplicaConsultation.setResponse_time("2");
                    aplicaConsultation.setBusiness_id("54");
                    aplicaConsultation.setResponse_time("Within 2 hours ");

                    // Whether the server already sent this entry is decided by Consultant.equals.
                    // When it matches, the server's copy with id "55" has its coordinates blanked
                    // and is moved to index 0; otherwise the built entry is put at index 0.
                    if (mConsultantList.contains(aplicaConsultation)) {
                        for (int i = 0; i < mConsultantList.size(); i++) {
                            if (mConsultantList.get(i).getId().equals("55")) {
                                Consultant aplicaConsultatioNObject = mConsultantList.get(i);
                                aplicaConsultatioNObject.setLongitude("");
                                aplicaConsultatioNObject.setLatitude("");
                                mConsultantList.remove(i);
                                mConsultantList.add(0, aplicaConsultatioNObject);
                                break;
                            }
                        }
                    } else {
                        mConsultantList.add(0, aplicaConsultation);
                    }

                    mConsultantAdapter.notifyDataSetChanged();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    handleEmptyList();
                } else {
                    // On a non-success code, the built entry, here with fixed coordinates, is put
                    // at the head of whatever the list holds. loading is not cleared on this path.
                    final Consultant aplicaConsultation = new Consultant();
                    aplicaConsultation.setId("55");
                    aplicaConsultation.setName("Ask Consult");
                    aplicaConsultation.setRating("5.0");
                    aplicaConsultation.setLogo("https://api.consult-service.example/uploads/images/business/logo/b53b3a3d6ab90ce0268229151c9bde11/brand_logo.png");
                    aplicaConsultation.setBanner("https://api.consult-service.example/uploads/images/business/banner/b53b3a3d6ab90ce0268229151c9bde11/bc_01_back.jpg");
                    aplicaConsultation.setLatitude("31.52932");
                    aplicaConsultation.setLongitude("74.359834");
                    aplicaConsultation.setResponse_time("2");
                    aplicaConsultation.setBusiness_id("54");
                    aplicaConsultation.setResponse_time("Within 2 hours ");
                    mConsultantList.add(0, aplicaConsultation);
                    mConsultantAdapter.notifyDataSetChanged();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    handleEmptyList();
                }
            } catch (Exception ex) {
                ((ResideMenuActivity) getContext()).hideProgressBar();
                ex.printStackTrace();
            }
        } else {
            ((ResideMenuActivity) getContext()).hideProgressBar();
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleEmptyList() {
        // The empty message shows only when the list has no rows at all, the built entry included.
        if (mConsultantList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

    /*
Save the user's city and country from the GPS location and select the first country as filter
*/
    public void getUserCurrentLocation(Context context) {
        // Runs after the last country page has arrived. On success it saves the profile, makes the
        // first country the saved filter and calls setCountryInformation, which asks for page 1.
        double latitude = 0;
        double longitude = 0;
        GPSService mGPSService = new GPSService(context);
        mGPSService.getLocation();

        if (mGPSService.isLocationAvailable == false) {
            Toast.makeText(context, "Your location is not available, please try again.", Toast.LENGTH_SHORT).show();
            return;
        } else {

            // Getting location co-ordinates
            try {
                latitude = mGPSService.getLatitude();
                longitude = mGPSService.getLongitude();
                Address address = mGPSService.getLocationAddress();
                String mlatitude_str = String.valueOf(latitude);
                String mlongitude_str = String.valueOf(longitude);
                // A null address throws here and ends up in the catch below, like any other
                // failure in this block.
                String mcity = address.getLocality();
                String mcountry = address.getCountryName();
                String madminarea = String.valueOf(address.getAdminArea());
                String mpincode = String.valueOf(address.getPostalCode());

                if (mcity == null) {
                    mcity = "";
                }
                if (mcountry == null) {
                    mcountry = "";
                }

                JSONObject jsonObject = new JSONObject();
                // Fields that GPS cannot supply are filled with the text "Not Provided"; only the
                // city and country come from the address, and the country is also stored as the
                // filtered country.
                jsonObject.put("first_name",""  +  "Not Provided");
                jsonObject.put("last_name", "" +   "Not Provided");
                jsonObject.put("phone", "" +   "Not Provided");
                jsonObject.put("email", "" +   "Not Provided");
                jsonObject.put("city",  "" + mcity);
                jsonObject.put("country",  "" + mcountry);
                jsonObject.put("filtered_country",  "" + mcountry);
                jsonObject.put("intreast", "" +  "Not Provided");

                // The profile is saved before the default country is chosen. If mCountryList is
                // empty, get(0) throws and the catch below loads consultants without a filter.
                Utilities.getInstance(getActivity()).saveStringPreferences("user_information", jsonObject.toString());

                selectedCountryList = new ArrayList<>();
                // The first country in server order becomes the default filter and is saved, so
                // setCountryInformation takes its filtered path.
                selectedCountryList.add(mCountryList.get(0));
                Utilities.getInstance(getContext()).saveListPreferences("selected_countries_filters", selectedCountryList);
                setCountryInformation();
            } catch (Exception e) {
                // No country to pick (the profile may be saved already): as when the country
                // listing fails, the filter is dropped and consultants load without one.
                selectedCountryList = null;
                onScrollConsultantList();
                getConsultants(++currentPage, queryText, false);
            }
        }

        // stop the location service
        mGPSService.closeGPS();
    }

    /**
     * Builds and saves the same GPS-based profile as getUserCurrentLocation, but does not choose a
     * country or load consultants.
     */
    public void getUserLocation(Context context) {
        double latitude = 0;
        double longitude = 0;
        GPSService mGPSService = new GPSService(context);
        mGPSService.getLocation();

        if (mGPSService.isLocationAvailable == false) {
            Toast.makeText(context, "Your location is not available, please try again.", Toast.LENGTH_SHORT).show();
            return;
        } else {

            // Getting location co-ordinates
            try {
                latitude = mGPSService.getLatitude();
                longitude = mGPSService.getLongitude();
                Address address = mGPSService.getLocationAddress();
                String mlatitude_str = String.valueOf(latitude);
                String mlongitude_str = String.valueOf(longitude);
                String mcity = address.getLocality();
                String mcountry = address.getCountryName();
                String madminarea = String.valueOf(address.getAdminArea());
                String mpincode = String.valueOf(address.getPostalCode());

                if (mcity == null) {
                    mcity = "";
                }
                if (mcountry == null) {
                    mcountry = "";
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("first_name",""  +  "Not Provided");
                jsonObject.put("last_name", "" +   "Not Provided");
                jsonObject.put("phone", "" +   "Not Provided");
                jsonObject.put("email", "" +   "Not Provided");
                jsonObject.put("city",  "" + mcity);
                jsonObject.put("country",  "" + mcountry);
                jsonObject.put("filtered_country",  "" + mcountry);
                jsonObject.put("intreast", "" +  "Not Provided");

                // Saving this preference is what keeps onCreateView from running the GPS lookup
                // again.
                Utilities.getInstance(getActivity()).saveStringPreferences("user_information", jsonObject.toString());
            } catch (Exception e) {
                // Address lookup failed; nothing is saved
            }
        }

        // stop the location service
        mGPSService.closeGPS();
    }

    /**
     * Sends a GET for one page of the country listing with 10 countries per page; the reply comes
     * back through update() under the country key registered just before it.
     */
    private void getCountries(int currentPage, String queryText) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                loading = true;
                ObservingService.sharedManager(getContext()).addObserver("kNotificationConsultantCountryListing", _mObserver);
                String encodeString = URLEncoder.encode(queryText, "utf-8");
                String url = "https://api.consult-service.example/api/" + String.format("mobile/country/listing?current_page=%1$s&per_page=10&search=", currentPage, encodeString);
                NetworkController.getInstance(getContext()).getCallToServer(url, "kNotificationConsultantCountryListing");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void responseGetCountry(Object response) {
        // Removed before parsing so each request handles one reply; getCountries registers it
        // again for the next page.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationConsultantCountryListing", _mObserver);
        if (response != null) {

            try {
                JSONObject jsonObject = (JSONObject) response;
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));

                if (responseCode == kIntegerSuccessCode) {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Country>>() {
                    }.getType();
                    totalCountryPage = jsonResponse.getInt("total");
                    lastCountryPage = jsonResponse.getInt("last_page");
                    currentCountryPage = jsonResponse.getInt("current_page");
                    loading = false;
                    // Countries from each page are appended, so mCountryList ends up holding the
                    // whole listing in page order.
                    mCountryList.addAll(gson.<List<Country>>fromJson(jsonResponse.getJSONArray("data").toString(), listType));

                    // Pages are fetched one after another. For example, with last_page 3, the
                    // replies for pages 1 and 2 ask for pages 2 and 3, and the reply for page 3
                    // goes on to the GPS-based default selection.
                    if (currentCountryPage < lastCountryPage) {
                        currentCountryPage += 1;
                        getCountries(currentCountryPage, "");
                    } else {
                        getUserCurrentLocation(getContext());

                    }
                } else {
                    // When the listing fails, the filter is dropped and consultants load without
                    // one; isFilterApplied false means only the selected_countries preference is
                    // consulted.
                    selectedCountryList = null;
                    onScrollConsultantList();
                    getConsultants(++currentPage, "", false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * The saved filter decides the path. With one, its first country sets the label and flag, and
     * page 1 is requested. Without one, the label asks for a selection and the country listing
     * starts, which later comes back here through getUserCurrentLocation.
     */
    private void setCountryInformation() {
        selectedCountryList = Utilities.getInstance(getContext()).getListPreferences("selected_countries_filters", Country.class);
        if (selectedCountryList != null) {
            Country country = selectedCountryList.get(0);
            txt_country.setText(country.getName());
            int resID;
            // Flag drawables are looked up by the lower-case two-letter ISO code; "do" is a Java
            // keyword and so cannot be a resource name, so that code maps to "doo".
            if (country.getIsoCode2().equalsIgnoreCase("do")) {
                resID = getContext().getResources().getIdentifier("doo", "drawable", getContext().getPackageName());
            } else {
                resID = getContext().getResources().getIdentifier(country.getIsoCode2().toLowerCase(), "drawable", getContext().getPackageName());
            }
            Glide.with(getContext())
                    .asBitmap()
                    .load(resID)
                    .override(100, 100)
                    .into(img_country);

            // The scroll listener is attached on this path and in the two fallbacks without a
            // filter, before the first page is requested.
            onScrollConsultantList();
            // Callers leave currentPage at 0 before this point, so the pre-increment asks for page
            // 1.
            getConsultants(++currentPage, queryText, true);
        } else {
            txt_country.setText("Select Country");
            int resID = getContext().getResources().getIdentifier("do", "drawable", getContext().getPackageName());
            Glide.with(getContext())
                    .asBitmap()
                    .load(resID)
                    .override(100, 100)
                    .into(img_country);
            // Continues country paging from the stored counter, which starts at 0, so the first
            // listing request asks for page 1.
            getCountries(++currentCountryPage, "");
        }
    }
}
