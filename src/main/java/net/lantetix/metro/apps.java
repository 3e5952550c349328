package net.lantetix.metro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

public class apps extends Activity {
	private String TAG = "metro";
	private Button bt_back;
	private WebView wv;

	/**
	 * Scratch list reused for every tapped link to rebuild a three-part array.
	 */
	private ArrayList<String> url_ary_list = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps);
		findViews();
		setListener();

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginsEnabled(true);
		wv.loadUrl("http://www.metro-portal.example/pad/simple/allapp_android.htm");
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String[] url_ary = url.split("://");
				Log.i(TAG, url_ary[0]);
				// a link that is not an app link goes to its viewer
				if (url_ary[0].equals("http") || url_ary.length < 2 || (url_ary.length == 2 && url_ary[1].split("//").length < 2)) {
					Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(ie);
				} else {
					// app links look like scheme://package//activity
					if (url_ary.length == 2) {
						String[] url_ary2 = url_ary[1].split("//");
						url_ary_list.clear();
						url_ary_list.add(url_ary[0]);
						url_ary_list.add(url_ary2[0]);
						url_ary_list.add(url_ary2[1]);
						// url_ary is now {p, a.b, Main}; a URL containing :// twice already splits
						// into three parts and skips this rebuild.
						url_ary = url_ary_list.toArray(new String[url_ary_list
								.size()]);
					}
					try {
						Intent i1 = new Intent();
						// Starts class a.b.Main in package a.b; if that fails, the market details
						// page for a.b is opened instead.
						i1.setClassName(url_ary[1], url_ary[1] + "." + url_ary[2]);
						startActivity(i1);

					} catch (Exception e) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri
								.parse("market://details?id=" + url_ary[1]));
						startActivity(marketIntent);
					}
				}
				// Returning true keeps the WebView from loading any tapped link itself.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.i(TAG, "" + errorCode);
				Toast.makeText(apps.this, R.string.error_intent,
						Toast.LENGTH_SHORT).show();
				finish();

			}
		});

	}

	private void findViews() {
		bt_back = (Button) findViewById(R.id.bt_back);
		wv = (WebView) findViewById(R.id.apps_wv);
	}

	private void setListener() {
		bt_back.setOnClickListener(bt_back_click);
	}

	View.OnClickListener bt_back_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();

		}
	};
}
