/*
 * Shows and edits the signed-in user's profile inside a ResideMenuActivity host: it loads the
 * profile from the server, fills the info, interests and preferences sections, and sends edits
 * back either as a JSON body or, when a new photo exists, as a multipart request. Network calls go
 * through NetworkController with a notification key, and the reply comes back later through
 * update(), which routes on ObservingService.getKey() to one response method per key; every
 * request registers this observer just before sending, and its response method removes it again.
 * Picker activities report back through onActivityResult by request code. The city, institute and
 * study-level dialogs share one set of page counters, query text, progress view and pending
 * request. Edit mode, switched by toggleEditFields, gates the row and list clicks and the profile
 * photo flow (camera or file picker, then crop, save and compress).
 */
package com.torvovo.applica.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iceteck.silicompressorr.SiliCompressor;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.activities.ChangeLocationActivity;
import com.torvovo.applica.activities.PasswordChangeActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.activities.SelectCountryActivity;
import com.torvovo.applica.activities.SelectProgramActivity;
import com.torvovo.applica.activities.SelectStudyLevelActivity;
import com.torvovo.applica.activities.SelectUniversityActivity;
import com.torvovo.applica.adapters.ProfileCityListAdapter;
import com.torvovo.applica.adapters.ProfileCountryListAdapter;
import com.torvovo.applica.adapters.ProfileInstituteListAdapter;
import com.torvovo.applica.adapters.ProfileInterestStudyLevelListAdapter;
import com.torvovo.applica.adapters.ProfileProgramListAdapter;
import com.torvovo.applica.adapters.ProfileStudyLevelListAdapter;
import com.torvovo.applica.adapters.ProfileUniversityListAdapter;
import com.torvovo.applica.models.City;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.Institute;
import com.torvovo.applica.models.Interest;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.models.University;
import com.torvovo.applica.models.User;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.RoundedImageView;
import com.torvovo.applica.utils.Utilities;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.utils.ContentUriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the Observer that receives network replies, and as the item
 * listener for every list adapter it creates. The Constants interface supplies
 * kIntegerSuccessCode, kIntegerInvalidTokenErrorCode and kIntegerSearchBarTextSize. Any code that
 * hosts this fragment must be a ResideMenuActivity, since several methods cast getContext() or
 * getActivity() to that type.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, Constants, Observer,
        ProfileCountryListAdapter.OnListItemClickListener,
        ProfileCityListAdapter.OnListFragmentInteractionListener,
        ProfileInstituteListAdapter.OnListFragmentInteractionListener,
        ProfileStudyLevelListAdapter.OnListFragmentInteractionListener,
        ProfileUniversityListAdapter.OnListItemClickListener,
        ProfileProgramListAdapter.OnListItemClickListener,
        ProfileInterestStudyLevelListAdapter.OnListItemClickListener {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They must stay
     * distinct from CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE and from the code the file picker
     * uses, because all of them arrive in the same switch.
     */
    private static final int SELECT_COUNTRY = 11;
    private static final int SELECT_UNIVERSITY = 12;
    private static final int SELECT_PROGRAM = 13;
    private static final int REQUEST_CAMERA = 14;
    private static final int SELECT_FILE = 15;
    private static final int PIC_CROP = 16;
    private static final int SELECT_LOCATION = 17;
    private static final int SELECT_STUDY_LEVEL = 18;

    /**
     * Containers for the three tabs. Exactly one of them is visible at a time, chosen by
     * showInfoSection, showInterestsSection or showPreferencesSection.
     */
    private LinearLayout llInfoSection;
    private LinearLayout llInterestsSection;
    private LinearLayout llPreferencesSection;

    private RecyclerView countryRecyclerView;
    private RecyclerView universityRecyclerView;
    private RecyclerView programRecyclerView;
    private RecyclerView studyLevelRecyclerView;

    private RoundedImageView ivProfile;
    private ImageView ivInfo;
    private ImageView ivInterests;
    private ImageView ivPreferences;

    private TextView tvInfo;
    private TextView tvInterests;
    private TextView tvPreferences;
    private TextView tvChangePassword;

    private Spinner spinnerGender;
    private Spinner spinnerTests;

    private EditText etName;
    private EditText etPhone;
    private EditText etResCity;
    private EditText etInstitute;
    private EditText etQualification;
    private EditText etCountry;
    private SwitchCompat switchPushOptedIn;
    private SwitchCompat switchInboxOptedIn;
    private EditText etEmail;
    private EditText etLocation;
    private EditText etDate;

    private Button btnEdit;
    private Button btnLogout;

    private GridLayoutManager mGridLayoutManager;
    /**
     * Number of columns in the country grid. For example, five selected countries fill two rows of
     * three and two.
     */
    private int mColumnCount = 3;
    /**
     * Read from preferences in initialize and appended to every request URL and to the update
     * parameters. initialize must therefore run before getProfile.
     */
    private String mAccessToken;
    /**
     * The same Observer instance is passed to every addObserver and removeObserver call, so a
     * removal matches the registration it undoes.
     */
    private Observer _mObserver = this;
    private User user;

    /**
     * Adapter-backed lists. The adapters keep references to these very objects, so the code
     * changes them in place with clear and addAll and then calls notifyDataSetChanged, never
     * reassigning the three lists made in the constructor.
     */
    private List<Country> mCountryList;
    private List<University> mUniversityList;
    private List<Program> mProgramList;
    private List<StudyLevel> mStudyLevelList;
    private List<City> mCityList;
    /**
     * Backing lists for the picker dialogs. Each one is replaced with a new list every time its
     * dialog opens.
     */
    private List<Institute> mInstituteList;

    private ProfileCountryListAdapter mCountryAdapter;
    private ProfileUniversityListAdapter mUniversityAdapter;
    private ProfileProgramListAdapter mProgramAdapter;
    private ProfileStudyLevelListAdapter mStudyLevelListAdapter;
    private ProfileCityListAdapter mCityListAdapter;
    /**
     * mStudyLevelListAdapter serves the study-level picker dialog (qualification).
     * mStudyLevelAdapter, below it, serves the study levels shown in the interests section.
     */
    private ProfileInstituteListAdapter mInstituteListAdapter;
    private ProfileInterestStudyLevelListAdapter mStudyLevelAdapter;

    /**
     * True only between toggleEditFields(true) and a successful save. The country, university,
     * program and study-level rows and their list items open their pickers only while it is set.
     */
    private boolean isEdit = false;

    /**
     * Copies of the chosen interests. setCountries, setUniversities and setPrograms keep them
     * equal to the displayed lists, and they are what the picker activities receive.
     * mSelectedStudyLevelList has no displayed twin: it backs mStudyLevelAdapter directly.
     */
    private List<Country> mSelectedCountryList;
    private List<Program> mSelectedProgramList;
    private List<University> mSelectedUniversityList;
    private List<StudyLevel> mSelectedStudyLevelList;

    /**
     * Set from the profile response or by a picker dialog tap. They are null until then, and a
     * null value leaves its id out of the update request.
     */
    private City selectedCity;
    private Institute selectedInstitute;
    private StudyLevel selectedStudyLevel;

    /**
     * The one picker dialog currently open. Its item callbacks dismiss it through this field, so
     * the field must point at the dialog that owns the tapped list.
     */
    private Dialog dialog;
    /**
     * Progress view inside the currently open picker dialog. It is reassigned each time a dialog
     * is built, and the list request and response methods use it, so those methods assume a picker
     * dialog has already been built.
     */
    private RelativeLayout rlProgressBar;
    private ProgressBar countryProgressBar;

    /**
     * Coordinates kept as strings. They are filled from the profile (only when an address exists
     * and the value is non-empty) or from ChangeLocationActivity, and they are sent unchanged on
     * save.
     */
    private String latitude = "";
    private String longitude = "";

    /**
     * Paging state shared by the three picker dialogs. loading becomes true when a page is
     * requested and false only when a success response is handled. currentPage and lastPage are
     * overwritten from each response. visibleThreshold is how many rows from the end trigger the
     * next page.
     */
    private int visibleThreshold = 10;
    private boolean loading = true;
    private int totalPage = 0;
    private int lastPage = 0;
    private int currentPage = 0;
    private String queryText = "";
    /**
     * The latest picker page request. It is kept so that a new search or a closed search can
     * cancel a page still in flight before the list is refilled.
     */
    private Request<?> listingRequest;

    /**
     * Compressed profile photo waiting to be uploaded. While it is non-null, actionUpdateProfile
     * sends a multipart request.
     */
    private File mFile;
    /**
     * Where the camera writes its photo, or the URI of a gallery result. It has to live in a field
     * because a camera result returned with EXTRA_OUTPUT carries no image, so onActivityResult
     * reads the location from here.
     */
    private Uri mImageCaptureUri;
    private String userChoosenTask;

    private RelativeLayout rlCountry;
    private RelativeLayout rlUniversity;
    private RelativeLayout rlProgram;
    private RelativeLayout rlStudyLevel;

    /**
     * Divider views shown in read mode and hidden in edit mode, when the fields get their own
     * bottom-border backgrounds.
     */
    private View border1;
    private View border2;
    private View border3;
    private View border4;
    private View border5;
    private View border6;
    private View border7;
    private View border8;

    /**
     * Creates the interest lists once, so the adapters built in initialize and the selection
     * copies all start empty and keep their identity for the fragment's lifetime.
     */
    public ProfileFragment() {
        mCountryList = new ArrayList<>();
        mUniversityList = new ArrayList<>();
        mProgramList = new ArrayList<>();
        mSelectedCountryList = new ArrayList<>();
        mSelectedProgramList = new ArrayList<>();
        mSelectedUniversityList = new ArrayList<>();
        mSelectedStudyLevelList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters: initialize finds the views and reads the token, clickListeners needs
        // those views, and getProfile needs the token. The toolbar call casts the host to
        // BaseActivity.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ((BaseActivity) getActivity()).setProfileToolbar();
        initialize(view);
        clickListeners();
        getProfile();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Starts the profile load. The reply is handled by responseGetProfile, which hides the host's
     * progress bar. Without a connection it only shows a toast, and any exception is printed and
     * swallowed.
     */
    private void getProfile() {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                // Registering before sending ensures a fast reply cannot arrive before this
                // fragment is listening for its key.
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetUserProfile", _mObserver);
                NetworkController.getInstance(getContext()).getCallToServer("https://api.portal.example/api/mobile/profile?access_token=" + mAccessToken, "kNotificationGetUserProfile");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests one page of ten cities whose name matches the query, inside the fixed country name
     * given in the URL. loading is set first, so the scroll listener does not ask again while this
     * page is pending.
     */
    private void getCityList(int page, String query) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                loading = true;
                // URL-encodes the search text as UTF-8. For example, "new town" becomes
                // "new+town", and an empty query stays empty.
                query = URLEncoder.encode(query,"utf-8");
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetCityList", _mObserver);
                // The positional format arguments fill the token, the country name, the page
                // number and the encoded search, in that order. The returned request is kept so
                // that it can be cancelled.
                listingRequest = NetworkController.getInstance(getContext()).getCallToServer("https://api.portal.example/api/" + String.format("mobile/country/name/city/list?access_token=%1$s&name=%2$s&current_page=%3$s&search=%4$s&per_page=10",
                        mAccessToken, "pakistan", page, query), "kNotificationGetCityList");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same paging request as getCityList, for institutes and without a country filter. The
     * reply goes to responseGetInstituteList.
     */
    private void getInstituteList(int page, String query) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                loading = true;
                query = URLEncoder.encode(query,"utf-8");
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetInstituteList", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).getCallToServer("https://api.portal.example/api/" + String.format("mobile/institute/listing?access_token=%1$s&current_page=%2$s&search=%3$s&per_page=10",
                        mAccessToken, page, query), "kNotificationGetInstituteList");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same paging request as getCityList, for study levels. The reply goes to
     * responseGetStudyLevelList, which fills the qualification dialog's list.
     */
    private void getStudyLevelList(int page, String query) {
        try {
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                loading = true;
                query = URLEncoder.encode(query,"utf-8");
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetStudyLevelList", _mObserver);
                listingRequest = NetworkController.getInstance(getContext()).getCallToServer("https://api.portal.example/api/" + String.format("mobile/study/level/listing?access_token=%1$s&current_page=%2$s&search=%3$s&per_page=10",
                        mAccessToken, page, query), "kNotificationGetStudyLevelList");
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires every tappable view to onClick. ivProfile is left out here, because toggleEditFields
     * attaches and detaches it, so the photo can be changed only in edit mode. The host's edit and
     * save icons are wired through the ResideMenuActivity cast.
     */
    private void clickListeners() {
        ivInfo.setOnClickListener(this);
        ivInterests.setOnClickListener(this);
        ivPreferences.setOnClickListener(this);
        etDate.setOnClickListener(this);
        ((ResideMenuActivity) getActivity()).ivProfileEdit.setOnClickListener(this);
        ((ResideMenuActivity) getActivity()).ivProfileSave.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        tvChangePassword.setOnClickListener(this);
        etLocation.setOnClickListener(this);
        rlCountry.setOnClickListener(this);
        rlUniversity.setOnClickListener(this);
        rlProgram.setOnClickListener(this);
        rlStudyLevel.setOnClickListener(this);

        etResCity.setOnClickListener(this);
        etInstitute.setOnClickListener(this);
        etQualification.setOnClickListener(this);
    }

    private void initialize(View view) {
        // The token comes from the shared preferences that the logout response later clears.
        mAccessToken = Utilities.getInstance(getContext()).getStringPreferences("access_token");

        rlCountry = (RelativeLayout) view.findViewById(R.id.rl_country);
        rlUniversity = (RelativeLayout) view.findViewById(R.id.rl_university);
        rlProgram = (RelativeLayout) view.findViewById(R.id.rl_program);
        rlStudyLevel = (RelativeLayout) view.findViewById(R.id.rl_studylevel);

        tvChangePassword = (TextView)view.findViewById(R.id.tv_change_password);

        ivProfile = (RoundedImageView) view.findViewById(R.id.iv_profile);
        ivInfo = (ImageView) view.findViewById(R.id.iv_info);
        ivInterests = (ImageView) view.findViewById(R.id.iv_interests);
        ivPreferences = (ImageView) view.findViewById(R.id.iv_preferences);

        llInfoSection = (LinearLayout)view.findViewById(R.id.ll_info_section);
        llInterestsSection = (LinearLayout)view.findViewById(R.id.ll_interests_section);
        llPreferencesSection = (LinearLayout)view.findViewById(R.id.ll_preferences_section);

        tvInfo = (TextView) view.findViewById(R.id.tv_info);
        tvInterests = (TextView) view.findViewById(R.id.tv_interests);
        tvPreferences = (TextView) view.findViewById(R.id.tv_preferences);

        spinnerGender = (Spinner) view.findViewById(R.id.gender_spinner);
        spinnerTests = (Spinner) view.findViewById(R.id.tests_spinner);
        // The spinners stay disabled until toggleEditFields(true) enables them for editing.
        spinnerGender.setEnabled(false);
        spinnerTests.setEnabled(false);

        etDate = (EditText)view.findViewById(R.id.et_date);

        etName = (EditText) view.findViewById(R.id.et_name);
        etPhone = (EditText) view.findViewById(R.id.et_phone);
        etResCity = (EditText) view.findViewById(R.id.et_res_city);
        etInstitute = (EditText) view.findViewById(R.id.et_institute);
        etQualification = (EditText) view.findViewById(R.id.et_qualification);
        etCountry = (EditText) view.findViewById(R.id.et_profile_country);
        // The country field is fixed text and never editable. The city request uses a fixed
        // country name to match it.
        etCountry.setEnabled(false);
        etCountry.setText("Pakistan");
        switchPushOptedIn = (SwitchCompat) view.findViewById(R.id.switch_push_opted_in);
        switchInboxOptedIn = (SwitchCompat) view.findViewById(R.id.switch_inbox_opted_in);
        etEmail = (EditText)view.findViewById(R.id.et_email);
        etLocation = (EditText)view.findViewById(R.id.et_location);

        btnEdit = (Button)view.findViewById(R.id.btn_edit);
        btnLogout = (Button)view.findViewById(R.id.btn_logout);

        // border6 to border8 come from view11 to view13, and toggleEditFields switches all eight
        // together.
        border1 = view.findViewById(R.id.view1);
        border2 = view.findViewById(R.id.view2);
        border3 = view.findViewById(R.id.view3);
        border4 = view.findViewById(R.id.view4);
        border5 = view.findViewById(R.id.view5);
        border6 = view.findViewById(R.id.view11);
        border7 = view.findViewById(R.id.view12);
        border8 = view.findViewById(R.id.view13);

        //Gender Spinner drop down elements
        ArrayAdapter<CharSequence> genderSpinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.gender_array, android.R.layout.simple_spinner_item);

        //Specify the layout to use when the list of choices appears
        genderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderSpinnerAdapter);

        // The selections are not handled here. actionUpdateProfile reads getSelectedItem() at save
        // time, and setValues picks the rows by index.
        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Test Spinner drop down elements
        ArrayAdapter<CharSequence> testSpinnerAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.test_array, android.R.layout.simple_spinner_item);

        //Specify the layout to use when the list of choices appears
        testSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTests.setAdapter(testSpinnerAdapter);

        // As with gender, the chosen test is read only when saving. setValues relies on rows 0 to
        // 4 of test_array matching na, ielts, toefl, pte and other.
        spinnerTests.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each adapter is given the list it displays and this fragment as its click listener. The
        // study-level adapter shows mSelectedStudyLevelList directly.
        mCountryAdapter = new ProfileCountryListAdapter(getContext(), mCountryList, this);
        mUniversityAdapter = new ProfileUniversityListAdapter(getContext(), mUniversityList, this);
        mProgramAdapter = new ProfileProgramListAdapter(getContext(), mProgramList, this);
        mStudyLevelAdapter = new ProfileInterestStudyLevelListAdapter(getContext(), mSelectedStudyLevelList, this);

        countryRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_country);
        universityRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_university);
        programRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_program);
        studyLevelRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view_studylevel);

        universityRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        programRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        studyLevelRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A vertical grid with mColumnCount columns for the countries; the other interest lists
        // are single columns.
        mGridLayoutManager =
                new GridLayoutManager(getContext(), mColumnCount, GridLayoutManager.VERTICAL, false);
        countryRecyclerView.setLayoutManager(mGridLayoutManager);

        // With nested scrolling off, these lists do not take scroll gestures for themselves and
        // leave scrolling to their parent page.
        countryRecyclerView.setNestedScrollingEnabled(false);
        universityRecyclerView.setNestedScrollingEnabled(false);
        programRecyclerView.setNestedScrollingEnabled(false);

        countryRecyclerView.setAdapter(mCountryAdapter);
        universityRecyclerView.setAdapter(mUniversityAdapter);
        programRecyclerView.setAdapter(mProgramAdapter);

        studyLevelRecyclerView.setNestedScrollingEnabled(false);
        studyLevelRecyclerView.setAdapter(mStudyLevelAdapter);
    }

    /**
     * Lets the user choose between the camera, the gallery picker and cancelling. The choice is
     * matched by the item's text, so the strings in the items array and in the comparisons must
     * stay identical.
     */
    private void selectImage() {
        final CharSequence[] items = { "Take Photo", "Choose from Gallery","Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    userChoosenTask = "Take Photo";
                    cameraIntent();
                } else if (items[item].equals("Choose from Gallery")) {
                    userChoosenTask = "Choose from Gallery";
                    galleryIntent();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for the camera permission through Dexter and, once it is granted, opens the camera with
     * an output location. The result comes back to onActivityResult as REQUEST_CAMERA. When
     * permission is denied, only a toast is shown.
     */
    private void cameraIntent() {

        Dexter.withContext(getContext()).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // Gets a fresh file path under the profile image folder for the camera to write
                // into.
                File captureFile = createFile();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    mImageCaptureUri = FileProvider.getUriForFile(getContext(),
                            "com.torvovo.applica.provider", captureFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    startActivityForResult(intent, REQUEST_CAMERA);

                } else {

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        mImageCaptureUri = Uri.fromFile(captureFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mImageCaptureUri);
                        startActivityForResult(intent, REQUEST_CAMERA);

                    } else {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        mImageCaptureUri = Uri.fromFile(captureFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mImageCaptureUri);
                        startActivityForResult(intent, REQUEST_CAMERA);
                    }
                }
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                Toast.makeText(FacebookSdk.getApplicationContext(),"Camera permission is required to take photo.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // Continues the request without showing a rationale, so the system dialog appears
                // straight away.
                token.continuePermissionRequest();
            }
        }).check();

    }

    /**
     * Opens the file picker for a single photo with its camera option off. The picked URIs come
     * back to onActivityResult under the key SELECTED_PHOTOS.
     */
    private void galleryIntent() {
        FilePickerBuilder.getInstance()
                .setMaxCount(1)
                .enableCameraSupport(false)
                .setActivityTheme(R.style.LibAppTheme)
                .pickPhoto(this);
    }

    /**
     * Makes sure the folder exists and returns a random file name in it. nextInt(10000) yields 0
     * to 9999, so a draw of 42 gives "Image-42.jpg". An existing file with that name is deleted
     * first, so the capture starts from an empty file.
     */
    private File createFile() {
        String fullPath = Environment.getExternalStorageDirectory().toString() + "/Aplica/Profile";
        File folder = new File(fullPath);
        folder.mkdirs();
        int imageNumber = new Random().nextInt(10000);
        String fileName = "Image-" + imageNumber + ".jpg";
        File file = new File(folder, fileName);
        if (file.exists()) file.delete();
        return file;
    }

    /**
     * Writes the bitmap as a JPEG under a random name, then compresses it into the same folder and
     * points mFile at the compressed copy, which is the file the next save uploads. If writing or
     * compressing throws, the error is printed and mFile keeps the path it was given before the
     * write.
     */
    private void saveImageOnSDCard(Bitmap bitmap) {
        String fullPath = Environment.getExternalStorageDirectory().toString() + "/Aplica/Profile";
        File folder = new File(fullPath);
        folder.mkdirs();
        int imageNumber = new Random().nextInt(10000);
        String fileName = "Image-" + imageNumber + ".jpg";
        mFile = new File(folder, fileName);
        if (mFile.exists()) mFile.delete();
        try {
            FileOutputStream outputStream = new FileOutputStream(mFile);
            // Quality 100 keeps the full JPEG quality at this step; the size reduction is left to
            // SiliCompressor on the next line.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // compress returns the path of the new file it creates in the given folder. mFile is
            // then reassigned to that path, so the uncompressed file is no longer referenced.
            final String path = SiliCompressor.with(FacebookSdk.getApplicationContext()).compress(mFile.getAbsolutePath(), new File(mFile.getParent()), true);
            mFile = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the device's own crop activity for a gallery image chosen through SELECT_FILE. If no
     * app answers the crop intent, it shows a toast and stops. If building or starting the intent
     * throws, it shows a toast and uses the uncropped result through onCropImage.
     */
    private void performCrop(Intent data) {
        try {
            // call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type
            cropIntent.setType("image*//*");
            // Asks the package manager which activities can handle the crop intent, so the flow
            // stops early instead of starting an intent with no receiver.
            List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(cropIntent, 0);
            // list of apps that can perform crop operation
            if (list.size() == 0) {
                Toast.makeText(getContext(), "Can not find image crop app", Toast.LENGTH_SHORT).show();
                return;
            } else {

                // Requests a square crop scaled to 256 by 256 pixels. With return-data set, the
                // result is expected to carry the bitmap in the "data" extra that onCropImage
                // reads.
                cropIntent.setDataAndType(mImageCaptureUri, "image*//*");
                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                // indicate output X and Y
                cropIntent.putExtra("outputX", 256);
                cropIntent.putExtra("outputY", 256);

                cropIntent.putExtra("noFaceDetection", true);

                // retrieve data on return
                cropIntent.putExtra("return-data", true);
                // start the activity - we handle returning in onActivityResult
                startActivityForResult(cropIntent, PIC_CROP);

            }
        }
        // respond to users whose devices do not support the crop action
        catch (Exception e) {
            // display an error message
            Toast.makeText(getContext(), "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT).show();
            // The fallback reuses the intent that reached onActivityResult, so onCropImage reads
            // either its extras or its data URI.
            onCropImage(data);
        }
    }

    /**
     * Handles the CropImage result. It resolves the content URI to a file path, decodes it into a
     * bitmap, shows it and saves a compressed copy for upload. A null decode changes nothing, and
     * exceptions are printed.
     */
    private void onCropImageNew(Uri imageUri) {

        try {

            String path = ContentUriUtils.INSTANCE.getFilePath(getContext(), imageUri);
            InputStream is = new FileInputStream(path);
            Bitmap photo = BitmapFactory.decodeStream(is);
            is.close();
            if (photo != null) {
                // Clearing Glide's request on the view first stops the profile image load started
                // in setValues from replacing the new photo when it finishes.
                Glide.with(getContext()).clear(ivProfile);
                ivProfile.setImageBitmap(photo);
                saveImageOnSDCard(photo);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Takes the cropped bitmap from the "data" extra when the intent has any extras, and otherwise
     * loads the image at the intent's data URI. It then shows the bitmap and saves it for upload
     * the same way as onCropImageNew.
     */
    private void onCropImage(Intent data) {
        try {

            Bitmap thePic = null;
            //get the returned data
            Bundle extras = data.getExtras();
            //get the cropped bitmap
            if (extras != null) {
                thePic = extras.getParcelable("data");

            } else if (data.getData() != null) {
                thePic = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
            }
            if (thePic != null) {
                Glide.with(getContext()).clear(ivProfile);
                ivProfile.setImageBitmap(thePic);
                saveImageOnSDCard(thePic);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches on view identity. The edit and save icons belong to the host activity, so they
     * are compared through the ResideMenuActivity cast. The rows for country, university, program
     * and study level act only in edit mode.
     */
    @Override
    public void onClick(View view) {
        if (view == ivInfo) {
            showInfoSection();
        } else if (view == ivInterests) {
            showInterestsSection();
        } else if (view == ivPreferences) {
            showPreferencesSection();
        } else if (view == etDate) {
            showDatePickerDialog();
        } else if (view == ((ResideMenuActivity) getActivity()).ivProfileEdit) {
            // Enters edit mode. Leaving it happens only after a successful save, in
            // responseUpdateProfile.
            toggleEditFields(true);
        } else if (view == ((ResideMenuActivity) getActivity()).ivProfileSave) {
            actionUpdateProfile();
        } else if (view == rlUniversity) {
            if (isEdit)
                startSelectUniversityActivity();
        } else if (view == rlProgram) {
            if (isEdit)
                startSelectProgramActivity();
        } else if (view == btnLogout) {
            logoutConfirmationDialog();
        } else if (view == ivProfile) {

            // All three permissions must be granted before the photo source dialog appears. If any
            // is refused, only a toast is shown.
            Dexter.withActivity(getActivity())
                    .withPermissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        selectImage();
                    } else {
                        Toast.makeText(getActivity(),"Camera and Storage permissions are required.",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();

        } else if (view == tvChangePassword) {
            // Password change is offered unless the social_login preference is "true". The logout
            // response resets that preference to "false".
            if (!Utilities.getInstance(getActivity()).getStringPreferences("social_login").equals("true"))
            {
                startPasswordChangeActivity();
            }
            else {
                Toast.makeText(FacebookSdk.getApplicationContext(),"You are logged in with facebook.",Toast.LENGTH_SHORT).show();
            }

        } else if (view == etLocation) {
            startChangeLocationActivity();
        } else if (view == rlCountry) {
            if (isEdit)
                startSelectCountryActivity();
        } else if (view == etResCity) {
            showCityDialog();
        } else if (view == etInstitute) {
            showInstituteDialog();
        } else if (view == etQualification) {
            showStudyLevelDialog();
        } else if (view == rlStudyLevel) {
            if (isEdit)
                startSelectStudyLevelActivity();
        }
    }

    /**
     * Builds the searchable city picker. It uses a new list and adapter each time, swaps the
     * shared progress view to this dialog's own, resets paging and loads page 1 with no search
     * text. Tapping a city calls onListFragmentInteraction(City), which stores it and dismisses
     * the dialog.
     */
    private void showCityDialog() {
        dialog = new Dialog(getContext(), R.style.AppTheme_MaterialDialogTheme);
        dialog.setContentView(R.layout.profile_custom_dialog_box);
        dialog.setTitle("Select City");
        // This reassignment makes the list request and response methods toggle this dialog's
        // progress view, not one from a dialog opened earlier.
        rlProgressBar = (RelativeLayout) dialog.findViewById(R.id.rl_progressbar);
        final SearchView searchView = (SearchView) dialog.findViewById(R.id.search_view);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text);

        searchAutoComplete.setTextColor(Color.BLACK);
        // Text size and the search icon come from shared constants and drawables, so all three
        // picker dialogs look alike.
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        searchAutoComplete.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);

        searchAutoComplete.setHint(R.string.search_city);

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        mCityList = new ArrayList<City>();
        mCityListAdapter = new ProfileCityListAdapter(getContext(), mCityList, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mCityListAdapter);

        // Loads the next page when the user nears the bottom of the list, but not while a page is
        // pending, and not once currentPage has reached the lastPage the server reported.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                // Worked example: with 10 rows loaded, 6 visible and the first visible at 0, 10 -
                // 6 = 4 is at most 0 + 10, so page currentPage + 1 is requested if loading is
                // false and lastPage is greater than currentPage.
                if (!loading && (totalItemCount - visibleItemCount) <= (pastVisiblesItems + visibleThreshold)) {
                    // End of list
                    if (lastPage > currentPage) {
                        getCityList(currentPage + 1, queryText);
                    }
                }
            }
        });

        // A submitted search empties the list, cancels any pending page and restarts at page 1
        // with the new text. Later scroll loads reuse queryText, so every page of one search uses
        // the same filter.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mCityList.clear();
                mCityListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = query;
                getCityList(++currentPage, queryText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; a request starts only on submit or close.
                return false;
            }
        });

        // Tapping anywhere on the collapsed search view expands it for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // Closing the search clears the filter and reloads page 1 of the unfiltered list.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mCityList.clear();
                mCityListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = "";
                getCityList(++currentPage, queryText);
                return false;
            }
        });

        // The dialog is shown before the first request, so its progress view is on screen while
        // page 1 loads.
        dialog.show();

        // lastPage is reset here and not on submit, so the scroll listener cannot fetch more until
        // the first response sets it again.
        mCityList.clear();
        currentPage = 0;
        lastPage = 0;
        queryText = "";
        getCityList(++currentPage, "");
    }

    /**
     * The same dialog pattern as showCityDialog, but for institutes. A tap calls
     * onListFragmentInteraction(Institute) and fills etInstitute.
     */
    private void showInstituteDialog() {
        dialog = new Dialog(getContext(), R.style.AppTheme_MaterialDialogTheme);
        dialog.setContentView(R.layout.profile_custom_dialog_box);
        dialog.setTitle("Select Institute");
        rlProgressBar = (RelativeLayout) dialog.findViewById(R.id.rl_progressbar);
        final SearchView searchView = (SearchView) dialog.findViewById(R.id.search_view);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text);

        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        searchAutoComplete.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);

        searchAutoComplete.setHint(R.string.search_institute);

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        mInstituteList = new ArrayList<Institute>();
        mInstituteListAdapter = new ProfileInstituteListAdapter(getContext(), mInstituteList, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mInstituteListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && (totalItemCount - visibleItemCount) <= (pastVisiblesItems + visibleThreshold)) {
                    // End of list
                    if (lastPage > currentPage) {
                        getInstituteList(currentPage + 1, queryText);
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mInstituteList.clear();
                mInstituteListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = query;
                getInstituteList(++currentPage, queryText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mInstituteList.clear();
                mInstituteListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = "";
                getInstituteList(++currentPage, queryText);
                return false;
            }
        });

        dialog.show();

        mInstituteList.clear();
        currentPage = 0;
        lastPage = 0;
        queryText = "";
        getInstituteList(++currentPage, "");
    }

    /**
     * The same dialog pattern as showCityDialog, but for study levels, titled by level. A tap
     * calls onListFragmentInteraction(StudyLevel), which fills the qualification field. This is
     * separate from the interest study levels chosen through SelectStudyLevelActivity.
     */
    private void showStudyLevelDialog() {
        dialog = new Dialog(getContext(), R.style.AppTheme_MaterialDialogTheme);
        dialog.setContentView(R.layout.profile_custom_dialog_box);
        dialog.setTitle("Select Study Level");
        rlProgressBar = (RelativeLayout) dialog.findViewById(R.id.rl_progressbar);
        final SearchView searchView = (SearchView) dialog.findViewById(R.id.search_view);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text);

        searchAutoComplete.setTextColor(Color.BLACK);
        searchAutoComplete.setTextSize(kIntegerSearchBarTextSize);
        searchAutoComplete.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_search), null, null, null);

        searchAutoComplete.setHint(R.string.search_study_Level);

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        mStudyLevelList = new ArrayList<StudyLevel>();
        mStudyLevelListAdapter = new ProfileStudyLevelListAdapter(getContext(), mStudyLevelList, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mStudyLevelListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if (!loading && (totalItemCount - visibleItemCount) <= (pastVisiblesItems + visibleThreshold)) {
                    // End of list
                    if (lastPage > currentPage) {
                        getStudyLevelList(currentPage + 1, queryText);
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mStudyLevelList.clear();
                mStudyLevelListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = query;
                getStudyLevelList(++currentPage, queryText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mStudyLevelList.clear();
                mStudyLevelListAdapter.notifyDataSetChanged();
                if (listingRequest != null) listingRequest.cancel();
                currentPage = 0;
                queryText = "";
                getStudyLevelList(++currentPage, queryText);
                return false;
            }
        });

        dialog.show();

        mStudyLevelList.clear();
        currentPage = 0;
        lastPage = 0;
        queryText = "";
        getStudyLevelList(++currentPage, "");
    }

    /**
     * Asks for confirmation before actionLogout. "No" only dismisses the dialog.
     */
    public void logoutConfirmationDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Confirmation");
            builder.setMessage("Are you sure you want to logout?");
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirmed
                    actionLogout();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void startPasswordChangeActivity() {
        startActivity(new Intent(getContext(), PasswordChangeActivity.class));
    }

    /**
     * Passes the current address text and coordinates, so the location screen can start from them.
     * The new values return in onActivityResult under SELECT_LOCATION.
     */
    private void startChangeLocationActivity() {
        Intent intent = new Intent(getContext(), ChangeLocationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("selected_location", etLocation.getText().toString());
        bundle.putString("selected_latitude", latitude);
        bundle.putString("selected_longitude", longitude);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_LOCATION);
    }

    /**
     * Tells the server to end the session. Local sign-out happens only after a success reply, in
     * responseUserLogOut.
     */
    private void actionLogout() {
        if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
            ((ResideMenuActivity) getContext()).showProgressBar();
            ObservingService.sharedManager(getContext()).addObserver("kNotificationUserLogout", _mObserver);
            NetworkController.getInstance(getContext()).getCallToServer("https://api.portal.example/api/" +
                    String.format("mobile/logout?access_token=%1$s", mAccessToken), "kNotificationUserLogout");
        } else {
            Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the current country selection to the picker. The cast to Serializable succeeds
     * because the constructor creates these lists as ArrayList.
     */
    private void startSelectCountryActivity() {
        Intent intent = new Intent(getContext(), SelectCountryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_countries", (Serializable) mSelectedCountryList);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_COUNTRY);
    }

    /**
     * The university picker receives the selected countries as well as the current universities.
     */
    private void startSelectUniversityActivity() {
        Intent intent = new Intent(getContext(), SelectUniversityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_countries", (Serializable) mSelectedCountryList);
        bundle.putSerializable("selected_universities", (Serializable) mSelectedUniversityList);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_UNIVERSITY);
    }

    private void startSelectProgramActivity() {
        Intent intent = new Intent(getContext(), SelectProgramActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_programs", (Serializable) mSelectedProgramList);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_PROGRAM);
    }

    /**
     * Sends the current interest study levels together with is_save_filter set to true. The result
     * replaces mSelectedStudyLevelList in onActivityResult.
     */
    private void startSelectStudyLevelActivity() {
        Intent intent = new Intent(getContext(), SelectStudyLevelActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_study_level", (Serializable) mSelectedStudyLevelList);
        bundle.putBoolean("is_save_filter", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_STUDY_LEVEL);
    }

    /**
     * Handles results only when resultCode is RESULT_OK, so cancelled pickers change nothing. Most
     * cases read extras from bundle, which is null when the intent is null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = null;
            if (data != null)
                bundle = data.getExtras();
            switch (requestCode) {
                case SELECT_COUNTRY:
                    // The new countries replace the displayed list, and setCountries copies them
                    // into mSelectedCountryList. That copy must happen before the filter below,
                    // which checks universities against it.
                    mCountryList.clear();
                    mCountryList.addAll((List<Country>) bundle.getSerializable("selected_countries"));
                    mCountryAdapter.notifyDataSetChanged();
                    setCountries();

                    // Keeps only the universities whose country is still selected, using
                    // List.contains and so Country's equals. For example, if France is deselected,
                    // a saved Paris university is dropped.
                    List<University> universitiesList = new ArrayList<University>();
                    for (int i = 0; i < mSelectedUniversityList.size(); i++) {
                        if (mSelectedCountryList.contains(mSelectedUniversityList.get(i).getCountry()))
                            universitiesList.add(mSelectedUniversityList.get(i));
                    }
                    // The display list and its copy are refreshed only when the filtered result
                    // differs from the current one.
                    if (!universitiesList.equals(mUniversityList)) {
                        mUniversityList.clear();
                        mUniversityList.addAll(universitiesList);
                        mUniversityAdapter.notifyDataSetChanged();
                        setUniversities();
                    }
                    break;

                case SELECT_UNIVERSITY:
                    mUniversityList.clear();
                    mUniversityList.addAll((List<University>) bundle.getSerializable("selected_universities"));
                    mUniversityAdapter.notifyDataSetChanged();
                    setUniversities();
                    break;

                case SELECT_PROGRAM:
                    mProgramList.clear();
                    mProgramList.addAll((List<Program>) bundle.getSerializable("selected_programs"));
                    mProgramAdapter.notifyDataSetChanged();
                    setPrograms();
                    break;

                // The camera has already written to mImageCaptureUri, so this URI is handed to the
                // cropper for a square crop. Its result comes back under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                case REQUEST_CAMERA:
                    System.out.println("cameraimageuri" + mImageCaptureUri);
                    CropImage.activity(mImageCaptureUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setFixAspectRatio(true)
                            .start(getContext(), this);

                    break;
                case SELECT_FILE:

                    // The gallery result's URI is stored first, because performCrop reads
                    // mImageCaptureUri and not the intent.
                    mImageCaptureUri = data.getData();
                    System.out.println("Gallery Image URI : " + mImageCaptureUri);
                    performCrop(data);

                    break;
                case PIC_CROP:
                    onCropImage(data);
                    break;

                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {

                    // The cropped image's URI is read from the library's result object and handed
                    // to onCropImageNew.
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == Activity.RESULT_OK) {

                        Uri resultUri = result.getUri();
                        onCropImageNew(resultUri);
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        Exception error = result.getError();
                    }
                    break;

                }

                // photo picked through the file picker
                case 233:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        List<Uri> photoPaths = new ArrayList<>();
                        // galleryIntent limits the pick to one photo, so the first URI is the
                        // chosen one. It goes through the same square crop as a camera photo.
                        photoPaths.addAll(data.<Uri>getParcelableArrayListExtra("SELECTED_PHOTOS"));

                        CropImage.activity(photoPaths.get(0))
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setCropShape(CropImageView.CropShape.RECTANGLE)
                                .setFixAspectRatio(true)
                                .start(getContext(), this);
                    }
                    break;

                case SELECT_LOCATION:
                    // Only the text and coordinates are updated here; nothing is sent until the
                    // user saves.
                    etLocation.setText(bundle.getString("selected_location"));
                    latitude = bundle.getString("selected_latitude");
                    longitude = bundle.getString("selected_longitude");
                    break;

                case SELECT_STUDY_LEVEL:
                    // The list is changed in place because mStudyLevelAdapter holds this very
                    // list.
                    mSelectedStudyLevelList.clear();
                    mSelectedStudyLevelList.addAll((List<StudyLevel>) bundle.getSerializable("selected_study_level"));
                    mStudyLevelAdapter.notifyDataSetChanged();
                    Log.d("studylevelcount",""+mSelectedStudyLevelList.size());
                    break;
            }
        }
    }

    /**
     * Copies the displayed countries into the selection list, making the two equal. The next two
     * methods do the same for universities and programs.
     */
    private void setCountries() {
        mSelectedCountryList.clear();
        mSelectedCountryList.addAll(mCountryList);
    }

    private void setUniversities() {
        mSelectedUniversityList.clear();
        mSelectedUniversityList.addAll(mUniversityList);
    }

    private void setPrograms() {
        mSelectedProgramList.clear();
        mSelectedProgramList.addAll(mProgramList);
    }

    /**
     * Validates the name, builds the update parameters from every field plus the interest ids, and
     * sends them. The reply goes to responseUpdateProfile. An empty name stops with a toast, and
     * exceptions are printed.
     */
    private void actionUpdateProfile() {
        try {
            Utilities.getInstance(getContext()).hideKeyboard();
            String name = etName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getContext(), "Please provide your name", Toast.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, Object> params = new HashMap<>();
            // The trimmed name is split at the first space, so "Ana Maria Lopez" gives firstName
            // "Ana" and lastName "Maria Lopez", and "Ana" alone gives an empty lastName.
            String[] parts = name.split(" ", 2);
            if (parts.length > 1) {
                params.put("firstName", parts[0]);
                params.put("lastName", parts[1]);
            } else {
                params.put("firstName", parts[0]);
                params.put("lastName", "");
            }
            params.put("phone", etPhone.getText().toString());
            // The spinner's text is lowercased, so a row reading "Male" is sent as "male", the
            // value setValues matches on load.
            params.put("gender", spinnerGender.getSelectedItem().toString().toLowerCase());
            String test_taken = spinnerTests.getSelectedItem().toString().toLowerCase();
            // "N/A" lowercased is "n/a", which is sent as "na", the value setValues maps back to
            // row 0.
            params.put("testTaken", test_taken.equals("n/a") ? "na" : test_taken);
            // The field holds the picker's dd-MMM-yyyy text, such as "05-Mar-2001", and is
            // converted by the Utilities helper before it is sent.
            params.put("dob", Utilities.getInstance(getContext()).getDateInMMddYYYYWithSlash(etDate.getText().toString()));
            params.put("address", etLocation.getText().toString());
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            // The switch states go as the strings "true" or "false", not as JSON booleans.
            params.put("inboxOptedIn", String.valueOf(switchInboxOptedIn.isChecked()));
            params.put("pushOptedIn", String.valueOf(switchPushOptedIn.isChecked()));
            if (selectedCity != null)
                params.put("resCityId", selectedCity.getId());
            if (selectedInstitute != null)
                params.put("instituteId", selectedInstitute.getId());
            if (selectedStudyLevel != null)
                params.put("studyLevelId", selectedStudyLevel.getId());

            // Builds the interest object from four id arrays. Countries, programs and study levels
            // come from the selection lists, and universities from mUniversityList, which
            // setUniversities keeps equal to its copy.
            JSONObject interestObject = new JSONObject();

            JSONArray countryArray = new JSONArray();
            for (Country country : mSelectedCountryList) {
                countryArray.put(country.getId());
            }

            JSONArray universityArray = new JSONArray();
            for (University university : mUniversityList) {
                universityArray.put(university.getId());
            }

            JSONArray programArray = new JSONArray();
            for (Program program : mSelectedProgramList) {
                programArray.put(program.getId());
            }

            JSONArray studyLevelArray = new JSONArray();
            for (StudyLevel studyLevel : mSelectedStudyLevelList) {
                studyLevelArray.put(studyLevel.getId());
            }

            interestObject.put("country", countryArray);
            interestObject.put("university", universityArray);
            interestObject.put("program", programArray);
            interestObject.put("studyLevel", studyLevelArray);
            params.put("interest", interestObject);
            params.put("access_token", mAccessToken);

            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
                ((ResideMenuActivity) getContext()).showProgressBar();
                ObservingService.sharedManager(getContext()).addObserver("kNotificationUpdateUserProfile", _mObserver);
                // Any non-null mFile switches the save to a multipart request, with the image
                // under profileImage and the same params. mFile is set when a cropped image is
                // saved and cleared after a successful save. Without it the params go as a JSON body.
                if (mFile != null) {
                    NetworkController.getInstance(getContext()).PerformMultiPartPostRequest(params, "profileImage", mFile,
                            "https://api.portal.example/api/mobile/profile/update", "kNotificationUpdateUserProfile");
                } else {
                    NetworkController.getInstance(getContext()).postCallToServer("https://api.portal.example/api/mobile/profile/update",
                            new JSONObject(params), "kNotificationUpdateUserProfile");
                }
            } else {
                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switches between edit and read mode. It sets isEdit, enables or disables the fields, swaps
     * the host's edit and save icons, swaps field backgrounds and divider lines, and attaches or
     * detaches the profile photo click.
     */
    private void toggleEditFields(boolean val) {
        isEdit = val;
        etName.setEnabled(val);
        etPhone.setEnabled(val);
        etResCity.setEnabled(val);
        etInstitute.setEnabled(val);
        etQualification.setEnabled(val);
        switchInboxOptedIn.setEnabled(val);
        switchPushOptedIn.setEnabled(val);
        etDate.setEnabled(val);
        etLocation.setEnabled(val);
        spinnerGender.setEnabled(val);
        spinnerTests.setEnabled(val);
        // In edit mode the save icon replaces the edit icon, and bringToFront keeps it above the
        // toolbar views that overlap it.
        if (val) {
            etName.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            etPhone.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            ((ResideMenuActivity) getActivity()).ivProfileEdit.setVisibility(View.GONE);
            ((ResideMenuActivity) getActivity()).ivProfileSave.setVisibility(View.VISIBLE);
            ((ResideMenuActivity) getActivity()).ivProfileSave.bringToFront();
            spinnerGender.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            etDate.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            etEmail.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            etLocation.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            spinnerTests.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            etResCity.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            etInstitute.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            etQualification.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            border1.setVisibility(View.GONE);
            border2.setVisibility(View.GONE);
            border3.setVisibility(View.GONE);
            border4.setVisibility(View.GONE);
            border5.setVisibility(View.GONE);
            border6.setVisibility(View.GONE);
            border7.setVisibility(View.GONE);
            border8.setVisibility(View.GONE);

            // Registering ivProfile here, and not in clickListeners, makes the photo change
            // available only while editing.
            ivProfile.setOnClickListener(this);
        } else {
            ((ResideMenuActivity) getActivity()).ivProfileEdit.setVisibility(View.VISIBLE);
            ((ResideMenuActivity) getActivity()).ivProfileSave.setVisibility(View.GONE);

            etName.setBackground(null);
            etPhone.setBackground(null);
            spinnerGender.setBackground(null);
            etDate.setBackground(null);
            etEmail.setBackground(null);
            etLocation.setBackground(null);
            spinnerTests.setBackground(null);
            etResCity.setBackground(null);
            etInstitute.setBackground(null);
            etQualification.setBackground(null);
            border1.setVisibility(View.VISIBLE);
            border2.setVisibility(View.VISIBLE);
            border3.setVisibility(View.VISIBLE);
            border4.setVisibility(View.VISIBLE);
            border5.setVisibility(View.VISIBLE);
            border6.setVisibility(View.VISIBLE);
            border7.setVisibility(View.VISIBLE);
            border8.setVisibility(View.VISIBLE);

            ivProfile.setOnClickListener(null);
        }

    }

    /**
     * Opens a date picker starting at today's date and writes the chosen date into etDate.
     */
    private void showDatePickerDialog() {
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Locale.US keeps the month abbreviation in English, so 5 March 2001 shows as
                // "05-Mar-2001" whatever the device language.
                String myFormat = "dd-MMM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                etDate.setText(sdf.format(myCalendar.getTime()));
            }

        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Shows the preferences tab. The selected icon and a red label mark it, while the other two
     * tabs get plain icons and grey labels. The next two methods do the same for interests and
     * info.
     */
    private void showPreferencesSection() {
        ivPreferences.setImageResource(R.drawable.ic_profile_preferences_selected);
        ivInfo.setImageResource(R.drawable.ic_profile_info);
        ivInterests.setImageResource(R.drawable.ic_profile_interests);
        llInfoSection.setVisibility(View.GONE);
        llInterestsSection.setVisibility(View.GONE);
        llPreferencesSection.setVisibility(View.VISIBLE);
        tvInfo.setTextColor(getResources().getColor(R.color.default_grey_color));
        tvInterests.setTextColor(getResources().getColor(R.color.default_grey_color));
        tvPreferences.setTextColor(getResources().getColor(R.color.red));
    }

    private void showInterestsSection() {
        ivPreferences.setImageResource(R.drawable.ic_profile_preferences);
        ivInfo.setImageResource(R.drawable.ic_profile_info);
        ivInterests.setImageResource(R.drawable.ic_profile_interests_selected);
        llInfoSection.setVisibility(View.GONE);
        llInterestsSection.setVisibility(View.VISIBLE);
        llPreferencesSection.setVisibility(View.GONE);
        tvInfo.setTextColor(getResources().getColor(R.color.default_grey_color));
        tvInterests.setTextColor(getResources().getColor(R.color.red));
        tvPreferences.setTextColor(getResources().getColor(R.color.default_grey_color));
    }

    private void showInfoSection() {
        ivPreferences.setImageResource(R.drawable.ic_profile_preferences);
        ivInfo.setImageResource(R.drawable.ic_profile_info_selected);
        ivInterests.setImageResource(R.drawable.ic_profile_interests);
        llInfoSection.setVisibility(View.VISIBLE);
        llInterestsSection.setVisibility(View.GONE);
        llPreferencesSection.setVisibility(View.GONE);
        tvInfo.setTextColor(getResources().getColor(R.color.red));
        tvInterests.setTextColor(getResources().getColor(R.color.default_grey_color));
        tvPreferences.setTextColor(getResources().getColor(R.color.default_grey_color));
    }

    /**
     * Tapping a country in the grid opens the country picker, but only in edit mode. The
     * university, program and study-level item callbacks at the end follow the same rule.
     */
    @Override
    public void onListItemClick(Country item) {
        if (isEdit)
            startSelectCountryActivity();
    }

    /**
     * Receives every notification this observer is registered for and routes it by key. arg is the
     * parsed JSON reply, or null when the request failed.
     */
    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        // The key is read from ObservingService, not from the Observable, so it names the
        // notification being delivered right now.
        String key = ObservingService.getKey();
        if (key.equals("kNotificationGetUserProfile")) {
            responseGetProfile(arg);
        } else if (key.equals("kNotificationUpdateUserProfile")) {
            responseUpdateProfile(arg);
        } else if (key.equals("kNotificationUserLogout")) {
            responseUserLogOut(arg);
        } else if (key.equals("kNotificationGetCityList")) {
            responseGetCityList(arg);
        } else if (key.equals("kNotificationGetInstituteList")) {
            responseGetInstituteList(arg);
        } else if (key.equals("kNotificationGetStudyLevelList")) {
            responseGetStudyLevelList(arg);
        }
    }

    /**
     * Appends one page of cities on success and updates the paging state from the reply. A server
     * error shows the server's message, a null reply shows a generic toast, and every path hides
     * the dialog's progress view.
     */
    private void responseGetCityList(Object arg) {
        // Removing the observer first means a late duplicate for this key is not handled twice.
        // The next page request registers again.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetCityList", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject result = response.getJSONObject("response");
                    final Gson gson = new Gson();
                    Type listType = new TypeToken<List<City>>() {
                    }.getType();
                    // current_page from the server replaces the local counter, so the scroll
                    // listener asks for the page after the one actually received.
                    totalPage = result.getInt("total");
                    lastPage = result.getInt("last_page");
                    currentPage = result.getInt("current_page");
                    // loading goes false only here on success. After an error or exception it
                    // stays true, and the scroll listener requests no further pages.
                    loading = false;
                    // The page is appended rather than replacing the list; a new search clears the
                    // list before its first request.
                    mCityList.addAll((List<City>) gson.fromJson(result.getJSONArray("data").toString(), listType));
                    mCityListAdapter.notifyDataSetChanged();
                    rlProgressBar.setVisibility(View.GONE);
                } else {
                    rlProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                rlProgressBar.setVisibility(View.GONE);
                ex.printStackTrace();
            }

        } else {
            rlProgressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same handling as responseGetCityList, for institutes.
     */
    private void responseGetInstituteList(Object arg) {
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetInstituteList", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject result = response.getJSONObject("response");
                    final Gson gson = new Gson();
                    Type listType = new TypeToken<List<Institute>>() {
                    }.getType();
                    totalPage = result.getInt("total");
                    lastPage = result.getInt("last_page");
                    currentPage = result.getInt("current_page");
                    loading = false;
                    mInstituteList.addAll((List<Institute>) gson.fromJson(result.getJSONArray("data").toString(), listType));
                    mInstituteListAdapter.notifyDataSetChanged();
                    rlProgressBar.setVisibility(View.GONE);
                } else {
                    rlProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                rlProgressBar.setVisibility(View.GONE);
                ex.printStackTrace();
            }

        } else {
            rlProgressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same handling as responseGetCityList, for the qualification dialog's study levels.
     */
    private void responseGetStudyLevelList(Object arg) {
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetStudyLevelList", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject result = response.getJSONObject("response");
                    final Gson gson = new Gson();
                    Type listType = new TypeToken<List<StudyLevel>>() {
                    }.getType();
                    totalPage = result.getInt("total");
                    lastPage = result.getInt("last_page");
                    currentPage = result.getInt("current_page");
                    loading = false;
                    mStudyLevelList.addAll((List<StudyLevel>) gson.fromJson(result.getJSONArray("data").toString(), listType));
                    mStudyLevelListAdapter.notifyDataSetChanged();
                    rlProgressBar.setVisibility(View.GONE);
                } else {
                    rlProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                rlProgressBar.setVisibility(View.GONE);
                ex.printStackTrace();
            }

        } else {
            rlProgressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success it clears the stored sign-in, token and cached profile, resets social_login, logs
     * out of the Facebook login manager and restarts the main activity. An invalid-token reply
     * shows no toast; other errors show the server's message.
     */
    private void responseUserLogOut(Object arg) {
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationUserLogout", _mObserver);
        ((ResideMenuActivity) getContext()).hideProgressBar();
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    // Clearing the token and the cached profile JSON means the next start reads an
                    // empty token and no saved profile.
                    Utilities.getInstance(getContext()).saveStringPreferences("isSignIn", "");
                    Utilities.getInstance(getContext()).saveStringPreferences("access_token", "");
                    Utilities.getInstance(getContext()).saveStringPreferences("userProfileJson", "");
                    Utilities.getInstance(getActivity()).saveStringPreferences("social_login",
                            "false");
                    LoginManager.getInstance().logOut();
                    startResideMenuActivity();

                } else if (responseCode != kIntegerInvalidTokenErrorCode) {
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * finishAffinity closes this activity and the ones below it in the task, so Back cannot return
     * to the signed-in screens.
     */
    private void startResideMenuActivity() {
        startActivity(new Intent(getContext(), ResideMenuActivity.class));
        getActivity().finishAffinity();
    }

    /**
     * The edit icon belongs to the host activity and may have been hidden elsewhere, so it is
     * shown again whenever this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ResideMenuActivity) getActivity()).ivProfileEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hides the host's save icon, so it does not stay visible on other screens after this view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        ((ResideMenuActivity) getActivity()).ivProfileSave.setVisibility(View.GONE);
        super.onDestroyView();
    }

    /**
     * Removes every key this fragment may still be registered for, so replies arriving after
     * detach do not reach it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetUserProfile", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationUpdateUserProfile", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationUserLogout", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetCityList", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetInstituteList", _mObserver);
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetStudyLevelList", _mObserver);
    }

    /**
     * On success it stores the returned profile as the user and in preferences, drops mFile so the
     * next save sends no image, refreshes the side menu and leaves edit mode. On failure it stays
     * in edit mode and shows a message. Every path hides the progress bar.
     */
    private void responseUpdateProfile(Object arg) {
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationUpdateUserProfile", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject result = response.getJSONObject("response");
                    final Gson gson = new Gson();
                    Type dataType = new TypeToken<User>() {
                    }.getType();
                    // The cached userProfileJson is replaced with the server's version, so other
                    // screens read the saved values.
                    user = gson.fromJson(result.toString(), dataType);
                    Utilities.getInstance(getContext()).saveStringPreferences("userProfileJson", result.toString());
                    mFile = null;
                    ((ResideMenuActivity) getActivity()).setProfileOnLeftMenu();
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    toggleEditFields(false);
                    Toast.makeText(getContext(), "Profile has been updated", Toast.LENGTH_SHORT).show();
                } else {
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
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

    /**
     * Hands the profile object to setValues on success. Errors show the server's message or a
     * generic toast, and every path hides the progress bar.
     */
    private void responseGetProfile(Object arg) {
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetUserProfile", _mObserver);
        if (arg != null) {
            try {
                JSONObject response = (JSONObject) arg;
                int responseCode = Integer.parseInt(response.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject result = response.getJSONObject("response");
                    setValues(result);
                    ((ResideMenuActivity) getContext()).hideProgressBar();

                } else {
                    ((ResideMenuActivity) getContext()).hideProgressBar();
                    Toast.makeText(getContext(), response.getString("response"), Toast.LENGTH_SHORT).show();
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

    /**
     * Parses the profile into a User and fills the page from it. Fields with null or empty values
     * keep what they already show. Any exception stops filling at that point and is printed.
     */
    private void setValues(JSONObject response) {
        try {

            final Gson gson = new Gson();
            Type dataType = new TypeToken<User>() {
            }.getType();
            user = gson.fromJson(response.toString(), dataType);

            // The image loads asynchronously, showing the default picture while loading and on
            // error. A photo cropped later clears this request before it is shown.
            if (user.getProfileImage() != null)
                Glide.with(getContext())
                        .asBitmap()
                        .load(user.getProfileImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_default_profile)
                        .error(R.drawable.ic_default_profile)
                        .into(ivProfile);

            // Only "male" and "female" select a row; any other value leaves the spinner where it
            // was.
            if (user.getGender() != null) {
                if (user.getGender().equals("male"))
                    spinnerGender.setSelection(0);
                else if (user.getGender().equals("female"))
                    spinnerGender.setSelection(1);
            }
            // A missing test or an unknown test value selects row 0, the same row as "na".
            if (user.getTestTaken() != null) {
                switch (user.getTestTaken()) {
                    case "na":
                        spinnerTests.setSelection(0);
                        break;
                    case "ielts":
                        spinnerTests.setSelection(1);
                        break;
                    case "toefl":
                        spinnerTests.setSelection(2);
                        break;
                    case "pte":
                        spinnerTests.setSelection(3);
                        break;
                    case "other":
                        spinnerTests.setSelection(4);
                        break;
                    default:
                        spinnerTests.setSelection(0);
                        break;
                }
            }
            else
                spinnerTests.setSelection(0);
            if (user.getEmail() != null)
                etEmail.setText(user.getEmail());
            // The server's dob is reformatted for display; actionUpdateProfile converts the text
            // back before sending.
            if (user.getDob() != null)
                etDate.setText(Utilities.getInstance(getContext()).getDateIndMMMyyyyWithDash(user.getDob()));
            if (user.getAddress() != null) {
                etLocation.setText(user.getAddress());
                if (!TextUtils.isEmpty(user.getLatitude()))
                    latitude = user.getLatitude();
                if (!TextUtils.isEmpty(user.getLongitude()))
                    longitude = user.getLongitude();
            }
            if (user.getInterest() != null) {
                Interest interest = user.getInterest();
                // A list is replaced only when the server sends it non-empty, so an empty interest
                // keeps what is already shown. Interest's getters give an empty list for a missing one.
                if (interest.getCountry().size() > 0) {
                    mCountryList.clear();
                    mCountryList.addAll(interest.getCountry());
                    mCountryAdapter.notifyDataSetChanged();
                    setCountries();
                }
                if (interest.getUniversity().size() > 0) {
                    mUniversityList.clear();
                    mUniversityList.addAll(interest.getUniversity());
                    mUniversityAdapter.notifyDataSetChanged();
                    setUniversities();
                }
                if (interest.getProgram().size() > 0) {
                    mProgramList.clear();
                    mProgramList.addAll(interest.getProgram());
                    mProgramAdapter.notifyDataSetChanged();
                    setPrograms();
                }
                if (interest.getStudyLevel().size() > 0) {
                    mSelectedStudyLevelList.clear();
                    mSelectedStudyLevelList.addAll(interest.getStudyLevel());
                    mStudyLevelAdapter.notifyDataSetChanged();
                }
            }

            switchPushOptedIn.setChecked(user.isPushOptedIn());
            switchInboxOptedIn.setChecked(user.isInboxOptedIn());

            // Builds the name as first plus a space plus last. A missing first name with last name
            // "Lopez" gives " Lopez", which actionUpdateProfile trims before splitting.
            String fullName = "";
            if (!TextUtils.isEmpty(user.getFirstName()))
                fullName = user.getFirstName();

            if (!TextUtils.isEmpty(user.getLastName())) {
                fullName = fullName + " " + user.getLastName();
            }
            etName.setText(fullName);
            if (!TextUtils.isEmpty(user.getPhone()))
                etPhone.setText(user.getPhone());

            // The resident city, institute and study level are kept as objects, so a save sends
            // their ids even when the user does not reopen a picker.
            if (user.getResident_city() != null) {
                selectedCity = user.getResident_city();
                etResCity.setText(selectedCity.getName());
            }

            if (user.getInstitute() != null) {
                selectedInstitute = user.getInstitute();
                etInstitute.setText(selectedInstitute.getName());
            }

            if (user.getStudy_level() != null) {
                selectedStudyLevel = user.getStudy_level();
                etQualification.setText(selectedStudyLevel.getTitle());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by the city dialog's adapter. It stores the choice, shows its name and closes the
     * dialog held in the shared field.
     */
    @Override
    public void onListFragmentInteraction(City item) {
        selectedCity = item;
        etResCity.setText(selectedCity.getName());
        dialog.dismiss();
    }

    @Override
    public void onListFragmentInteraction(Institute item) {
        selectedInstitute = item;
        etInstitute.setText(selectedInstitute.getName());
        dialog.dismiss();
    }

    @Override
    public void onListFragmentInteraction(StudyLevel item) {
        selectedStudyLevel = item;
        etQualification.setText(selectedStudyLevel.getTitle());
        dialog.dismiss();
    }

    @Override
    public void onListItemClick(University item) {
        if (isEdit)
            startSelectUniversityActivity();
    }

    @Override
    public void onListItemClick(Program item) {
        if (isEdit)
            startSelectProgramActivity();
    }

    /**
     * This is the interest-list callback from mStudyLevelAdapter. Qualification taps arrive
     * instead through onListFragmentInteraction(StudyLevel).
     */
    @Override
    public void onListItemClick(StudyLevel item) {
        if (isEdit)
            startSelectStudyLevelActivity();
    }
}
