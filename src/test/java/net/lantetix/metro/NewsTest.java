/*
 * Tests the news home, reached the way the app does through Main2. A geocoder shadow answers only
 * for one point in Taipei, and helpers place the device there, pick a paper from the reload
 * dialog, and send a scripted drag. The tests cover downloading a paper and listing its
 * categories, pull to refresh, keeping the saved paper when a download fails, and the weather
 * header.
 */
package net.lantetix.metro;

import static net.lantetix.metro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The news home with its papers, pull to refresh, and the weather header. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewsTest.DeviceGeocoder.class)
public class NewsTest {

	/** The device's geocoding: Taipei's addresses for a location in Taipei. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Counts getFromLocation calls across screens; it is static, so a test resets it before
		 * counting.
		 */
		static int asked;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			asked++;
			List<Address> found = new ArrayList<Address>();
			// Only points within 0.01 degrees of the Taipei point match; others get an empty list.
			// maxResults 1 gives one address, while 5 gives two, numbers 49 and 50.
			if (Math.abs(latitude - 25.0478) < 0.01 && Math.abs(longitude - 121.517) < 0.01) {
				for (int i = 0; i < Math.min(maxResults, 2); i++) {
					Address address = new Address(Locale.TAIWAN);
					address.setAddressLine(0, "臺北市中正區忠孝西路一段" + (49 + i) + "號");
					address.setAdminArea("臺北市");
					found.add(address);
				}
			}
			return found;
		}
	}

	static void placeDeviceInTaipei(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0478);
		here.setLongitude(121.517);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The GPS provider is enabled with a last known fix at that same point, so the shadow
		// geocoder matches it.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	static news openHome() {
		Main2 main2 = Robolectric.buildActivity(Main2.class).setup().get();
		// Main2 starts the news screen from its own work, so settle must finish that before its
		// intent is read.
		settle();
		return open(main2, news.class);
	}

	/** Shows the paper list with the reload button and picks the paper at that row. */
	static void choosePaper(news home, int row) {
		click(home, R.id.news_bt_reload);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// This checks that the second entry in the paper list is the evening paper each time the
		// list is shown.
		assertEquals("捷運晚報", shadowOf(list).getItems()[1].toString());
		shadowOf(list).clickOnItem(row);
		settle();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	static void pull(View view, float distance) {
		long t = SystemClock.uptimeMillis();
		// The drag starts at y 100 and moves in four equal steps, so a distance of 400 gives 200,
		// 300, 400 and 500, and the finger lifts at 500.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int step = 1; step <= 4; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 100, 100 + distance * step / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
		settle();
	}

	@Test
	public void choosingAPaperDownloadsAndListsItsCategories() throws InterruptedException {
		news home = openHome();
		LinearLayout rows = (LinearLayout) home.findViewById(R.id.news_linear_root);
		assertEquals(0, rows.getChildCount());
		click(home, R.id.news_bt_reload);
		assertEquals("想看其他報紙嗎？", title(ShadowAlertDialog.getLatestAlertDialog()));

		choosePaper(home, 0);
		// Choosing the daily paper sets the update label, saves "daily.zip" as the zip name,
		// writes newspage.xml and unpacks the category photos. The zip is then removed by a
		// separate process, which gone waits for.
		assertEquals("更新:2013-05-01 06:30", text(home, R.id.news_tv_update));
		assertEquals("daily.zip", home.getSharedPreferences("PREF_LANTETIX", Context.MODE_PRIVATE).getString("zip_name", null));
		File files = home.getFilesDir();
		assertTrue(new File(files, "newspage.xml").exists());
		assertTrue(new File(files, "newsdata/daily_city/101.png").exists() || new File(files, "newsdata/daily_city/103.png").exists());
		assertTrue(gone(new File(files, "daily.zip")));

		assertEquals(2, rows.getChildCount());
		// Row 0 is not checked; row 1 is the city category pager, whose first page has id 0.
		ViewPager city = (ViewPager) rows.getChildAt(1);
		assertNotNull(city.getBackground());
		View page = city.findViewById(0);
		assertEquals("都會", text(page, R.id.news_kind));
		assertEquals("捷運日報都會頭條", text(page, R.id.news_title));
		assertTrue(((ImageView) page.findViewById(R.id.news_photo)).getDrawable() instanceof BitmapDrawable);

		page.performClick();
		// Tapping a page starts the article with its category id, its position and the titles of
		// that category.
		Intent article = next(home, newsContent.class);
		assertEquals("daily_city", article.getStringExtra("page_id"));
		assertEquals(0, article.getIntExtra("position", -1));
		assertEquals("捷運日報都會第二則", article.getStringArrayExtra("title_ary")[1]);

		choosePaper(home, 0);
		// Picking the same paper again downloads nothing and says there is no newer data.
		assertEquals("目前無最新資料", ShadowToast.getTextOfLatestToast());

		choosePaper(home, 1);
		assertEquals("evening.zip", home.getSharedPreferences("PREF_LANTETIX", Context.MODE_PRIVATE).getString("zip_name", null));
		assertEquals("捷運晚報生活頭條", text(rows.getChildAt(1).findViewById(0), R.id.news_title));
		click(home, R.id.news_bt_reload);
		// Once a paper is saved, the dialog title names the current paper.
		assertEquals("現在是【 捷運晚報】想看其他報紙嗎？", title(ShadowAlertDialog.getLatestAlertDialog()));

		news later = Robolectric.buildActivity(news.class).setup().get();
		settle();
		// A new home screen lists the saved categories without downloading again.
		assertEquals(2, ((LinearLayout) later.findViewById(R.id.news_linear_root)).getChildCount());
	}

	@Test
	public void pullingDownShowsThePaperListAndAFailedListSaysSo() {
		news home = openHome();
		View refresh = home.findViewById(R.id.news_refresh_view);
		pull(refresh, 400);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(list.isShowing());
		// A full pull on the home shows the two-paper list, and the refresh header is finished
		// again.
		assertEquals(2, shadowOf(list).getItems().length);
		assertTrue(text(refresh, R.id.refresh_time).startsWith("20"));
		assertEquals(View.GONE, refresh.findViewById(R.id.progress).getVisibility());

		whileDown("www.newspaper.example/pad/simple/content/paper.xml", () -> click(home, R.id.news_bt_reload));
		assertEquals(home.getString(R.string.error_intent), ShadowToast.getTextOfLatestToast());

		// This starts a load without settling, so the pull that follows must close the loading
		// dialog.
		home.findViewById(R.id.news_bt_reload).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		pull(refresh, 400);
		assertFalse(loading.isShowing());
		assertEquals(View.GONE, refresh.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void failedPaperDownloadKeepsTheSavedPaperAndCanBeRetried() throws Exception {
		news home = openHome();
		choosePaper(home, 0);
		File page = new File(home.getFilesDir(), "newspage.xml");
		byte[] daily = Files.readAllBytes(page.toPath());
		// The evening paper's XML answers 503, so the saved daily file, its zip name and its
		// update label must stay as they were.
		whileDown("www.newspaper.example/pad/simple/content/evening.xml", () -> choosePaper(home, 1));
		assertEquals(home.getString(R.string.error_intent), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(daily, Files.readAllBytes(page.toPath()));
		assertEquals("daily.zip", home.getSharedPreferences("PREF_LANTETIX", Context.MODE_PRIVATE).getString("zip_name", null));
		assertEquals("更新:2013-05-01 06:30", text(home, R.id.news_tv_update));

		// Once the server answers again, the same choice succeeds.
		choosePaper(home, 1);
		LinearLayout rows = (LinearLayout) home.findViewById(R.id.news_linear_root);
		assertEquals("捷運晚報生活頭條", text(rows.getChildAt(1).findViewById(0), R.id.news_title));
	}

	@Test
	public void weatherHeaderShowsTheForecastForTheDevicesCity() {
		news home = openHome();
		placeDeviceInTaipei(home);
		choosePaper(home, 0);
		assertEquals("22℃-29℃ 臺北市", text(home, R.id.news_tv_weather));
		assertTrue(((ImageView) home.findViewById(R.id.news_iv_weather)).getDrawable() instanceof BitmapDrawable);
		assertEquals("22℃-29℃ 臺北市", home.getSharedPreferences("PREF_LANTETIX", Context.MODE_PRIVATE).getString("weather_city", null));
		assertEquals("/ig/images/weather/sunny.png", home.getSharedPreferences("PREF_LANTETIX", Context.MODE_PRIVATE).getString("temp_img", null));

		// The count starts from zero, and the location is set before setup so that onCreate
		// already finds it.
		DeviceGeocoder.asked = 0;
		ActivityController<news> later = Robolectric.buildActivity(news.class);
		placeDeviceInTaipei(later.get());
		later.setup();
		settle();
		assertEquals("22℃-29℃ 臺北市", text(later.get(), R.id.news_tv_weather));
		// The new screen shows the saved forecast and looks up the address only once.
		assertEquals(1, DeviceGeocoder.asked);
	}

	@Test
	public void weatherHeaderStaysEmptyWithoutALocation() {
		news home = openHome();
		choosePaper(home, 0);
		// With no known location the weather text stays empty, and the image drawable has no
		// bitmap.
		assertEquals("", text(home, R.id.news_tv_weather));
		assertNull(((BitmapDrawable) ((ImageView) home.findViewById(R.id.news_iv_weather)).getDrawable()).getBitmap());
	}
}
