/*
 * Shows one section's news items in a swipeable pager. Each page is built from parallel arrays
 * passed in the launching intent, all indexed by the same position. Loading runs on a background
 * thread that builds the adapter and then posts to a handler on the UI thread, which dismisses the
 * shared progress dialog and attaches the adapter. In picture-and-text mode the thread first
 * downloads each item's HTML body. The field position tracks the visible page, and the comment,
 * share, email and bookmark actions all read it. Bookmarking runs on a second thread that checks
 * the local database, inserts a row and copies the image, then reports a result code through its
 * own handler.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class newsContent extends Activity {
	private ProgressDialog d;
	private int position;
	private int news_num;
	private ViewPager awesomePager;
	private AwesomePagerAdapter awesomeAdapter;
	private LayoutInflater mInflater;
	private String page_id, page_name;
	/**
	 * Parallel arrays from the intent: index i in each describes the same news item, and every
	 * lookup below indexes all of them by position or by the page index.
	 */
	private String[] news_id_ary, title_ary, summary_ary, content_ary, image_ary, on_line_ary, url_ary, photo_ary, content2_ary;
	private Button bt_back, bt_comment, bt_share, bt_bookmark, bt_email, bt_news_more;
	private TextView news_content_tv_label;
	
	public Cursor myCursor;
	public Sqlite mySqlite = new Sqlite(this);
	public String sql;
	private Context path;

	private HttpClient client;
	private HttpGet request;
		
	private String TAG = "metro";
	private String paper_xml_url = "http://news.example/pad/simple/content/paper.xml";
	/**
	 * Collects downloaded bodies in item order, so content2_ary lines up index for index with
	 * news_id_ary.
	 */
	private ArrayList<String> content2_ary_list = new ArrayList<String>();
	/**
	 * False shows the text layout and true shows the downloaded HTML page. The loader, the handler
	 * and the adapter each read it as pages are built, so a toggle only shows after a reload.
	 */
	private boolean is_news_more =  false;
	
	GoogleAnalyticsTracker tracker;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_content);
		
		findViews();		
		setListener();		
		mInflater= getLayoutInflater();
				
		// Google Analytics
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 2, newsContent.this);  		
		
		Bundle bundle = this.getIntent().getExtras();		
		position = bundle.getInt("position");
		page_id = bundle.getString("page_id");
		page_name = bundle.getString("page_name");		
		news_id_ary = bundle.getStringArray("news_id_ary");
		title_ary = bundle.getStringArray("title_ary");
		summary_ary = bundle.getStringArray("summary_ary");
		content_ary = bundle.getStringArray("content_ary");
		image_ary = bundle.getStringArray("image_ary");
		on_line_ary = bundle.getStringArray("on_line_ary");
		url_ary = bundle.getStringArray("url_ary");
		photo_ary = bundle.getStringArray("photo_ary");
		// The page count comes from the ID array alone, so the other arrays must be at least this
		// long or building a page throws.
		news_num = news_id_ary.length;
		
		Log.i(TAG,  "載入:/捷運報/android/新聞/"+page_name+"/"+url_ary[position]);			
		tracker.trackPageView("/捷運報/android/新聞/"+page_name+"/"+url_ary[position]);
		
		// The label is one-based: position 2 of ten items reads as "page_name 3/10".
		news_content_tv_label.setText(page_name+" "+(position+1)+"/"+news_id_ary.length);
		
		// The load starts before path is assigned below. That is fine because pages are only built
		// once the handler attaches the adapter, and that message is handled on the UI thread
		// after onCreate returns.
		thread_listnews_do();
				
		path = this.getApplicationContext();			
		client = new DefaultHttpClient();
		request = new HttpGet(); 		
	}

	public void findViews() {
		bt_back = (Button) findViewById(R.id.bt_back);
		news_content_tv_label = (TextView) findViewById(R.id.news_content_tv_label);
		bt_comment = (Button) findViewById(R.id.bt_comment);
		bt_share = (Button) findViewById(R.id.bt_share);
		bt_bookmark = (Button) findViewById(R.id.bt_bookmark);
		bt_email = (Button) findViewById(R.id.bt_email);
		bt_news_more = (Button) findViewById(R.id.bt_news_more);
	}

	public void setListener() {
		bt_back.setOnClickListener(bt_back_click);
		bt_comment.setOnClickListener(bt_comment_click);
		bt_share.setOnClickListener(bt_share_click);
		bt_bookmark.setOnClickListener(bt_bookmark_click);
		bt_email.setOnClickListener(bt_email_click);
		bt_news_more.setOnClickListener(bt_news_more_click);
	}
	
	OnClickListener bt_back_click = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			finish();
		} 
	};
	
	/**
	 * Passes the visible item's title and URL to the comment screen.
	 */
	OnClickListener bt_comment_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tracker.trackEvent("捷運報-android", "新聞互動列", "留言", 0); 	
			Intent intent = new Intent();
	    	intent.setClass(newsContent.this, newsComment.class);
	    	
	    	Bundle bundle = new Bundle();
	    	bundle.putString("title", title_ary[position]);
	    	bundle.putString("url", url_ary[position]);
	    	intent.putExtras(bundle);	    	
	    	startActivity(intent); 
		} 
	};
	
	// facebook
	public String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public String[] FB_PERMISSION = {"publish_stream", "read_stream", "user_photos", "email", "offline_access" };
	/**
	 * Field initializers run in textual order, so FB_APP_ID is already set when this object is
	 * built.
	 */
	public Facebook facebook = new Facebook(FB_APP_ID);
	
	/**
	 * Opens the feed dialog with the visible item's URL as the link. Only errors produce feedback;
	 * completion and cancel are ignored.
	 */
	OnClickListener bt_share_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "按下分享:"+url_ary[position]);
			tracker.trackEvent("捷運報-android", "新聞互動列", "分享", 0); 	
			Bundle parameters = new Bundle();
			parameters.putString("link", url_ary[position]);
			facebook.dialog(newsContent.this, "feed", parameters, new DialogListener(){				
				@Override
				public void onFacebookError(FacebookError e) {
					Toast.makeText(newsContent.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onError(DialogError e) {
					Toast.makeText(newsContent.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onComplete(Bundle values) {					
				}
				@Override
				public void onCancel() {					
				}
			});
		} 
	};
	
	OnClickListener bt_bookmark_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tracker.trackEvent("捷運報-android", "新聞互動列", "書籤", 0); 	
			thread_bookmark_do();
		} 
	};
	
	/**
	 * Sends the title as the subject and the title plus URL, on two lines, as the body through the
	 * system chooser of apps that accept plain text.
	 */
	OnClickListener bt_email_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tracker.trackEvent("捷運報-android", "新聞互動列", "轉寄", 0); 	
			Intent it = new Intent(Intent.ACTION_SEND);  
			it.setType("text/plain");  
			it.putExtra(Intent.EXTRA_SUBJECT, title_ary[position]);  
			it.putExtra(Intent.EXTRA_TEXT, title_ary[position]+"\n"+url_ary[position]);  
			startActivity(Intent.createChooser(it, "選取分享方式："));
		} 
	};
	
	/**
	 * Flips the mode flag and swaps the button's icon and highlight before reloading, so the
	 * loader sees the new mode. If the reload fails, the handler runs the same flip again and
	 * restores the previous state.
	 */
	OnClickListener bt_news_more_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tracker.trackEvent("捷運報-android", "新聞互動列", "圖文", 0);
			if(is_news_more){
				bt_news_more.setBackgroundDrawable(null);
				Drawable img1 = getResources().getDrawable(R.drawable.bt_news_more);
				img1.setBounds(0, 0, img1.getMinimumWidth(), img1.getMinimumHeight());
				bt_news_more.setCompoundDrawables(null, img1, null,null);						
				is_news_more = false;
			}else{
				bt_news_more.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_current));
				Drawable img = getResources().getDrawable(R.drawable.bt_news_more_h);
				img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
				bt_news_more.setCompoundDrawables(null, img, null,null);
				is_news_more = true;
			}	
			thread_listnews_do();
		} 
	};
	
	/**
	 * Keeps position in step with the swiped page so the action buttons and the next reload use
	 * the visible item. It also logs a page view for that item.
	 */
	OnPageChangeListener pager_change = new OnPageChangeListener(){		
		@Override
		public void onPageSelected(int pos) {			
			Log.i(TAG,  "滑動:/捷運報/android/新聞/"+page_name+"/"+url_ary[pos]);
			tracker.trackPageView("/捷"+"運報/an"+"droid/新聞/"+page_name+"/"+url_ary[pos]);			
			news_content_tv_label.setText(page_name+" "+(pos+1)+"/"+news_id_ary.length);			
			position = pos;			
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {			
		}		
	};
	
	/**
	 * A Thread can be started only once, so later calls make start() throw
	 * IllegalThreadStateException. The catch then runs the same run() body on a new Thread. The
	 * dialog stored in d is dismissed by the handler.
	 */
	private void thread_listnews_do(){
		d = new ProgressDialog(newsContent.this);
		d.setMessage("新聞載入中…");
		d.show();
		try {			
			thread_listnews.start();
		} catch (Exception e) {
			new Thread(thread_listnews).start();
		}
	}
	
	Thread thread_listnews = new Thread() {
		@Override
		public void run() {
			try{
				Log.i(TAG, "thread_listnews 開始");
				
				// Any failed download aborts the whole load and the handler gets code 1;
				// content2_ary is only reassigned after every item has been fetched.
				if(is_news_more){
					content2_ary_list.clear();										
					for(int i=0; i<news_id_ary.length; i++){
						URL text_url = new URL("http://news.example/pad/simple/news_message.php?news_id="+news_id_ary[i]);
						BufferedReader inbuff = new BufferedReader(new InputStreamReader(text_url.openStream()));
						String str = "";
						// Lines are joined with no separator, so line breaks in the response are
						// dropped.
						for(String tmp; (tmp = inbuff.readLine()) != null; str += tmp);
						inbuff.close();
						content2_ary_list.add(str);
					}
					content2_ary = content2_ary_list.toArray(new String[content2_ary_list.size()]);
				}
				
				// In text mode content2_ary is passed as it stands, which is null before any HTML
				// load; the adapter's text branch never reads it.
				awesomeAdapter = new AwesomePagerAdapter(news_num, page_id, page_name, news_id_ary, title_ary, summary_ary, content_ary, content2_ary, image_ary, on_line_ary, url_ary, photo_ary);
				awesomePager = (ViewPager) findViewById(R.id.awesomepager); 
				handler_listnews.sendEmptyMessage(0);
			}catch(Exception e) {
				e.printStackTrace();
				Log.i(TAG, "handler_listnews:"+e.toString());
				handler_listnews.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Created on the main thread while the activity is constructed, so its messages run on the UI
	 * thread where views may be touched. Code 0 attaches the new adapter and code 1 reverts the
	 * mode.
	 */
	Handler handler_listnews = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			d.dismiss();
			switch (msg.what) {				
		    case 0:
		    	// Clears pages left from the previous adapter, then reopens at the same item so
		    	// that switching modes keeps the reader's place.
		    	awesomePager.removeAllViews();
				awesomePager.setAdapter(awesomeAdapter);
				awesomePager.setCurrentItem(position);
				awesomePager.setOnPageChangeListener(pager_change);
		    	Log.i(TAG,  "thread_listnews 成功");
		    	if(is_news_more){
		    		Log.i(TAG,  "切換到圖文版:/捷運報/android/新聞/"+page_name+"/"+url_ary[position]);
					tracker.trackPageView("/捷"+"運報/an"+"droid/新聞/"+page_name+"/"+url_ary[position]);
		    	}
		    	break;
		    case 1:
		    	Log.i(TAG,  "thread_listnews 失敗");
		    	// Inverts the flag and icon exactly as the button does, so a failed switch to HTML
		    	// mode (flag now true) goes back to text mode. After a failed text-mode load the
		    	// flag is false, and this sets it to true.
		    	if(is_news_more){
					bt_news_more.setBackgroundDrawable(null);
					Drawable img1 = getResources().getDrawable(R.drawable.bt_news_more);
					img1.setBounds(0, 0, img1.getMinimumWidth(), img1.getMinimumHeight());
					bt_news_more.setCompoundDrawables(null, img1, null,null);						
					is_news_more = false;
				}else{
					bt_news_more.setBackgroundDrawable(getResources().getDrawable(R.drawable.bt_current));
					Drawable img = getResources().getDrawable(R.drawable.bt_news_more_h);
					img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
					bt_news_more.setCompoundDrawables(null, img, null,null);
					is_news_more = true;
				}		
		    	Toast.makeText(newsContent.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
		    	break;		    
		}
		}
	};
	
	/**
	 * Holds its own references to the arrays as they were when built, and a new adapter is made on
	 * every load. The display mode is not stored here; it is read from the activity each time a
	 * page is instantiated.
	 */
	private class AwesomePagerAdapter extends PagerAdapter {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		private int num;
		private String page_i, page_n;
		private String[] news_id, title, summary, content, image, on_line, url, photo, content2;
		
		public AwesomePagerAdapter(int news_num, String page_id, String page_name, String[] n_news_id_ary, String[] n_title_ary, String[] n_summary_ary, String[] n_content_ary, String[] n_content2_ary, String[] n_image_ary, String[] n_on_line_ary, String[] n_url_ary, String[] n_photo_ary) {
			super();
			num = news_num;
			page_i = page_id;
			page_n = page_name;
			news_id = n_news_id_ary;
			title = n_title_ary;
			summary = n_summary_ary;
			content = n_content_ary;
			content2 = n_content2_ary;
			image = n_image_ary;
			on_line = n_on_line_ary;
			url = n_url_ary;
			photo = n_photo_ary;
		}
		
		@Override
		public int getCount() {
			return num;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			final LinearLayout ll1;
			if(is_news_more){
				// 圖文版
				LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				ll1 = new LinearLayout(newsContent.this);
				ll1.setLayoutParams(lp);
				ll1.setOrientation(LinearLayout.HORIZONTAL);
				
				final WebView wv1 = new WebView(newsContent.this);
		        wv1.getSettings().setJavaScriptEnabled(true);
		        wv1.getSettings().setPluginsEnabled(true);
		        DataBuilder tb = new DataBuilder();
				tb.setData(newsContent.this, "newsContentMore.htm");
				tb.repData("news_title", title[position]);
				tb.repData("news_date", on_line[position]);
				tb.repData("body_src", content2[position]);				
				// The HTML comes from DataBuilder after the three repData calls with this item's
				// title, its on_line value and its downloaded body, loaded with a null base URL.
				wv1.loadDataWithBaseURL(null, tb.getData(), "text/html", "UTF-8", null);  
				ll1.addView(wv1);  
			}else{
				// 文字版
				ll1 = (LinearLayout) mInflater.inflate(R.layout.news_content_page_local, null);
				
				TextView news_content_page_local_tv_title = (TextView) ll1.findViewById(R.id.news_content_page_local_tv_title);
				ImageView news_content_page_local_tv_photo = (ImageView) ll1.findViewById(R.id.news_content_page_local_tv_photo);			
				TextView news_content_page_local_tv_content = (TextView) ll1.findViewById(R.id.news_content_page_local_tv_content);
				news_content_page_local_tv_title.setText(title[position]);
				// The image is read from files/newsdata/<page_id>/<image name>. If the file is
				// absent, decodeFile returns null and the view shows no image.
				Bitmap bmp = BitmapFactory.decodeFile(path.getFilesDir()+"/newsdata/"+page_i+"/"+image[position]);
				news_content_page_local_tv_photo.setImageBitmap(bmp);
				news_content_page_local_tv_content.setMovementMethod(LinkMovementMethod.getInstance());			
				String lineSeparator = System.getProperty("line.separator");
				// Html.fromHtml treats raw newlines as spaces, so each line separator is first
				// turned into <br> to keep paragraph breaks. The movement method set above makes
				// the resulting links tappable.
				news_content_page_local_tv_content.setText(Html.fromHtml(content[position].replaceAll(lineSeparator, "<br>")));  
			}
						
			((ViewPager) collection).addView(ll1,0);
			return ll1;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((LinearLayout) view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void finishUpdate(View arg0) {}
		
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		
		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}
		
		@Override
		public void startUpdate(View arg0) {}
	};
	
	/**
	 * Uses the same start-once pattern as the news loader, so bookmarks after the first reuse the
	 * Runnable on a new Thread.
	 */
	private void thread_bookmark_do(){
		d = new ProgressDialog(newsContent.this);	
		d.setMessage("加入書籤中…");
		d.show();
		try {
			thread_bookmark.start();
		} catch (Exception e) {
			new Thread(thread_bookmark).start();				
		}
	}
	
	Thread thread_bookmark = new Thread() {
		@Override
		public void run() {
			try{					
				Log.i(TAG, "thread_bookmark 開始:"+news_id_ary[position]+":"+image_ary[position]);		
				
				// The lookahead makes this split on the last dot only, so "a.b.jpg" gives [a.b,
				// jpg]. A name with no dot yields one element, img_ary[1] throws, and the catch
				// reports code 1.
				String[] img_ary = image_ary[position].split("\\.(?=[^\\.]+$)");
				Log.i(TAG, "圖片搬移之後的名稱:"+news_id_ary[position]+"."+img_ary[1]);				
				
				// 查詢有沒有加入書籤
				sql = "select n.* from news_bookmark n where news_id='"+String.valueOf(news_id_ary[position]).replace("'", "''")+"'";
				Log.i(TAG, sql);
				myCursor = mySqlite.select(sql);
				Log.i(TAG, myCursor.getCount()+"");
				// Any existing row for this ID means it is already bookmarked (code 90), so no
				// duplicate row or file copy is made.
				if(myCursor.getCount()!=0){
					// 加入過書籤
					handler_bookmark.sendEmptyMessage(90);
				}else{					
					// 新增到資料庫
					sql = "insert into news_bookmark (news_id,title,summary,content,image,on_line,url,photo) values(?,?,?,?,?,?,?,?)";
					// The stored image name is the news ID plus the original extension, matching
					// the copy below: ID 123 with image x.jpg becomes 123.jpg.
					Object[] value = {news_id_ary[position], title_ary[position], summary_ary[position], content_ary[position], news_id_ary[position]+"."+img_ary[1], on_line_ary[position], url_ary[position], photo_ary[position]};					
					mySqlite.insert(sql, value);
					// 複製副本
					FSUtil.mkdir(path.getFilesDir()+"/newsdata/bookmark/");					
					// Copies the image from the section's folder into newsdata/bookmark, creating
					// that folder first.
					FSUtil.cp(path.getFilesDir()+"/newsdata/"+page_id+"/"+image_ary[position], path.getFilesDir()+"/newsdata/bookmark/"+news_id_ary[position]+"."+img_ary[1]);
					
					handler_bookmark.sendEmptyMessage(0);
				}	    			
				myCursor.close();
			}catch(Exception e) {
				e.printStackTrace();
				Log.i(TAG, "handler_bookmark:"+e.toString());
				handler_bookmark.sendEmptyMessage(1);				
			}			  
		}
	};
	
	/**
	 * Result codes from the bookmark thread are 0 for saved, 1 for any exception and 90 for
	 * already present. Each one dismisses the progress dialog first.
	 */
	Handler handler_bookmark = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			d.dismiss();
			switch (msg.what) {						
		    case 0:
		    	Log.i(TAG,  "thread_bookmark 成功");
		    	Toast.makeText(newsContent.this, "加入書籤成功\n若要刪除書籤,請在書籤列表長按書籤", Toast.LENGTH_LONG).show();
		    	break;
		    case 1:
		    	Log.i(TAG,  "thread_bookmark 失敗");
		    	Toast.makeText(newsContent.this, R.string.error_intent, Toast.LENGTH_LONG).show();
		    	break;
		    case 90:
		    	Log.i(TAG,  "thread_bookmark 這則新聞已經加入書籤了");
		    	Toast.makeText(newsContent.this, "這則新聞已經加入書籤了", Toast.LENGTH_SHORT).show();
		    	break;		    
			}
		}
	};
}
