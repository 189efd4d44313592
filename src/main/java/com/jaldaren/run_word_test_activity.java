/*
 * Runs one spelling round for a single word. The word from the launching intent is split into a
 * shown prefix and a mask of blanks. A drawing view, run on its own thread, reports matched
 * letters, misses and the end of the round through a listener, and the activity updates the answer
 * line, the counters and the score. Points go to the shared WordBook instance, while round totals,
 * TTS readiness and the wrong-word list live in the AppState singleton. Option toggles are read
 * from preferences and written back whenever one changes.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;
import com.valrivel.run_draw_word;

import java.util.HashMap;
import java.util.Locale;

public class run_word_test_activity extends Activity implements TextToSpeech.OnInitListener
{
	private com.google.android.gms.ads.AdView adView = null;
	/**
	 * Base quiz text size from the font_size preference; onStart draws the quiz and answer labels
	 * two units larger.
	 */
	private float fontSize = 3.0f;

	private Chronometer timer = null;

	/**
	 * answerText is the revealed part of the answer line and hintMask the rest still to fill, so
	 * the label always shows answerText + hintMask; itemName keeps its tags and is stripped
	 * wherever it is shown or spoken.
	 */
	private String itemName = null, itemInfo = "n.Explain", answerText = "", hintMask = "";
	private HashMap<String, String> itemObject = null;

	/**
	 * wordLength counts only the letters that become blanks; correctCount counts matched letters
	 * and acrossCount counts misses reported through queryHint.
	 */
	private int wordLength = 0, correctCount = 0, acrossCount = 0;
	/**
	 * Set when the player asks for the full answer; it makes the round fail and suppresses the
	 * speed award.
	 */
	private boolean answerRevealed = false;
	private run_draw_word drawView = null;

	private SoundPool soundPool = null;
	private int okSoundId = 0, errSoundId = 0;
	/**
	 * Playback gain for both effects, set in onStart as current music volume over its maximum.
	 */
	private float volume = 1;

	/**
	 * lastItem is true when this word is the final one of the test, which switches the end of the
	 * round to the summary dialog.
	 */
	private boolean soundEffectOn = true, monsterOn = true, stickyMode = false, lastItem = false;
	private int itemTotalCount = 0;

	// UI Setting
	private boolean wrongReset = true;
	/**
	 * Minimum block count passed to the drawing view; the option dialog limits it to 5 through 12.
	 */
	private int  minimumBlocks = 7;
	private boolean readVocab = true, coverMode = true;

	private TextToSpeech tts = null;
	/**
	 * online is sampled once in onCreate and decides between the web speech task and local TTS,
	 * and whether an ad view is built.
	 */
	private boolean online = false, useWebSpeak = true;

	private AlertDialog incorrectDialog = null;
	private ActionPopupMenu optionMenu = null;

	/**
	 * Updates the field and persists the value, but the running drawing view keeps the count it
	 * was given in onCreate.
	 */
	private void saveMinimumBlocks(int val) {
		minimumBlocks = val;
		SharedPreferences prefs = AppUtils.getPrefs(this);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("game_minimum_blocks", val);
		e.apply();
	}

	private void onOptionSelected(ActionPopupMenu menu, int id) {
		handleMenuOption(id);
	}

	/**
	 * Saves the round before ending the test so the recorded wrong words are kept, then closes the
	 * activity.
	 */
	private void onQuitClicked(DialogInterface dialog, int which) {
		dialog.cancel();
		AppState.getInstance().saveRound();
		AppState.getInstance().endTest();
		finish();
	}

	/**
	 * With no wrong words the test simply ends; otherwise the wrong-word summary must be dismissed
	 * through its Quit button, and the guard keeps repeated back presses from stacking dialogs.
	 */
	private void onBackClicked(View v) {
		this.setResult(Activity.RESULT_CANCELED, null);
		if (AppState.getInstance().isWrongListEmpty()) {
			AppState.getInstance().endTest();
			finish();
		} else {
			if (incorrectDialog != null && incorrectDialog.isShowing()) {
				return;
			}
			String description = getString(R.string.incorrect_sum) + ":\n" + AppState.getInstance().getWrongSummary(true);
			incorrectDialog = new AlertDialog.Builder(this).setMessage(description).setNeutralButton(R.string.quit, (dialog, which) -> onQuitClicked(dialog, which)).create();
			incorrectDialog.show();
		}
	}

	/**
	 * Reveals the stripped word on the answer line and clears the drawing view's blocks;
	 * answerRevealed later forces a failed pass and the "unanswered" toast in onPause.
	 */
	private void onAnswerRevealClicked(View v) {
		TextView answerView = findViewById(R.id.tvAnswer);
		if (answerView != null) answerView.setText(AppUtils.stripTags(this.itemName));
		this.answerRevealed = true;
		if (drawView != null) drawView.clearBlocks();
	}

	private void onQuizToggleClicked(View v) {
		TextView quizView = findViewById(R.id.tvQuiz);
		if (quizView != null) {
			quizView.setVisibility(quizView.isShown() ? TextView.INVISIBLE : TextView.VISIBLE);
		}
	}

	private void onSpeechClicked(View v) {
		speakQuiz();
	}

	/**
	 * Rearranges the title and quiz bars for the given orientation, then rebuilds the ad view. In
	 * landscape the quiz frame takes half the screen width, for example 540 px on a 1080 px
	 * display; LayoutParams(-1, -1) means match parent in both directions.
	 */
	private void applyOrientation(int orientation) {
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(-1, -1);
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout fl = findViewById(R.id.title_bar_ctrl_hv);
			fl.setOrientation(LinearLayout.HORIZONTAL);
			View hh = findViewById(R.id.horizontal_hide);
			hh.setVisibility(View.GONE);
			fl = findViewById(R.id.quiz_answer_bar_ctrl_hv);
			fl.setOrientation(LinearLayout.HORIZONTAL);
			fl = findViewById(R.id.tqab_top_frame);
			hh = findViewById(R.id.tqab_answer_frame);
			hh.setVisibility(View.VISIBLE);
			int wd = getResources().getDisplayMetrics().widthPixels;
			frameParams = new LinearLayout.LayoutParams(wd/2, -1);
			fl.setLayoutParams(frameParams);

			if (Build.VERSION.SDK_INT >= 11) {
				TextView tvQuiz = findViewById(R.id.tvQuiz);
				// Caps the quiz text at two lines so the side-by-side layout keeps its height.
				tvQuiz.setMaxLines(2);
				// once laid out, fall back to a vertical layout if the quiz text wraps
				View.OnLayoutChangeListener lineCountListener = new View.OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						try {
							TextView tv = (TextView) v;
							if (Build.VERSION.SDK_INT >= 11) {
								// The listener removes itself on its first layout pass, so the
								// line-count check runs once per landscape switch.
								tv.removeOnLayoutChangeListener(this);
							}
							// More than one line means the quiz does not fit in half the width, so
							// the bar returns to a vertical stack at full width.
							if (tv.getLineCount() > 1) {
								LinearLayout fl = findViewById(R.id.quiz_answer_bar_ctrl_hv);
								fl.setOrientation(LinearLayout.VERTICAL);
								fl = findViewById(R.id.tqab_top_frame);
								fl.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
							}
						} catch (Exception ex) { }
					}
				};
				tvQuiz.addOnLayoutChangeListener(lineCountListener);
			}
		}
		else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout fl = findViewById(R.id.title_bar_ctrl_hv);
			fl.setOrientation(LinearLayout.VERTICAL);
			View hh = findViewById(R.id.horizontal_hide);
			hh.setVisibility(View.VISIBLE);
			fl = findViewById(R.id.quiz_answer_bar_ctrl_hv);
			fl.setOrientation(LinearLayout.VERTICAL);
			fl = findViewById(R.id.tqab_top_frame);
			fl.setLayoutParams(frameParams);
			hh = findViewById(R.id.tqab_answer_frame);
			hh.setVisibility(View.VISIBLE);
		}
		// Any existing ad view is detached and destroyed before a new one is made, so rotating
		// never leaves two banners; a new one is made only when the container is visible and the
		// device was online at creation.
		try {
			LinearLayout lo = findViewById(R.id.linearLayoutAdmob);
			if (this.adView != null) {
				if (lo != null) lo.removeView(adView);
				this.adView.removeAllViews();
				this.adView.destroy();
				this.adView = null;
			}
			if (lo != null && lo.getVisibility() == View.VISIBLE && online) {
				this.adView = new com.google.android.gms.ads.AdView(this);
			}
			if (this.adView != null) {
				this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				this.adView.setAdSize(AdSize.SMART_BANNER);
				lo.addView(this.adView);
				this.adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
			}
		} catch (Exception ex2) { }
	}

	/**
	 * Commas, periods, tildes, ellipses and hyphens become spaces before speaking; the web speech
	 * task is preferred when online and enabled, and local TTS is used only after onInit marked it
	 * ready.
	 */
	private void speakQuiz() {
		String text = AppUtils.stripTags(itemName);
		text = (text != null) ? text.replaceAll("[,.~…-]", " ") : text;
		if (online && this.useWebSpeak) {
			new SpeakTask(this, 4, text, false, null).execute();
		}
		else if (AppState.getInstance().ttsReady && this.tts != null) {
			this.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Toggles the setting behind menu id 0 through 4, shows its new state, persists it, and pushes
	 * it into the drawing view where relevant; id 5 opens the block-count dialog. Returns false
	 * for any other id.
	 */
	private boolean handleMenuOption(int id) {
		boolean rv = true;
		int optOff = R.string.off, optOn = R.string.on;
		switch (id) {
			case 0:
				this.monsterOn = !this.monsterOn;
				Toast.makeText(getApplication(), !this.monsterOn ? optOff : optOn, Toast.LENGTH_SHORT).show();
				if (drawView != null) drawView.setMonster(this.monsterOn);
				SharedPreferences prefs = AppUtils.getPrefs(this);
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("game_monster_effect", this.monsterOn);
				e.apply();
				break;
			case 1:
				this.stickyMode = !this.stickyMode;
				Toast.makeText(getApplication(), !this.stickyMode ? optOff : optOn, Toast.LENGTH_SHORT).show();
				if (drawView != null) drawView.setStopMove(this.stickyMode);
				prefs = AppUtils.getPrefs(this);
				e = prefs.edit();
				e.putBoolean("game_sticky_mode", this.stickyMode);
				e.apply();
				break;
			case 2:
				this.soundEffectOn = !this.soundEffectOn;
				Toast.makeText(getApplication(), !this.soundEffectOn ? optOff : optOn, Toast.LENGTH_SHORT).show();
				prefs = AppUtils.getPrefs(this);
				e = prefs.edit();
				e.putBoolean("game_sound_effect", this.soundEffectOn);
				e.apply();
				break;
			case 3:
				this.readVocab = !this.readVocab;
				Toast.makeText(getApplication(), !this.readVocab ? optOff : optOn, Toast.LENGTH_SHORT).show();
				prefs = AppUtils.getPrefs(this);
				e = prefs.edit();
				e.putBoolean("game_read_vocab", this.readVocab);
				e.apply();
				break;
			case 4:
				this.coverMode = !this.coverMode;
				Toast.makeText(getApplication(), !this.coverMode ? optOff : optOn, Toast.LENGTH_SHORT).show();
				prefs = AppUtils.getPrefs(this);
				e = prefs.edit();
				e.putBoolean("game_cover_mode", this.coverMode);
				e.apply();
				// Cover mode shows the quiz text and hides the switch icon; without it the quiz
				// stays hidden until the icon is tapped or the round ends.
				findViewById(R.id.tvQuiz).setVisibility(this.coverMode ? TextView.VISIBLE : TextView.INVISIBLE);
				findViewById(R.id.ivSwitchTag).setVisibility(this.coverMode ? TextView.GONE : TextView.VISIBLE);
				break;
			case 5:
				AppUtils.showRangeDialog(this, 5, 12, this.minimumBlocks, "blocks", (v) -> { saveMinimumBlocks(v); });
				break;
			default:
				rv = false;
				break;
		}
		return rv;
	}

	/**
	 * Builds a fresh menu on each open unless one is already showing; items are added in display
	 * order, which puts id 4 first.
	 */
	private boolean showOptionMenu(View v) {
		if (optionMenu != null && optionMenu.isShowing()) return true;
		optionMenu = new ActionPopupMenu(this, 1);
		optionMenu.setOnItemClickListener((menu, id) -> onOptionSelected(menu, id));
		optionMenu.addItem(0,4,0,getString(R.string.game_showinfo_switch));
		optionMenu.addItem(0,0,0,getString(R.string.game_monster_switch));
		optionMenu.addItem(0,1,0,getString(R.string.game_sticky_switch));
		optionMenu.addItem(0,2,0,getString(R.string.game_sound_switch));
		optionMenu.addItem(0,3,0,getString(R.string.game_engvoice_switch));
		optionMenu.addItem(0,5,0,getString(R.string.game_minimum_blocks));
		optionMenu.showAt(v);
		optionMenu.setAnimationStyle(4);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int ori = newConfig.orientation;
		// Other orientation values are ignored, leaving the current layout as it is.
		if (Configuration.ORIENTATION_LANDSCAPE == ori || Configuration.ORIENTATION_PORTRAIT == ori) {
			applyOrientation(ori);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//徹底地消除標題
		setContentView(R.layout.run_word_test);

		WordBook.getInstance().init(this, null);
		this.itemInfo = getIntent().getStringExtra("ItemInfo");
		String wordTest = this.itemName = getIntent().getStringExtra("ItemName");
		wordTest = AppUtils.stripTags(wordTest);
		this.itemObject = (HashMap<String, String>) getIntent().getSerializableExtra("HashObject");

		// Without preferences the field defaults above stay in effect.
		SharedPreferences prefs = AppUtils.getPrefs(this);
		if (prefs != null) {
			this.fontSize = prefs.getInt("font_size", AppUtils.textSize);
			this.monsterOn = prefs.getBoolean("game_monster_effect", true);
			this.stickyMode = prefs.getBoolean("game_sticky_mode", false);
			this.minimumBlocks = prefs.getInt("game_minimum_blocks", 7);
			this.readVocab = prefs.getBoolean("game_read_vocab", true);
			this.coverMode = prefs.getBoolean("game_cover_mode", true);
			this.useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
		}
		this.online = AppUtils.isNetworkAvailable(this);
		tts = new TextToSpeech(getApplicationContext(),this);
		// For words longer than 7 characters the first character is given away: "ice cream"
		// becomes prefix "i" and puzzle "ce cream".
		if(wordTest.length() > 7) {
			this.answerText = wordTest.substring(0, 1);
			wordTest = wordTest.substring(1);
		}
		// Letters become "_" blanks and are counted; commas and inner spaces are copied into the
		// mask. Continuing the example, "ce cream" gives mask "__ _____" and wordLength 7. A space
		// at index 0 is appended to the prefix instead.
		for(int i=0; i<wordTest.length(); i++) {
			char c = wordTest.charAt(i);
			if (c == ' ') {
				if (i == 0) this.answerText = this.answerText + ' ';
				else this.hintMask = this.hintMask + ' ';
				continue;
			}
			if (wordTest.charAt(i) == ',') {
				this.hintMask = this.hintMask + ',';
				continue;
			}
			this.hintMask += "_";
			this.wordLength += 1;
		}
		ImageView button = findViewById(R.id.ivBack2Main);
		button.setOnClickListener((v) -> onBackClicked(v));
		TextView titleBar = findViewById(R.id.tvTestTitle);
		titleBar.setText(getIntent().getStringExtra("TestKind"));
		button = findViewById(R.id.ivMenu);
		if (button != null) {
			button.setOnClickListener(v -> showOptionMenu(v));
		}
		TextView tv = findViewById(R.id.tvQuizCount);
		if (tv != null) {
			// The counter shows asked/total, for example 10/10; reaching the total marks this as
			// the last item. If the counter view is absent, lastItem stays false.
			itemTotalCount = getIntent().getIntExtra("ItemTotalCount", 1);
			if (itemTotalCount != 0) {
				int total = AppState.getInstance().getAskedCount();
				String text = total + "/" + itemTotalCount;
				tv.setVisibility(TextView.VISIBLE);
				tv.setText(text);
				lastItem = (total == itemTotalCount);
			} else {
				tv.setVisibility(TextView.GONE);
				findViewById(R.id.ivQuizCount).setVisibility(View.INVISIBLE);
			}
		}
		if(soundPool == null)
		{
			// Both effects are loaded once into a pool of up to 10 streams on the music stream.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			okSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
			errSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
		}

		findViewById(R.id.ivHint).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
		// Ads are hidden for option-one users or when offline; when they are shown, the drawing
		// view is told to reduce its bottom height.
		boolean isSubscribedUser = AppUtils.isOptionOne(this) || !this.online;
		findViewById(R.id.linearLayoutAdmob).setVisibility(isSubscribedUser ? View.GONE : View.VISIBLE);

		ImageView iv = findViewById(R.id.ivCrow);
		iv.setOnClickListener((v) -> onAnswerRevealClicked(v));

		iv = findViewById(R.id.ivSwitchTag);
		if (iv != null) iv.setOnClickListener((v) -> onQuizToggleClicked(v));

		iv = findViewById(R.id.ivSpeech);
		iv.setOnClickListener((v) -> onSpeechClicked(v));

		drawView = findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(0);
		drawView.setStopMove(this.stickyMode);
		drawView.setMonster(this.monsterOn);
		drawView.setMinimumBlocks(minimumBlocks);
		drawView.setReduceBottomHeight(!isSubscribedUser);
		drawView.setWord(wordTest);
		// The listener reacts to three events from the drawing view: a matched letter, a miss, and
		// the end of the round.
		drawView.setBroadcaseListener(new run_draw_word.WordListener()
		{
			@Override
			public void onLetterMatched(char paramChar)
			{
				// Each matched letter plays the OK sound with a 30 ms vibration when effects are
				// on.
				if(soundEffectOn)
				{
					soundPool.play(okSoundId,volume,volume,1,0,1.0F);
					Vibrator vi  =(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vi.vibrate(30);
				}
				TextView tvAn =  findViewById(R.id.tvAnswer);
				// Each match appends the letter and drops the leading mask slot; a following space
				// or comma is moved across at once. With "i" and "__ _____", matching c then e
				// gives "ice " and "_____". When the mask has at most one slot left, it is cleared
				// and only the answer is shown.
				answerText = answerText.concat(String.valueOf(paramChar));
				if (hintMask.length() <= 1) {
					hintMask = "";
					tvAn.setText(answerText);
				} else {
					hintMask = hintMask.substring(1);
					if (hintMask.length() > 0 && hintMask.charAt(0) == ' ') {
						answerText = answerText.concat(" ");
						hintMask = hintMask.substring(1);
					}
					else if (hintMask.length() > 0 && hintMask.charAt(0) == ',') {
						answerText = answerText.concat(",");
						hintMask = hintMask.substring(1);
					}
					tvAn.setText(answerText + hintMask);
				}
				correctCount++;
				TextView tvEx =  findViewById(R.id.tvCorrect);
				tvEx.setText(String.valueOf(correctCount));
				// Each matched letter adds one score unit.
				WordBook.getInstance().addScoreUnits(1);
				tvEx =  findViewById(R.id.tvScore);
				tvEx.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
			}

			@Override
			public void onPause(int paramInt)
			{
				// The round passes only if the answer was not revealed and there were at most 2
				// misses; 3 or more misses, or a reveal, gives -1.
				int pass = 1;
				if(answerRevealed || acrossCount > 2)
					pass = -1;
				WordBook.getInstance().applyScore(itemObject, pass, wrongReset);
				AppState state = AppState.getInstance();
				if (pass > 0) {
					state.passCount++;
				} else {
					state.failCount++;
				}

				// Speed award per matched letter: under 500 ms each gives 5, from 1000 ms each
				// gives 0, anything between gives 2. With 6 letters, 2.5 s earns 5 and 4 s earns
				// 2. A null timer, as after the fifth miss, skips the award and the toast.
				int speedAward = 0;
				if(timer != null) {
					long elapsedMillis = SystemClock.elapsedRealtime() - timer.getBase();
					timer.stop();
					timer = null;
					String hint = "";
					if(answerRevealed) {
						hint = getString(R.string.test_unanswer) + "\n" + getString(R.string.test_incor_right) + AppUtils.stripTags(itemName);
					} else {
						hint = getString(R.string.test_correct);
						if(elapsedMillis < correctCount*500) {
							speedAward = 5;
						} else if(elapsedMillis >= correctCount*1000) {
							speedAward = 0;
						} else {
							speedAward = 2;
						}
						if(speedAward != 0) {
							WordBook.getInstance().addScoreUnits(speedAward);
							hint += "\n" + getString(R.string.speedMatch) + speedAward;
						}
					}
					Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_SHORT).show();
				}
				// paramInt is 1 only when called from the too-many-misses dialog, which has
				// already spoken the word and shown the quiz.
				if (paramInt != 1) {
					if (readVocab) {
						speakQuiz();
					}
					if (!coverMode) {
						TextView tv = findViewById(R.id.tvQuiz);
						if (tv != null) {
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
				// Round bonus is letters matched minus misses plus the speed award; for example 6
				// − 2 + 2 adds 6.
				AppState.getInstance().bonusScore += correctCount - acrossCount + speedAward;
				TextView tvEx = (TextView) findViewById(R.id.tvScore);
				tvEx.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

				final int itemScore = pass;
				if(lastItem)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(run_word_test_activity.this);
					builder.setIcon(R.drawable.quiz_item1);
					builder.setTitle(R.string.test_finish);
					builder.setCancelable(false);
					// Final score is passes minus fails plus the accumulated bonus, shown together
					// with any wrong words.
					int score = AppState.getInstance().passCount - AppState.getInstance().failCount + AppState.getInstance().bonusScore;
					String description = getString(R.string.match_head) + String.valueOf(itemTotalCount) + getString(R.string.test_title3) +
							String.valueOf(AppState.getInstance().passCount) + getString(R.string.test_title4) +
							String.valueOf(AppState.getInstance().failCount) + getString(R.string.test_title7) +
							AppState.getInstance().bonusScore + "\n" + getString(R.string.test_score) + ":" + score;
					if (!AppState.getInstance().isWrongListEmpty()) {
						description += "\n\n" + getString(R.string.incorrect_sum) + ":\n" + AppState.getInstance().getWrongSummary(true);
					}
					builder.setMessage(description);
					builder.setNeutralButton(R.string.ok, (dialog, which) -> {
						dialog.cancel();
						Intent i = new Intent();
						i.putExtra("itemscore", itemScore);
						setResult(Activity.RESULT_OK, i);
						finish();
					});
					builder.show();
				}
				else
				{
					// paramInt also serves as the delay in milliseconds before the activity
					// finishes with its item score.
					Handler handler = new Handler();
					handler.postDelayed(() -> {
						Intent i = new Intent();
						i.putExtra("itemscore", itemScore);
						setResult(Activity.RESULT_OK, i);
						finish();
					}, paramInt);
				}
			}

			@Override
			public void queryHint(boolean[] rv)
			{
				// Each miss increments the counter, costs one score unit and plays the error sound
				// with an 80 ms vibration.
				acrossCount++;
				TextView label = (TextView)findViewById(R.id.tvAcross);
				label.setText(String.valueOf(acrossCount));
				WordBook.getInstance().addScoreUnits(-1);
				label = (TextView)findViewById(R.id.tvScore);
				label.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
				if(soundEffectOn)
				{
					soundPool.play(errSoundId,volume,volume,1,0,1.0F);
					Vibrator vi  =(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vi.vibrate(80);
				}
				// The fifth miss ends the round: rv[0] tells the drawing view that the hint is
				// refused, drawing and timing stop, and the word is added to the wrong list.
				// Dismissing the dialog runs onPause(1), which records a fail with no speed award.
				if(acrossCount > 4)
				{
					rv[0] = true; /*完全不讓使用提示*/
					drawView.stop();
					if(timer != null) timer.stop();
					timer = null;
					if(readVocab) speakQuiz();
					if(!coverMode) {
						TextView tv = (TextView) findViewById(R.id.tvQuiz);
						if (tv != null) tv.setVisibility(View.VISIBLE);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(run_word_test_activity.this);
					builder.setIcon(R.drawable.sm5);
					builder.setTitle(R.string.test_lot_wrong2);
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.test_incor_right)+AppUtils.stripTags(itemName));
					AppState.getInstance().addWrongWord(itemObject);
					builder.setNeutralButton(R.string.ok, (dialog, which) -> {
						dialog.cancel();
						onPause(1);
					});
					builder.show();
				}
			}
		});
		// The drawing view is a Runnable whose loop runs on its own thread; onDestroy stops it
		// through drawView.stop().
		Thread thread = new Thread(drawView);
		thread.start();
		timer = (Chronometer)findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		// The chronometer base is the start of the round, and onPause measures elapsed time from
		// it.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	public void onDestroy()
	{
		// Stops the drawing thread and releases the sound pool, TTS engine and ad view before the
		// activity goes away.
		if(drawView != null) {
			drawView.stop();
			drawView = null;
		}
		if(soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if(tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (this.adView != null) {
			LinearLayout lo = findViewById(R.id.linearLayoutAdmob);
			if (lo != null) lo.removeView(this.adView);
			this.adView.removeAllViews();
			this.adView.destroy();
			this.adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		boolean isOnline = false;
		// ttsReady becomes true only when the engine started and accepted Korean; any failure
		// leaves speech on the web path or silent.
		if(status == TextToSpeech.SUCCESS) {
			if(tts != null) {
				try {
					int result = tts.setLanguage(Locale.KOREAN);
					if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) isOnline = false;
					else isOnline = true;
				} catch(Exception e) {
					isOnline = false;
				}
			}
		}
		AppState.getInstance().ttsReady = isOnline;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same handler as the on-screen back button, so the wrong-word
		// dialog is not skipped, and the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View v = findViewById(R.id.ivBack2Main);
			if (v != null) {
				if (Build.VERSION.SDK_INT >= 15) {
					v.callOnClick();
				} else {
					v.performClick();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same option menu as the menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View v = findViewById(R.id.ivMenu);
			if (v != null) {
				if (Build.VERSION.SDK_INT >= 15) {
					v.callOnClick();
				} else {
					v.performClick();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		// The ad view, when present, is paused and resumed with the activity.
		if (this.adView != null) this.adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.adView != null) this.adView.resume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		SharedPreferences prefs = AppUtils.getPrefs(this);
		if(prefs != null) {
			// Sound and wrong-reset settings are re-read on every start, so changes made elsewhere
			// take effect on return.
			soundEffectOn = prefs.getBoolean("game_sound_effect", true);
			wrongReset = prefs.getBoolean("m_bWrongReset", true);
		}

		TextView tvQuiz = findViewById(R.id.tvQuiz);
		tvQuiz.setText(this.itemInfo);
		tvQuiz.setTextSize(fontSize + 2.0f);
		tvQuiz.setVisibility(this.coverMode ? TextView.VISIBLE : TextView.INVISIBLE);
		tvQuiz.setMovementMethod(new ScrollingMovementMethod());
		// Applying the current orientation here also builds the ad view, since onCreate does not.
		int ori = getResources().getConfiguration().orientation;
		applyOrientation(ori);

		AudioManager mgrAudio = (AudioManager)getSystemService(AUDIO_SERVICE);
		float actVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume is a 0–1 ratio, for example 6 of 15 gives 0.4.
		volume = actVolume / maxVolume;
		TextView tvScore = (TextView)findViewById(R.id.tvScore);
		tvScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

		TextView tv = (TextView)findViewById(R.id.tvQuizCount);
		View icon = findViewById(R.id.ivSwitchTag);
		icon.setVisibility(this.coverMode ? View.GONE : View.VISIBLE);
		// Without cover mode the word is spoken 1.5 s after start, since the quiz text is hidden.
		if (!this.coverMode) {
			Handler handler = new Handler();
			handler.postDelayed(() -> speakQuiz(), 1500);
		}

		TextView label = findViewById(R.id.tvAnswer);
		label.setText(answerText + hintMask);
		label.setTextSize(fontSize + 2.0f);

		icon = findViewById(R.id.ivWordLength);
		icon.setVisibility(View.VISIBLE);
		label = findViewById(R.id.tvWordLength);
		label.setVisibility(View.VISIBLE);
		label.setText(String.valueOf(wordLength));

		label = findViewById(R.id.tvCorrect);
		label.setText(String.valueOf(correctCount));
		label = findViewById(R.id.tvAcross);
		label.setText(String.valueOf(acrossCount));
		AppUtils.applyTypeface(this, false, tv, timer, tvScore, findViewById(R.id.tvCorrect), findViewById(R.id.tvAcross), tvQuiz, findViewById(R.id.tvWordLength));
	}
}
