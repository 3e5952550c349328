/*
 * Shows a stock web page in an embedded WebView and wires a bottom bar of buttons that switch
 * between screens. onCreate sets the layout, then findViews fills the view fields, then
 * setListener attaches the listener objects held in fields, and then the stock button is drawn as
 * the current one. Bar buttons for other screens start the target activity and finish this one.
 * The detail and bookmark buttons start news2 with page_name, zip_name and page_id extras and keep
 * this screen on the back stack. A page load error shows a toast and closes the screen.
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

public class stock extends Activity {
	private String TAG="metro";
	private Button stock_bt_news,bt_news,bt_weather,bt_stock,bt_bookmark,bt_brokennews;
	private WebView wv1;
	/**
	 * Opens news2 for the stock page; no finish here, so going back from news2 returns to this
	 * screen.
	 */
	View.OnClickListener stock_bt_news_click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();intent.setClass(stock.this,news2.class);
			Bundle bundle=new Bundle();
			bundle.putString("page_name","看盤室");
			bundle.putString("zip_name", "stock.zip");
			bundle.putString("page_id","stock");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	View.OnClickListener bt_news_click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "按下 新聞 按鈕");
			Intent intent=new Intent();intent.setClass(stock.this,news.class);startActivity(intent);
			// Finishing after startActivity replaces this screen instead of stacking it under the
			// new one, so switching tabs does not pile up screens.
			finish();
		}
	};
	View.OnClickListener bt_weather_click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "按下 天氣 按鈕");
			Intent intent=new Intent();intent.setClass(stock.this,weather.class);startActivity(intent);
			finish();
		}
	};
	/**
	 * This is the current screen, so its own bar button only logs and starts nothing.
	 */
	View.OnClickListener bt_stock_click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "按下 股市 按鈕");
		}
	};
	/**
	 * The bookmark button reuses news2 with a different page_id and archive name, and also leaves
	 * this screen open beneath it.
	 */
	View.OnClickListener bt_bookmark_click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "按下 書籤 按鈕");
			Intent intent=new Intent();intent.setClass(stock.this,news2.class);
			Bundle bundle=new Bundle();
			bundle.putString("page_name","書籤");
			bundle.putString("zip_name", "bookmark.zip");
			bundle.putString("page_id","bookmark");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	View.OnClickListener bt_brokennews_click=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "按下 通報  按鈕");
			Intent intent=new Intent();intent.setClass(stock.this,brokennews.class);
			startActivity(intent);
			finish();
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock);
		// Order matters: both calls must run before bt_stock and wv1 are used below, since those
		// fields stay null until findViews assigns them.
		findViews();setListener();
		bt_stock.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_current));
		Drawable img=getResources().getDrawable(R.drawable.bt_stock_h);
		// setCompoundDrawables draws nothing without bounds, so they are set to the image's
		// minimum size; the top slot puts the highlighted icon above the label.
		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		bt_stock.setCompoundDrawables(null, img, null, null);
		wv1.getSettings().setJavaScriptEnabled(true);
		wv1.getSettings().setPluginsEnabled(true);
		wv1.loadUrl("http://www.news-site.example/pad/simple/stock.php");
		// Setting a WebViewClient keeps link navigation inside wv1. The default
		// shouldOverrideUrlLoading returns false, so every URL loads here.
		wv1.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// After the toast, finish returns the user to whatever screen lies below this one.
				Toast.makeText(stock.this,R.string.error_intent, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	/**
	 * Each id must exist in R.layout.stock, otherwise the field stays null and setListener fails
	 * on it.
	 */
	private void findViews(){
		stock_bt_news=(Button)findViewById(R.id.stock_bt_news);
		wv1=(WebView)findViewById(R.id.stock_wv1);
		bt_news=(Button)findViewById(R.id.bt_news);
		bt_weather=(Button)findViewById(R.id.bt_weather);
		bt_stock=(Button)findViewById(R.id.bt_stock);
		bt_bookmark=(Button)findViewById(R.id.bt_bookmark);
		bt_brokennews=(Button)findViewById(R.id.bt_brokenews);
	}
	private void setListener(){
		stock_bt_news.setOnClickListener(stock_bt_news_click);
		bt_news.setOnClickListener(bt_news_click);
		bt_weather.setOnClickListener(bt_weather_click);
		bt_stock.setOnClickListener(bt_stock_click);
		bt_bookmark.setOnClickListener(bt_bookmark_click);
		bt_brokennews.setOnClickListener(bt_brokennews_click);
	}
	// Back key walks the web history first, then closes the screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key is consumed. Every other key or action goes to the
		// default Activity handling.
		switch(event.getAction()){
		case KeyEvent.ACTION_DOWN:
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if(wv1.canGoBack()) wv1.goBack();
				else finish();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
