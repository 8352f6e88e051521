/*
 * Drives the chat screens under Robolectric against the backend that Account.call reaches. Each
 * test signs in a new account, seeds consultant messages through test endpoints and binds a real
 * ChatPollingService to the activity. It then waits on the RecyclerView's adapter count and
 * laid-out rows. The service field links setup to the @After hook, so a test that starts polling
 * keeps its service there for the timer to be stopped. Shared helpers find rows after layout, pick
 * entries in the attachment chooser and fail a single fetch of older messages. The @Before hook
 * empties FileProvider's static root cache first.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.torvovo.applica.activities.ChatActivity;
import com.torvovo.applica.activities.ChatActivity4;
import com.torvovo.applica.models.ChatMessage;
import com.torvovo.applica.services.ChatPollingService;

import droidninja.filepicker.FilePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;


/** A chat's history, older pages, polling, offline state, sending text, photos and documents, opening a file. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Holds the polling service a test created, so stopPolling can stop its timer. JUnit builds a
     * new instance per test, so this is null in tests that never call pollingService.
     */
    private ChatPollingService service;

    /** FileProvider caches its roots statically, and each test has its own storage folders. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads the private static sCache map by reflection; get(null) works because the field is
        // static, and the Map cast is only there to call clear().
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopPolling() {
        // Stops the timer after each test so polling cannot carry into the next one; the null
        // check covers tests that created no service.
        if (service != null) service.stopTimer();
    }

    /** A new account with a first name, signed in on the device as SignInActivity leaves it; gives its token. */
    static String signIn() throws Exception {
        // The access_token from the signed-in account's JSON is what the test endpoints below are
        // given.
        return Account.signedIn("Nadia").getString("access_token");
    }

    static void consultantSays(String token, String consultantId, String text) throws Exception {
        // Posts text for the given consultant id to the test/consultant/send endpoint with the
        // user's token; the tests then expect it to show in that consultant's chat.
        Account.call("test/consultant/send", new JSONObject().put("access_token", token).put("consultantId", consultantId).put("content", text));
    }

    /** Lets the activity's bind reach a real ChatPollingService (Robolectric does not create bound services). */
    static ChatPollingService pollingService() {
        ChatPollingService service = Robolectric.buildService(ChatPollingService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), ChatPollingService.class);
        // onBind is called once here and its binder is registered for this intent, so a
        // bindService from the activity with the same intent reaches this instance, whose timer
        // the tests then start and stop directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), ChatPollingService.class), service.onBind(bind));
        return service;
    }

    /** Plays a dropped connection under the app's request queue: the first fetch of older messages fails. */
    static void dropFirstOlderPage() throws ReflectiveOperationException {
        AtomicBoolean dropped = new AtomicBoolean();
        SlowNet.use(new HurlStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException, AuthFailureError {
                // getAndSet flips the flag on the first matching request, so only that request
                // throws; later older-page fetches and every other URL go through the normal
                // HurlStack.
                if (request.getUrl().contains("/message/old?") && !dropped.getAndSet(true)) throw new IOException("connection dropped");
                return super.executeRequest(request, headers);
            }
        });
    }

    static ChatActivity4 openChat(String consultantId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity4.class)
                .putExtra("consultant_id", consultantId).putExtra("consultant_name", "Global Pathways Lahore");
        // setup() and visible() bring the screen up with a window, so its RecyclerView can measure
        // and lay out rows.
        return Robolectric.buildActivity(ChatActivity4.class, intent).setup().visible().get();
    }

    /** The row at position once laid out: layout passes run on frames, so the clock is moved on while waiting. */
    static View row(RecyclerView list, int position) {
        Wait.until(() -> {
            // Each check advances the main looper's clock by 20 ms, so frame callbacks that lay
            // out the list get to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(RecyclerView list, int position) {
        // Goes through row, so it also waits for the row to be laid out before reading
        // message_text.
        return ((TextView) row(list, position).findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void historyOlderPagesPollingAndOffline() throws Exception {
        String token = signIn();
        // Twenty-five messages are seeded, but the first page holds twenty with the newest, Note
        // 25, at position 0.
        for (int i = 1; i <= 25; i++) consultantSays(token, "1", "Note " + i);
        service = pollingService();
        ChatActivity4 chat = openChat("1");
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // Needing a child view as well as the count means the first page is laid out before text()
        // reads it.
        Wait.until(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        assertEquals("Note 25", text(list, 0));

        // the first fetch of older messages loses its connection; scrolling on fetches them
        // (polls paused: a poll's reply would also let the next fetch go)
        service.stopTimer();
        dropFirstOlderPage();
        // Each round nets 200 pixels upward and produces fresh scroll events, so a retry can
        // follow the dropped fetch; the loop ends at 25 items, the first 20 plus the remaining 5.
        Wait.until(() -> {
            list.scrollBy(0, 100);
            list.scrollBy(0, -300);
            return list.getAdapter().getItemCount() == 25;
        });
        // Position 24 is the oldest of 25; scrollToPosition brings it into the laid-out range so
        // row can find it.
        list.scrollToPosition(24);
        assertEquals("Note 1", text(list, 24));

        consultantSays(token, "1", "Are you there?");
        // The new message makes 26 items and, as the newest, lands at position 0; scrolling back
        // there lays its row out again.
        service.startTimer();
        Wait.until(() -> list.getAdapter().getItemCount() == 26);
        list.scrollToPosition(0);
        assertEquals("Are you there?", text(list, 0));

        EditText input = chat.findViewById(R.id.messageEditText);
        input.setText("draft");
        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current NetworkInfo so the same object can be restored to go back online.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After the null network and the connectivity broadcast, the input has to become disabled
        // and show the offline text in place of the typed draft.
        Wait.until(() -> !input.isEnabled());
        assertEquals("Internet Not Available", input.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until(input::isEnabled);
        // Restoring the network and sending the broadcast again must re-enable the input and bring
        // back the draft typed before.
        assertEquals("draft", input.getText().toString());
    }

    @Test
    public void sentTextShowsAtOnceThenTheServerEcho() throws Exception {
        String token = signIn();
        service = pollingService();
        ChatActivity4 chat = openChat("2");
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // Chat 2 has no seeded messages, so the empty-list message is the sign that the first load
        // has finished.
        Wait.until(() -> chat.findViewById(R.id.tv_empty_list_msg).getVisibility() == View.VISIBLE);
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Hi, is the January intake open?");
        chat.findViewById(R.id.sendMessageButton).performClick();
        // Checked right after the click with no wait, so the message has to be added locally
        // before any reply arrives, and the empty message hidden.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, chat.findViewById(R.id.tv_empty_list_msg).getVisibility());
        // Measuring and laying out by hand at the list's current size creates the view holder
        // synchronously, so the spinner can be read before the looper delivers the network reply.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // before the reply: the row is there with its spinner
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progress_bar).getVisibility());

        // Waits through row, which keeps moving the clock, until the reply has hidden the spinner.
        Wait.until(() -> row(list, 0).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("Hi, is the January intake open?", text(list, 0));
        // Reads back what the server stored for consultant 2 through a test endpoint, so the sent
        // content itself is checked rather than only the screen.
        JSONArray stored = Account.call("test/consultant/messages", new JSONObject().put("access_token", token).put("consultantId", "2"))
                .getJSONArray("response");
        assertEquals(1, stored.length());
        // the first message of a chat carries the user's details after "###"
        assertTrue(stored.getJSONObject(0).getString("content").startsWith("Hi, is the January intake open?###{"));
    }

    @Test
    public void aReplyOfOnlyTheSeparatorShowsAsAnEmptyBubble() throws Exception {
        String token = signIn();
        // The only seeded message is the bare separator; the test expects the text before it,
        // which is empty, to be shown.
        consultantSays(token, "4", "###");
        service = pollingService();
        RecyclerView list = openChat("4").findViewById(R.id.recycler_view);
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("", text(list, 0));
    }

    @Test
    public void pollingEndsWhenTheChatUnbinds() throws Exception {
        // Threads alive before the service starts are remembered, so the new timer thread can be
        // told apart from threads left by earlier tests.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<ChatPollingService> polling = Robolectric.buildService(ChatPollingService.class).create().bind();
        // The thread is found by the Timer- prefix that java.util.Timer gives its unnamed threads;
        // get() throws if no such thread appeared, which fails the test.
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        polling.unbind().destroy();
        // join waits at most 5 seconds, and a thread still alive after that fails the assertion.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    /** Messages from the server are the same by id; one still being sent (no id yet) by its tempId. */
    @Test
    public void messagesMatchByServerIdOrElseTempId() {
        ChatMessage fetched = message("7", null), again = message("7", null), other = message("8", null);
        assertEquals(fetched, again);
        assertEquals(fetched.hashCode(), again.hashCode());
        assertNotEquals(fetched, other);
        assertEquals(message(null, "1700"), message(null, "1700"));
        assertNotEquals(message(null, "1700"), message(null, "1701"));
        ChatMessage sent = message("9", "1700"), resent = message("10", "1700");
        // For two messages with different ids but the same tempId, the test does not fix whether
        // they are equal; it requires a HashSet to agree with equals, so hashCode must follow the
        // same rule.
        assertEquals(sent.equals(resent), new HashSet<>(Collections.singleton(sent)).contains(resent));
    }

    static ChatMessage message(String id, String tempId) {
        // Builds a bare ChatMessage with only id and tempId set; either may be null.
        ChatMessage m = new ChatMessage();
        m.setId(id);
        m.setTempId(tempId);
        return m;
    }

    /** Both chat screens: an empty chat shows the consultant's first message by polling; a photo survives the screen's recreation. */
    @Test
    public void emptyChatPollsAndAPhotoArrivesAfterRecreation() throws Exception {
        String token = signIn();
        // Granting the permissions up front sends the attachment tap straight to the chooser
        // dialog, without the permission request seen in photoAndDocumentUploadAndOpen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        service = pollingService();
        String id = "4";
        // The same steps run on both screens, consultant 4 first and consultant 5 second, so each
        // screen starts from an empty chat.
        for (Class<? extends Activity> screen : java.util.List.of(ChatActivity4.class, ChatActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                    new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("consultant_id", id)).setup().visible();
            Wait.until(() -> c.get().findViewById(R.id.tv_empty_list_msg).getVisibility() == View.VISIBLE);
            // The message is seeded only after the empty message shows, and the timer is started
            // afterwards, so the single item can only have come from a poll.
            consultantSays(token, id, "Welcome to Global Pathways");
            service.startTimer();
            RecyclerView list = c.get().findViewById(R.id.recycler_view);
            Wait.until(() -> list.getAdapter().getItemCount() == 1);
            assertEquals("Welcome to Global Pathways", text(list, 0));

            // Take Photo; the system recreates the screen while the camera is in front
            c.get().findViewById(R.id.iv_attachment).performClick();
            choose(0);
            Intent camera = shadowOf(c.get()).getNextStartedActivity();
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output Uri may be a plain file Uri or a provider Uri whose path begins with
            // /external/; in the second case the rest of the path is taken under external storage,
            // so /external/x.jpg becomes x.jpg in that folder.
            File shot = "file".equals(output.getScheme()) ? new File(output.getPath())
                    : new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
            try (OutputStream o = new FileOutputStream(shot)) {
                // Writes a small 64 by 48 JPEG where the camera would, so a real image is there
                // when the result arrives.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
            }
            // recreate replaces the activity instance; the new list is awaited back at one message
            // before the camera result is delivered.
            c.recreate();
            RecyclerView again = c.get().findViewById(R.id.recycler_view);
            Wait.until(() -> again.getAdapter().getItemCount() == 1);
            shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
            // Two items show that the new instance accepted a result for a request the old
            // instance made.
            assertEquals(2, again.getAdapter().getItemCount());
            // Tears the screen down before the next round, which uses consultant 5.
            c.pause().stop().destroy();
            id = "5";
        }
    }

    static void choose(int item) {
        // Clicks an item of the latest AlertDialog's list by position, passing null for the view;
        // the tests use 0 for the photo entry and 2 for the document entry.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, item, item);
    }

    @Test
    public void photoAndDocumentUploadAndOpen() throws Exception {
        String token = signIn();
        service = pollingService();
        ChatActivity4 chat = openChat("3");
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        // Chat 3 starts empty, so the empty message marks the end of the first load.
        Wait.until(() -> chat.findViewById(R.id.tv_empty_list_msg).getVisibility() == View.VISIBLE);

        // the first tap only asks for storage access
        chat.findViewById(R.id.iv_attachment).performClick();
        // Without granted permissions the tap only requests them, under request code 123, and no
        // dialog is shown yet.
        assertEquals(123, shadowOf(chat).getLastRequestedPermission().requestCode);
        assertEquals(null, ShadowDialog.getLatestDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Drops anything queued by the first tap, so the next getNextStartedActivity returns what
        // the second tap starts.
        shadowOf(chat).clearNextStartedActivities();

        // Take Photo: the camera writes through the FileProvider Uri
        chat.findViewById(R.id.iv_attachment).performClick();
        choose(0);
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.torvovo.applica.provider", output.getAuthority());
        // the camera writes the file behind the Uri (its "external" root is the external storage)
        File shot = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        try (OutputStream o = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo row is added as soon as the result is delivered, before the upload has
        // finished.
        assertEquals(1, list.getAdapter().getItemCount());
        Wait.until(() -> row(list, 0).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Once the spinner is gone the row shows a thumbnail for the photo.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.thumbnail_image).getVisibility());

        // Choose document: over 16 MB and .txt are refused, a PDF is sent as a file row
        File dir = new File(chat.getCacheDir(), "picked");
        dir.mkdirs();
        File big = new File(dir, "scan.pdf"), txt = new File(dir, "notes.txt"), pdf = new File(dir, "transcript.pdf");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes the file 17 × 1024 × 1024 = 17,825,792 bytes without writing them,
            // just over the 16 MB limit named in the toast.
            f.setLength(17L * 1024 * 1024);
        }
        Files.write(txt.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        Files.write(pdf.toPath(), "%PDF-1.4 transcript".getBytes(StandardCharsets.UTF_8));
        // Parallel arrays pair each file with the toast it should raise; null marks the accepted
        // PDF, for which no toast is checked.
        String[] toasts = {"File size must be less than 16MB", "Currently text files aren't supported", null};
        File[] files = {big, txt, pdf};
        for (int i = 0; i < 3; i++) {
            chat.findViewById(R.id.iv_attachment).performClick();
            choose(2);
            Intent picker = shadowOf(chat).getNextStartedActivity();
            FilePickerActivity.UriList picked = new FilePickerActivity.UriList();
            picked.add(Uri.fromFile(files[i]));
            // The picker result is built by hand: a UriList holding one file Uri under the
            // SELECTED_DOCS extra.
            shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_DOCS", picked));
            if (toasts[i] != null) assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // Only the photo and the PDF make rows, 2 in all; the two refused files add none, and the
        // PDF, as the newest, sits at position 0.
        assertEquals(2, list.getAdapter().getItemCount());
        Wait.until(() -> row(list, 0).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("transcript.pdf", text(list, 0));
        // The file row shows the PDF icon string in message_file.
        assertEquals(chat.getString(R.string.fa_file_pdf_o), ((TextView) row(list, 0).findViewById(R.id.message_file)).getText().toString());

        // Tapping the file message opens its URL
        row(list, 0).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened URL has to be https, lie under /uploads/chat/ and end with a dash and the
        // original file name.
        assertTrue(view.getDataString().matches("https://.*/uploads/chat/.*-transcript\\.pdf"));
        JSONArray stored = Account.call("test/consultant/messages", new JSONObject().put("access_token", token).put("consultantId", "3"))
                .getJSONArray("response");
        // The server's list runs oldest first, unlike the screen: index 0 is the photo and index 1
        // the PDF, whose content is the URL the tap opened.
        assertEquals("image", stored.getJSONObject(0).getString("fileType"));
        assertEquals(view.getDataString(), stored.getJSONObject(1).getString("content"));
    }
}
