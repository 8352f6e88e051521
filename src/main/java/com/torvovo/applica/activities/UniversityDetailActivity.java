/*
 * Shows one university passed in the launching intent, with its logo, banner, name, website and
 * description, above a single RecyclerView that switches between a paged list of that university's
 * consultants and one of its programs. Each list request registers this activity with
 * ObservingService under a key before posting through NetworkController. update routes the reply
 * by that key to a handler that unregisters, stores the paging fields and appends to the list.
 * Both tabs share the paging fields and the loading flag, so onClick cancels the pending request
 * and resets them whenever the tab changes. Opening a consultant or messaging one needs the stored
 * sign-in flag. Chatting also needs a first name on the stored profile, which a dialog collects
 * and sends as a profile update when it is missing.
 */
package com.torvovo.applica.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.UniversityDetailConsultantListAdapter;
import com.torvovo.applica.adapters.UniversityDetailProgramListAdapter;
import com.torvovo.applica.models.Consultant;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.University;
import com.torvovo.applica.models.User;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for both adapters and for its own views, and as the Observer that
 * receives the network replies.
 */
public class UniversityDetailActivity extends BaseActivity implements UniversityDetailConsultantListAdapter.OnListItemClickListener, View.OnClickListener, Constants, Observer, UniversityDetailProgramListAdapter.OnListItemClickListener {

    private RecyclerView recyclerView;

    private LinearLayoutManager mLinearLayoutManager;
    private UniversityDetailConsultantListAdapter mUniversityConsultantAdapter;
    private UniversityDetailProgramListAdapter mUniversityProgramAdapter;

    private TextView tvEmptyListMsg, tvEmptyDetail, tvUniversityName, tvUniversityWebsite, tvUniversityDesc;
    private ImageView ivBack, ivProfile, ivBanner;

    private Button btnConsultants, btnPrograms;
    private ImageView progressGif;

    //Pagination
    private int visibleThreshold = 10;
    /**
     * Starts true so scrolling cannot request a page before the first response. Every request sets
     * it true again, and every reply clears it, so after a failed page scrolling asks again.
     */
    private boolean loading = true;
    /**
     * Set from the reply's "total" field, and reset to 0 on a tab switch.
     */
    private int totalPage = 0;
    /**
     * Highest page the server reports; scrolling stops asking once currentPage reaches it. A tab
     * switch resets it to 0, which blocks scrolling until the first reply arrives.
     */
    private int lastPage = 0;
    /**
     * Page last confirmed by the server. It starts at 0 so that the pre-increment in onCreate and
     * onClick asks for page 1.
     */
    private int currentPage = 0;
    /**
     * Last listing request, kept so a tab switch can cancel it; profile updates are not stored
     * here.
     */
    private Request<?> listingRequest;
    private String queryText = "";

    private Context activityContext;

    /**
     * Handed to the adapters when they are built; the code only clears and appends these lists,
     * never reassigns them, and then notifies the matching adapter.
     */
    private List<Consultant> mConsultantList = new ArrayList<>();
    private List<Program> mProgramList = new ArrayList<>();

    /**
     * Read from the intent; getConsultants and getPrograms dereference its id, so it must be set
     * before the first request in onCreate.
     */
    private University mUniversityDetail;

