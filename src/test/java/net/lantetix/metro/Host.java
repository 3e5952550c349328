package net.lantetix.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.Robolectric;

/** What the Android host does for the tests: waits for the app's threads, runs its looper, starts its screens. */
final class Host {
	static final Path RECEIVED = Paths.get("target/stubs/received");
	private static final Path DOWN = Paths.get("target/stubs/down");

	static {
		// Every test that uses Host waits for the servers once, when this class is first loaded.
		Start.awaitServers();
	}

	private Host() {
	}

	static void settle() {
		Start.settle();
	}

	/** The intent that the activity started last, which must lead to the given screen. */
	static Intent next(Activity from, Class<? extends Activity> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with the intent seen, so a test never goes on from the wrong screen.
		if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(to.getName())) {
			throw new AssertionError("expected " + to.getSimpleName() + " to start, got " + intent);
		}
		return intent;
	}

	/** Starts the screen that the activity started last, with the intent it built. */
	static <T extends Activity> T open(Activity from, Class<T> to) {
		// Settles after setup, so the new screen's downloads have finished before the test reads
		// it.
		T activity = Robolectric.buildActivity(to, next(from, to)).setup().get();
		settle();
		return activity;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Waits for a file that the app removes with a process of its own. */
	static boolean gone(java.io.File file) throws InterruptedException {
		// Polls at most 50 times, 100 ms apart (about 5 s), since the removal runs outside the
		// threads that settle watches.
		for (int i = 0; i < 50 && file.exists(); i++) {
			Thread.sleep(100);
		}
		return !file.exists();
	}

	/** Takes a path of a stand-in server down (it answers 503) while the action runs. */
	static void whileDown(String hostPath, Runnable action) {
		try {
			Files.createDirectories(DOWN.getParent());
			// The server answers 503 for the host and path in this file; deleting it in finally
			// brings the path back even when the action throws.
			Files.write(DOWN, hostPath.getBytes(StandardCharsets.UTF_8));
			action.run();
		} catch (IOException e) {
			throw new AssertionError(e);
		} finally {
			try {
				Files.deleteIfExists(DOWN);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What the stand-in server stored from the posts to a host and path. */
	static String received(String hostPath) {
		try {
			Path file = RECEIVED.resolve(hostPath + ".txt");
			// No file means nothing was posted there, which gives an empty string.
			return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
