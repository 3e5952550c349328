/*
 * Robolectric tests of start-up. Main reads an ad feed and either opens the ad in wv1 or goes
 * straight to Main2, and Main2 obtains a push id through GCMRegistrar and posts it to the news
 * server. The registration tests compare the received() post log across several Main2 launches, so
 * each launch's effect is judged against the previous one.
 */
package net.lantetix.metro;

import static net.lantetix.metro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start through the ad, and push registration. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Base URL that the pushed url extra is built from in the feed test.
	 */
	private static final String FEEDS = "http://news.example/pad/news_2013/xml/";

	@Test
	public void adFeedOpensTheAdWhoseIconLeadsHome() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		Intent ad = next(main, wv1.class);
		assertEquals("http://www.metro-portal.example/pad/simple/ad.htm", ad.getStringExtra("url"));
		assertTrue(main.isFinishing());

		wv1 page = Robolectric.buildActivity(wv1.class, ad).setup().get();
		assertEquals("請點選左方圖示，進入首頁", text(page, R.id.news_content_tv_label));
		WebView web = (WebView) page.findViewById(R.id.news_comment_wv);
		assertEquals(ad.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		// The back icon on the ad page must finish it and open Main2, which goes on to the news
		// screen.
		click(page, R.id.bt_back);
		assertTrue(page.isFinishing());
		Main2 main2 = open(page, Main2.class);
		next(main2, news.class);
	}

	@Test
	public void pushedShortOrUnreadableFeedGoesStraightHome() {
		// Each pushed feed must lead Main straight to Main2 and finish Main.
		for (String feed : new String[] { "no_ad.xml", "missing.xml" }) {
			Intent pushed = new Intent().putExtra("url", FEEDS + feed);
			Main main = Robolectric.buildActivity(Main.class, pushed).setup().get();
			settle();
			next(main, Main2.class);
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void registrationIdIsPostedOnceToTheNewsServer() {
		Main2 first = Robolectric.buildActivity(Main2.class).setup().get();
		settle();
		next(first, news.class);
		assertTrue(first.isFinishing());
		String regId = GCMRegistrar.getRegistrationId(first);
		assertTrue(regId.startsWith("APA91"));
		assertFalse(received("news.example/pad/android_reg_2.php").contains(regId));

		Robolectric.buildActivity(Main2.class).setup();
		settle();
		assertTrue(received("news.example/pad/android_reg_2.php").contains("regId=" + regId + "\n"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(first));

		String posted = received("news.example/pad/android_reg_2.php");
		Robolectric.buildActivity(Main2.class).setup();
		settle();
		assertEquals(posted, received("news.example/pad/android_reg_2.php"));
		assertEquals(regId, GCMRegistrar.getRegistrationId(first));
	}

	@Test
	public void failedPostUnregistersTheDevice() {
		Main2 first = Robolectric.buildActivity(Main2.class).setup().get();
		settle();
		assertNotEquals("", GCMRegistrar.getRegistrationId(first));
		whileDown("news.example/pad/android_reg_2.php", () -> {
			Robolectric.buildActivity(Main2.class).setup();
			settle();
		});
		assertEquals("", GCMRegistrar.getRegistrationId(first));
		assertFalse(GCMRegistrar.isRegisteredOnServer(first));
	}
}
