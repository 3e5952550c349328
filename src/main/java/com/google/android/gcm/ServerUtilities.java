/*
 * Posts a push registration id to the news server as one url-encoded form field. Only an HTTP 200
 * reply marks the device as registered on the server through GCMRegistrar; any other status or an
 * IOException is logged and returns false.
 */
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 把推播的註冊 id 登記到新聞伺服器
 */
public final class ServerUtilities {
	private static final String TAG = "metro";
	private static final String SERVER_URL = "http://news.example/pad/android_reg_2.php";

	/**
	 * 登記註冊 id，成功時記下已在伺服器註冊
	 * @return 是否登記成功
	 */
	public static boolean register(Context context, String regId) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// The id is URL-encoded and sent as UTF-8 bytes, which matches the charset in the
			// Content-Type header.
			out.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
			out.close();
			// Reading the status waits for the reply, so a redirect or any code other than 200
			// counts as a failure.
			int status = conn.getResponseCode();
			conn.disconnect();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "註冊 id 登記失敗:" + status);
				return false;
			}
		} catch (IOException e) {
			Log.i(TAG, "註冊 id 登記錯誤:" + e);
			return false;
		}
		// This is reached only after a 200, so a failed attempt leaves the registered flag as it
		// was.
		GCMRegistrar.setRegisteredOnServer(context, true);
		Log.i(TAG, "註冊 id 已登記:" + regId);
		return true;
	}
}
