/*
 * Lets the user pick study programs from a searchable list that loads from the server in pages and
 * scrolls sideways, then hands the picks back to the caller. Start-up reads any earlier selection
 * from the intent, sets up the views and requests page 1. Each request registers this activity as
 * an observer under the listing key, and the reply comes back through update, which unregisters
 * it, appends the page to mProgramList and refreshes the adapter. Scrolling asks for the next page
 * while loading is false and pages remain, and a search submit or close starts again from page 1.
 * The adapter holds the same mProgramList and mSelectedProgramList objects as this activity, so
 * item clicks, the adapter and the Done result all work on shared lists.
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
import com.torvovo.applica.adapters.ProgramFilterListAdapter;
import com.torvovo.applica.models.Program;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.GridSpacingItemDecoration;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectProgramActivity extends BaseActivity
		implements Constants, Observer, ProgramFilterListAdapter.OnListItemClickListener,View.OnClickListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener{
	
	private RecyclerView recyclerView;
	private GridLayoutManager mGridLayoutManager;
	private int mColumnCount = 1;

	private ProgramFilterListAdapter programFilterListAdapter;

	private ImageView ivBack;
	private TextView txtSelected;
	private TextView tvEmptyListMsg;
	private ImageView progressGif;
	/**
	 * The same object as this, kept in one field so that the same reference is passed both when
	 * adding and when removing the observer.
	 */
	private Observer _mObserver = SelectProgramActivity.this;
	private List<Program> mProgramList = new ArrayList<>();
	/**
	 * Seeded from the intent extra, changed by item clicks, shared with the adapter and returned
	 * to the caller on Done.
	 */
	public List<Program> mSelectedProgramList = new ArrayList<>();

	private int totalPage = 0;
	/**
	 * lastPage and currentPage are overwritten from each successful reply, and together they
	 * decide whether scrolling may ask for another page.
	 */
	private int lastPage = 0;
	private int currentPage = 0;
	/**
	 * Item distance from the end at which the next page is requested; the scroll listener below
	 * traces it.
	 */
	private int visibleThreshold = 1000;
	/**
	 * Starts true so that scrolling cannot start a load before the first reply arrives; it goes
	 * false only on a successful reply.
	 */
	private boolean	loading = true;
	/**
	 * Last submitted search, reused for later pages so that paging stays inside the same search.
	 */
	private String queryText = "";
	/**
	 * When true, Done also stores the selection in preferences as well as returning it.
	 */
	private boolean isSaveFilter = false;

	private SearchView searchView;
	private Request<?> listingRequest;
	Button btnDone;
	RelativeLayout rlProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_program);

		initialize();
		clickListeners();

		// The pre-increment moves the field from 0 to 1, so page 1 is requested.
		getPrograms(++currentPage, "");
	}

	/**
	 * Must run after initialize, because the views it wires are only looked up there.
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
		Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			try {
				if (bundle.containsKey("is_save_filter"))
					isSaveFilter = bundle.getBoolean("is_save_filter");
				if (bundle.containsKey("selected_programs")) {
					mSelectedProgramList.clear();
					// If the extra is missing or is not a List, the call throws and the catch
					// leaves the selection empty, because it was cleared first.
					mSelectedProgramList.addAll((List<Program>) bundle.getSerializable("selected_programs"));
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
		// One row with horizontal orientation, so the list scrolls sideways.
		mGridLayoutManager = new GridLayoutManager(this, mColumnCount, GridLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(mGridLayoutManager);
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 10,true));
		// The adapter gets the list objects themselves, so later appends only need
		// notifyDataSetChanged.
		programFilterListAdapter = new ProgramFilterListAdapter(this, mProgramList, mSelectedProgramList, this);
		recyclerView.setAdapter(programFilterListAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = recyclerView.getChildCount();
				int totalItemCount = mGridLayoutManager.getItemCount();
				int pastVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

				if (!loading) {
					// Example: 1000 items, 5 on screen and first visible 0 gives 995 <= 0 + 1000,
					// so the next page is requested when last_page is above currentPage. Loading
					// turns true inside getPrograms, which stops repeats until the reply.
					if ((totalItemCount - visibleItemCount) <= (pastVisibleItem + visibleThreshold)){
						if(lastPage > currentPage) {
							getPrograms(currentPage + 1, queryText);
						}
					}
				}
			}
		});

		// Sets the first visibility of the see-all link from the seeded selection. It needs
		// txtSelected, which is found just above.
		toggelShowAllSelectedtxtBtn();
	}

	private void setSearchView(){
		final SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		theTextArea.setTextColor(Color.BLACK);
		// kIntegerSearchBarTextSize comes from the implemented Constants interface.
		theTextArea.setTextSize(kIntegerSearchBarTextSize);
		Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search);
		theTextArea.setCompoundDrawables(searchIcon, null, null, null);
		theTextArea.setHint(R.string.search_study_area);
	}

	/**
	 * The parameter shadows the field, which changes only when a reply arrives.
	 */
	private void getPrograms(int currentPage, String searchQuery) {
		try {
			if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
				showProgressBar();
				// Set before sending, so scroll events during the request do not start a duplicate
				// load.
				loading = true;
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("current_page", currentPage);
				jsonObject.put("per_page", 1000);
				jsonObject.put("search", searchQuery);

				// Registered before the request is sent, so that the reply has a listener when it
				// is posted.
				ObservingService.sharedManager(this).addObserver("kNotificationProgramListing", _mObserver);
				// The request is kept so that a new search or close can cancel it.
				listingRequest = NetworkController.getInstance(this).postCallToServer("https://api.studyportal.example/api/mobile/program/listing", jsonObject, "kNotificationProgramListing");

			} else {
				// When offline, only a toast is shown; loading, the observer and the list stay as
				// they were.
				Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(View v) {
		if(v == btnDone){
			if(isSaveFilter)
				Utilities.getInstance(this).saveListPreferences("selected_programs",mSelectedProgramList);
			Intent intent=new Intent();
			Bundle bundle = new Bundle();
			// The cast holds because the field is created as an ArrayList.
			bundle.putSerializable("selected_programs", (Serializable) mSelectedProgramList);
			intent.putExtras(bundle);
			setResult(RESULT_OK,intent);
			finish();
		}else if(v == ivBack){
			finish();
		}else if(v == txtSelected){
			// Started without asking for a result, so nothing from that screen is read back here.
			Intent intent = new Intent(SelectProgramActivity.this, SelectedProgramsPreferenceActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("selected_programs", (Serializable) mSelectedProgramList);
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(v == searchView){
			// Tapping the collapsed search view opens its text field.
			searchView.setIconified(false);
		}
	}

	private void startResideMenuActivity() {
		startActivity(new Intent(SelectProgramActivity.this, ResideMenuActivity.class));
	}


	@Override
	public void update(Observable o, Object data) {
			// Only replies posted under the listing key are handled here.
			if (ObservingService.sharedManager(this).getKey().equals("kNotificationProgramListing")) {
			responseGetPrograms(data);
		}
	}

	/**
	 * Handle Response of getting programs
	 * */
	private void responseGetPrograms(Object responseObj) {
		// Unregistering first means each reply is handled once; the next request registers again.
		ObservingService.sharedManager(this).removeObserver("kNotificationProgramListing", _mObserver);

		if(responseObj != null) {
			try {
				JSONObject jsonObject = (JSONObject) responseObj;
				// responseCode comes as a string and is parsed; a non-numeric value throws, and
				// the catch only hides the progress bar.
				if (Integer.parseInt(jsonObject.getString("responseCode")) == kIntegerSuccessCode) {
					JSONObject responseJsonObject = jsonObject.getJSONObject("response");
					totalPage = responseJsonObject.getInt("total");
					lastPage = responseJsonObject.getInt("last_page");
					// Taken from the server, so the next scroll asks for this value + 1.
					currentPage = responseJsonObject.getInt("current_page");
					loading = false;
					setValues(responseJsonObject.getJSONArray("data"));
					hideProgressBar();

				} else {
					hideProgressBar();
					handleEmptyList();
					// On a failure code, the reply's "response" field is shown as the message.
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
			Type listType = new TypeToken<List<Program>>(){}.getType();
			// Pages are appended rather than replaced; a new search or a close clears the list
			// before page 1 is requested.
			mProgramList.addAll((List<Program>) gson.fromJson(dataArray.toString(), listType));
			programFilterListAdapter.notifyDataSetChanged();

			handleEmptyList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleEmptyList() {
		if(mProgramList.size() <= 0)
			tvEmptyListMsg.setVisibility(View.VISIBLE);
		else
			tvEmptyListMsg.setVisibility(View.GONE);
	}

	@Override
	public void onListItemClick(ProgramFilterListAdapter.ViewHolder holder) {
		// The tick's visibility, not membership in the list, decides whether the click selects or
		// deselects.
		if(holder.ivTick.getVisibility()==View.VISIBLE){
			holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_grey_border_bg));
			holder.ivTick.setVisibility(View.GONE);
			// Removal matches through Program's equals.
			mSelectedProgramList.remove(holder.mItem);
			// Also sets the selected flag on the entry at this adapter position, so the item
			// rebinds in the same state.
			mProgramList.get(holder.getAdapterPosition()).setSelected(false);
		}else{
			holder.tvProgramName.setBackground(getResources().getDrawable(R.drawable.ic_green_border_bg));
			holder.ivTick.setVisibility(View.VISIBLE);
			mSelectedProgramList.add(holder.mItem);
			mProgramList.get(holder.getAdapterPosition()).setSelected(true);
		}
		toggelShowAllSelectedtxtBtn();
	}

	private void toggelShowAllSelectedtxtBtn() {
		if(mSelectedProgramList.size() > 0) {
			txtSelected.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the link's layout space, so the header does not shift as the
			// selection empties.
			txtSelected.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onClose() {
		// Closing the search clears the results and reloads page 1 with no query.
		mProgramList.clear();
		programFilterListAdapter.notifyDataSetChanged();
		// Cancels the pending listing request before the fresh one is sent.
		if (listingRequest != null) listingRequest.cancel();
		currentPage = 0;
		queryText = "";
		getPrograms(++currentPage, "");
		// Returning false lets SearchView run its default close handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mProgramList.clear();
		programFilterListAdapter.notifyDataSetChanged();
		if (listingRequest != null) listingRequest.cancel();
		currentPage = 0;
		queryText = query;
		// Same reset as close, but the submitted text becomes the query for this and later pages.
		getPrograms(++currentPage, query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone does not search; only submit or close reloads.
		return false;
	}

	@Override
	protected void onDestroy() {
		// A reply that comes after the screen is gone must not reach it.
		ObservingService.sharedManager(this).removeObserver("kNotificationProgramListing", _mObserver);
		super.onDestroy();
	}
}
