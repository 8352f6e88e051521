package com.torvovo.applica.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import com.torvovo.applica.activities.CmsDetailActivity;
import com.torvovo.applica.activities.ConsultantDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.adapters.HomeGridAdapter;
import com.torvovo.applica.adapters.HomeSliderAdapter;
import com.torvovo.applica.models.ActiveChat;
import com.torvovo.applica.models.AdResponse;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.models.Home;
import com.torvovo.applica.models.Slider;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements  HomeGridAdapter.OnListFragmentInteractionListener, View.OnClickListener, Constants, Observer {
    private GridView gridView;
    private View rootView;
    TextView txtInboxCount;
    ImageView  adView , crossButton;
    private HomeGridAdapter mHomeGridAdapter;
    private HomeSliderAdapter mHomeSliderAdapter;
    private String mAccessToken ="";
    private List<Home> homeList = new ArrayList<>();
    private List<Slider> sliderList = new ArrayList<>();
    // This fragment registers itself with ObservingService for network responses.
    private Observer _mObserver = this;
    TextView tvEmptyListMsg;
    private int visibleThreshold = 10;
    private boolean loading = true;
    private int totalPage = 0;
    private int lastPage = 0;
    private int currentPage = 0;
    RelativeLayout adViewContainer;
    LinearLayout lvChangeLocation,lvChangeCountry,layoutInbox;
    ViewPager vp_home_slider;
    ImageView img_country;
    Timer swipeTimer;
    private Request<?> listingRequest;
    private String queryText = "";
    private ArrayList<AdResponse> adsUrls = new ArrayList<>();
    private boolean stopLoading = false;
    private int currentSlider = 0;
    private int totalSliders = 0;

    int isFirstTime = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ((BaseActivity) getActivity()).setHomeToolbar();
        initialize(view);
        isFirstTime = Utilities.getInstance(getActivity()).getIntegerPreferences("startup_dialog");
        getHomeScreenData(++currentPage,"",false);
        rootView = view;
        return view;
    }

    private void initialize(View view) {
        ((ResideMenuActivity)getContext()).homeFragment = this;
        tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);

        gridView = (GridView) view.findViewById(R.id.gridview);
        mHomeGridAdapter = new HomeGridAdapter(getContext(), homeList, this);
        gridView.setAdapter(mHomeGridAdapter);

        adViewContainer = view.findViewById(R.id.ad_container);
        crossButton = view.findViewById(R.id.crossButton);
        layoutInbox = view.findViewById(R.id.layoutInbox);
        txtInboxCount = view.findViewById(R.id.txtInboxCount);
        crossButton.setOnClickListener(this);

        layoutInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoInboxActivity();
            }
        });

        vp_home_slider = view.findViewById(R.id.vp_home_slider);
        mHomeSliderAdapter = new HomeSliderAdapter(getContext(), sliderList);
        vp_home_slider.setAdapter(mHomeSliderAdapter);
    }


    public void parseAdsResponse(Object response){
        if(response != null){
            try {
                JSONObject jsonObject = (JSONObject) response;
                if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<AdResponse>>() {
                    }.getType();
                    adsUrls.addAll((List<AdResponse>) gson.fromJson(jsonResponse.getJSONArray("data").toString(), type));
                    if(adsUrls.size() > 0){
                        initAdView(rootView);
                    }
                }
            }catch (Exception e){
                Log.d("AdsResponse" ,e.getMessage());
            }

        }
    }

    public void initAdView(View rootView) {
        adView = rootView.findViewById(R.id.adView);

        startAdLoading(adView);

    }

    // Rotates through the ad banners every 4 seconds until the ad is closed.
    public void startAdLoading(ImageView adView) {
        if (adsUrls != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                int index = 0;
                @Override
                public void run() {
                    if(getActivity() != null) {
                        if(stopLoading == false) {
                            Glide.with(HomeFragment.this.getActivity())
                                    .load(adsUrls.get(index).getBanner_image())
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .dontAnimate()
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            adViewContainer.setVisibility(View.VISIBLE);
                                            adView.setVisibility(View.VISIBLE);
                                            crossButton.setVisibility(View.VISIBLE);
                                            return false;
                                        }
                                    })
                                    .into(adView);
                            index++;
                            if (index > adsUrls.size() - 1) {
                                index = 0;
                            }
                            handler.postDelayed(this, 4000);
                        }
                    }
                }
            }, 4000);

        }
    }


    public void performSearch(String search){
        if (listingRequest != null) listingRequest.cancel();
        homeList.clear();
        mHomeGridAdapter.notifyDataSetChanged();
        currentPage = 0;
        lastPage = 0;
        queryText = search;
        getHomeScreenData(++currentPage,search,false);
    }

    private void getHomeScreenData(int page, String search, boolean applyLazy) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                loading = true;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("current_page", page);
                jsonObject.put("per_page", 1000);
                jsonObject.put("search", search);
                Log.d("jsonobject",jsonObject.toString());
                ObservingService.sharedManager(getContext())
                        .addObserver("kNotificationGetHomeGrid", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).getCallToServer("https://api.backend.example/api/mobile/sliders/small?search=" + URLEncoder.encode(search, "UTF-8"), "kNotificationGetHomeGrid");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void getHomeSliderData(int page, String search, boolean applyLazy) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                loading = true;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("current_page", page);
                jsonObject.put("per_page", 1000);
                jsonObject.put("search", search);
                Log.d("jsonobject",jsonObject.toString());
                ObservingService.sharedManager(getContext())
                        .addObserver("kNotificationGetHomeSlider", _mObserver);
                NetworkController.getInstance(getContext()).getCallToServer("https://api.backend.example/api/mobile/sliders/main", "kNotificationGetHomeSlider");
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
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetHomeGrid", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetHomeSlider", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetCmsDetail", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetActiveConnection", _mObserver);
        if (swipeTimer != null) swipeTimer.cancel();
    }

    @Override
    public void onListFragmentInteraction(Home item, int position) {
        if (position == 0) {
            ((ResideMenuActivity) getContext()).openConsultantTab();
        }
        else  if (position == 1) {
            ((ResideMenuActivity) getContext()).openUniversityTab();
        }
        else {
            if (Utilities.getInstance(getContext()).getStringPreferences("isSignIn").equals("true")) {
                String url = item.getLink();
                if(url.toLowerCase().startsWith("http")) {
                    Uri webpage = Uri.parse(url);
                    String host = webpage.getHost();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(intent);
                    return;
                }
            } else {
                ((ResideMenuActivity) getActivity()).startSignInActivity();
            }
        }
    }

    public void startConsultantDetailActivity(String consultantId) {
        Intent intent = new Intent(getContext(), ConsultantDetailActivity.class);
        intent.putExtra("consultant_id", consultantId);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View v) {
        if (v == crossButton){
            adViewContainer.setVisibility(View.GONE);
            stopLoading = true;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        String keyName = ObservingService.getKey();
        if (keyName.equals("kNotificationGetHomeGrid")) {
            responseGetHomeGrid(arg);
        } else if (keyName.equals("kNotificationGetHomeSlider")) {
            responseGetHomeSlider(arg);
        } else if (keyName.equals("kNotificationGetCmsDetail")) {
            responseGetCmsDetail(arg);
        } else if (keyName.equals("kNotificationGetActiveConnection")) {
            responseGetActiveConnection(arg);
        }
    }

    private void responseGetHomeGrid(Object arg) {
        ObservingService.sharedManager(getContext())
                .removeObserver("kNotificationGetHomeGrid", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Home>>() {
                    }.getType();
                    homeList.addAll((List<Home>) gson.fromJson(jsonObject.optJSONArray("response").toString(), type));
                    mHomeGridAdapter.notifyDataSetChanged();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    handleEmptyList();
                } else {
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    handleEmptyList();
                }
            } catch (Exception e) {
                ((ResideMenuActivity) getContext()).hideProgressBar();
                e.printStackTrace();
            }
        } else {
            ((ResideMenuActivity) getContext()).hideProgressBar();
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
        getHomeSliderData(++currentPage, "", false);
    }


    private void responseGetHomeSlider(Object arg) {
        ObservingService.sharedManager(getContext())
                .removeObserver("kNotificationGetHomeSlider", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Slider>>() {
                    }.getType();
                    sliderList.clear();
                    sliderList.addAll((List<Slider>) gson.fromJson(jsonObject.optJSONArray("response").toString(), type));
                    totalSliders = sliderList.size();
                    mHomeSliderAdapter.notifyDataSetChanged();
                    ((ResideMenuActivity) getContext()).hideProgressBar();

                    // Advances the slider every 5 seconds, wrapping back to the first page.
                    final Handler handler = new Handler();
                    final Runnable Update = new Runnable() {
                        public void run() {
                            if (currentSlider == totalSliders) {
                                currentSlider = 0;
                            }
                            vp_home_slider.setCurrentItem(currentSlider++, true);
                        }
                    };

                    if (swipeTimer != null) swipeTimer.cancel();
                     swipeTimer = new Timer();
                    swipeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(Update);
                        }
                    }, 5000, 5000);
                } else {
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                }

                getActiveConnection(1);

            } catch (Exception e) {
                ((ResideMenuActivity) getContext()).hideProgressBar();
                e.printStackTrace();
            }
        } else {
            ((ResideMenuActivity) getContext()).hideProgressBar();
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }


    private void handleEmptyList() {
        if (homeList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

    private void getCmsDetail(int page, int cmsId) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                loading = true;
                mAccessToken = Utilities.getInstance(getContext()).getStringPreferences("access_token");
                ObservingService.sharedManager(getContext())
                        .addObserver("kNotificationGetCmsDetail", _mObserver);
                if (mAccessToken.equals("")) {
                    NetworkController.getInstance(getContext())
                            .getCallToServer("https://api.backend.example/api/" + String.format("mobile/cms/detail/%1$s?current_page=%2$s&per_page=10", cmsId, page), "kNotificationGetCmsDetail");
                } else {
                    NetworkController.getInstance(getContext())
                            .getCallToServer("https://api.backend.example/api/" + String.format("mobile/cms/detail/%1$s?access_token=%2$s&current_page=%3$s&per_page=10", cmsId, mAccessToken, page), "kNotificationGetCmsDetail");
                }
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void responseGetCmsDetail(Object arg) {
        List<Cms> cmsList = new ArrayList<>();
        ObservingService.sharedManager(getContext())
                .removeObserver("kNotificationGetCmsDetail", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Cms>>() {
                    }.getType();
                    totalPage = jsonResponse.getInt("total");
                    lastPage = jsonResponse.getInt("last_page");
                    currentPage = jsonResponse.getInt("current_page");
                    loading = false;
                    cmsList.addAll((List<Cms>) gson.fromJson(jsonResponse.getJSONArray("data").toString(), type));
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    startCmsDetailActivity(cmsList.get(0));
                } else {
                    handleEmptyList();
                    Toast.makeText(getContext(), jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((ResideMenuActivity) getContext()).hideProgressBar();
            }
        } else {
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
            ((ResideMenuActivity) getContext()).hideProgressBar();
        }
    }


    private void startCmsDetailActivity(Cms item) {
        Intent intent = new Intent(getActivity(), CmsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("cms", item);
        bundle.putString("parent_slug", item.getSlug());
        intent.putExtras(bundle);
        startActivity(intent);
    }


    private void getActiveConnection(int isPolling) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                if (Utilities.getInstance(getContext()).getStringPreferences("isSignIn").equals("true")) {
                    if(isPolling == 0) {
                        ((ResideMenuActivity) getContext()).showProgressBar();
                    }
                    ObservingService.sharedManager(getContext())
                            .addObserver("kNotificationGetActiveConnection", _mObserver);
                    String accessToken = Utilities.getInstance(getContext()).getStringPreferences("access_token");
                    NetworkController.getInstance(getContext()).getCallToServer("https://api.backend.example/api/" + String.format("mobile/chat/connection/active?access_token=%1$s&isPolling=%2$s", accessToken, isPolling), "kNotificationGetActiveConnection");
                } else {
                    if(isFirstTime == 0 ) {
                        showStartupDialog();
                        Utilities.getInstance(getContext()).saveIntegerPreferences("startup_dialog",1);
                        isFirstTime = 1;
                    }

                }
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void responseGetActiveConnection(Object arg) {
        ObservingService.sharedManager(getContext())
                .removeObserver("kNotificationGetActiveConnection", _mObserver);
        if (arg != null) {
            try {
                JSONObject jsonObject = (JSONObject) arg;
                if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
                    JSONArray responseArray = jsonObject.getJSONArray("response");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ActiveChat>>() {
                    }.getType();
                    List<ActiveChat> activeConnectionList = new ArrayList<>();
                    activeConnectionList.addAll((List<ActiveChat>) gson.fromJson(responseArray.toString(), type));
                    int totalMessageCount = 0;
                    for(int i = 0; i < activeConnectionList.size(); i++) {
                        if (activeConnectionList.contains(activeConnectionList.get(i))) {
                            activeConnectionList.set(activeConnectionList.indexOf(activeConnectionList.get(i)), activeConnectionList.get(i));
                        }else{
                            activeConnectionList.add(activeConnectionList.get(i));
                        }
                        if (activeConnectionList.get(i).getMessageCount() != null && !activeConnectionList.get(i).getMessageCount().equals("")) {
                            int messagesCount = Integer.parseInt(activeConnectionList.get(i).getMessageCount());
                            totalMessageCount += messagesCount;
                        }
                    }

                    txtInboxCount.setText(totalMessageCount+"");

                    handleEmptyList();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                } else {
                    handleEmptyList();
                    Toast.makeText(getContext(), jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                }

                if(isFirstTime == 0 ) {
                    showStartupDialog();
                    Utilities.getInstance(getContext()).saveIntegerPreferences("startup_dialog",1);
                    isFirstTime = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((ResideMenuActivity) getContext()).hideProgressBar();
            }
        } else {
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
            ((ResideMenuActivity) getContext()).hideProgressBar();
        }
    }

    public void gotoInboxActivity(){
        if (Utilities.getInstance(getContext()).getStringPreferences("isSignIn").equals("true")) {
            ((ResideMenuActivity) getContext()).ivProfileEdit.setVisibility(View.GONE);
            ((ResideMenuActivity) getContext()).ivProfileSave.setVisibility(View.GONE);
            ((ResideMenuActivity) getContext()).displayView(new MyAplicaFragment(), getResources().getString(R.string.nav_item_my_aplica));
        }else {
            ((ResideMenuActivity) getContext()).startSignInActivity();
        }
    }

    public void showStartupDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_congtats,null);
        builder.setView(view).setPositiveButton(R.string.str_gotit , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ResideMenuActivity) getContext()).openUniversityTab();
            }
        });

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
}
