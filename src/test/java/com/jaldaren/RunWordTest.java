/*
 * Plays a word-building quiz of two marked words through its host screen. The board is given a
 * size so its letter blocks get positions, and blocks are found by reflection and tapped at their
 * centres. Each game's result is handed to the host by hand. The first item is solved after one
 * wrong tap, the second is given up, and the saved history entry is checked against that play.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.HistoryEntry;
import com.valrivel.TestHost;
import com.valrivel.run_draw_word;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RunWordTest {
	/** Taps the centre of a live block whose letter is (or, with !same, is neither '=' nor in) the given text. */
	private static void tapBlock(run_draw_word board, String letters, boolean same) throws Exception {
		for (Object block : (List<?>) QuizPool.field(board, "blocks")) {
			char c = (char) QuizPool.field(block, "m_char");
			// Java parses this as (indexOf(c) >= 0) == same, so same=true picks a block whose
			// letter is in letters and same=false picks one whose letter is not; blocks that are
			// not running and '=' blocks are always skipped.
			if ((boolean) QuizPool.field(block, "running") && c != '=' && letters.indexOf(c) >= 0 == same) {
				Rect r = (Rect) QuizPool.field(block, "m_rect");
				QuizPool.tap(board, r.centerX(), r.centerY());
				return;
			}
		}
		// Reached when no live block matches, so the test fails instead of tapping nothing.
		throw new AssertionError("no block for " + letters);
	}

	@After
	public void tearDown() {
		QuizPool.destroyAll();
	}

	@Test
	public void lettersTappedInOrderFinishTheWordAndTheSavedResultIsThePlayedOne() throws Exception {
		Activity main = QuizPool.markWords(false, "사과", "학교");
		AppUtils.getPrefsEditor(main).putBoolean("game_sticky_mode", true).commit();
		int score = WordBook.getInstance().getTotalScore();
		int history = WordBook.getInstance().getHistory().size();
		Activity host = QuizPool.start(run_word_hdltest_activity.class, QuizPool.intent(main, run_word_hdltest_activity.class, 1));

		// first item: one wrong tap (-1), then the letters in order
		run_word_test_activity game = QuizPool.next(host, run_word_test_activity.class);
		run_draw_word board = game.findViewById(R.id.surfaceView1);
		// surfaceChanged with 480x640 lays out the board, giving the blocks rectangles to tap.
		board.surfaceChanged(board.getHolder(), 0, 480, 640);
		String word = (String) QuizPool.field(board, "currentWord");
		tapBlock(board, word, false);
		assertEquals("1", ((TextView) game.findViewById(R.id.tvAcross)).getText().toString());
		for (char c : word.toCharArray())
			tapBlock(board, String.valueOf(c), true);
		assertEquals(word, ((TextView) game.findViewById(R.id.tvAnswer)).getText().toString());
		// One second of looper time lets the finished word close the game screen.
		QuizPool.idle(1000);
		assertTrue(game.isFinishing());
		assertEquals("1", QuizPool.score(word));
		assertTrue(WordBook.getInstance().getTotalScore() > score);
		// Robolectric does not pass a started activity's result back, so the host receives each
		// game's OK by hand.
		shadowOf(host).receiveResult(game.getIntent(), Activity.RESULT_OK, null);

		// last item: the answer is shown (a fail), then the summary
		game = QuizPool.next(host, run_word_test_activity.class);
		game.findViewById(R.id.ivCrow).performClick();
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(summary).getMessage().toString().contains("2"));
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		shadowOf(host).receiveResult(game.getIntent(), Activity.RESULT_OK, null);

		assertTrue(host.isFinishing());
		assertEquals(history + 1, WordBook.getInstance().getHistory().size());
		HistoryEntry h = QuizPool.lastHistory();
		// Two items, the first solved and the second failed, give 2, 1 and 1 here.
		assertEquals(2, h.getSecondValue());
		assertEquals(1, h.getThirdValue());
		assertEquals(1, h.getFourthValue());
	}
}
