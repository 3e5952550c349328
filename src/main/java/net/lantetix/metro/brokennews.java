/*
 * Shows a web page in a WebView beside a row of tab buttons. The news, weather and stock tabs open
 * their screens and close this one, the bookmark tab opens news2 on top of this one with bookmark
 * extras, and the top button opens the type list. Links load inside the same WebView, and the back
 * key steps back through its history before closing the screen. A page load error shows a toast
 * and closes the screen.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class brokennews extends Activity {

	private String TAG = "metro";

	private Button brokennews_bt1, bt_news, bt_weather, bt_stock,
	bt_bookmark, bt_brokennews;
	private WebView wv1;
	/**
	 * Google Analytics tracker from getInstance; its session is started in onCreate before any
	 * click can send a page view.
	 */
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.brokennews);
		findViews();
		setListener();
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 2, this);
		// Marks this screen's own tab as current with a highlighted background and icon.
		bt_brokennews.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bt_current));
		Drawable img = getResources().getDrawable(R.drawable.bt_brokenews_h);
		// setCompoundDrawables draws with the drawable's bounds, so they are set to its minimum
		// size first; without them the icon would have zero size.
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		bt_brokennews.setCompoundDrawables(null, img, null, null);
		wv1.getSettings().setJavaScriptEnabled(true);
		wv1.getSettings().setPluginsEnabled(true);
		wv1.loadUrl("http://www.metro-portal.example/et_report/mobile/area.php");
		wv1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView,
				// which is what lets the back key walk its history.
				wv1.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Toast.makeText(brokennews.this, R.string.error_intent,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});

	}

	private void findViews() {
		brokennews_bt1 = (Button) findViewById(R.id.brokennews_bt1);

		wv1 = (WebView) findViewById(R.id.brokennews_wv1);
		bt_news = (Button) findViewById(R.id.bt_news);
		bt_weather = (Button) findViewById(R.id.bt_weather);
		bt_stock = (Button) findViewById(R.id.bt_stock);
		bt_bookmark = (Button) findViewById(R.id.bt_bookmark);
		bt_brokennews = (Button) findViewById(R.id.bt_brokenews);
	}

	private void setListener() {
		brokennews_bt1.setOnClickListener(brokennews_bt1_click);
		bt_news.setOnClickListener(bt_news_click);
		bt_weather.setOnClickListener(bt_weather_click);
		bt_stock.setOnClickListener(bt_stock_click);
		bt_bookmark.setOnClickListener(bt_bookmark_click);
		bt_brokennews.setOnClickListener(bt_brokennews_click);
	}

	View.OnClickListener brokennews_bt1_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "\u53f3\u4e0a\u89d2\u901a\u5831\u6309\u9215");
			// Records a page view before opening the type list.
			tracker.trackPageView("/\u6377\u904b\u5831/android/\u901a\u5831/\u4e0a\u50b3\u5206\u985e\u5217\u8868");
			Intent intent = new Intent();
			intent.setClass(brokennews.this, brokennewsType.class);
			startActivity(intent);
		}
	};
	View.OnClickListener bt_news_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "\u6309\u4e0b \u65b0\u805e \u6309\u9215");
			Intent intent = new Intent();
			intent.setClass(brokennews.this, news.class);

			startActivity(intent);
			// Finishing after starting the next tab replaces this screen instead of stacking it.
			finish();
		}
	};
	View.OnClickListener bt_weather_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "\u6309\u4e0b \u5929\u6c23 \u6309\u9215");
			Intent intent = new Intent();
			intent.setClass(brokennews.this, weather.class);

			startActivity(intent);
			finish();
		}
	};
	View.OnClickListener bt_stock_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "\u6309\u4e0b \u80a1\u5e02 \u6309\u9215");
			Intent intent = new Intent();
			intent.setClass(brokennews.this, stock.class);

			startActivity(intent);
			finish();
		}
	};
	View.OnClickListener bt_bookmark_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "\u6309\u4e0b \u66f8\u7c64 \u6309\u9215");
			Intent intent = new Intent();
			intent.setClass(brokennews.this, news2.class);
			// Unlike the other tabs this one does not finish, so back returns here; news2 receives
			// the page_name, zip_name and page_id strings.
			Bundle bundle = new Bundle();
			bundle.putString("page_name", "\u66f8\u7c64");
			bundle.putString("zip_name", "bookmark.zip");
			bundle.putString("page_id", "bookmark");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	View.OnClickListener bt_brokennews_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This screen's own tab only logs the press.
			Log.i(TAG, "\u6309\u4e0b \u901a\u5831  \u6309\u9215");

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the down event is handled, so each back press goes back one page, or finishes at
		// the first page; returning true marks it consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (wv1.canGoBack()) {
					wv1.goBack();
				} else {
					finish();
				}
				return true;

			default:
				break;
			}

		}
		return super.onKeyDown(keyCode, event);
	}
}
