/*
 * Shows the user's in-app campaign messages in a list, opens one in a detail screen on tap and
 * deletes one through the server. Both network calls follow the same pattern: register this
 * fragment under a notification key, send the request through NetworkController with that key,
 * then handle the reply in update. The handler is chosen by the key ObservingService reports, and
 * it unregisters before parsing. campaignMessages is shared with the adapter, so it is only ever
 * changed in place. deletePosition carries the tapped row from deleteMessage to
 * responseDeleteMessage and is back at -1 after every delete reply.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.BaseActivity;
import com.torvovo.applica.activities.InboxDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.adapters.InboxListAdapter;
import com.torvovo.applica.models.Inbox;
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
 * Receives row taps from the adapter through onListItemClick and network replies through update.
 * kIntegerSuccessCode, compared against each reply's responseCode, is taken unqualified from the
 * implemented Constants.
 */
public class InboxFragment extends Fragment implements InboxListAdapter.OnListItemClickListener, Observer, Constants {

	/**
	 * Holds this same instance, so every addObserver and removeObserver call passes the identical
	 * Observer reference.
	 */
	private Observer _mObserver;
	private InboxListAdapter inboxListAdapter;
	private TextView tvEmptyListMsg;
	RecyclerView recyclerView;
	private String mAccessToken;
	/**
	 * The adapter is built over this exact list object, so changes must be made to it in place and
	 * followed by a notify call; assigning a new list here would leave the adapter showing the old
	 * one.
	 */
	private List<Inbox> campaignMessages = new ArrayList();
	/**
	 * Row index of the delete whose reply is still pending; -1 means none.
	 */
	private int deletePosition = -1;

	private int mColumnCount = 1;


	public InboxFragment() {
		_mObserver = this;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_inbox, container, false);

		((BaseActivity) getActivity()).setDefaultToolbar();

		initialize(view);

