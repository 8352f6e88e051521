/*
 * Shows a list of events fetched from the server and opens a detail screen when one is tapped.
 * onCreateView builds the RecyclerView and its adapter over the shared events list, then getEvents
 * registers this fragment with ObservingService under the "kNotificationGetEvents" key and asks
 * NetworkController for the events URL. The reply comes back through update, which hands it to
 * responseGetEvents; that method unregisters the observer, fills the list and refreshes the
 * adapter. The host activity must be a ResideMenuActivity, because the progress bar is shown and
 * hidden through it.
 */
package com.torvovo.applica.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.torvovo.applica.activities.EventDetailActivity;
import com.torvovo.applica.activities.ResideMenuActivity;
import com.torvovo.applica.adapters.EventsListAdapter;
import com.torvovo.applica.models.EventPojo;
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

public class EventsFragment extends Fragment implements Observer, Constants {

    /**
     * The adapter is given this list by reference and responseGetEvents changes this same
     * instance, so reassigning the field would leave the adapter showing the old list.
     */
    List<EventPojo> events = new ArrayList<>();
    RecyclerView recyclerView;
    LinearLayoutManager mLinearLayoutManager;
    private EventsListAdapter mEventsListAdapter;
    private String mAccessToken;
    TextView tvEmptyListMsg;

    public EventsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cms_list, container, false);
        ((BaseActivity) getActivity()).setDefaultToolbar();
        // initialize must run before getEvents, since the response handler writes to the adapter
        // and to the empty-list message that it sets up.
        initialize(view);
        getEvents();
        onScrollList();
        return view;
    }

    private void initialize(View v) {
        recyclerView = v.findViewById(R.id.list);
        tvEmptyListMsg = v.findViewById(R.id.tv_empty_list_msg);
        tvEmptyListMsg.setText("No events found!");
        mLinearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLinearLayoutManager);

        mEventsListAdapter = new EventsListAdapter(getContext(), events, listener);
        recyclerView.setAdapter(mEventsListAdapter);
    }

    public void getEvents() {

        try {

            // With no connection only a toast is shown: no observer is registered and no progress
            // bar is shown, so nothing needs undoing later.
            if (Utilities.getInstance(getContext()).isNetworkConnectionAvailable()) {

                ((ResideMenuActivity) getContext()).showProgressBar();

                loading = true;
                mAccessToken = Utilities.getInstance(getContext()).getStringPreferences("access_token");
                // The observer is registered before the request is sent, so the reply cannot
                // arrive before anything listens for its key; responseGetEvents and onDetach
                // remove this same registration.
                ObservingService.sharedManager(getContext()).addObserver("kNotificationGetEvents", _mObserver);

                NetworkController.getInstance(getContext()).getCallToServer("https://api.backend.example/api/events/mobile/all", "kNotificationGetEvents");

            } else {

                Toast.makeText(getContext(), "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();

            }

        } catch (Exception exp) {

            // Any failure here, including a host that is not a ResideMenuActivity, reveals the
            // empty-list message instead of crashing.
            tvEmptyListMsg.setVisibility(View.VISIBLE);

        }

    }

    public void responseGetEvents(Object response) {
        // Unregistering first means each registration serves one reply; a later getEvents call
        // registers again.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetEvents", _mObserver);
        loading = false;

        try {
            JSONObject mainResponse = (JSONObject) response;
            // responseCode arrives as a string and is parsed, so a non-numeric value throws and
            // lands in the catch below.
            int responseCode = Integer.parseInt(mainResponse.getString("responseCode"));
            if (responseCode == kIntegerSuccessCode) {
                JSONObject responseData = mainResponse.getJSONObject("response");

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type that erasure
                // would drop, so Gson builds EventPojo objects from the "data" array under
                // "response".
                Type listType = new TypeToken<List<EventPojo>>() {
                }.getType();

                List<EventPojo> eventList = gson.fromJson(responseData.getJSONArray("data").toString(), listType);
                // Each successful fetch replaces the items shown, so a fetch for a rebuilt view adds
                // no row twice.
                events.clear();
                events.addAll(eventList);
                mEventsListAdapter.notifyDataSetChanged();
                Log.d("eventsize", events.size() + " ");
                ((ResideMenuActivity) getContext()).hideProgressBar();
            } else {
                // The empty message is shown only for a non-success code or an exception; a
                // successful reply with zero events leaves its visibility as the layout set it.
                tvEmptyListMsg.setVisibility(View.VISIBLE);
                ((ResideMenuActivity) getContext()).hideProgressBar();
            }

        } catch (Exception e) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
            Log.d("eventsfragment", e.getMessage());
            ((ResideMenuActivity) getContext()).hideProgressBar();

        }
    }

    /**
     * Sends the tapped event to EventDetailActivity as a Serializable under "cms", with its slug
     * under "parent_slug" and a fixed toolbar title.
     */
    EventsListAdapter.OnListFragmentInteractionListener listener = new EventsListAdapter.OnListFragmentInteractionListener() {
        @Override
        public void onListFragmentInteraction(EventPojo item) {
            Log.d("eventpojo", item.toString());
            Intent i = new Intent(getContext(), EventDetailActivity.class);
            Bundle b = new Bundle();
            b.putString("toolbartitle", "Event Details");
            b.putSerializable("cms", item);
            b.putString("parent_slug", item.getSlug());
            i.putExtras(b);
            startActivity(i);
        }
    };

    private void onScrollList() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


            }
        });
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the observer on detach stops a reply that is still pending from reaching a
        // fragment that has no context.
        ObservingService.sharedManager(getContext()).removeObserver("kNotificationGetEvents", _mObserver);
    }

    /*region METHOD OF INTERFACE Observer*/
    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(getContext());
        // ObservingService.getKey is static, so the key is read from the service rather than from
        // o or arg; only "kNotificationGetEvents" is handled.
        if (ObservingService.getKey().equals("kNotificationGetEvents")) {
            responseGetEvents(arg);

        }
    }

    /**
     * The same reference is passed to addObserver and removeObserver, so removal matches the
     * registration.
     */
    private Observer _mObserver = this;
    private boolean loading = true;
    /*endregion*/
}
