/*
 * Tests the category list screen reached from the news home's real-time button. A reload downloads
 * the category zip and fills one row per article; a row click starts the article with its position
 * and page id, and a new screen built from the same intent lists the saved rows. They also check
 * the failure toast and the pull-to-refresh threshold.
 */
package net.lantetix.metro;

import static net.lantetix.metro.Host.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The category lists (news2), and the pull to refresh that they share with the news home. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

	/** The real-time list, opened from the news home's button. */
	static news2 openRealTime() {
		news home = Robolectric.buildActivity(news.class).setup().get();
		click(home, R.id.news_bt_real);
		return open(home, news2.class);
	}

	static LinearLayout rows(news2 list) {
		return (LinearLayout) list.findViewById(R.id.news_linear_root);
	}

	@Test
	public void reloadDownloadsTheZipAndListsItsArticles() {
		news2 list = openRealTime();
		assertEquals("即時新聞", text(list, R.id.news2_tv_label));
		assertEquals(0, rows(list).getChildCount());

		// One reload produces two rows, the number of articles in the real-time content.
		click(list, R.id.news2_bt_reload);
		assertEquals(2, rows(list).getChildCount());
		View first = rows(list).getChildAt(0);
		assertEquals("捷運板南線早上延誤十分鐘", text(first, R.id.news2_title));
		assertEquals("板南線今天早上發生的事情，記者在現場為您整理了來龍去脈，以及捷運族最關心…", text(first, R.id.news2_summary));
		assertEquals("2013-05-01 08:10", text(first, R.id.news2_on_line));
		assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.news2_photo)).getDrawable()).getBitmap());

		rows(list).getChildAt(1).performClick();
		Intent article = next(list, newsContent.class);
		// The second row's intent carries position 1 and the category id "real", from which the
		// article screen finds its data.
		assertEquals(1, article.getIntExtra("position", -1));
		assertEquals("real", article.getStringExtra("page_id"));

		// The rebuilt screen lists two rows without a reload, so the articles persist after the
		// first screen.
		news2 again = Robolectric.buildActivity(news2.class, list.getIntent()).setup().get();
		assertEquals(2, rows(again).getChildCount());
	}

	@Test
	public void failedDownloadSaysSo() {
		news2 list = openRealTime();
		// A 503 for the zip leaves the list empty and shows the error toast.
		whileDown("news.example/pad/simple/content/real.zip", () -> click(list, R.id.news2_bt_reload));
		assertEquals(list.getString(R.string.error_intent), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(list).getChildCount());
	}

	@Test
	public void pullPastTheHeaderRefreshesAndAShortPullDoesNot() {
		news2 list = openRealTime();
		View refresh = list.findViewById(R.id.news_refresh_view);
		// A 60 px drag lowers the header by only 30 px, which is not enough to reach the release
		// point.
		NewsTest.pull(refresh, 60);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, rows(list).getChildCount());

		NewsTest.pull(refresh, 400);
		assertEquals(2, rows(list).getChildCount());
		// After a full pull the refresh has finished: the progress bar is hidden again and the
		// time text is set.
		assertEquals(View.GONE, refresh.findViewById(R.id.progress).getVisibility());
		assertFalse(text(refresh, R.id.refresh_time).isEmpty());
	}
}