		return view;
	}

	private void initialize(View view) {
		mAccessToken = Utilities.getInstance(getContext()).getStringPreferences("access_token");
		tvEmptyListMsg = view.findViewById(R.id.tv_empty_list_msg);
		recyclerView = view.findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		inboxListAdapter = new InboxListAdapter(getContext(), campaignMessages, InboxFragment.this);
		recyclerView.setAdapter(inboxListAdapter);
		// Runs on every view creation, so each rebuilt view fetches the inbox again.
		getInboxMessages();
	}

	/**
	 * When offline only the toast shows; no observer is registered and no request is sent.
	 */
	private void getInboxMessages() {
		try {
			if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
				((ResideMenuActivity) getContext()).showProgressBar();
				// Registered before the request is sent, so the reply for this key has a listener
				// when it arrives.
				ObservingService.sharedManager(getContext()).addObserver("kNotificationGetInboxMessages", _mObserver);
				String access_token = Utilities.getInstance(getContext()).getStringPreferences("access_token");
				NetworkController.getInstance(getContext())
						.getCallToServer(String.format("https://api.mobile-backend.example/api/mobile/campaign/channel/in-app/messages?access_token=%1$s", access_token),
								"kNotificationGetInboxMessages");
			} else {
				Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception exp) {
			// Exceptions are only printed, with no message to the user.
			exp.printStackTrace();
		}
	}

	/**
	 * Unregisters first, so one registration serves exactly one reply. responseCode arrives as a
	 * string and is parsed; a non-numeric value throws into the catch, which only hides the
	 * progress bar.
	 */
	private void responseGetInboxMessages(Object response) {
		ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetInboxMessages", _mObserver);
		if (response != null) {
			try {
				JSONObject mainObj = (JSONObject) response;
				if (Integer.parseInt(mainObj.getString("responseCode")) == kIntegerSuccessCode) {
					JSONObject dataObj = mainObj.getJSONObject("response");
					Gson gson = new Gson();
					Type type = new TypeToken<List<Inbox>>() {
					}.getType();
					List<Inbox> tempList = new ArrayList<>();
					// The messages sit in the data array inside the response object. The TypeToken
					// keeps the element type Inbox, which a plain List class would lose, so Gson
					// builds Inbox objects rather than maps.
					tempList.addAll((List<Inbox>) gson.fromJson(dataObj.getJSONArray("data").toString(), type));
					if (tempList.size() > 0) {
						// Results replace what the list already holds, so a fetch for a rebuilt view
						// shows no message twice.
						campaignMessages.clear();
						campaignMessages.addAll(tempList);
						inboxListAdapter.notifyDataSetChanged();
						((ResideMenuActivity) getContext()).hideProgressBar();
					} else {
						// An empty array leaves the current list untouched and only reveals the
						// empty-list message.
						tvEmptyListMsg.setVisibility(View.VISIBLE);
						((ResideMenuActivity) getContext()).hideProgressBar();
					}
				} else {
					((ResideMenuActivity) getContext()).hideProgressBar();
					// On a non-success code, the response field is read as text and shown as the
					// error.
					Toast.makeText(getContext(), mainObj.getString("response"), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception exp) {
				((ResideMenuActivity) getContext()).hideProgressBar();
			}
		} else {
			Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
			((ResideMenuActivity) getContext()).hideProgressBar();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Both keys are removed on detach, so a reply arriving later is not delivered to this
		// fragment.
		ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetInboxMessages", _mObserver);
		ObservingService.sharedManager(getContext()).removeObserver("kNotificationDeleteInboxMessages", _mObserver);
	}

	@Override
	public void onListItemClick(Inbox inbox, String type, int position) {

		// The type string comes from the adapter and is matched ignoring case; any value other
		// than open or delete is ignored.
		if (type.equalsIgnoreCase("open")) {
			Intent inboxDetails = new Intent(getContext(), InboxDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("toolbartitle", inbox.getCampaign_title());
			// The whole Inbox is passed as a Serializable extra, alongside its title for the
			// detail toolbar.
			bundle.putSerializable("inbox", inbox);
			inboxDetails.putExtras(bundle);
			startActivity(inboxDetails);
		} else if (type.equalsIgnoreCase("delete")) {
			deleteMessage(position);
		}
	}

	private void deleteMessage(int position) {
		try {
			if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {
				((ResideMenuActivity) getContext()).showProgressBar();
				ObservingService.sharedManager(getContext()).addObserver("kNotificationDeleteInboxMessages", _mObserver);
				String access_token = Utilities.getInstance(getContext()).getStringPreferences("access_token");
				// Position indexes campaignMessages; an index outside the list throws here and is
				// caught below, before any request is sent.
				Inbox inbox = campaignMessages.get(position);
				JSONObject postParams = new JSONObject();
				postParams.put("id", inbox.getId());
				postParams.put("access_token", access_token);
				// Set only after the parameters are built, so a failure while building them leaves
				// it at -1.
				deletePosition = position;
				NetworkController.getInstance(getContext())
						.postCallToServer(String.format("https://api.mobile-backend.example/api/mobile/campaign/channel/in-app/delete/message"),
								postParams, "kNotificationDeleteInboxMessages");
			} else {
				Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	/**
	 * On success, removes the row locally instead of fetching the inbox again. Example: three
	 * messages with deletePosition 1 leave two, the old index 2 now sitting at 1, and
	 * deletePosition returns to -1.
	 */
	private void responseDeleteMessage(Object response) {
		ObservingService.sharedManager(getContext()).removeObserver("kNotificationDeleteInboxMessages", _mObserver);
		if (response != null) {
			try {
				JSONObject mainObj = (JSONObject) response;
				if (Integer.parseInt(mainObj.getString("responseCode")) == kIntegerSuccessCode) {
					if (deletePosition != -1) {
						// Remove the deleted item, then refresh the adapter around a clear-and-refill of the list
						List<Inbox> temp = new ArrayList<>();
						campaignMessages.remove(deletePosition);
						temp.addAll(campaignMessages);
						campaignMessages.clear();
						inboxListAdapter.notifyDataSetChanged();
						campaignMessages.addAll(temp);
						// Reached when the last row is deleted, e.g. one message at position 0
						// leaves size 0.
						if (campaignMessages.size() == 0) {
							tvEmptyListMsg.setVisibility(View.VISIBLE);
						}
						inboxListAdapter.notifyItemChanged(0, campaignMessages.size());
						((ResideMenuActivity) getContext()).hideProgressBar();
						deletePosition = -1;
					}
				} else {
					((ResideMenuActivity) getContext()).hideProgressBar();
					Toast.makeText(getContext(), mainObj.getString("response"), Toast.LENGTH_SHORT).show();
					deletePosition = -1;
				}
			} catch (Exception exp) {
				Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
				((ResideMenuActivity) getContext()).hideProgressBar();
				deletePosition = -1;
			}
		} else {
			Toast.makeText(getContext(), "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
			((ResideMenuActivity) getContext()).hideProgressBar();
			deletePosition = -1;
		}
	}

	/**
	 * The handler is chosen only by the key ObservingService reports, not by o; arg is the reply
	 * and is passed on unchanged.
	 */
	@Override
	public void update(Observable o, Object arg) {
		ObservingService.sharedManager(getContext());
		String key = ObservingService.getKey();
		if (key.equals("kNotificationGetInboxMessages")) {
			responseGetInboxMessages(arg);
		}
		if (key.equals("kNotificationDeleteInboxMessages")) {
			responseDeleteMessage(arg);
		}
	}
}