    /**
     * Parsed from the stored profile JSON; it stays null when nothing is stored, and
     * onListItemMsgClick treats that like a missing first name.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_university_detail);
        // Must run before any request, because it reads the university and builds the views and
        // adapters that the response handlers use.
        initialize();
        clickListeners();
        // The pre-increment turns currentPage 0 into page 1, and the consultant tab is the one
        // shown first.
        getConsultants(++currentPage, "");
        setValues(mUniversityDetail);
        activityContext = this;
    }

    private void initialize() {

        rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
        progressGif = (ImageView) findViewById(R.id.progressimage);
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
        // The launching intent must carry this extra, since getExtras is dereferenced directly.
        mUniversityDetail = (University) getIntent().getExtras().getSerializable("selected_universities");
        String user_data = Utilities.getInstance(UniversityDetailActivity.this).getStringPreferences("userProfileJson");
        // An empty stored string means there is no profile, which leaves user null.
        if (!user_data.equals("")) {
            Gson gson = new Gson();
            Type type = new TypeToken<User>() {
            }.getType();
            user = gson.fromJson(user_data, type);
        }
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);
        tvEmptyDetail = findViewById(R.id.tv_empty_detail);
        btnConsultants = findViewById(R.id.btn_consultants);
        btnPrograms = findViewById(R.id.btn_programs);
        ivBack = findViewById(R.id.iv_back);
        ivProfile = findViewById(R.id.iv_university_logo);
        ivBanner = findViewById(R.id.iv_university_banner);
        tvUniversityName = findViewById(R.id.tv_university_name);
        tvUniversityWebsite = findViewById(R.id.tv_university_website);
        tvUniversityDesc = findViewById(R.id.tv_detail);

        recyclerView = findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Both adapters exist from the start, but only one is attached at a time, and the
        // consultant adapter is attached first.
        mUniversityConsultantAdapter = new UniversityDetailConsultantListAdapter(this, mConsultantList, this);
        mUniversityProgramAdapter = new UniversityDetailProgramListAdapter(this, mProgramList, this);
        recyclerView.setAdapter(mUniversityConsultantAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With 30 items loaded, 6 on screen and position 15 the first visible, 30 − 6 = 24
                // is not above 15 + 10 = 25, so the next page is requested. The loading flag keeps
                // repeated scroll events from sending duplicates while that request is in flight.
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // A lastPage of 0 after a tab reset also lands here, so nothing is requested
                    // until the first reply sets it.
                    if (lastPage <= currentPage) {
                        //No more pages
                    } else {

                        // The next page is asked for without advancing currentPage; the response
                        // sets it from the server's current_page, so a page not fetched is asked
                        // for again.
                        if (recyclerView.getAdapter() instanceof UniversityDetailConsultantListAdapter) {
                            getConsultants(currentPage + 1, "");
                        } else if (recyclerView.getAdapter() instanceof UniversityDetailProgramListAdapter) {
                            getPrograms(currentPage + 1, "");
                        }

                    }
                }

            }
        });

    }

    private void clickListeners() {

        ivBack.setOnClickListener(this);
        btnConsultants.setOnClickListener(this);
        btnPrograms.setOnClickListener(this);

    }

    /**
     * The activity itself, held in a field so every addObserver and removeObserver call passes the
     * same reference.
     */
    private Observer _mObserver = this;

    /**
     * Registers under the ad key before sending the GET, so the reply for that key is posted to
     * this observer.
     */
    public void getAds() {

        ObservingService.sharedManager(UniversityDetailActivity.this).addObserver("kNotificationAdResponse", _mObserver);
        NetworkController.getInstance(UniversityDetailActivity.this).getCallToServer("https://api.backend.example/api/slots/widget/mobile/slots", "kNotificationAdResponse");

    }

