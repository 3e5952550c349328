package net.lantetix.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the Android host's part under Robolectric. It launches the launcher activity, waits for the
 * app's threads while running the main looper, and launches each activity that the app starts next, with its
 * intent, until none is started. Each screen's class and texts are printed and its picture saved under target/start.
 * Run by `mvn test -Dtest=Start` (the stand-in servers start with it); it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws IOException, ClassNotFoundException {
		awaitServers();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		File pictures = new File("target/start");
		pictures.mkdirs();
		// Runs until a screen starts no further activity. n numbers the pictures in the order the
		// screens opened, e.g. "2-" for the second.
		for (int n = 1; intent != null; n++) {
			// This class's loader is used so the activity class is loaded in the same sandbox as
			// this runner.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName(), true,
					Start.class.getClassLoader()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// The screen's background threads must finish before its texts and picture are taken.
			settle();
			System.out.println("== " + screen.getSimpleName());
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream(new File(pictures, n + "-" + screen.getSimpleName() + ".png"))) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Only the intent started last is followed; any others that the screen started are not
			// opened.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	/** Waits until the stand-in servers answer. */
	static void awaitServers() {
		for (int port : new int[] { 80, 443 }) {
			// Each port gets its own 120 s deadline and is polled every 200 ms; any accepted
			// connection counts as ready.
			for (long end = System.currentTimeMillis() + 120000;; pause(200)) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					if (System.currentTimeMillis() > end) {
						throw new IllegalStateException("stand-in server on port " + port + " does not answer");
					}
				}
			}
		}
	}

	/** Runs the main looper until no thread is inside the app's code any more. */
	static void settle() {
		long end = System.currentTimeMillis() + 60000;
		// Settled means three checks in a row, 20 ms apart, with no thread in app code; one busy
		// check resets the count. The 60 s limit fails a run whose threads never stop.
		for (int quiet = 0; quiet < 3; pause(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = inAppCode() ? 0 : quiet + 1;
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the app's threads are still running");
			}
		}
		// A last idle runs the tasks that background threads posted just before they ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean inAppCode() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// The calling thread is skipped: it runs this class, which is itself under
			// net.lantetix., and would always count as busy.
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : thread.getValue()) {
					String c = frame.getClassName();
					// These prefixes cover the app's packages and the bundled libraries whose
					// threads count as app work.
					if (c.startsWith("net.lantetix.") || c.startsWith("com.google.android.gcm.") || c.startsWith("com.facebook.android.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void printTexts(View view) {
		// Invisible and gone subtrees are skipped, so only texts a user could see are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
