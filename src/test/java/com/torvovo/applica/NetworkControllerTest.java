/*
 * Exercises NetworkController's GET, POST and multipart POST against the configured URLs. The
 * calls return nothing. Each reply is posted as a JSONObject to the ObservingService observer
 * registered under the key passed with the call. await registers that observer before it starts
 * the call, then waits for the reply. Successful calls carry responseCode 200 and a response
 * payload; a wrong password, an unreachable host and repeated timeouts come back through the same
 * observer with a non-200 code and a message.
 */
package com.torvovo.applica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.torvovo.applica.network.NetworkController;
import com.torvovo.applica.utils.ObservingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/** The calls every screen rests on: GET, POST and multipart reach the backend stand-in and come back through ObservingService. */
@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest {
    /**
     * One application context and the singleton controller, shared by every test in the class.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NetworkController network = NetworkController.getInstance(context);

    /**
     * Turns the callback API into a blocking call. The one-element arrays let the lambda hand back
     * the reply and a done flag, and the ObservingService.getKey() check records only the
     * notification for this key.
     */
    private JSONObject await(String key, Runnable call) {
        final JSONObject[] reply = new JSONObject[1];
        final boolean[] done = new boolean[1];
        // The observer is registered before call.run(), so a reply that arrives quickly is not
        // missed.
        ObservingService.sharedManager(context).addObserver(key, (o, data) -> {
            if (ObservingService.getKey().equals(key)) {
                reply[0] = (JSONObject) data;
                done[0] = true;
            }
        });
        call.run();
        Wait.until(() -> done[0]);
        return reply[0];
    }

    @Test
    public void getPostAndMultipartComeBackParsed() throws Exception {
        // The key given to the call must match the awaited key, otherwise await keeps waiting.
        JSONObject cms = await("cms", () -> network.getCallToServer("https://api.backend.example/api/mobile/cms/listing", "cms"));
        assertEquals(200, cms.getInt("responseCode"));
        assertTrue(cms.getJSONArray("response").length() > 0);

        JSONObject login = new JSONObject().put("email", "sara@example.com").put("password", "secret12");
        JSONObject user = await("login", () -> network.postCallToServer("https://api.backend.example/api/mobile/login", login, "login"));
        assertEquals(200, user.getInt("responseCode"));
        // The access token from login authorises the multipart profile update below.
        String token = user.getJSONObject("response").getString("access_token");

        File photo = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 PNG in the cache directory gives the multipart call a real file to attach
            // under profileImage.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", token);
        params.put("firstName", "Sara");
        JSONObject updated = await("update", () -> network.PerformMultiPartPostRequest(params, "profileImage", photo,
                "https://api.portal.example/api/mobile/profile/update", "update"));
        assertEquals(200, updated.getInt("responseCode"));
        // The update answers with the URL of the uploaded image.
        assertTrue(updated.getJSONObject("response").getString("profileImage").startsWith("https://"));
    }

    @Test
    public void serverErrorsAndAnUnreachableServerComeBackAsCallersReadThem() throws Exception {
        JSONObject wrong = new JSONObject().put("email", "sara@example.com").put("password", "wrong-password");
        JSONObject refused = await("wrong", () -> network.postCallToServer("https://api.backend.example/api/mobile/login", wrong, "wrong"));
        // The server's refusal of a wrong password comes back as a non-200 code, with its message
        // as response.
        assertNotEquals(200, Integer.parseInt(refused.getString("responseCode")));
        assertEquals("The password is incorrect.", refused.getString("response"));

        // Even an unreachable host produces a reply on the observer, with a non-200 code and a
        // message, so the waiting caller still gets an answer.
        JSONObject down = await("down", () -> network.postCallToServer("https://unreachable.invalid/api/mobile/login", new JSONObject(), "down"));
        assertNotEquals(200, Integer.parseInt(down.getString("responseCode")));
        assertTrue(down.getString("response").length() > 0);

        JSONObject getDown = await("getDown", () -> network.getCallToServer("https://unreachable.invalid/api/mobile/cms/listing", "getDown"));
        // A failed GET reports the fixed text "Connection time out".
        assertEquals("Connection time out", getDown.getString("response"));
    }

    @Test
    public void aPostThatKeepsTimingOutComesBackAsAFailure() throws Exception {
        // SlowNet.use installs a HurlStack whose every request throws SocketTimeoutException, so
        // each attempt of the POST times out.
        RequestQueue timingOut = SlowNet.use(new HurlStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                throw new SocketTimeoutException();
            }
        });

        JSONObject login = new JSONObject().put("email", "sara@example.com").put("password", "secret12");
        JSONObject failed = await("slow", () -> network.postCallToServer("https://api.backend.example/api/mobile/login", login, "slow"));
        // Once every attempt has timed out, the reply carries 408 and the same text as a failed
        // GET.
        assertEquals(408, failed.getInt("responseCode"));
        assertEquals("Connection time out", failed.getString("response"));
        // The returned queue is stopped so that its threads do not outlive the test.
        timingOut.stop();
    }
}
