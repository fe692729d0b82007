/*
 * Sends JSON requests to a server with Volley, queuing each one on the shared
 * ApplicationController instance. The constructor reads the stored user email from private
 * preferences once. Every request builder except postBody attaches that email and an auth token as
 * headers, and the token is read again each time headers are built. patchJson, postJson and
 * putJson override response parsing, so an empty body with an accepted status becomes an empty
 * JSON object. The methods return at once, and results reach the caller only through the listeners
 * passed in.
 */
package com.tortavo.consumer.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class ApiClient implements HttpStack {

	/**
	 * Lowercased copy of the stored email, fixed at construction, so a later change to the stored
	 * value is not seen by this instance.
	 */
	String userEmail;
	SharedPreferences preferences;
	String TAG = "APICommunication";
	
	public ApiClient(Context context) {

		preferences = context.getSharedPreferences(
				"CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
		// The empty-string default means toLowerCase has a string to work on when no email has
		// been stored.
		userEmail = preferences.getString(
				"USER_EMAIL_ID", "").toLowerCase();

	}

	/**
	 * Sends the object as the body, with an override header asking the server to treat the request
	 * as PATCH.
	 */
	public void patchJson(String url, JSONObject jsonObject,
			Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener) {

		// The four-argument constructor picks POST when the body object is non-null and GET when
		// it is null, so the method override below rides on that base method.
		JsonObjectRequest requestJson = new JsonObjectRequest(url, jsonObject, responseListener, errorListener){

			@Override
			protected Response<JSONObject> parseNetworkResponse(
					NetworkResponse response) {

				try {
					String json = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers));
					
					// Starts as an empty object so that an empty body still has a value to hand
					// back as a success.
					JSONObject object = new JSONObject();
					
					// Parsing here, before the status check, means a malformed non-empty body
					// raises JSONException and is returned as a ParseError.
					if(json.length() > 0){
						object = new JSONObject(json);	
					}
					
					// Only status 200 counts here; for example, an empty body with status 201 or
					// 204 skips this branch and goes on to the library's own parsing.
					if (json.length() == 0 && response.statusCode == 200) {
						return Response.success(object,
								HttpHeaderParser.parseCacheHeaders(response));
					}

					// Non-empty bodies are parsed a second time by the base class, which builds
					// the object actually delivered to the listener.
					return super.parseNetworkResponse(response);
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					return Response.error(new ParseError(jsonException));
				}

			}
			// Builds the headers for each send; the token comes from preferences at that moment,
			// and getString yields null when no AUTH_TOKEN is stored.
			public Map<String, String> getHeaders() {

				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("X-User-Token",
						ApiClient.this.preferences.getString(
								"AUTH_TOKEN", null));
				localHashMap.put("X-User-Email",
						ApiClient.this.userEmail);
				localHashMap.put("X-HTTP-Method-Override", "PATCH");
				return localHashMap;
			}
		};
		ApplicationController.getInstance().addToRequestQueue(requestJson);

	}

	/**
	 * Sends a GET with no body, carrying the same user token and email headers.
	 */
	public void getJson(String url, Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener) {

		JsonObjectRequest requestJson = new JsonObjectRequest(Request.Method.GET, url,
				null, responseListener, errorListener) {

			public Map<String, String> getHeaders() {

				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("X-User-Token",
						ApiClient.this.preferences.getString(
								"AUTH_TOKEN", null));
				localHashMap.put("X-User-Email",
						ApiClient.this.userEmail);

				return localHashMap;
			}
		};

		// Logs the request's string form before it is queued.
		Log.d(TAG, "Json String" + requestJson);
		ApplicationController.getInstance().addToRequestQueue(requestJson);
	}

	/**
	 * Sends a DELETE with no body and adds an explicit JSON content type to the auth headers.
	 */
	public void deleteJson(String url,Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener) {

		JsonObjectRequest requestJson = new JsonObjectRequest(Request.Method.DELETE,url,null,responseListener,errorListener) {

			public Map<String, String> getHeaders() {

				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("X-User-Token",
						ApiClient.this.preferences.getString(
								"AUTH_TOKEN", null));
				localHashMap.put("X-User-Email",
						ApiClient.this.userEmail);
				localHashMap.put("Content-Type", "application/json; charset=utf-8");
				return localHashMap;
			}
		};

		ApplicationController.getInstance().addToRequestQueue(requestJson);
	}
	
	/**
	 * Same empty-body handling as patchJson, but it also accepts 201: an empty body with status
	 * 201 is returned as an empty object, not handed to the base parser.
	 */
	public void postJson(String url, JSONObject jsonObject,
			Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener) {

		JsonObjectRequest requestJson = new JsonObjectRequest(url, jsonObject,
				responseListener, errorListener) {
			protected Response<JSONObject> parseNetworkResponse(
					NetworkResponse response) {
				try {
					String json = new String(response.data,
							HttpHeaderParser.parseCharset(response.headers));
					
					JSONObject object = new JSONObject();
					
					if(json.length() > 0){
						object = new JSONObject(json);	
					}
					
					// Either 200 or 201 with a zero-length body short-circuits to success; other
					// statuses fall through.
					if (json.length() == 0
							&& (response.statusCode == 200 || response.statusCode == 201)) {
						return Response.success(object,
								HttpHeaderParser.parseCacheHeaders(response));
					}

					return super.parseNetworkResponse(response);
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					return Response.error(new ParseError(jsonException));
				}

			}

			public Map<String, String> getHeaders() {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("X-User-Token",
						ApiClient.this.preferences.getString(
								"AUTH_TOKEN", null));
				localHashMap.put("X-User-Email",
						ApiClient.this.userEmail);
				return localHashMap;
			}
		};

		ApplicationController.getInstance().addToRequestQueue(requestJson);
	}
	
	/**
	 * POST without the custom parsing, adding a JSON content type and passing a caller-chosen tag
	 * along with the request to the queue helper.
	 */
	public void postJsonWithTag(String url, JSONObject jsonObject,
			Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener, String tag) {
		JsonObjectRequest requestJson = new JsonObjectRequest(url, jsonObject,
				responseListener, errorListener) {
			public Map<String, String> getHeaders() {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("X-User-Token",
						ApiClient.this.preferences.getString(
								"AUTH_TOKEN", null));
				localHashMap.put("X-User-Email",
						ApiClient.this.userEmail);
				localHashMap.put("Content-Type", "application/json");
				return localHashMap;
			}
		};

		Log.d("ApplicationController", "AppController Instance" + ApplicationController.getInstance());
		// The tag goes to the two-argument overload of addToRequestQueue, unlike every other
		// method here.
		ApplicationController.getInstance().addToRequestQueue(requestJson, tag);
	}

	/**
	 * POST using only Volley's default headers and parsing, so neither the user token nor the
	 * email header is sent.
	 */
	public void postBody(String url, JSONObject jsonObject,
			Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener) {

		JsonObjectRequest requestJson = new JsonObjectRequest(url, jsonObject,
				responseListener, errorListener) {
		};
		ApplicationController.getInstance().addToRequestQueue(requestJson);
	}

	/**
	 * Explicit PUT with the same empty-body rule as patchJson, where only status 200 turns an
	 * empty response into an empty object.
	 */
	public void putJson(String url, JSONObject jsonObject,
			Response.Listener<JSONObject> responseListener,
			Response.ErrorListener errorListener) {
		JsonObjectRequest requestJson = new JsonObjectRequest(
				Request.Method.PUT, url, jsonObject, responseListener,
				errorListener) {

			protected Response<JSONObject> parseNetworkResponse(
					NetworkResponse response) {

				try {

					String json = new String(response.data,
							HttpHeaderParser
									.parseCharset(response.headers));
					
					JSONObject object = new JSONObject();
					
					if(json.length() > 0){
						object = new JSONObject(json);
					}
										

					if (json.length() == 0 && response.statusCode == 200) {
						return Response.success(
								object,
								HttpHeaderParser
										.parseCacheHeaders(response));
					}
					return super.parseNetworkResponse(response);
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					return Response.error(new ParseError(jsonException));
				}
			}

			public Map<String, String> getHeaders() {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("X-User-Token",
						ApiClient.this.preferences.getString(
								"AUTH_TOKEN", null));
				localHashMap.put("X-User-Email",
						ApiClient.this.userEmail);
				return localHashMap;
			}
		};

		ApplicationController.getInstance().addToRequestQueue(
			requestJson);

	}

	@Override
	public HttpResponse performRequest(Request<?> request,
			Map<String, String> additionalHeaders) {
		return null;
	}
}
