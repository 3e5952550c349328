/*
 * Registers the device for GCM push messages, then forwards straight to the news activity and
 * finishes. When GCM already holds a registration id but the app server has not recorded it, an
 * AsyncTask retries the server registration off the UI thread and unregisters from GCM if that
 * fails. A broadcast receiver for display-message intents is registered in onCreate and removed in
 * onDestroy.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.ServerUtilities;

public class Main2 extends Activity {
	private String TAG = "metro";
    AsyncTask<Void, Void, Void> mRegisterTask;
    GoogleAnalyticsTracker tracker;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        checkNotNull("http://news.example/pad/android_reg_2.php", "SERVER_URL");
        checkNotNull("YOUR_SENDER_ID", "SENDER_ID");
        // checkDevice and checkManifest throw if the device or the manifest cannot support GCM,
        // which stops onCreate before any registration happens.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.google.android.gcm.DISPLAY_MESSAGE"));
        final String regId = GCMRegistrar.getRegistrationId(this);
        GCMRegistrar.register(this, "YOUR_SENDER_ID");
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(this, "YOUR_SENDER_ID");  
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                Log.i(TAG,getString(R.string.already_registered));
            } else {
                // Try to register again, but not in the UI thread.
                final Context main = this;
                // ServerUtilities.register runs in doInBackground, which keeps the server call off
                // the UI thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
        			@Override
        			protected Void doInBackground(Void... params) {
        				// Register on our server
        				boolean registered = ServerUtilities.register(main, regId);
        				// At this point all attempts to register with the app
        				// server failed, so we need to unregister the device
        				// from GCM.
        				if (!registered) {
        					GCMRegistrar.unregister(main);
        				}
        				return null;
        			}
        			protected void onPostExecute(Void result) {
        				// Clearing the field in onPostExecute shows that no registration task is
        				// pending.
        				mRegisterTask = null;
        			}
                };
                mRegisterTask.execute(null, null, null);
        	}
    	}
    	//直接跳轉到新聞頁面
    	Intent int_news = new Intent();
    	// Every path reaches this point, even while the background task is still running, because
    	// execute returns at once.
    	int_news.setClass(Main2.this, news.class);
        startActivity(int_news);
    	Main2.this.finish();
    }
    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. Because onCreate finishes the
        // activity, this runs soon afterwards, and skipping it would leak the receiver.
        unregisterReceiver(mHandleMessageReceiver);
        super.onDestroy();
    }
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("message");
        }
    };
}
