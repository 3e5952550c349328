/*
 * Shows one news section as a list of rows, built either from a downloaded zip of XML and images
 * or from the bookmark table in SQLite. onCreate reads page_name, zip_name and page_id from the
 * launching Intent. It lists at once if a preference keyed by zip_name exists or page_id is
 * "bookmark"; otherwise nothing is listed until the reload button or a pull-to-refresh starts a
 * download. The download thread fetches the zip, checks and unpacks it under files/newsdata/,
 * records it in preferences and reports to handler_download, which dismisses the progress dialog
 * and lists again. Listing fills eight parallel lists and copies them into arrays that the row
 * click listeners share, and handler_listnews inflates one row per index.
 */
package net.lantetix.metro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.lantetix.layout.RefreshableView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class news2 extends Activity implements RefreshableView.RefreshListener{
	private String TAG ="metro";	
	/**
	 * One client and one request object serve every download; the request only gets a new URI each
	 * time.
	 */
	private HttpClient client;	
	private HttpGet request;
	
	private ProgressDialog d;
	/**
	 * Application Context whose getFilesDir() is the root for the downloaded zip, the unpacked
	 * newsdata folder and every image path.
	 */
	private Context path; // 存檔路徑
	private LayoutInflater mInflater; 
	public SharedPreferences pref;	 	 
	//create
    private String page_name;//新聞名稱
    private String zip_name;//新聞壓縮檔名   
    private String page_id;//新聞id
    /**
     * A non-null value means the download thread stored zip_name in the NEWS2 preferences on an
     * earlier run.
     */
    private String pr_zip_name;
    private String pr_page_name;
    private String pr_page_id;
    /**
     * Snapshots of the lists below; index i in every array describes the same item, and that index
     * is also the item's row view id.
     */
    private String[] n_news_id_ary; //新聞id
    private String[] n_title_ary; //新聞標題
    private String[] n_summary_ary;//新聞簡述
    private String[] n_content_ary;//新聞內容
    private String[] n_image_ary;//新聞縮圖
    private String[] n_on_line_ary;//新聞上架時間
    private String[] n_url_ary;//新聞連結
    private String[] n_photo_ary;//新聞大圖
    
    /**
     * Cleared and refilled on every listing, then copied into the arrays above.
     */
    private ArrayList<String> n_news_id_ary_list = new ArrayList<String>(); //新聞id
    private ArrayList<String> n_title_ary_list = new ArrayList<String>(); //新聞標題
    private ArrayList<String> n_summary_ary_list = new ArrayList<String>();//新聞簡述
    private ArrayList<String> n_content_ary_list = new ArrayList<String>();//新聞內容
    private ArrayList<String> n_image_ary_list = new ArrayList<String>();//新聞縮圖
    private ArrayList<String> n_on_line_ary_list = new ArrayList<String>();//新聞上架時間
    private ArrayList<String> n_url_ary_list = new ArrayList<String>();//新聞連結
    private ArrayList<String> n_photo_ary_list = new ArrayList<String>();//新聞大圖
    
    /**
     * Item count of the last listing; only the empty-bookmark message reads it.
     */
    private int news_num;  
    
    //create DB    
    public Cursor myCursor;    
	public String sql;
	/**
	 * Index of the long-pressed row, kept in a field because the dialog's OK callback reads it
	 * later.
	 */
	public int v_getId;
	public Sqlite mySqlite=new Sqlite(this);
	
	//google  analytics
	GoogleAnalyticsTracker tracker;	
	
	//init UI
	private RefreshableView mRefreshableView;	
	private Button bt_back,news2_bt_reload;
	private TextView news2_tv_label;
	private static final int ID_BTN1 = 1;
	private static final int ID_BTN2 = 2;
	private static final int ID_BTN3 = 3;
	private static final int ID_BTN4 = 4;
	private static final int ID_BTN5 = 5;
	private static final int ID_BTN6 = 6;
	private LinearLayout news_linear_root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news2);               
        findViews();
        setListener();        
        
        // 開啟google  analytics監聽功能
        tracker = GoogleAnalyticsTracker.getInstance();
        
        // 啟動監聽
        tracker.startNewSession("UA-XXXXXXXX-X", 2, this);        
        mInflater = getLayoutInflater(); 
        
        //取得Context
        path = getApplicationContext();
		client = new DefaultHttpClient();
		request = new HttpGet();
		
        // 取得上一頁的資料
        Bundle bundle = this.getIntent().getExtras();
        page_name=bundle.getString("page_name");
        zip_name=bundle.getString("zip_name");
        page_id=bundle.getString("page_id");
        
        // 設定google analytics Pageview
        tracker.trackPageView("/捷運報/android/"+page_name);
        
        //取得sharedpreference 資料
        pref = getSharedPreferences("NEWS2",MODE_PRIVATE);        
        pr_zip_name=pref.getString(zip_name, null);
        
        // Skips listing on first entry to a section that has never been downloaded.
        if(pr_zip_name!=null)
         {      
        	//已有下載過
        	thread_listnews.run();       
	     }
         else{
        	 // This test uses page_id, while the listing branches on zip_name being
        	 // "bookmark.zip", so both extras must agree for the bookmark page.
        	 if(page_id.equals("bookmark")) //書籤
        	 {
        		 thread_listnews.run();   
        	 }
        }       
        
        news2_tv_label.setText(page_name);
        mRefreshableView.setRefreshListener(this);        
    }  
    
    private void findViews() {
    	bt_back=(Button)findViewById(R.id.bt_back);
    	news2_tv_label=(TextView)findViewById(R.id.news2_tv_label);
    	mRefreshableView = (RefreshableView) findViewById(R.id.news_refresh_view);
    	news2_bt_reload=(Button)findViewById(R.id.news2_bt_reload);
    	news_linear_root=(LinearLayout)findViewById(R.id.news_linear_root);
    }

    
    private void setListener() {
    	bt_back.setOnClickListener(bt_back_click);  
    	news2_bt_reload.setOnClickListener(news2_bt_reload_click);  
	}

    
  //返回上一頁
	Button.OnClickListener bt_back_click= new Button.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};
	
	Button.OnClickListener news2_bt_reload_click= new Button.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {			
			thread_download_do();
		}
	};
	
	//下拉刷新
    public void onRefresh(RefreshableView view) {    		
    	// Called by RefreshableView on a pull; thread_refresh is passed as a Runnable to a fresh
    	// Thread, so each pull can run it again.
    	new Thread(thread_refresh).start();
	}
    
    Thread thread_refresh= new Thread()
	{
		public void run() 
		{
			try 
			{						
				// Waits 500 ms, then posts 0, or posts 1 if the sleep is interrupted.
				sleep(500);				
				handler_refresh.sendEmptyMessage(0);
    		} 
			catch (InterruptedException e) 
			{
    			e.printStackTrace();
    			handler_refresh.sendEmptyMessage(1);
    		}
    	}
	};
	
	//下拉刷新執行緒處理狀態
	Handler handler_refresh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Releases the pull header for both outcomes before branching.
            mRefreshableView.finishRefresh();
            switch(msg.what)
			{
			case 0:	
				Log.i(TAG,"handler_refresh 成功");						
				//執行檔案下載程序
				thread_download_do();						
				break;
			case 1:				
				Log.i(TAG,"handler_refresh 失敗");
				break;
			}
        }
    }; 
    
    //下載主要執行緒
    private void thread_download_do()
    {
    	// A new dialog on every call; handler_download dismisses whichever one d holds last.
    	d = new ProgressDialog(this);
		d.setMessage("檔案下載中…");
		d.show();	
		
		try {
			// Thread.start succeeds only once per Thread object; later calls reach the catch,
			// which runs the same run() body inside a new Thread.
			thread_download.start();
		} catch (Exception e) {
			// 執行緒已啟動過時，重新建立後再啟動
			new Thread(thread_download).start();
		}
    }
    
