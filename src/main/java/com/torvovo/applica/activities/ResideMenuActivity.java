/*
 * Runs the main screen, where a sliding side menu and a bottom navigation bar swap fragments into
 * container_body and set the toolbar title. Two string preferences, show_consultant_filter and
 * show_university_filter, are written whenever a consultant or university list is shown. The
 * filter button later reads them to choose the filter screen to open. Search text, search-view
 * closing and filter results all reach performSearch, which uses showingList to find the visible
 * list. Ads follow an observer round trip: getAds registers the activity and fires the request,
 * and update unregisters it and passes the reply to the visible list. onCreate must call
 * initialize before setListeners and displayView, because both use the views that initialize looks
 * up.
 */
package com.torvovo.applica.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.fragments.AmberStudentsFragment;
import com.torvovo.applica.fragments.CmsListFragment;
import com.torvovo.applica.fragments.ConsultantFragment;
import com.torvovo.applica.fragments.EventsFragment;
import com.torvovo.applica.fragments.HomeFragment;
import com.torvovo.applica.fragments.InboxFragment;
import com.torvovo.applica.fragments.ExploreFragment;
import com.torvovo.applica.fragments.MyAplicaFragment;
import com.torvovo.applica.fragments.ProfileFragment;
import com.torvovo.applica.fragments.UniversityFragment;
import com.torvovo.applica.models.Cms;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.User;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The activity is its own click listener for the toolbar icons and every side-menu item, its own
 * observer for the ad notification, and its own query and close listener for the search view.
 */
