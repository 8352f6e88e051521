/*
 * Shows the children of one CMS section as a paged list, either as plain rows or as expandable FAQ
 * questions with one answer each, chosen by the content type given to newInstance. onCreate reads
 * the id, content type, title and slug from the arguments; onCreateView picks the adapter, asks
 * for page 1 and attaches a scroll listener for later pages. getCmsDetail registers the fragment
 * as observer and keeps the sent request; update passes the reply to responseGetCmsDetail, which
 * unregisters, reads the paging values, appends items and, for FAQ, turns each new item into a
 * Question. onDetach unregisters and cancels the kept request, and a tapped row opens
 * CmsDetailActivity.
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

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.activities.CmsDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.adapters.CmsFaqListAdapter;
import com.torvovo.applica.adapters.CmsListAdapter;
import com.torvovo.applica.fragments.dummy.DummyContent;
import com.torvovo.applica.models.Answer;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.models.Question;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class CmsListFragment extends Fragment implements CmsListAdapter.OnListFragmentInteractionListener, Observer, Constants, CmsFaqListAdapter.OnListFragmentInteractionListener {

    private static final String CMS_ID = "cms-id";
    private static final String CONTENT_TYPE = "content_type";
    private static final String CMS_TITLE = "cms_title";
    private static final String CMS_SLUG = "cms_slug";


    private CmsListAdapter mCmsListAdapter;
    private CmsFaqListAdapter mCmsFAQListAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView recyclerView;
    private TextView tvEmptyListMsg;
    private String mAccessToken = "";
    /**
     * Every loaded item is appended here in both modes; the plain adapter shows it and
     * handleEmptyList counts it, so the empty message works for FAQ lists too.
     */
    private List<Cms> mCmsList = new ArrayList<>();
    private Observer _mObserver = this;
    /**
     * Holds the latest sent request, replaced on each send, so onDetach can cancel it.
     */
    private Request<?> listingRequest;
    private int mCmsId;

    /**
     * The FAQ adapter's data: one Question per loaded item, built in the reply handler.
     */
    private List<Question> parentObjects = new ArrayList<>();

    private String contentType = "";
    private String cmsTitle = "";
    private String cmsSlug = "";

    private int visibleThreshold = 10;

    /**
     * Starts true and is set true on each send and false only after a successful reply, so
     * scrolling cannot stack requests.
     */
    private boolean loading = true;

    private int totalPage = 0;
    private int lastPage = 0;
    /**
     * Unlike in the sending method, this field is moved on only when a reply's current_page is
     * parsed.
     */
    private int currentPage = 0;

    private String queryText = "";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CmsListFragment() {
    }

    @SuppressWarnings("unused")
    public static CmsListFragment newInstance(Cms cms) {
        CmsListFragment fragment = new CmsListFragment();
        Bundle args = new Bundle();
        // parseInt throws NumberFormatException here when the id is not a whole number, before any
        // fragment is returned.
        args.putInt(CMS_ID, Integer.parseInt(cms.getId()));
        args.putString(CONTENT_TYPE, cms.getContentType());
        args.putString(CMS_TITLE, cms.getTitle());
        args.putString(CMS_SLUG, cms.getSlug());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay: id 0 and an empty content type, which selects the
        // plain list adapter.
        if (getArguments() != null) {
            mCmsId = getArguments().getInt(CMS_ID);
            contentType = getArguments().getString(CONTENT_TYPE);
            cmsTitle = getArguments().getString(CMS_TITLE);
            cmsSlug = getArguments().getString(CMS_SLUG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cms_list, container, false);
        ((BaseActivity) getActivity()).setDefaultToolbar();
        initialize(view);
        // The request goes out before the listener is attached; since loading is already true,
        // early scroll events send nothing.
        getCmsDetail(++currentPage, queryText);
        onScrollList();
        return view;
    }

    private void initialize(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        tvEmptyListMsg = (TextView) view.findViewById(R.id.tv_empty_list_msg);
        tvEmptyListMsg.setText("No "+ cmsTitle + " found!");
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);

        // Only the exact lowercase "faq" selects the expandable adapter; any other value,
        // including empty, gives the plain list.
        if (contentType.equals("faq")) {
            mCmsFAQListAdapter = new CmsFaqListAdapter(getContext(), parentObjects, this);
            recyclerView.setAdapter(mCmsFAQListAdapter);
        } else {
            mCmsListAdapter = new CmsListAdapter(getContext(), mCmsList, cmsSlug, this);
            recyclerView.setAdapter(mCmsListAdapter);
        }
    }

    private void onScrollList() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                // Same trigger as the visibleThreshold test: near the end of the list, with no
                // request pending and more pages reported.
                if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
                    if (lastPage > currentPage) {
                        getCmsDetail(currentPage + 1, queryText);
                    }
                }

            }
        });
    }

    /**
     * Only when a connection is available does it show the progress bar, set loading, register and
     * send; offline it shows a toast and changes nothing.
     */
    private void getCmsDetail(int currentPage, String searchText) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                loading = true;
                // The token is read on each call, so a login or logout between pages changes which
                // request form is used.
                mAccessToken = Utilities.getInstance(getContext()).getStringPreferences("access_token");
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetCmsDetail", _mObserver);
                // An empty token selects the request without the access_token parameter; both
                // forms ask for 10 items per page.
                if (mAccessToken.equals("")) {
                    listingRequest = NetworkController.getInstance(getContext()).getCallToServer("https://api.cmsportal.example/api/" + String.format("mobile/cms/detail/%1$s?current_page=%2$s&per_page=10", mCmsId, currentPage), "kNotificationGetCmsDetail");
                } else {
                    listingRequest = NetworkController.getInstance(getContext()).getCallToServer("https://api.cmsportal.example/api/" + String.format("mobile/cms/detail/%1$s?access_token=%2$s&current_page=%3$s&per_page=10", mCmsId, mAccessToken, currentPage), "kNotificationGetCmsDetail");
                }
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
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
        // The key is shared with the next section's list, so the pending reply is cancelled too.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetCmsDetail", _mObserver);
        // Cancelling stops a reply for this list from reaching the next observer of the same key.
        if (listingRequest != null) listingRequest.cancel();
    }

    @Override
    public void onListFragmentInteraction(Cms item) {
        // A tapped row opens the detail screen for that item.
        startCmsDetailActivity(item);
    }

    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        String key = ObservingService.getKey();

        if (key.equals("kNotificationGetCmsDetail")) {
            responseGetCmsDetail(arg);
        }
    }

    private void responseGetCmsDetail(Object response) {
        // Unregisters first, so each request's registration serves one reply.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetCmsDetail", _mObserver);
        if (response != null) {
            try {
                JSONObject jsonResponse = (JSONObject) response;
                // The code arrives as a string; a non-numeric value throws NumberFormatException,
                // caught below.
                int responseCode = Integer.parseInt(jsonResponse.getString("responseCode"));

                // kIntegerSuccessCode comes from the Constants interface this class implements.
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject responseObj = jsonResponse.getJSONObject("response");
                    Gson gson = new Gson();

                    Type listType = new TypeToken<List<Cms>>() {
                    }.getType();
                    // total is kept in totalPage, while the scroll listener reads only lastPage
                    // and currentPage.
                    totalPage = responseObj.getInt("total");
                    lastPage = responseObj.getInt("last_page");
                    // e.g. a reply with current_page 2 and last_page 5 lets the next scroll ask
                    // for page 3; once current_page reaches 5 no more requests are made.
                    currentPage = responseObj.getInt("current_page");
                    loading = false;

                    // The page is parsed into its own list so that FAQ conversion below works on
                    // it alone while mCmsList still gets every item.
                    List<Cms> pageItems = gson.fromJson(responseObj.getJSONArray("data").toString(), listType);
                    mCmsList.addAll(pageItems);

                    if (contentType.equals("faq")) {
                        // Only the items of the newly loaded page become new questions
                        for (Cms cms : pageItems) {
                            Question question = new Question();
                            question.setTitle(cms.getTitle());

                            List<Answer> answers = new ArrayList<>();
                            Answer answer = new Answer();
                            answer.setContent(cms.getContent());

                            answers.add(answer);
                            question.setChildrenList(answers);
                            parentObjects.add(question);
                        }
                        // Refreshes the expandable adapter after new questions were appended to
                        // parentObjects.
                        mCmsFAQListAdapter.notifyParentDataSetChanged(true);
                    } else {
                        mCmsListAdapter.notifyDataSetChanged();
                    }

                    // Runs after the append so the message reflects the new count.
                    handleEmptyList();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                } else {
                    handleEmptyList();
                    // The server's text under "response" is shown; if absent, getString throws and
                    // the catch hides the progress bar.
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

    @Override
    public void onListFragmentInteraction(DummyContent.DummyItem item) {

    }

    private void startCmsDetailActivity(Cms cms) {
        Intent intent = new Intent(getContext(), CmsDetailActivity.class);
        Bundle bundle = new Bundle();
        // The toolbar title comes from the arguments, the same value read into cmsTitle in
        // onCreate.
        bundle.putString("toolbartitle", getArguments().getString(CMS_TITLE));
        bundle.putSerializable("cms", cms);
        bundle.putString("parent_slug", cmsSlug);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void handleEmptyList() {
        // Shows the message only when no item has been loaded.
        if (mCmsList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }
}
