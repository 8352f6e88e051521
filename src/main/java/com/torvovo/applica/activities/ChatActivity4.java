/*
 * Runs a chat with one consultant, whose id, name and avatar come from intent extras, in a
 * RecyclerView whose backing list keeps the newest message at index 0. A first GET loads the
 * conversation, and its success binds ChatPollingService. The service's startPolling callback then
 * asks for messages newer than firstMessageId, while scrolling up asks for older pages keyed by
 * lastMessageId. Requests go out through NetworkController, and replies come back through the
 * Observer update method, which dispatches on the notification name that ObservingService reports.
 * Sent texts and files appear at once with a temporary id and are replaced by the server's copy
 * when the send reply carries the same tempId. Network-state notifications lock the input box and
 * hold a draft until connectivity returns.
 */
package com.torvovo.applica.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iceteck.silicompressorr.SiliCompressor;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.ChatAdapter;
import com.torvovo.applica.broadcastReceivers.ConnectionChangeReceiver;
import com.torvovo.applica.models.ChatMessage;
import com.torvovo.applica.models.Country;
import com.torvovo.applica.models.User;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.services.ChatPollingService;
import com.torvovo.applica.utils.FilePath;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.Utilities;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as Observer for network replies and connectivity, as the polling service's callback target
 * and as the adapter's item-click listener. The constructor stores this same instance in
 * _mObserver, so every addObserver and removeObserver call uses one reference.
 */
