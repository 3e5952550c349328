/*
 * Shows a page for a report category: the intent's "title" extra goes in the label and its "url"
 * extra is loaded in a WebView with JavaScript on. The back button finishes the activity.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * 通報分類的介紹頁
 */
public class brokennewsUrl extends Activity {
	private Button bt_back;
	private TextView brokennews_url_tv_label;
	private WebView brokennews_url_wv1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brokennews_url);
		findViews();
		// This works because bt_back_click is a field initialiser, so it is already set when
		// onCreate runs.
		setListener();

		Bundle bundle = this.getIntent().getExtras();
		brokennews_url_tv_label.setText(bundle.getString("title"));
		brokennews_url_wv1.getSettings().setJavaScriptEnabled(true);
		// A null or absent "url" extra reaches loadUrl as it is.
		brokennews_url_wv1.loadUrl(bundle.getString("url"));
	}

	private void findViews() {
		bt_back = (Button) findViewById(R.id.bt_back);
		brokennews_url_tv_label = (TextView) findViewById(R.id.brokennews_url_tv_label);
		brokennews_url_wv1 = (WebView) findViewById(R.id.brokennews_url_wv1);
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
