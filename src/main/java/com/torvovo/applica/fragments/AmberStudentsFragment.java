/*
 * Shows a scrolling, paged list of AmberStudents items fetched from a remote inventories service.
 * onCreateView builds the RecyclerView over mAmberStudents, attaches the scroll listener and asks
 * for page 1. getInventories registers the fragment under a notification key and has
 * NetworkController send the GET; the reply comes back through update to responseGetInventories,
 * which unregisters, parses the page, appends it and refreshes the adapter and empty-list message.
 * The loading flag, currentPage and lastPage are shared by the scroll listener and the reply
 * handler, so a next page is asked for only after a reply is handled and while the server reports
 * more pages.
 */
package com.torvovo.applica.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.activities.CmsDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.adapters.AmberListAdapter;
import com.torvovo.applica.adapters.CmsFaqListAdapter;
import com.torvovo.applica.models.AmberStudents;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.models.Question;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class AmberStudentsFragment extends Fragment implements AmberListAdapter.OnListFragmentInteractionListener, Observer, Constants {

    private static final String CMS_ID = "cms-id";
    private static final String CONTENT_TYPE = "content_type";
    private static final String CMS_TITLE = "cms_title";
    private static final String CMS_SLUG = "cms_slug";


    private AmberListAdapter mAmberListAdapter;
    private CmsFaqListAdapter mCmsFAQListAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView recyclerView;
    private TextView tvEmptyListMsg;
    private String mAccessToken = "";
    /**
     * The adapter is built over this very list, which is only cleared or appended to and never
     * replaced, so notifyDataSetChanged shows each change.
     */
    private List<AmberStudents> mAmberStudents = new ArrayList<>();

    /**
     * The same reference is passed to addObserver and removeObserver so that removal finds the
     * registration.
     */
    private Observer _mObserver = this;
    private int mCmsId;

    private List<Question> parentObjects = new ArrayList<>();

    private String contentType = "";
    private String cmsTitle = "";
    private String cmsSlug = "";

    /**
     * Rows left below the visible ones that trigger the next page, e.g. 40 items, 8 children,
     * first visible 22: 40 - 8 = 32 <= 22 + 10 = 32, so a request is made.
     */
    private int visibleThreshold = 10;

    /**
     * Starts true so scrolling sends nothing before the first reply; set true when a request is
     * sent and false only in the success branch of the reply.
     */
    private boolean loading = true;

    private int totalPage = 0;
    /**
     * Stays 0 until a successful reply sets it, so the lastPage > currentPage test blocks paging
     * until then.
     */
    private int lastPage = 0;
    /**
     * The page last sent. The first request uses page 1; the scroll listener asks for the one
     * after it.
     */
    private int currentPage = 0;

    /**
     * Never changed in this class, so each request sends an empty search value.
     */
    private String queryText = "";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AmberStudentsFragment() {
    }

    @SuppressWarnings("unused")
    public static AmberStudentsFragment newInstance(AmberStudents item) {
        AmberStudentsFragment fragment = new AmberStudentsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_amber_listing, container, false);
        ((BaseActivity) getActivity()).setDefaultToolbar();
        initialize(view);
        onScrollList();
        // The instance keeps its list and pages when only the view is made again (back stack), so
        // the fetch starts over from page 1 on an emptied list.
        mAmberStudents.clear();
        currentPage = 0;
        lastPage = 0;
        // The pre-increment makes the first request ask for page 1.
        getInventories(++currentPage, queryText);
        return view;
    }

    private void initialize(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        tvEmptyListMsg = (TextView) view.findViewById(R.id.tv_empty_list_msg);
        tvEmptyListMsg.setText("No "+ cmsTitle + " found!");
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        mAmberListAdapter = new AmberListAdapter(getContext(), mAmberStudents, this);
        recyclerView.setAdapter(mAmberListAdapter);
    }

    private void onScrollList() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Counts the views attached to the RecyclerView, which includes rows only partly
                // on screen.
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                    // Pages stop once currentPage reaches lastPage. currentPage moves on only when
                    // the request is sent, so a page not sent (offline) is asked for again.
                    if (lastPage > currentPage) {
                        getInventories(currentPage + 1, queryText);
                    }
                }

            }
        });
    }

    /**
     * The parameter shadows the field; only when a connection is available does it show the
     * progress bar, set loading, record the page and send, while offline it only shows a toast and
     * leaves every field as it was.
     */
    private void getInventories(int currentPage, String searchText) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                loading = true;
                this.currentPage = currentPage;
                // Registered before the request is sent so the reply cannot arrive with no
                // observer in place.
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetAmberStudentsData", _mObserver);

                // URLEncoder turns the search text into form encoding, e.g. "new york" becomes
                // "new+york"; the checked encoding exception is caught below.
                String url = "https://base.amberstudent.com/api/v0/inventories?" + String.format("current_page=%1$s&search=%2$s", currentPage, URLEncoder.encode(searchText, "utf-8"));
                NetworkController.getInstance(getContext()).getCallToServer(url, "kNotificationGetAmberStudentsData");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure while preparing or sending is only printed.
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
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetAmberStudentsData", _mObserver);
    }

    @Override
    public void onListFragmentInteraction(AmberStudents item) {

    }

    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        String key = ObservingService.getKey();

        if (key.equals("kNotificationGetAmberStudentsData")) {
            responseGetInventories(arg);
        }
    }

    private void responseGetInventories(Object response) {
        // Unregisters at once, so each registration serves one reply and the next getInventories
        // registers again.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetAmberStudentsData", _mObserver);
        if (response != null) {
            try {
                JSONObject jsonResponse = (JSONObject) response;
                // optString yields "" when "message" is missing, which sends the reply to the else
                // branch.
                String message = jsonResponse.optString("message");

                if (message.equals("success")) {
                    JSONObject responseObj = jsonResponse.getJSONObject("data");
                    // Read as in the app's other paged lists; without it no further page is asked for.
                    lastPage = responseObj.optInt("last_page");
                    Gson gson = new Gson();

                    // The anonymous TypeToken subclass keeps the generic type List<AmberStudents>
                    // for Gson.
                    Type listType = new TypeToken<List<AmberStudents>>() {
                    }.getType();
                    loading = false;

                    // Appends rather than replaces: page 2's items follow page 1's in the same
                    // list.
                    mAmberStudents.addAll((List<AmberStudents>) gson.fromJson(responseObj.getJSONArray("result").toString(), listType));

                    mAmberListAdapter.notifyDataSetChanged();

                    // Called after the append so the message reflects the updated count.
                    handleEmptyList();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                } else {
                    handleEmptyList();
                    // getString throws when "response" is absent; that exception is caught below
                    // and only hides the progress bar.
                    Toast.makeText(getContext(), jsonResponse.getString("response"), Toast.LENGTH_SHORT).show();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                }

            } catch (Exception e) {
                e.printStackTrace();
                ((ResideMenuActivity) getContext()).hideProgressBar();
            }
        } else {
            // A null reply shows a generic toast and leaves loading unchanged.
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
            ((ResideMenuActivity) getContext()).hideProgressBar();
        }
    }


    /**
     * Builds the CmsDetailActivity extras from the title argument, the serialized Cms and cmsSlug,
     * then starts it.
     */
    private void startCmsDetailActivity(Cms cms) {
        Intent intent = new Intent(getContext(), CmsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("toolbartitle", getArguments().getString(CMS_TITLE));
        bundle.putSerializable("cms", cms);
        bundle.putString("parent_slug", cmsSlug);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void handleEmptyList() {
        // Shows the message when nothing has been loaded, including after a failed first page.
        if (mAmberStudents.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

}
