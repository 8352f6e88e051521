/*
 * Turns incoming Firebase data messages into system notifications, but only while the stored
 * "isSignIn" preference is "true". A "type" of push opens SplashActivity, a "type" of inbox opens
 * InboxDetailActivity with an Inbox object, and a message with no "type" opens ChatActivity4 with
 * consultant extras. All three branches share one notification channel and bump the static
 * NOTIFICATION_ID to get a fresh id, and the inbox and chat branches also update the launcher
 * badge through ShortcutBadger. Avatars are fetched over HTTP by getBitmapfromUrl, which falls
 * back to the bundled logo.
 */
package com.torvovo.applica.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvovo.applica.R;
import com.torvovo.applica.activities.ChatActivity4;
import com.torvovo.applica.activities.InboxDetailActivity;
import com.torvovo.applica.activities.SplashActivity;
import com.torvovo.applica.models.Inbox;
import com.torvovo.applica.utils.Utilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMAplica";
    /**
     * Static counter incremented before each notify, so successive notifications from this service
     * get distinct ids instead of replacing one another.
     */
    public static int NOTIFICATION_ID = 1;
    public static String NOTIFICATION_CHANNEL = "Applica_01";
    public static String NOTIFICATION_GENERAL = "ApplicaGeneral";

    /**
     * Launcher badge count kept in memory: the inbox branch adds one to it, and the chat branch
     * may overwrite it with the server's "badge" value.
     */
    public static int badgeCount = 0;

    private NotificationManager notificationManager;


    @Override
    public void onCreate() {
        super.onCreate();
        // Cached for the channel lookups; the notify calls fetch the same system service again.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Sign-in gate: getStringPreferences must return exactly "true", otherwise the message is
        // dropped without a notification.
        if (Utilities.getInstance(this).getStringPreferences("isSignIn").equals("true")) {
            Log.d(TAG, "Bundle data: " + message.getData());

            // A message without "type" goes to the chat branch below; a "type" other than push or
            // inbox matches neither inner branch and shows nothing.
            if (message.getData().containsKey("type")) {

                // Matching ignores case, so "Push" or "PUSH" also take this branch. Each field
                // defaults to an empty string when its key is absent.
                if (message.getData().get("type").equalsIgnoreCase("push")) {

                    String cId = "";
                    String cName = "";
                    String cAvatar = "";
                    String title = "";
                    String body = "";

                    if (message.getData().containsKey("cId")) {
                        cId = message.getData().get("cId");  //consultantId
                    }
                    if (message.getData().containsKey("cName")) {
                        cName = message.getData().get("cName");  //consultantName
                    }
                    if (message.getData().containsKey("cAvatar")) {
                        cAvatar = message.getData().get("cAvatar");  //consultantAvatar
                    }
                    if (message.getData().containsKey("body")) {
                        body = message.getData().get("body");  //message body
                    }
                    if (message.getData().containsKey("title")) {
                        title = message.getData().get("title");  //message title
                    }


                    Notification.Builder mBuilder;
                    // The avatar is downloaded before the notification is built, so posting waits
                    // on that request; when the URL can't be opened or read, the bundled logo is
                    // used.
                    Bitmap largeIcon = getBitmapfromUrl(cAvatar);

                    Uri soundUri = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                    // Build Notification with Notification Channel if running on Oreo and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel is created on first use and found by id afterwards, so
                        // repeated messages don't create it again; all three branches use the same
                        // channel id.
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
                        if (notificationChannel == null) {
                            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_GENERAL, NotificationManager.IMPORTANCE_DEFAULT);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        mBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
                    } else {
                        // Before Oreo there are no channels, so the builder takes only the
                        // context.
                        mBuilder = new Notification.Builder(this);
                    }
                    // The consultant name is the title and the body is the text; auto-cancel
                    // removes the notification once it is tapped.
                    mBuilder.setLargeIcon(largeIcon)
                            .setSmallIcon(R.drawable.smallicon)
                            .setContentTitle(cName)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setSound(soundUri);
                    Intent resultIntent = new Intent(this, SplashActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    // addParentStack puts SplashActivity's declared parent activities ahead of it,
                    // so Back from the opened screen walks that hierarchy.
                    stackBuilder.addParentStack(SplashActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    // Plain pushes open SplashActivity without extras, so they may share request
                    // code 0; inbox and chat notifications use their notification id instead, so
                    // each keeps its own extras.
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Pre-increment: with NOTIFICATION_ID at 1, the first push is posted as id 2
                    // and the counter stays at 2 for the next message.
                    mNotifyMgr.notify(++NOTIFICATION_ID, mBuilder.build());

                } else if (message.getData().get("type").equalsIgnoreCase("inbox")) {
                    Inbox inbox = new Inbox();

                    if (message.getData().containsKey("web_url")) {
                        inbox.setWeb_url(message.getData().get("web_url"));
                    }
                    if (message.getData().containsKey("title")) {
                        inbox.setCampaign_title(message.getData().get("title"));
                    }
                    if (message.getData().containsKey("body")) {
                        inbox.setCampaign_content_body(message.getData().get("body"));
                    }
                    if (message.getData().containsKey("cName")) {
                        inbox.setConsultantname(message.getData().get("cName"));  //consultantName
                    }
                    if (message.getData().containsKey("cAvatar")) {
                        inbox.setLogo(message.getData().get("cAvatar"));  //consultantAvatar
                    }

                    Notification.Builder mBuilder;
                    // The large icon here comes from "cAvatar" through the Inbox logo.
                    Bitmap largeIcon = getBitmapfromUrl(inbox.getLogo());

                    Uri soundUri = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // The whole Inbox travels as a serializable extra under "inbox", with the
                    // title repeated under "toolbartitle" when present.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("inbox", inbox);
                    if (message.getData().containsKey("title")) {
                        bundle.putString("toolbartitle", message.getData().get("title"));  //toolbartitle
                    }


                    // Build Notification with Notification Channel if running on Oreo and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
                        if (notificationChannel == null) {
                            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_GENERAL, NotificationManager.IMPORTANCE_DEFAULT);
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        mBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
                    } else {
                        mBuilder = new Notification.Builder(this);
                    }
                    mBuilder.setLargeIcon(largeIcon)
                            .setSmallIcon(R.drawable.smallicon)
                            .setContentTitle(inbox.getCampaign_title())
                            .setContentText(inbox.getCampaign_content_body())
                            .setAutoCancel(true)
                            .setSound(soundUri);
                    Intent resultIntent = new Intent(this, InboxDetailActivity.class);

                    resultIntent.putExtras(bundle);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(InboxDetailActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    // The increment happens inside this argument, so the request code and the
                    // notify id below get the same new value: with the counter at 2, both become
                    // 3.
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    ++NOTIFICATION_ID,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
               /// Badges add
                    badgeCount++;
                    ShortcutBadger.applyCount(getApplicationContext(), badgeCount);


                }


            }
            else {


                // No "type" key means a chat message. The consultant extras default to empty
                // strings, while title and body are read straight from the data when the
                // notification is built.
                String cId = "";
                String cName = "";
                String cAvatar = "";
                String badge = "";

                if (message.getData().containsKey("cId")) {
                    cId = message.getData().get("cId");  //consultantId
                }
                if (message.getData().containsKey("cName")) {
                    cName = message.getData().get("cName");  //consultantName
                }
                if (message.getData().containsKey("cAvatar")) {
                    cAvatar = message.getData().get("cAvatar");  //consultantAvatar
                }
                if (message.getData().containsKey("badge")) {
                    badge = message.getData().get("badge");
                }

                Notification.Builder mBuilder;

                Uri soundUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                // Build Notification with Notification Channel if running on Oreo and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_GENERAL, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    mBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
                } else {
                    mBuilder = new Notification.Builder(this);
                }
                // This branch uses the logo as the small icon and sets no large icon, so no avatar
                // download happens here.
                mBuilder
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(message.getData().get("title"))
                        .setContentText(message.getData().get("body"))
                        .setAutoCancel(true)
                        .setSound(soundUri);
                Intent resultIntent = new Intent(this, ChatActivity4.class);
                Bundle bundle = new Bundle();
                // ChatActivity4 receives the consultant id, name and avatar URL as string extras.
                bundle.putString("consultant_id", cId);
                bundle.putString("consultant_name", cName);
                bundle.putString("consultant_avatar", cAvatar);

                resultIntent.putExtras(bundle);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(ChatActivity4.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                ++NOTIFICATION_ID,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());

                // A "badge" value replaces the local count outright, so "5" sets it to 5; a value
                // that fails to parse is logged and the previous count stays.
                if(!badge.isEmpty()){
                    try {
                        badgeCount = Integer.parseInt(badge);
                    }catch(Exception e){
                        Log.d("badge",e.getMessage());
                    }
                }

                // The badge is applied even when no "badge" key came, reposting the current count.
                ShortcutBadger.applyCount(getApplicationContext(), badgeCount);
            }
        }
    }


    /**
     * Opens the URL, decodes the response body as a bitmap and returns it. Any exception, from a
     * malformed URL to a network error, returns the bundled logo instead. A response that opens
     * but can't be decoded returns whatever decodeStream gives for it, because only exceptions
     * reach the catch.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;

        } catch (Exception e) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.logo);

        } finally {
            // The connection is released on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }
}
