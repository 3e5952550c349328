/*
 * Downloads an XML list of types, builds one button per type plus a closing button, and opens
 * brokennewsUpload for the chosen type. onCreate shows a progress dialog and starts a background
 * thread that parses the list into three parallel arrays. The thread signals a handler, which
 * dismisses the dialog and either builds the buttons or shows an error toast. Button ids are array
 * indexes, which onClick uses to pick the id, title and URL it passes on.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class brokennewsType extends Activity implements View.OnClickListener {
	private String TAG = "metro";
	/**
	 * Parallel arrays: index i of each holds the id, title and URL of the i-th item; the thread
	 * assigns them before it signals the handler.
	 */
	private String[] id_ary, title_ary, url_ary;
	private String type_xml_url = "http://www.metro-portal.example/pad/simple/content/breaking_news_type.xml";
	Button bt_back;
	private LinearLayout ll1;
	private ProgressDialog d;
	GoogleAnalyticsTracker tracker;

	private ArrayList<String> id_ary_list = new ArrayList<String>();
	private ArrayList<String> title_ary_list = new ArrayList<String>();
	private ArrayList<String> url_ary_list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brokennews_type);
		findViews();
		setListener();
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 2, this);
		thread_type_do();
	}

	private void findViews() {
		bt_back = (Button) findViewById(R.id.bt_back);
		ll1 = (LinearLayout) findViewById(R.id.brokennews_type_ll1);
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

	/**
	 * Runs the download off the UI thread; message 0 means the arrays are ready, and 1 means an
	 * exception was caught, including one from a missing child node.
	 */
	Thread thread_type = new Thread() {
		@Override
		public void run() {

			try {
				id_ary_list.clear();
				title_ary_list.clear();
				url_ary_list.clear();

				URL FILE_URL = new URL(type_xml_url);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(FILE_URL.openStream());
				doc.getDocumentElement().normalize();
				NodeList nodeAry = doc.getElementsByTagName("item");

				// Children 1, 3 and 5 are the first three elements of an item when whitespace text
				// separates them.
				for (int i = 0; i < nodeAry.getLength(); i++) {
					id_ary_list.add(nodeAry.item(i).getChildNodes().item(1)
							.getTextContent());
					title_ary_list.add(nodeAry.item(i).getChildNodes().item(3)
							.getTextContent());
					url_ary_list.add(nodeAry.item(i).getChildNodes().item(5)
							.getTextContent());

				}
				id_ary = id_ary_list.toArray(new String[id_ary_list.size()]);
				title_ary = title_ary_list
						.toArray(new String[title_ary_list.size()]);
				url_ary = url_ary_list.toArray(new String[url_ary_list.size()]);
				handler_paper.sendEmptyMessage(0);

			} catch (Exception e) {
				Log.i(TAG, "thread_type error:" + e);

				handler_paper.sendEmptyMessage(1);
			}

		}

	};

	/**
	 * Created as a field on the main thread, so its messages run there, where views may be
	 * changed.
	 */
	Handler handler_paper = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The dialog is dismissed for both outcomes before the switch.
			d.dismiss();

			switch (msg.what) {
			case 0:

				for (int i = 0; i < id_ary.length; i++) {

					LinearLayout.LayoutParams bt1_lp = new LinearLayout.LayoutParams(
							getPixels(250), getPixels(56));
					bt1_lp.gravity = Gravity.CENTER_HORIZONTAL;
					bt1_lp.topMargin = getPixels(8);
					Button bt1 = new Button(brokennewsType.this);

					// The id equals the array index so onClick can look the item up; e.g. the
					// third button gets id 2.
					bt1.setId(i);
					bt1.setLayoutParams(bt1_lp);

					bt1.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
					bt1.setText(title_ary[i]);
					bt1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.brokennews_type_bt));
					bt1.setPadding(getPixels(60), 0, 0, 0);
					bt1.setTextSize(24);
					bt1.setTextColor(Color.parseColor("#ffffff"));
					bt1.setOnClickListener(brokennewsType.this);
					ll1.addView(bt1);

				}
				// One extra button after the list closes this screen through its own listener, so
				// it never reaches onClick.
				LinearLayout.LayoutParams bt1_lp = new LinearLayout.LayoutParams(
						getPixels(250), getPixels(56));
				bt1_lp.gravity = Gravity.CENTER_HORIZONTAL;
				bt1_lp.topMargin = getPixels(8);
				Button bt1 = new Button(brokennewsType.this);

				bt1.setLayoutParams(bt1_lp);
				bt1.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				bt1.setText("\u770b\u6700\u65b0\u901a\u5831");
				bt1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.brokennews_type_bt2));
				bt1.setPadding(getPixels(60), 0, 0, 0);
				bt1.setTextSize(24);
				bt1.setTextColor(Color.parseColor("#ffffff"));
				bt1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
				ll1.addView(bt1);
				break;
			default:
				Toast.makeText(brokennewsType.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
			}

		}
	};

	private void thread_type_do() {
		Log.i(TAG, "thread_type_do");

		d = new ProgressDialog(this);
		d.setMessage("\u8cc7\u6599\u4e0b\u8f09\u4e2d\u2026");
		d.show();

		try {
			thread_type.start();
		} catch (Exception e) {
			// start() on a thread that has already started throws IllegalThreadStateException; a
			// Thread is also a Runnable, so a new thread wrapping it runs the same run() again.
			thread_type = new Thread(thread_type);
			thread_type.start();

		}
	}

	/**
	 * Converts dip to pixels with the display density and truncates; at density 1.5, 250 dip gives
	 * 375 and 8 dip gives 12.
	 */
	private int getPixels(int dipValue) {
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, r.getDisplayMetrics());
		return px;
	}

	@Override
	public void onClick(View v) {
		// v.getId() indexes the three arrays, which holds for the list buttons because their ids
		// were set from the loop index.
		Log.i(TAG, "v:" + v.getId() + ":/\u6377\u904b\u5831/android/\u901a\u5831/"
				+ title_ary[v.getId()]);

		tracker.trackPageView("/\u6377\u904b\u5831/android/\u901a\u5831/" + title_ary[v.getId()]);

		Intent intent = new Intent();
		intent.setClass(brokennewsType.this, brokennewsUpload.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", id_ary[v.getId()]);
		bundle.putString("title", title_ary[v.getId()]);
		bundle.putString("url", url_ary[v.getId()]);
		intent.putExtras(bundle);
		startActivity(intent);

	}

}
