/*
 * Lists the CMS entries under one cms_id, ten per page, as either a plain list or a FAQ of
 * question and answer rows, chosen by the parent_content_type extra. getCmsDetail registers this
 * activity with ObservingService under a notification key and asks NetworkController for a page.
 * The reply comes back through update, and responseGetCmsDetail removes the observer, stores the
 * paging fields and adds the items to the adapter. A scroll listener asks for the next page when
 * the user nears the end, no request is in flight and lastPage is above currentPage. Tapping an
 * item opens CmsDetailActivity with that item.
 */
package com.torvovo.applica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.CmsFaqListAdapter;
import com.torvovo.applica.adapters.CmsListAdapter;
import com.torvovo.applica.fragments.dummy.DummyContent;
import com.torvovo.applica.models.Answer;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.models.Question;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CmsListingActivity extends BaseActivity implements Observer, CmsFaqListAdapter.OnListFragmentInteractionListener, CmsListAdapter.OnListFragmentInteractionListener, View.OnClickListener{

    /**
     * Read again from preferences on every request, so a login between pages changes the next URL.
     */
    private String mAccessToken = "";
    private LinearLayoutManager mLinearLayoutManager;
    private List<Cms> mCmsList = new ArrayList<>();
    private CmsListAdapter mCmsListAdapter;
    private CmsFaqListAdapter mCmsFAQListAdapter;
    private RecyclerView recyclerView;
    private String cmsId = "", cmsSlug = "";
    private TextView tvEmptyListMsg;
    /**
     * Kept in a field so the same instance is both added and removed at ObservingService.
     */
    private Observer _mObserver = this;
    /**
     * FAQ rows; each Question wraps exactly one Answer built from one Cms item.
     */
    private List<Question> parentObjects = new ArrayList<Question>();
    /**
     * contentType "faq" picks the FAQ adapter. Any other value, including the empty default, picks
     * the plain list.
     */
    private String contentType = "", cmsTitle = "";

    // For paging
    private int visibleThreshold = 10;
    /**
     * Starts true, so the scroll listener sends nothing until the first response sets it false.
     */
    private boolean loading = true;
    private int totalPage =0;

    /**
     * Both are overwritten from each response's last_page and current_page. currentPage starts at
     * 0 and is pre-incremented in onCreate, so the first request asks for page 1.
     */
    private int lastPage = 0, currentPage = 0;
    private String queryText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cms_listing);

        setDefaultToolbar();
        showBackButton();

        initialize();
        setToolbarTitle(cmsTitle);
        getCmsDetail(++currentPage, queryText);
        // The scroll listener is attached after the first request, while loading is still true, so
        // it cannot send a second request for the first page.
        onScrollList();
    }

    private void initialize(){
        if (getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                if (bundle.containsKey("cms_id"))
                    cmsId = bundle.getString("cms_id");
                if (bundle.containsKey("cms_name"))
                    cmsTitle = bundle.getString("cms_name");
                if (bundle.containsKey("parent_slug"))
                    cmsSlug = bundle.getString("parent_slug");
                if (bundle.containsKey("parent_content_type"))
                    contentType = bundle.getString("parent_content_type");
            }
        }

        recyclerView = (RecyclerView)findViewById(R.id.list);
        tvEmptyListMsg = (TextView)findViewById(R.id.tv_empty_list_msg);
        // For example cmsTitle "Scholarships" gives "No Scholarships found!"; with no cms_name
        // extra there are two spaces between the words.
        tvEmptyListMsg.setText("No "+cmsTitle+" found!");

        mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter is chosen once here, and responseGetCmsDetail branches on the same
        // contentType, so only the adapter that was created is ever used.
        if (contentType.equals("faq")) {
            mCmsFAQListAdapter = new CmsFaqListAdapter(this, parentObjects, this);
            recyclerView.setAdapter(mCmsFAQListAdapter);
        }else {
            mCmsListAdapter = new CmsListAdapter(this, mCmsList, cmsSlug, this);
            recyclerView.setAdapter(mCmsListAdapter);
        }

        ivBack.setOnClickListener(this);
    }

    private void onScrollList(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: 20 items, 5 on screen, first visible at position 6 gives 15 <= 16, so
                // the next page is requested if lastPage is above currentPage.
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                if (!loading
                        && (totalItemCount-visibleItemCount)<=(firstVisibleItem + visibleThreshold) && lastPage>currentPage) {
                    // Asks for currentPage + 1 without changing the field; the field only moves
                    // when the response's current_page arrives.
                    getCmsDetail(currentPage + 1, queryText);
                }
            }
        });
    }

    /*
     * get detail with the help of cms id*/
    private void getCmsDetail(int currentPage, String query) {
        // The parameter currentPage hides the field of the same name; only the request URL uses
        // it.
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                showProgressBar();
                // Set before the request is sent, so further scroll events send no duplicate
                // request until the response clears it.
                loading = true;
                mAccessToken = Utilities.getInstance(this).getStringPreferences("access_token");
                // Registered anew for each request because responseGetCmsDetail removes the
                // observer on every reply.
                ObservingService.sharedManager(this).addObserver("kNotificationGetCmsDetail", _mObserver);
                // An empty token gives a URL without access_token; otherwise the token goes in as
                // a query parameter. Both URLs ask for 10 items per page.
                if (mAccessToken.equals(""))
                    NetworkController.getInstance(this).getCallToServer(
                            "https://api.learning-portal.example/api/"
                                    + String.format("mobile/cms/detail/%1$s?current_page=%2$s&per_page=10", cmsId, currentPage),
                            "kNotificationGetCmsDetail");
                else
                    NetworkController.getInstance(this).getCallToServer(
                            "https://api.learning-portal.example/api/"
                                    + String.format("mobile/cms/detail/%1$s?access_token=%2$s&current_page=%3$s&per_page=10", cmsId, mAccessToken, currentPage),
                           "kNotificationGetCmsDetail");
            }else
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        ObservingService observingService = ObservingService.sharedManager(this);

        // The shared service's current key tells which notification fired; only the CMS detail key
        // is handled here.
        if (observingService.getKey().equals("kNotificationGetCmsDetail")){
            responseGetCmsDetail(o);
        }
    }

    private void responseGetCmsDetail(Object response){
        // Removed first so each reply is handled once, and loading is cleared so scrolling can ask
        // for the next page.
        ObservingService.sharedManager(this).removeObserver("kNotificationGetCmsDetail", _mObserver);
        loading = false;
        if (response != null){
            try {
                JSONObject jsonObject = (JSONObject)response;
                // responseCode arrives as a string; a value that is not a number throws, and the
                // catch below only hides the progress bar.
                int responseCode = Integer.parseInt(jsonObject.getString("responseCode"));

                if (responseCode == kIntegerSuccessCode){
                    JSONObject respData = jsonObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type pagingType = new TypeToken<List<Cms>>() {
                    }.getType();
                    // lastPage and currentPage decide whether the scroll listener may ask for
                    // another page; e.g. last_page 3 and current_page 3 stop paging.
                    totalPage = respData.getInt("total");
                    lastPage = respData.getInt("last_page");
                    currentPage = respData.getInt("current_page");

                    List<Cms> pageItems = gson.<List<Cms>>fromJson(respData.getJSONArray("data").toString(), pagingType);
                    // Items go into mCmsList in both modes, so handleEmptyList also counts FAQ
                    // entries correctly.
                    mCmsList.addAll(pageItems);

                    if (contentType.equals("faq")) {
                        // only the items of this page, earlier pages are already converted
                        for (Cms item : pageItems) {
                            Question parentObject = new Question();
                            parentObject.setTitle(item.getTitle());
                            List<Answer> childList = new ArrayList<>();
                            Answer childObject = new Answer();
                            childObject.setContent(item.getContent());
                            childList.add(childObject);

                            parentObject.setChildrenList(childList);
                            parentObjects.add(parentObject);
                        }
                        // Tells the expandable FAQ adapter that its parent rows changed after this
                        // page's questions were appended.
                        mCmsFAQListAdapter.notifyParentDataSetChanged(true);
                    }else {
                        mCmsListAdapter.notifyDataSetChanged();
                    }

                    handleEmptyList();
                    hideProgressBar();
                }else {
                    // On a failure code the "response" field is read as text and shown as the
                    // toast message.
                    handleEmptyList();
                    Toast.makeText(this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                    hideProgressBar();
                }
            } catch (Exception e) {
                // Parsing errors leave loading false, so a later scroll can ask for the next page
                // again.
                e.printStackTrace();
                hideProgressBar();
            }
        }else {
            // A null response means the request produced no usable result; the user is asked to
            // try again later.
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
            hideProgressBar();
        }
    }

    private void startCmsDetailActivity(Cms cms){
        Intent intent = new Intent(this, CmsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("cms", cms);
        // The parent slug is passed on so the detail screen can choose its placeholder image.
        bundle.putString("parent_slug", cmsSlug);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onListFragmentInteraction(Cms item) {
        startCmsDetailActivity(item);
    }

    private void handleEmptyList(){
        // Shows the empty message only when no item has been received across all loaded pages.
        if (mCmsList.size() <= 0)
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        else
            tvEmptyListMsg.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == ivBack){
            finish();
        }
    }

    @Override
    public void onListFragmentInteraction(DummyContent.DummyItem item) {

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes the observer so a late reply does not reach a destroyed activity.
        ObservingService.sharedManager(this).removeObserver("kNotificationGetCmsDetail", _mObserver);
        super.onDestroy();
    }
}
