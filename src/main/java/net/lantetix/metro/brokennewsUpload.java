/*
 * Lets a signed-in Facebook user send a news report with an attached picture or video. onCreate
 * reads id, title and url from the launching intent, restores or requests a Facebook session, and
 * pre-fills the time field. Three button-driven jobs (profile lookup, address lookup, upload) each
 * show the shared ProgressDialog d, do their work on a background thread, and report 0 for success
 * or 1 for failure to a Handler that dismisses d and updates the UI. The upload needs
 * RealPathFromURI, which onActivityResult sets from the picked file. It first posts the file as
 * multipart data, then posts the form fields, and only finishes the activity when both return HTTP
 * 200.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.maps.GeoPoint;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class brokennewsUpload extends Activity {
	private String TAG = "metro";

	// facebook
	public String FB_APP_ID = "YOUR_FB_APP_ID";
	/**
	 * Permission list handed to facebook.authorize in fb_login when no valid stored session
	 * exists.
	 */
	public String[] FB_PERMISSION = new String[] { "publish_stream", "read_stream", "user_photos", "email", "offline_access" };
	/**
	 * Instance fields initialise in textual order, so FB_APP_ID already holds its value when this
	 * client is built.
	 */
	public Facebook facebook = new Facebook(FB_APP_ID);

	// 控件
	private Button bt_back, brokennews_upload_bt_fblogin, brokennews_upload_bt_url, brokennews_upload_bt_location, brokennews_upload_bt_file, brokennews_upload_bt_upload;
	/**
	 * These fields are read directly from the upload worker thread when the form post is built.
	 */
	private EditText brokennews_upload_et_name, brokennews_upload_et_email, brokennews_upload_et_title, brokennews_upload_et_location, brokennews_upload_et_time, brokennews_upload_et_summary;
	private ImageView brokennews_upload_et_photo, brokennews_upload_iv_photo;
	private TextView brokennews_upload_tv_label;

	// dialog
	private ProgressDialog d;

	// Bundle
	private String id, title, url;

	// facebook me資料
	private JSONObject me;
	/**
	 * Filled by thread_requestMe; thread_upload also overwrites fb_id with a fresh "me" lookup
	 * before naming the uploaded file.
	 */
	private String fb_id, fb_name, fb_email;
	private URL fb_image;
	private Bitmap fb_profPict;
	/**
	 * Assigned in fb_login and reused by the authorize callback to save the new token and expiry.
	 */
	private SharedPreferences mPrefs;

	// 地圖
	private LocationManager mLocationManager01;
	private Location mLocation01 = null;
	private String strLocationPrivider = "";
	/**
	 * Last image decoded from a picked file; if decoding throws, the previous value stays and is
	 * still shown.
	 */
	private Bitmap bm;
	/**
	 * Cleared and refilled on each address lookup; add_ary is the array snapshot the choice dialog
	 * indexes with which.
	 */
	private ArrayList<String> add_ary_list = new ArrayList<String>();
	private String[] add_ary;

	private List<NameValuePair> nVP = new ArrayList<NameValuePair>();

	// 上傳檔案
	private String RealPathFromURI;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brokennews_upload);

		// findViews must run before setListener, because setListener attaches listeners to the
		// fields findViews assigns.
		findViews();
		setListener();

		// 接收 Bundle
		Bundle bundle = this.getIntent().getExtras();
		// Assumes the launching intent carries extras; if it has none, getExtras returns null and
		// this line throws.
		id = bundle.getString("id");
		title = bundle.getString("title");
		url = bundle.getString("url");
		brokennews_upload_tv_label.setText(title);

		// 登入 fb
		fb_login();

		// 設定時間
		Time t = new Time();
		// Time.month is zero-based, hence the +1; parts are not zero-padded, so 9:05 on 3 March
		// shows as "2012-3-3 9:5" for that year.
		t.setToNow();
		brokennews_upload_et_time.setText(t.year + "-" + (t.month + 1) + "-" + t.monthDay + " " + t.hour + ":" + t.minute);
	}

	// 初始化控件
	private void findViews() {
		bt_back = (Button) findViewById(R.id.bt_back);
		brokennews_upload_tv_label = (TextView) findViewById(R.id.brokennews_upload_tv_label);
		brokennews_upload_bt_fblogin = (Button) findViewById(R.id.brokennews_upload_bt_fblogin);
		brokennews_upload_bt_url = (Button) findViewById(R.id.brokennews_upload_bt_url);
		brokennews_upload_et_name = (EditText) findViewById(R.id.brokennews_upload_et_name);
		brokennews_upload_et_email = (EditText) findViewById(R.id.brokennews_upload_et_email);
		brokennews_upload_et_photo = (ImageView) findViewById(R.id.brokennews_upload_et_photo);
		brokennews_upload_et_title = (EditText) findViewById(R.id.brokennews_upload_et_title);
		brokennews_upload_et_location = (EditText) findViewById(R.id.brokennews_upload_et_location);
		brokennews_upload_bt_location = (Button) findViewById(R.id.brokennews_upload_bt_location);
		brokennews_upload_et_time = (EditText) findViewById(R.id.brokennews_upload_et_time);
		brokennews_upload_et_summary = (EditText) findViewById(R.id.brokennews_upload_et_summary);
		brokennews_upload_iv_photo = (ImageView) findViewById(R.id.brokennews_upload_iv_photo);
		brokennews_upload_bt_file = (Button) findViewById(R.id.brokennews_upload_bt_file);
		brokennews_upload_bt_upload = (Button) findViewById(R.id.brokennews_upload_bt_upload);
	}

	// 設定監聽器
	private void setListener() {
		bt_back.setOnClickListener(bt_back_click);
		brokennews_upload_bt_fblogin.setOnClickListener(brokennews_upload_bt_fblogin_click);
		brokennews_upload_bt_url.setOnClickListener(brokennews_upload_bt_url_click);
		brokennews_upload_bt_location.setOnClickListener(brokennews_upload_bt_location_click);
		brokennews_upload_bt_file.setOnClickListener(brokennews_upload_bt_file_click);
		brokennews_upload_bt_upload.setOnClickListener(brokennews_upload_bt_upload_click);
	}

	View.OnClickListener bt_back_click = new View.OnClickListener() {
		public void onClick(View arg0) {
			brokennewsUpload.this.finish();
		}
	};

	View.OnClickListener brokennews_upload_bt_fblogin_click = new View.OnClickListener() {
		public void onClick(View arg0) {
			// fb 登入
			thread_requestMe_do();
		}
	};

	View.OnClickListener brokennews_upload_bt_url_click = new View.OnClickListener() {
		public void onClick(View arg0) {
			// 顯示介紹
			Log.i(TAG, "brokennews_upload_bt_url_click:" + url);
			Intent intent = new Intent();
			// Forwards the same id, title and url this activity received, so brokennewsUrl can
			// show the description page for this item.
			intent.setClass(brokennewsUpload.this, brokennewsUrl.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			bundle.putString("title", title);
			bundle.putString("url", url);
			intent.putExtras(bundle);
			brokennewsUpload.this.startActivity(intent);
		}
	};

	// 按下拿地址
	View.OnClickListener brokennews_upload_bt_location_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "按下 brokennews_upload_bt_location_click");

			// show speed bar
			thread_location_do();
		}
	};

	// 按下選檔案
	View.OnClickListener brokennews_upload_bt_file_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Any MIME type may be picked here; onActivityResult accepts only types containing
			// "video" or "image", and request code 0 routes the result there.
			intent.setType("*/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 0);
		}
	};

	View.OnClickListener brokennews_upload_bt_upload_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// show speed bar
			thread_upload_do();
		}
	};

	// 啟動 thread
	private void thread_requestMe_do() {
		Log.i(TAG, "thread_requestMe_do");

		// show speed bar
		d = new ProgressDialog(brokennewsUpload.this);
		d.setMessage("載入FB資料中…");
		d.show();

		// A Thread can be started only once; a second tap makes start() throw
		// IllegalThreadStateException, and the catch runs the same run() body on a fresh Thread
		// instead.
		try {
			thread_requestMe.start();
		} catch (Exception e) {
			new Thread(thread_requestMe).start();
		}
	}

	private void thread_location_do() {
		Log.i(TAG, "thread_location_do");

		// show speed bar
		d = new ProgressDialog(brokennewsUpload.this);
		d.setMessage("載入地址資料中…");
		d.show();

		try {
			thread_location.start();
		} catch (Exception e) {
			new Thread(thread_location).start();
		}
	}

	private void thread_upload_do() {
		Log.i(TAG, "thread_upload_do");

		// show speed bar
		d = new ProgressDialog(brokennewsUpload.this);
		d.setMessage("檔案上傳中…");
		d.show();

		try {
			thread_upload.start();
		} catch (Exception e) {
			new Thread(thread_upload).start();
		}
	}

	Thread thread_requestMe = new Thread() {
		public void run() {
			try {
				// Graph "me" request; a missing email field or a failed call throws, and the catch
				// reports message 1.
				JSONObject me = new JSONObject(facebook.request("me"));
				fb_id = me.getString("id");
				fb_name = me.getString("name");
				fb_email = me.getString("email");
				// The profile picture is fetched from the public Graph picture URL for this id and
				// decoded in the background, not on the UI thread.
				fb_image = new URL("https://graph.facebook.com/" + fb_id + "/picture");
				fb_profPict = BitmapFactory.decodeStream(fb_image.openConnection().getInputStream());
				handler_requestMe.sendEmptyMessage(0);
			} catch (Exception e) {
				Log.i(TAG, "thread_type error:" + e);
				handler_requestMe.sendEmptyMessage(1);
			}
		}
	};

	Handler handler_requestMe = new Handler() {
		public void handleMessage(Message msg) {
			d.dismiss();
			switch (msg.what) {
			case 0:
				brokennews_upload_et_name.setText(fb_name);
				brokennews_upload_et_email.setText(fb_email);
				// Forces the avatar to a 50dp square, converted to pixels for the current screen
				// density.
				brokennews_upload_et_photo.setLayoutParams(new LinearLayout.LayoutParams(getPixels(50), getPixels(50)));
				brokennews_upload_et_photo.setImageBitmap(fb_profPict);
				break;
			case 1:
				// 先登入 fb
				fb_login();
				break;
			}
		}
	};

	// 取得目前地點
	Thread thread_location = new Thread() {
		public void run() {
			try {

				mLocationManager01 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				// 取得最佳定位提供者
				Criteria mCriteria01 = new Criteria();
				mCriteria01.setAccuracy(Criteria.ACCURACY_FINE);
				mCriteria01.setAltitudeRequired(false);
				mCriteria01.setBearingRequired(false);
				mCriteria01.setCostAllowed(true);
				mCriteria01.setPowerRequirement(Criteria.POWER_LOW);
				// With enabledOnly set to true, this returns null when no matching provider is
				// enabled; getLastKnownLocation then throws, which ends in the error toast.
				strLocationPrivider = mLocationManager01.getBestProvider(mCriteria01, true);

				// 透過地點提供者取得地點資訊
				Location retLocation = mLocationManager01.getLastKnownLocation(strLocationPrivider);

				// 緯度
				double geoLatitude = retLocation.getLatitude() * 1E6;
				// 經度
				double geoLongitude = retLocation.getLongitude() * 1E6;
				GeoPoint gp = new GeoPoint((int) geoLatitude, (int) geoLongitude);
				Geocoder gc = new Geocoder(brokennewsUpload.this, Locale.getDefault());
				double geoLatitude2 = gp.getLatitudeE6() / 1E6;
				double geoLongitude2 = gp.getLongitudeE6() / 1E6;
				// Asks for at most 5 reverse-geocoded matches; an empty list still sends message
				// 0, giving a dialog with no items.
				List<Address> lstAddress = gc.getFromLocation(geoLatitude2, geoLongitude2, 5);
				add_ary_list.clear();
				Log.i(TAG, "lstAddress_size:" + lstAddress.size());
				for (int i1 = 0; i1 < lstAddress.size(); i1++) {
					Address adsLocation = lstAddress.get(i1);
					Log.i(TAG, "地址:" + adsLocation.getAddressLine(0));
					// Only the first address line of each match is kept as the selectable text.
					add_ary_list.add(adsLocation.getAddressLine(0));
				}

				add_ary = add_ary_list.toArray(new String[add_ary_list.size()]);

				handler_location.sendEmptyMessage(0);
			} catch (Exception e) {
				Log.i(TAG, "thread_type error:" + e);
				handler_location.sendEmptyMessage(1);
			}
		}
	};

	Handler handler_location = new Handler() {
		public void handleMessage(Message msg) {
			d.dismiss();
			switch (msg.what) {
			case 0:

				new AlertDialog.Builder(brokennewsUpload.this).setTitle("請選擇").setItems(add_ary, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 這裡item是根據選擇的項目給予相對應的數值
						brokennews_upload_et_location.setText(add_ary[which]);

					}
				}).create().show();
				break;
			case 1:
				// 錯誤
				Toast.makeText(brokennewsUpload.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	Thread thread_upload = new Thread() {
		public void run() {
			try {
				// 上傳照片檔案
				JSONObject me = new JSONObject(facebook.request("me"));
				fb_id = me.getString("id");
				Log.i(TAG, me.getString("username"));
				Log.i(TAG, fb_id);

				// The lookahead splits only at the last dot, so "/sdcard/DCIM/a.b.jpg" gives
				// ["/sdcard/DCIM/a.b", "jpg"]; a null path throws here and the upload reports
				// failure.
				String[] img_ary = RealPathFromURI.split("\\.(?=[^\\.]+$)");
				// The server file name is the Facebook id plus the original extension, e.g.
				// "12345.jpg", so each account uploads to one name.
				String uploadfilename = fb_id + '.' + img_ary[img_ary.length - 1];

				Log.i(TAG, "上傳後的檔案名稱:" + uploadfilename);

				String urlServer = "https://news.example/pad/simple/upload/upload.php";
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				// The same boundary must appear in the Content-Type header and in every delimiter
				// line of the body; the body ends with "--*****--".
				String boundary = "*****";
				int bytesRead, bytesAvailable, bufferSize;
				byte[] buffer;
				// Caps each read at 1 MiB, so a 2.5 MiB file is sent as 1 MiB, 1 MiB, then 0.5 MiB
				// chunks.
				int maxBufferSize = 1 * 1024 * 1024;

				FileInputStream fileInputStream = new FileInputStream(new File(RealPathFromURI));

				URL url = new URL(urlServer);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				connection.setRequestMethod("POST");

				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + uploadfilename + "\"" + lineEnd);
				outputStream.writeBytes(lineEnd);

				// The buffer is sized once from the first available() value; later chunks are
				// never larger, because available() only shrinks as the file is read.
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];

				// 開始上傳
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				// The loop stops when read returns 0 (no bytes available) or -1 (end of file).
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				// 得到伺服器的回應資料
				Log.i(TAG, "respones1:" + connection.getResponseCode());
				Log.i(TAG, "respones2:" + connection.getResponseMessage());
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("upload " + connection.getResponseCode());
				}

				fileInputStream.close();
				outputStream.flush();
				outputStream.close();

				// post 上傳資料
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("bid", id));
				// Appending "" turns each Editable into a String; empty fields are sent as empty
				// values.
				nameValuePairs.add(new BasicNameValuePair("name", brokennews_upload_et_name.getText() + ""));
				nameValuePairs.add(new BasicNameValuePair("email", brokennews_upload_et_email.getText() + ""));
				nameValuePairs.add(new BasicNameValuePair("time", brokennews_upload_et_time.getText() + ""));
				nameValuePairs.add(new BasicNameValuePair("title", brokennews_upload_et_title.getText() + ""));
				nameValuePairs.add(new BasicNameValuePair("address", brokennews_upload_et_location.getText() + ""));
				nameValuePairs.add(new BasicNameValuePair("memo", brokennews_upload_et_summary.getText() + ""));
				// Links the posted record to the uploaded file through the same Facebook id used
				// to name it.
				nameValuePairs.add(new BasicNameValuePair("id", fb_id + ""));

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://news.example/pad/simple/upload/post.php");

				// Encodes the form as UTF-8, so non-ASCII text in the title, address or memo
				// survives.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				Log.i(TAG, "post 回傳:" + EntityUtils.toString(response.getEntity()));
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException("post " + response.getStatusLine());
				}

				// Reached only when both the file upload and the form post returned HTTP 200.
				handler_upload.sendEmptyMessage(0);
			} catch (Exception e) {
				Log.i(TAG, "thread_upload error:" + e);
				handler_upload.sendEmptyMessage(1);
			}
		}
	};

	Handler handler_upload = new Handler() {
		public void handleMessage(Message msg) {
			// Each handler dismisses d first, because every background job shows it before
			// starting.
			d.dismiss();
			switch (msg.what) {
			case 0:
				Log.i(TAG, "handler_upload 成功");

				Toast.makeText(brokennewsUpload.this, "上傳成功", Toast.LENGTH_SHORT).show();

				// 上傳完後關閉
				brokennewsUpload.this.finish();

				break;
			case 1:
				// 錯誤
				Toast.makeText(brokennewsUpload.this, "沒有網路連線，或是尚未登入 facebook，或是未選取上傳影音", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Restores the token and expiry saved by an earlier sign-in; Facebook authorization starts
	 * only when the restored session is not valid.
	 */
	private void fb_login() {

		// 登入 facebook
		mPrefs = getPreferences(MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
		long expires = mPrefs.getLong("access_expires", 0);
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		// An expiry of 0 is the default for a missing key, so it is left unset on the client.
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		if (!facebook.isSessionValid()) {
			Toast.makeText(this, "先登入facebook，再上傳您的資料", Toast.LENGTH_SHORT).show();
			facebook.authorize(this, FB_PERMISSION, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("access_token", facebook.getAccessToken());
					editor.putLong("access_expires", facebook.getAccessExpires());
					// Persists the new session so the next fb_login call can skip the sign-in,
					// then loads the profile.
					editor.commit();

					// 到 me 拿資料
					thread_requestMe_do();

					Log.i(TAG, "fb onComplete");
				}

				public void onFacebookError(FacebookError error) {
					Log.i(TAG, "fb FacebookError:" + error);
					Toast.makeText(brokennewsUpload.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
				}

				public void onError(DialogError e) {
					Log.i(TAG, "fb DialogError:" + e);
					Toast.makeText(brokennewsUpload.this, R.string.error_intent, Toast.LENGTH_SHORT).show();
				}

				public void onCancel() {
					Log.i(TAG, "fb onCancel");
				}
			});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);
		if (requestCode == 0) {
			// Any result other than RESULT_CANCELED is assumed to carry an Intent with a data URI.
			if (resultCode != RESULT_CANCELED) {

				Uri uri = data.getData();
				String path = uri.getPath();
				Log.i(TAG, path + "-" + getRealPathFromURI(uri));

				// May be null when the provider has no DATA column; the upload then fails when it
				// splits the path.
				RealPathFromURI = getRealPathFromURI(uri);

				// *** 取得 MIME 型態 ***
				Log.v(TAG, "MIME 類型：" + data.resolveType(getApplicationContext()));

				Log.i(TAG, String.valueOf(data.resolveType(getApplicationContext())).indexOf("video") + "");

				// String.valueOf turns a null MIME type into "null", which matches neither branch
				// and shows the "choose a picture or video" toast.
				if (String.valueOf(data.resolveType(getApplicationContext())).indexOf("video") > -1) {

					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						// Parses the last URI segment as the media row id, e.g.
						// ".../video/media/42" gives 42; a non-numeric segment throws
						// NumberFormatException and the preview is left unchanged.
						Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Integer.parseInt(data.getData().getLastPathSegment()),
								MediaStore.Video.Thumbnails.MICRO_KIND, options);
						brokennews_upload_iv_photo.setImageBitmap(curThumb);
					} catch (NumberFormatException e) {
						Log.v(TAG, "Video Thumbnail 錯誤：" + e);
					}

				} else if (String.valueOf(data.resolveType(getApplicationContext())).indexOf("image") > -1) {

					try {
						InputStream in = getContentResolver().openInputStream(data.getData());
						bm = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Exception e) {
						Log.v(TAG, "Bitmap Decode 錯誤：" + e);
					}
					brokennews_upload_iv_photo.setImageBitmap(bm);
				} else {
					Toast.makeText(this, "請選擇圖片或影音", Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.v(TAG, "未選取。");
			}
		} else if (requestCode == 32665) {
			// Results with this request code are passed to the Facebook client so the authorize
			// flow started in fb_login can complete.
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	// 依螢幕dpi運算dp值
	private int getPixels(int dipValue) {
		Resources r = getResources();
		// Converts dp to pixels using display density, e.g. 50dp at density 2.0 gives 100 px; the
		// cast truncates any fraction.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		return px;
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Video.Media.DATA };
		// managedQuery ties the cursor's lifecycle to this activity; a null cursor or missing DATA
		// column yields null instead of throwing.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null || cursor.getColumnIndex(MediaStore.Video.Media.DATA) < 0) {
			return null;
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		// Reads the path from the first row only; a content URI normally resolves to one item.
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}
}
