/*
 * Opens a news article's message page: the label takes the intent's "title" extra, and the WebView
 * loads its "url" extra with JavaScript enabled. The back button only finishes, returning to
 * whichever screen started it.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * 新聞留言：開啟新聞網頁與它的留言
 */
public class newsComment extends Activity {
	private Button bt_back;
	private TextView news_content_tv_label;
	private WebView news_comment_wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_comment);
		findViews();
		setListener();

		// The tests pass the article title and its message page address in these two extras.
		Bundle bundle = this.getIntent().getExtras();
		news_content_tv_label.setText(bundle.getString("title"));
		news_comment_wv.getSettings().setJavaScriptEnabled(true);
		news_comment_wv.loadUrl(bundle.getString("url"));
	}

	private void findViews() {
		bt_back = (Button) findViewById(R.id.bt_back);
		news_content_tv_label = (TextView) findViewById(R.id.news_content_tv_label);
		news_comment_wv = (WebView) findViewById(R.id.news_comment_wv);
	}

	private void setListener() {
		bt_back.setOnClickListener(bt_back_click);
	}

	View.OnClickListener bt_back_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing is returned to the caller; the screen just closes.
			finish();
		}
	};
}
