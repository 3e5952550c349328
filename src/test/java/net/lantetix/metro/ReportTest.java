/*
 * Robolectric tests for the breaking-news report flow. openTypes walks from the news home to the
 * kind list, pick hands a URI back through the file chooser's result, and shows inspects the
 * preview bitmap. The Media provider is registered for the "media" authority partway through the
 * main test. It answers each URI from a cache file named by the URI's second path segment, so the
 * test writes those files before each pick. The main test checks the prefilled form, location
 * lookup, rejected and accepted picks, a failing then a succeeding upload, and the intro link; a
 * second test checks an empty kind list.
 */
package net.lantetix.metro;

import static net.lantetix.metro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The breaking-news report (brokennewsType, brokennewsUpload, brokennewsUrl). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewsTest.DeviceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {
	/**
	 * A real PNG that is copied into cache files as both a picked image and a video thumbnail; the
	 * stored upload is compared byte for byte against it.
	 */
	private static final Path PICTURE = Paths.get("stubs/data/news.example/pad/simple/content/real.zip/real/301.png");

	/** The device's media provider: content://media/external/{images,video,file}/media/<id>, each a file in the cache. */
	public static class Media extends ContentProvider {
		static File file(Context context, Uri uri) {
			String kind = uri.getPathSegments().get(1);
			return new File(context.getCacheDir(), kind + (kind.equals("images") ? ".png" : kind.equals("video") ? ".mp4" : ".txt"));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			String kind = uri.getPathSegments().get(1);
			// The type follows the same kind segment as file(), so images.png is reported as
			// image/png and a file URI as text/plain.
			return kind.equals("images") ? "image/png" : kind.equals("video") ? "video/mp4" : "text/plain";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose only column, DATA, holds the cache path; projection, selection, args
			// and order are ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { file(getContext(), uri).getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// ParcelFileDescriptor.open throws FileNotFoundException when the cache file has not
			// been written yet.
			return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/** A video's thumbnail is a picture of its own. */
		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts) throws FileNotFoundException {
			// Every URI, whatever its kind, gets the same thumbnail.png, so PICTURE must be copied
			// there before a video pick can show a preview.
			File thumbnail = new File(getContext().getCacheDir(), "thumbnail.png");
			return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Taps the first button on the report home reached from the news home, and returns the
	 * kind-list activity that the tap started.
	 */
	static brokennewsType openTypes() {
		brokennews screen = WebScreensTest.fromHome(R.id.bt_brokenews, brokennews.class);
		click(screen, R.id.brokennews_bt1);
		return open(screen, brokennewsType.class);
	}

	/**
	 * Taps the file button and checks that the started intent asks for ACTION_GET_CONTENT of any
	 * type. It then returns the given URI as a RESULT_OK result and settles before the caller
	 * asserts.
	 */
	static void pick(Activity upload, String uri) {
		click(upload, R.id.brokennews_upload_bt_file);
		Intent ask = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
		assertEquals("*/*", ask.getType());
		shadowOf(upload).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
		settle();
	}

	/** Whether the preview shows a picked picture in place of its placeholder. */
	static boolean shows(Activity upload) {
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) upload.findViewById(R.id.brokennews_upload_iv_photo)).getDrawable();
		// The placeholder is recognised by the resource it was created from, so a drawable from
		// ic_photo counts as not showing even though it has a bitmap.
		return shadowOf(preview).getCreatedFromResId() != R.drawable.ic_photo && preview.getBitmap() != null;
	}

	@Test
	public void reportIsSignedInFilledAndUploaded() throws Exception {
		brokennewsType types = openTypes();
		LinearLayout kinds = (LinearLayout) types.findViewById(R.id.brokennews_type_ll1);
		assertEquals(3, kinds.getChildCount());
		assertEquals("設施故障", ((Button) kinds.getChildAt(1)).getText().toString());
		assertEquals("看最新通報", ((Button) kinds.getChildAt(2)).getText().toString());
		kinds.getChildAt(0).performClick();
		brokennewsUpload upload = open(types, brokennewsUpload.class);
		kinds.getChildAt(2).performClick();
		// Tapping the third kind button must finish the kind screen.
		assertTrue(types.isFinishing());

		assertEquals("交通事故", text(upload, R.id.brokennews_upload_tv_label));
		// The time is prefilled as year-month-day hour:minute; month, day, hour and minute may
		// have one or two digits, so unpadded values pass.
		assertTrue(text(upload, R.id.brokennews_upload_et_time).matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}"));
		// Sign-in must already have stored an access token in the activity's private preferences.
		assertNotNull(upload.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));
		assertEquals("王小明", text(upload, R.id.brokennews_upload_et_name));
		assertEquals("rider@example.com", text(upload, R.id.brokennews_upload_et_email));
		// This image view is separate from the media preview and must already hold a bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) upload.findViewById(R.id.brokennews_upload_et_photo)).getDrawable()).getBitmap());

		click(upload, R.id.brokennews_upload_bt_location);
		// Before the device is placed, the location button fails with the error_intent toast.
		assertEquals(upload.getString(R.string.error_intent), ShadowToast.getTextOfLatestToast());
		NewsTest.placeDeviceInTaipei(upload);
		click(upload, R.id.brokennews_upload_bt_location);
		AlertDialog addresses = ShadowAlertDialog.getLatestAlertDialog();
		// The geocoder must offer two addresses, and picking the second fills the location field.
		assertEquals(2, shadowOf(addresses).getItems().length);
		shadowOf(addresses).clickOnItem(1);
		assertEquals("臺北市中正區忠孝西路一段50號", text(upload, R.id.brokennews_upload_et_location));

		click(upload, R.id.brokennews_upload_bt_upload);
		// Uploading with no media picked is refused with this toast, and the form stays open.
		assertEquals("沒有網路連線，或是尚未登入 facebook，或是未選取上傳影音", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());

		Robolectric.setupContentProvider(Media.class, "media");
		pick(upload, "file:///sdcard/DCIM/notes");
		assertEquals("請選擇圖片或影音", ShadowToast.getTextOfLatestToast());
		// Reset so that the identical toast asserted after the file-kind pick must come from that
		// pick and not from this one.
		ShadowToast.reset();
		// A video URI picked before video.mp4 or thumbnail.png exists leaves the placeholder in
		// place.
		pick(upload, "content://media/external/video/media/clip");
		assertFalse(shows(upload));
		// A file-kind URI maps to file.txt, typed text/plain, so even with content written it is
		// rejected and the preview stays a placeholder.
		Files.write(Media.file(upload, Uri.parse("content://media/external/file/media/3")).toPath(), "notes".getBytes());
		pick(upload, "content://media/external/file/media/3");
		assertEquals("請選擇圖片或影音", ShadowToast.getTextOfLatestToast());
		assertFalse(shows(upload));
		// With both the video file and the thumbnail written, a video pick shows the thumbnail as
		// the preview.
		Files.write(Media.file(upload, Uri.parse("content://media/external/video/media/8")).toPath(), "video".getBytes());
		Files.copy(PICTURE, new File(upload.getCacheDir(), "thumbnail.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		pick(upload, "content://media/external/video/media/8");
		assertTrue(shows(upload));
		// The picked image becomes images.png, which is the media the later byte comparison
		// expects on the server.
		Files.copy(PICTURE, Media.file(upload, Uri.parse("content://media/external/images/media/7")).toPath(), StandardCopyOption.REPLACE_EXISTING);
		pick(upload, "content://media/external/images/media/7");
		assertTrue(shows(upload));

		// The stored copy is named by the same number the post sends as id. It is deleted first,
		// so the comparison can only pass on a fresh upload.
		Path stored = RECEIVED.resolve("news.example/pad/simple/upload/100001234567890.png");
		Files.deleteIfExists(stored);
		// nanoTime makes the memo unique for each run, so finding it in the post.php log shows
		// that this run posted it.
		String memo = "車廂冷氣故障 " + System.nanoTime();
		((android.widget.EditText) upload.findViewById(R.id.brokennews_upload_et_summary)).setText(memo);
		// Inside whileDown for upload.php, the click must give the same refusal toast, keep the
		// form open and post no memo.
		whileDown("news.example/pad/simple/upload/upload.php", () -> click(upload, R.id.brokennews_upload_bt_upload));
		assertEquals("沒有網路連線，或是尚未登入 facebook，或是未選取上傳影音", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		assertFalse(received("news.example/pad/simple/upload/post.php").contains(URLEncoder.encode(memo, "UTF-8")));
		click(upload, R.id.brokennews_upload_bt_upload);
		assertEquals("上傳成功", ShadowToast.getTextOfLatestToast());
		assertTrue(upload.isFinishing());
		assertArrayEquals(Files.readAllBytes(PICTURE), Files.readAllBytes(stored));
		// The post body keeps a fixed field order: bid=1, name, email with the @ encoded as %40,
		// then time, and later memo followed by id.
		assertTrue(received("news.example/pad/simple/upload/post.php").contains("bid=1&name=" + URLEncoder.encode("王小明", "UTF-8")
				+ "&email=rider%40example.com&time=") );
		assertTrue(received("news.example/pad/simple/upload/post.php").contains("&memo=" + URLEncoder.encode(memo, "UTF-8") + "&id=100001234567890"));

		// The intro link still opens after the form has finished, and it loads the page for the
		// kind chosen at the start.
		click(upload, R.id.brokennews_upload_bt_url);
		brokennewsUrl intro = open(upload, brokennewsUrl.class);
		assertEquals("交通事故", text(intro, R.id.brokennews_url_tv_label));
		assertEquals("http://www.metro-portal.example/pad/simple/report/traffic.htm",
				shadowOf((WebView) intro.findViewById(R.id.brokennews_url_wv1)).getLastLoadedUrl());
	}

	@Test
	public void unreadableKindListShowsNoButtons() {
		// The kind screen opens inside whileDown for the kind-list XML. It must show no buttons,
		// and the latest dialog must exist but no longer be showing.
		whileDown("www.metro-portal.example/pad/simple/content/breaking_news_type.xml", () -> {
			brokennewsType types = openTypes();
			assertEquals(0, ((LinearLayout) types.findViewById(R.id.brokennews_type_ll1)).getChildCount());
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		});
	}
}
