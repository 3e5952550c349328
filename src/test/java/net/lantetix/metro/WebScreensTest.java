/*
 * Robolectric tests of the web-page screens and the shared bottom menu. fromHome opens a screen by
 * tapping a button on a freshly built news home. follow reproduces a tapped link: it asks the
 * screen's own WebViewClient first, loads the URL only if the client declines, and pushes history
 * entries so back() has somewhere to go. install registers a resolver for a VIEW intent on one
 * URI, so the apps screen's routing to a browser, an app or the market can be checked once
 * activity checking is on.
 */
package net.lantetix.metro;

import static net.lantetix.metro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The web screens and the bottom menu between the screens. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * Menu button ids, in the same order as the targets array in bottomMenuLeadsBetweenTheScreens;
	 * the two arrays must stay aligned by index.
	 */
	private static final int[] MENU = { R.id.bt_news, R.id.bt_weather, R.id.bt_stock, R.id.bt_bookmark, R.id.bt_brokenews };

	/** A screen opened from the news home's button with that id. */
	static <T extends Activity> T fromHome(int button, Class<T> screen) {
		// A fresh news home is built on every call.
		news home = Robolectric.buildActivity(news.class).setup().get();
		click(home, button);
		return open(home, screen);
	}

	static WebView web(Activity screen, int id) {
		return (WebView) screen.findViewById(id);
	}

	static boolean back(Activity screen) {
		// Returns whether the screen consumed the back key; the tests expect true both when it
		// steps back through page history and when it finishes.
		return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A link tapped on the page shown, the way the host's WebView follows it and keeps its history. */
	static void follow(WebView view, String url) {
		// The current URL is pushed before the link and the new one after, so one back press has
		// an earlier entry to return to.
		shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
		if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
		shadowOf(view).pushEntryToHistory(url);
	}

	@Test
	public void weatherAndStockShowTheirPagesNewsAndHistory() {
		// Each row holds the menu button, screen class, web view id, news button id, page file and
		// the first headline expected after a reload.
		Object[][] screens = { { R.id.bt_weather, weather.class, R.id.weather_wv1, R.id.weather_bt_news, "weather.php", "午後雷陣雨機率高" },
				{ R.id.bt_stock, stock.class, R.id.stock_wv1, R.id.stock_bt_news, "stock.php", "台股開盤上漲五十點" } };
		for (Object[] s : screens) {
			Activity screen = fromHome((Integer) s[0], (Class<? extends Activity>) s[1]);
			WebView page = web(screen, (Integer) s[2]);
			assertEquals("http://www.news-site.example/pad/simple/" + s[4], shadowOf(page).getLastLoadedUrl());

			click(screen, (Integer) s[3]);
			news2 list = open(screen, news2.class);
			click(list, R.id.news2_bt_reload);
			assertEquals(s[5], text(CategoryTest.rows(list).getChildAt(0), R.id.news2_title));

			// After one followed link, the first back stays on the screen and the second finishes
			// it.
			follow(page, "http://www.news-site.example/pad/simple/" + s[4] + "?page=2");
			assertTrue(back(screen));
			assertFalse(screen.isFinishing());
			assertTrue(back(screen));
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void bottomMenuLeadsBetweenTheScreens() {
		Object[][] screens = { { news.class, R.id.bt_news, R.drawable.bt_news_h }, { weather.class, R.id.bt_weather, R.drawable.bt_weather_h },
				{ stock.class, R.id.bt_stock, R.drawable.bt_stock_h }, { brokennews.class, R.id.bt_brokenews, R.drawable.bt_brokenews_h } };
		// The bookmark button opens news2 carrying zip_name bookmark.zip; every other target
		// carries no zip_name.
		Class<?>[] targets = { news.class, weather.class, stock.class, news2.class, brokennews.class };
		for (Object[] s : screens) {
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
			Button current = (Button) screen.findViewById((Integer) s[1]);
			// The current screen's own button has the bt_current background and its highlighted
			// top icon, which is compound drawable index 1.
			assertEquals(R.drawable.bt_current, shadowOf(current.getBackground()).getCreatedFromResId());
			assertEquals(s[2], shadowOf(current.getCompoundDrawables()[1]).getCreatedFromResId());
			for (int i = 0; i < MENU.length; i++) {
				click(screen, MENU[i]);
				Intent started = shadowOf(screen).getNextStartedActivity();
				// Tapping the current screen's own button must start nothing.
				if (MENU[i] == (Integer) s[1]) {
					assertNull(started);
				} else {
					assertEquals(targets[i].getName(), started.getComponent().getClassName());
					assertEquals(MENU[i] == R.id.bt_bookmark ? "bookmark.zip" : null, started.getStringExtra("zip_name"));
				}
			}
		}
	}

	@Test
	public void brokenNewsShowsItsPageReportButtonAndHistory() {
		brokennews screen = fromHome(R.id.bt_brokenews, brokennews.class);
		WebView page = web(screen, R.id.brokennews_wv1);
		assertEquals("http://www.metro-portal.example/et_report/mobile/area.php", shadowOf(page).getLastLoadedUrl());
		follow(page, "http://www.metro-portal.example/pad/simple/report/traffic.htm");
		assertEquals("http://www.metro-portal.example/pad/simple/report/traffic.htm", shadowOf(page).getLastLoadedUrl());
		// Back first returns from the followed report page; after the report button has opened the
		// kind list, the next back finishes the screen.
		assertTrue(back(screen));
		assertFalse(screen.isFinishing());

		click(screen, R.id.brokennews_bt1);
		next(screen, brokennewsType.class);
		assertTrue(back(screen));
		assertTrue(screen.isFinishing());
	}

	static void install(String uri) {
		// A resolve entry with a fixed package and class, so that with activity checking on, a
		// VIEW intent for exactly this URI resolves.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.vending";
		info.activityInfo.name = "Handler";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void appsRoutesLinksToTheBrowserAnAppOrTheMarket() {
		apps screen = fromHome(R.id.news_bt_apps, apps.class);
		WebView page = web(screen, R.id.apps_wv);
		assertEquals("http://www.metro-portal.example/pad/simple/allapp_android.htm", shadowOf(page).getLastLoadedUrl());
		// With checkActivities on, starting an intent that no resolver matches throws; install
		// supplies the resolvers that these routes need.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		install("http://www.metro-portal.example/pad/simple/ad.htm");
		install("market://details?id=com.example.player");
		// https and mailto links each go out as a VIEW intent carrying the link itself.
		for (String link : new String[] { "https://www.metro-portal.example/pad/simple/ad.htm", "mailto:rider@example.com" }) {
			install(link);
			follow(page, link);
			assertEquals(link, shadowOf(screen).getNextStartedActivity().getDataString());
		}

		// An http link on the apps page's own host still leaves as a VIEW intent and is not loaded
		// in place.
		follow(page, "http://www.metro-portal.example/pad/simple/ad.htm");
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.metro-portal.example/pad/simple/ad.htm", browser.getDataString());

		// A link with the app's own scheme starts Main, while another app's scheme leads to that
		// app's market details page, registered above.
		follow(page, "metroapp://net.lantetix.metro//Main");
		assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		follow(page, "playerapp://com.example.player//PlayerActivity");
		assertEquals("market://details?id=com.example.player", shadowOf(screen).getNextStartedActivity().getDataString());

		click(screen, R.id.bt_back);
		assertTrue(screen.isFinishing());

		apps failing = fromHome(R.id.news_bt_apps, apps.class);
		WebView failed = web(failing, R.id.apps_wv);
		// A load error makes the apps screen toast error_intent and finish.
		shadowOf(failed).getWebViewClient().onReceivedError(failed, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://www.metro-portal.example/");
		assertEquals(failing.getString(R.string.error_intent), ShadowToast.getTextOfLatestToast());
		assertTrue(failing.isFinishing());
	}
}