public class ResideMenuActivity extends BaseActivity
        implements View.OnClickListener, Observer, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private LayoutInflater inflater;

    //layouts
    private ResideMenu resideMenu;

    //local variables
    public String mAccessToken;
    public CoordinatorLayout coordinatorLayout;
    public Snackbar snackbar;
    public boolean isBackActionAllow = true;

    //resmenu variables
    private Observer mObserver = this, adObserver = this;
    private Context mContext;
    /**
     * Side-menu labels from nav_drawer_labels; each label is also the item's tag, and onClick
     * matches those tags against the nav_item string resources.
     */
    private String titles[];
    /**
     * The last user parsed from the userProfileJson preference; it keeps its old value when that
     * preference is later empty.
     */
    public User user;
    /**
     * performSearch and showingList read this field and the next one; nothing in this class
     * assigns them, so they stay null until set from outside.
     */
    public UniversityFragment universityFragment;
    public ConsultantFragment consultantFragment;
    public HomeFragment homeFragment;
    private RelativeLayout rlProgressBar;
    private ImageView progressGif;
    public BottomNavigationView navView;

    public static TextView profileTitle;
    public ResideMenuItem profileMenuItem;

    public ImageView ivProfileEdit,ivProfileSave;
    public SearchView searchView;
    /**
     * Request code for FilterActivity; the country picker opened for consultants uses request code
     * 3 instead, and onActivityResult handles both.
     */
    private static final int SELECT_FILTERS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens, even though the search field is
        // expanded and focusable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_reside_menu);
        setDefaultToolbar();
        setToolbarTitle(getString(R.string.title_reside_menu));
        try {
            // The listener is tied to this activity, so it is dropped when the activity stops. A
            // token that arrives later is saved under fcm_token for use elsewhere.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(ResideMenuActivity.this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult token) {
                    String fcmtoken = token.getToken();
                    Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("fcm_token", fcmtoken);
                    Log.d("quickstart", "Refreshed token: " + fcmtoken);
                }
            });
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception e) {

        }
        // initialize must run first, since setListeners and displayView dereference the search
        // view, toolbar icons and title bar that it finds.
        initialize();
        setListeners();
        // The first screen is always Explore, which also sets show_consultant_filter to true.
        displayView(new ExploreFragment(), getResources().getString(R.string.nav_item_explore));
    }

    /**
     * The search icon's click does nothing in onClick; only the filter icon and the search view
     * react.
     */
    private void setListeners() {
        ivSearch.setOnClickListener(this);
        ivFilter.setOnClickListener(this);
        searchView.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    /**
     * Everything runs in one try block, so an exception part way through is only printed, and
     * every view looked up after that point stays null.
     */
    private void initialize() {
        try {
            mContext = this;
            mAccessToken = Utilities.getInstance(this).getStringPreferences("access_token");
            ivProfileSave = (ImageView) findViewById(R.id.iv_save_profile);
            ivProfileEdit = (ImageView) findViewById(R.id.iv_profile_edit);
            // The titles must be loaded before createMenuItems runs further down, because it loops
            // over them.
            titles = getResources().getStringArray(R.array.nav_drawer_labels);
            menuButton = (ImageView) findViewById(R.id.nav_button);
            searchView = (SearchView) findViewById(R.id.search_view);
            rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
            rlMain = (RelativeLayout) findViewById(R.id.rl_main);
            ivSearch = (ImageView) findViewById(R.id.iv_search);
            ivFilter = (ImageView) findViewById(R.id.iv_filter);
            rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
            progressGif = (ImageView) findViewById(R.id.progressimage);
            rlHomeBar = (RelativeLayout) findViewById(R.id.rlHomeBar);
            Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
            // ResideMenu wraps the activity's content view, so it is attached once here, after
            // setContentView.
            resideMenu = new ResideMenu(this);
            resideMenu.setMenuListener(menuListener);
            resideMenu.setBackground(R.color.menu_bg);
            resideMenu.attachToActivity(this);
            // Both swipe directions are disabled, so the menu opens only through the menu button
            // and closes through closeMenu or the library's own handling.
            resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
            resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
            // The content is scaled to 55 percent of its size while the menu is open.
            resideMenu.setScaleValue(0.55f);
            createMenuItems();
            addMenuButtonListener();
            setSearchView();
            navView = findViewById(R.id.nav_view);
            // Bottom-bar selections replace container_body directly, without clearing the back
            // stack or going through displayView, so the search view and filter stay visible on
            // every tab.
            navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // These defaults match the consultant case. Any item the switch does not match
                    // falls through with a ConsultantFragment and the consultant filter flags set.
                    rlTitle.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.VISIBLE);
                    ivSearch.setVisibility(View.INVISIBLE);
                    ivFilter.setVisibility(View.VISIBLE);
                    Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_consultant_filter", "true");
                    Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_university_filter", "false");
                    // If a case leaves this default untouched, the consultant list is still shown:
                    // for instance, accounts while signed out, or blogs when no CMS entry matches.
                    Fragment fragment = new ConsultantFragment();
                    switch (item.getItemId()) {
                        case R.id.navigation_home:
                            fragment = new HomeFragment();
                            break;

                        case R.id.navigation_consultants:
                            rlTitle.setVisibility(View.VISIBLE);
                            searchView.setVisibility(View.VISIBLE);
                            ivSearch.setVisibility(View.INVISIBLE);
                            ivFilter.setVisibility(View.VISIBLE);
                            Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_consultant_filter", "true");
                            Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_university_filter", "false");
                            fragment = new ConsultantFragment();
                            break;

                        case R.id.navigation_universities:
                            rlTitle.setVisibility(View.VISIBLE);
                            searchView.setVisibility(View.VISIBLE);
                            ivSearch.setVisibility(View.INVISIBLE);
                            ivFilter.setVisibility(View.VISIBLE);
                            Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_consultant_filter", "false");
                            Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_university_filter", "true");
                            fragment = new UniversityFragment();
                            break;

                        case R.id.navigation_accounts:
                            // The isSignIn preference must hold the exact string "true"; any other
                            // value is treated as signed out.
                            if (Utilities.getInstance(ResideMenuActivity.this).getStringPreferences("isSignIn").equals("true")) {
                                ivProfileEdit.setVisibility(View.VISIBLE);
                                clearBackStack();
                                fragment = new ProfileFragment();
                                setToolbarTitle(getResources().getString(R.string.nav_item_profile));
                            } else {
                                // The sign-in screen opens on top, and the default
                                // ConsultantFragment is still committed below it.
                                startSignInActivity();
                            }
                            break;

                        case R.id.navigation_blogs:
                            // Reads the cached CMS list; a null list leaves the default fragment
                            // in place.
                            List<Cms> cmsBlogs = Utilities.getInstance(ResideMenuActivity.this).getListPreferences("cms_listing", Cms.class);
                            if (cmsBlogs != null) {
                                for (int i = 0; i < cmsBlogs.size(); i++) {
                                    // The match is case-sensitive, unlike the side menu, which
                                    // uses containsIgnoreCase. The first title containing "Blog"
                                    // wins and is renamed to exactly "Blog" before the fragment is
                                    // built.
                                    if (cmsBlogs.get(i).getTitle().contains("Blog")) {
                                        Cms cms = cmsBlogs.get(i);
                                        cms.setTitle("Blog");
                                        fragment = CmsListFragment.newInstance(cms);
                                        setToolbarTitle("Blog");
                                        break;
                                    }
                                }
                            }
                            break;
                    }

                    // The transaction is committed without being added to the back stack, so Back
                    // does not return to the previous tab.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container_body, fragment);
                    ft.commit();
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the consultant list and sets the consultant filter flags, the same as the bottom-bar
     * consultants case. It does not move the bottom-bar selection, clear the back stack or change
     * the title.
     */
    public void gotoConsultantActivity() {
        Fragment fragment = new HomeFragment();
        rlTitle.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);
        ivSearch.setVisibility(View.INVISIBLE);
        ivFilter.setVisibility(View.VISIBLE);
        Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_consultant_filter", "true");
        Utilities.getInstance(ResideMenuActivity.this).saveStringPreferences("show_university_filter", "false");
        fragment = new ConsultantFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_body, fragment);
        ft.commit();
    }

    /**
     * Styles the SearchView's inner text field, found by the appcompat id, with black text, a
     * search icon on its left and a hint.
     */
    private void setSearchView() {
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        Drawable searchDrawable = getResources().getDrawable(R.drawable.ic_search);
        searchAutoComplete.setCompoundDrawables(searchDrawable, null, null, null);
        searchAutoComplete.setHint("Search");
        // A false value keeps the field always expanded instead of collapsing to an icon, so
        // onClose only runs through the close button.
        searchView.setIconifiedByDefault(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Unregisters the ad observer so that a reply arriving after destruction does not reach
        // this activity.
        ObservingService.sharedManager(this).removeObserver("kNotificationAdResponse", adObserver);
        super.onDestroy();
    }

    @Override
    public void showProgressBar() {
        try {
            rlProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideProgressBar() {
        try {
            rlProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object response) {
        // The ad reply goes to the list showing (on Explore, the list of the visible tab).
        if (ObservingService.getKey().equals("kNotificationAdResponse")) {
            // The observer is removed before dispatch, so each getAds call delivers at most one
            // reply; a later ad load must call getAds again.
            ObservingService.sharedManager(this).removeObserver("kNotificationAdResponse", adObserver);
            Fragment fragment = showingList();
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).parseAdsResponse(response);
            } else if (fragment instanceof ConsultantFragment) {
                ((ConsultantFragment) fragment).parseAdsResponse(response);
            } else if (fragment instanceof UniversityFragment) {
                ((UniversityFragment) fragment).parseAdsResponse(response);
            }
        }
    }

    /**
     * Checks every start position from the last possible one down to 0. For example, "Visa Guides
     * UK" (14 chars) against "guides" (6) checks i from 8 down and matches at i=5, so it returns
     * true. A search string longer than str makes the start negative, so the loop is skipped and
     * the result is false. An empty search string returns true.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) return false;
        int searchStrLength = searchStr.length();
        if (searchStrLength == 0)
            return true;
        for (int i = str.length() - searchStrLength; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, searchStrLength))
                return true;
        }
        return false;
    }

    /**
     * Opening the menu hides the soft keyboard, so a half-typed search does not cover the menu;
     * closing it does nothing.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            Utilities.getInstance(ResideMenuActivity.this).hideKeyboard();
        }

        @Override
        public void closeMenu() {

        }
    };

    /**
     * Builds the left menu in a fixed order: the nav_drawer_labels entries first, then Inbox, then
     * the matching CMS pages in cached order, then Events and Settings. All items share this
     * activity's onClick, which tells them apart by tag.
     */
    public void createMenuItems() {
        for (int i = 0; i < titles.length; i++) {
            ResideMenuItem menuItem = new ResideMenuItem(this);
            menuItem.setTitle(titles[i]);
            menuItem.setTag(titles[i]);
            resideMenu.addMenuItem(menuItem, ResideMenu.DIRECTION_LEFT);
            // The first label becomes the profile header: it gets an icon, the user's name and
            // email, and extra bottom spacing. The other entries hide their email and icon views.
            if (i == 0) {
                // setMargin needs the item's layout params, which exist only after addMenuItem
                // above. The bottom margin is 25dp converted to pixels.
                setMargin(menuItem, 0, 10, 0, (int) Utilities.getInstance(this).pxFromDp(this, 25));
                menuItem.setIcon(R.drawable.ic_default_profile);
                menuItem.setOnClickListener(this);
                profileMenuItem = menuItem;
                setProfileOnLeftMenu();
            } else {
                menuItem.getEmail().setVisibility(View.GONE);
                menuItem.getIcon().setVisibility(View.GONE);
                menuItem.setOnClickListener(this);
            }
        }
        // The String tags "inbox", "events" and "Settings" set here must match the literals
        // compared in onClick.
        ResideMenuItem inboxItem = new ResideMenuItem(this);
        inboxItem.setTitle("Inbox");
        inboxItem.setTag("inbox");
        resideMenu.addMenuItem(inboxItem, ResideMenu.DIRECTION_LEFT);
        inboxItem.getEmail().setVisibility(View.GONE);
        inboxItem.getIcon().setVisibility(View.GONE);
        inboxItem.setOnClickListener(this);
        // Only CMS pages whose title contains one of these get a menu entry
        String shownCmsTitles[] = {"Scholarship", "Study Guides", "Visa Guides", "Blog"};
        // This flag is reset for each CMS entry and set by the first shown title that the entry's
        // title contains, ignoring case.
        boolean isShown = false;

        // A null cached list adds no CMS entries, so Events then follows Inbox directly.
        List<Cms> cmsLists = Utilities.getInstance(this).getListPreferences("cms_listing", Cms.class);
        if (cmsLists != null) {
            for (int i = 0; i < cmsLists.size(); i++) {
                isShown = false;
                // The bound of 4 must stay equal to the length of shownCmsTitles.
                for (int j = 0; j < 4; j++) {
                    if (containsIgnoreCase(cmsLists.get(i).getTitle(), shownCmsTitles[j])) {
                        isShown = true;
                        break;
                    }
                }

                // For example, a page titled "Free Visa Guides" matches "Visa Guides" and gets an
                // entry, while a page titled "About" gets none.
                if (isShown) {
                    ResideMenuItem cmsItem = new ResideMenuItem(this);
                    cmsItem.setTitle(cmsLists.get(i).getTitle());
                    // The tag is the Cms object itself, which sends clicks to the Cms branch of
                    // onClick rather than the String branch.
                    cmsItem.setTag(cmsLists.get(i));
                    resideMenu.addMenuItem(cmsItem, ResideMenu.DIRECTION_LEFT);
                    cmsItem.getEmail().setVisibility(View.GONE);
                    cmsItem.getIcon().setVisibility(View.GONE);
                    cmsItem.setOnClickListener(this);
                }
            }
        }

        // Events and Settings are always added last, whatever the CMS list holds.
        ResideMenuItem eventsItem = new ResideMenuItem(this);
        eventsItem.setTitle("Events");
        eventsItem.setTag("events");
        resideMenu.addMenuItem(eventsItem, ResideMenu.DIRECTION_LEFT);
        eventsItem.getEmail().setVisibility(View.GONE);
        eventsItem.getIcon().setVisibility(View.GONE);
        eventsItem.setOnClickListener(this);

        ResideMenuItem settingsItem = new ResideMenuItem(this);
        settingsItem.setTitle("Settings");
        settingsItem.setTag("Settings");
        resideMenu.addMenuItem(settingsItem, ResideMenu.DIRECTION_LEFT);
        settingsItem.getEmail().setVisibility(View.GONE);
        settingsItem.getIcon().setVisibility(View.GONE);
        settingsItem.setOnClickListener(this);
    }

    /**
     * Fills the profile header with the name, email and profile image of the cached user. It must
     * run after profileMenuItem is assigned in createMenuItems.
     */
    public void setProfileOnLeftMenu() {
        String userProfileJson = Utilities.getInstance(this).getStringPreferences("userProfileJson");
        // An empty preference skips parsing, so a user parsed earlier is still shown.
        if (!(userProfileJson.equals(""))) {
            user = new Gson().fromJson(userProfileJson, new TypeToken<User>() {
            }.getType());
        }
        if (user != null) {
            String userName = "";
            // A null, empty or literal "null" name part is skipped. With only a last name of
            // "Smith", the title becomes " Smith", with a leading space.
            if (user.getFirstName() != null && !user.getFirstName().equals("") && !user.getFirstName().equals("null")) {
                userName = user.getFirstName();
            }
            if (user.getLastName() != null && !user.getLastName().equals("") && !user.getLastName().equals("null")) {
                userName = userName + " " + user.getLastName();
            }
            profileMenuItem.setTitle(userName);
            profileMenuItem.setEmail(user.getEmail());
            // The image is decoded as a bitmap and cached on disk, and the icon is set only when
            // loading finishes; the header keeps its default icon until then.
            Glide.with(this).asBitmap().load(user.getProfileImage()).diskCacheStrategy(DiskCacheStrategy.ALL).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    profileMenuItem.setIcon(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else {
            // With no user parsed at all, the header shows a blank name and email.
            profileMenuItem.setTitle("");
            profileMenuItem.setEmail("");
        }
    }

    /**
     * Refreshes only the header name, using the same rules as setProfileOnLeftMenu; the menu
     * button calls it before each opening, so a renamed user is shown without rebuilding the menu.
     */
    public void setProfileOnLeftMenuOnlyName() {
        String userProfileJson = Utilities.getInstance(this).getStringPreferences("userProfileJson");
        if (!(userProfileJson.equals(""))) {
            user = new Gson().fromJson(userProfileJson, new TypeToken<User>() {
            }.getType());
        }
        if (user != null) {
            String userName = "";
            if (user.getFirstName() != null && !user.getFirstName().equals("") && !user.getFirstName().equals("null")) {
                userName = user.getFirstName();
            }
            if (user.getLastName() != null && !user.getLastName().equals("") && !user.getLastName().equals("null")) {
                userName = userName + " " + user.getLastName();
            }
            profileMenuItem.setTitle(userName);
        } else {
            profileMenuItem.setTitle("");
            profileMenuItem.setEmail("");
        }
    }

    /**
     * All four margins are in pixels, and gravity is set to BOTTOM as well.
     */
    private void setMargin(ResideMenuItem menuItem, int left, int top, int right, int bottom) {
        // The cast requires the item's parent to be a LinearLayout; it holds for items already
        // added to the ResideMenu.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuItem.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.setMargins(left, top, right, bottom);
        menuItem.setLayoutParams(layoutParams);
    }

    /**
     * Toolbar views are matched by identity first; after that, menu items are routed by the type
     * of their tag: a String for the fixed entries, a Cms for CMS pages.
     */
    @Override
    public void onClick(View v) {
        if (v == ivFilter) {
            startFilterActivity();
        } else if (v == ivSearch) {

        } else if (v == searchView) {
            searchView.setIconified(false);
        } else if (v.getTag() instanceof String) {
            Object tag = v.getTag();
            // The home entry opens Explore, not a HomeFragment.
            if (tag.equals(getResources().getString(R.string.nav_item_home))) {
                ivProfileEdit.setVisibility(View.GONE);
                ivProfileSave.setVisibility(View.GONE);
                clearBackStack();
                displayView(new ExploreFragment(), getResources().getString(R.string.nav_item_explore));
                resideMenu.closeMenu();

            } else if (tag.equals(getResources().getString(R.string.nav_item_my_aplica))) {
                if (Utilities.getInstance(this).getStringPreferences("isSignIn").equals("true")) {
                    clearBackStack();
                    displayView(new MyAplicaFragment(), getResources().getString(R.string.nav_item_my_aplica));
                } else {
                    startSignInActivity();
                }
                resideMenu.closeMenu();
            } else if (tag.equals(getResources().getString(R.string.nav_item_guide))) {
                resideMenu.closeMenu();
            } else if (tag.equals(getResources().getString(R.string.nav_item_visa_guide))) {
                resideMenu.closeMenu();
            } else if (tag.equals(getResources().getString(R.string.nav_item_news))) {
                resideMenu.closeMenu();
            } else if (tag.equals(getResources().getString(R.string.nav_item_tests))) {
                resideMenu.closeMenu();
            } else if (tag.equals(getResources().getString(R.string.nav_item_scholarships))) {
                resideMenu.closeMenu();
            } else if (tag.equals(getResources().getString(R.string.nav_item_profile))) {
                if (Utilities.getInstance(this).getStringPreferences("isSignIn").equals("true")) {
                    ivProfileEdit.setVisibility(View.VISIBLE);
                    clearBackStack();
                    displayView(new ProfileFragment(), getResources().getString(R.string.nav_item_profile));
                } else {
                    startSignInActivity();
                }
                resideMenu.closeMenu();
            } else if (tag.equals("Settings")) {
                if (Utilities.getInstance(this).getStringPreferences("isSignIn").equals("true")) {
                    ivProfileEdit.setVisibility(View.VISIBLE);
                    clearBackStack();
                    displayView(new ProfileFragment(), getResources().getString(R.string.nav_item_profile));
                } else {
                    startSignInActivity();
                }
                resideMenu.closeMenu();
            } else if (tag.equals("events")) {
                ivProfileEdit.setVisibility(View.GONE);
                ivProfileSave.setVisibility(View.GONE);
                clearBackStack();
                displayView(new EventsFragment(), getResources().getString(R.string.nav_item_events));
                resideMenu.closeMenu();
            } else if (tag.equals("inbox")) {
                if (Utilities.getInstance(this).getStringPreferences("isSignIn").equals("true")) {
                    ivProfileEdit.setVisibility(View.GONE);
                    ivProfileSave.setVisibility(View.GONE);
                    clearBackStack();
                    displayView(new InboxFragment(), getResources().getString(R.string.nav_item_inbox));
                    resideMenu.closeMenu();
                } else {
                    // Unlike the other entries, a signed-out Inbox tap leaves the side menu open
                    // behind the sign-in screen.
                    startSignInActivity();
                }

            } else if (tag.equals("Accommodation")) {
                ivProfileEdit.setVisibility(View.GONE);
                ivProfileSave.setVisibility(View.GONE);
                clearBackStack();
                displayView(new AmberStudentsFragment(), getResources().getString(R.string.nav_item_amber));
                resideMenu.closeMenu();
            }

        } else if (v.getTag() instanceof Cms) {
            // CMS pages keep the existing back stack here, because displayView clears it and adds
            // nothing to it.
            ivProfileEdit.setVisibility(View.GONE);
            ivProfileSave.setVisibility(View.GONE);
            Object tag = v.getTag();
            if (tag != null) {
                Cms cms = (Cms) tag;
                Bundle bundle = new Bundle();
                displayView(CmsListFragment.newInstance(cms), cms.getTitle());
                resideMenu.closeMenu();
            }
        }
    }

    /**
     * Chooses the filter screen from the two flags last written by navigation. A true consultant
     * flag always wins, even if the university flag is true too.
     */
    private void startFilterActivity() {
        Intent intent = new Intent(this, FilterActivity.class);
        if (Utilities.getInstance(this).getStringPreferences("show_university_filter").equals("true")) {
            intent.putExtra("show_university_filter", true);
            intent.putExtra("show_consultant_filter", false);
        } else {
            intent.putExtra("show_university_filter", false);
        }
        // The consultant branch opens the country picker with request code 3 and returns, so the
        // FilterActivity intent built above is never started.
        if (Utilities.getInstance(this).getStringPreferences("show_consultant_filter").equals("true")) {
            intent.putExtra("show_consultant_filter", true);
            Intent i = new Intent(this, SelectCountryActivity.class);
            Bundle b = new Bundle();
            List<Country> selectedFilters = Utilities.getInstance(this).getListPreferences("selected_countries_filters", Country.class);
            if (selectedFilters != null) {
                b.putSerializable("selected_countries_filters", (Serializable) selectedFilters);
            }
            b.putBoolean("is_save_filter", false);
            b.putBoolean("is_consultant_filter", true);
            i.putExtras(b);
            // The saved country selection is passed in only when one exists; is_save_filter is
            // false and is_consultant_filter is true.
            startActivityForResult(i, 3);
            return;
        } else {
            intent.putExtra("show_consultant_filter", false);
        }
        // This point is reached only when the consultant flag is not "true".
        startActivityForResult(intent, SELECT_FILTERS);
    }

    /**
     * Both request codes rerun the current list's search with an empty query, and results other
     * than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILTERS:
                    performSearch("", true);
                    break;
                case 3:
                    performSearch("", true);
                    break;
            }
        }
    }

    /**
     * The sign-in screen is started on top of this activity, which stays in the back stack.
     */
    public void startSignInActivity() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }

    /**
     * Popping with a null name and INCLUSIVE removes every back-stack entry, the first one
     * included; an empty stack is skipped.
     */
    private void clearBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The menu button is the only way to open the side menu, since swiping is disabled in
     * initialize.
     */
    public void addMenuButtonListener() {
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header name is refreshed just before opening, so profile edits show up; the
                // image and email are not refreshed here.
                setProfileOnLeftMenuOnlyName();
                resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });
    }

    /**
     * A null fragment is ignored, and the title is left unchanged. ExploreFragment shows search and
     * filter and sets the consultant filter flag. Every other fragment hides both.
     */
    public void displayView(Fragment fragment, String title) {
        if (fragment != null) {
            if (fragment instanceof ExploreFragment) {
                Utilities.getInstance(this).saveStringPreferences("show_consultant_filter", "true");
                rlTitle.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                ivSearch.setVisibility(View.INVISIBLE);
                ivFilter.setVisibility(View.VISIBLE);
            } else {
                rlTitle.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.GONE);
                ivSearch.setVisibility(View.INVISIBLE);
                ivFilter.setVisibility(View.GONE);
            }
            // The back stack is cleared before the swap, so the new fragment is the root and Back
            // does not reach earlier screens.
            clearBackStack();
            replaceFragment(fragment);
            setToolbarTitle(title);
        }
    }

    /**
     * The observer must be registered before the request, so that a fast reply under
     * kNotificationAdResponse is not missed; update removes it again once the reply arrives.
     */
    public void getAds() {
        ObservingService.sharedManager(this).addObserver("kNotificationAdResponse", adObserver);
        NetworkController.getInstance(this).getCallToServer("https://api.service.example/api/slots/widget/mobile/slots", "kNotificationAdResponse");
    }

    /**
     * Unlike startSignInActivity, this also finishes the activity, so Back from sign-in does not
     * return here.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returning false lets the SearchView run its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        performSearch(query, false);
        return false;
    }

    /**
     * Typing runs no search; only clearing the field to empty resets the list. A query runs only
     * on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            performSearch("", false);
        }
        return false;
    }

    /**
     * Clearing through the close button resets the visible list with an empty query.
     */
    @Override
    public boolean onClose() {
        performSearch("", false);
        return false;
    }

    /**
     * The check uses the fragment currently in container_body (on Explore, the fragment of its
     * visible tab), but the call goes to the stored consultantFragment or universityFragment field.
     * Nothing happens if that field is null or if another fragment is showing.
     */
    public void performSearch(String query, boolean isApplyFilter) {
        Fragment fragment = showingList();
        if (fragment instanceof ConsultantFragment) {
            if (consultantFragment != null) {
                consultantFragment.performSearchWithFilters(query);
            }
        } else if (fragment instanceof UniversityFragment) {
            if (universityFragment != null) {
                universityFragment.performSearch(query);
            }
        }
    }

    /**
     * The fragment in container_body; on Explore, the list of its visible tab.
     */
    private Fragment showingList() {
        // Returns null if nothing is in container_body, and callers then do nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_body);
        if (fragment instanceof ExploreFragment) {
            // Tab index 0 maps to consultantFragment and any other index to universityFragment;
            // either may be null.
            fragment = ((ExploreFragment) fragment).viewPager.getCurrentItem() == 0 ? consultantFragment : universityFragment;
        }
        return fragment;
    }

    /**
     * setSelectedItemId fires the bottom-bar listener, so this takes the same path as tapping the
     * consultants tab, including its flags.
     */
    public void openConsultantTab() {
        navView.setSelectedItemId(R.id.navigation_consultants);
    }

    /**
     * Like openConsultantTab, this runs the listener's universities case, which sets the
     * university filter flag.
     */
    public void openUniversityTab() {
        navView.setSelectedItemId(R.id.navigation_universities);
    }
}