//  檔案下載
	Thread thread_download= new Thread()
	{
		public void run() 
		{
			try 
			{						
				//暫停一下，讓ProgressDialog 顯示出來
				sleep(200);				
				//壓縮檔案下載
				if(!zip_name.equals("bookmark.zip"))
				{
					Log.i(TAG,"下載檔案:"+"http://news.example/pad/simple/content/"+zip_name);	
					Log.i(TAG,"存放目錄:"+path.getFilesDir()+"/"+zip_name);
					// The archive is saved as files/<zip_name> and deleted once it has been
					// unpacked.
					BufferedOutputStream bout2= new BufferedOutputStream(new FileOutputStream(path.getFilesDir()+"/"+zip_name));				
					request.setURI(new URI("http://news.example/pad/simple/content/"+zip_name));
					HttpResponse response2= client.execute(request);		
					StatusLine status2= response2.getStatusLine();
					Log.i(TAG,"Statusline2: "+status2);
					Log.i(TAG,"Statuscode2: "+status2.getStatusCode());
					HttpEntity entity2= response2.getEntity();
					Log.i(TAG,"Length2: "+entity2.getContentLength());
					Log.i(TAG,"type2: "+entity2.getContentType());
					// The status line is only logged; the response body is written to the file as
					// received.
					entity2.writeTo(bout2);
					bout2.flush();
					bout2.close();					
					Log.i(TAG,"下載檔案完成:"+"http://news.example/pad/simple/content/"+zip_name);
					
					// The check runs before unzip, so an entry that resolves outside newsdata
					// throws IOException into the catch below, which posts 1 and leaves the zip
					// unpacked and undeleted.
					checkZipEntries(path.getFilesDir()+"/"+zip_name, path.getFilesDir()+"/newsdata/");
					ZipUtil zip= new ZipUtil();
					zip.unzip(path.getFilesDir()+"/"+zip_name, path.getFilesDir()+"/newsdata/");
					FSUtil.rmdir(path.getFilesDir()+"/"+zip_name);
				}				
				
				// Each value is stored under itself as key; onCreate reads back the zip_name entry
				// to decide whether to list at start.
				SharedPreferences.Editor preEdt=pref.edit();
				preEdt.putString(page_name, page_name);
				preEdt.putString(zip_name, zip_name);
				preEdt.putString(page_id, page_id);
				preEdt.commit();   
				handler_download.sendEmptyMessage(0);
	        	
    			} 
    			catch (URISyntaxException e) 
    			{
    				Log.i(TAG,"error:URISyntaxException");
    				e.printStackTrace();
    				handler_download.sendEmptyMessage(1);
    			}
    			catch (ClientProtocolException e) 
    			{
    				Log.i(TAG,"error:ClientProtocolException");
    				e.printStackTrace();
    				handler_download.sendEmptyMessage(1);
    			}
    			catch (IOException e) 
    			{
    				Log.i(TAG,"error:IOException");
    				e.printStackTrace();
    				handler_download.sendEmptyMessage(1);
    			} 
    			catch (InterruptedException e) 
    			{
        			e.printStackTrace();
        			handler_download.sendEmptyMessage(1);
        		}
    	}
	};
	
	//確認壓縮檔內的檔案都位於解壓目錄之下
	private static void checkZipEntries(String zipPath, String destDir) throws IOException {
		// Canonical form resolves "." and ".." parts and drops the trailing slash of destDir. The
		// separator appended to basePath stops a sibling such as newsdata2 from passing the prefix
		// test.
		File base = new File(destDir).getCanonicalFile();
		String basePath = base.getPath() + File.separator;
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Example: base /files/newsdata and entry "a/b.jpg" give /files/newsdata/a/b.jpg,
				// which passes; entry "../x.xml" gives /files/x.xml, which fails the prefix test
				// and throws. An entry that resolves to base itself is allowed by the equals test.
				File target = new File(base, entry.getName()).getCanonicalFile();
				if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
			}
		} finally {
			// Closing in finally releases the archive on both the normal and the throwing path.
			zipFile.close();
		}
	}
	
	//下載執行緒處理狀態
	Handler handler_download = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed before the branch, so the dialog closes on success and failure alike.
            d.dismiss();
            switch(msg.what)
			{
				case 0:				
					Log.i(TAG,"handler_download 成功");
					// Runs the listing directly on the UI thread, because handlers run on the main
					// looper.
					thread_listnews.run();					
					break;
				case 1:				
					Log.i(TAG,"handler_download 失敗");
					Toast.makeText(news2.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
					break;
			}
        }
    };
    //列出新聞
	Thread thread_listnews= new Thread()
	{
		public void run() 
		{
			try 
			{		
				Log.i(TAG,"thread_listnews 開始");		
				// Clearing first makes each listing replace the rows instead of appending to them.
				news_linear_root.removeAllViews();
				n_news_id_ary_list.clear();
				n_title_ary_list.clear();
				n_summary_ary_list.clear();
				n_content_ary_list.clear();
				n_image_ary_list.clear(); 
				n_on_line_ary_list.clear();
				n_url_ary_list.clear();
				n_photo_ary_list.clear();
				if(zip_name.equals("bookmark.zip"))  //讀取我的書籤
				{					
					// Newest bookmarks come first, and columns 1 to 8 are read by position, so the
					// table's column order must match the eight lists.
					sql="select n.* from news_bookmark n  order by _id desc";
					myCursor=mySqlite.select(sql);
					// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop
					// never runs and news_num becomes 0.
					myCursor.moveToFirst();
					while (!(myCursor.isAfterLast())) 
					{								
						n_news_id_ary_list.add(""+myCursor.getInt(1));
						n_title_ary_list.add(myCursor.getString(2));
						n_summary_ary_list.add(myCursor.getString(3));
						n_content_ary_list.add(myCursor.getString(4));
						n_image_ary_list.add(myCursor.getString(5));
						n_on_line_ary_list.add(myCursor.getString(6));
						n_url_ary_list.add(myCursor.getString(7));
						n_photo_ary_list.add(myCursor.getString(8));
						myCursor.moveToNext();
					}
					news_num=myCursor.getCount();									
					myCursor.close();
				}
				else
				{				
					// This file exists only if an earlier download unpacked a folder named after
					// page_id.
					URL url= new URL("file:"+path.getFilesDir()+"/newsdata/"+page_id+"/"+page_id+".xml");			
					DocumentBuilder documentBuilder= DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document document= documentBuilder.parse(url.openStream());
					document.getDocumentElement().normalize();
					NodeList nodeList= document.getElementsByTagName("item");
					
					for(int i1=0;i1<nodeList.getLength();i1++)
					{
						// Only the odd child indexes 1, 3, …, 15 are read, so each item must hold
						// its eight fields as every second child node, with whitespace text nodes
						// between them.
						n_news_id_ary_list.add(nodeList.item(i1).getChildNodes().item(1).getTextContent());
						n_title_ary_list.add(nodeList.item(i1).getChildNodes().item(3).getTextContent());						
						n_summary_ary_list.add(nodeList.item(i1).getChildNodes().item(5).getTextContent());
						n_content_ary_list.add(nodeList.item(i1).getChildNodes().item(7).getTextContent());
						n_image_ary_list.add(nodeList.item(i1).getChildNodes().item(9).getTextContent());
						n_on_line_ary_list.add(nodeList.item(i1).getChildNodes().item(11).getTextContent());
						n_url_ary_list.add(nodeList.item(i1).getChildNodes().item(13).getTextContent());
						n_photo_ary_list.add(nodeList.item(i1).getChildNodes().item(15).getTextContent());												                    
					}
					news_num=nodeList.getLength();
				}
				// New arrays on each listing; click listeners and the next activity receive these
				// objects.
				n_news_id_ary=n_news_id_ary_list.toArray(new String [n_news_id_ary_list.size()]); 
				n_title_ary=n_title_ary_list.toArray(new String [n_title_ary_list.size()]);
				n_summary_ary=n_summary_ary_list.toArray(new String [n_summary_ary_list.size()]);
				n_content_ary=n_content_ary_list.toArray(new String [n_content_ary_list.size()]);   
				n_image_ary=n_image_ary_list.toArray(new String [n_image_ary_list.size()]);
				n_on_line_ary=n_on_line_ary_list.toArray(new String [n_on_line_ary_list.size()]);
				n_url_ary=n_url_ary_list.toArray(new String [n_url_ary_list.size()]);
				n_photo_ary=n_photo_ary_list.toArray(new String [n_photo_ary_list.size()]);
				handler_listnews.sendEmptyMessage(0); 
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.i(TAG,e.toString());
				handler_listnews.sendEmptyMessage(1);
			}
		}
	};
			
	Handler handler_listnews= new Handler()
	{		
		public  void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case 0:
					// An empty bookmark table gives a toast and no rows.
					if(zip_name.equals("bookmark.zip") && news_num==0) {
						Toast.makeText(news2.this, "您的書籤內沒有新聞", Toast.LENGTH_SHORT).show();
					}
					for(int i=0;i <n_news_id_ary.length;i++)
					{
						LinearLayout ll1  = (LinearLayout)mInflater.inflate(R.layout.news2_item, null);
						// The array index becomes the view id, so the click listeners can map a
						// row back to its item.
						ll1.setId(i);
						ImageView news2_photo=(ImageView)ll1.findViewById(R.id.news2_photo);
						TextView news2_title=(TextView)ll1.findViewById(R.id.news2_title);
						TextView news2_summary=(TextView)ll1.findViewById(R.id.news2_summary);
						TextView news2_on_line=(TextView)ll1.findViewById(R.id.news2_on_line);
						// Images resolve under newsdata/<page_id>/; decodeFile returns null for a
						// missing or unreadable file, which leaves the row without a picture.
						Bitmap bmp = BitmapFactory.decodeFile(path.getFilesDir()+"/newsdata/"+page_id+"/"+n_image_ary[i]);
						news2_photo.setImageBitmap(bmp);
						news2_title.setText(n_title_ary[i]);
						// Summaries longer than 36 characters are cut: a 50-character summary
						// shows its first 36 characters and then "…".
						if(n_summary_ary[i].length()>36)	{
							news2_summary.setText(n_summary_ary[i].substring(0 ,36)+"…");
						}
						else{
							news2_summary.setText(n_summary_ary[i]);
						}
						news2_on_line.setText(n_on_line_ary[i]);
						ll1.setOnClickListener(ll1_click);
						// Only bookmark rows can be deleted with a long press.
						if(zip_name.equals("bookmark.zip")){
							ll1.setOnLongClickListener(ll1_long_click);
						}						
						news_linear_root.addView(ll1);	
					}
					Log.i(TAG,"thread_listnews 成功");
					break;
				case 1:				
					Log.i(TAG,"thread_listnews 失敗");
					break;
			}
		}				
	};
	//新聞項目點擊監聽
	View.OnClickListener ll1_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view id is the array index set when the row was built.
			int i_num=v.getId();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(news2.this, newsContent.class);
			bundle.putString("page_id",page_id);
			bundle.putString("page_name",page_name);
			// The full arrays and the tapped position go to newsContent, not just the single item.
			bundle.putStringArray("news_id_ary", n_news_id_ary);
			bundle.putStringArray("title_ary",n_title_ary);
			bundle.putStringArray("summary_ary",n_summary_ary);
			bundle.putStringArray("content_ary",n_content_ary);
            bundle.putStringArray("image_ary",n_image_ary);
            bundle.putStringArray("on_line_ary",n_on_line_ary);
            bundle.putStringArray("url_ary",n_url_ary);
            bundle.putStringArray("photo_ary",n_photo_ary);
            bundle.putInt("position", i_num);
            intent.putExtras(bundle);
			startActivity(intent);
			// Logs a tap as an event labelled with the section name and the item title.
			tracker.trackEvent("捷運報-android",  // Category
					page_name,  // Action
					n_title_ary[i_num],   // Label    
					0);
		}
	};
	
	//下方新聞標題長按監聽
	View.OnLongClickListener ll1_long_click=new View.OnLongClickListener() 
	{		
		@Override
		public boolean onLongClick(View v) {
			v_getId=v.getId();
			new AlertDialog.Builder(news2.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle("刪除書籤")
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					//execute delete
					Log.i(TAG,"刪除書籤："+n_news_id_ary[v_getId]+":"+n_image_ary[v_getId]);
					// The row is matched on news_id as a quoted string value.
					sql="delete from  news_bookmark where news_id='"+n_news_id_ary[v_getId]+"'";
					mySqlite.update(sql);
					// Bookmark images live in newsdata/bookmark/, so the deleted item's image file
					// is removed from there.
					FSUtil.rmdir(path.getFilesDir()+"/newsdata/bookmark/"+n_image_ary[v_getId]);
					// Lists again synchronously; the rows are rebuilt, so indexes and view ids are
					// reassigned.
					thread_listnews.run();
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create().show();
			// Returning true consumes the long press, so the row's click listener does not also
			// fire.
			return true;
		}
	};
}
