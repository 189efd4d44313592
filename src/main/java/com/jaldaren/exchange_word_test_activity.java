/*
 * Runs one test item. It shows the clue, the counter and the scores, gives the word with its tags
 * stripped to exchange_draw_word, and starts that view on its own thread. The view reports back
 * through run_draw_word.WordListener: onLetterMatched for each correct letter, queryHint for each
 * wrong tap, and onPause(int), which is not the lifecycle callback, when it hands over a delay.
 * onPause settles the item in the shared WordBook and AppState, then either shows the whole test's
 * summary or closes with RESULT_OK. Back or the back icon ends the test with RESULT_CANCELED.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.exchange_draw_word;
import com.valrivel.run_draw_word;

import java.util.HashMap;

/**
 * One item of the exchange test (run_word_hdltest_activity mode 2): the clue is shown and the
 * letters of the word are caught in order on the exchange board. Scored like
 * run_word_test_activity: +1 a letter, -1 a wrong tap, the item passes or fails into WordBook.
 */
public class exchange_word_test_activity extends Activity implements run_draw_word.WordListener {
	private exchange_draw_word drawView = null;
	private HashMap<String, String> itemObject = null;
	private String itemName, answerText = "";
	private int itemTotalCount, correctCount = 0, acrossCount = 0;
	/**
	 * answerRevealed makes the item fail when it is settled, however many letters were caught;
	 * wrongReset is passed on to applyScore.
	 */
	private boolean answerRevealed = false, wrongReset = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exchange_word_test);
		itemName = getIntent().getStringExtra("ItemName");
		itemObject = (HashMap<String, String>) getIntent().getSerializableExtra("HashObject");
		itemTotalCount = getIntent().getIntExtra("ItemTotalCount", 1);
		wrongReset = AppUtils.getPrefs(this).getBoolean("m_bWrongReset", true);
		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
		((TextView) findViewById(R.id.tvQuiz)).setText(getIntent().getStringExtra("ItemInfo"));
		((TextView) findViewById(R.id.tvQuizCount)).setText(AppState.getInstance().getAskedCount() + "/" + itemTotalCount);
		findViewById(R.id.ivBack2Main).setOnClickListener(v -> quit());
		// Revealing the answer by the crow icon clears the board and marks the item failed.
		findViewById(R.id.ivCrow).setOnClickListener(v -> {
			answerRevealed = true;
			((TextView) findViewById(R.id.tvAnswer)).setText(AppUtils.stripTags(itemName));
			drawView.clearBlocks();
		});
		drawView = findViewById(R.id.surfaceView1);
		drawView.setBroadcaseListener(this);
		drawView.setWord(AppUtils.stripTags(itemName));
		showCounts();
		new Thread(drawView).start();
	}

	private void showCounts() {
		((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(correctCount));
		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(acrossCount));
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	}

	@Override
	public void onLetterMatched(char letter) {
		answerText += letter;
		((TextView) findViewById(R.id.tvAnswer)).setText(answerText);
		correctCount++;
		WordBook.getInstance().addScoreUnits(1);
		showCounts();
	}

	@Override
	public void queryHint(boolean[] veto) {
		acrossCount++;
		WordBook.getInstance().addScoreUnits(-1);
		showCounts();
		// The fifth wrong tap ends the item as failed.
		if (acrossCount > 4) {
			// The one-element array is how an answer goes back to the view. Only this path, the
			// fifth wrong tap, adds the word to the wrong list; three or four wrong taps fail the
			// item without adding it.
			veto[0] = true;
			AppState.getInstance().addWrongWord(itemObject);
			answerRevealed = true;
			drawView.clearBlocks();
		}
	}

	@Override
	public void onPause(int delay) {
		// The item passes only if the answer stayed hidden and there were at most two wrong taps.
		// For example, three wrong taps fail it even when every letter was caught.
		int pass = (answerRevealed || acrossCount > 2) ? -1 : 1;
		WordBook.getInstance().applyScore(itemObject, pass, wrongReset);
		AppState state = AppState.getInstance();
		if (pass > 0) state.passCount++;
		else state.failCount++;
		// For example, 5 letters caught and 2 wrong taps add 3 to the test's bonus.
		state.bonusScore += correctCount - acrossCount;
		showCounts();
		// The last item shows a dialog that cannot be cancelled, so only OK closes it. The score
		// is passes minus fails plus bonus: for example, 7 passes, 3 fails and a bonus of 12 give
		// 16.
		if (state.getAskedCount() >= itemTotalCount) {
			String msg = getString(R.string.match_head) + itemTotalCount + getString(R.string.test_title3) + state.passCount
					+ getString(R.string.test_title4) + state.failCount + getString(R.string.test_title7) + state.bonusScore
					+ "\n" + getString(R.string.test_score) + ":" + (state.passCount - state.failCount + state.bonusScore);
			if (!state.isWrongListEmpty())
				msg += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + state.getWrongSummary(true);
			new AlertDialog.Builder(this).setTitle(R.string.test_finish).setMessage(msg).setCancelable(false)
					.setNeutralButton(R.string.ok, (d, w) -> { setResult(RESULT_OK); finish(); }).show();
		} else {
			// Other items close after the delay the view gave, and the caller gets RESULT_OK.
			new Handler().postDelayed(() -> { setResult(RESULT_OK); finish(); }, delay);
		}
	}

	private void quit() {
		// The test is ended in AppState before the caller sees RESULT_CANCELED.
		AppState.getInstance().endTest();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		quit();
		return true;
	}

	@Override
	public void onDestroy() {
		// Stops the draw view's thread before the activity is destroyed.
		if (drawView != null) drawView.stop();
		super.onDestroy();
	}
}
