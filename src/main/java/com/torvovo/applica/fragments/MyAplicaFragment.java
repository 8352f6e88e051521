/*
 * Lists the user's active chat connections, opens a chat on tap and keeps the list fresh by
 * polling. onCreateView makes a first, non-polling fetch with a progress bar. Its successful reply
 * appends the chats and starts a Timer that refetches every 15 seconds, and later replies are
 * merged into the list instead of appended. The boolean isPolling decides append or merge in the
 * reply handler and also tells onStart whether to resume the timer that onStop cancelled.
 * Returning from a chat whose messages were read clears that contact's unread count locally.
 */
package com.torvovo.applica.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.activities.ChatActivity4;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.adapters.MyAplicaListAdapter;
import com.torvovo.applica.models.ActiveChat;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.Constants;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAplicaFragment extends Fragment implements MyAplicaListAdapter.OnItemClickListener, Constants, Observer {

	private Observer _mObserver;
	private MyAplicaListAdapter myAplicaListAdapter;
	/**
	 * Shared with the adapter, so it is changed in place and followed by a notify call.
	 */
	private List<ActiveChat> mActiveConnectionList = new ArrayList<>();
	private TextView tvEmptyListMsg;
	private String mAccessToken;

	/**
	 * Request code that lets onActivityResult pick out results from the chat screen.
	 */
	private static final int GET_CHAT_CONVERSATION = 12;

	private Timer mTimer;
	private PollingTimerTask mPollingTimerTask;
	/**
	 * Becomes true in startTimer and stays true after stopTimer, which is what lets onStart resume
	 * polling.
	 */
	private boolean isPolling = false;

	public MyAplicaFragment() {
		_mObserver = this;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_aplica, container, false);

		((BaseActivity) getActivity()).setDefaultToolbar();

		initialize(view);

		getActiveConnection(0, 0, "");

		return view;
	}


	@Override
	public void onStop() {
		// Cancels polling while the fragment is stopped; isPolling is left unchanged.
		stopTimer();
		super.onStop();
	}


	@Override
	public void onStart() {
		super.onStart();
		if (isPolling)
			startTimer();
	}

	public void stopTimer() {
		// Cancelling leaves mTimer non-null; a cancelled java.util.Timer cannot be scheduled
		// again, so startTimer always builds a new one.
		if (mTimer != null)
			mTimer.cancel();
	}


	public void startTimer() {
		// Cancels any previous timer first, so only one polling timer runs at a time. A new task
		// is also needed because a TimerTask can be scheduled only once.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mPollingTimerTask = new PollingTimerTask();

		//schedule the timer, the TimerTask runs immediately and then every 15000ms
		mTimer.scheduleAtFixedRate(mPollingTimerTask, 0, 15000);
		isPolling = true;
	}

	private void initialize(View view) {
		mAccessToken = Utilities.getInstance(getContext()).getStringPreferences("access_token");
		tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);
		RecyclerView recyclerView = view.findViewById(R.id.list);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		myAplicaListAdapter = new MyAplicaListAdapter(getContext(), mActiveConnectionList, this);
		recyclerView.setAdapter(myAplicaListAdapter);

		// Clears pending notifications and sets the badge to zero through the application context
		// each time the view is built.
		Utilities.getInstance(FacebookSdk.getApplicationContext()).clearAllPendingNotifications();
		Utilities.getInstance(FacebookSdk.getApplicationContext()).setBadgeToZero();
	}

	/**
	 * The int parameter isPolling shadows the boolean field: 0 shows the progress bar and 1 does
	 * not, and the value is sent to the server as the isPolling query value.
	 */
	private void getActiveConnection(int connectionId, int isPolling, String consultantId) {

		try {
			if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
				if (isPolling == 0) {
					((ResideMenuActivity) getContext()).showProgressBar();
				}
				ObservingService.sharedManager(getContext()).addObserver("kNotificationGetActiveConnection", _mObserver);
				// mAccessToken is read once in initialize, so a token stored later is used only
				// after the view is rebuilt.
				String url = "https://api.mobile-backend.example/api/" + String.format("mobile/chat/connection/active?access_token=%1$s&isPolling=%2$s", mAccessToken, isPolling);
				NetworkController.getInstance(getContext()).getCallToServer(url, "kNotificationGetActiveConnection");
			} else {
				Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			if (requestCode == GET_CHAT_CONVERSATION && bundle != null) {
				// Missing extras default to false and an empty id, and either default leaves the
				// list unchanged.
				boolean isReadMessages = bundle.containsKey("is_read_messages") ? bundle.getBoolean("is_read_messages", false) : false;
				String consultantId = bundle.containsKey("consultant_id") ? bundle.getString("consultant_id") : "";
				if (isReadMessages && !TextUtils.isEmpty(consultantId)) {
					// Every row whose id matches is cleared and redrawn individually, not only the
					// first.
					for (int i = 0; i < mActiveConnectionList.size(); i++) {
						if (mActiveConnectionList.get(i).getId().equals(consultantId)) {
							mActiveConnectionList.get(i).setMessageCount("");
							myAplicaListAdapter.notifyItemChanged(i);
						}
					}
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetActiveConnection", _mObserver);
	}

	@Override
	public void onItemClick(ActiveChat activeChat) {
		// Opening a chat requires the host activity's user to have a non-empty first name.
		if (((ResideMenuActivity) getContext()).user != null && !TextUtils.isEmpty(((ResideMenuActivity) getContext()).user.getFirstName())) {
			startChatActivity(activeChat);
		} else {
			Toast.makeText(getContext(), "Enter your name in profile to proceed", Toast.LENGTH_SHORT).show();
		}
	}

	public void startChatActivity(ActiveChat activeChat) {

		Intent chatScreen = new Intent(getContext(), ChatActivity4.class);
		Bundle bundle = new Bundle();
		bundle.putString("consultant_id", activeChat.getId());
		bundle.putString("consultant_name", activeChat.getName());
		bundle.putString("consultant_avatar", activeChat.getAvatar());
		chatScreen.putExtras(bundle);
		// Started for a result under GET_CHAT_CONVERSATION so the read state comes back to
		// onActivityResult.
		startActivityForResult(chatScreen, GET_CHAT_CONVERSATION);
	}

	@Override
	public void update(Observable o, Object arg) {
		ObservingService.sharedManager(getContext());
		String key = ObservingService.getKey();
		if (key.equals("kNotificationGetActiveConnection")) {
			responseGetActiveConnection(arg);
		}
	}

	private void responseGetActiveConnection(Object response) {
		// Unregisters before parsing; every polling tick registers again before its request.
		ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetActiveConnection", _mObserver);
		if (response != null) {
			try {
				JSONObject mainObj = (JSONObject) response;
				int responseCode = Integer.parseInt(mainObj.getString("responseCode"));
				if (responseCode == kIntegerSuccessCode) {

					// Unlike the inbox reply, the chat array is the response field itself.
					JSONArray dataArray = mainObj.getJSONArray("response");
					Gson gson = new Gson();
					Type type = new TypeToken<List<ActiveChat>>() {
					}.getType();

					// Reads the field, not the request's flag: the first reply sees false, appends
					// and starts the timer, which sets it true for later replies.
					if (isPolling) {
						// Merge polled chats into the current list, replacing known ones
						List<ActiveChat> tempList = new ArrayList<>();
						tempList.addAll((List<ActiveChat>) gson.fromJson(dataArray.toString(), type));
						if (mActiveConnectionList.size() > 0) {
							for (int i = 0; i < tempList.size(); i++) {
								// Matching relies on ActiveChat's equals. Example: list [A, B] and
								// a poll returning [B2, C] with B2 equal to B gives [A, B2, C];
								// polling never removes rows.
								if (mActiveConnectionList.contains(tempList.get(i))) {
									mActiveConnectionList.set(mActiveConnectionList.indexOf(tempList.get(i)), tempList.get(i));
								} else {
									mActiveConnectionList.add(tempList.get(i));
								}
							}
						} else {
							mActiveConnectionList.addAll(tempList);
						}
					} else {
						mActiveConnectionList.addAll((List<ActiveChat>) gson.fromJson(dataArray.toString(), type));
						// Starting the timer here means polling begins only after a successful
						// first load.
						startTimer();
					}
					myAplicaListAdapter.notifyDataSetChanged();
					handleEmptyList();
					((ResideMenuActivity) getContext()).hideProgressBar();
				} else {
					handleEmptyList();
					Toast.makeText(getContext(), mainObj.getString("response"), Toast.LENGTH_SHORT).show();
					((ResideMenuActivity) getContext()).hideProgressBar();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
				((ResideMenuActivity) getContext()).hideProgressBar();
			}
		} else {
			Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
			((ResideMenuActivity) getContext()).hideProgressBar();
		}

	}

	/**
	 * Unlike the inbox screen, this hides the empty-list message again once rows exist.
	 */
	private void handleEmptyList() {
		if (mActiveConnectionList.size() <= 0) {
			tvEmptyListMsg.setVisibility(View.VISIBLE);
		} else {
			tvEmptyListMsg.setVisibility(View.GONE);
		}
	}


	/**
	 * java.util.Timer runs this task on its own background thread, so it hands the fetch to the
	 * main thread, where the offline toast can show.
	 */
	private class PollingTimerTask extends TimerTask {
		@Override
		public void run() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Passes 1 so polling ticks fetch without the progress bar.
					getActiveConnection(0, 1, "");
				}
			});
		}
	}
}
