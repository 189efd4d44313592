/*
 * Tests three word games, reaching the boards' private tile lists by reflection and playing by
 * touching tile centres. Tiles move on their own threads, so settle polls each tile's moveMode
 * before it is tapped, and idle runs main-looper work after each submit. Spell seven uses the
 * seven marked SPELL words as its rows. It also has "gn", added without a mark, which the end test
 * still scores when spelled. The type shift and little word tests solve every word the board holds
 * and check a score of two points per word.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.wordbook.AppState;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Spell seven, type shift and little word, started as the test picker starts them. */
@RunWith(RobolectricTestRunner.class)
public class WordGamesOneTest extends GameTestHost {
    // rows of spell seven: each longer word leaves its tail to the rows of the shorter ones
    private static final String[] SPELL = {"ab", "cde", "fghi", "jklmn", "opqrst", "uvwxyzA", "BCDEFGHI"};

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; a missing field
     * or access error becomes an AssertionError that fails the test.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses and releases at the tile's centre: x 100 with width 60 gives 130.
     */
    private static void tap(View view, Object tile) {
        int x = (Integer) field(tile, "x") + (Integer) field(tile, "width") / 2;
        int y = (Integer) field(tile, "y") + (Integer) field(tile, "height") / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    // waits until the tiles' own threads have moved them to their places
    private static void settle(List<?> tiles) {
        // A single five-second deadline covers all the tiles, not each one; tiles still moving
        // when it passes are tapped anyway.
        long end = System.currentTimeMillis() + 5000;
        for (Object t : tiles)
            while ((Integer) field(t, "moveMode") != 0 && System.currentTimeMillis() < end)
                SystemClock.sleep(20);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // picks the word's letters from the current row, then from the spare letters, and submits it
    private void spell(spell_seven_activity game, String word) {
        spell_seven_draw_word board = game.findViewById(R.id.surfaceView1);
        List<ArrayList<LetterTile>> rows = field(board, "letterRows");
        List<LetterTile> bank = field(board, "bankTiles");
        List<LetterTile> row = rows.get((Integer) field(board, "currentRow"));
        settle(row);
        settle(bank);
        List<LetterTile> picked = new ArrayList<LetterTile>();
        for (char c : word.toCharArray()) {
            LetterTile tile = null;
            // Takes the first matching tile not yet picked, from the current row before the spare
            // letters, so a repeated letter uses two different tiles.
            for (LetterTile t : row) if (tile == null && t.getChar() == c && !picked.contains(t)) tile = t;
            for (LetterTile t : bank) if (tile == null && t.getChar() == c && !picked.contains(t)) tile = t;
            picked.add(tile);
            tap(board, tile);
        }
        assertEquals(word, board.getText());
        View ok = game.findViewById(R.id.btnNextQuiz);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // Runs the work posted by the submit, so counts, scores and any end dialog are in place
        // before the caller checks.
        idle();
    }

    private spell_seven_activity startSpellSeven() {
        // Seven marked words of lengths 2 to 8 make the rows; "gn" has no mark.
        for (String w : SPELL) addWord(w, "1");
        addWord("gn", null);
        return start(spell_seven_activity.class, R.string.test_method_10, AppState.ListMode.eMarkOnly);
    }

    @Test
    public void spellSevenScoresWordsAndGivesTheBonusForSeven() {
        spell_seven_activity game = startSpellSeven();
        AppState state = AppState.getInstance();
        int score = book.getTotalScore();
        spell(game, "ab");
        // The first word gives one correct answer and one point, and stores "1" in its "So" entry.
        assertEquals(1, state.correctCount);
        assertEquals(score + 1, book.getTotalScore());
        assertEquals("1", book.findByKey("ab").get("So"));

        // after each word the game looks, at random, for a word still to be made: a miss ends
        // the game early, and then it is played again on the same rows
        int played = 0;
        // Repeats until the seven-word bonus is given, at most ten times. The first pass resumes
        // at SPELL[1] because "ab" is already done, and later passes replay from SPELL[0]. played
        // counts only the words of the last pass.
        for (int attempt = 0; state.subScore == 0; attempt++) {
            assertTrue(attempt < 10);
            if (attempt > 0) {
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
            score = book.getTotalScore();
            played = 0;
            for (int i = attempt == 0 ? 1 : 0; i < SPELL.length && dialog() == null; i++, played++)
                spell(game, SPELL[i]);
            assertNotNull(dialog());
        }
        assertEquals(7, state.correctCount);
        // The bonus is 35 / 3 in integer division, which is 11.
        assertEquals(35 / 3, state.subScore);
        // Total after the last pass: its starting score, plus one per word, plus the bonus; a full
        // pass of 7 gives score + 18.
        assertEquals(score + played + 35 / 3, book.getTotalScore());
    }

    @Test
    public void spellSevenEndsWhenNoWordIsLeft() {
        spell_seven_activity game = startSpellSeven();
        // An end dialog from a random early finish is answered with the positive button to replay,
        // then the three words are tried again.
        for (int attempt = 0; ; attempt++) {
            assertTrue(attempt < 10);
            if (dialog() != null) {
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
            spell(game, "ab");
            if (dialog() != null) continue;
            spell(game, "cde");
            if (dialog() != null) continue;
            // takes the "n" that the fourth row's "jklmn" needs: no word can be made any more
            spell(game, "gn");
            break;
        }
        // Three words were scored (ab, cde, gn), and no seven-word bonus was given.
        assertEquals(3, AppState.getInstance().correctCount);
        assertEquals(0, AppState.getInstance().subScore);
        assertNotNull(dialog());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(game.getString(R.string.game_over)));
    }

    private static void tapColumn(type_shift_draw_word board, List<LetterBubble> column, LetterBubble tile) {
        settle(column);
        tap(board, tile);
    }

    @Test
    public void typeShiftSolvesTheWordsSpelledOnTheMiddleRow() {
        type_shift_activity game = start(type_shift_activity.class, R.string.test_method_12, AppState.ListMode.eAny);
        type_shift_draw_word board = game.findViewById(R.id.surfaceView1);
        AppState state = AppState.getInstance();
        List<Map<String, String>> words = board.getWordList();
        List<ArrayList<LetterBubble>> columns = field(board, "columns");
        List<Boolean> solved = field(board, "solvedFlags");
        int score = book.getTotalScore();
        for (int w = 0; w < words.size(); w++) {
            // Tags are stripped from the word. Each column but the last holds one letter, and the
            // last holds the rest: three columns and "abcd" give a, b and "cd".
            String kr = AppUtils.stripTags(words.get(w).get("Kr"));
            // each column is shifted until its letter of the word is on the middle row
            for (int i = 0; i < columns.size() && !solved.get(w); i++)
                for (LetterBubble t : columns.get(i))
                    if (t.getText().equals(i < columns.size() - 1 ? kr.substring(i, i + 1) : kr.substring(i)))
                        tapColumn(board, columns.get(i), t);
            if (!solved.get(w)) {
                // the word stood there from the start: a shift away and back submits it
                ArrayList<LetterBubble> column = columns.get(0);
                LetterBubble home = null;
                for (LetterBubble t : column) if (t.getText().equals(kr.substring(0, 1))) home = t;
                // Taps the bubble at index 1 if home is first, otherwise index 0, to shift the
                // column off home; then tapping home shifts it back.
                tapColumn(board, column, column.get(column.get(0) == home ? 1 : 0));
                tapColumn(board, column, home);
            }
            assertTrue(solved.get(w));
            // Solving the first word adds one correct answer and one point.
            if (w == 0) {
                assertEquals(1, state.correctCount);
                assertEquals(score + 1, book.getTotalScore());
            }
        }
        assertEquals(words.size(), state.correctCount);
        assertEquals(words.size(), state.subScore);
        // Two points per word in all: one when it is solved, as checked for the first word, and
        // one more per word counted in subScore.
        assertEquals(score + 2 * words.size(), book.getTotalScore());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(game.getString(R.string.test_finish)));
    }

    // the word's pieces in the order that spells it
    private static boolean order(List<LetterBubble> pieces, String rest, List<LetterBubble> out) {
        // Base case: nothing left to spell means the pieces in out spell the whole word.
        if (rest.isEmpty()) return true;
        // Backtracking over the unused pieces that start the rest. For "abc" with pieces ab, a,
        // bc: ab leaves "c", which no piece matches, so it is removed; a then bc succeeds, giving
        // [a, bc].
        for (LetterBubble t : pieces) {
            if (out.contains(t) || !rest.startsWith(t.getText())) continue;
            out.add(t);
            if (order(pieces, rest.substring(t.getText().length()), out)) return true;
            out.remove(t);
        }
        return false;
    }

    @Test
    public void littleWordScoresTheCluesFoundAndEndsWithTheLast() {
        little_word_activity game = start(little_word_activity.class, R.string.test_method_2, AppState.ListMode.eAny);
        little_word_draw_word board = game.findViewById(R.id.surfaceView1);
        AppState state = AppState.getInstance();
        List<Map<String, String>> words = board.getWordList();
        List<LetterBubble> tiles = field(board, "tiles");
        int score = book.getTotalScore();
        for (int w = 0; w < words.size(); w++) {
            List<LetterBubble> pieces = new ArrayList<LetterBubble>();
            // Word w's pieces are the active tiles carrying index w.
            for (LetterBubble t : tiles) if (t.getIndex() == w && t.isActive()) pieces.add(t);
            List<LetterBubble> ordered = new ArrayList<LetterBubble>();
            assertTrue(order(pieces, AppUtils.stripTags(words.get(w).get("Kr")), ordered));
            for (LetterBubble t : ordered) tap(board, t);
            View ok = game.findViewById(R.id.btnNextQuiz);
            assertEquals(View.VISIBLE, ok.getVisibility());
            ok.performClick();
            if (w == 0) {
                assertEquals(1, state.correctCount);
                assertEquals(score + 1, book.getTotalScore());
                assertNull(dialog());
            }
        }
        // Every clue was found, and the score again grows by two points per word.
        assertEquals(0, board.getLittleCount());
        assertEquals(words.size(), state.subScore);
        assertEquals(score + 2 * words.size(), book.getTotalScore());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(game.getString(R.string.test_finish)));
    }
}
