/*
 * Tests the multiple-choice quiz. Three words are marked, a test_one_handle host is started, and
 * each question is opened with only one kind switched on: CSK, KSC or Lisen. ask checks what a
 * question shows and which of the five buttons holds its answer. The first question is answered
 * right, the second wrong, and the third is left to time out; then scores, the history entry and
 * the summary dialog are checked. QuizPool drives the activities and reads their private fields by
 * name.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.View;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.HistoryEntry;
import com.valrivel.TestHost;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ChoiceTest {
	/**
	 * The five answer rows and their text views, both indexed by answerIndex.
	 */
	private static final int[] LINES = { R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3, R.id.llSelBtnLine4, R.id.llSelBtnLine5 };
	private static final int[] TEXTS = { R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3, R.id.tvSelButton4, R.id.tvSelButton5 };

	@After
	public void tearDown() {
		QuizPool.destroyAll();
		AppState.getInstance().ttsReady = false; // shared: device speech is not set up for the tests after
	}

	/** The next question with only the given kind on; checks what it shows and returns its answer slot. */
	private test_activity ask(Activity host, String kind) throws Exception {
		// Exactly one kind is switched on, so the next question is of that kind.
		AppUtils.getPrefsEditor(host).putBoolean("m_bTestKindCSK", kind.equals("CSK")).putBoolean("m_bTestKindKSC", kind.equals("KSC"))
				.putBoolean("m_bTestKindLisen", kind.equals("Lisen")).commit();
		test_activity q = QuizPool.next(host, test_activity.class);
		Map<String, String> word = (Map<String, String>) QuizPool.field(q, "currentWord");
		String kr = AppUtils.stripTags(word.get("Kr")), meaning = AppUtils.stripHtml(AppState.getInstance().getMeaning(word));
		String answer = QuizPool.text(q, TEXTS[(int) QuizPool.field(q, "answerIndex")]);
		// CSK shows the meaning and expects the Korean word; KSC and Lisen expect the meaning, and
		// Lisen hides the quiz text because the word is spoken.
		assertEquals(kind.equals("CSK") ? kr : meaning, answer);
		if (kind.equals("Lisen")) assertEquals(View.GONE, q.findViewById(R.id.tvQuiz).getVisibility());
		else assertEquals(kind.equals("CSK") ? meaning : kr, QuizPool.text(q, R.id.tvQuiz));
		return q;
	}

	@Test
	public void eachKindAsksScoresTimesOutAndEndsWithTheSummary() throws Exception {
		Activity main = QuizPool.markWords(false, "사과", "학교", "물");
		// A time limit of 3 and no delay after an answer mean results arrive at once and the
		// time-out can be reached by idling.
		AppUtils.getPrefsEditor(main).putInt("test_eachtimelimit", 3).putInt("test_nCorrectDelay", 0).putInt("test_nWrongDelay", 0).commit();
		// The total score taken before the quiz; one +1 and one -1 should leave it unchanged.
		int score = WordBook.getInstance().getTotalScore();
		Activity host = QuizPool.start(test_one_handle.class, QuizPool.intent(main, test_one_handle.class, 1));

		test_activity q = ask(host, "CSK");
		Map<String, String> right = (Map<String, String>) QuizPool.field(q, "currentWord");
		q.findViewById(LINES[(int) QuizPool.field(q, "answerIndex")]).performClick();
		assertTrue(q.isFinishing());
		// Feeding the finished question's result to the host makes it open the next question.
		shadowOf(host).receiveResult(q.getIntent(), Activity.RESULT_OK, null);

		q = ask(host, "KSC");
		Map<String, String> wrong = (Map<String, String>) QuizPool.field(q, "currentWord");
		// (answerIndex + 1) % 5 is never the answer row; for example, answer 4 clicks row 0.
		q.findViewById(LINES[((int) QuizPool.field(q, "answerIndex") + 1) % 5]).performClick();
		assertTrue(q.isFinishing());
		shadowOf(host).receiveResult(q.getIntent(), Activity.RESULT_OK, null);
		assertEquals("1", right.get("So"));
		assertEquals("-1", wrong.get("So"));
		assertEquals(score, WordBook.getInstance().getTotalScore());

		// the last question is not answered: the time runs out
		q = ask(host, "Lisen");
		// Korean is made available and onInit is called so that the listening question can speak
		// its word.
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		q.onInit(TextToSpeech.SUCCESS);
		// Idling 8000 ms runs past the time limit, so the question times out.
		QuizPool.idle(8000);
		assertEquals(((Map<String, String>) QuizPool.field(q, "currentWord")).get("Kr"),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(q.getString(R.string.test_time_up), shadowOf(summary).getTitle().toString());
		assertTrue(shadowOf(summary).getMessage().toString().contains(q.getString(R.string.incorrect_sum)));
		HistoryEntry h = QuizPool.lastHistory();
		// The history records 3, 1 and 2: three questions, one right and two not, with the
		// timed-out one counted among the two.
		assertEquals(3, h.getSecondValue());
		assertEquals(1, h.getThirdValue());
		assertEquals(2, h.getFourthValue());
		// The neutral button closes the summary; once the host gets the result, it and the app
		// state are finished.
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		shadowOf(host).receiveResult(q.getIntent(), Activity.RESULT_OK, null);
		assertTrue(host.isFinishing());
		assertTrue(AppState.getInstance().isFinished());
	}
}
