/*
 * Tests bubble pop, puzzle word and compete on a pool of marked words. Each test writes its finish
 * count and board size to preferences before starting the game. It then touches tile centres once
 * movement has stopped and submits through the next button. Main-looper time is advanced by hand
 * with idle, which lets delayed steps such as the computer's turn run. quitAndReload checks the
 * score saved to storage against the score shown.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Bubble pop, compete and puzzle word, started as the test picker starts them on a marked-words pool. */
@RunWith(RobolectricTestRunner.class)
public class WordGamesTwoTest extends GameTestHost {
	@Before
	public void setUp() {
		// Runs after GameTestHost's @Before, so host already exists.
		AppUtils.getPrefsEditor(host).putBoolean("game_read_vocab", false).commit();
	}

	private void addWords(String... kr) {
		for (String k : kr)
			addWord(k, "1");
	}

	private <T extends Activity> T start(Class<T> game, int title) {
		return start(game, title, AppState.ListMode.eMarkOnly);
	}

	private static void touch(View board, int action, int x, int y) {
		// The event is built with downTime and eventTime both 0.
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs the tasks due within it; with 0
		// it runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitFor(java.util.function.BooleanSupplier done) {
		// Gives up after five seconds without failing; the assertions that follow catch a board
		// that never settled.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			android.os.SystemClock.sleep(20);
	}

	private static void submit(Activity game) {
		View ok = game.findViewById(R.id.btnNextQuiz);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		idle(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// quits from the result dialog; the score record is read back from storage
	private int quitAndReload(Activity game) {
		// The neutral button quits. The game is destroyed here and controller cleared, so
		// tearDownGame does not destroy it again.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();
		controller = null;
		// Reset and init read the book back from storage, so the returned total is the saved one.
		WordBook.getInstance().reset(host, false);
		WordBook.getInstance().init(host, null);
		return WordBook.getInstance().getTotalScore();
	}

	private static void pickBubbles(bubble_pop_draw_word board, String word) {
		// For each character, takes the first unselected bubble with that letter across all
		// columns, waits until it stops moving, and presses it.
		for (char c : word.toCharArray()) {
			LetterBubble hit = null;
			for (java.util.List<LetterBubble> col : board.columns)
				for (LetterBubble b : col)
					if (hit == null && !b.isSelected() && b.getText().equals(String.valueOf(c)))
						hit = b;
			final LetterBubble b = hit;
			waitFor(() -> !b.isMoving());
			touch(board, MotionEvent.ACTION_DOWN, b.getX() + b.getWidth() / 2, b.getY() + b.getWidth() / 2);
		}
		assertEquals(word, board.getText());
	}

	@Test
	public void bubblePopScoresAWordPopsItAndEndsAtTheFinishNumberWithTheBonus() {
		// The game finishes after one word on a board of size 4.
		AppUtils.getPrefsEditor(host).putInt("bubble_pop_finish_num", 1).putInt("game_word_bubble_pop_size", 4).commit();
		addWords("뚫뷁");
		bubble_pop_activity game = start(bubble_pop_activity.class, R.string.test_method_9);
		bubble_pop_draw_word board = game.findViewById(R.id.surfaceView1);
		int total = book.getTotalScore(), bubbles = 12;

		// The reversed letters do not form a word from the book: submitting them costs one point
		// and clears the board's text.
		pickBubbles(board, "뷁뚫");
		submit(game);
		assertEquals(total - 1, book.getTotalScore());
		assertEquals("1", text(game, R.id.tvAcross));
		assertEquals("", board.getText());
		idle(2000); // new bubbles drop in: averageLength of them
		bubbles += 2;

		pickBubbles(board, "뚫뷁");
		submit(game);
		int left = 0;
		for (java.util.List<LetterBubble> col : board.columns)
			left += col.size();
		// Submitting the right word pops its two bubbles.
		assertEquals(bubbles - 2, left);
		assertEquals("1", book.findByKey("뚫뷁").get("So"));
		assertEquals(1, AppState.getInstance().subScore);
		// Minus one for the wrong word, plus one for the right one, plus one from the finish bonus
		// in subScore.
		assertEquals(total - 1 + 1 + 1, book.getTotalScore());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(game.getString(R.string.test_finish)));
		// The saved total equals the shown one, total + 1.
		assertEquals(total + 1, quitAndReload(game));
	}

	@Test
	public void puzzleWordScoresTilesThatFormAWordAndEndsAtTheFinishNumber() {
		AppUtils.getPrefsEditor(host).putInt("puzzle_word_finish_num", 1).putInt("game_word_puzzle_word_size", 6).commit();
		addWords("뚫뷁");
		puzzle_word_activity game = start(puzzle_word_activity.class, R.string.test_method_11);
		puzzle_word_draw_word board = game.findViewById(R.id.surfaceView1);
		int total = book.getTotalScore();
		// The reversed word first, counted wrong, then the right one, which reaches the finish
		// count of 1.
		for (String word : new String[] { "뷁뚫", "뚫뷁" }) {
			for (char c : word.toCharArray()) {
				LetterTile2 hit = null;
				for (LetterTile2 t : board.tiles) {
					// Waits for each tile to stop moving, then takes the first tile that is not
					// animating and shows the character.
					waitFor(() -> !t.isMoving());
					if (hit == null && !t.isAnimating() && t.getDisplayChar() == c)
						hit = t;
				}
				touch(board, MotionEvent.ACTION_DOWN, hit.getPosX() + hit.getTileWidth() / 2, hit.getPosY() + hit.getTileWidth() / 2);
			}
			assertEquals(word, board.getText());
			submit(game);
		}
		assertEquals(1, AppState.getInstance().wrongCount);
		assertEquals("1", book.findByKey("뚫뷁").get("So"));
		// The six tiles, minus the two of the word found, leave four.
		assertEquals(4, board.tiles.size());
		assertEquals(total - 1 + 1 + 1, book.getTotalScore());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(game.getString(R.string.test_finish)));
	}

