/*
 * Plays a two-word spelling quiz through its host. The first word is revealed through the hint
 * menu and typed back, and the second is answered wrongly. The totals, per-word scores, summary
 * and history are then checked against the bonus the first answer earned.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.HistoryEntry;
import com.valrivel.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SpellTest {
	@After
	public void tearDown() {
		QuizPool.destroyAll();
	}

	private static void type(Activity q, String text) {
		EditText et = q.findViewById(R.id.etSpellWord);
		et.setText(text);
		// Only the key-down of Enter is sent, and that alone submits the typed text.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void typedAnswersScoreWithLengthAndSpeedBonusAndEndWithTheSummary() {
		Activity main = QuizPool.markWords(false, "아이스크림", "아르바이트");
		// With both delays at 0, nothing has to wait out a pause after an answer.
		AppUtils.getPrefsEditor(main).putInt("test_nCorrectDelay", 0).putInt("test_nWrongDelay", 0).commit();
		int score = WordBook.getInstance().getTotalScore();
		Activity host = QuizPool.start(test_one_handle.class, QuizPool.intent(main, test_one_handle.class, 2));

		// the hint menu's "Answer" shows the word, which is then typed
		spell_activity q = QuizPool.next(host, spell_activity.class);
		// Both marked words have five syllables, so whichever comes first shows 5.
		assertEquals("5", QuizPool.text(q, R.id.tvWordLength));
		q.findViewById(R.id.ivHint).performClick();
		TestHost.clickText(q.getString(R.string.testingHintAnswer));
		String answer = QuizPool.text(q, R.id.tvExplain);
		type(q, answer);
		assertTrue(q.isFinishing());
		assertEquals("1", WordBook.getInstance().findByKey(answer).get("So"));
		// one length unit (5 letters / 3) and a speed bonus of 1..4, plus the word's +1
		int extra = AppState.getInstance().extraScore;
		assertTrue(extra >= 2 && extra <= 5);
		// With an extra of 3, for example, the total rises by 3 + 1 = 4.
		assertEquals(score + extra + 1, WordBook.getInstance().getTotalScore());
		shadowOf(host).receiveResult(q.getIntent(), Activity.RESULT_OK, null);

		q = QuizPool.next(host, spell_activity.class);
		type(q, "바나나");
		// idle(0) runs the summary that was posted after the wrong answer.
		QuizPool.idle(0);
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(summary).getMessage().toString();
		assertTrue(msg.contains(q.getString(R.string.test_youranswer) + "바나나"));
		assertEquals("-1", QuizPool.score(q.m_transInfo.get("Kr")));
		// The wrong second answer added no bonus, so the summary's subscore is still the first
		// word's extra.
		assertTrue(msg.contains(q.getString(R.string.subscore) + extra));
		HistoryEntry h = QuizPool.lastHistory();
		assertEquals(2, h.getSecondValue());
		assertEquals(1 + extra, h.getThirdValue());
		assertEquals(1, h.getFourthValue());
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(q.isFinishing());
		assertTrue(AppState.getInstance().isFinished());
	}
}
