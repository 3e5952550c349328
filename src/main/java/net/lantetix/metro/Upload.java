/*
 * Sends a list of form fields as a POST to one fixed URL on a background thread, then closes a
 * progress dialog. thread_post_do keeps the fields and dialog in static fields that the worker
 * thread and handler read later. A second call made before the first post ends replaces both
 * values. The worker logs the response body and sends the handler code 0 on success or 1 on any
 * exception, and the handler dismisses the dialog in both cases.
 */
package net.lantetix.metro;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Upload {
	private static final String TAG = "Upload";
	
	static ProgressDialog dialog ;
	private static List<NameValuePair> nVP ;
	
	private static String urlString = "http://news-portal.example/pad/android_upload_return2.php"; 
	
	public static void thread_post_do(List<NameValuePair> nameValuePairs,ProgressDialog d) {
		nVP = nameValuePairs ;
		dialog = d ;
		try{
			thread_post.start();
		}catch(Exception e){
			// a thread can only be started once; wrap it in a fresh one
			new Thread(thread_post).start();
		}
	}
	
	
	/**
	 * Built with no looper argument, it runs handleMessage on the looper of the thread that first
	 * loads this class.
	 */
	static Handler handler_paper = new Handler()
	{
		@Override
		public void handleMessage (Message msg)
		{

			super.handleMessage(msg);
			dialog.dismiss();
			switch (msg.what) {
				default:
				break;
			}
		}
	};
	
	
	static Thread thread_post = new Thread() {
		@Override
		public void run() {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(urlString);
				httppost.setEntity(new UrlEncodedFormEntity(nVP));

				HttpResponse response = httpclient.execute(httppost);
				String responseData = EntityUtils.toString(response.getEntity());
				Log.v(TAG , responseData);
				
				handler_paper.sendEmptyMessage(0);
			}catch (Exception e) {
				Log.i(TAG , "thread_post error:" + e);
				handler_paper.sendEmptyMessage(1);
			}
		}
	};

}
