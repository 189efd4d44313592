/*
 * Tests two quiz games end to end through the QuizPool helpers: marked words feed an exchange game
 * started from run_word_hdltest_activity, and a memory game of word and meaning tiles. Each test
 * checks the word's score string, the book's total score or AppState's counters, and the values of
 * the last history entry. tearDown destroys every activity QuizPool started, so no game carries
 * over into the next test.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.Button;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.HistoryEntry;
import com.valrivel.TestHost;
import com.valrivel.exchange_draw_word;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExchangeMemoryTest {
	@After
	public void tearDown() {
		QuizPool.destroyAll();
	}

	@Test
	public void exchangeRoundCatchesTheWordAndScores() throws Exception {
		Activity main = QuizPool.markWords(false, "학교");
		int score = WordBook.getInstance().getTotalScore();
		Activity host = QuizPool.start(run_word_hdltest_activity.class, QuizPool.intent(main, run_word_hdltest_activity.class, 2));
		exchange_word_test_activity game = QuizPool.next(host, exchange_word_test_activity.class);
		exchange_draw_word board = game.findViewById(R.id.surfaceView1);
		// The sprites are tapped at the centres of their m_rect, so the board is first given a 480
		// by 640 surface.
		board.surfaceChanged(board.getHolder(), 0, 480, 640);
		// For each character in order, the first sprite holding it is tapped; the list is copied
		// before iterating because a tap runs game code while the loop is still walking the
		// sprites.
		for (char c : "학교".toCharArray())
			for (Object sprite : new ArrayList<Object>((List<?>) QuizPool.field(board, "sprites")))
				if ((char) QuizPool.field(sprite, "m_char") == c) {
					Rect r = (Rect) QuizPool.field(sprite, "m_rect");
					QuizPool.tap(board, r.centerX(), r.centerY());
					break;
				}
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		// The game's result is handed back to the host by hand, and the host is then expected to
		// finish.
		shadowOf(host).receiveResult(game.getIntent(), Activity.RESULT_OK, null);

		assertEquals("1", QuizPool.score("학교"));
		// One word caught raises the word's score to "1" and the total by 3.
		assertEquals(score + 3, WordBook.getInstance().getTotalScore());
		HistoryEntry h = QuizPool.lastHistory();
		assertEquals(1, h.getSecondValue());
		assertEquals(1, h.getThirdValue());
		assertTrue(host.isFinishing());
	}

	@Test
	public void memoryRoundPairsEveryWordWithItsMeaning() {
		Activity main = QuizPool.markWords(true, "학교", "물");
		memory_test_activity game = QuizPool.start(memory_test_activity.class, QuizPool.intent(main, memory_test_activity.class, 1));
		ViewGroup table = game.findViewById(R.id.MyTableLayout);
		List<Button> tiles = new ArrayList<Button>();
		// Flattens the table's rows into one list of tiles; two words give four tiles, one for
		// each word and one for each meaning.
		for (int r = 0; r < table.getChildCount(); r++)
			for (int c = 0; c < ((ViewGroup) table.getChildAt(r)).getChildCount(); c++)
				tiles.add((Button) ((ViewGroup) table.getChildAt(r)).getChildAt(c));
		assertEquals(4, tiles.size());
		Button school = null, schoolMeaning = null, water = null, waterMeaning = null;
		// Tiles are told apart by tag: the two word keys, the first word's Ch meaning, and
		// anything else is taken as the second word's meaning.
		for (Button b : tiles) {
			String t = (String) b.getTag();
			if (t.equals("학교")) school = b;
			else if (t.equals("물")) water = b;
			else if (t.equals(WordBook.getInstance().findByKey("학교").get("Ch"))) schoolMeaning = b;
			else waterMeaning = b;
		}
		// a miss turns both back
		school.performClick();
		waterMeaning.performClick();
		// Moves the clock on 1000 ms so the delayed flip-back runs, leaving the word tile's text
		// empty again.
		QuizPool.idle(1000);
		assertEquals("", school.getText().toString());
		school.performClick();
		schoolMeaning.performClick();
		water.performClick();
		waterMeaning.performClick();

		// Two correct pairs and the one miss are counted, and the history entry records the same
		// numbers.
		assertEquals(2, AppState.getInstance().correctCount);
		assertEquals(1, AppState.getInstance().wrongCount);
		assertEquals("1", QuizPool.score("물"));
		HistoryEntry h = QuizPool.lastHistory();
		assertEquals(2, h.getSecondValue());
		assertEquals(2, h.getThirdValue());
		assertEquals(1, h.getFourthValue());
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(game.isFinishing());
	}
}
