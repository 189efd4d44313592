/*
 * Shared set-up for the word game tests. The subclass tests use the fields host, book and
 * controller across their methods. JUnit runs this @Before before any subclass @Before, so host
 * and the word book exist when a subclass set-up runs. start() builds the pool from the book,
 * launches a game and sizes its surface. tearDownGame destroys whatever game is still held in
 * controller.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.valrivel.TestHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The word games' set-up: an empty word book, words added to it, a game started as the test picker starts it. */
public abstract class GameTestHost {
	Activity host;
	WordBook book;
	ActivityController<? extends Activity> controller;

	@Before
	public void setUpBook() {
		TestHost.start();
		// AsyncTasks run inline, so loading and saving finish before each assert.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		WordBook.getInstance().reset(host, false);
		book = WordBook.getInstance();
		book.init(host, null);
	}

	@After
	public void tearDownGame() {
		// controller is null when no game was started or a test already destroyed it and cleared
		// the field.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	void addWord(String kr, String mark) {
		Map<String, String> e = new HashMap<String, String>();
		e.put("Kr", kr);
		e.put("Ch", "meaning " + kr);
		// IDs follow the order of adding: 1, 2, 3 and so on. The "Mk" mark is set only when mark
		// is non-null, and the eMarkOnly pool takes only marked words.
		e.put("ID", String.valueOf(book.getWordList().size() + 1));
		if (mark != null)
			e.put("Mk", mark);
		book.getWordList().add(e);
	}

	// the pool as the main screen builds it, then the game as the test picker starts it: its title, the list's name; its surface 720 x 1000
	<T extends Activity> T start(Class<T> game, int title, AppState.ListMode mode) {
		// The pool is built in this order (load, prepare, list mode, clear session) before the
		// activity is created, so the game starts from a fresh session on this pool.
		AppState state = AppState.getInstance();
		state.loadWords();
		state.prepareData();
		state.setListMode(mode);
		state.clearSession();
		Intent intent = new Intent(host, game).putExtra("TestMethod", 0).putExtra("TestKind", host.getString(title))
				.putExtra("Book", mode == AppState.ListMode.eMarkOnly ? host.getString(R.string.mark_only) : null);
		ActivityController<T> c = Robolectric.buildActivity(game, intent).setup();
		controller = c;
		assertEquals(host.getString(title), ((TextView) c.get().findViewById(R.id.tvTestTitle)).getText().toString());
		SurfaceView board = c.get().findViewById(R.id.surfaceView1);
		((SurfaceHolder.Callback) board).surfaceChanged(board.getHolder(), PixelFormat.RGBA_8888, 720, 1000);
		return c.get();
	}

	/**
	 * Returns the latest alert dialog only while it is showing, otherwise null, so tests can loop
	 * until a result dialog appears.
	 */
	static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}
}
