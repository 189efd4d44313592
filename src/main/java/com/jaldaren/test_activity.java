/*
 * Runs one multiple-choice vocabulary question per activity instance, scoring the answer into the
 * shared AppState and WordBook singletons. onCreate reads preferences, sets up speech and sound
 * effects, wires the views, then loadNextQuestion picks the word, a quiz mode and four
 * distractors, refreshQuiz draws them and startTimer starts either a per-question countdown or a
 * free-running elapsed-time ticker. A tap, a swipe, the skip control or the countdown's expiry all
 * end in answerQuestion, which updates the counters and score. If more questions remain, it
 * finishes the activity with RESULT_OK after a delay (or shows the Next button in manual mode);
 * otherwise it records history and shows a summary dialog. Timer flags must be read consistently
 * by stopTimer and startTimer, so every toggle stops first and restarts after flipping.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionPopupMenu;
import app.picker.WordActions;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class test_activity extends Activity implements TextToSpeech.OnInitListener
{
	/**
	 * In CSK the question shows the meaning and the choices show the "Kr" text. KSC is the
	 * reverse. eLisen is laid out like KSC, but the question text is hidden unless the hint is on,
	 * and the word is spoken aloud.
	 */
	private enum	QuizMode
	{
		CSK,
		KSC,
		eLisen
	};
	/**
	 * Set only in loadNextQuestion, so changing the enabled kinds affects the next question, not
	 * the current one.
	 */
	private QuizMode	quizMode;
	/**
	 * Static, so the hint setting outlives this activity and carries over to later question
	 * instances in the same process.
	 */
	private static boolean hintOn = false;
	/**
	 * Position (0 to 4) of currentWord inside choices. Any other index, including answerIndex + 1,
	 * is treated as a wrong answer.
	 */
	private int answerIndex = 0;
	/**
	 * answerText is the correct answer as shown in the choices; speechText is the word's "Kr" text
	 * with punctuation turned into spaces, used for read-aloud.
	 */
	private String answerText = null, speechText = null;
	private	AdView	adView = null;
	private float fontSize = 3;
	private boolean	adsEnabled = false;
	private boolean	webSpeakEnabled = true;
	private TextToSpeech tts = null;
	/**
	 * timeLimited and !manualMode together select the countdown timer; any other combination uses
	 * the elapsed-time ticker. timeExpired is set only by the countdown's onFinish.
	 */
	private boolean manualMode = false, timeExpired = false, timeLimited = true;
	/**
	 * With style 0 the remaining time is not reset per question, so it acts as one budget for the
	 * whole test, and expiry ends the test. With any other value each question gets eachTimeLimit
	 * seconds, and expiry counts as a wrong answer.
	 */
	private int timeLimitStyle = 1, eachTimeLimit = 20;
	/**
	 * Guards answerQuestion so that scoring happens once per question. Later taps only expand or
	 * speak a choice.
	 */
	private boolean answered = false, missionMode = false;
	private AlertDialog.Builder resultDialog = null;
	// Sound Pool
	private SoundPool soundPool = null;
	private int correctSoundId = 0, wrongSoundId = 0;
	private float volume = 1.0f;
	private boolean readVocab = true, soundEffect = true, resetWrong = true;
	/**
	 * Seconds to wait before leaving a correct or a wrong question; finishAfterDelay stretches
	 * them by 1.2 when readVocab is on.
	 */
	private int correctDelay = 1, wrongDelay = 4;
	private AlertDialog dialog = null;
	private boolean cskEnabled = true, kscEnabled = true, listenEnabled = true;
	private ActionPopupMenu	popupMenu = null;

	// Quiz Data
	Map<String,String> currentWord = null;		// 정답 단어
	ArrayList<Map<String,String>> choices = null;	// 현재 문제의 보기들
	
	/**
	 * Parallel arrays indexed by choice position 0 to 4: check image, choice text, per-choice
	 * speak button and per-choice content button.
	 */
	private int[] selectImageIds = {
			R.id.ivSelButton1, R.id.ivSelButton2, R.id.ivSelButton3,
			R.id.ivSelButton4, R.id.ivSelButton5
	}, selectTextIds = {
			R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3,
			R.id.tvSelButton4, R.id.tvSelButton5
	}, speakButtonIds = {
			R.id.ivSpeakBtn1, R.id.ivSpeakBtn2, R.id.ivSpeakBtn3,
			R.id.ivSpeakBtn4, R.id.ivSpeakBtn5
	}, contentButtonIds = {
			R.id.ivContentBtn1, R.id.ivContentBtn2, R.id.ivContentBtn3,
			R.id.ivContentBtn4, R.id.ivContentBtn5
	};
	
	private WordActions	wordBook = null;
	// Timer
	private CountDownTimer	 countDownTimer = null;
	/**
	 * Runs ChronoTicker while the elapsed-time mode is active; it is replaced with a new thread on
	 * each startTimer after stopTimer has interrupted and cleared it.
	 */
	private Thread tickThread = null;

	/**
	 * Background loop that asks the UI thread to refresh the elapsed-time display once a second
	 * until the thread is interrupted.
	 */
	class ChronoTicker implements Runnable {
		@Override
		public void run() {
			while (! Thread.currentThread().isInterrupted()) {
				try {
					tickChronometer();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Sleep clears the interrupt flag when it throws, so it is set again here;
					// without this the while condition would never see the interrupt and the loop
					// would not stop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Handles the summary dialog's Finish button. The test is completed and ended when the asked
	 * count reached testCount or the word count, or when a whole-test time budget ran out.
	 */
	private void	onResultNeutral(DialogInterface dialog, int which) {
		dialog.cancel();
		if (AppState.getInstance().getAskedCount() >= AppUtils.testCount ||
				AppState.getInstance().getAskedCount() >= AppState.getInstance().getWordCount() ||
				timeExpired && timeLimitStyle == 0) {
			AppState.getInstance().completeTest();
			AppState.getInstance().endTest();
			((Button)findViewById(R.id.btnNextQuiz)).setText(R.string.quit);
		}
		// With a delay of 0 this finishes immediately in exam mode, but in manual mode it only
		// reveals the Next button.
		finishAfterDelay(0);
	}
	private void	showResultDialog() {
		try { resultDialog.show(); } catch (Exception e) {}
	}
	private void	onSpeechClicked(View v) {
		speak(speechText, true);
	}
	private	void	replaySpeech() { speak(speechText, false); }
	/**
	 * Shows wall-clock time since the test's start time, not time spent on this question.
	 */
	private void	updateChronometer() {
		long elapsed = System.currentTimeMillis() - AppState.getInstance().getStartTime();
		showElapsedTime(elapsed);
	}
	/**
	 * RESULT_OK (-1) tells the caller the question was finished normally, as opposed to
	 * RESULT_CANCELED (0), which the quit paths use.
	 */
	private	void	finishWithResult() { try { setResult(-1, null); finish(); } catch (Exception e) {} }
	private void	onQuitClicked(DialogInterface dialog, int which) {
		dialog.cancel();
		AppState.getInstance().endTest();
		setResult(0, null);
		finish();
	}
	/**
	 * Back ends the test at once when nothing was answered wrong; otherwise it first lists the
	 * wrong words and lets the Quit button end the test. The timer is stopped in both cases.
	 */
	private void	onBackClicked(View v) {
		stopTimer();
		if (AppState.getInstance().isWrongListEmpty()) {
			AppState.getInstance().endTest();
			setResult(0, null);
			finish();
		} else {
			// Prevents stacking a second summary dialog when back is pressed repeatedly.
			if (dialog != null && dialog.isShowing())	return;
    		String msg = getString(R.string.incorrect_sum) + ":\n" + AppState.getInstance().getWrongSummary(true);
    		dialog = new AlertDialog.Builder(this)
    					.setMessage(msg)
    					.setNeutralButton(R.string.quit,
    							(dialog, which) -> onQuitClicked(dialog, which))
    					.create();
    		dialog.show();
    	}
	}
	private void	onLine5Clicked(View v) { answerQuestion(4, true); }
	/**
	 * The tag holds the choice index set in initViews. Before the question is answered a tap
	 * answers it; afterwards the same tap reads that choice's "Kr" text aloud.
	 */
	private void	onOptionClicked(View v) {
		int i = (int) v.getTag();
		if (answered) {
			String sText = choices.get(i).get("Kr");
			if (sText != null && sText.length() > 0) {
				// Punctuation is spoken badly, so it becomes spaces; for example "to-do, list"
				// becomes "to do  list".
				sText = sText.replaceAll("[,.~…-]", " ");
				speak(sText, true);
			}
		} else  answerQuestion(i, true);
	}
	/**
	 * Reads a choice aloud without answering it; these buttons are only visible in CSK mode with
	 * the hint on, or after bindChoice reveals them in manual mode.
	 */
	private void	onOptionSpeakClicked(View v) {
		int i = (int) v.getTag();
		String sText = choices.get(i).get("Kr");
		if (sText != null && sText.length() > 0) {
			sText = sText.replaceAll("[,.~…-]", " ");
			speak(sText, true);
		}
	}
	/**
	 * stopTimer must run before timeLimited flips, because stopTimer picks which timer to cancel
	 * from the current flags; startTimer then starts the timer matching the new setting. Ignored
	 * in manual mode, which never uses the countdown.
	 */
	private void	onTimeLimitToggled(View v) {
		if (!manualMode) {
			stopTimer();
			timeLimited = !timeLimited;
			int res = (timeLimited ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff);
			Toast.makeText(getApplication(), res, Toast.LENGTH_SHORT).show();
			startTimer();
			SharedPreferences.Editor ed = AppUtils.getPrefsEditor(this);
			ed.putBoolean("m_bTimeLimit", timeLimited);
			ed.apply();
		}
	}
	/**
	 * Skip control: answerIndex + 1 never equals answerIndex, so this scores the question as
	 * unanswered and wrong. The choosed flag being false keeps the out-of-range index 5 from being
	 * used.
	 */
	private void	onNextClicked(View v) {
		answerQuestion(answerIndex + 1, false);
	}
    /**
     * Item ids shared by showPopupMenu and handleMenuItem.
     */
    private static final int MNID_SETTING = 0;
    private static final int MNID_SOUNDENG = 1;
    private static final int MNID_SOUND = 2;
    private static final int MNID_DELAY = 3;
    private static final int MNID_KIND = 4;
    private static final int MNID_MANUALMODE = 5;

    /**
     * Applies a popup menu choice. The toggles flip a field, show on/off as a toast and persist
     * the value at once; the delay and kinds items open dialogs. Returns false only for an unknown
     * id.
     */
    private boolean		handleMenuItem(int which) {
    	int nMsgId;
    	switch (which) {
    	case MNID_SETTING:
            // 새로운 액티비티(설정 액티비티)를 실행한다.
            startActivity(new Intent(this, SettingActivity.class));
            return true;
    	case MNID_SOUNDENG:
    		readVocab = !readVocab;
    		nMsgId = (readVocab ? R.string.on : R.string.off);
    		Toast.makeText(getApplication(), nMsgId, Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor edit = AppUtils.getPrefsEditor(this);
    		edit.putBoolean("game_read_vocab", readVocab);
    		edit.apply();
    		return true;
    	case MNID_SOUND:
    		soundEffect = !soundEffect;
    		nMsgId = (soundEffect ? R.string.on : R.string.off);
    		Toast.makeText(getApplication(), nMsgId, Toast.LENGTH_SHORT).show();
			edit = AppUtils.getPrefsEditor(this);
    		edit.putBoolean("game_sound_effect", soundEffect);
    		edit.apply();
    		return true;
    	// The timer stays stopped while the delay list is open; it starts again once the list closes.
    	case MNID_DELAY:
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.settestingdelay);
            alert.setIcon(R.drawable.stopwatch);
            alert.setItems(R.array.testingdelay_ary, (dialog, which2) -> onDelayChosen(dialog, which2));
            alert.setOnCancelListener(dialog -> startTimer());
            alert.show();
            stopTimer();
            return true;
    	case MNID_KIND:
            alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.testingKind);

            ScrollView m_ChatLog = new ScrollView(this);
            LinearLayout convertView = new LinearLayout(this);
            convertView.setOrientation(LinearLayout.VERTICAL);
            convertView.setBackgroundColor(Color.LTGRAY);
            
            CheckBox cb = new CheckBox(this);
            cb.setText(R.string.testingCSK);
            setCheckBoxStyle(cb);
            cb.setChecked(cskEnabled);
            convertView.addView(cb);

            final CheckBox cbksc = new CheckBox(this);
            cbksc.setText(R.string.testingKSC);
            setCheckBoxStyle(cbksc);
            cbksc.setChecked(kscEnabled);
            convertView.addView(cbksc);

            final CheckBox cbl = new CheckBox(this);
            cbl.setText(R.string.testingLisen);
            setCheckBoxStyle(cbl);
            cbl.setChecked(listenEnabled);
            convertView.addView(cbl);
            
            m_ChatLog.addView(convertView);
            
            alert.setView(m_ChatLog);
            // The checkbox values are saved and read back by the next question's loadNextQuestion
            // or the next onCreate; the current question keeps its mode.
            alert.setPositiveButton(R.string.ok, (dialog, which2) -> onKindsConfirmed(cb, cbksc, cbl, dialog, which2));
            alert.setNegativeButton(R.string.cancel, (dialog, which2) -> dialog.cancel());
            alert.show();
            return true;
    	case MNID_MANUALMODE:
			stopTimer();
			// Same stop, flip, start order as the time-limit toggle, since manualMode also decides
			// which timer stopTimer cancels.
			manualMode = !manualMode;
			nMsgId = (!manualMode ? R.string.testingExamMode : R.string.testingManualMode);
			Toast.makeText(getApplication(), nMsgId, Toast.LENGTH_SHORT).show();
			startTimer();
			SharedPreferences.Editor ed = AppUtils.getPrefsEditor(this);
			ed.putBoolean("m_bHandcraftMode", manualMode);
			ed.apply();
			return true;
    	default:
    		break;
    	}
		return false;
	}
    private	void	onPopupItem(ActionPopupMenu popup, int which) {
    	handleMenuItem(which);
    }
    private void	onKindsConfirmed(CheckBox cb, CheckBox cbksc, CheckBox cbl,
    								DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            cskEnabled = cb.isChecked();
            kscEnabled = cbksc.isChecked();
            listenEnabled = cbl.isChecked();
			SharedPreferences.Editor ed = AppUtils.getPrefsEditor(this);
            ed.putBoolean("m_bTestKindCSK", cskEnabled);
            ed.putBoolean("m_bTestKindKSC", kscEnabled);
            ed.putBoolean("m_bTestKindLisen", listenEnabled);
            ed.apply();
        } catch (Exception e) {}
    }
    /**
     * Builds a fresh menu each time unless one is already showing, so the manual-mode item's label
     * always matches the current mode.
     */
    private boolean	showPopupMenu(View anchor) {
    	if (popupMenu != null && popupMenu.isShowing()) 	return true;
    	popupMenu = new ActionPopupMenu(this, 1);
    	popupMenu.setOnItemClickListener((pop, id) -> onPopupItem(pop, id));
    	// Mission mode forces exam mode, so the switch is not offered there.
    	if (!missionMode)
    		popupMenu.addItem(0, MNID_MANUALMODE, 0, (!manualMode ? R.string.testingManualMode : R.string.testingExamMode));
    	popupMenu.addItem(0, MNID_SOUND, 0, R.string.game_sound_switch);
    	popupMenu.addItem(0, MNID_SOUNDENG, 0, R.string.game_engvoice_switch);
    	popupMenu.addItem(0, MNID_DELAY, 0, R.string.settestingdelay);
    	popupMenu.addItem(0, MNID_KIND, 0, R.string.testingKind);
    	popupMenu.addItem(0, MNID_SETTING, 0, R.string.setting);
    	popupMenu.showAt(anchor);
    	popupMenu.setAnimationStyle(4);
    	return true;
    }
    /**
     * Paints the container with a vertical gradient from white to a random pastel color. Errors
     * are swallowed, so a failure leaves the default background.
     */
    @SuppressLint("NewApi")
	private void	applyRandomBackground() {
    	try {
	    	// Random channel ranges: base 190 to 255, bottom 240 to 255, side 190 to 205. For
	    	// example, a random value of 700 gives 700 % 66 = 40, so base = 230.
	    	int colorBase = (int)(Math.random() * 1024) % 66 + 190;
	    	int colorBottom = (int)(Math.random() * 1024) % 16 + 240;
	    	int colorSide = (int)(Math.random() * 1024) % 16 + 190;
	    	// The three random swaps shuffle which of red, green and blue receives which range,
	    	// varying the hue while keeping every channel at 190 or above.
	    	if (Math.random() > 0.5) {
	    		int tmp = colorBottom;
	    		colorBottom = colorBase;
	    		colorBase = tmp;
	    	}
	    	if (Math.random() > 0.5) {
	    		int tmp = colorSide;
	    		colorSide = colorBase;
	    		colorBase = tmp;
	    	}
	    	if (Math.random() > 0.5) {
	    		int tmp = colorSide;
	    		colorSide = colorBottom;
	    		colorBottom = tmp;
	    	}
			View view = findViewById(R.id.testcontainer);
			GradientDrawable gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.rgb(255, 255, 255),
						Color.rgb(colorBase, colorBottom, colorSide) });
			gradientDrawable.setCornerRadius(0f);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				view.setBackground(gradientDrawable);
			else view.setBackgroundDrawable(gradientDrawable);
    	} catch (Exception e) {}
	}
    /**
     * Manual-mode Next button: ends this question with RESULT_OK.
     */
    private	void	onBtnNextClicked(View v) {
    	setResult(-1, null);
        finish();
    }
	/**
	 * Redraws the question so the speech button, the question text and the choice speak buttons
	 * follow the new hint state.
	 */
	private void	onHintClicked(View v) {
		hintOn = !hintOn;
		refreshQuiz();
		int resid = (hintOn ? R.drawable.lighter_on : R.drawable.lighter_off);
		((ImageView) v).setImageResource(resid);
	}
	private void	onLine1Clicked(View v) {
    	answerQuestion(0, true);
    }
    private void	onLine2Clicked(View v) {
    	answerQuestion(1, true);
    }
    private void	onLine4Clicked(View v) {
    	answerQuestion(3, true);
    }
    private void	onLine3Clicked(View v) {
    	answerQuestion(2, true);
    }
    /**
     * Scores the current question once. selectedAns is the tapped position, or answerIndex + 1 for
     * skip and timeout; choosed tells whether the user actually picked it. Outcomes update
     * AppState counters, the wrong-word list and WordBook's score, then either leave after a delay
     * or show the final summary.
     */
    @SuppressWarnings("null")
	private void	answerQuestion(int selectedAns, boolean choosed)
    {
    	// After scoring, a tap on a choice only lifts its line limit so a long revealed meaning
    	// can be read.
    	if (answered) {
    		if (selectedAns < selectTextIds.length) {
    			TextView tv = (TextView) findViewById(selectTextIds[selectedAns]);
    			tv.setMaxLines(10);
    		}
    		return;
    	}
    	answered = true;
    	// Stopping the countdown here keeps it from firing onFinish and re-entering with a timeout
    	// after the user has answered.
    	if (timeLimited && !manualMode)	stopTimer();
		ImageView iv = (ImageView) findViewById(selectImageIds[answerIndex]);
		if (iv != null) iv.setImageResource(R.drawable.check_fg_yes);
		// Manual mode reveals word and meaning for all five choices; in exam mode only the eLisen
		// answer is revealed, because its question text stays hidden.
		if (manualMode) {
			for (int i = 0; i < selectTextIds.length; i++)
				bindChoice(i);
		} else {
			if (quizMode == QuizMode.eLisen)
				bindChoice(answerIndex);
		}
    	if (readVocab)	speak(speechText, false);
		String s, ss = null;
		// total is the test length, capped by the words available; for example, with 7 words and
		// testCount 10, total = 7.
		int		remained = AppState.getInstance().getWordCount(),
				total = (remained < AppUtils.testCount ? remained : AppUtils.testCount);
		// score change to apply; 0 means none
		int nScore = -1;
		// A timeout is handled before the choice comparison, so a timed-out question is never
		// scored as correct.
		if (timeExpired) {
			s = (missionMode ? getString(R.string.mission_expeveryday_nopass) :
					getString(R.string.test_time_up));
			// Per-question limit: the timeout counts as a wrong answer. With the whole-test budget
			// (style 0), the score is left unchanged and the test ends below.
			if (timeLimitStyle == 1) {
				AppState.getInstance().wrongCount++;
				ss = getString(R.string.test_incor_right) + AppUtils.stripTags(answerText);
				AppState.getInstance().addWrongWord(currentWord);
			} else {
				nScore = 0;
			}
		} else if (answerIndex == selectedAns) {
			s = (missionMode ? getString(R.string.mission_expeveryday_pass) :
					getString(R.string.test_correct));
			AppState.getInstance().correctCount++;
	    	if (soundEffect) {
				soundPool.play(correctSoundId, volume, volume, 1, 0, 1f);
				Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
				vib.vibrate(30);
	    	}
	    	// Not the last question: score +1 at once and leave after correctDelay, skipping the
	    	// counters refresh and the summary below.
	    	if (AppState.getInstance().getAskedCount() < total) {
	    		WordBook.getInstance().applyScore(currentWord, 1, resetWrong);
				Toast.makeText(getApplicationContext(), R.string.test_correct, Toast.LENGTH_SHORT).show();
				finishAfterDelay(correctDelay);
	    		return;
	    	}
	    	// The last question answered correctly falls through so that the summary dialog is
	    	// built.
	    	nScore = 1;
		} else {
			AppState.getInstance().wrongCount++;
			if (choosed) {
		    	if (soundEffect) {
					soundPool.play(wrongSoundId, volume, volume, 1, 0, 1f);
					Vibrator vib = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
					vib.vibrate(80);
		    	}
			}
			s = (missionMode ? getString(R.string.mission_expeveryday_nopass) :
						getString(R.string.test_incorrect));
			ss = getString(R.string.test_incor_right) + AppUtils.stripTags(answerText);
			AppState.getInstance().addWrongWord(currentWord);
			// Only a real tap marks the chosen option with a cross; skip and timeout are reported
			// as unanswered instead.
			if (choosed) {
				iv = (ImageView) findViewById(selectImageIds[selectedAns]);
				if (iv != null) iv.setImageResource(R.drawable.check_fg_no);
				if (!manualMode)
					bindChoice(selectedAns);
			} else s = getString(R.string.test_unanswer);
		}
    	// Applies -1 for wrong answers or a per-question timeout and +1 for a correct final
    	// answer; 0 skips scoring.
    	if (nScore != 0)
    		WordBook.getInstance().applyScore(currentWord, nScore, resetWrong);
    	String sScore = getString(R.string.match_head)
    		+ String.valueOf(total) + getString(R.string.test_title3)
    		+ String.valueOf(AppState.getInstance().correctCount) + getString(R.string.test_title4)
    		+ String.valueOf(AppState.getInstance().wrongCount) + getString(R.string.test_title5)
    		+ String.valueOf(WordBook.getInstance().getTotalScore());
		if (!missionMode) {
	    	((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(AppState.getInstance().getAskedCount()) + "/" + String.valueOf(total));
	    	((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(AppState.getInstance().correctCount));
	    	((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(AppState.getInstance().wrongCount));
		}
        ((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));

        // More questions remain and the whole-test budget has not run out, so leave after
        // wrongDelay. Reaching here with a correct answer is impossible, since that case returned
        // earlier.
        if (AppState.getInstance().getAskedCount() < total && !(timeExpired && timeLimitStyle == 0)) {
    		if (timeExpired) {
    			Toast.makeText(getApplicationContext(), R.string.test_answer_time_up,
        				Toast.LENGTH_SHORT).show();
    		}
			else {
	        	if (choosed)
	        		Toast.makeText(getApplicationContext(), R.string.test_incorrect,
            				Toast.LENGTH_SHORT).show();
			}
			// finishAfterDelay also covers manual mode, where it shows the Next button instead of
			// leaving.
			finishAfterDelay(wrongDelay);
        } else {
        	if (!missionMode) {
	    		if (ss != null) ss = ss + "\n" + sScore;
	    		else ss = sScore;
	    		if (!AppState.getInstance().isWrongListEmpty())
	    			ss = ss + "\n\n" + getString(R.string.incorrect_sum) +
	    					":\n" + AppState.getInstance().getWrongSummary(true);
        	}
    		// Test over: elapsed time since the test started is stored with the counts before the
    		// summary is shown.
    		long elapsed = System.currentTimeMillis() - AppState.getInstance().getStartTime();
    		WordBook.getInstance().addHistory(AppState.getInstance().getStartTime(),
    				(int)elapsed, total, AppState.getInstance().correctCount, AppState.getInstance().wrongCount);
    		resultDialog = new AlertDialog.Builder(this);
            resultDialog.setTitle(s);
            resultDialog.setCancelable(false);	// back key is no-effect
            if (ss != null) resultDialog.setMessage(ss);
            resultDialog.setNeutralButton("Finish",
                	(dialog, which) -> onResultNeutral(dialog, which));
            final Handler handler = new Handler(); 
            // The dialog waits as long as this question would have before leaving, giving the
            // sound and read-aloud time to play.
            int delay = (answerIndex == selectedAns ? correctDelay : wrongDelay);
			handler.postDelayed(() -> showResultDialog(), delay * 1000);
        }
    }
    /**
     * Text for one choice: with reverse it is the word's meaning without HTML, otherwise its "Kr"
     * text without tags. Returns null for a null word.
     */
    private	String	getChoiceText(Map<String,String> word, boolean reverse)
    {
    	String s = null;
    	if (word != null) {
    		s = (reverse ? AppUtils.stripHtml(AppState.getInstance().getMeaning(word)) :
        			AppUtils.stripTags(word.get("Kr")) );
    	}
    	return s;
    }
    /**
     * Draws the question, its speech button and, before answering, the five choices and counters.
     * It is also called again by the hint toggle, so it must not disturb an answered question.
     */
    private void	refreshQuiz()
    {
    	if (currentWord == null)	return;
    	boolean bReverse = true;
		String sContent = null;
		// CSK asks with the meaning and answers with "Kr" (choices not reversed); KSC and eLisen
		// ask with "Kr" and answer with meanings.
		switch (quizMode) {
		case CSK:
			answerText = currentWord.get("Kr");
			sContent = AppState.getInstance().getMeaning(currentWord);
			bReverse = false;
			break;
		case KSC:
		case eLisen:
		default:
			answerText = AppState.getInstance().getMeaning(currentWord);
			sContent = currentWord.get("Kr");
			break;
		}
    	TextView tv = (TextView)findViewById(R.id.tvQuiz);
		tv.setText(toSpanned(sContent));
		tv.setMovementMethod(new ScrollingMovementMethod());
		speechText = currentWord.get("Kr");
		if (speechText != null && speechText.length() > 0) {
			speechText = speechText.replaceAll("[,.~…-]", " ");
		}
		ImageView ivSpeech = (ImageView)findViewById(R.id.ivSpeech);
		// The speech button appears in eLisen mode or when the hint is on. The question text is
		// hidden only for eLisen without the hint, so listening mode has nothing to read.
		if (quizMode != QuizMode.eLisen && !hintOn) {
			ivSpeech.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		} else {
			ivSpeech.setOnClickListener(v -> onSpeechClicked(v));
			ivSpeech.setVisibility(View.VISIBLE);
			tv.setVisibility((quizMode == QuizMode.eLisen && !hintOn ?
					View.GONE : View.VISIBLE));
			// Plays the word automatically after 600 ms in listening mode, on every redraw,
			// including hint toggles.
			if (quizMode == QuizMode.eLisen) {
				Handler handler = new Handler();
				handler.postDelayed(() -> replaySpeech(), 600);
			}
		}
    	// Once answered, the choices may show revealed content from bindChoice, so they are not
    	// redrawn.
    	if (answered)	return;
		// answers
		tv = (TextView) findViewById(R.id.tvSelButton1);
		tv.setTextSize(fontSize + 2);
		tv.setText(toSpanned(getChoiceText(choices.get(0), bReverse)));
		tv = (TextView) findViewById(R.id.tvSelButton2);
		tv.setTextSize(fontSize + 2);
		tv.setText(toSpanned(getChoiceText(choices.get(1), bReverse)));
		tv = (TextView) findViewById(R.id.tvSelButton3);
		tv.setTextSize(fontSize + 2);
		tv.setText(toSpanned(getChoiceText(choices.get(2), bReverse)));
		tv = (TextView) findViewById(R.id.tvSelButton4);
		tv.setTextSize(fontSize + 2);
		tv.setText(toSpanned(getChoiceText(choices.get(3), bReverse)));
		tv = (TextView) findViewById(R.id.tvSelButton5);
		tv.setTextSize(fontSize + 2);
		tv.setText(toSpanned(getChoiceText(choices.get(4), bReverse)));
		// colors
		for (int resid: selectImageIds) {
			ImageView iv = (ImageView) findViewById(resid);
			if (iv != null) {
				iv.setBackgroundResource(R.drawable.check_bg_gr);
				iv.setImageResource(R.drawable.check_fg_emt);
				iv.setEnabled(true);
			}
		}
		for (int i = 0; i < speakButtonIds.length; i++) {
			View vt = findViewById(speakButtonIds[i]);
			if (vt != null) {
				// A choice's speak button shows only with the hint on, in CSK mode, and when that
				// word has a "Ch" entry.
				boolean hide = !hintOn ||
						!choices.get(i).containsKey("Ch") ||
						 (quizMode == QuizMode.KSC || quizMode == QuizMode.eLisen);
				vt.setVisibility(hide ? View.GONE : View.VISIBLE);
			}
		}
		// Mission mode hides these counters in initViews, so they are left untouched.
		if (!missionMode) {
			int	remained = AppState.getInstance().getWordCount(),
					total = (remained < AppUtils.testCount ? remained : AppUtils.testCount);
			((TextView)findViewById(R.id.tvQuizCount)).setText(String.valueOf(AppState.getInstance().getAskedCount()) + "/" + String.valueOf(total));
			((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(AppState.getInstance().correctCount));
			((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(AppState.getInstance().wrongCount));
		}
        ((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }
    
    /**
     * Formats milliseconds as minutes and seconds: 75000 gives "01:15", and 15000 gives "15" when
     * timeLimitStyle is 1 and under a minute. Used for both countdown remaining time and elapsed
     * time.
     */
    @SuppressLint("DefaultLocale")
	private void	showElapsedTime(long milliseconds) {
    	try {
	        Chronometer myChronometer = (Chronometer)findViewById(R.id.crChronometer);
	        int seconds = (int) (milliseconds / 1000);
	        int minutes = seconds / 60;
	        seconds = seconds % 60;
	        String s;
	        if (timeLimitStyle == 1 && minutes == 0)
		        s = String.format(Locale.getDefault(), "%02d", seconds);
	        else s = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
	        myChronometer.setText(s);
		} catch (Exception e) {}
    }
        
    /**
     * Html.fromHtml without flags is deprecated from Android N, so newer devices use the legacy
     * mode flag for the same parsing.
     */
    private Spanned toSpanned(String s) {
    	Spanned ss;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		ss = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        } else{
    		ss = Html.fromHtml(s);
        }
    	return ss;
    }
    /**
     * Opens the word actions for a choice in manual mode; the tag is the choice index set by
     * bindChoice.
     */
    private void	onContentClicked(View v) {
    	int index = (int) v.getTag();
    	if (wordBook != null && index < choices.size()) {
    		wordBook.bind(v, choices.get(index));
    	}
    }
    /**
     * Picks one wrong choice whose meaning is not too close to the answer or to the choices
     * already picked. It makes up to four random draws from AppState's word list, then falls back
     * to scanning the WordBook list. sPrefix is the answer's meaning up to its first comma.
     */
    private Map<String,String> pickDistractor(String sPrefix)
    {
		Map<String, String> word = null;
		String s;
		boolean found = false;
    	int	k = 0, remained = AppState.getInstance().getWordCount();
    	if (remained > 0) {
	    	// found first means rejected and is inverted at the end of each pass, so the loop
	    	// stops on the first acceptable word or after four tries.
	    	while (!found && 4 > k++) {
	    		// Random index in 0 to remained - 1; for example, 31234 % 120 = 34.
	    		int ran = (int)(Math.random() * 50000) % remained;
	    		word = AppState.getInstance().getWord(ran);
	    		s = AppUtils.stripHtml(AppState.getInstance().getMeaning(word));
	    		// Rejected when the candidate has no meaning or its meaning begins with the
	    		// answer's first meaning segment.
	    		found = (s == null || s.length() == 0 || s.startsWith(sPrefix));
	    		if (!found) {
	    			String sKr, tt2;
	    			sKr = word.get("Kr");
	    			// choices still holds currentWord as its first entry, so these checks also
	    			// compare against the answer. Rejected when it is the same entry, has the same
	    			// "Kr" text, or its meaning starts with another choice's first meaning
	    			// segment.
	    			for (Map<String,String> tmp: choices) {
	    				if (word == tmp) { found = true; break; }
	    				tt2 = tmp.get("Kr");
	    				if (sKr.length() > 0 && sKr.equals(tt2)) { found = true; break; }
	    				tt2 = AppUtils.stripHtml(AppState.getInstance().getMeaning(tmp));
	    				// For example, "run, sprint" is cut to "run", so "running fast" would be
	    				// rejected as too similar.
	    				int pos = tt2.indexOf(',');
	    				if (pos != -1)	tt2 = tt2.substring(0, pos);
	    				found = s.startsWith(tt2);
	    				if (found)	break;
	    			}
	    		}
	    		// Turns "rejected" into "accepted", and also refuses the answer word itself.
	    		found = (!found && word != currentWord);
	    	}
	    	// If all four draws failed, found is false here and the full scan below takes over.
	    	if (found)	return word;
    	}
		// Falls back to the whole word book, trying each word once from a random start; it
		// returns the first word that passes the checks, the last one tried when none does, or
		// null when the word book is empty.
		List<Map<String,String>> dictionary = WordBook.getInstance().getWordList();
	    if (dictionary == null || dictionary.size() == 0)	return null;
	    // A random start spreads picks across the list; the modulo wraps the scan, so each word is
	    // tried once.
	    int start = (int)(Math.random() * 500000) % dictionary.size();
    	for (int t = 0; !found && t < dictionary.size(); t++) {
    		int ran = (start + t) % dictionary.size();
    		word = dictionary.get(ran);
    		s = AppUtils.stripHtml(AppState.getInstance().getMeaning(word));
    		found = (s == null || s.length() == 0 || s.startsWith(sPrefix));
    		if (!found) {
    			String sKr, tt2;
    			sKr = word.get("Kr");
    			for (Map<String,String> tmp: choices) {
    				if (word == tmp) { found = true; break; }
    				tt2 = tmp.get("Kr");
    				if (sKr.length() > 0 && sKr.equals(tt2)) { found = true; break; }
    				tt2 = AppUtils.stripHtml(AppState.getInstance().getMeaning(tmp));
    				int pos = tt2.indexOf(',');
    				if (pos != -1)	tt2 = tt2.substring(0, pos);
    				found = s.startsWith(tt2);
    				if (found)	break;
    			}
    		}
    		found = (!found && word != currentWord);
    	}
    	return word;
    }
    /**
     * Wires all controls once per activity instance. Mission mode hides the counters, the skip
     * control and the Next button, since in that mode the test advances only through answers and
     * timeouts.
     */
    private void	initViews() {
		applyRandomBackground();
		{
			ImageView iv = (ImageView) findViewById(R.id.ivMenu);
			test_activity activity = this;
			// activity captures this outer instance inside the lambda.
			if (iv != null)	iv.setOnClickListener(v -> activity.showPopupMenu(v));
		}
    	((ImageView) findViewById(R.id.ivBack2Main))
    			.setOnClickListener((View.OnClickListener) v -> onBackClicked(v));
    	TextView tv = (TextView)findViewById(R.id.tvTestTitle);
    	// The title comes from the launching intent's "TestKind" extra.
    	if (!missionMode) {
	    	tv.setText(getIntent().getStringExtra("TestKind"));
	    	((ImageView)findViewById(R.id.ivChronometer))
	    			.setOnClickListener(v -> onTimeLimitToggled(v));
	    	((ImageView)findViewById(R.id.ivCrow))
	    			.setOnClickListener(v -> onNextClicked(v));
	    	((Button)findViewById(R.id.btnNextQuiz))
	    			.setOnClickListener(v -> onBtnNextClicked(v));
    	} else {
    		findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
    		findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
    		findViewById(R.id.ivCorrect).setVisibility(View.GONE);
    		findViewById(R.id.tvCorrect).setVisibility(View.GONE);
    		findViewById(R.id.ivAcross).setVisibility(View.GONE);
    		findViewById(R.id.tvAcross).setVisibility(View.GONE);
    		findViewById(R.id.ivCrow).setVisibility(View.GONE);
    		findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);
    		tv.setText(R.string.mission_testing);
    	}
    	ImageView iv = findViewById(R.id.ivHint);
    	iv.setImageResource(hintOn ? R.drawable.lighter_on : R.drawable.lighter_off);
    	iv.setOnClickListener(v -> onHintClicked(v));
    	findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
    	findViewById(R.id.llQuizSelGroup).setVisibility(View.VISIBLE);
    	((TextView)findViewById(R.id.tvQuiz)).setTextSize(fontSize + 2);
        ((LinearLayout)findViewById(R.id.llSelBtnLine1))
    			.setOnClickListener(v -> onLine1Clicked(v));
        ((LinearLayout)findViewById(R.id.llSelBtnLine2))
    			.setOnClickListener(v -> onLine2Clicked(v));
        ((LinearLayout)findViewById(R.id.llSelBtnLine3))
    			.setOnClickListener(v -> onLine3Clicked(v));
        ((LinearLayout)findViewById(R.id.llSelBtnLine4))
    			.setOnClickListener(v -> onLine4Clicked(v));
        ((LinearLayout)findViewById(R.id.llSelBtnLine5))
    			.setOnClickListener(v -> onLine5Clicked(v));
        // bind event handlers
        for (int i = 0; i < selectImageIds.length; i++) {
        	iv = (ImageView) findViewById(selectImageIds[i]);
        	if (iv != null) {
        		iv.setTag(Integer.valueOf(i));
        		iv.setOnClickListener(v -> onOptionClicked(v));
        	}
        }
        for (int i = 0; i < speakButtonIds.length; i++) {
        	iv = (ImageView) findViewById(speakButtonIds[i]);
        	if (iv != null) {
        		iv.setTag(Integer.valueOf(i));
        		iv.setOnClickListener(v -> onOptionSpeakClicked(v));
        	}
        }
        ScrollView sv = (ScrollView)findViewById(R.id.ScrollFrame);   
        // In manual mode a rightward swipe on the question area acts like the Next button.
        sv.setOnTouchListener(new View.OnTouchListener() {
        	private float downX, downY;
        	@Override
        	public boolean	onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					if (manualMode) {
						float upX = event.getRawX();
						float upY = event.getRawY();
						float valW = Math.abs(upX - downX),
								valH = Math.abs(upY - downY);
						// The swipe must move right by more than a fifth of maxImageSize and drift
						// vertically less than a twentieth. For example, with 1000 these are over
						// 200 px across and under 50 px up or down.
						if (valW > AppUtils.maxImageSize / 5 && downX < upX &&
								valH < AppUtils.maxImageSize / 20) {
							Button btn = (Button) findViewById(R.id.btnNextQuiz);
							if (btn != null && btn.getVisibility() == View.VISIBLE) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
									// callOnClick returns true only when a listener ran; otherwise
									// the event passes on so the scroll view still handles it.
									if (btn.callOnClick()) {
										return true;
									}
								} else {
									if (btn.performClick()) {
										return true;
									}
								}
							}
						}
					}
					break;
				}
				return false;
        	}
		});
    }
    /**
     * Rearranges title and answer bars for the given orientation and rebuilds the banner ad for
     * the new layout. It then redraws the timer text, since the activity handles configuration
     * changes itself.
     */
    private void	applyOrientation(int what)
    {
    	ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,
	    		ViewGroup.LayoutParams.MATCH_PARENT
	        	);
    	if (Configuration.ORIENTATION_LANDSCAPE == what) {
    		((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
    		findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
    		((LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
    		LinearLayout sv = (LinearLayout) findViewById(R.id.tqab_top_frame);
    		findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);   
            sv.setLayoutParams(param);
    	} else if (Configuration.ORIENTATION_PORTRAIT == what) {
    		((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
    		findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
    		((LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
    		LinearLayout sv = (LinearLayout) findViewById(R.id.tqab_top_frame);
            sv.setLayoutParams(param);
    		findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
    	}
    	// Any existing ad is destroyed first; a new one is created only when the ad area is
    	// visible and ads are enabled. Failures are swallowed so the quiz keeps working.
    	try {
    		LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
	        if (adView != null) {
	        	if (layout != null)	layout.removeView(adView);
		    	adView.removeAllViews();
		    	adView.destroy();
		    	adView = null;
	        }
    		if (layout != null && layout.getVisibility() == View.VISIBLE &&
    				adsEnabled)
    			adView = new AdView(this);
    		if (adView != null) {
		    	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    	adView.setAdSize(AdSize.SMART_BANNER);
		    	layout.addView(adView);
		    	adView.loadAd(new AdRequest.Builder().build());
    		}
    	} catch (Exception e) {}
		// Countdown mode shows the stored remaining time; otherwise it posts an elapsed-time
		// refresh.
		if (timeLimited && !manualMode) {
			showElapsedTime(AppState.getInstance().getRemainingTime());
		} else	tickChronometer();
    }
    /**
     * The single-argument setTextAppearance exists only from API 23 (M); older versions need the
     * Context overload.
     */
    private void	setCheckBoxStyle(CheckBox cb) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		cb.setTextAppearance(android.R.style.TextAppearance_Medium);
    	else
    		cb.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    }
    /**
     * id follows the delay list order: 0 correct delay, 1 wrong delay, 2 the AppState transition
     * delay. Each is stored in memory and persisted, then the timer stopped by the delay menu is
     * restarted.
     */
    private void	saveDelay(int id, int value) {
    	SharedPreferences.Editor edit = AppUtils.getPrefs(this).edit();
    	if (id == 0) { correctDelay = value; edit.putInt("test_nCorrectDelay", value); }
    	else if (id == 1) { wrongDelay = value; edit.putInt("test_nWrongDelay", value); }
    	else if (id == 2) { AppState.getInstance().transDelay = value; edit.putInt("test_trans_delay", value); }
    	edit.apply();
    	startTimer();
    }
    /**
     * Reveals one choice as "Kr" plus its meaning. In manual mode it also shows the note or arrow
     * button, a user-dictionary badge and the speak button. A choice whose stripped meaning is
     * null is greyed out and disabled instead.
     */
    private void	bindChoice(int i) {
    	if (i >= selectTextIds.length)	return;
    	TextView tv = (TextView) findViewById(selectTextIds[i]);
		if (tv != null) {
	    	String sContent;
	    	Map<String,String> target = choices.get(i);
	    	sContent = AppUtils.stripHtml(AppState.getInstance().getMeaning(target));
			if (sContent != null) {
				String sKr = AppUtils.stripTags(target.get("Kr"));
				sContent = sKr + " " + sContent;
				tv.setText(sContent);
				View btn = findViewById(contentButtonIds[i]);
				// wordBook is created lazily on the first revealed choice and reused by
				// onContentClicked.
				if (manualMode && btn != null) {
					btn.setVisibility(View.VISIBLE);
					if (wordBook == null)	wordBook = new WordActions(this);
					int resid = (wordBook.hasNote(sKr) ? 
							R.drawable.note_book : R.drawable.arrow_right);
					btn.setBackgroundResource(resid);
					boolean isUser = AppState.getInstance().hasUserDict() && target.containsKey("UsI");
					resid = (isUser ? R.drawable.user_upright : 0);
					((ImageView)btn).setImageResource(resid);
					btn.setTag(Integer.valueOf(i));
					btn.setOnClickListener(v -> onContentClicked(v));
					ImageView iv = (ImageView) findViewById(selectImageIds[i]);
					iv.setBackgroundResource(R.drawable.check_bg_spk);
					iv.setEnabled(true);
					findViewById(speakButtonIds[i]).setVisibility(View.VISIBLE);
				}
			} else {
				ImageView iv = (ImageView) findViewById(selectImageIds[i]);
				iv.setBackgroundResource(R.drawable.check_bg_dk);
				iv.setEnabled(false);
			}
		}
    }

	/**
	 * Mission mode (intent extra) forces the time limit on and manual mode off regardless of
	 * preferences. A test already marked finished closes before any speech or sound resources are
	 * made. Views are wired before loadNextQuestion, and the timer starts only after a question
	 * exists and is drawn.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.test_letter);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		WordBook.getInstance().init(this, null);
		missionMode = getIntent().getBooleanExtra("mission_one_test", false);
		int nSound, defInt = AppUtils.textSize;
		SharedPreferences pref = AppUtils.getPrefs(this);
		if (pref != null) {
			fontSize = pref.getInt("font_size", defInt);
    		readVocab = pref.getBoolean("game_read_vocab", true);
    		soundEffect = pref.getBoolean("game_sound_effect", true);
    		webSpeakEnabled = pref.getBoolean("UseWebSpeak", true);
    		resetWrong = pref.getBoolean("m_bWrongReset", true);
    		manualMode = !missionMode && pref.getBoolean("m_bHandcraftMode", false);
    		timeLimited = missionMode || pref.getBoolean("m_bTimeLimit", true);
    		timeLimitStyle = pref.getInt("timelimit_style", 1);
    		eachTimeLimit = pref.getInt("test_eachtimelimit", 8);
    		timeExpired = false;
            correctDelay = pref.getInt("test_nCorrectDelay", 1);
            wrongDelay = pref.getInt("test_nWrongDelay", 4);
            cskEnabled = pref.getBoolean("m_bTestKindCSK", true);
            kscEnabled = pref.getBoolean("m_bTestKindKSC", true);
            listenEnabled = pref.getBoolean("m_bTestKindLisen", true);
            // loadNextQuestion loops until it has assigned a mode, so at least one kind must be
            // enabled; CSK is used when all were saved as off.
            if (!cskEnabled && !kscEnabled && !listenEnabled)
            	cskEnabled = true;
		}
		adsEnabled = AppUtils.isNetworkAvailable(this);

		if (AppState.getInstance().isFinished()) {
            setResult(0, null);
            finish();
            return;
		}
        tts = new TextToSpeech(getApplicationContext(), this); 
        if (soundPool == null) {
		    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		    correctSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
		    wrongSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
        }
        AudioManager mAudioManager = (AudioManager)getSystemService(Service.AUDIO_SERVICE);
        // Sound effects play at the music stream's current level as a fraction; for example,
        // volume 7 of 15 gives about 0.47.
        if (mAudioManager != null)
            volume = (float) mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) /
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The ad area is shown only when a network is available and AppUtils.isOptionOne is false.
        nSound = (!AppUtils.isOptionOne(this) && adsEnabled ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearLayoutAdmob).setVisibility(nSound);
		initViews();
        // No question could be prepared, so the activity returns RESULT_CANCELED at once.
        if (!loadNextQuestion()) {
            setResult(0, null);
            finish();
            return;
        }
        refreshQuiz();
        startTimer();
	}
    /**
     * Stops the timer first so neither the countdown nor the ticker thread calls into a destroyed
     * activity, then releases the ad, speech and sound resources.
     */
    public void			onDestroy() {
    	stopTimer();
        if (adView != null) {
	        LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
	        if (layout != null)	layout.removeView(adView);
	    	adView.removeAllViews();
	    	adView.destroy();
	    	adView = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    	if (soundPool != null) {
    		soundPool.release();
    		soundPool = null;
    	}
    	super.onDestroy();
    }
    // Implements TextToSpeech.OnInitListener.
    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
    	boolean bTTS = (status == TextToSpeech.SUCCESS);
        if (bTTS){
            //Setting speech Language
        	try {
	            // LANG_AVAILABLE is the lowest success code of setLanguage, so any level of Korean
	            // support counts as ready. The result is shared through AppState for speak.
	            int result = tts.setLanguage(Locale.KOREAN);
	            AppState.getInstance().ttsReady = (result >= TextToSpeech.LANG_AVAILABLE);
        	} catch (Exception e) { bTTS = false; }
        }
        if (!bTTS) {
            // Initialization failed.
        	AppState.getInstance().ttsReady = false;
        }
    }
	/**
	 * Hardware back follows the same path as the on-screen back button, including the wrong-words
	 * dialog; the key is consumed even when that view is missing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			View vv = findViewById(R.id.ivBack2Main);
			if (vv != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					vv.callOnClick();
				else vv.performClick();
			}
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * The menu key opens the same popup as the on-screen menu icon.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_MENU:
			View vv = findViewById(R.id.ivMenu);
			if (vv != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					vv.callOnClick();
				else vv.performClick();
			}
			return true;
    	}
        return super.onKeyUp(keyCode, event);
    }
    /**
     * The countdown saves its remaining time on each tick, so stopping here lets onResume continue
     * from about the same point.
     */
    @Override
    public void		onPause() {
    	stopTimer();
        if (adView != null)	adView.pause();
    	super.onPause();
    }
    /**
     * Reapplies typeface and font size, since settings may have changed while another screen was
     * open. It also limits the question to about 35% of maxImageSize in lines, then restarts the
     * timer.
     */
    @Override
    public void		onResume() {
		super.onResume();
        if (adView != null)	adView.resume();
        AppUtils.applyTypefaceToIds(this, false, new int[]{
         		R.id.tvTestTitle,
         		R.id.tvScore,
         		R.id.tvQuizCount,
         		R.id.tvCorrect,
         		R.id.tvAcross,
         		R.id.tvQuiz,
         		R.id.tvQuizArrow,
         		R.id.tvExplainArrow,
         		R.id.tvExplain
    	});
        AppUtils.applyTypefaceToIds(this, false, selectTextIds);
		SharedPreferences pref = AppUtils.getPrefs(this);
		if (pref != null) {
			fontSize = pref.getInt("font_size", AppUtils.textSize);
		}
		try {
			TextView tvCorrect = (TextView)findViewById(R.id.tvCorrect);
			tvCorrect.measure(100, 100);	// tricky, expand all width
			float textHeight = tvCorrect.getMeasuredHeight();
			// For example, maxImageSize 1000 and a measured line height of 50 give 1000 * 0.35 /
			// 50 = 7 lines.
			int maxLine = (int) (AppUtils.maxImageSize * 0.35f / textHeight);
			if (maxLine < 1)	maxLine = 1;
			TextView tvQuiz = (TextView)findViewById(R.id.tvQuiz);
			tvQuiz.setMaxLines(maxLine);
			tvQuiz.setTextSize(fontSize + 2);
		} catch (Exception e) {}
        // startTimer does nothing if a timer is already running, so an onCreate followed by
        // onResume does not start a second one.
        startTimer();
    }
    @Override
    public void 	onStart() {
    	super.onStart();
    	applyOrientation(getResources().getConfiguration().orientation);
    }
    @Override
    public void 	onStop() {
        super.onStop();
    }
    /**
     * In exam mode, leaves with RESULT_OK after delay seconds, or at once for 0. In manual mode it
     * only shows the Next button and hides the skip control, leaving the move to the user.
     */
    public void		finishAfterDelay(int delay) {
    	if (!manualMode) 
    		if (delay > 0) {
				final Handler handler = new Handler(); 
				// Read-aloud lengthens each second to 1200 ms; for example, wrongDelay 4 waits
				// 4800 ms.
				handler.postDelayed(() -> finishWithResult(), delay * (readVocab ? 1200 : 1000));
    		} else {
    			setResult(-1, null);
    			finish();
    		}
    	else {
    		findViewById(R.id.btnNextQuiz).setVisibility(View.VISIBLE);
    		findViewById(R.id.ivCrow).setVisibility(View.GONE);
    	}
    }

    /**
     * Square and undefined orientations keep the current layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	int orientation = newConfig.orientation;
    	switch (orientation) {
    	case Configuration.ORIENTATION_LANDSCAPE:
    	case Configuration.ORIENTATION_PORTRAIT:
    		applyOrientation(orientation);
    		break;
    	case Configuration.ORIENTATION_SQUARE:
    	case Configuration.ORIENTATION_UNDEFINED:
    	default:
    		break;
    	}
    }

	/**
	 * Prepares the next question: picks the word, a quiz mode, four distractors and the answer
	 * position, and resets the per-question time limit. Returns false, and ends the test through
	 * AppState, when the test length is reached or no word is left. It also returns false without
	 * ending the test when the word's meaning is empty.
	 */
	public boolean loadNextQuestion() {
		int nRemained = AppState.getInstance().getWordCount();
		int nTotal = (nRemained < AppUtils.testCount ? nRemained : AppUtils.testCount);
		if (AppState.getInstance().getAskedCount() >= nTotal) {
			AppState.getInstance().endTest();
			return false;
		}
		currentWord = AppState.getInstance().nextWord();
		if (currentWord == null) {
			AppState.getInstance().endTest();
			return false;
		}
		// Only the part before the first comma is compared with distractors, so "apple, fruit"
		// becomes "apple".
		String sPrefix = AppUtils.stripHtml(AppState.getInstance().getMeaning(currentWord));
		int pos = sPrefix.indexOf(',');
		if (pos != -1)	sPrefix = sPrefix.substring(0, pos);
		if (sPrefix.length() == 0)
			return false;
		// n is 1 to 3. Each pass assigns the enabled modes in order and counts them down, and the
		// last one assigned wins. With all three on, n = 2 gives CSK then KSC, so KSC; with only
		// KSC on, n = 3 takes three passes and still ends on KSC.
		int n = (int) (Math.random() * 100) % QuizMode.values().length + 1;
		while (n != 0) {
			if (cskEnabled) {
				quizMode = QuizMode.CSK; n--;
			}
			if (n != 0 && kscEnabled) {
				quizMode = QuizMode.KSC; n--;
			}
			if (n != 0 && listenEnabled) {
				quizMode = QuizMode.eLisen; n--;
			}
		}
		// currentWord goes in first so pickDistractor's duplicate checks compare against the
		// answer. It is removed after the four distractors and reinserted at a random position,
		// leaving exactly five entries.
		choices = new ArrayList<Map<String,String>>(5);
		choices.add(currentWord);
		
		for (int i = 0; i < 4; i++)
	    	choices.add(pickDistractor(sPrefix));
		choices.remove(0);		// eliminate dummy correct entry

		// random the correct position
		answerIndex = (int) (Math.random() * 100) % 5;
		choices.add(answerIndex, currentWord);
		// Listening questions get twice the limit plus a second; for example, eachTimeLimit 8
		// gives 17000 ms, and 9000 ms for the other modes. With style 0 the previous remaining
		// time carries over.
		if (timeLimited && !manualMode && timeLimitStyle != 0)
			AppState.getInstance().setRemainingTime(quizMode == QuizMode.eLisen ?
					(eachTimeLimit * 2 + 1) * 1000 :
					(eachTimeLimit + 1) * 1000);
		answered = false;
		return true;
	}

    /**
     * Called from the ticker thread; views may only be touched on the UI thread, so the update is
     * posted there.
     */
    public  void	tickChronometer() {
    	runOnUiThread(() -> updateChronometer());
    }
	/**
	 * Delay list entries 0, 1 and 2 map to the correct, wrong and transition delays. The current
	 * value seeds a 0-to-10 picker, where the transition delay is counted in quarter seconds and
	 * the others in seconds.
	 */
	private void	onDelayChosen(DialogInterface dialog, int which) {
    	dialog.dismiss();
    	int current = (which == 0 ? correctDelay : wrongDelay);
    	if (which == 2)		current = AppState.getInstance().transDelay;
    	AppUtils.showRangeDialog(this, 0, 10, current,
    		(which == 2 ? "quarter sec" : "sec"),
    		number -> saveDelay(which, number));
    	// The timer resumes right away, while the picker is still open; saveDelay's later
    	// startTimer is then a no-op.
    	startTimer();
	}
	/**
	 * Counts down from the time stored in AppState, ticking once a second.
	 */
	private void	startCountDown() {
		countDownTimer = new CountDownTimer(AppState.getInstance().getRemainingTime(), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Saving each tick lets a stopped timer restart from where it left off, and lets
				// applyOrientation redraw it.
				AppState.getInstance().setRemainingTime(millisUntilFinished);
				showElapsedTime(millisUntilFinished);
			}
			@Override
			public void onFinish() {
				timeExpired = true;
				AppState.getInstance().setRemainingTime(0);
				showElapsedTime(0);
				// Expiry is scored as an unanswered question through the same skip index.
				answerQuestion(answerIndex + 1, false);
			}
		}.start();
	}
	/**
	 * The flags at the time of the call decide which timer is stopped, so callers must stop before
	 * changing timeLimited or manualMode. Both references are cleared so startTimer can build a
	 * new one.
	 */
	private void	stopTimer() {
		if (timeLimited && !manualMode) {
			if (countDownTimer != null)
				countDownTimer.cancel();
			countDownTimer = null;
		} else {
			if (tickThread != null)
				tickThread.interrupt();
			tickThread = null;
		}
	}
	/**
	 * Does nothing when the matching timer is already running, so repeated calls from resume,
	 * dialogs and toggles do not stack timers.
	 */
	private void	startTimer() { 
		if (timeLimited && !manualMode) {
			if (countDownTimer == null)		startCountDown();
		} else if (tickThread == null) {
			tickThread = new Thread(new ChronoTicker());
			tickThread.start();
		}
	}
	/**
	 * Uses the online SpeakTask when a network was available at start and web speech is enabled,
	 * otherwise the local TextToSpeech. kbd is true for calls from user taps, and only then does
	 * an unavailable engine produce an error toast.
	 */
	private	void	speak(String sWord, boolean kbd) {
		if (sWord == null || sWord.length() == 0)	return;
		try {
	    	if (adsEnabled && webSpeakEnabled) {
				SpeakTask speak = new SpeakTask(this, 4, sWord, kbd, null);
			    speak.execute();
	        } else {
		        if (AppState.getInstance().ttsReady && tts != null)
			        tts.speak(sWord, TextToSpeech.QUEUE_FLUSH, null);
		        else if (kbd)	Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
	        }
		} catch (Exception e) {}
    }
}
