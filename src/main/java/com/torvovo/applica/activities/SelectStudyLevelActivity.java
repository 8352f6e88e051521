/*
 * Lets the user pick study levels from a searchable list that loads from the server in pages and
 * scrolls sideways, then returns the picks to the caller. Page requests are GETs with the page and
 * the URL-encoded search in the query string, 10 items per page, and replies come back through the
 * shared observing service under the study-level key. Each reply unregisters the listener and
 * appends its items to mStudyLevelList, which the adapter reads directly. On entry, the incoming
 * selection is copied twice, once as the working selection and once as mOldStudyLevelList. When
 * saving is requested, Done compares the two copies to decide whether the stored universities must
 * be cleared.
 */
package com.torvovo.applica.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.StudyLevelFilterListAdapter;
import com.torvovo.applica.models.StudyLevel;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.GridSpacingItemDecoration;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectStudyLevelActivity extends BaseActivity
		implements View.OnClickListener, Observer,SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		StudyLevelFilterListAdapter.OnListItemClickListener{
	
	private RecyclerView recyclerView;
	private GridLayoutManager mGridLayoutManager;
	private int mColumnCount = 1;

	private StudyLevelFilterListAdapter studyLevelFilterListAdapter;

	private ImageView ivBack;
	private TextView txtSelected;
	private TextView tvEmptyListMsg;
	private ImageView progressGif;
	/**
	 * The same object as this, kept so that adding and removing the observer use one reference.
	 */
	private Observer _mObserver = SelectStudyLevelActivity.this;
	private List<StudyLevel> mStudyLevelList = new ArrayList<>();
	/**
	 * Working selection: seeded from the intent, changed by item clicks, shared with the adapter
	 * and returned on Done.
	 */
	public List<StudyLevel> mSelectedStudyLevelList = new ArrayList<>();
	/**
	 * Snapshot of the selection at entry; it is never changed by clicks and is read only when Done
	 * saves.
	 */
	public List<StudyLevel> mOldStudyLevelList = new ArrayList<>();

	private int totalPage = 0;
	/**
	 * Overwritten from each successful reply; scrolling loads more only while lastPage is above
	 * currentPage.
	 */
	private int lastPage = 0;
	private int currentPage = 0;
	private int visibleThreshold = 1000;
	/**
	 * True from the moment a request is sent until a successful reply, so the scroll listener
	 * cannot stack requests; it also starts true.
	 */
	private boolean	loading = true;
	/**
	 * Last submitted search, carried into later page requests.
	 */
	private String queryText = "";
	/**
	 * When true, Done writes the selection, and possibly cleared universities, to preferences.
	 */
	private boolean isSaveFilter = false;
	
	private SearchView searchView;
	Button btnDone;
	private Request<?> listingRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_study_level);

		initialize();
		clickListeners();

		// The pre-increment makes the field 1 before page 1 is requested.
		getStudyLevels(++currentPage, "");
	}
	
	/**
	 * Relies on initialize having looked up every view wired here.
	 */
	private void clickListeners() {
		btnDone.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		txtSelected.setOnClickListener(this);
		searchView.setOnClickListener(this);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
	}

	private void initialize() {
		rlProgressBar = (RelativeLayout) findViewById(R.id.rl_progressbar);
		progressGif = (ImageView)findViewById(R.id.progressimage);
		// Glide plays the animated progress drawable in the image view.
		Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			try {
				if (bundle.containsKey("is_save_filter"))
					isSaveFilter = bundle.getBoolean("is_save_filter");
				if (bundle.containsKey("selected_study_level")) {
					mSelectedStudyLevelList.clear();
					mOldStudyLevelList.clear();
					mSelectedStudyLevelList.addAll((List<StudyLevel>) bundle.getSerializable("selected_study_level"));
					// Both lists get the same elements; only the working list changes later. A
					// missing or wrongly typed extra throws and leaves both empty, because both
					// were cleared first.
					mOldStudyLevelList.addAll((List<StudyLevel>) bundle.getSerializable("selected_study_level"));
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		searchView = (SearchView)findViewById(R.id.search_view);
		setSearchView();
		btnDone = (Button) findViewById(R.id.btn_done);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		txtSelected = (TextView) findViewById(R.id.seeAllSelected);
		tvEmptyListMsg = (TextView) findViewById(R.id.tv_empty_list_msg);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// A single row laid out horizontally.
		mGridLayoutManager = new GridLayoutManager(this, mColumnCount, GridLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(mGridLayoutManager);
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10,true));
		// The adapter reads these same list objects, so appends below need only
		// notifyDataSetChanged.
		studyLevelFilterListAdapter = new StudyLevelFilterListAdapter(this, mStudyLevelList, mSelectedStudyLevelList, this);
		recyclerView.setAdapter(studyLevelFilterListAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = recyclerView.getChildCount();
				int totalItemCount = mGridLayoutManager.getItemCount();
				int pastVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

				if (!loading) {
					// Example: after page 1 with 10 items, 4 on screen and first visible 0, 6 <= 0
					// + 1000 holds, so page 2 is requested when last_page is above 1.
					if ((totalItemCount - visibleItemCount) <= (pastVisibleItem + visibleThreshold)){
						if(lastPage > currentPage) {
							getStudyLevels(currentPage + 1, queryText);
						}
					}
				}
			}
		});

		// Needs txtSelected, so it runs after the lookups above.
		toggelShowAllSelectedtxtBtn();
	}

	private void setSearchView(){
		final SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		theTextArea.setTextColor(Color.BLACK);
		theTextArea.setTextSize(kIntegerSearchBarTextSize);
		Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search);
		theTextArea.setCompoundDrawables(searchIcon, null, null, null);
		// The only difference from the other search setup is the hint text.
		theTextArea.setHint(R.string.search_study_Level);
	}
	
	/**
	 * The parameter shadows the field; the field is updated only from the reply.
	 */
	private void getStudyLevels(int currentPage, String searchQuery) {
		try {
			if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
				showProgressBar();
				loading = true;

				// Form encoding, so a search such as "Master & PhD" is sent as "Master+%26+PhD".
				String encodedQuery = URLEncoder.encode(searchQuery, "utf-8");
				// Positional placeholders insert the page number and encoded search into the query
				// string.
				String addressUrl = "https://api.studyportal.example/api/" + String.format("mobile/study/level/listing?access_token=%1$s&current_page=%2$s&search=%3$s&per_page=10",
						"", currentPage, encodedQuery);
				// Registered before the GET is sent, so that the reply finds a listener.
				ObservingService.sharedManager(this).addObserver("kNotificationGetStudyLevelList", _mObserver);
				listingRequest = NetworkController.getInstance(this).getCallToServer(addressUrl, "kNotificationGetStudyLevelList");

			} else {
				// When offline, only a toast is shown; the loading state and the list stay
				// unchanged.
				Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == btnDone){
			if(isSaveFilter){
				// combinedLevels holds the current selection without duplicates, and adding the old
				// selection grows it only if some old level is no longer selected. With old {A, B}
				// and current {A, C}, size 2 becomes 3, so saved universities are cleared. With
				// old {A} and current {A, C}, it stays at 2 and they are kept. Equality follows
				// StudyLevel's equals and hashCode.
				Set<StudyLevel> combinedLevels = new HashSet<StudyLevel>();
				combinedLevels.addAll(mSelectedStudyLevelList);

				int size = combinedLevels.size();

				Set<StudyLevel> oldLevels = new HashSet<StudyLevel>();
				oldLevels.addAll(mOldStudyLevelList);

				combinedLevels.addAll(oldLevels);

				// A previously selected level was removed, so the saved universities no longer apply
				if(size != combinedLevels.size()) {
					Utilities.getInstance(this).saveListPreferences("selected_universities", new ArrayList<>());
				}
				// The current selection is saved whenever saving is on, after the universities
				// check.
				Utilities.getInstance(this).saveListPreferences("selected_study_level",mSelectedStudyLevelList);
			}
			Intent intent=new Intent();
			Bundle bundle = new Bundle();
			// Returned to the caller under the same key used for the incoming extra.
			bundle.putSerializable("selected_study_level", (Serializable) mSelectedStudyLevelList);
			intent.putExtras(bundle);
			setResult(RESULT_OK,intent);
			finish();
		}else if(v == ivBack){
			finish();
		}else if(v == txtSelected){
			Intent intent = new Intent(SelectStudyLevelActivity.this, SelectedStudyLevelPreferenceActivity.class);
			// Shows the current selection on a separate screen; no result is read back.
			Bundle bundle = new Bundle();
			bundle.putSerializable("selected_study_level", (Serializable) mSelectedStudyLevelList);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(v == searchView){
			searchView.setIconified(false);
		}
	}

	private void startResideMenuActivity() {
		startActivity(new Intent(SelectStudyLevelActivity.this, ResideMenuActivity.class));
	}


	@Override
	public void update(Observable o, Object data) {
			// Reacts only when the delivered key is the study-level listing key.
			if (ObservingService.sharedManager(this).getKey().equals("kNotificationGetStudyLevelList")) {
			responseGetStudyLevel(data);
		}
	}

	/**
	 * Handle Response of getting study levels
	 * */
	private void responseGetStudyLevel(Object responseObj) {
		// Unregistered before parsing, so a reply is handled once; the next page registers again.
		ObservingService.sharedManager(this).removeObserver("kNotificationGetStudyLevelList", _mObserver);

		if(responseObj != null) {
			try {
				JSONObject jsonObject = (JSONObject) responseObj;
				// A non-numeric responseCode throws into the catch, which only hides the progress
				// bar.
				if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
					JSONObject responseJsonObject = jsonObject.getJSONObject("response");
					totalPage = responseJsonObject.getInt("total");
					lastPage = responseJsonObject.getInt("last_page");
					// The server's page number becomes the base for the next scroll request.
					currentPage = responseJsonObject.getInt("current_page");
					// Cleared before the items are appended, so scrolling may request the next
					// page afterwards.
					loading = false;
					setValues(responseJsonObject.getJSONArray("data"));
					hideProgressBar();

				} else {
					hideProgressBar();
					handleEmptyList();
					// A failure reply's "response" text is shown to the user.
					Toast.makeText(this, jsonObject.getString("response"), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				hideProgressBar();
				e.printStackTrace();
			}
		}else{
			hideProgressBar();
			Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	private void setValues(JSONArray dataArray) {
		try {
			Gson gson = new Gson();
			Type listType = new TypeToken<List<StudyLevel>>(){}.getType();
			// Appends the page; only a new search or a close empties the list first.
			mStudyLevelList.addAll((List<StudyLevel>) gson.fromJson(dataArray.toString(), listType));
			studyLevelFilterListAdapter.notifyDataSetChanged();

			// Shows the empty message only when nothing at all has loaded.
			handleEmptyList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleEmptyList() {
		if(mStudyLevelList.size() <= 0)
			tvEmptyListMsg.setVisibility(View.VISIBLE);
		else
			tvEmptyListMsg.setVisibility(View.GONE);
	}

	@Override
	public void onListItemClick(StudyLevelFilterListAdapter.ViewHolder holder) {
		// The tick's visibility decides whether this click adds or removes the level.
		if(holder.ivTick.getVisibility()==View.VISIBLE){
			holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_grey_border_bg));
			holder.ivTick.setVisibility(View.GONE);
			// Removal matches through StudyLevel's equals, the same equality the Done check uses.
			mSelectedStudyLevelList.remove(holder.mItem);
		}else{
			holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_green_border_bg));
			holder.ivTick.setVisibility(View.VISIBLE);
			mSelectedStudyLevelList.add(holder.mItem);
		}
		toggelShowAllSelectedtxtBtn();
	}

	private void toggelShowAllSelectedtxtBtn() {
		if(mSelectedStudyLevelList.size() > 0) {
			txtSelected.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the link's space reserved when nothing is selected.
			txtSelected.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onClose() {
		// Closing the search empties the list and reloads page 1 without a query.
		mStudyLevelList.clear();
		studyLevelFilterListAdapter.notifyDataSetChanged();
		// Cancels the pending request before the reload is sent.
		if (listingRequest != null) listingRequest.cancel();
		currentPage = 0;
		queryText = "";
		getStudyLevels(++currentPage, "");
		// False lets SearchView run its default close handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mStudyLevelList.clear();
		studyLevelFilterListAdapter.notifyDataSetChanged();
		if (listingRequest != null) listingRequest.cancel();
		currentPage = 0;
		queryText = query;
		// Restarts from page 1 with the submitted text, which later pages also use.
		getStudyLevels(++currentPage, query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// No search runs while typing; only submit or close reloads.
		return false;
	}

	@Override
	protected void onDestroy() {
		// A reply that comes after the screen is gone must not reach it.
		ObservingService.sharedManager(this).removeObserver("kNotificationGetStudyLevelList", _mObserver);
		super.onDestroy();
	}
}
