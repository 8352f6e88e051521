// Stand-in for the Facebook SDK's GraphRequest: newMeRequest + executeAsync makes a real HTTPS GET to
// https://graph.facebook.com/me with the parameters and access_token, off the main thread, and hands the parsed
// JSON to the callback on the main thread. On failure the callback gets an empty object (so the app's field reads
// fail as JSONException) and the GraphResponse carries the error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    static final String GRAPH_URL = "https://graph.facebook.com/";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns void, where the SDK's executeAsync returns a GraphRequestAsyncTask, and it runs on a
     * new plain thread.
     */
    public void executeAsync() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject json;
            FacebookException error = null;
            try {
                // Calls the unversioned /me path, where the SDK puts a Graph API version in front
                // of it.
                StringBuilder url = new StringBuilder(GRAPH_URL).append("me?access_token=").append(URLEncoder.encode(token.getToken(), "UTF-8"));
                for (String key : parameters.keySet()) {
                    url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                int code = conn.getResponseCode();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                }
                json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                if (code >= 400 || json.has("error")) {
                    JSONObject err = json.optJSONObject("error");
                    error = new FacebookException(err != null ? err.optString("message", "HTTP " + code) : "HTTP " + code);
                    // On error the SDK hands a newMeRequest callback a null object; this stub
                    // hands it an empty one.
                    json = new JSONObject();
                }
            } catch (Exception e) {
                error = new FacebookException(String.valueOf(e));
                json = new JSONObject();
            }
            GraphResponse response = new GraphResponse(json, error);
            JSONObject result = json;
            main.post(() -> callback.onCompleted(result, response));
        }).start();
    }
}
