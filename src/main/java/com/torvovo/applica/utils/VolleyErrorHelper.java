package com.torvovo.applica.utils;

import android.content.Context;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Turns a failed request into the message and code NetworkController posts as "response" and
 * "responseCode". When the server answered with the usual JSON envelope, its own message and code
 * are used; otherwise both come from the kind of failure (NetworkError covers NoConnectionError).
 * The code is never 200.
 */
public class VolleyErrorHelper {

    public static String getMessage(VolleyError error, Context context) {
        JSONObject body = getBody(error);
        if (body != null) {
            Object message = body.opt("response");
            if (message instanceof String && !((String) message).isEmpty())
                return (String) message;
            if (body.optString("message").length() > 0)
                return body.optString("message");
        }
        if (error instanceof TimeoutError)
            return "Connection time out";
        if (error instanceof NetworkError) {
            if (context != null && !Utilities.getInstance(context).isNetworkConnectionAvailable())
                return "No internet connection";
            return "Server not reachable, please try again later";
        }
        if (error instanceof ParseError)
            return "Unexpected response from server";
        return "Something went wrong, please try again later.";
    }

    public static int getErrorCode(VolleyError error, Context context) {
        JSONObject body = getBody(error);
        int code = body == null ? 0 : body.optInt("responseCode", 0);
        if (code == 0 && error.networkResponse != null)
            code = error.networkResponse.statusCode;
        if (code == 0 || code == Constants.kIntegerSuccessCode) {
            if (error instanceof TimeoutError)
                code = 408;
            else if (error instanceof NetworkError)
                code = 503;
            else
                code = 500;
        }
        return code;
    }

    private static JSONObject getBody(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null)
            return null;
        try {
            return new JSONObject(new String(error.networkResponse.data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
