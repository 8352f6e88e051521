/*
 * Builds a Volley POST request that sends several files plus text fields as one multipart form
 * body and returns the server's JSON reply. The constructor sets up a MultipartEntityBuilder in
 * browser-compatible mode with UTF-8. It adds each file under one shared part name and each map
 * entry as a text part, then freezes the result into httpentity. Volley later takes the content
 * type and body bytes from that built entity and parses the reply bytes into a JSONObject.
 * deliverResponse hands that object to the listener.
 */
package com.torvovo.applica.network;

import android.util.Log;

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
import cz.msebera.android.httpclient.util.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartRequestMultipleFiles extends Request<JSONObject> {
	/**
	 * One builder per request; it must hold every part before build() runs in the constructor,
	 * because parts added afterwards never reach httpentity.
	 */
	MultipartEntityBuilder entity = MultipartEntityBuilder.create();
	HttpEntity httpentity;
	/**
	 * Assigned in the constructor before buildMultipartEntity runs, since that method reads it as
	 * the part name for every file.
	 */
	private String FILE_PART_NAME;

	private final Response.Listener<JSONObject> mListener;
	private final File[] mFilePart;
	private final Map<String, Object> mStringPart;
	private Map<String, Object> headerParams;

	public MultipartRequestMultipleFiles(String url, File[] mFile, Map<String, Object> mStringParts, String fileParameterName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
	{
		super(Method.POST, url, errorListener);
		this.mListener = listener;
		this.mFilePart = mFile;
		this.mStringPart = mStringParts;
		this.FILE_PART_NAME = fileParameterName;
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			entity.setCharset(CharsetUtils.get("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Must follow the field assignments above, which it reads, and precede build() below.
		buildMultipartEntity();

		httpentity = entity.build();
	}

	private void buildMultipartEntity()
	{
		// An empty array adds no file parts; a null array throws here and the request is never
		// created.
		FileBody[] fileBodys = new FileBody[mFilePart.length];

		for (int i = 0; i < mFilePart.length; i++) {
			// Every file is declared image/jpeg, and its upload name is generated from the clock
			// rather than taken from the file itself.
			fileBodys[i]= new FileBody(mFilePart[i], ContentType.create("image/jpeg"), "tsm-job-image-" + System.currentTimeMillis() + ".jpg");
			// The same part name is repeated once per file, so the server receives several values
			// under one field.
			entity.addPart(FILE_PART_NAME, fileBodys[i]);

			Log.e("files sending", fileBodys[i].getFilename());
		}

		// A null map simply means no text fields are sent.
		if(mStringPart != null)
		{
			for(Map.Entry<String, Object> entry : mStringPart.entrySet())
			{
				try
				{
					// A null map value makes toString() throw; the catch below swallows it, so
					// that field is skipped and the remaining entries are still added.
					entity.addTextBody(entry.getKey(), entry.getValue().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}
		}
	}
	@Override
	public String getBodyContentType() {
		// The value includes the boundary string the builder generated, which must match the
		// separators written by getBody.
		return httpentity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The whole multipart body, files included, is buffered in memory; if writing fails,
		// whatever was written before the failure is returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			httpentity.writeTo(bos);
		} catch (IOException e) {
			e.printStackTrace();
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

		// If decoding or JSON parsing fails, the error listener gets a ParseError.
		JSONObject jsonObject = new JSONObject();

		try {
			// Decodes the bytes with the charset from the response's Content-Type header, falling
			// back to Volley's default when none is given.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			jsonObject = new JSONObject(jsonString);

		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
			return Response.error(new ParseError(e));
		}

		// The cache entry is derived from the response headers, so Volley's caching follows the
		// server's cache directives.
		return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
