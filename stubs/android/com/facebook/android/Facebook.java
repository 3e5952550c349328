/*
 * Stand-in for the Facebook SDK's Facebook class (sign-in and sharing service), which can't be had here.
 * authorize() signs in at once with a token of its own; request() and the "feed" dialog talk to the graph
 * stand-in at https://graph.facebook.com, which stubs/hosts points at this machine.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class Facebook {
	private static final String TAG = "Facebook";
	private static final String GRAPH_URL = "https://graph.facebook.com/";
	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Signs in at once: keeps a new access token and its expiry, and completes. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Unlike the SDK, which shows Facebook's login, this stub never waits for the user and
		// never calls onCancel or onError.
		signIn();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	/** Sign-in finishes inside authorize(), so no activity result is left to handle. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** GETs a graph path with the access token, if signed in, and returns the body as the graph answers it. */
	public String request(String graphPath) throws IOException {
		String query = accessToken == null ? "" : "?access_token=" + URLEncoder.encode(accessToken, "UTF-8");
		return read((HttpURLConnection) new URL(GRAPH_URL + graphPath + query).openConnection());
	}

	/** The "feed" dialog posts its params to the signed-in user's feed and completes with the new post's id. */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		if (!isSessionValid()) {
			signIn();
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		final String url = GRAPH_URL + "me/" + action;
		// The SDK shows this dialog in a WebView for the user to confirm. This stub posts at once
		// on its own thread.
		new Thread() {
			public void run() {
				try {
					StringBuilder form = new StringBuilder("access_token=" + URLEncoder.encode(accessToken, "UTF-8"));
					for (String key : parameters.keySet()) {
						form.append('&').append(key).append('=')
								.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					final JSONObject answer = new JSONObject(read(connection));
					handler.post(new Runnable() {
						public void run() {
							if (answer.has("error")) {
								listener.onFacebookError(new FacebookError(answer.optString("error")));
							} else {
								Bundle values = new Bundle();
								values.putString("post_id", answer.optString("id"));
								listener.onComplete(values);
							}
						}
					});
				} catch (final Exception e) {
					Log.i(TAG, "dialog " + action + " error:" + e);
					handler.post(new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.toString(), -1, url));
						}
					});
				}
			}
		}.start();
	}

	private void signIn() {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Log.i(TAG, "signed in");
	}

	private static String read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
