/*
 * Drives the article screen and the bookmark list through the app's own screens. Helpers open the
 * real-time list, reload it and open one row, then find a text page by its title or the rich web
 * page in the pager. The tests cover swiping, switching versions, failure toasts, sharing, mail,
 * comments and bookmarks, with each action settled before asserting.
 */
package net.lantetix.metro;

import static net.lantetix.metro.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The article (newsContent) and the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	/** The real-time list, reloaded, and its article at that row opened from it. */
	static newsContent openArticle(int row) {
		news2 list = CategoryTest.openRealTime();
		// The list starts empty, so it must be reloaded before a row can be clicked.
		click(list, R.id.news2_bt_reload);
		CategoryTest.rows(list).getChildAt(row).performClick();
		return open(list, newsContent.class);
	}

	/** The text version's page of the article with this title, where the pager holds it. */
	static View page(newsContent article, String title) {
		ViewPager pager = (ViewPager) article.findViewById(R.id.awesomepager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// Pages without the title view, such as the rich web page, are skipped, and null means
			// the title is not among the pages the pager currently holds.
			if (page.findViewById(R.id.news_content_page_local_tv_title) != null
					&& text(page, R.id.news_content_page_local_tv_title).equals(title)) {
				return page;
			}
		}
		return null;
	}

	static WebView richPage(newsContent article) {
		ViewPager pager = (ViewPager) article.findViewById(R.id.awesomepager);
		// The first child of the pager's first page is a WebView only while the rich version is
		// shown.
		View first = ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		return first instanceof WebView ? (WebView) first : null;
	}

	@Test
	public void articleSwipesAndSwitchesBetweenTextAndRichVersions() {
		newsContent article = openArticle(0);
		assertEquals("即時新聞 1/2", text(article, R.id.news_content_tv_label));
		View text = page(article, "捷運板南線早上延誤十分鐘");
		assertTrue(text(text, R.id.news_content_page_local_tv_content).startsWith("捷運板南線早上延誤十分鐘\n板南線今天早上的消息"));
		assertNotNull(((BitmapDrawable) ((ImageView) text.findViewById(R.id.news_content_page_local_tv_photo)).getDrawable()).getBitmap());
		((ViewPager) article.findViewById(R.id.awesomepager)).setCurrentItem(1);
		// The label counts pages as current/total, so swiping to index 1 of two articles reads
		// 2/2.
		assertEquals("即時新聞 2/2", text(article, R.id.news_content_tv_label));

		// The first tap switches to the rich version, built as HTML data with a null base URL; the
		// second tap goes back to the text pages.
		click(article, R.id.bt_news_more);
		WebView rich = richPage(article);
		String page = shadowOf(rich).getLastLoadDataWithBaseURL().data;
		assertNull(shadowOf(rich).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page, page.contains("<h2>") && page.contains("2013-05-01")
				&& page.contains("<b>") && page.contains("記者在現場整理"));

		click(article, R.id.bt_news_more);
		assertNull(richPage(article));
		assertNotNull(page(article, "信義線新站下月啟用"));

		// With the message page answering 503, the switch fails with the error toast, the button's
		// background is cleared, and the pager keeps its text pages.
		whileDown("news.example/pad/simple/news_message.php", () -> click(article, R.id.bt_news_more));
		assertEquals(article.getString(R.string.error_intent), ShadowToast.getTextOfLatestToast());
		assertNull(article.findViewById(R.id.bt_news_more).getBackground());
		assertNull(richPage(article));
	}

	@Test
	public void articleIsSharedMailedAndCommented() throws Exception {
		newsContent article = openArticle(1);
		String url = "http://news.example/pad/simple/news_message.php?news_id=302";
		click(article, R.id.bt_share);
		// Sharing posts to the feed endpoint, and the link field carries the article's message
		// page address, URL-encoded.
		assertTrue(received("graph.facebook.com/me/feed").contains("link=" + URLEncoder.encode(url, "UTF-8")));

		click(article, R.id.bt_email);
		Intent chooser = shadowOf(article).getNextStartedActivity();
		// Mailing starts a chooser, and the real send intent is wrapped inside it as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("信義線新站下月啟用", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("信義線新站下月啟用\n" + url, mail.getStringExtra(Intent.EXTRA_TEXT));

		click(article, R.id.bt_comment);
		newsComment comments = open(article, newsComment.class);
		assertEquals("信義線新站下月啟用", text(comments, R.id.news_content_tv_label));
		assertEquals(url, shadowOf((WebView) comments.findViewById(R.id.news_comment_wv)).getLastLoadedUrl());
		click(comments, R.id.bt_back);
		assertTrue(comments.isFinishing());
	}

	/** The bookmark screen, opened from the news home's menu. */
	static news2 openBookmarks() {
		news home = Robolectric.buildActivity(news.class).setup().get();
		click(home, R.id.bt_bookmark);
		return open(home, news2.class);
	}

	/** A finger held on the view past the long-press time, then lifted. */
	static void longTouch(View view) {
		// Both events use the same down time so the system treats them as one gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moving the main looper's clock on by a second lets the long-press callback fire before
		// the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bookmarksAreAddedListedAndDeleted() throws InterruptedException {
		news2 empty = openBookmarks();
		// The bookmark list says when it is empty and adds no rows.
		assertEquals("您的書籤內沒有新聞", ShadowToast.getTextOfLatestToast());
		assertEquals(0, CategoryTest.rows(empty).getChildCount());

		newsContent article = openArticle(0);
		click(article, R.id.bt_bookmark);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加入書籤成功"));
		// The photo of the bookmarked article, id 301, is copied under files/newsdata/bookmark.
		File image = new File(article.getFilesDir(), "newsdata/bookmark/301.png");
		assertTrue(image.exists());
		click(article, R.id.bt_bookmark);
		assertEquals("這則新聞已經加入書籤了", ShadowToast.getTextOfLatestToast());
		((ViewPager) article.findViewById(R.id.awesomepager)).setCurrentItem(1);
		// Bookmarking the second article gives two rows, with the latest one first.
		click(article, R.id.bt_bookmark);

		news2 marks = openBookmarks();
		LinearLayout rows = CategoryTest.rows(marks);
		assertEquals(2, rows.getChildCount());
		assertEquals("信義線新站下月啟用", text(rows.getChildAt(0), R.id.news2_title));
		assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(1).findViewById(R.id.news2_photo)).getDrawable()).getBitmap());

		longTouch(rows.getChildAt(1));
		// A long touch opens a dialog instead of the article, and its negative button leaves both
		// rows.
		assertNull(shadowOf(marks).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(1).performLongClick();
		assertEquals("刪除書籤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling lets the delete finish; gone then waits for the photo file, which is removed by
		// a separate process.
		settle();
		assertEquals(1, rows.getChildCount());
		assertEquals("信義線新站下月啟用", text(rows.getChildAt(0), R.id.news2_title));
		assertTrue(gone(image));
	}

	@Test
	public void bookmarkThatCannotBeSavedSaysSo() {
		newsContent article = openArticle(0);
		// A directory where the database file belongs makes the save fail, which must show the
		// error toast.
		assertTrue(article.getDatabasePath("LanteTix.db").mkdirs());
		click(article, R.id.bt_bookmark);
		assertEquals(article.getString(R.string.error_intent), ShadowToast.getTextOfLatestToast());
	}
}