	private static void trace(compete_draw_word board, String word) {
		// Board cells are numbered row by row: with boardSize 4, cell 6 is column 2, row 1, so x =
		// boardLeft + 2 * cellSize + cellSize / 2. The first cell is pressed and the rest are
		// dragged through.
		int[] cells = board.findPath(word, LetterTile.Owner.eUser, false);
		for (int i = 0; i < cells.length; i++) {
			int x = board.boardLeft + (cells[i] % board.boardSize) * board.cellSize + board.cellSize / 2;
			int y = board.boardTop + (cells[i] / board.boardSize) * board.cellSize + board.cellSize / 2;
			touch(board, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
		}
		assertEquals(word, board.getText());
	}

	@Test
	public void competeTakesTurnsRefusesAUsedWordAndGivesTheWinnerThreeTimesTheLead() {
		AppUtils.getPrefsEditor(host).putInt("game_word_compete_size", 4).commit();
		String[] pairs = { "뚫뷁", "쀍퓛", "쬢뛣", "뭚녋" };
		addWords("갉갊갋갌갍갎갏감");
		addWords(pairs);
		compete_activity game = start(compete_activity.class, R.string.test_method_8);
		compete_draw_word board = game.findViewById(R.id.surfaceView1);
		int total = book.getTotalScore();

		trace(board, "갉갊갋갌갍갎갏감");
		submit(game);
		assertEquals("1", book.findByKey("갉갊갋갌갍갎갏감").get("So"));
		assertEquals(total + 1, book.getTotalScore());
		assertEquals("9", text(game, R.id.tvCorrect)); // 8 tiles and a word point
		assertTrue(!board.isUserTurn());
		// Moves the clock far enough for the computer's turn to run and hand the turn back.
		idle(5500); // the computer plays one of the pairs, then the turn comes back
		assertEquals("3", text(game, R.id.tvAcross));
		assertEquals("2", text(game, R.id.tvQuizCount));
		assertTrue(board.isUserTurn());

		trace(board, "갉갊갋갌갍갎갏감");
		submit(game);
		// A word already used is refused with a toast, and the score is unchanged.
		assertEquals(String.format(game.getString(R.string.already_used_word), "갉갊갋갌갍갎갏감"), ShadowToast.getTextOfLatestToast());
		assertEquals(total + 1, book.getTotalScore());

		// Plays the first pair that still fits for the user, then lets the computer move, until a
		// result dialog appears.
		while (dialog() == null) {
			String free = null;
			for (String w : pairs)
				if (free == null && board.isPerfectFit(w, false))
					free = w;
			trace(board, free);
			submit(game);
			idle(5500);
		}
		// user: 12 tiles and 3 words, computer: 4 tiles and 2 words
		assertEquals("YOU WIN!", shadowOf(dialog()).getTitle().toString());
		// User 12 + 3 = 15 and computer 4 + 2 = 6 give a lead of 9, and three times the lead is
		// 27.
		assertEquals(27, AppState.getInstance().bonusScore);
		// One point for each of the user's three words, plus the 27 bonus.
		assertEquals(total + 3 + 27, book.getTotalScore());
	}
}
