/*
 * A LinearLayout that inflates the bt_menu layout into itself, finds the news button and gives it
 * a click handler that only writes a log entry. Of the five public button fields, only bt_news is
 * ever assigned.
 */
package net.lantetix.metro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class Bt_menu extends LinearLayout {
	private View mView;
	private Context mContext;
	private String TAG = "metro";
	public Button bt_brokenews,bt_news,bt_bookmark,bt_stock,bt_weather;
	
	public Bt_menu(Context context) {
		super(context);
		mContext = context;
        mView = LayoutInflater.from(mContext).inflate(R.layout.bt_menu, null);		
        addView(mView);
		// findViews must run before setListener, because setListener dereferences bt_news.
		findViews();
        setListener();
	}
	private void findViews() {
		bt_news = (Button)mView.findViewById(R.id.bt_news);
	}
	private void setListener() {
		bt_news.setOnClickListener(bt_news_click);
	}
	View.OnClickListener bt_news_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.i(TAG,"這是class的按鈕");
		}
	};
	
	public interface bt_meun_face {
	    void onButtonClick(Bt_menu object);
	}
}
