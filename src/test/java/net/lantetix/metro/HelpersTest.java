/*
 * Calls the app's helper classes directly: the background upload, the XML feed reader, the menu
 * view, the HTML template filler, the bookmark database, the file utilities and the zip extractor.
 * Each test checks return values, files on disk, or what the server stored from a post.
 */
package net.lantetix.metro;

import static net.lantetix.metro.Host.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The public helpers beside the screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void uploadPostsThePairsEachTimeAndDismissesTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int call = 1; call <= 2; call++) {
			// Each call sends a fresh value, so an earlier post still stored by the server cannot
			// satisfy the check.
			String mark = "ride-" + System.nanoTime();
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("station", mark));
			pairs.add(new BasicNameValuePair("call", String.valueOf(call)));
			ProgressDialog dialog = ProgressDialog.show(activity, "", "上傳中");
			// The post runs on a thread of its own, and settle waits for it before the received
			// text and the dialog are checked.
			Upload.thread_post_do(pairs, dialog);
			settle();
			// The trailing newline shows that the stored line ends right after the call number.
			assertTrue(received("news-portal.example/pad/android_upload_return2.php").contains("station=" + mark + "&call=" + call + "\n"));
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void xmlParseReadsTheEightFieldsOfEachItem() {
		XmlParse feed = new XmlParse();
		feed.setData("http://news.example/pad/simple/content/stock.zip/stock/stock.xml");
		// getData takes an item index, then a field index: item 1 is the second item, field 0 its
		// id, field 1 its title, field 4 its image name, and field 7 the image address built from
		// the feed's folder.
		assertEquals("402", feed.getData(1, 0));
		assertEquals("新台幣早盤走升", feed.getData(1, 1));
		assertEquals("402.png", feed.getData(1, 4));
		assertEquals("http://news.example/pad/simple/content/stock.zip/stock/402.png", feed.getData(1, 7));
	}

	@Test
	public void menuAndDataBuilderReadTheirResources() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bt_menu menu = new Bt_menu(activity);
		assertEquals("新聞", menu.bt_news.getText().toString());
		activity.setContentView(menu);
		assertTrue(menu.bt_news.isShown());

		DataBuilder page = new DataBuilder();
		// setData loads an HTML template and reports whether it was found, and repData replaces
		// the named placeholder with a value.
		assertTrue(page.setData(activity, "newsContentMore.htm"));
		page.repData("news_title", "板南線延誤");
		assertTrue(page.getData().contains("<h2>板南線延誤</h2>"));
		DataBuilder missing = new DataBuilder();
		assertFalse(missing.setData(activity, "missing.htm"));
		// A template that cannot be found leaves the data as a single space, not null or empty.
		assertEquals(" ", missing.getData());
	}

	@Test
	public void sqliteUpgradeRecreatesTheBookmarkTable() {
		Sqlite db = new Sqlite(Robolectric.buildActivity(Activity.class).setup().get());
		db.insert("insert into news_bookmark (news_id,title) values(?,?)", new Object[] { 301, "板南線延誤" });
		assertEquals(1, db.select("select * from news_bookmark").getCount());
		// An upgrade from version 1 to 2 drops the bookmark table and creates it again empty.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertEquals(0, db.select("select * from news_bookmark").getCount());
	}

	@Test
	public void fsUtilMakesMovesCopiesAndRemoves() throws Exception {
		File base = Files.createTempDirectory("fsutil").toFile();
		String dir = base + "/news/bookmark";
		assertTrue(FSUtil.mkdir(dir));
		// mkdir also succeeds when the directory already exists, and leaves no probe file behind.
		assertTrue(FSUtil.mkdir(dir));
		assertFalse(new File(dir, ".probe").exists());

		File photo = new File(base, "301.png");
		Files.write(photo.toPath(), "photo".getBytes(StandardCharsets.UTF_8));
		FSUtil.cp(photo.getPath(), dir + "/copy.png");
		FSUtil.cp(photo, dir + "/copy2.png");
		assertEquals("photo", new String(Files.readAllBytes(new File(dir, "copy2.png").toPath()), StandardCharsets.UTF_8));
		assertEquals("photo", new String(Files.readAllBytes(new File(dir, "copy.png").toPath()), StandardCharsets.UTF_8));
		// Copying a source that does not exist throws nothing and creates no target, for both
		// overloads.
		FSUtil.cp(base + "/none.png", dir + "/none.png");
		FSUtil.cp(new File(base, "none.png"), dir + "/none.png");
		assertFalse(new File(dir, "none.png").exists());

		// mv moves the file into the given directory under its own name, and fails once the source
		// is gone.
		assertTrue(FSUtil.mv(photo.getPath(), dir));
		assertTrue(new File(dir, "301.png").exists());
		assertFalse(FSUtil.mv(photo.getPath(), dir));
		assertTrue(FSUtil.mv(new File(dir, "301.png"), base.getPath()));
		assertFalse(FSUtil.mv(new File(dir, "301.png"), base.getPath()));

		// rmdir removes the whole tree and returns false when the directory is already gone.
		assertTrue(FSUtil.rmdir(base + "/news"));
		assertTrue(gone(new File(base, "news")));
		assertFalse(FSUtil.rmdir(base + "/news"));
	}

	@Test
	public void zipUtilKeepsEntriesInsideTheTarget() throws Exception {
		File base = Files.createTempDirectory("ziputil").toFile();
		File zip = new File(base, "real.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The last two names climb out of the target with "..", and neither may be written outside
		// it.
		for (String name : new String[] { "real/", "real/photo/", "real/photo/301.png", "real/real.xml", "../escaped.txt", "real/../../escaped2.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/")) {
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
			out.closeEntry();
		}
		out.close();
		// The target directory must exist before unzip is called.
		File target = new File(base, "newsdata");
		target.mkdirs();

		new ZipUtil().unzip(zip.getPath(), target.getPath());
		assertEquals("real/photo/301.png", new String(Files.readAllBytes(new File(target, "real/photo/301.png").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(target, "real/real.xml").isFile());
		assertTrue(new File(target, "real/photo").isDirectory());
		assertFalse(new File(base, "escaped.txt").exists());
		assertFalse(new File(base, "escaped2.txt").exists());
	}
}
