/*
 * Drives the app's FCM service directly with hand-built data messages and reads back what
 * Robolectric's notification manager shadow recorded. The signed-in flag in shared preferences
 * gates posting. Each message's fields pick the screen its tap opens: "push" opens the splash
 * screen, "inbox" opens the inbox detail with its item, and a message carrying cId opens the chat
 * with that consultant. The static badgeCount on the service class is shared state. Notifications
 * are checked by their position, so the order of messages matters.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.torvovo.applica.activities.ChatActivity4;
import com.torvovo.applica.activities.InboxDetailActivity;
import com.torvovo.applica.activities.SplashActivity;
import com.torvovo.applica.fcm.MyFirebaseMessagingService;
import com.torvovo.applica.models.Inbox;
import com.torvovo.applica.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** FCM data messages (played by the test) post notifications that open the right screen; none when signed out. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static final String AVATAR = "https://api.consult-service.example/uploads/images/business/logo/b53b3a3d6ab90ce0268229151c9bde11/brand_logo.png";

    /** The screen the notification's tap opens (the last intent of its task stack). */
    static Intent tap(Notification n) {
        // The pending intent's shadow keeps the intents it was built from; for a task stack the
        // last one is the screen shown on top.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    @Test
    public void pushInboxAndChatNotifications() {
        // create() runs the service's onCreate, so it is set up as the system would set it up
        // before delivering a message.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The shadow records every posted notification in order, so size() and the indexes below
        // count posts since the test began.
        ShadowNotificationManager shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The sender id passed to the builder is arbitrary here; only the data fields are used.
        RemoteMessage push = new RemoteMessage.Builder("x").addData("type", "push").addData("cName", "Ask Consult")
                .addData("body", "New scholarships are open").addData("cAvatar", AVATAR).build();

        // Clearing the signed-in flag makes the next message post nothing.
        Utilities.getInstance(RuntimeEnvironment.getApplication()).saveStringPreferences("isSignIn", "");
        fcm.onMessageReceived(push);
        assertEquals(0, shown.size());

        Utilities.getInstance(RuntimeEnvironment.getApplication()).saveStringPreferences("isSignIn", "true");
        // badgeCount is static and so can carry a value over from earlier runs in the same
        // process; it is reset before counting.
        MyFirebaseMessagingService.badgeCount = 0;
        fcm.onMessageReceived(push);
        // Index 0 is this push, because the signed-out message posted nothing.
        Notification n = shown.getAllNotifications().get(0);
        assertEquals("Ask Consult", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New scholarships are open", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), tap(n).getComponent().getClassName());

        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "inbox").addData("title", "UK University Fair")
                .addData("body", "Meet 20 UK universities").addData("cName", "Global Pathways Lahore")
                .addData("web_url", "https://admin.portal.example/pages/inbox/2").build());
        // One push plus one inbox notification.
        assertEquals(2, shown.size());
        Intent inbox = tap(shown.getAllNotifications().get(1));
        assertEquals(InboxDetailActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals("UK University Fair", inbox.getStringExtra("toolbartitle"));
        // The Inbox object travels as a serializable extra carrying the message's web_url.
        assertEquals("https://admin.portal.example/pages/inbox/2", ((Inbox) inbox.getSerializableExtra("inbox")).getWeb_url());
        assertEquals(1, MyFirebaseMessagingService.badgeCount);
        // a later inbox push leaves the earlier notification opening its own item
        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("type", "inbox").addData("title", "Visa Webinar")
                .addData("web_url", "https://admin.portal.example/pages/inbox/1").build());
        // Index 1 is the first inbox notification and index 2 is the second.
        assertEquals("https://admin.portal.example/pages/inbox/2", ((Inbox) tap(shown.getAllNotifications().get(1)).getSerializableExtra("inbox")).getWeb_url());
        assertEquals("Visa Webinar", tap(shown.getAllNotifications().get(2)).getStringExtra("toolbartitle"));

        // No "type" field is sent; the cId alone leads to the chat screen. The expected badge of 4
        // below equals the "badge" value sent here.
        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("cId", "1").addData("cName", "Global Pathways Lahore")
                .addData("cAvatar", AVATAR).addData("title", "Global Pathways Lahore").addData("body", "Please send your transcripts")
                .addData("badge", "4").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("cId", "3").addData("cName", "Southern Cross Education")
                .addData("title", "Southern Cross Education").addData("body", "Hello").build());
        // One push, two inbox and two chat notifications.
        assertEquals(5, shown.size());
        Intent chat = tap(shown.getAllNotifications().get(3));
        assertEquals(ChatActivity4.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("consultant_id"));
        assertEquals("Global Pathways Lahore", chat.getStringExtra("consultant_name"));
        assertEquals(AVATAR, chat.getStringExtra("consultant_avatar"));
        // The second chat notification keeps its own consultant id rather than the first one's.
        assertEquals("3", tap(shown.getAllNotifications().get(4)).getStringExtra("consultant_id"));
        assertEquals(4, MyFirebaseMessagingService.badgeCount);
    }
}
