/*
 * Builds the whole multipart body once, in the constructor, into one HttpEntity. Volley later
 * reads that entity through getBodyContentType and getBody, so the boundary named in the header
 * and the bytes sent come from the same object. The JSONObject constructor flattens its argument
 * with toMap and then hands over to the Map constructor, so both forms build their parts the same
 * way. The reply is parsed as a JSON object, and a successful parse goes to the listener given at
 * construction.
 */
package com.torvovo.applica.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that posts one file and form fields as multipart/form-data: the file under
 * fileParameterName, then one text part per entry (nested objects as their JSON text, null values
 * left out). Arguments come in the order NetworkController passes them.
 */
public class MultipartRequest extends Request<JSONObject> {

	/**
	 * Receives only successful parses; failures go to the errorListener kept by the Request base
	 * class.
	 */
	private final Response.Listener<JSONObject> mListener;
	/**
	 * Built once and never rebuilt, so getBody serialises the same parts each time it is asked.
	 */
	private final HttpEntity httpentity;

	public MultipartRequest(String url, File file, long fileLength, Map<String, Object> mStringParts, String fileParameterName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		super(Method.POST, url, errorListener);
		this.mListener = listener;

		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		// BROWSER_COMPATIBLE writes only the Content-Disposition and Content-Type headers for each
		// part, as web browsers do.
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.setCharset(Charset.forName("UTF-8"));

		// The type is guessed from the lower-cased name, so "SCAN.PDF" matches like "scan.pdf". A
		// name the JDK table does not know gives null, and the part falls back to
		// application/octet-stream. The unchanged file name is still sent as the part's filename.
		String mimeType = URLConnection.guessContentTypeFromName(file.getName().toLowerCase());
		entity.addPart(fileParameterName, new FileBody(file, ContentType.create(mimeType != null ? mimeType : "application/octet-stream"), file.getName()));

		if (mStringParts != null) {
			for (Map.Entry<String, Object> entry : mStringParts.entrySet()) {
				// Both Java null and JSONObject.NULL are skipped, so a JSON field set to null
				// sends no part rather than the text "null". Other values, nested JSONObject and
				// JSONArray included, are sent as their toString text.
				if (entry.getValue() != null && entry.getValue() != JSONObject.NULL)
					entity.addTextBody(entry.getKey(), entry.getValue().toString(), ContentType.create("text/plain", Charset.forName("UTF-8")));
			}
		}
		httpentity = entity.build();
	}

	public MultipartRequest(String url, File file, long fileLength, JSONObject mStringParts, String fileParameterName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		// The key/value pairs are copied into a map first, so the null filtering and part building
		// above apply unchanged.
		this(url, file, fileLength, toMap(mStringParts), fileParameterName, listener, errorListener);
	}

	/**
	 * Only top-level keys are copied. opt keeps JSONObject.NULL as it is, and the main constructor
	 * then drops it. A null object gives an empty map, so only the file part is sent.
	 */
	private static Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (json != null) {
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, json.opt(key));
			}
		}
		return map;
	}

	@Override
	public String getBodyContentType() {
		// The value carries the boundary the builder generated, for example "multipart/form-data;
		// boundary=...", and it has to match the bytes that getBody writes.
		return httpentity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			httpentity.writeTo(bos);
		} catch (IOException e) {
			// The failure is only logged, and the bytes written before it are still returned as
			// the body.
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// parseCharset falls back to Volley's default charset when the Content-Type header
			// names none.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JSONException e) {
			// An unsupported charset and a body that is not a JSON object both reach the error
			// listener as a ParseError.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
