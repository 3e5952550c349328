/*
 * Drives the news home screen: it fetches a paper list XML over HTTP, lets the user pick a paper
 * in a dialog, downloads that paper's page XML and zip archive into the app's files directory,
 * unzips it, and builds one horizontal ViewPager of headlines per category from the extracted
 * files. Background threads report back through Handlers, with what 0 for success and 1 for
 * failure, so view changes happen on the UI thread. The steps form a chain: paper list, then
 * download, then list building, then a location-based weather lookup. Shared fields (the parallel
 * paper arrays, paper_num, zip_name, trans_time and the pending preference editor) must be set by
 * an earlier step before a later one reads them. The chosen paper is saved in SharedPreferences,
 * so a later launch can rebuild the screen from disk without the network.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.lantetix.layout.RefreshableView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Also acts as the RefreshableView's pull-down listener; onRefresh and the reload button both
 * start the same paper-list fetch.
 */
public class news extends Activity implements RefreshableView.RefreshListener {
	/**
	 * Both are created once and reused by thread_download for its two requests; request is
	 * re-pointed with setURI before each execute, so the requests must run one after the other, as
	 * they do.
	 */
	private HttpClient client;
    private HttpGet request;

	public SharedPreferences pref;
	private String TAG="metro";
	private Button news_bt_apps,news_bt_real,news_bt_reload;

	private LinearLayout news_linear_root;
	private ProgressDialog d;
	
	/**
	 * Each item element of this list supplies a name, a page XML URL, a zip URL, a zip name and a
	 * trans_time value.
	 */
	private String paper_xml_url="http://www.newspaper.example/pad/simple/content/paper.xml";
	/**
	 * handler_paper_type is "refresh" or "button", and tells handler_paper whether to end the
	 * pull-down or dismiss the progress dialog. zip_name and trans_time mirror the saved
	 * preferences for the paper currently on disk.
	 */
	private String handler_paper_type, zip_name, trans_time;
	
	private ArrayList<String> paper_ary_list = new ArrayList<String>();
	private ArrayList<String> paper_ary_list2 = new ArrayList<String>();
	
	/**
	 * These lists and paper_ary_list are parallel: index i of each describes the same item of the
	 * paper XML. The *_ary arrays are snapshots taken after the parse loop.
	 */
	private ArrayList<String> xml_url_ary_list = new ArrayList<String>();
	private ArrayList<String> zip_url_ary_list = new ArrayList<String>();
	private ArrayList<String> zip_name_ary_list = new ArrayList<String>();
	private ArrayList<String> trans_time_ary_list = new ArrayList<String>();
	
	private String[] paper_ary,xml_url_ary,zip_url_ary,zip_name_ary,trans_time_ary;
	/**
	 * paper_num is the index of the chosen paper in the parallel arrays, or -1 when the saved
	 * zip_name matches no item. news_num is the headline count of the category being built.
	 */
	private int paper_num,news_num;
	/**
	 * Each flag keeps a second paper fetch or weather lookup from starting while one runs; the
	 * matching handler clears it.
	 */
	private boolean paper_running,weather_running;
	/**
	 * Filled by onItemSelected_download but committed only by handler_download on success, so a
	 * failed download leaves the saved choice unchanged.
	 */
	private SharedPreferences.Editor preEdt;
	
	/**
	 * Scratch lists reused for every category in thread_listnews; they are cleared per category,
	 * while the arrays below are fresh copies handed to each adapter.
	 */
	private ArrayList<String> n_news_id_ary_list = new ArrayList<String>();
	private ArrayList<String> n_title_ary_list = new ArrayList<String>();
	private ArrayList<String> n_summary_ary_list = new ArrayList<String>();
	private ArrayList<String> n_content_ary_list = new ArrayList<String>();
	private ArrayList<String> n_image_ary_list = new ArrayList<String>();
	private ArrayList<String> n_on_line_ary_list = new ArrayList<String>();
	private ArrayList<String> n_url_ary_list = new ArrayList<String>();
	private ArrayList<String> n_photo_ary_list = new ArrayList<String>();
	private String[] n_news_id_ary,n_title_ary,n_summary_ary,n_content_ary,n_image_ary,n_on_line_ary,n_url_ary,n_photo_ary;
	
////// 更新訊息相關的宣告///////////////////
	private RefreshableView mRefreshableView;
	private ImageView news_iv_weather;
	private TextView news_tv_weather,news_tv_update;
	private Button bt_news,bt_weather,bt_stock,bt_bookmark,bt_brokennews;
////// 取得現在在哪裡?///////////////////
	private LocationManager mLocationManager01;
	private Location mLocation01 = null;
	private String strLocationPrivider = "";
	/**
	 * thread_weather appends the URL-encoded admin-area name to this prefix.
	 */
	private String weather_url="http://www.google.com/ig/api?hl=zh-tw&weather=";
	/**
	 * Application context whose getFilesDir holds newspage.xml, the newsdata tree and the weather
	 * icon.
	 */
	private Context path;
	/**
	 * Admin area from the last reverse geocode; it keeps its previous value when a lookup returns
	 * no address.
	 */
	private String city;
	
