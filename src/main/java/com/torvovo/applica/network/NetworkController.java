/*
 * Singleton that sends JSON and multipart requests through the app-wide Volley queue and reports
 * each outcome to two observer services under a caller-supplied notification identifier. Each
 * public method builds a request with inline success and error listeners, sets a retry policy and
 * enqueues it under the tag "json_obj_req". Success and failure are posted to the same identifier,
 * so subscribers can tell them apart only by the payload. The failure payload is built differently
 * per method, and in some paths it can be null. The static context used by the observer services
 * and VolleyErrorHelper is whatever the most recent getInstance call stored.
 */
package com.torvovo.applica.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvovo.applica.AppController;
import com.torvovo.applica.utils.ObservingService;
import com.torvovo.applica.utils.ObservingService2;
import com.torvovo.applica.utils.VolleyErrorHelper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NetworkController
{
    /**
     * Created lazily on the first getInstance call and then shared by every caller.
     */
    static NetworkController instance = null;
    static Context mContext = null;

    /**
     * In seconds; the multipart methods convert it to milliseconds, so 30 becomes 30000 ms.
     */
    int MultipartDefault_TimeOut = 30 ;


    public static NetworkController getInstance(Context context)
    {
        // The context is replaced on every call, even when the instance already exists. Only the
        // application context is kept, so a destroyed Activity is not held by the static field.
        mContext = context == null ? null : context.getApplicationContext();

        if(instance == null)
            instance = new NetworkController();

        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the controller.
     */
    private NetworkController()
    {
    }

    /**
     * Returns the queued request so the caller can cancel it. The request body object is reused as
     * the failure payload, as the error listener below shows.
     */
    public JsonObjectRequest postCallToServer(String url, final JSONObject jsonObject, final String notificationIdentifier)
    {
        Log.d("Url",url);
        // A null body throws here, before anything is queued.
        Log.d("Data",jsonObject.toString());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            Log.d("Success", response.toString());

                            // Any exception thrown by a subscriber is caught and logged, so it
                            // never propagates back into Volley's delivery.
                            successObserver(notificationIdentifier, response);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("Error", error.toString());

                try
                {
                    String errorMessage = VolleyErrorHelper.getMessage(error,mContext);

                    // These puts write into the same object that was sent as the request body, so
                    // the failure payload is the original request fields plus responseCode and
                    // response. The caller's JSONObject is modified as well.
                    jsonObject.put("responseCode", VolleyErrorHelper.getErrorCode(error, mContext));
                    jsonObject.put("response",errorMessage);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Runs even when the puts above fail, in which case the payload is the unchanged
                // request body.
                failureObserver(notificationIdentifier, jsonObject);
            }
        });

        // A custom policy with a fixed 7500 ms per attempt and no backoff, unlike the other
        // methods' DefaultRetryPolicy.
        jsonObjReq.setRetryPolicy(new RetryPolicy() {
            // The counter belongs to this request alone, because a new policy object is created on
            // every call.
            private int retryCount = 0;

            @Override
            public int getCurrentTimeout() {
                return 7500;
            }

            @Override
            public int getCurrentRetryCount() {
                return retryCount;
            }

            // With a limit of five retries there are at most six attempts; if all of them time
            // out, the error arrives after about 6 × 7500 = 45000 ms.
            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Up to 5 retries; then the error reaches the error listener.
                if (++retryCount > 5) throw error;
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");
        return jsonObjReq;
    }
    /**
     * Returns the queued request, so that a screen can cancel its own pending fetch; Volley then
     * delivers nothing for it.
     */
    public JsonObjectRequest getCallToServer(String url, final String notificationIdentifier)
    {
        Log.d("Url",url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // Logged under the notification identifier, so a request's log lines can
                        // be matched to its subscribers.
                        Log.d(notificationIdentifier,response.toString());
                        try{
                            successObserver(notificationIdentifier, response);
                        }
                        catch (Exception e)
                        {
                            Log.d(notificationIdentifier,e.getMessage());

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("Error", error.toString());

                // Stays null if building the payload below throws, and failureObserver then posts
                // null.
                JSONObject jsonObject = null;

                try
                {
                    // Timeout and no-connection errors get a fixed message object. Every other
                    // error has its raw response body parsed as JSON.
                    if(error instanceof TimeoutError || error instanceof NoConnectionError)
                    {
                        jsonObject = new JSONObject();

                        jsonObject.put("response","Connection time out");

                    }
                    else
                    {
                        // For error types without a networkResponse this throws, the catch leaves
                        // the payload null, and decoding uses the platform default charset.
                        String json = new String(
                                error.networkResponse.data);

                        jsonObject = new JSONObject(json);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                Log.d(notificationIdentifier,error.toString());

                failureObserver(notificationIdentifier, jsonObject);
            }
        });

        // 12500 ms with 0 retries means exactly one attempt before the error listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                12500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");
        return jsonObjReq;
    }


    /**
     * Sends a PATCH with no body and returns nothing, so the caller gets no handle to cancel this
     * specific request. Error handling matches getCallToServer.
     */
    public void patchCallToServer(String url, final String notificationIdentifier)
    {
        Log.d("Url",url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PATCH,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            Log.d("Success", response.toString());

                            successObserver(notificationIdentifier, response);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("Error", error.toString());

                JSONObject jsonObject = null;

                try
                {
                    if(error instanceof TimeoutError || error instanceof NoConnectionError)
                    {
                        jsonObject = new JSONObject();

                        jsonObject.put("response","Connection time out");

                    }
                    else
                    {
                        String json = new String(
                                error.networkResponse.data);

                        jsonObject = new JSONObject(json);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                failureObserver(notificationIdentifier, jsonObject);
            }
        });


        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                12500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");


    }


    /**
     * Unlike GET and PATCH, its error path has no timeout case. A TimeoutError has no response
     * body, so the payload ends up null.
     */
    public void putCallToServer(String url, final JSONObject jsonObject, final String notificationIdentifier)
    {
        Log.d("Url",url);
        Log.d("Data",jsonObject.toString());
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            Log.d("Success", response.toString());

                            successObserver(notificationIdentifier, response);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e("Error", error.toString());

                // This local shadows the request-body parameter, so the failure payload never
                // contains the fields that were sent.
                JSONObject jsonObject = null;

                try
                {
                    String json = new String(
                            error.networkResponse.data);

                    Log.e("Error", json);

                    jsonObject = new JSONObject(json);

                    // If the error body lacks a "response" key, getString throws. The parsed
                    // object is already assigned, however, so it is still posted as the payload.
                    String code = jsonObject.getString("response");

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                failureObserver(notificationIdentifier, jsonObject);
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                12500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");

    }

    /**
     * Map variant: a null fileToUpload throws on length() before anything is queued. On failure,
     * subscribers get the submitted form fields together with responseCode and response.
     */
    public void PerformMultiPartPostRequest(final Map<String, Object> mFragmentData, String fileParameterName, File fileToUpload, String url, final String notificationIdentifier )
    {
        MultipartRequest multipartRequest = new MultipartRequest(url, fileToUpload, fileToUpload.length(), mFragmentData, fileParameterName,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("NetworkResponse", jsonObject.toString());
                        successObserver(notificationIdentifier, jsonObject);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("Error", error.toString());


                        // Copies the submitted form fields into a new object, so the caller's map
                        // is left unchanged.
                        JSONObject jsonObject = new JSONObject(mFragmentData);

                        try
                        {
                            String errorMessage = VolleyErrorHelper.getMessage(error, mContext);

                            // Always "500", whatever the actual failure, unlike the POST path,
                            // which asks VolleyErrorHelper for the code.
                            jsonObject.put("responseCode", "500");
                            jsonObject.put("response", errorMessage);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        failureObserver(notificationIdentifier, jsonObject);


                    }
                }
        );

        // 30000 ms with no retries: a single attempt, longer than the JSON calls to allow for the
        // upload.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(MultipartDefault_TimeOut),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(multipartRequest, "json_obj_req");
    }

    /**
     * JSONObject variant: its failure payload is the parsed error body only, and it is null when
     * there is no response body or the body is not JSON.
     */
    public void PerformMultiPartPostRequest(final JSONObject mFragmentData, String fileParameterName, File fileToUpload, String url, final String notificationIdentifier )
    {
        MultipartRequest multipartRequest = new MultipartRequest(url, fileToUpload, fileToUpload.length(), mFragmentData, fileParameterName,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("NetworkResponse", jsonObject.toString());
                        successObserver(notificationIdentifier, jsonObject);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("Error", error.toString());
                        JSONObject jsonObject = null;

                        try
                        {
                            String json = new String(error.networkResponse.data);

                            jsonObject = new JSONObject(json);

                            // A missing "response" key throws here, but jsonObject is already set,
                            // so it is still posted.
                            String code = jsonObject.getString("response");

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        failureObserver(notificationIdentifier, jsonObject);
                    }
                }
        );

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(MultipartDefault_TimeOut),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(multipartRequest, "json_obj_req");
    }

    /**
     * The same object goes to both services in order, ObservingService first; a subscriber that
     * throws in the first stops the second from being notified.
     */
    public void successObserver(String notificationIdentifier, Object obj)
    {
        ObservingService.sharedManager(mContext).postNotification(notificationIdentifier, obj);
        ObservingService2.sharedManager(mContext).postNotification(notificationIdentifier, obj);
    }

    /**
     * Identical to successObserver, so subscribers receive success and failure on the same
     * identifier and must inspect obj to tell them apart.
     */
    public void failureObserver( String notificationIdentifier, Object obj )
    {
        ObservingService.sharedManager(mContext).postNotification(notificationIdentifier, obj);
        ObservingService2.sharedManager(mContext).postNotification(notificationIdentifier, obj);


    }
}
