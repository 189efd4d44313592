/*
 * Static helpers that the quiz tests share. They build the marked-word pool, launch the quiz
 * screens, and read or poke the state those screens leave behind. Every controller launched
 * through start stays in one static list until destroyAll destroys it and empties the list.
 */
package com.jaldaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.HistoryEntry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The word pool as the main screen's testing button makes it, and the test started as the test picker starts it. */
final class QuizPool {
	/** The dictionary loaded, the given words marked, the marked-words list chosen, the test count picked, the session cleared. */
	static Activity markWords(boolean all, String... kr) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// Vocabulary reading and web speech are switched off before any quiz screen reads these
		// options.
		AppUtils.getPrefsEditor(main).putBoolean("game_read_vocab", false).putBoolean("UseWebSpeak", false).commit();
		WordBook.getInstance().reset(main, false);
		WordBook.getInstance().init(main, null);
		// findByKey's result is used directly, so each given key must exist in the loaded
		// dictionary.
		for (String k : kr)
			WordBook.getInstance().findByKey(k).put("Mk", "1");
		AppState.getInstance().loadWords();
		AppState.getInstance().prepareData();
		AppState.getInstance().setListMode(AppState.ListMode.eMarkOnly);
		AppUtils.chooseTestCount(main, all, () -> AppState.getInstance().clearSession());
		return main;
	}

	static Intent intent(Activity from, Class<?> cls, int mode) {
		return new Intent(from, cls).putExtra("TestMethod", mode).putExtra("TestKind", "quiz").putExtra("Book", "marked");
	}

	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** Starts the activity the host started for a result. */
	static <T extends Activity> T next(Activity host, Class<T> cls) {
		// getNextStartedActivityForResult returns null when the host started nothing more, and
		// that fails here with a NullPointerException.
		return start(cls, shadowOf(host).getNextStartedActivityForResult().intent);
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		// Kept so destroyAll can destroy it; because the list is static, entries outlive a single
		// test until destroyAll runs.
		started.add(c);
		return c.get();
	}

	/** Destroys what the test started (the boards' threads stop). */
	static void destroyAll() {
		for (ActivityController<?> c : started)
			c.destroy();
		started.clear();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs each task that falls due; 0 runs only
		// tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static HistoryEntry lastHistory() {
		List<HistoryEntry> h = WordBook.getInstance().getHistory();
		// Throws IndexOutOfBoundsException when the history is empty.
		return h.get(h.size() - 1);
	}

	static String score(String kr) {
		return WordBook.getInstance().findByKey(kr).get("So");
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's exact class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void tap(View board, int x, int y) {
		// Only an ACTION_DOWN is sent, with times and meta state 0; no matching UP follows.
		board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}
}