public class ChatActivity4 extends BaseActivity implements View.OnClickListener, Observer, ChatPollingService.ServiceCallbacks, ChatAdapter.OnListItemListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on these together
     * with the two picker codes 233 and 234.
     */
    private static final int REQUEST_CAMERA = 16;
    private static final int SELECT_FILE = 15;
    public ChatAdapter mChatConversationAdapter;
    RecyclerView recyclerView;
    private User user;
    private Button btnSend;
    private EditText etMessage;
    private Observer _mObserver;
    /**
     * Index 0 holds the newest message. Older pages are appended at the end, and new, polled or
     * sent messages are inserted at 0. The adapter is built over this list, and each change made
     * here is followed by a notify call on it.
     */
    private List<ChatMessage> mChatMessageList;
    private TextView tvEmptyListMsg;
    private LinearLayoutManager mLinearLayoutManager;
    private String mAccessToken;
    private ConnectionChangeReceiver connectionChangeReceiver;
    /**
     * mTimer and mPollingTimerTask belong to startTimer and stopTimer. isPolling becomes true
     * after the first successful load or in startTimer. It decides both how conversation replies
     * are merged and whether onStart rebinds the service.
     */
    private Timer mTimer;
    private PollingTimerTask mPollingTimerTask;
    private boolean isPolling;
    /**
     * Server id of the last list element, the oldest loaded message, sent as the cursor for the
     * next older page.
     */
    private String lastMessageId;
    /**
     * Server id of the first list entry that has one, which is the newest confirmed message.
     * Locally inserted messages without an id are skipped.
     */
    private String firstMessageId;
    /**
     * Attachment description set in onActivityResult and read by sendMultipartMessage, which runs
     * right after in the same call.
     */
    private String fileName;
    private String fileType;
    private String filePath;
    /**
     * Rows of slack before the top of the loaded history at which the scroll listener asks for an
     * older page.
     */
    private int visibleThreshold;
    /**
     * True from an older-page request until its reply, so further scrolling does not send the same
     * request again meanwhile.
     */
    private boolean loading;
    private ImageView ivAttachment;
    /**
     * Millisecond timestamp of the last locally created message, used as its tempId.
     */
    private long localMessageId;
    private Uri mCameraImageCaptureUri;
    private String userChoosenTask;
    /**
     * Target file of a camera capture, saved across recreation. sendChatMessage also reuses it for
     * the file being uploaded and clears it after the upload call.
     */
    private File mFile;
    private String consultantId;
    private String consultantName;
    private String consultantAvatar;
    /**
     * The read and write flags are returned to the caller by finishActivityWithIntent. Read is set
     * after the first load succeeds, write after a text is sent. isFirstMessage marks that the
     * next text must still carry the saved user information.
     */
    private boolean isReadMessages;
    private boolean isWriteMessages;
    private boolean isFirstMessage;
    private ChatPollingService myService;
    /**
     * True between onServiceConnected and unbinding. stopPollingService only unbinds when it is
     * set.
     */
    private boolean bound;
    /**
     * Binding completes asynchronously. Once connected, the service receives this activity as its
     * callback target and can trigger startPolling.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ChatPollingService.LocalBinder binder = (ChatPollingService.LocalBinder) service;
            myService = binder.getService(); //this is the operational Service
            bound = true;
            myService.setCallbacks(ChatActivity4.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
    /**
     * Draft text held while offline, so it can be put back into the input box when connectivity
     * returns. An empty string means no draft is held.
     */
    private String lastMessage;
    private ImageView progressGif;

    public ChatActivity4() {
        mChatMessageList = new ArrayList<>();
        _mObserver = this;
        isPolling = false;
        // Until a load provides ids, polling asks for messages after "0" (before any id), so an
        // empty conversation still receives the first new messages.
        lastMessageId = "";
        firstMessageId = "0";
        fileName = "";
        fileType = "";
        filePath = "";
        visibleThreshold = 10;
        loading = false;
        consultantId = "";
        consultantName = "";
        consultantAvatar = "";
        isReadMessages = false;
        isWriteMessages = false;
        isFirstMessage = true;
        bound = false;
        lastMessage = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initialize must run first. It reads consultantId and mAccessToken, which the request URL
        // needs, and it wires the views and adapter that the reply fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setDefaultToolbar();
        showBackButton();
        initialize();
        if (savedInstanceState != null) {
            // The camera may outlive this instance; its result comes to the recreated one.
            mFile = (File) savedInstanceState.getSerializable("camera_file");
            mCameraImageCaptureUri = savedInstanceState.getParcelable("camera_uri");
        }
        getUserInformation();
        // Initial load with status 0. It shows the progress bar and fetches without a cursor, and
        // its success starts polling.
        getChatConversation(0, 0, "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept alongside mFile so the REQUEST_CAMERA result can still find the captured file after
        // the activity is recreated.
        outState.putSerializable("camera_file", mFile);
        outState.putParcelable("camera_uri", mCameraImageCaptureUri);
    }

    private void scrollToBottom() {
        // Position 0 is the newest message, drawn as the lowest row by the reversed layout.
        mLinearLayoutManager.smoothScrollToPosition(recyclerView, null, 0);
    }

    private void initialize() {
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("consultant_id")) {
                    consultantId = extras.getString("consultant_id");
                }
                if (extras.containsKey("consultant_name")) {
                    consultantName = extras.getString("consultant_name");
                }
                if (extras.containsKey("consultant_avatar")) {
                    consultantAvatar = extras.getString("consultant_avatar");
                }
            }
        }
        setToolbarTitle(consultantName);
        mAccessToken = Utilities.getInstance(this).getStringPreferences("access_token");
        connectionChangeReceiver = new ConnectionChangeReceiver();
        // Stays registered until onDestroy, so connectivity changes reach
        // responseNetworkStateChange for as long as the screen exists.
        ObservingService.sharedManager(this).addObserver("kNotificationNetworkStateChange", _mObserver);
        ivAttachment = findViewById(R.id.iv_attachment);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);
        recyclerView = findViewById(R.id.recycler_view);
        etMessage = findViewById(R.id.messageEditText);
        rlProgressBar = findViewById(R.id.rl_progressbar);
        progressGif = findViewById(R.id.progressimage);
        Glide.with(this).load(R.drawable.ring_alt_red_2).into(new DrawableImageViewTarget(progressGif));
        btnSend = findViewById(R.id.sendMessageButton);
        mChatConversationAdapter = new ChatAdapter(this, mChatMessageList, consultantAvatar, this);
        recyclerView.setAdapter(mChatConversationAdapter);
        mLinearLayoutManager = new LinearLayoutManager(this);
        // The reversed layout draws position 0 as the lowest row, matching a list that keeps the
        // newest message at index 0. A negative dy in the scroll listener then means moving toward
        // older rows.
        mLinearLayoutManager.setStackFromEnd(true);
        mLinearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setScrollContainer(true);
        recyclerView.setLayoutAnimation(null);
        // With no layout animation and no item animator, bulk inserts from polling and paging
        // appear without item animations.
        recyclerView.setItemAnimator(null);
        ivBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        ivAttachment.setOnClickListener(this);
        etMessage.setOnClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: 50 items, 12 attached children and first visible position 30 give 50 -
                // 12 = 38 <= 30 + 10 = 40, so an older page is requested. With first visible
                // position 20 the check is 38 <= 30, which is false, and nothing happens.
                int totalItemCount = mLinearLayoutManager.getItemCount();
                // The result is discarded; only the total count, the child count and the first
                // visible position feed the check.
                mLinearLayoutManager.findLastVisibleItemPosition();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                if (dy < 0) {
                    // Load older messages when nearing the end of the list
                    if (!loading && (totalItemCount - recyclerView.getChildCount()) <= (firstVisibleItem + visibleThreshold)) {
                        getOldChatConversation(0, 0, "");
                    }
                }
            }
        });

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The view's bottom edge moved up, as when the soft keyboard opens. Scrolling back
                // to position 0 keeps the newest message in sight.
                if (bottom < oldBottom) {
                    scrollToBottom();
                }
            }
        });

        // Opening the chat clears pending notifications and resets the badge count.
        Utilities.getInstance(getApplicationContext()).clearAllPendingNotifications();
        Utilities.getInstance(getApplicationContext()).setBadgeToZero();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinding happens before super.onDestroy while the connection is still valid. The
        // receiver registered in onStart and the observers are released here.
        stopPollingService();
        unregisterReceiver(connectionChangeReceiver);
        ObservingService.sharedManager(this).removeObserver("kNotificationNetworkStateChange", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationGetChatConversation", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationGetOldChatConversation", _mObserver);
        ObservingService.sharedManager(this).removeObserver("kNotificationSendChatMessage", _mObserver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // The connectivity receiver is registered before super.onStart. The service is rebound
        // here only once a first load has set isPolling; the very first bind comes from
        // responseGetChatConversation.
        registerInternetCheckReceiver();
        if (isPolling) {
            startPollingService();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels the timer if one exists. isPolling is left as it was.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Replaces any running timer with a new one. Fixed-rate scheduling runs the task at once and
     * then every 5000 ms, for example at 0 s, 5 s and 10 s, on the Timer's own thread rather than
     * the main thread.
     */
    public void startTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mPollingTimerTask = new PollingTimerTask();
        mTimer.scheduleAtFixedRate(mPollingTimerTask, 0, 5000);
        isPolling = true;
    }

    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectionChangeReceiver, intentFilter);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The bound flag and the callbacks
     * are set later in onServiceConnected, not here.
     */
    public void startPollingService() {
        Log.e("ChatActivity4", "start Service");
        Intent intent = new Intent(this, ChatPollingService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clearing the callbacks before unbinding stops the service from calling startPolling on this
     * activity afterwards.
     */
    public void stopPollingService() {
        Log.e("ChatActivity4", "stop Service");
        if (bound) {
            myService.setCallbacks(null); // unregister
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Each run sends the polling request for messages newer than firstMessageId, the same request
     * the service callback makes.
     */
    private class PollingTimerTask extends TimerTask {
        @Override
        public void run() {
            getChatConversation(0, 1, "");
        }
    }

    /**
     * Only status is read. Status 0 makes the full initial load with the progress bar and no
     * cursor; any other value makes the polling request. pageNo and the lastMessageId parameter
     * are not used, because the polling cursor is the field firstMessageId.
     */
    private void getChatConversation(int pageNo, int status, String lastMessageId) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                if (status == 0) {
                    showProgressBar();
                    ObservingService.sharedManager(this).addObserver("kNotificationGetChatConversation", _mObserver);
                    String url = "https://api.consultchat.example/api/" + "mobile/chat/connection/message?access_token=%1$s&connectionId=%2$s";
                    String requestUrl = String.format(url, mAccessToken, consultantId);
                    NetworkController.getInstance(this).getCallToServer(requestUrl, "kNotificationGetChatConversation");
                } else {
                    // Polling (status != 0) asks for messages newer than the newest confirmed id,
                    // "0" until a load yields one. The literal "null" is excluded as well as empty.
                    if (firstMessageId != null && !firstMessageId.equals("null") && !firstMessageId.equals("")) {
                        ObservingService.sharedManager(this).addObserver("kNotificationGetChatConversation", _mObserver);
                        String url = "https://api.consultchat.example/api/" + "mobile/chat/connection/message?access_token=%1$s&connectionId=%2$s&lastMessageId=%3$s";
                        String requestUrl = String.format(url, mAccessToken, consultantId, firstMessageId);
                        NetworkController.getInstance(this).getCallToServer(requestUrl, "kNotificationGetChatConversation");
                    }
                }
            } else {
                // When offline, a short toast is shown and no request is made, for initial loads
                // and polls alike.
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both parameters are ignored, and the cursor is the field lastMessageId, the oldest loaded
     * id. When offline nothing is sent, and loading stays false.
     */
    private void getOldChatConversation(int pageNo, int status, String lastMessageId) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                // Set before the request so the scroll listener stops asking until
                // responseGetOldChatConversation clears it.
                loading = true;
                ObservingService.sharedManager(this).addObserver("kNotificationGetOldChatConversation", _mObserver);
                String url = "https://api.consultchat.example/api/" + "mobile/chat/connection/message/old?access_token=%1$s&connectionId=%2$s&lastMessageId=%3$s";
                String requestUrl = String.format(url, mAccessToken, consultantId, this.lastMessageId);
                NetworkController.getInstance(this).getCallToServer(requestUrl, "kNotificationGetOldChatConversation");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one message. Text goes as a JSON POST, and a "file" message goes as a multipart POST
     * with the file under "attachment". The tempId lets responseSendChatMessage find the
     * placeholder row. The observer is registered before either request goes out.
     */
    public void sendChatMessage(ChatMessage message) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("access_token", mAccessToken);
            params.put("receiverId", consultantId);
            params.put("receiverType", "consultant");
            params.put("message", message.getContent());
            params.put("contentType", message.getContentType());
            params.put("tempId", message.getTempId());
            // lastMessageId is always sent empty from this method.
            params.put("lastMessageId", "");

            ObservingService.sharedManager(this).addObserver("kNotificationSendChatMessage", _mObserver);

            if (message.getContentType() != null && message.getContentType().equals("file")) {
                // For file messages the content is a local filesystem path, set by
                // sendMultipartMessage.
                mFile = new File(message.getContent());
                Log.e("File Path", message.getContent());
                // With a null file type nothing is uploaded. A type containing "image" is
                // compressed first, and any other type is uploaded as it is.
                if (message.getFileType() == null) {
                } else if (message.getFileType().contains("image")) {
                    try {
                        // Compressed copies go under Aplica/Cache in the external cache directory.
                        // A file there with the same name as the source is deleted first.
                        String filepath = this.getExternalCacheDir().getAbsolutePath();

                        File dir = new File(filepath + "/Aplica/Cache");
                        dir.mkdirs();

                        String specificFile = mFile.getName();

                        File file = new File(dir, specificFile);
                        if (file.exists()) {
                            file.delete();
                        }

                        // compress returns the path of the compressed image, and that file
                        // replaces mFile as the upload.
                        String partFileName = SiliCompressor.with(getApplicationContext()).compress(mFile.getAbsolutePath(), new File(file.getParent()), false);
                        mFile = new File(partFileName);

                        NetworkController.getInstance(getApplicationContext()).PerformMultiPartPostRequest(params, "attachment", mFile, "https://api.consultchat.example/api/chat/message/send", "kNotificationSendChatMessage");
                        mFile = null;
                    } catch (Exception e) {
                        // Compression and upload errors in this branch are reported with a toast,
                        // and the placeholder row stays in the list.
                        Toast.makeText(this, "During compression" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    NetworkController.getInstance(getApplicationContext()).PerformMultiPartPostRequest(params, "attachment", mFile, "https://api.consultchat.example/api/chat/message/send", "kNotificationSendChatMessage");
                    mFile = null;
                }
            } else {
                // Text messages send the same parameter map as a JSON body.
                NetworkController.getInstance(this).postCallToServer("https://api.consultchat.example/api/chat/message/send", new JSONObject(params), "kNotificationSendChatMessage");
                Log.e("notfile", "Not a file message");
            }
        } catch (Exception e) {
            // Any other failure shows a toast, and the placeholder row stays in the list.
            Toast.makeText(this, "main block", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {
        // Tapping the input box jumps to the newest message.
        if (v == etMessage) {
            recyclerView.scrollToPosition(0);
        }
        if (v == btnSend) {
            // The box is disabled while offline, so both sending and attaching are blocked then.
            if (etMessage.isEnabled()) {
                sendTextMessage();
            }
        } else if (v == ivBack) {
            finishActivityWithIntent();
        } else if (v == ivAttachment) {
            // Without the storage permission, only the permission request is made, with code 123.
            // The chooser opens on a later tap once the permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            } else {
                if (etMessage.isEnabled()) {
                    selectImage();
                }
            }
        }
    }

    private void finishActivityWithIntent() {
        // Returns the read and write flags and the consultant id to the caller. The back button
        // and the toolbar back icon both end here.
        Intent returnIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putBoolean("is_read_messages", isReadMessages);
        extras.putBoolean("is_write_messages", isWriteMessages);
        extras.putString("consultant_id", consultantId);
        returnIntent.putExtras(extras);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishActivityWithIntent();
    }

    /**
     * Builds the "user_information" preference JSON from the stored profile. It starts from any
     * earlier saved copy, so keys not written here survive. Only JSONException is caught.
     */
    private void getUserInformation() {
        try {
            String userData = Utilities.getInstance(this).getStringPreferences("userProfileJson");
            if (!userData.equals("")) {
                Gson gson = new Gson();
                Type type = new TypeToken<User>() {
                }.getType();
                user = gson.fromJson(userData, type);
                String userInfo = Utilities.getInstance(this).getStringPreferences("user_information");
                JSONObject userJson = new JSONObject();
                if (!userInfo.equals("")) {
                    userJson = new JSONObject(userInfo);
                }

                // A missing first name, last name, phone or email becomes "Not Provided". City is
                // written only when present.
                if (user.getFirstName() == null) {
                    userJson.put("first_name", "Not Provided");
                } else {
                    userJson.put("first_name", user.getFirstName());
                }
                if (user.getLastName() == null) {
                    userJson.put("last_name", "Not Provided");
                } else {
                    userJson.put("last_name", user.getLastName());
                }
                if (user.getPhone() == null) {
                    userJson.put("phone", "Not Provided");
                } else {
                    userJson.put("phone", user.getPhone());
                }

                if (user.getEmail() == null) {
                    userJson.put("email", "Not Provided");
                } else {
                    userJson.put("email", user.getEmail());
                }

                if (user.getResident_city() != null) {
                    userJson.put("city", user.getResident_city());
                }

                List<Country> selectedCountryList = Utilities.getInstance(this).getListPreferences("selected_countries_filters", Country.class);
                if (selectedCountryList != null) {
                    // Only the first selected country's name is stored.
                    userJson.put("filtered_country", selectedCountryList.get(0).getName());
                }

                // org.json removes a key when it is given null, so a null interest drops any
                // earlier stored value.
                userJson.put("intreast", user.getInterest());
                Utilities.getInstance(this).saveStringPreferences("user_information", userJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Input that is blank after trimming is ignored. Otherwise the row is inserted at index 0,
     * marked "self", before the request goes out, so it shows at once.
     */
    private void sendTextMessage() {
        String message = etMessage.getEditableText().toString().trim();

        if (!TextUtils.isEmpty(message)) {
            if (isFirstMessage) {
                String userInformation = Utilities.getInstance(this).getStringPreferences("user_information");
                // The first text of this activity instance carries the saved user information
                // after a "###" separator, so "Hi" becomes "Hi###{...}". Later texts go as typed.
                message = message + "###" + userInformation;
            }
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setContent(message);
            // The tempId is the current time in milliseconds as a string, and the send reply is
            // matched back to this row by it.
            localMessageId = System.currentTimeMillis();
            chatMessage.setTempId(String.valueOf(localMessageId));
            chatMessage.setDirection("self");
            chatMessage.setContentType("message");
            chatMessage.setConnectionId(consultantId);
            mChatMessageList.add(0, chatMessage);
            mChatConversationAdapter.notifyItemInserted(0);
            recyclerView.scrollToPosition(0);
            handleEmptyList();
            etMessage.setText("");
            // Cleared as soon as the first text is handed to sendChatMessage.
            isFirstMessage = false;
            isWriteMessages = true;
            sendChatMessage(chatMessage);
        }
    }

    /**
     * Sends the attachment described by filePath, fileName and fileType, which onActivityResult
     * sets just before. The content holds the local path, which sendChatMessage opens as a File.
     */
    private void sendMultipartMessage() {
        ChatMessage chatMessage = new ChatMessage();
        localMessageId = System.currentTimeMillis();
        chatMessage.setTempId(String.valueOf(localMessageId));
        chatMessage.setDirection("self");
        chatMessage.setContentType("file");
        chatMessage.setContent(filePath);
        chatMessage.setFileName(fileName);
        chatMessage.setFileType(fileType);
        chatMessage.setConnectionId(consultantId);
        mChatMessageList.add(0, chatMessage);
        mChatConversationAdapter.notifyItemInserted(0);
        handleEmptyList();
        recyclerView.scrollToPosition(0);
        etMessage.setText("");
        sendChatMessage(chatMessage);
    }

    private void selectImage() {
        // Each choice is matched by its label, and userChoosenTask records that label. "Cancel"
        // only dismisses the dialog.
        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Choose document", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select File");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    userChoosenTask = "Take Photo";
                    cameraIntent();
                } else if (items[item].equals("Choose from Gallery")) {
                    userChoosenTask = "Choose from Gallery";
                    pickImagesFromGallery();
                } else if (items[item].equals("Choose document")) {
                    userChoosenTask = "Choose document";
                    pickDocsFromInternalStorage();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void pickImagesFromGallery() {
        // Picks one photo, with no camera entry in the picker. The result returns to
        // onActivityResult under the photo picker case.
        FilePickerBuilder.getInstance()
                .setMaxCount(1)
                .enableCameraSupport(false)
                .setActivityTheme(R.style.LibAppTheme)
                .pickPhoto(ChatActivity4.this);
    }

    private void pickDocsFromInternalStorage() {
        // Picks one document, whose result arrives under the document picker case.
        FilePickerBuilder.getInstance()
                .setMaxCount(1)
                .enableCameraSupport(false)
                .setActivityTheme(R.style.LibAppTheme)
                .pickFile(ChatActivity4.this);
    }

    private void cameraIntent() {
        // Dexter asks for the camera permission. On a rationale request it continues the request,
        // and a denial shows a toast.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                        // createFile sets mFile before any URI is made from it.
                        createFile();
                        Intent cameraIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mCameraImageCaptureUri = FileProvider.getUriForFile(ChatActivity4.this, "com.torvovo.applica.provider", mFile);
                            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageCaptureUri);
                            startActivityForResult(cameraIntent, REQUEST_CAMERA);
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mCameraImageCaptureUri = Uri.fromFile(mFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageCaptureUri);
                            startActivityForResult(cameraIntent, REQUEST_CAMERA);
                        } else {
                            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mCameraImageCaptureUri = Uri.fromFile(mFile);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageCaptureUri);
                            startActivityForResult(cameraIntent, REQUEST_CAMERA);
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getApplicationContext(), "Camera permission" +
                                "is required to take photo", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    /**
     * Sets mFile to Image-<0..9999>.jpg in an Aplica/Chat folder of external storage, for example
     * Image-4821.jpg. A file already there under that name is deleted, so the camera writes a
     * fresh file.
     */
    private void createFile() {
        String path = Environment.getExternalStorageDirectory().toString();

        File dir = new File(path + "/Aplica/Chat");
        dir.mkdirs();

        String specificFile = "Image-" + new Random().nextInt(10000) + ".jpg";
        mFile = new File(dir, specificFile);
        if (mFile.exists()) {
            mFile.delete();
        }
    }

    private void galleryIntent() {
        // Offers a chooser for the listed MIME types. When some app answers the PICK_DATA action,
        // it leads and the generic GET_CONTENT intent is added as an extra choice; otherwise only
        // GET_CONTENT is offered. Results arrive under SELECT_FILE.
        Intent intent = new Intent();
        intent.setType("*/*");
        String[] mimetypes = {"application/pdf", "image*//*", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent filesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        filesIntent.putExtra("CONTENT_TYPE", mimetypes);
        filesIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Intent chooserIntent;
        if (getPackageManager().resolveActivity(filesIntent, 0) != null) {
            chooserIntent = Intent.createChooser(filesIntent, "Select File");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        } else {
            chooserIntent = Intent.createChooser(intent, "Select File");
        }
        startActivityForResult(chooserIntent, SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                data.getExtras();
            }
            switch (requestCode) {
                // photo picker
                case 233:
                    // Only the first selected photo is sent. FilePath.getPath turns its URI into a
                    // filesystem path, and a null path stops the send.
                    if (resultCode == RESULT_OK && data.getStringArrayListExtra("SELECTED_PHOTOS").size() != 0) {
                        List<Uri> fileUriList = new ArrayList<Uri>();
                        fileUriList.addAll(data.getParcelableArrayListExtra("SELECTED_PHOTOS"));
                        filePath = FilePath.getPath(this, fileUriList.get(0));
                        if (filePath != null) {
                            // The name is the part after the last slash, and photo names are also
                            // lowercased, so ".../IMG_01.JPG" gives "img_01.jpg". The other cases
                            // keep the original case.
                            fileName = filePath.substring(filePath.lastIndexOf("/") + 1).toLowerCase();
                            fileType = Utilities.getInstance(this).getFileTypeFromExtension(filePath);
                            sendMultipartMessage();
                        }
                    }
                    break;
                // document picker
                case 234:
                    if (resultCode == RESULT_OK && data.getStringArrayListExtra("SELECTED_DOCS").size() != 0) {
                        List<Uri> fileUriList = new ArrayList<Uri>();
                        fileUriList.addAll(data.getParcelableArrayListExtra("SELECTED_DOCS"));
                        filePath = FilePath.getPath(this, fileUriList.get(0));
                        if (filePath != null) {
                            // Documents larger than MAX_FILE_SIZE are refused with a toast. A
                            // document whose type comes out as "txt" is refused as well.
                            if (Utilities.getInstance(this).getFileSize(filePath) <= MAX_FILE_SIZE) {
                                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                                fileType = Utilities.getInstance(this).getFileTypeFromExtension(filePath);
                                if (fileType.equals("txt")) {
                                    Toast.makeText(this, "Currently text files aren't supported", Toast.LENGTH_SHORT).show();
                                } else {
                                    sendMultipartMessage();
                                }
                            } else {
                                Toast.makeText(this, "File size must be less than 16MB", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case REQUEST_CAMERA:
                    // mFile here is the file created in cameraIntent, or the one restored in
                    // onCreate after recreation.
                    Log.d("Gallery Image URI ", mCameraImageCaptureUri.toString());
                    filePath = mFile.getAbsolutePath();
                    if (filePath != null) {
                        fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        fileType = Utilities.getInstance(this).getFileTypeFromExtension(filePath);
                        sendMultipartMessage();
                    }
                    break;
                case SELECT_FILE:
                    // SELECT_FILE reads the single URI from data.getData().
                    filePath = FilePath.getPath(this, data.getData());
                    if (filePath != null) {
                        fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        fileType = Utilities.getInstance(this).getFileTypeFromExtension(filePath);
                        sendMultipartMessage();
                    }
                    break;
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        ObservingService.sharedManager(this);
        String notificationName = ObservingService.getKey();

        if (notificationName.equals("kNotificationGetChatConversation")) {
            responseGetChatConversation(arg);
        } else if (notificationName.equals("kNotificationGetOldChatConversation")) {
            responseGetOldChatConversation(arg);
        } else if (notificationName.equals("kNotificationSendChatMessage")) {
            responseSendChatMessage(arg);
        } else if (notificationName.equals("kNotificationNetworkStateChange")) {
            responseNetworkStateChange(arg);
        }
    }

    private void responseNetworkStateChange(Object arg) {
        try {
            // arg is the new connectivity state. Going offline saves the draft and shows
            // placeholder text in the disabled box. Coming back online re-enables the box and
            // restores the draft.
            boolean status = (boolean) arg;
            if (status) {
                etMessage.setEnabled(true);
                if (!lastMessage.equals("")) {
                    etMessage.setText(lastMessage);
                }
                lastMessage = "";
            } else {
                // The draft is saved only when none is held, so a second offline event does not
                // overwrite it with the placeholder text.
                if (lastMessage.equals("")) {
                    lastMessage = etMessage.getText().toString();
                }
                etMessage.setEnabled(false);
                etMessage.setText("Internet Not Available");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void responseSendChatMessage(Object arg) {
        // The send observer is removed on every reply, successful or not.
        ObservingService.sharedManager(this).removeObserver("kNotificationSendChatMessage", _mObserver);
        if (arg != null) {
            try {
                JSONObject result = (JSONObject) arg;
                // responseCode arrives as a string and is parsed. A non-numeric value, or a reply
                // that is not a JSONObject, throws and is caught below.
                int responseCode = Integer.parseInt(result.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONObject data = result.getJSONObject("response");
                    Gson gson = new Gson();
                    Type type = new TypeToken<ChatMessage>() {
                    }.getType();
                    ChatMessage chatMessage = gson.fromJson(data.toString(), type);
                    // The server copy replaces the placeholder whose tempId matches, and rows
                    // without a tempId are skipped. With no match, the list is unchanged.
                    for (int index = 0; index < mChatMessageList.size(); index++) {
                        if (!TextUtils.isEmpty(mChatMessageList.get(index).getTempId())) {
                            if (mChatMessageList.get(index).getTempId().equals(chatMessage.getTempId())) {
                                mChatMessageList.set(index, chatMessage);
                                mChatConversationAdapter.notifyItemChanged(index);
                                break;
                            }
                        }
                    }
                    // Recomputing the ids lets the sent message, which now has a server id, become
                    // the polling cursor when it is the newest confirmed row.
                    setFirstAndLastIds();
                } else {
                    Toast.makeText(this, result.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void responseGetChatConversation(Object arg) {
        if (arg != null) {
            try {
                JSONObject result = (JSONObject) arg;
                int responseCode = Integer.parseInt(result.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONArray data = result.getJSONArray("response");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ChatMessage>>() {
                    }.getType();
                    List<ChatMessage> chatConversationList = gson.fromJson(data.toString(), type);
                    // Reversing puts the last element of the server's array at index 0, the newest
                    // slot.
                    Collections.reverse(chatConversationList);
                    // On the first successful load, the list is filled, the chat is marked read
                    // and the service is bound to start polling. Later replies come from polling
                    // and are prepended instead.
                    if (!isPolling) {
                        mChatMessageList.addAll(chatConversationList);
                        mChatConversationAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                        isReadMessages = true;
                        isPolling = true;
                        startPollingService();
                    } else {
                        // firstVisiblePosition is 0 only when the newest row is visible. The view then
                        // follows incoming messages. A user reading further up keeps their place.
                        // For example, 3 new items while position 0 is visible are inserted at
                        // 0..2 and the view jumps to 0.
                        final int itemCount = chatConversationList.size();
                        int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                        mChatMessageList.addAll(0, chatConversationList);
                        mChatConversationAdapter.notifyItemRangeInserted(0, itemCount);
                        if (firstVisiblePosition == 0) {
                            recyclerView.scrollToPosition(0);
                        }
                    }
                    // The loading flag and the progress bar are reset only after the ids are
                    // updated. If setFirstAndLastIds throws, the catch below still hides the
                    // progress bar.
                    handleEmptyList();
                    setFirstAndLastIds();
                    loading = false;
                    hideProgressBar();
                } else {
                    handleEmptyList();
                    Toast.makeText(this, result.getString("response"), Toast.LENGTH_SHORT).show();
                    hideProgressBar();
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideProgressBar();
            }
        } else {
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
            hideProgressBar();
        }
    }

    private void setFirstAndLastIds() {
        // lastMessageId takes the last element's id, the oldest. firstMessageId takes the first
        // non-empty id from index 0. For example, a list of [local row with no id, 42, 41, 30]
        // gives firstMessageId 42 and lastMessageId 30. With an empty list the first get throws,
        // and every caller runs this inside a try block.
        lastMessageId = mChatMessageList.get(mChatMessageList.size() - 1).getId();
        for (int index = 0; index < mChatMessageList.size(); index++) {
            if (!TextUtils.isEmpty(mChatMessageList.get(index).getId())) {
                firstMessageId = mChatMessageList.get(index).getId();
                break;
            }
        }
    }

    private void responseGetOldChatConversation(Object arg) {
        ObservingService.sharedManager(this).removeObserver("kNotificationGetOldChatConversation", _mObserver);
        // Any reply, failed ones too, lets the scroll listener request an older page again. An
        // empty page leaves the ids unchanged, so the next request asks for the same cursor.
        loading = false;
        if (arg != null) {
            try {
                JSONObject result = (JSONObject) arg;
                int responseCode = Integer.parseInt(result.getString("responseCode"));
                if (responseCode == kIntegerSuccessCode) {
                    JSONArray data = result.getJSONArray("response");
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ChatMessage>>() {
                    }.getType();
                    List<ChatMessage> chatConversationList = gson.fromJson(data.toString(), type);
                    // An empty page leaves the list unchanged.
                    if (chatConversationList.size() > 0) {
                        Collections.reverse(chatConversationList);
                        // The page is reversed and appended after the current last row, so older
                        // messages sit at higher positions. For example, 20 rows plus 10 older
                        // ones notify the insertion of positions 20 to 29.
                        final int prevLength = mChatMessageList.size();
                        mChatMessageList.addAll(chatConversationList);
                        mChatConversationAdapter.notifyItemRangeInserted(prevLength, chatConversationList.size());
                        Log.e("ChatActivity4", String.valueOf(mChatMessageList.size()));
                        Log.e("ChatActivity4:f", String.valueOf(firstMessageId));
                        Log.e("ChatActivity4:l", String.valueOf(lastMessageId));
                        setFirstAndLastIds();
                    }
                    handleEmptyList();
                } else {
                    handleEmptyList();
                    Toast.makeText(this, result.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleEmptyList() {
        // Shows the empty-list message only when no rows are held.
        if (mChatMessageList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

    @Override
    public void startPolling() {
        getChatConversation(0, 1, "");
    }

    @Override
    public void onClickListItem(ChatMessage chatMessage) {
        // Only "file" messages react to a click, and their content is opened as a URL by whatever
        // app handles ACTION_VIEW.
        if (chatMessage.getContentType().equals("file")) {
            if (!TextUtils.isEmpty(chatMessage.getContent())) {
                if (!chatMessage.getContent().startsWith("http")) {
                    viewWebsite("http://" + chatMessage.getContent());
                } else {
                    viewWebsite(chatMessage.getContent());
                }
            }
        }
    }

    private void viewWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onLongClickListItem(ChatMessage chatMessage) {
    }

    private void showDialogBox(final ChatMessage chatMessage) {
        // Non-cancelable dialog that resends the given message under its existing tempId, or
        // removes the row whose tempId matches it.
        final CharSequence[] items = {"Resend Message", "Delete Message", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Resend Message")) {
                    sendChatMessage(chatMessage);
                    dialog.dismiss();
                } else if (items[item].equals("Delete Message")) {
                    for (int index = 0; index < mChatMessageList.size(); index++) {
                        if (!TextUtils.isEmpty(mChatMessageList.get(index).getTempId())) {
                            if (mChatMessageList.get(index).getTempId().equals(chatMessage.getTempId())) {
                                mChatMessageList.remove(index);
                                mChatConversationAdapter.notifyItemRemoved(index);
                                break;
                            }
                        }
                    }
                    dialog.dismiss();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
}
