/*
 * Shows one chat conversation with a consultant, keeps it current and sends text and file
 * messages. Each request goes out through NetworkController tagged with a notification key, and
 * the reply arrives in update, which dispatches on the key ObservingService2 reports; so each
 * request adds its key before the call and its handler removes it. mChatMessageList holds messages
 * newest first at index 0, drawn by a reversed, stack-from-end layout so the newest sits at the
 * bottom. After the first successful load the activity binds ChatPollingService, which can call
 * startPolling to fetch messages newer than firstMessageId; scrolling toward older messages
 * fetches pages before lastMessageId. Outgoing messages appear at once with a time-based tempId
 * and are swapped for the server's copy when the send reply carries that tempId.
 */
package com.torvovo.applica.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvovo.applica.R;
import com.torvovo.applica.adapters.ChatAdapter;
import com.torvovo.applica.broadcastReceivers.ConnectionChangeReceiver;
import com.torvovo.applica.models.ChatMessage;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.services.ChatPollingService;
import com.torvovo.applica.utils.FilePath;
import com.torvovo.applica.utils.ObservingService2;
import com.torvovo.applica.utils.Utilities;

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
import org.json.JSONObject;

/**
 * The one instance serves as click handler, observer of network replies, polling service callback,
 * adapter item listener and text watcher for the message box.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, Observer, ChatPollingService.ServiceCallbacks, ChatAdapter.OnListItemListener, TextWatcher {

    RecyclerView recyclerView;
    private Button btnSend;
    private ImageView ivAttachment;
    private TextView tvEmptyListMsg;
    private EditText etMessage;
    public ChatAdapter mChatConversationAdapter;
    private ConnectionChangeReceiver connectionChangeReceiver;
    private FloatingActionButton fab;
    /**
     * Kept in a field so the same reference is added in onStart and removed in onDestroy.
     */
    private Observer _mObserver = this;
    /**
     * The adapter is built over this same list object, so each change here needs a matching notify
     * call on mChatConversationAdapter.
     */
    private List<ChatMessage> mChatMessageList = new ArrayList<>();
    private LinearLayoutManager mLinearLayoutManager;
    private Timer mTimer;
    private PollingTimerTask mPollingTimerTask;
    private String mAccessToken;
    /**
     * Becomes true only after the first successful conversation load; onStart rebinds the service
     * only when it is set, and the conversation handler uses it to choose between filling the list
     * and merging into it.
     */
    private boolean isPolling = false;
    /**
     * Despite the names, lastMessageId is the oldest loaded message's id, and firstMessageId is
     * the newest one's id; "0" (before any id) until a load provides one, so an empty
     * conversation still polls for new messages.
     */
    private String lastMessageId = "";
    private String firstMessageId = "0";
    /**
     * Milliseconds from System.currentTimeMillis at the last send; its string form becomes the
     * tempId that links the local placeholder to the server reply.
     */
    private long localMessageId;
    /**
     * Set from the picked or captured file in onActivityResult just before sendMultipartMessage
     * reads them.
     */
    private String fileName = "", fileType = "", filePath = "";
    /**
     * How close, counted in items, the view may come to the oldest loaded message before the
     * scroll listener asks for an older page.
     */
    private int visibleThreshold = 10;
    /**
     * True while an old-messages request is in flight, so further scrolling does not send
     * duplicates.
     */
    private boolean loading = false;
    /**
     * Request codes that onActivityResult uses to tell a picker result from a camera result.
     */
    private final static int SELECT_FILE = 15;
    private final static int REQUEST_CAMERA = 16;
    /**
     * Filled from intent extras in initialize, empty when absent; consultantId goes into every
     * request as the connection id and into sends as receiverId.
     */
    private String consultantId = "", consultantName = "", consultantAvatar = "";
    /**
     * Returned to the caller as is_read_messages; set once the first page has loaded.
     */
    private boolean isReadMessages = false;
    /**
     * True from onServiceConnected until unbinding; stopPollingService unbinds only when it is
     * set.
     */
    private boolean bound = false;
    private ChatPollingService myService;
    private File mFile;
    /**
     * Holds the camera's content Uri or the Uri returned by the picker; saved in
     * onSaveInstanceState so a camera result can still find its file after recreation.
     */
    private Uri mImageCaptureUri;
    private String userChoosenTask;

    /**
     * Binding completes asynchronously, so the activity registers itself as the service's callback
     * target only here; stopPollingService clears that registration before unbinding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ChatPollingService.LocalBinder binder = (ChatPollingService.LocalBinder) service;
            myService = binder.getService();
            bound = true;
            myService.setCallbacks(ChatActivity.this); // register
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
    /**
     * Last text typed into the message box, other than the offline notice; put back into the box
     * when the connection returns.
     */
    private String lastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setDefaultToolbar();
        showBackButton();
        // initialize must come first, since it reads the consultant id and access token that the
        // first request's URL needs.
        initialize();
        if (savedInstanceState != null) {
            // The camera may outlive this instance; its result comes to the recreated one.
            mImageCaptureUri = savedInstanceState.getParcelable("capture_uri");
        }
        // Type 0 is the initial full load, with a progress bar and no message-id cursor.
        getChatConversation(0, 0, "");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capture_uri", mImageCaptureUri);
    }

    /**
     * Reads the consultant extras, each left empty when missing, then finds the views and wires
     * the adapter, layout, scroll listener and click handlers.
     */
    private void initialize() {
        if (null != getIntent() && null != getIntent().getExtras()) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("consultant_id")) {
                    consultantId = bundle.getString("consultant_id");
                }
                if (bundle.containsKey("consultant_name")) {
                    consultantName = bundle.getString("consultant_name");
                }
                if (bundle.containsKey("consultant_avatar")) {
                    consultantAvatar = bundle.getString("consultant_avatar");
                }
            }
        }

        setToolbarTitle(consultantName);
        // The stored access token is sent with every request this activity makes.
        mAccessToken = Utilities.getInstance(this).getStringPreferences("access_token");
        connectionChangeReceiver = new ConnectionChangeReceiver();
        fab = findViewById(R.id.fab);
        // Starts hidden; its click scrolls back to the newest message and hides it again.
        fab.hide();
        ivAttachment = findViewById(R.id.iv_attachment);
        tvEmptyListMsg = findViewById(R.id.tv_empty_list_msg);
        recyclerView = findViewById(R.id.recycler_view);
        etMessage = findViewById(R.id.messageEditText);
        rlProgressBar = findViewById(R.id.rl_progressbar);
        btnSend = findViewById(R.id.sendMessageButton);
        // The adapter shares mChatMessageList and gets the activity as its item listener, so taps
        // reach onClickListItem.
        mChatConversationAdapter = new ChatAdapter(this, mChatMessageList, consultantAvatar, this);
        recyclerView.setAdapter(mChatConversationAdapter);
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts position 0, the newest message, at the bottom; stacking from the end
        // keeps a short conversation against the bottom edge as well.
        mLinearLayoutManager.setStackFromEnd(true);
        mLinearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setScrollContainer(true);
        recyclerView.setLayoutAnimation(null);
        recyclerView.setItemAnimator(null);
        ivBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        fab.setOnClickListener(this);
        ivAttachment.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With 40 items, 8 children attached and position 25 as first visible, 40 - 8 = 32
                // is at most 25 + 10 = 35, so an older page is requested.
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mLinearLayoutManager.getItemCount();
                int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                mLinearLayoutManager.findLastVisibleItemPosition();

                // In the reversed layout a negative dy scrolls toward higher positions, which hold
                // older messages. The loading flag blocks a second request until the first one's
                // response clears it.
                if (dy < 0) {
                    if (!loading) {
                        // Near the oldest loaded messages: fetch older ones
                        if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                            getOldChatConversation(0, 0, "");
                        }
                    }
                }
            }
        });
        // onTextChanged then records the draft so it can be restored after an offline spell.
        etMessage.addTextChangedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Teardown mirrors onStart: unbind the service, unregister the connectivity receiver, then
     * drop the network-state key and the observer.
     */
    @Override
    protected void onDestroy() {
        stopPollingService();
        unregisterReceiver(connectionChangeReceiver);
        ObservingService2.sharedManager(this).removeObserverKey("kNotificationNetworkStateChange");
        ObservingService2.sharedManager(this).removeObserver(_mObserver);
        super.onDestroy();
    }

    /**
     * On the first start isPolling is false, so the service is bound later by the first successful
     * load rather than here; on later starts polling resumes at once.
     */
    @Override
    public void onStart() {
        ObservingService2.sharedManager(this).addObserver(_mObserver);
        ObservingService2.sharedManager(this).addObserverKey("kNotificationNetworkStateChange");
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
     * Cancels the timer that startTimer created, if any; a cancelled Timer cannot be reused, so
     * startTimer always builds a new one.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Replaces any running timer with one that runs PollingTimerTask immediately and then every
     * 5000 ms at a fixed rate, and marks polling as active.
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

    /**
     * Listens for Wi-Fi state and connectivity change broadcasts through ConnectionChangeReceiver;
     * registered in onStart and removed in onDestroy.
     */
    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        registerReceiver(connectionChangeReceiver, intentFilter);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection callback finishes
     * the setup.
     */
    public void startPollingService() {
        Log.e("ChatActivity4", "start Service");
        Intent intent = new Intent(this, ChatPollingService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clearing the callbacks before unbinding keeps the service from calling into this activity
     * after it has let go of it.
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
     * Type 0 fetches the recent conversation and shows the progress bar; any other type fetches
     * only messages after firstMessageId and sends nothing when that id is null, empty or the text
     * null. When offline only a toast is shown and no key is added.
     */
    private void getChatConversation(final int pageNo, int type, String message) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                if (type == 0) {
                    showProgressBar();
                    ObservingService2.sharedManager(this).addObserverKey("kNotificationGetChatConversation");
                    NetworkController.getInstance(this).getCallToServer("https://api.service.example/api/" +
                            String.format("mobile/chat/connection/message?access_token=%1$s&connectionId=%2$s",
                                    mAccessToken, consultantId), "kNotificationGetChatConversation");
                } else {
                    if (null != firstMessageId && !firstMessageId.equals("null") && !firstMessageId.equals("")) {
                        ObservingService2.sharedManager(this).addObserverKey("kNotificationGetChatConversation");
                        NetworkController.getInstance(this).getCallToServer("https://api.service.example/api/" +
                                        String.format("mobile/chat/connection/message?access_token=%1$s&connectionId=%2$s&lastMessageId=%3$s",
                                                mAccessToken, consultantId, firstMessageId),
                                "kNotificationGetChatConversation");
                    }
                }
            } else {
                Toast.makeText(this, "Please make sure your device is connected with internet.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the page before lastMessageId, the oldest loaded id. loading is set before the call
     * so the scroll listener waits; when offline nothing is sent and loading stays false.
     */
    private void getOldChatConversation(final int pageNo, int type, String message) {
        try {
            if (Utilities.getInstance(this).isNetworkConnectionAvailable()) {
                loading = true;
                ObservingService2.sharedManager(this).addObserverKey("kNotificationGetOldChatConversation");
                NetworkController.getInstance(this).getCallToServer("https://api.service.example/api/" +
                        String.format("mobile/chat/connection/message/old?access_token=%1$s&connectionId=%2$s&lastMessageId=%3$s",
                                mAccessToken, consultantId, lastMessageId), "kNotificationGetOldChatConversation");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text goes as a JSON body; a file goes as a multipart upload with the file under attachment
     * and the other fields alongside. The tempId travels with the request so the reply can be
     * matched to the local placeholder. A file whose length is 0, which includes one that does not
     * exist, only raises a toast and its placeholder stays in the list.
     */
    public void sendChatMessage(ChatMessage message) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("access_token", mAccessToken);
            map.put("receiverId", consultantId);
            map.put("receiverType", "consultant");
            map.put("message", message.getContent());
            map.put("contentType", message.getContentType());
            map.put("tempId", message.getTempId());
            map.put("lastMessageId", "");
            if (null != message.getContentType() && message.getContentType().equals("file")) {
                mFile = new File(message.getContent());
                if (mFile.length() != 0) {
                    ObservingService2.sharedManager(this).addObserverKey("kNotificationSendChatMessage");
                    NetworkController.getInstance(this).PerformMultiPartPostRequest(map, "attachment", mFile,
                            "https://api.service.example/api/chat/message/send", "kNotificationSendChatMessage");
                } else {
                    Toast.makeText(this, "File not found!", Toast.LENGTH_SHORT).show();
                }
                // Both are cleared after any file send attempt, so the next capture or pick starts
                // fresh.
                mFile = null;
                mImageCaptureUri = null;
            } else {
                ObservingService2.sharedManager(this).addObserverKey("kNotificationSendChatMessage");
                NetworkController.getInstance(this).postCallToServer(
                        "https://api.service.example/api/chat/message/send", new JSONObject(map), "kNotificationSendChatMessage");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnSend) {
            if (etMessage.isEnabled()) {
                sendTextMessage();
            }
        } else if (view == ivBack) {
            finishActivityWithIntent();
        } else if (view == ivAttachment) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            } else {
                if (etMessage.isEnabled()) {
                    selectImage();
                }
            }
        } else if (view == fab) {
            // Position 0 is the newest message.
            recyclerView.scrollToPosition(0);
            fab.hide();
        }
    }

    /**
     * Returns is_read_messages and consultant_id with RESULT_OK, so the toolbar back icon and the
     * system back key both report whether the conversation loaded.
     */
    private void finishActivityWithIntent() {
        Utilities.getInstance(this).hideKeyboard();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_read_messages", isReadMessages);
        bundle.putString("consultant_id", consultantId);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishActivityWithIntent();
    }

    /**
     * Input that is blank after trimming is ignored. The message shows at index 0 before the
     * network call, marked self with a tempId from the current time; the send reply later swaps in
     * the server copy.
     */
    private void sendTextMessage() {
        String message = etMessage.getEditableText().toString().trim();
        //get new message's text
        if (!TextUtils.isEmpty(message)) {
            ChatMessage msg = new ChatMessage();
            msg.setContent(message);
            localMessageId = System.currentTimeMillis();
            msg.setTempId(String.valueOf(localMessageId));
            msg.setDirection("self");
            msg.setContentType("message");
            msg.setConnectionId(consultantId);

            mChatMessageList.add(0, msg);
            mChatConversationAdapter.notifyItemInserted(0);
            recyclerView.scrollToPosition(0);
            handleEmptyList();
            // Clearing the box also sets lastMessage to empty through onTextChanged.
            etMessage.setText("");

            sendChatMessage(msg);
        }
    }

    /**
     * Same instant insert as text, except the content is the local file path, which
     * sendChatMessage opens as the upload file.
     */
    private void sendMultipartMessage() {
        ChatMessage msg = new ChatMessage();
        localMessageId = System.currentTimeMillis();
        msg.setTempId(String.valueOf(localMessageId));
        msg.setDirection("self");
        msg.setContentType("file");
        msg.setContent(filePath);
        msg.setFileName(fileName);
        msg.setFileType(fileType);
        msg.setConnectionId(consultantId);

        mChatMessageList.add(0, msg);
        mChatConversationAdapter.notifyItemInserted(0);
        handleEmptyList();
        recyclerView.scrollToPosition(0);
        etMessage.setText("");

        sendChatMessage(msg);
    }

    /**
     * Items are matched by their label text, so the array labels and the checks in the listener
     * must stay identical.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
     * createFile sets mImageCaptureUri before the intent reads it; an exception from it, or from a
     * device with no camera app, ends in the catch with a toast.
     */
    private void cameraIntent() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            createFile();//creating file to sd card
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Whoops - your device doesn't support capturing images!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The photo goes into Aplica/Chat under external storage with a random number from 0 to 9999
     * in its name, such as Image-42.jpg; an existing file with that name is deleted first.
     */
    private void createFile() {
        String mPath = Environment.getExternalStorageDirectory()
                .toString();
        File file = new File(mPath + "/Aplica/Chat");
        file.mkdirs();
        String fileName = "Image-" + new Random().nextInt(10000) + ".jpg";
        mFile = new File(file, fileName);//creating a new file on SD card
        if (mFile.exists())
            mFile.delete();
        // A file:// Uri may not leave the app (API 24+), so the camera gets a content Uri.
        mImageCaptureUri = FileProvider.getUriForFile(this, "com.torvovo.applica.provider", mFile);
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("*/*");

        // limit to pdf, image, word and excel files
        String[] mimeTypes = {"application/pdf", "image/*", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword",
                "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // The picked Uri comes back in onActivityResult under SELECT_FILE.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select File"),
                SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_FILE:
                    if (null != data) {
                        mImageCaptureUri = data.getData();
                        System.out.println("Gallery Image URI : "
                                +mImageCaptureUri);
                        filePath = FilePath.getPath(this,mImageCaptureUri);
                        if(filePath != null){
                            Log.e("ChatActivity", filePath);
                            // For a path ending in /Chat/Image-42.jpg the name is Image-42.jpg; a
                            // path with no slash gives index -1 + 1 = 0, so the whole path.
                            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                            fileType = Utilities.getInstance(this).getFileTypeFromExtension(filePath);
                            //sending message
                            sendMultipartMessage();
                        }
                    }
                    break;
                case REQUEST_CAMERA:
                    System.out.println("Gallery Image URI : "
                            +mImageCaptureUri);
                    filePath = FilePath.getPath(this,mImageCaptureUri);
                    if(filePath != null){
                        Log.e("ChatActivity", filePath);
                        fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        fileType = Utilities.getInstance(this).getFileTypeFromExtension(filePath);
                        //sending message
                        sendMultipartMessage();
                    }
                    break;
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void update(Observable observable, Object data) {

        if (ObservingService2.sharedManager(this).getKey().equals("kNotificationGetChatConversation")) {
            responseGetChatConversation(data);
        } else if (ObservingService2.sharedManager(this).getKey().equals("kNotificationGetOldChatConversation")) {
            responseGetOldChatConversation(data);
        } else if (ObservingService2.sharedManager(this).getKey().equals("kNotificationSendChatMessage")) {
            responseSendChatMessage(data);
        } else if (ObservingService2.sharedManager(this).getKey().equals("kNotificationNetworkStateChange")) {
            responseNetworkStateChange(data);
        }
    }

    /**
     * data is a Boolean connection flag. Offline, the box is disabled and shows a notice that
     * onTextChanged refuses to store as the draft; online, the saved draft comes back. A
     * non-Boolean value throws and is only logged.
     */
    private void responseNetworkStateChange(Object data) {
        try {
            boolean isConnected = (boolean) data;
            if (isConnected) {
                etMessage.setEnabled(true);
                etMessage.setText(lastMessage);
            } else {
                etMessage.setEnabled(false);
                etMessage.setText("Internet Not Available");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the server copy replaces the first entry whose tempId equals the reply's and the
     * id cursors are recomputed, so polling continues after it. On failure the matching entry is
     * flagged unsent and the server's text is shown. Entries with an empty tempId are skipped in
     * both searches.
     */
    private void responseSendChatMessage(Object data) {
        ObservingService2.sharedManager(this).removeObserverKey("kNotificationSendChatMessage");

        if (data != null) {
            try {
                JSONObject object = (JSONObject) data;
                // responseCode arrives as text and is parsed before comparing with
                // kIntegerSuccessCode; text that is not a number throws into the catch and nothing
                // changes.
                if (Integer.parseInt(object.getString("responseCode")) == kIntegerSuccessCode) {

                    JSONObject response = object.getJSONObject("response");
                    Gson gson = new Gson();
                    Type type = new TypeToken<ChatMessage>() {
                    }.getType();
                    ChatMessage message = gson.fromJson(response.toString(), type);
                    for (int i = 0; i < mChatMessageList.size(); i++) {
                        if (!TextUtils.isEmpty(mChatMessageList.get(i).getTempId())) {
                            if (mChatMessageList.get(i).getTempId().equals(message.getTempId())) {
                                mChatMessageList.set(i, message);
                                mChatConversationAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }

                    setFirstAndLastIds();

                } else {
                    for (int i = 0; i < mChatMessageList.size(); i++) {
                        if (!TextUtils.isEmpty(mChatMessageList.get(i).getTempId())) {
                            if (mChatMessageList.get(i).getTempId().equals(object.getString("tempId"))) {
                                mChatMessageList.get(i).setSent(false);
                                mChatConversationAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                    Toast.makeText(this, object.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The server list is reversed to newest first to match mChatMessageList. The first successful
     * reply fills the list, marks the messages read and starts polling; later replies are merged.
     * A failed reply only hides the progress and shows the server text, and isPolling stays false.
     */
    private void responseGetChatConversation(Object data) {
        ObservingService2.sharedManager(this).removeObserverKey("kNotificationGetChatConversation");
        if (data != null) {
            try {
                JSONObject object = ((JSONObject) data);
                if (Integer.parseInt(object.getString("responseCode")) == kIntegerSuccessCode) {
                    JSONArray response = object.getJSONArray("response");

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ChatMessage>>() {
                    }.getType();
                    List<ChatMessage> messageList = gson.fromJson(response.toString(), type);
                    Collections.reverse(messageList);

                    if (!isPolling) {
                        mChatMessageList.addAll(messageList);
                        mChatConversationAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                        isReadMessages = true;
                        isPolling = true;
                        startPollingService();
                    } else {
                        // During polling, each fetched message not already in the list (as decided
                        // by ChatMessage.equals) is merged in by id. The loop walks the fetched
                        // list from its end, which is its oldest entry, so newer messages land
                        // above older ones. Each message goes in before the first entry with a
                        // smaller numeric id. With list ids [12, 10, 9] and fetched id 11, the
                        // message goes in at index 1. Entries without an id are skipped as
                        // anchors. If no entry has a smaller id (as in an empty list), the message
                        // goes at the end. A non-numeric id throws and ends processing of the
                        // whole response in the catch block.
                        int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                        for (int i = messageList.size() - 1; i >= 0; i--) {
                            if (!mChatMessageList.contains(messageList.get(i))) {
                                int j = 0;
                                for (; j < mChatMessageList.size(); j++) {
                                    if (!TextUtils.isEmpty(mChatMessageList.get(j).getId())) {
                                        if (Integer.parseInt(messageList.get(i).getId()) > Integer.parseInt(mChatMessageList.get(j).getId())) {
                                            break;
                                        }
                                    }
                                }
                                mChatMessageList.add(j, messageList.get(i));
                                mChatConversationAdapter.notifyItemInserted(j);
                            }
                        }
                        // The view follows new arrivals only when the newest message (position 0)
                        // was showing; otherwise the reading position is kept.
                        if (firstVisiblePosition == 0) {
                            recyclerView.scrollToPosition(0);
                        }
                    }

                    handleEmptyList();
                    setFirstAndLastIds();
                    loading = false;
                    hideProgressBar();
                } else {
                    handleEmptyList();
                    Toast.makeText(this, object.getString("response"), Toast.LENGTH_SHORT).show();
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

    /**
     * lastMessageId becomes the id of the last entry, the oldest. firstMessageId becomes the id of
     * the newest message whose direction is not self or, when every entry is self, the newest
     * entry with a non-empty id; if neither exists it keeps its old value. With [self 15,
     * consultant 14, self 13] it becomes 14, so the next poll asks for messages after 14. The list
     * must not be empty, or the first get throws IndexOutOfBoundsException.
     */
    private void setFirstAndLastIds() {
        lastMessageId = mChatMessageList.get(mChatMessageList.size() - 1).getId();
        boolean foundOtherSender = false;
        for (int j = 0; j < mChatMessageList.size(); j++) {
            if (!mChatMessageList.get(j).getDirection().equals("self")) {
                firstMessageId = mChatMessageList.get(j).getId();
                foundOtherSender = true;
                break;
            }
        }
        if (!foundOtherSender) {
            for (int j = 0; j < mChatMessageList.size(); j++) {
                if (!TextUtils.isEmpty(mChatMessageList.get(j).getId())) {
                    firstMessageId = mChatMessageList.get(j).getId();
                    break;
                }
            }
        }
    }

    /**
     * Older messages are appended at the end, the oldest side. With 20 loaded and 15 received, the
     * inserted range starts at 20 with count 15. An empty page leaves the cursors unchanged.
     * Any reply, failed ones too, clears loading so scrolling can ask again.
     */
    private void responseGetOldChatConversation(Object data) {
        ObservingService2.sharedManager(this).removeObserverKey("kNotificationGetOldChatConversation");
        loading = false;

        if (data != null) {
            try {
                JSONObject object = ((JSONObject) data);
                if (Integer.parseInt(object.getString("responseCode")) == kIntegerSuccessCode) {
                    JSONArray response = object.getJSONArray("response");

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ChatMessage>>() {
                    }.getType();
                    List<ChatMessage> oldMessagesList = gson.fromJson(response.toString(), type);
                    if (oldMessagesList.size() > 0) {
                        // Reversed so the page runs newest to oldest and continues the list's
                        // order past its current oldest entry.
                        Collections.reverse(oldMessagesList);
                        int previousSize = mChatMessageList.size();
                        mChatMessageList.addAll(oldMessagesList);
                        mChatConversationAdapter.notifyItemRangeInserted(previousSize, oldMessagesList.size());
                        Log.e("ChatActivity", String.valueOf(mChatMessageList.size()));
                        Log.e("ChatActivity:f", String.valueOf(firstMessageId));
                        Log.e("ChatActivity:l", String.valueOf(lastMessageId));
                        setFirstAndLastIds();
                    }

                    handleEmptyList();
                } else {
                    handleEmptyList();
                    Toast.makeText(this, object.getString("response"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Something went wrong, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleEmptyList() {
        if (mChatMessageList.size() <= 0) {
            tvEmptyListMsg.setVisibility(View.VISIBLE);
        } else {
            tvEmptyListMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Timer form of a poll: type 1 fetches only messages after firstMessageId; scheduled by
     * startTimer.
     */
    private class PollingTimerTask extends TimerTask {
        @Override
        public void run() {
            getChatConversation(0, 1, "");
        }
    }

    /**
     * ServiceCallbacks entry: each call makes one incremental fetch, so how often polling runs is
     * decided by the caller.
     */
    @Override
    public void startPolling() {
        getChatConversation(0, 1, "");
    }

    @Override
    public void onClickListItem(ChatMessage message) {
        if (message.getContentType().equals("file")) {
            if (!TextUtils.isEmpty(message.getContent())) {
                if (!message.getContent().startsWith("http")) {
                    viewWebsite("http://" + message.getContent());
                } else
                    viewWebsite(message.getContent());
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

    /**
     * Resend passes the same message, and so its tempId, so a success reply replaces the original
     * entry. Delete removes the first entry with that tempId.
     */
    private void showDialogBox(ChatMessage chatMessage) {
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
                    for (int i = 0; i < mChatMessageList.size(); i++) {
                        if (!TextUtils.isEmpty(mChatMessageList.get(i).getTempId())) {
                            if (mChatMessageList.get(i).getTempId().equals(chatMessage.getTempId())) {
                                mChatMessageList.remove(i);
                                mChatConversationAdapter.notifyItemRemoved(i);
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

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (!String.valueOf(charSequence).equals("Internet Not Available")) {
            lastMessage = String.valueOf(charSequence);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