    /**
     * Posts the consultant filter for one page of this university's consultants. When offline it
     * only shows a toast and leaves loading unchanged; a JSON error is printed and no request is
     * sent.
     */
    private void getConsultants(int page, String search) {

        try {

            if (Utilities.getInstance(UniversityDetailActivity.this).isNetworkConnectionAvailable()) {
                showProgressBar();

                // Set before the post so scroll events do not send the same page again until
                // responseGetConsultants clears it.
                loading = true;
                JSONObject object = new JSONObject();
                object.put("current_page", page);
                object.put("per_page", 10);
                object.put("search", search);
                // The filter also carries the stored selected location.
                object.put("latitude", Utilities.getInstance(this).getStringPreferences("selected_latitude"));
                object.put("longitude", Utilities.getInstance(this).getStringPreferences("selected_longitude"));

                JSONArray arr = new JSONArray();
                // universityId is sent here as a one-element array, while getPrograms sends the
                // bare id.
                arr.put(mUniversityDetail.getId());

                object.put("universityId", arr);

                // Registered before posting, so the reply key already has this observer when the
                // response comes back.
                ObservingService.sharedManager(UniversityDetailActivity.this).addObserver("kNotificationGetConsultantList", _mObserver);
                // Stored so onClick can cancel it when the tab changes.
                listingRequest = NetworkController.getInstance(UniversityDetailActivity.this).postCallToServer("https://api.backend.example/api/mobile/consultant/filter", object, "kNotificationGetConsultantList");

            } else {

                Toast.makeText(UniversityDetailActivity.this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Follows the same flow as getConsultants but calls the program list endpoint, with no
     * location and a plain universityId.
     */
    private void getPrograms(int page, String search) {

        try {

            if (Utilities.getInstance(UniversityDetailActivity.this).isNetworkConnectionAvailable()) {
                showProgressBar();

                loading = true;
                JSONObject object = new JSONObject();
                object.put("current_page", page);
                object.put("per_page", 10);
                object.put("search", search);
                object.put("universityId", mUniversityDetail.getId());

                ObservingService.sharedManager(UniversityDetailActivity.this).addObserver("kNotificationProgramListing", _mObserver);
                listingRequest = NetworkController.getInstance(UniversityDetailActivity.this).postCallToServer("https://api.backend.example/api/mobile/program/associated/list", object, "kNotificationProgramListing");

            } else {

                Toast.makeText(UniversityDetailActivity.this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Dispatches by the key that ObservingService reports for the current notification; the
     * service is fetched first and its static key read afterwards. Keys without a branch are
     * ignored.
     */
    @Override
    public void update(Observable observable, Object data) {

        ObservingService.sharedManager(this);
        String key = ObservingService.getKey();
        if (key.equals("kNotificationGetConsultantList")) {
            responseGetConsultants(data);
        } else if (key.equals("kNotificationProgramListing")) {
            responseGetPrograms(data);
        } else if (key.equals("kNotificationUpdateUserProfile")) {
            responseUpdateProfile(data);
        }

    }

    /**
     * Sends the name as firstName and lastName together with the stored access token; the reply
     * arrives in responseUpdateProfile, and any exception is swallowed.
     */
    private void actionUpdateProfile(String full_name) {

        try {

            String name = full_name.trim();
            if (TextUtils.isEmpty(name)) {

                Toast.makeText(this, "Please provide your name", Toast.LENGTH_SHORT).show();
                return;

            }

            HashMap<String, String> param = new HashMap<>();
            // Splits only at the first space. "Ana Maria Lopez" gives firstName "Ana" and lastName
            // "Maria Lopez", while "Ana" alone yields one part and gets lastName "" in the branch
            // below.
            String[] separated = name.split(" ", 2);

            if (separated.length <= 1) {

                param.put("firstName", separated[0]);
                param.put("lastName", "");

            } else {

                param.put("firstName", separated[0]);
                param.put("lastName", separated[1]);

            }

            param.put("access_token", Utilities.getInstance(this).getStringPreferences("access_token"));

            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {

                showProgressBar();
                ObservingService.sharedManager(this).addObserver("kNotificationUpdateUserProfile", _mObserver);
                NetworkController.getInstance(this).postCallToServer("https://api.backend.example/api/mobile/profile/update", new JSONObject(param), "kNotificationUpdateUserProfile");

            } else {

                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();

            }

        } catch (Exception e) {


        }

    }

    @Override
    public void onListItemClick(Consultant consultant) {

        // Sign-in is a stored string compared with "true"; any other value sends the user to the
        // sign-in screen.
        if (Utilities.getInstance(this).getStringPreferences("isSignIn").equals("true")) {
            startConsultantDetailActivity(consultant.getId());

        } else {

            startSignInActivity();

        }

    }

    @Override
    public void onListItemMsgClick(final Consultant consultant) {

        if (Utilities.getInstance(this).getStringPreferences("isSignIn").equals("true")) {

            // Chat needs a first name. Without one, the dialog collects a name and updates the
            // profile, but the chat is not opened afterwards, so the user must tap the message
            // action again once user holds a first name.
            if (user != null && !TextUtils.isEmpty(user.getFirstName())) {

                startChatActivity(consultant);

            } else {

                new MaterialDialog.Builder(this)
                        .title("Name is required.")
                        .content("Please enter your full name")
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("John Doe", "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // Whitespace-only input is refused here; actionUpdateProfile trims
                                // the input again before splitting it.
                                if (input.toString().trim().isEmpty()) {

                                    Toast.makeText(UniversityDetailActivity.this, "Name is required to start chat", Toast.LENGTH_SHORT).show();

                                } else {

                                    actionUpdateProfile(input.toString());
                                }

                            }
                        }).show();

            }

        } else {

            startSignInActivity();

        }
    }

    @Override
    public void onListItemClick(Program item) {

    }

    @Override
    public void onListItemMsgClick(Program item) {

    }

    private void startChatActivity(Consultant consultant) {

        // Passes the consultant's id, name and logo, with the logo sent under the
        // consultant_avatar key.
        Intent i = new Intent(UniversityDetailActivity.this, ChatActivity4.class);

        Bundle b = new Bundle();
        b.putString("consultant_id", consultant.getId());
        b.putString("consultant_name", consultant.getName());
        b.putString("consultant_avatar", consultant.getLogo());
        i.putExtras(b);
        startActivity(i);

    }

    /**
     * Switching tabs clears that tab's list, attaches its adapter before requesting, cancels a
     * page still on its way (Volley then delivers nothing for it), and resets paging to 0 so the
     * pre-increment asks for page 1. The adapter must be attached first because
     * handleEmptyList and the scroll listener pick their list from it.
     */
    @Override
    public void onClick(View v) {

        if (v == ivBack) {

            finish();

        } else if (v == btnConsultants) {

            // The chosen tab gets the selected background and white text, and the other tab gets
            // the plain background and red text.
            btnConsultants.setBackground(getResources().getDrawable(R.drawable.university_detail_selected_btn));
            btnPrograms.setBackground(getResources().getDrawable(R.drawable.university_detail_btn));
            btnPrograms.setTextColor(getResources().getColor(R.color.red));
            btnConsultants.setTextColor(getResources().getColor(R.color.white));
            // Only this tab's list is cleared, so the new request appends to an empty list; the
            // other tab's list keeps its old items until that tab is chosen again.
            mConsultantList.clear();
            recyclerView.setAdapter(mUniversityConsultantAdapter);
            if (listingRequest != null) listingRequest.cancel();
            currentPage = 0;
            lastPage = 0;
            totalPage = 0;
            getConsultants(++currentPage, "");

        } else if (v == btnPrograms) {

            btnPrograms.setBackground(getResources().getDrawable(R.drawable.university_detail_selected_btn));
            btnConsultants.setBackground(getResources().getDrawable(R.drawable.university_detail_btn));
            btnConsultants.setTextColor(getResources().getColor(R.color.red));
            btnPrograms.setTextColor(getResources().getColor(R.color.white));
            mProgramList.clear();
            recyclerView.setAdapter(mUniversityProgramAdapter);
            if (listingRequest != null) listingRequest.cancel();
            currentPage = 0;
            lastPage = 0;
            totalPage = 0;
            getPrograms(++currentPage, "");

        }

    }

    public void startConsultantDetailActivity(String id) {

        Intent consultantDetails = new Intent(UniversityDetailActivity.this, ConsultantDetailActivity.class);
        consultantDetails.putExtra("consultant_id", id);
        startActivity(consultantDetails);

    }

    public void startSignInActivity() {

        Intent intent = new Intent(UniversityDetailActivity.this, SignInActivity.class);
        startActivity(intent);

    }

    /**
     * Handles the profile update reply. It unregisters first, and on the success code replaces
     * user and the stored profile JSON with the returned "response" object.
     */
    private void responseUpdateProfile(Object data) {

        ObservingService.sharedManager(this).removeObserver("kNotificationUpdateUserProfile", _mObserver);
        if (data != null) {

            try {

                JSONObject object = (JSONObject) data;
                // responseCode arrives as a string and is parsed; a non-numeric value throws, and
                // the catch below only hides the progress bar.
                int responseCode = Integer.parseInt(object.getString("responseCode"));

                if (responseCode == kIntegerSuccessCode) {

                    JSONObject json = object.getJSONObject("response");

                    Gson gson = new Gson();
                    Type type = new TypeToken<User>() {
                    }.getType();
                    user = gson.fromJson(json.toString(), type);

                    Utilities.getInstance(this).saveStringPreferences("userProfileJson", json.toString());

                    String user_data = Utilities.getInstance(this).getStringPreferences("userProfileJson");
                    if (!user_data.equals("")) {
                        Gson storedProfileGson = new Gson();
                        Type storedProfileType = new TypeToken<User>() {
                        }.getType();
                        user = storedProfileGson.fromJson(user_data, storedProfileType);
                    }

                    hideProgressBar();

                    Toast.makeText(this, "Profile has been updated", Toast.LENGTH_SHORT).show();

                } else {

                    hideProgressBar();

                    // For any other code, the server's "response" text is shown as the message.
                    Toast.makeText(this, object.getString("response"), Toast.LENGTH_SHORT).show();

                }

            } catch (Exception e) {

                hideProgressBar();

            }

        } else {

            hideProgressBar();

            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Applies one page of programs: the paging fields come from the reply, the items are appended,
     * and the list is deduplicated.
     */
    private void responseGetPrograms(Object data) {

        ObservingService.sharedManager(this).removeObserver("kNotificationProgramListing", _mObserver);
        loading = false;
        if (data != null) {

            try {

                JSONObject object = (JSONObject) data;
                int responseCode = Integer.parseInt(object.getString("responseCode"));

                if (responseCode == kIntegerSuccessCode) {

                    JSONObject json = object.getJSONObject("response");
                    // Paging fields are taken from the reply as-is. For example, last_page 3 with
                    // current_page 1 lets scrolling fetch pages 2 and 3.
                    totalPage = json.getInt("total");
                    lastPage = json.getInt("last_page");
                    currentPage = json.getInt("current_page");

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Program>>() {
                    }.getType();
                    mProgramList.addAll(gson.fromJson(json.getJSONArray("data").toString(), type));
                    // LinkedHashSet drops repeats, as Program's equals and hashCode judge them,
                    // and keeps first-seen order, so an overlapping page does not show an item
                    // twice. The same list is then refilled in place.
                    Set<Program> uniquePrograms = new LinkedHashSet<>();
                    uniquePrograms.addAll(mProgramList);
                    mProgramList.clear();
                    mProgramList.addAll(uniquePrograms);

                    Log.d("programslist", json.getJSONArray("data").toString());

                    mUniversityProgramAdapter.notifyDataSetChanged();

                    // Runs after the append so the empty message reflects the updated list.
                    handleEmptyList();

                    hideProgressBar();

                } else {

                    handleEmptyList();

                    hideProgressBar();

                    Toast.makeText(UniversityDetailActivity.this, object.getString("response"), Toast.LENGTH_SHORT).show();

                }

            } catch (Exception e) {

                // Any JSON or parsing failure only hides the progress bar.
                hideProgressBar();

                e.printStackTrace();

            }

        } else {

            hideProgressBar();

            Toast.makeText(UniversityDetailActivity.this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Handles consultants the same way responseGetPrograms handles programs, except that items are
     * appended without deduplication and a failure code shows no toast.
     */
    private void responseGetConsultants(Object data) {

        ObservingService.sharedManager(this).removeObserver("kNotificationGetConsultantList", _mObserver);
        loading = false;
        if (data != null) {

            try {

                JSONObject object = (JSONObject) data;
                int responseCode = Integer.parseInt(object.getString("responseCode"));

                if (responseCode == kIntegerSuccessCode) {

                    JSONObject json = object.getJSONObject("response");
                    totalPage = json.getInt("total");
                    lastPage = json.getInt("last_page");
                    currentPage = json.getInt("current_page");

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Consultant>>() {
                    }.getType();

                    mConsultantList.addAll(gson.fromJson(json.getJSONArray("data").toString(), type));

                    mUniversityConsultantAdapter.notifyDataSetChanged();

                    handleEmptyList();

                    hideProgressBar();

                } else {

                    handleEmptyList();

                    hideProgressBar();

                }

            } catch (Exception e) {

                hideProgressBar();

                e.printStackTrace();

            }

        } else {

            hideProgressBar();

            Toast.makeText(UniversityDetailActivity.this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Picks the list from the attached adapter, so it must run after onClick attaches the tab's
     * adapter. It shows that tab's not-found text when the list is empty and hides the message
     * otherwise.
     */
    private void handleEmptyList() {

        if (recyclerView.getAdapter() instanceof UniversityDetailConsultantListAdapter) {

            if (mConsultantList.size() <= 0) {

                tvEmptyListMsg.setText(R.string.consultant_not_found);
                tvEmptyListMsg.setVisibility(View.VISIBLE);

            } else {

                tvEmptyListMsg.setVisibility(View.GONE);

            }

        } else if (recyclerView.getAdapter() instanceof UniversityDetailProgramListAdapter) {

            if (mProgramList.size() <= 0) {

                tvEmptyListMsg.setText(R.string.study_area_not_found);
                tvEmptyListMsg.setVisibility(View.VISIBLE);

            } else {

                tvEmptyListMsg.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Fills the header from the university; a null university or an empty field leaves the
     * layout's own content in place.
     */
    private void setValues(final University university) {

        if (university != null) {

            if (!TextUtils.isEmpty(university.getLogo())) {

                // The default logo shows while loading and on failure. Both listener methods
                // return false, so Glide still sets the result or the error image itself.
                Glide.with(this).asBitmap().load(university.getLogo()).placeholder(R.drawable.ic_university_default).error(R.drawable.ic_university_default).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(ivProfile);

            }

            if (!TextUtils.isEmpty(university.getBanner())) {

                // Uses the same pattern for the banner, with its own default image.
                Glide.with(this).asBitmap().load(university.getBanner()).placeholder(R.drawable.default_university_banner).error(R.drawable.default_university_banner).listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(ivBanner);

            }

            if (!TextUtils.isEmpty(university.getName())) {

                tvUniversityName.setText(university.getName());

            }

            if (!TextUtils.isEmpty(university.getWebsite())) {

                tvUniversityWebsite.setText(university.getWebsite());
                tvUniversityWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!university.getWebsite().startsWith("http")) {

                            viewWebsite("http://" + university.getWebsite());

                        } else {

                            viewWebsite(university.getWebsite());

                        }

                    }
                });

            }

            // An empty description shows the empty-detail text instead.
            if (!TextUtils.isEmpty(university.getDescription())) {

                tvUniversityDesc.setText(university.getDescription());
                tvEmptyDetail.setVisibility(View.GONE);

            } else {

                tvEmptyDetail.setVisibility(View.VISIBLE);

            }

        }

    }

    /**
     * Hands the address to whichever app handles ACTION_VIEW for it.
     */
    private void viewWebsite(String uri) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);

    }

    /**
     * Removes this observer from all four keys the class registers, so the shared service no
     * longer delivers replies to a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        ObservingService.sharedManager(this).removeObserver("kNotificationGetConsultantList", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationProgramListing", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationUpdateUserProfile", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationAdResponse", _mObserver);
        super.onDestroy();

    }

}