	/**
	 * weather_city is the display text "low℃-high℃ city"; it and temp_img are also stored in
	 * preferences.
	 */
	private String weather,weather_city;
	private String temp_img;
	
	/**
	 * Category pagers cycle through these four backgrounds by index i%4.
	 */
	private int[] viewpager_bg_ary={R.drawable.viewpager_bg01,R.drawable.viewpager_bg02,R.drawable.viewpager_bg03,R.drawable.viewpager_bg04};
	private int[] viewpager_page_color_ary={Color.parseColor("#2ba0e7"),Color.parseColor("#19efc3"),Color.parseColor("#ffd800"),Color.parseColor("#ff2f5a")};

	private AwesomePagerAdapter awesomeAdapter;
	/**
	 * Used by the adapter to inflate each headline view.
	 */
	private LayoutInflater mInflater;
	
	GoogleAnalyticsTracker tracker;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		
		findViews();
		setListener();
		mInflater = getLayoutInflater();
		
		tracker = GoogleAnalyticsTracker.getInstance();
		// Starts an analytics session that onDestroy stops; one page view is logged per creation.
		tracker.startNewSession("UA-00000000-0", 2, this);
        tracker.trackPageView("/捷運報/android/選單/新聞");
        
        bt_news.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_current));
		Drawable img = getResources().getDrawable( R.drawable.bt_news_h );
		// setCompoundDrawables draws with the drawable's own bounds, so they are set first or the
		// icon would not show.
		img.setBounds( 0, 0, img.getMinimumWidth(), img.getMinimumHeight() );
		bt_news.setCompoundDrawables( null, img, null, null );
	
		
		
		// Values from the last successful download; all four are null on first launch.
		pref = getSharedPreferences("PREF_LANTETIX", MODE_PRIVATE);
		zip_name=pref.getString("zip_name",null);
		trans_time=pref.getString("trans_time",null);
		weather_city=pref.getString("weather_city",null);
		temp_img=pref.getString("temp_img",null);
		
		
		if(trans_time!=null){
			news_tv_update.setText("更新:" + trans_time);
		}
		
		// client and request are made once here and reused by every download.
		path = getApplicationContext();
		client = new DefaultHttpClient();
        request = new HttpGet();
		
		mRefreshableView.setRefreshListener(this);
		
		// With a saved paper, the screen is rebuilt from files already on disk. run() is called
		// directly, so parsing and view building happen on the UI thread before the weather lookup
		// starts in the background. If that lookup is still running when handler_listnews calls
		// thread_weather_do again, that call returns at once because weather_running is set. With
		// no saved paper, nothing is shown until a reload or pull-down.
		if(zip_name!=null){
			thread_listnews.run();
			thread_weather_do();
		}
	}
	
	private void findViews() {
		news_bt_apps=(Button)findViewById(R.id.news_bt_apps);
		news_bt_real=(Button)findViewById(R.id.news_bt_real);
		news_bt_reload=(Button)findViewById(R.id.news_bt_reload);
		
		mRefreshableView=(RefreshableView)findViewById(R.id.news_refresh_view);
		news_linear_root=(LinearLayout)findViewById(R.id.news_linear_root);
		news_iv_weather=(ImageView)findViewById(R.id.news_iv_weather);
		news_tv_weather=(TextView)findViewById(R.id.news_tv_weather);
		news_tv_update=(TextView)findViewById(R.id.news_tv_update);

		bt_news=(Button)findViewById(R.id.bt_news);
		bt_weather=(Button)findViewById(R.id.bt_weather);
		bt_stock=(Button)findViewById(R.id.bt_stock);
		bt_bookmark=(Button)findViewById(R.id.bt_bookmark);
		bt_brokennews=(Button)findViewById(R.id.bt_brokenews);
	}

	private void setListener() {
		news_bt_apps.setOnClickListener(news_bt_apps_click);
		news_bt_real.setOnClickListener(news_bt_real_click);
		news_bt_reload.setOnClickListener(news_bt_reload_click);

		bt_news.setOnClickListener(bt_news_click);
		bt_weather.setOnClickListener(bt_weather_click);
		bt_stock.setOnClickListener(bt_stock_click);
		bt_bookmark.setOnClickListener(bt_bookmark_click);
		bt_brokennews.setOnClickListener(bt_brokennews_click);
	}

	
	View.OnClickListener news_bt_apps_click = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(news.this, apps.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Opens news2 on the fixed real-time page, passing page_id "real" and its zip name.
	 */
	View.OnClickListener news_bt_real_click = new View.OnClickListener(){
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(news.this, news2.class);
			Bundle bundle = new Bundle();
			bundle.putString("page_name", "即時新聞");
			bundle.putString("zip_name", "real.zip");
			bundle.putString("page_id", "real");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	View.OnClickListener news_bt_reload_click = new View.OnClickListener(){
		public void onClick(View v) {
			// Ignored while a fetch runs; otherwise the dialog shown here is dismissed by
			// handler_paper because handler_paper_type is "button".
			if(paper_running) return;
			d = new ProgressDialog(news.this);
        	d.setMessage("載入報紙清單中，請稍後…");
    		d.show();
    		
			handler_paper_type="button";
			thread_paper_do();
		}
	};

	View.OnClickListener bt_news_click = new View.OnClickListener() {
		public void onClick(View v) {
			// Already on this screen, so the click is only logged.
			Log.i(TAG, "按下 新聞 按鈕");
		}
	};

	View.OnClickListener bt_weather_click = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "按下 天氣 按鈕");
			tracker.trackPageView("/捷運報/android/選單/氣象");
			Intent intent = new Intent();
			intent.setClass(news.this, weather.class);
			startActivity(intent);
		}
	};

	View.OnClickListener bt_stock_click = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "按下 股市 按鈕");
			tracker.trackPageView("/捷運報/android/選單/股匯");
			Intent intent = new Intent();
			intent.setClass(news.this, stock.class);
			startActivity(intent);
		}
	};

	View.OnClickListener bt_bookmark_click = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "按下 書籤 按鈕");
			tracker.trackPageView("/捷運報/android/選單/書籤");
			Intent intent = new Intent();
			// Bookmarks reuse news2 with their own page id and zip name.
			intent.setClass(news.this, news2.class);
			Bundle bundle = new Bundle();
			bundle.putString("page_name", "書籤");
			bundle.putString("zip_name", "bookmark.zip");
			bundle.putString("page_id", "bookmark");
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	View.OnClickListener bt_brokennews_click = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "按下 通報 " + " 按鈕");
			tracker.trackPageView("/捷運報/android/選單/通報");
			Intent intent = new Intent();
			intent.setClass(news.this, brokennews.class);
			startActivity(intent);
		}
	};
 
	public void onRefresh(RefreshableView view) {
		Log.i(TAG, "下拉  handler_paper_type=refresh");
		// If a fetch is already running, no handler will end this pull-down, so the refresh
		// indicator is closed at once.
		if(paper_running){
			mRefreshableView.finishRefresh();
			return;
		}
		handler_paper_type="refresh";
		thread_paper_do();
	}
	
	/**
	 * A single Thread object per activity; thread_paper_do starts it and, for later runs, wraps it
	 * in a new Thread, because a Thread can be started only once.
	 */
	Thread thread_paper = new Thread()
	{
		public void run()
		{
			try
			{
				sleep(200);//休息一下
				
				// Clearing first keeps repeated fetches from appending to the previous run's
				// entries.
				paper_ary_list.clear();
				paper_ary_list2.clear();
				xml_url_ary_list.clear();
				zip_url_ary_list.clear();
				zip_name_ary_list.clear();
				trans_time_ary_list.clear();
				
				paper_ary_list2.add("不更新，回首頁");
				// Starts at -1 and is set only when an item's zip name equals the saved zip_name;
				// if several items match, the last one wins.
				paper_num=-1;
				URL url = new URL(paper_xml_url);  //開啟連線
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            Document doc = db.parse(url.openStream());
	            doc.getDocumentElement().normalize();
	            
	            NodeList nlist = doc.getElementsByTagName("item");
	            for (int i = 0; i < nlist.getLength(); i++) {
	            	// Only odd child indices (1, 3, 5, 7, 9) are read. They line up with element
	            	// children when a whitespace text node separates them, so the field order
	            	// inside item decides which list each value lands in.
	            	paper_ary_list.add(nlist.item(i).getChildNodes().item(1).getTextContent());
	            	paper_ary_list2.add(nlist.item(i).getChildNodes().item(1).getTextContent());
	            	xml_url_ary_list.add(nlist.item(i).getChildNodes().item(3).getTextContent());
	            	zip_url_ary_list.add(nlist.item(i).getChildNodes().item(5).getTextContent());
	            	zip_name_ary_list.add(nlist.item(i).getChildNodes().item(7).getTextContent());
	            	// Keeps only the first 16 characters, and this trimmed form is what gets saved
	            	// and compared later. A shorter value throws StringIndexOutOfBoundsException,
	            	// which the catch reports as message 1.
	            	trans_time_ary_list.add(nlist.item(i).getChildNodes().item(9).getTextContent().substring(0, 16));
	            	if(zip_name!=null){
		            	if(zip_name.equals(nlist.item(i).getChildNodes().item(7).getTextContent())) {
		            		paper_num=i;
		            		Log.i(TAG, "paper_num:" + paper_num + "-" + zip_name);
		            	}
	            	}
	            	
	            }
	            // The dialog and the download code read these array snapshots, not the lists.
	            paper_ary=paper_ary_list.toArray(new String[paper_ary_list.size()]);
            	xml_url_ary=xml_url_ary_list.toArray(new String[xml_url_ary_list.size()]);
            	zip_url_ary=zip_url_ary_list.toArray(new String[zip_url_ary_list.size()]);
            	zip_name_ary=zip_name_ary_list.toArray(new String[zip_name_ary_list.size()]);
            	trans_time_ary=trans_time_ary_list.toArray(new String[trans_time_ary_list.size()]);
	            handler_paper.sendEmptyMessage(0);	
			}
			catch (Exception e)
			{
				// Any failure, such as a network error, bad XML or a missing child node making
				// item(n) null, ends as message 1 with an error toast.
				Log.i(TAG, "thread_paper error:" + e);
				 handler_paper.sendEmptyMessage(1);
			}
		}
	};
	
	Handler handler_paper= new Handler()
    {
        public void handleMessage(Message msg)
        {	
        	// The flag is cleared and the progress UI that started the fetch is closed before
        	// either result is handled.
        	paper_running=false;
        	if(handler_paper_type.equals("refresh")){
        		mRefreshableView.finishRefresh();
        	}else if(handler_paper_type.equals("button")){
        		d.dismiss();
        	}
        	super.handleMessage(msg);
            switch(msg.what)
            {
                case 0:
                	// The title names the current paper only when paper_num is a valid index.
                	new AlertDialog.Builder(news.this)
                    .setTitle(paper_num<0 ? "想看其他報紙嗎？" : "現在是【 " + paper_ary[paper_num] + "】想看其他報紙嗎？")
                        .setItems(paper_ary,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                tracker.trackEvent("捷運報-android","新聞下載",paper_ary[which],0);

                                // Download when nothing is saved, when a different zip is picked,
                                // or when the same zip has a different trans_time; only a match of
                                // both shows "no new data". Example: saved a.zip at T1, list
                                // offers a.zip at T2, so the third branch downloads.
                                if(zip_name==null){
                                	Log.i(TAG,"沒有資料，執行更新:" + zip_name_ary[which]);
                                	onItemSelected_download(which);
                                }else if(zip_name.equals(zip_name_ary[which])==false){
                                	Log.i(TAG,"如果報紙不一樣，執行更新:" + zip_name_ary[which]);
                                	onItemSelected_download(which);
                                }else if(trans_time.equals(trans_time_ary[which])==false){
                                	Log.i(TAG,"如果時間不一樣，執行更新:" + zip_name_ary[which]);
                                	onItemSelected_download(which);
                                }else{
                                	Log.i(TAG,"時間一樣");
                                	Toast.makeText(news.this, "目前無最新資料", Toast.LENGTH_SHORT).show();
                                }
                                
                                
                            }
                        }).create().show();        	        	
                break;
                case 1:	
                	Toast.makeText(news.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * Stages the choice in the editor without committing it and updates the in-memory zip_name,
     * trans_time and paper_num that thread_download reads. The progress dialog opened here is
     * dismissed by handler_download.
     */
    private void onItemSelected_download(int which){
    	preEdt = pref.edit();
    	preEdt.putString("paper", paper_ary[which]);
    	preEdt.putString("xml_url", xml_url_ary[which]);
    	preEdt.putString("zip_url", zip_url_ary[which]);
    	preEdt.putString("zip_name", zip_name_ary[which]);
    	preEdt.putString("trans_time", trans_time_ary[which]);
    	zip_name=zip_name_ary[which];
    	trans_time=trans_time_ary[which];
    	// thread_download picks its URLs by paper_num, so this must be set before the thread
    	// starts.
    	paper_num=which;
		d = new ProgressDialog(news.this);
    	d.setMessage("檔案下載中…");
		d.show();
    	thread_download_do();
    }
    
	/**
	 * Downloads the page XML, then the zip archive, then unzips it; the order matters because
	 * thread_listnews reads newspage.xml and the extracted folders together.
	 */
	Thread thread_download = new Thread()
	{
		public void run()
		{
			try
			{
				sleep(500);//休息一下
				Log.i(TAG, "下載檔案前:" + paper_num);
				Log.i(TAG, "下載檔案:" + xml_url_ary[paper_num]);

				request.setURI(new URI(xml_url_ary[paper_num]));
                HttpResponse response = client.execute(request);
                // A non-200 reply throws before any file is written for this request, ending as
                // message 1.
                checkStatus(response);
                HttpEntity entity = response.getEntity();
				BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(path.getFilesDir() + "/newspage.xml"));
                entity.writeTo(bout);
                bout.flush();
                bout.close();
                Log.i(TAG, "下載檔案完成:" + xml_url_ary[paper_num]);
		              
                
                
				Log.i(TAG, "下載檔案:http://www.newspaper.example/pad/simple/content/" + zip_name_ary[paper_num]);
				// Throws IOException if zip_name would resolve outside the files directory, before
				// it is used as a file name.
				checkInFilesDir(zip_name);
				// The archive URL is the content base with the zip name appended.
				request.setURI(new URI("http://www.newspaper.example/pad/simple/content/" + zip_name_ary[paper_num]));
		        response = client.execute(request);
		        checkStatus(response);
		        entity = response.getEntity();
				bout = new BufferedOutputStream(new FileOutputStream(path.getFilesDir()+ "/" + zip_name));
		        entity.writeTo(bout);
		        bout.flush();
		        bout.close();
		        Log.i(TAG, "下載檔案完成:http://www.newspaper.example/pad/simple/content/" + zip_name);
		        
		        
		        ZipUtil zip = new ZipUtil(); 
		        // Each category ends up in its own folder under newsdata/, which thread_listnews
		        // reads. The archive path is handed to FSUtil.rmdir only after unzip returns.
		        zip.unzip(path.getFilesDir()+ "/" + zip_name, path.getFilesDir()+"/newsdata/");
		        FSUtil.rmdir(path.getFilesDir()+ "/" + zip_name);
		        // Success is sent only after extraction, so the handler sees complete files.
		        handler_download.sendEmptyMessage(0);	
			}
			catch (URISyntaxException e) {
	        	Log.i(TAG, "error:URISyntaxException");
	            e.printStackTrace();
	            handler_download.sendEmptyMessage(1);	
	        }			
			catch (ClientProtocolException e) {
				Log.i(TAG, "error:ClientProtocolException");
	            e.printStackTrace();
	            handler_download.sendEmptyMessage(1);	
	        }catch (IOException e) {
	        	Log.i(TAG, "error:IOException");
	            e.printStackTrace();
	            handler_download.sendEmptyMessage(1);	
	        }catch (InterruptedException e) {
	            e.printStackTrace();
	            handler_download.sendEmptyMessage(1);	
	        }
			
		}
	};
	  
	  Handler handler_download= new Handler()
	    {
	        public void handleMessage(Message msg)
	        {
	        	super.handleMessage(msg);
	        	d.dismiss();
	            switch(msg.what)
	            {
	                case 0:
	                	Log.i(TAG, "handler_download 成功");
	                	// The staged preferences are committed only here, so the saved paper
	                	// always matches the last complete download.
	                	preEdt.commit();
	                	news_tv_update.setText("更新:" + trans_time);
	                	// Rebuilds the pagers synchronously on the UI thread from the freshly
	                	// extracted files.
	                	thread_listnews.run();
	                break;
	                case 1:	
	                	Log.i(TAG, "handler_download 失敗");
	                	// Reloads the last committed values, undoing the in-memory changes made by
	                	// onItemSelected_download.
	                	zip_name=pref.getString("zip_name",null);
	                	trans_time=pref.getString("trans_time",null);
	                	Toast.makeText(news.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
	                break;
	            }
	        }
	    };
	    
	    
	    
	    
		/**
		 * Used only through run(), so it runs on the caller's thread, which is what lets it add
		 * views to news_linear_root.
		 */
		Thread thread_listnews = new Thread()
		{
			public void run()
			{
				try
				{
					Log.i(TAG, "thread_listnews 開始");
					// newspage.xml lists the categories; children 1 and 3 of each item hold the
					// page id and the display name.
					URL url = new URL("file:" + path.getFilesDir() + "/newspage.xml");  //開啟連線

		            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		            DocumentBuilder db = dbf.newDocumentBuilder();
		            Document doc = db.parse(url.openStream());
		            doc.getDocumentElement().normalize();
		            
		            NodeList nlist = doc.getElementsByTagName("item");
	            	// With no items, item(0) is null and this throws, giving message 1 with the
	            	// old pagers still in place, since removeAllViews has not run yet.
	            	Log.i(TAG, nlist.item(0).getChildNodes().item(1).getTextContent());
	            	Log.i(TAG, nlist.item(0).getChildNodes().item(3).getTextContent());
	            	Log.i(TAG, "共幾個分類" + nlist.getLength());
	            	
	            	// Removes the previous run's pagers so a rebuild replaces them rather than
	            	// appending.
	            	news_linear_root.removeAllViews();
		            for (int i = 0; i < nlist.getLength(); i++) {	  
		            	String page_id=nlist.item(i).getChildNodes().item(1).getTextContent();
		            	String page_name=nlist.item(i).getChildNodes().item(3).getTextContent();
		            	
		            	// Per-category file path, e.g. page_id "a" gives newsdata/a/a.xml.
		            	URL url2 = new URL("file:" + path.getFilesDir() + "/newsdata/" + page_id +"/"+ page_id +".xml");  //開啟連線
		            	dbf = DocumentBuilderFactory.newInstance();
			            db = dbf.newDocumentBuilder();
			            doc = db.parse(url2.openStream());
			            doc.getDocumentElement().normalize();
			            
			            NodeList nlist_listview = doc.getElementsByTagName("item");
			            n_news_id_ary_list.clear();
		            	n_title_ary_list.clear();
		            	n_summary_ary_list.clear();
		            	n_content_ary_list.clear();
		            	n_image_ary_list.clear();
		            	n_on_line_ary_list.clear();
		            	n_url_ary_list.clear();
		            	n_photo_ary_list.clear();
		            	
			            // Odd children 1 through 15 map in order to the eight parallel fields of
			            // one headline.
			            for (int v = 0; v < nlist_listview.getLength(); v++) {
			            	n_news_id_ary_list.add(nlist_listview.item(v).getChildNodes().item(1).getTextContent());
			            	n_title_ary_list.add(nlist_listview.item(v).getChildNodes().item(3).getTextContent());
			            	n_summary_ary_list.add(nlist_listview.item(v).getChildNodes().item(5).getTextContent());
			            	n_content_ary_list.add(nlist_listview.item(v).getChildNodes().item(7).getTextContent());
			            	n_image_ary_list.add(nlist_listview.item(v).getChildNodes().item(9).getTextContent());
			            	n_on_line_ary_list.add(nlist_listview.item(v).getChildNodes().item(11).getTextContent());
			            	n_url_ary_list.add(nlist_listview.item(v).getChildNodes().item(13).getTextContent());
			            	n_photo_ary_list.add(nlist_listview.item(v).getChildNodes().item(15).getTextContent());
			            }
			            
			            // toArray with an exactly sized array fills and returns that new array, so
			            // each adapter keeps its own arrays when the lists are cleared for the
			            // next category.
			            n_news_id_ary=n_news_id_ary_list.toArray(new String[n_news_id_ary_list.size()]);
			            n_title_ary=n_title_ary_list.toArray(new String[n_title_ary_list.size()]);
			            n_summary_ary=n_summary_ary_list.toArray(new String[n_summary_ary_list.size()]);
			            n_content_ary=n_content_ary_list.toArray(new String[n_content_ary_list.size()]);
			            n_image_ary=n_image_ary_list.toArray(new String[n_image_ary_list.size()]);
			            n_on_line_ary=n_on_line_ary_list.toArray(new String[n_on_line_ary_list.size()]);
			            n_url_ary=n_url_ary_list.toArray(new String[n_url_ary_list.size()]);
			            n_photo_ary=n_photo_ary_list.toArray(new String[n_photo_ary_list.size()]);
			            
			            news_num=nlist_listview.getLength();

	                	ViewPager awesomePager = new ViewPager(news.this);
	                	awesomeAdapter = new AwesomePagerAdapter(i,news_num,page_id,page_name,n_news_id_ary,n_title_ary,n_summary_ary,n_content_ary,n_image_ary,n_on_line_ary,n_url_ary,n_photo_ary);
		        		
		            	//ViewPager尺吋與版面配置
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 
								LinearLayout.LayoutParams.FILL_PARENT, getPixels(95));
						// Each pager fills the width and is 95 dp tall, converted to pixels for
						// this screen.
						awesomePager.setLayoutParams(lp);
						
						//背景圖片
						Drawable dr = getResources().getDrawable(viewpager_bg_ary[(i%4)]);
		        		// i%4 cycles the four backgrounds: category 5 gets index 1, the second
		        		// background.
		        		awesomePager.setBackgroundDrawable(dr);
		        		//設定配接卡及布局巨集
		        		awesomePager.setAdapter(awesomeAdapter);
		        		news_linear_root.addView(awesomePager);

		            }
		            // Sent only after every category built without error.
		            handler_listnews.sendEmptyMessage(0);	
				}
				catch (Exception e)
				{
					
					// A missing category file or node stops the loop, leaving the pagers built so
					// far.
					e.printStackTrace();
					Log.i(TAG, e.toString());
					 handler_listnews.sendEmptyMessage(1);
				}
			}
		};
		
		
		Handler handler_listnews= new Handler()
	    {
	        // Success chains into the weather lookup; failure only logs and keeps the current
	        // views.
	        public void handleMessage(Message msg)
	        {
	        	super.handleMessage(msg);
	            switch(msg.what)
	            {
	                case 0:
	                	Log.i(TAG, "thread_listnews 成功");
	                	thread_weather_do();
	                break;
	                case 1:	
	                	Log.i(TAG, "thread_listnews 失敗");
	                break;
	            }
	        }
	    };
	    
	    
	    Thread thread_weather = new Thread()
		{
			public void run()
			{
				try
				{
	    			//////////////////// 取得現在所在的座標 /////////////////////
					mLocationManager01 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// The provider is chosen from these criteria; only enabled providers are
					// considered.
					Criteria mCriteria01 = new Criteria();
					// 設定解析度
					mCriteria01.setAccuracy(Criteria.ACCURACY_FINE);
					// 不要求海拔
					mCriteria01.setAltitudeRequired(false);
					// 不要求方位
					mCriteria01.setBearingRequired(false);
					// 允許有花費
					mCriteria01.setCostAllowed(true);
					// 低電力
					mCriteria01.setPowerRequirement(Criteria.POWER_LOW);
					// 依搜索條件取得最佳的定位提供者
					strLocationPrivider = mLocationManager01.getBestProvider(mCriteria01, true);
					// Throws if no provider is enabled or no cached fix exists; the catch reports
					// either case as message 1.
					Location retLocation = mLocationManager01.getLastKnownLocation(strLocationPrivider);
					// 取得經緯度
					double geoLatitude = retLocation.getLatitude() * 1E6;
					// Scaled by 1E6 and truncated to int for GeoPoint, then divided back below, so
					// digits past the sixth decimal are lost: 25.0478123 becomes 25047812 and then
					// 25.047812.
					double geoLongitude = retLocation.getLongitude() * 1E6;
					// 把座標打包
					GeoPoint gp = new GeoPoint((int) geoLatitude,(int) geoLongitude);
					
					Geocoder gc = new Geocoder(news.this, Locale.getDefault()); // 創建地理編碼器

					double geoLatitude2 = gp.getLatitudeE6() / 1E6;
					double geoLongitude2 = gp.getLongitudeE6() / 1E6;
					/*=========================
					 *  geoLatitude2:緯度
					 *  geoLongitude2:經度
					 =========================*/
					List<Address> lstAddress = gc.getFromLocation(geoLatitude2, geoLongitude2, 1);
					StringBuilder sb = new StringBuilder();
					Log.i(TAG, "lstAddress_size:" + lstAddress.size());
					// Only the first address is used, and its admin area becomes city. With no
					// address, city keeps its old value; on a first run it stays null,
					// URLEncoder.encode throws, and the lookup fails.
					if (lstAddress.size() > 0) {
						Address adsLocation = lstAddress.get(0);
						for (int i = 0; i < adsLocation.getMaxAddressLineIndex(); i++) {
							sb.append(adsLocation.getAddressLine(i)).append("\n");
						}
						sb.append(adsLocation.getLocality()).append("\n");
						sb.append(adsLocation.getPostalCode()).append("\n");
						sb.append(adsLocation.getCountryName()).append("\n");
						sb.append(adsLocation.getAdminArea());
						city=adsLocation.getAdminArea();
					}
					
					Thread.sleep(500);
					//url需要纯文本的参数，所以将该参数进行UTF-8编码
					Log.i(TAG, "city:" + city);
					String request_url = weather_url + URLEncoder.encode(city, "UTF-8");
					///////顯示天氣/////
					URL url = new URL(request_url);  //開啟連線
		            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		            DocumentBuilder db = dbf.newDocumentBuilder();
		            Document doc = db.parse(url.openStream());
		            doc.getDocumentElement().normalize();
		            Log.i(TAG, "氣象資訊url:" + request_url);
		            
		            // Reads the first forecast_conditions element; its children 1, 2 and 3 give
		            // the low, the high and the icon path, each from its first attribute.
		            NodeList nlist = doc.getElementsByTagName("forecast_conditions");
		            String set_low=nlist.item(0).getChildNodes().item(1).getAttributes().item(0).getNodeValue();
		            Log.i(TAG, "最低溫:" + set_low);
		            String set_high=nlist.item(0).getChildNodes().item(2).getAttributes().item(0).getNodeValue(); 
		            Log.i(TAG, "最高溫:" + set_high);
		            String temp_img=nlist.item(0).getChildNodes().item(3).getAttributes().item(0).getNodeValue();
		            Log.i(TAG, "temp_img:" + temp_img);
		            // Example: low "18" and high "25" give "18℃-25℃ " followed by city.
		            weather_city=set_low + "℃-" + set_high + "℃" + " " + city;
		            
		            
		            
		            // Saved before the icon download, so a failed icon fetch still leaves the new
		            // text in preferences while the handler shows the failure state.
		            SharedPreferences.Editor preEdt = pref.edit();
			    	preEdt.putString("weather_city", weather_city);
			    	preEdt.putString("temp_img", temp_img);
			    	preEdt.commit();
			    	
	                // The icon path is appended to the host and written to ic_weather.gif,
	                // replacing the previous icon.
	                HttpResponse response = new DefaultHttpClient().execute(new HttpGet("http://www.google.com" + temp_img));
	                checkStatus(response);
	                HttpEntity entity = response.getEntity();
					BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(path.getFilesDir() + "/ic_weather.gif"));
	                entity.writeTo(bout);
	                bout.flush();
	                bout.close();
	                Log.i(TAG, "下載檔案完成:http://www.google.com" + temp_img);
	                
	                handler_weather.sendEmptyMessage(0);
		            
				}
				catch (Exception e)
				{
				
					Log.i(TAG, "thread_weather error:" + e);
					 handler_weather.sendEmptyMessage(1);
				}
			}
		};
		
		
		Handler handler_weather= new Handler()
	    {
	        public void handleMessage(Message msg)
	        {
	        	super.handleMessage(msg);
	        	// Cleared on both outcomes so the next thread_weather_do can start a lookup.
	        	weather_running=false;
	            switch(msg.what)
	            {
	                case 0:
	                	Log.i(TAG, "handler_weather 成功");
	        			news_tv_weather.setText(weather_city);
	        			// Decodes the icon file that thread_weather just wrote.
	        			Bitmap bmp = BitmapFactory.decodeFile(path.getFilesDir() + "/ic_weather.gif");
	         			news_iv_weather.setImageBitmap(bmp);
	                break;
	                case 1:	
	                	Log.i(TAG, "handler_weather 失敗");
	        			news_tv_weather.setText("");
	         			// On failure the label and icon are emptied rather than left stale.
	         			news_iv_weather.setImageBitmap(null);
	                break;
	            }
	        }
	    };
	    
	    private void checkStatus(HttpResponse response) throws IOException {
	    	// Example: a 404 reply becomes an IOException carrying its status line, which the
	    	// download catch reports as message 1.
	    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	    		// Releases the response body before throwing, so the shared client can run its
	    		// next request.
	    		response.getEntity().consumeContent();
	    		throw new IOException("" + response.getStatusLine());
	    	}
	    }
	    
	    /**
	     * Checks that name, resolved against the files directory, stays inside it.
	     */
	    private void checkInFilesDir(String name) throws IOException {
	    	File base = path.getFilesDir().getCanonicalFile();
	    	File target = new File(base, name).getCanonicalFile();
	    	// Canonical paths resolve ".." first: "a/../x.zip" becomes base/x.zip and passes,
	    	// while "../x.zip" lands outside and is rejected.
	    	if (!target.getPath().startsWith(base.getPath() + File.separator)) {
	    		throw new IOException("Invalid file name: " + name);
	    	}
	    }
	    
	    /**
	     * Sets the flag before starting. A second start() on the same Thread throws
	     * IllegalThreadStateException, so later calls run the same run() body in a new wrapper
	     * Thread that shares the fields and handlers.
	     */
	    private void thread_paper_do(){
	    	paper_running=true;
			try {
				thread_paper.start();
			} catch (Exception e) {
				new Thread(thread_paper).start();
			}
		}
	    
		/**
		 * Uses the same start-or-wrap rule as thread_paper_do.
		 */
		private void thread_download_do(){
			try {
				thread_download.start();
			} catch (Exception e) {
				new Thread(thread_download).start();
			}
		}
	    
	    private void thread_weather_do(){
	    	// A lookup already in progress absorbs this call.
	    	if(weather_running) return;
	    	weather_running=true;
			try {
				thread_weather.start();
			} catch (Exception e) {
				new Thread(thread_weather).start();
			}
		}
		
		/**
		 * Pages one category's headlines. The arrays passed in are this category's own copies, so
		 * count and titles stay fixed after the scratch lists are reused.
		 */
		private class AwesomePagerAdapter extends PagerAdapter {
			
			private int num,i_num;
			/**
			 * The intent and bundle are shared by every page of this pager; each click writes
			 * position just before startActivity, so the extras match the tapped page.
			 */
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			private String[] news_id,title,summary,content,image,on_line,url,photo;
			private String page_i,page_n;
			public AwesomePagerAdapter(int i,int news_num,String page_id,String page_name,String[] n_news_id_ary,String[] n_title_ary,String[] n_summary_ary,String[] n_content_ary,String[] n_image_ary,String[] n_on_line_ary,String[] n_url_ary,String[] n_photo_ary) {
				i_num=i;
				num=news_num;
				page_i=page_id;
				page_n=page_name;
				news_id=n_news_id_ary;
				title=n_title_ary;
				summary=n_summary_ary;
				content=n_content_ary;
				image=n_image_ary;
				on_line=n_on_line_ary;
				url=n_url_ary;
				photo=n_photo_ary;
			}
	
			@Override
			public int getCount() {
				return num;
			}
	
			@Override
			public Object instantiateItem(View collection, int position) {
				 LinearLayout ll1 = (LinearLayout)mInflater.inflate(R.layout.news_item, null);
				 // The position is stored as the view id so the click listener can recover it
				 // through v.getId().
				 ll1.setId(position);
	             ImageView news_photo=(ImageView)ll1.findViewById(R.id.news_photo);
	             TextView news_kind=(TextView)ll1.findViewById(R.id.news_kind);
	             TextView news_title=(TextView)ll1.findViewById(R.id.news_title);

	             // The image is read from this category's extracted folder under newsdata/.
	             Bitmap bmp = BitmapFactory.decodeFile(path.getFilesDir() + "/newsdata/" + page_i +"/" + image[position]);
	         	 news_photo.setImageBitmap(bmp);
	             news_kind.setText(page_n);
	             news_title.setText(title[position]);

	             intent.setClass(news.this,newsContent.class);
	             bundle.putString("page_id", page_i);
	             bundle.putString("page_name", page_n);
	             bundle.putStringArray("news_id_ary", news_id); 
	             bundle.putStringArray("title_ary", title);
	             bundle.putStringArray("summary_ary", summary);
	             bundle.putStringArray("content_ary", content);
	             bundle.putStringArray("image_ary", image);
	             bundle.putStringArray("on_line_ary", on_line);
	             bundle.putStringArray("url_ary", url);
	             bundle.putStringArray("photo_ary", photo);
				 ll1.setOnClickListener(new View.OnClickListener(){  
					   public void onClick(View v){ 
						   Log.i(TAG, "" + title[v.getId()]);
						   bundle.putInt("position", v.getId());
						   intent.putExtras(bundle);
						   startActivity(intent);
					   } 
				});
				((ViewPager) collection).addView(ll1, 0);
				return ll1;
			}
	
			@Override
			public void destroyItem(View collection, int arg1, Object view) {
				((ViewPager) collection).removeView((LinearLayout) view);
			}
	
			@Override
			public void finishUpdate(View arg0) {
			}
	
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// A page's key object is its view, since instantiateItem returns the view itself.
				return arg0 == arg1;
			}
	
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}
	
			@Override
			public Parcelable saveState() {
				// No state is saved, and restoreState ignores what it is given.
				return null;
			}
	
			@Override
			public void startUpdate(View arg0) {
			}
	
		}
	 
	    private int getPixels(int dipValue)
	    {
	        Resources r = getResources();
	        // Example: 95 dp on a screen with density 2.0 gives 190 px, truncated to int.
	        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	        return px;
	    }

	    protected void onDestroy() {
	    	super.onDestroy();
	    	// Ends the analytics session started in onCreate.
	    	tracker.stopSession();
	    }

	
	
}
