/*
 * Starts an analytics session, takes a feed URL from the launch intent's "url" extra or from a
 * fixed fallback, and fetches that XML feed on a background thread after a two-second pause. The
 * thread stores a value from the feed's first item in ad_url and signals a UI-thread handler. The
 * handler opens wv1 with that value, or opens Main2 on failure or when the value is too short, and
 * then finishes this activity.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Main extends Activity {
	private String ad_url;
	private String TAG = "metro";
	GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-XXXXXXXX-X", 2, this);
        tracker.trackEvent("捷運報-android", "程式啟動", "", 0);
        Log.i(TAG,"程式啟動");
        // When there is no extras bundle, getExtras returns null, so the lookup throws inside this
        // try and the catch sets the fallback URL.
        try{
	        Intent intent1 = this.getIntent();
	        Bundle budel = intent1.getExtras();
	        ad_url = budel.getString("url");
	        Log.i(TAG,ad_url);
        }catch(Exception e){
        	ad_url = "http://news.example/pad/news_2013/xml/Approach_MRT.xml";
        	Log.i(TAG,"沒有推播過來的資料沒有推播過來的資料："+e);
        }
        Log.i(TAG, "ad_url:" + ad_url);
        thread_download_do();
    }
    /**
     * start throws IllegalThreadStateException on a thread that was already started. The catch
     * then wraps the old thread as a Runnable in a new Thread, so run executes again.
     */
    private void thread_download_do() {
        try {
        	thread_download.start();
        } catch (Exception e) {
            thread_download = new Thread(thread_download);
            thread_download.start();
        }
    }

    Thread thread_download = new Thread() {

        public void run() {
            try {

                sleep(2000);
                URL url = new URL(ad_url);
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = docBuilder.parse(url.openStream());
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("item");
   				Log.i(TAG,nList.item(0).getChildNodes().item(1).getTextContent());
   				// Child node lists include text nodes such as whitespace, so index 1 is the item's
   				// second child node and not necessarily its second element. An empty item list
   				// throws here and leads to message 1.
   				ad_url = nList.item(0).getChildNodes().item(1).getTextContent();
                handler_download.sendEmptyMessage(0);
            } catch (Exception e) {
                Log.i(TAG, "thread_type error:" + e);
                handler_download.sendEmptyMessage(1);
            }
        }
    };

    /**
     * This handler is created while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread, where it can start activities. Message 0 means success
     * and message 1 means failure.
     */
    Handler handler_download = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:

                    // For example, an extracted value of "abc" has length 3 and goes to Main2,
                    // while a full http URL goes to wv1.
                    if (ad_url.length() < 10) {
                        Log.i(TAG, "無效的網址");
                        Intent intent = new Intent();
                        intent.setClass(Main.this, Main2.class);
                        startActivity(intent);
                        Main.this.finish();
                    } else {
                        Log.i(TAG, "main handler_download 成功");
                        Intent int_wv = new Intent();
                        int_wv.setClass(Main.this, wv1.class);
                        Bundle bun_wv = new Bundle();
                        bun_wv.putString("url", ad_url);
                        bun_wv.putString("title", "請點選左方圖示，進入首頁");
                        bun_wv.putString("type", "a");
                        int_wv.putExtras(bun_wv);
                        startActivity(int_wv);
                        Main.this.finish();
                    }
                    break;
                case 1:
                    Log.i(TAG, "main handler_download 失敗");
                    Intent intent = new Intent();
                    intent.setClass(Main.this, Main2.class);
                    startActivity(intent);
                    Main.this.finish();
                    break;
            }
        }
    };
    
}
