/*
 * Shows an ad page from the intent's "url" extra, with its "title" extra as the label and its
 * "type" used only in the log. Leaving starts Main2 and finishes this screen, so Back from Main2
 * does not return to the ad.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * 廣告頁：顯示 Main 傳來的網址，按左方圖示進入首頁
 */
public class wv1 extends Activity {
	private String TAG = "metro";
	private Button bt_back;
	private TextView tv_label;
	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wv1);
		findViews();
		setListener();

		Bundle bundle = this.getIntent().getExtras();
		Log.i(TAG, "廣告:" + bundle.getString("type") + ":" + bundle.getString("url"));
		tv_label.setText(bundle.getString("title"));
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(bundle.getString("url"));
	}

	private void findViews() {
		bt_back = (Button) findViewById(R.id.bt_back);
		// The ids come from the layout named wv1, which must declare these two ids as well.
		tv_label = (TextView) findViewById(R.id.news_content_tv_label);
		wv = (WebView) findViewById(R.id.news_comment_wv);
	}

	private void setListener() {
		bt_back.setOnClickListener(bt_back_click);
	}

	View.OnClickListener bt_back_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "離開廣告，進入首頁");
			Intent intent = new Intent();
			// Main2 is started before finish so the ad is replaced, not just closed.
			intent.setClass(wv1.this, Main2.class);
			startActivity(intent);
			finish();
		}
	};
}
