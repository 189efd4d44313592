/*
 * Runs a turn-based game in which the user and the computer take turns placing word-book words on
 * a square letter board, with scoring, optional speech and a banner ad. The user builds a word on
 * the compete_draw_word view and confirms it with the 'sure' button. submitWord checks the word
 * against the used list and the word book, then scores it. When the board hands over the turn,
 * submitWord picks the computer's reply at once; the reply is played two seconds later and the
 * turn returns three seconds after that. The used-word list, the AppState and WordBook singletons
 * and the board view are the shared state these steps read and update. onCreate must complete its
 * non-empty branch first, because usedWords, the click listeners and the board's BroadcastListener
 * (which shows the 'sure' button and ends the game) are created only there.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;
import com.dorrorio.WebDictStorage;
import com.dorrorio.to_web_activity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class compete_activity extends Activity implements TextToSpeech.OnInitListener
{
	/**
	 * Words placed this game by either side, in play order. indexOfUsedWord also treats any prefix
	 * of one of them as used. The list is created only at the end of onCreate's non-empty branch.
	 */
	private List<String> usedWords = null;
	private Chronometer timer = null;
	private compete_draw_word drawView = null;
	private boolean readVocab = true;
	/**
	 * Board side length in tiles: 4, 5 or 6 from the menu, persisted under
	 * "game_word_compete_size".
	 */
	private int wordCount = 5; // game size option
	/**
	 * Row index picked from the game_time_level array, also used directly in pickComputerWord's
	 * formulas. 0 makes the computer keep the lowest evaluateWord result; any other value keeps
	 * the highest.
	 */
	private int computerDegree = 1;
	private TextToSpeech tts = null;
	/**
	 * Sampled once in onCreate. speakWord uses web speech only when both this and useWebSpeak are
	 * set.
	 */
	private boolean isOnline = false;

	private boolean useWebSpeak = true;
	private AdView adView = null;
	private AlertDialog resultDialog;
	private boolean computerTurnPending = false;
	/**
	 * Whether computerWord was a perfect fit; passed to placeComputerWord, then cleared together
	 * with computerWord.
	 */
	private boolean computerWordIsNew = false;
	/**
	 * The computer's reply chosen in submitWord and held until the delayed turn plays it; null
	 * means the computer passes.
	 */
	private Map<String, String> computerWord = null;
	private ActionPopupMenu popupMenu = null;

	/** click 'quiz' count view. */
	private void showUsedCount(final View view)
	{
		final TextView tvQuizCount = (TextView) view;
		// Restores the used-word count here, because the hint menu overwrites this view with the
		// suggested word.
		tvQuizCount.setText(String.valueOf(usedWords.size()));
	}

	/** Computer turn after 2 seconds delay. */
	private void resumeComputerTurn()
	{
		computerTurnPending = true;
		// A null reply means pickComputerWord found nothing placeable, so the computer passes and
		// switchTurn(true) hands the board back without a placement.
		if (null != computerWord) {
			playComputerWord();
		} else if (null != drawView) {
			showToast(("PASS! your turn"), 250, Gravity.TOP);
			drawView.switchTurn(true);
			updateScoreViews();
		}
	}

	/** click 'sure' button. */
	private void submitWord(final View v)
	{
		final String word = drawView.getText();
		// Words shorter than two characters are rejected without changing any score.
		if (word.length() < 2) {
			showToastResource(R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}

		// A match is either the same word or a longer used word it prefixes; the two cases get
		// different warnings. Nothing is scored.
		int index = indexOfUsedWord(word);
		if (index >= 0) { // already used
			final String usedWord = usedWords.get(index);
			String warning;
			if (usedWord.equals(word)) {
				warning = String.format(getString(R.string.already_used_word), usedWord);
			} else {
				warning = String.format(getString(R.string.already_used_long_word), usedWord);
			}
			showToast(warning, 250, Gravity.TOP);

		} else {
			String krword;
			Map<String, String> findWord = null; // find in library
			// Linear scan comparing the tag-stripped "Kr" field with the board text; the first
			// exact match wins. If the word list is null, the method returns without scoring or
			// refreshing the views.
			List<Map<String, String>> extendlist = WordBook.getInstance().getWordList();
			if (null == extendlist) {
				return;
			}
			Iterator<Map<String, String>> it = extendlist.iterator();
			while (it.hasNext()) {
				Map<String, String> oneWord = it.next();
				krword = AppUtils.stripTags(oneWord.get("Kr"));
				if (krword != null && krword.equals(word)) {
					findWord = oneWord;
					break;
				}
			}

			if (null != findWord) {
				// Stays hidden until the board calls setNextButtonVisible(true) through the
				// listener set up in onCreate.
				v.setVisibility(View.INVISIBLE); // hide the 'sure' button
				if (readVocab)
					speakWord(word);

				addUsedWord(word, findWord);

				// A found word adds one point on the board and one score for that entry in the
				// word book.
				AppState.getInstance().correctCount++;
				drawView.changeScore(1);
				WordBook.getInstance().applyScore(findWord, 1, false);
				drawView.setTurn(LetterTile.Owner.eUser);
				// A computer turn is scheduled only when switchTurn(false) returns true.
				if (drawView.switchTurn(false)) {
					computerTurnPending = false;
					final Handler h = new Handler();
					// The reply is picked right after posting. resumeComputerTurn runs two seconds
					// later on this same thread, so it finds computerWord already set.
					h.postDelayed(()-> resumeComputerTurn(), 2000);

					boolean[] retFirst = {false};
					computerWord = pickComputerWord(true, retFirst);
					computerWordIsNew = retFirst[0];
					if (computerTurnPending) {
						if (null != computerWord) {
							playComputerWord();
						} else {
							showToast(("PASS! your turn"), 250, Gravity.TOP);
							drawView.switchTurn(true);
						}
					}
				}

			} else {
				// An unknown word costs one board point and one word-book score unit, but it is
				// not added to the used list, so it can be tried again.
				AppState.getInstance().wrongCount++;
				drawView.changeScore(-1);
				WordBook.getInstance().addScoreUnits(-1);
				showToastResource(R.string.dictionary_unfound_word, 250, Gravity.TOP);
			}
			// Runs for both found and unfound words.
			updateScoreViews();
		}
	}

	/**
	 * Ends the computer's turn three seconds after its word is placed: the owner is set to the
	 * computer before switchTurn(true). Any exception is discarded so this delayed callback cannot
	 * crash the activity.
	 */
	private void finishComputerTurn()
	{
		try {
			if (null != drawView) {
				drawView.setTurn(LetterTile.Owner.eComputer);
				drawView.switchTurn(true);
				updateScoreViews();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Places and records the reply, then clears both reply fields so the same word cannot be
	 * played twice. finishComputerTurn follows after three seconds.
	 */
	private void playComputerWord()
	{
		if (null != drawView && null != computerWord) {
			String krword = AppUtils.stripTags(computerWord.get("Kr"));
			if (readVocab)
				speakWord(krword);

			drawView.placeComputerWord(krword, computerWordIsNew);
			addUsedWord(krword, computerWord);

			// finish the computer turn after 3 seconds.
			final Handler h = new Handler();
			h.postDelayed(()-> finishComputerTurn(), 3000);
			computerWordIsNew = false;
			computerWord = null;
		}
	}

	/**
	 * Picks a placeable, unused word of at least two characters in two passes: first random draws
	 * from the AppState pool, then, only if that pass finds nothing, random draws from the full
	 * word book. A perfect fit ends either pass at once and sets retFirst[0]. Otherwise the
	 * candidate kept depends on computerDegree. nextTurn is passed straight to the board's fit
	 * tests; the hint menu calls this with false and a null retFirst. Returns null when nothing
	 * fits.
	 */
	private Map<String, String> pickComputerWord(boolean nextTurn, boolean[] retFirst)
	{
		int maxSize = AppState.getInstance().getWordCount();
		double rnumber = Math.random();
		int chances;
		// The number of placeable candidates to weigh before stopping. With maxSize 50 and rnumber
		// 0.5, degree 0 gives (50/10)*0.5 = 2 and other degrees give 25. A result of 0 still
		// weighs one candidate, because chances drops to -1 after it.
		if (0 == computerDegree)
			chances = (int) ((maxSize / 10) * rnumber);
		else
			chances = (int) (maxSize * rnumber);
		SecureRandom rndAry = new SecureRandom();
		int bestSize = -1;
		int chooseIndex = -1;
		Map<String, String> vocab = null;

		// Draws with repetition, maxSize times, so some pool words can be drawn twice and others
		// never.
		for (int i = 0; i < maxSize; ++i) {
			chooseIndex = rndAry.nextInt(maxSize);
			Map<String, String> onevocab = AppState.getInstance().getWord(chooseIndex);
			final String krword = AppUtils.stripTags(onevocab.get("Kr"));

			// The same used-word and prefix rule that applies to the user.
			if (krword.length() < 2 || -1 != indexOfUsedWord(krword))
				continue;

			if (drawView.isPerfectFit(krword, nextTurn)) {
				bestSize = krword.length();
				if (null != retFirst) {
					retFirst[0] = true;
				}
				vocab = onevocab;
				break;
			}

			// evaluateWord returns -1 when the word cannot be placed. Degree 0 keeps the smallest
			// result (weaker play); other degrees keep the largest.
			int result = drawView.evaluateWord(krword, nextTurn);
			if (-1 != result) {
				if (0 == computerDegree) {
					if (-1 == bestSize || result < bestSize) {
						bestSize = result;
						vocab = onevocab;
					}
				} else {
					if (result > bestSize) {
						bestSize = result;
						vocab = onevocab;
					}
				}

				// Only placeable candidates use up a chance.
				--chances;
				if (chances <= 0)
					break;
				// At degree 1, after each placeable candidate there is about a one-in-three chance
				// (random above 67 of 100) of stopping early.
				if (1 == computerDegree && 100.0 * Math.random() > 67) {
					break;
				}
			}
		}

		if (-1 != bestSize) {
			return vocab;
		}
		// Fallback pass over the whole word book, used only when the pool pass found no candidate.
		List<Map<String, String>> extendlist = WordBook.getInstance().getWordList();
		if (null == extendlist) {
			return null;
		}
		rndAry = new SecureRandom();
		maxSize = extendlist.size();
		for (int i = 0; i < maxSize; ++i) {
			// Until a candidate exists the search always continues. After that, it stops at the
			// top of each iteration with probability (90 - degree*22)%: 90% at degree 0, 68% at
			// degree 1, 46% at degree 2.
			if (-1 == bestSize) {
				;
			} else if (100.0 * Math.random() <= (90 - computerDegree * 22)) {
				break;
			}

			chooseIndex = rndAry.nextInt(extendlist.size());
			Map<String, String> onevocab = extendlist.get(chooseIndex);
			if (null == onevocab) {
				continue;
			}
			final String krword = AppUtils.stripTags(onevocab.get("Kr"));

			if (krword.length()<=1 || -1 != indexOfUsedWord(krword)) {
				continue;
			}
			
			if (drawView.isPerfectFit(krword, nextTurn)) {
				if (null != retFirst) {
					retFirst[0] = true;
				}
				return onevocab;
			}

			int result = drawView.evaluateWord(krword, nextTurn);
			if (-1 != result) {
				if (0 == computerDegree) {
					if (-1 == bestSize || result < bestSize) {
						bestSize = result;
						vocab = onevocab;
					}
				} else {
					if (result > bestSize) {
						bestSize = result;
						vocab = onevocab;
					}
				}
			}
		}
		// May be null; callers treat that as a pass or as "no data".
		return vocab;
	}

	private void applyOrientation(final int orientation)
	{
		// Only landscape and portrait reshape the title bar; other values leave it unchanged but
		// still rebuild the ad.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout cell = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			cell.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);

		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout cell = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			cell.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}

		// Any existing banner is removed and destroyed, then a new one is created if allowed.
		// Exceptions are ignored so an ad failure never stops the layout change.
		try {
			LinearLayout ads = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (null != adView) {
				if (null != ads) {
					ads.removeView(adView);
				}
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			// When isOptionOne is true, the ad container is hidden and no banner is made.
			// Otherwise a banner is created only if the network is available at this moment.
			if (AppUtils.isOptionOne(this)) {
				if (null != ads) {
					ads.setVisibility(View.GONE);
				}
			} else if (AppUtils.isNetworkAvailable(this)) {
				adView = new AdView(this);
			}
			if (null != adView && null != ads) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				ads.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception err) {
			// ignore
		}
	}

	/**
	 * Static, so all instances share it. Cancelling the previous toast lets a new message replace
	 * one still on screen instead of queueing behind it.
	 */
	private static Toast toast = null;

	private void showToastResource(int resourceId, int yOffset, int gravity)
	{
		if (null != toast) {
			toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, yOffset);
		toast.show();
	}

	private void showToast(String message, int yOffset, int gravity)
	{
		if (null != toast) {
			toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, yOffset);
		toast.show();
	}

	private void speakWord(final String s)
	{
		final String word = AppUtils.stripTags(s);
		// Commas, periods, tildes, ellipses and hyphens become spaces before speaking; a null word
		// passes through unchanged.
		final String filtered = (null != word) ? word.replaceAll("[,.~\u2026-]", " ") : word;

		// Web speech takes priority. On-device TTS is used only after onInit set ttsReady, and
		// QUEUE_FLUSH cuts off anything still being spoken.
		if (isOnline && useWebSpeak) {
			new SpeakTask(this, 4, filtered, false, null).execute();
		} else if (AppState.getInstance().ttsReady) {
			if (null != tts) {
				tts.speak(filtered, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	private void updateScoreViews()
	{
		// scores[0] is the user's score and scores[1] the computer's, the same order onGameOver
		// uses.
		int scores[] = { 0, 0 };
		drawView.getScores(scores);
		final TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
		tvQuizCount.setText(String.valueOf(usedWords.size()));

		final TextView tvCorrect = (TextView) findViewById(R.id.tvCorrect);
		tvCorrect.setText(String.valueOf(scores[0]));

		final TextView tvAcross = (TextView) findViewById(R.id.tvAcross);
		tvAcross.setText(String.valueOf(scores[1]));

		final TextView m_tvSumScore = (TextView) findViewById(R.id.tvScore);
		m_tvSumScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));

		ImageView imageUser = (ImageView) findViewById(R.id.ivCorrect);
		// Both face images depend only on whose turn the board reports.
		imageUser.setImageResource(drawView.isUserTurn() ? R.drawable.my_turn : R.drawable.smiling_face);
		imageUser = (ImageView) findViewById(R.id.ivAcross);
		imageUser.setImageResource(drawView.isUserTurn() ? R.drawable.sad_face : R.drawable.your_turn);
	}

	/**
	 * Shared by the popup menu and the used-words icon. Returns true for ids 1, 2, 5 and 6 to 9,
	 * and false for any other id. The editor is fetched even for cases that write nothing.
	 */
	private boolean handleMenuAction(int actionId)
	{
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);

		switch (actionId) {
		// View Used Words
		case 1:
			new AlertDialog.Builder(this)
					.setTitle(R.string.already_used)
					.setMessage(
							AppState.getInstance().getUsedWordsText(true))
					.setNeutralButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel()).show();
			return true;

		// Computer Degree
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.computer_degree);
			builder.setIcon(R.drawable.stopwatch);
			// The chosen row index becomes computerDegree in onDegreeSelected.
			builder.setItems(R.array.game_time_level, (dialog, item)-> onDegreeSelected(dialog, item));
			builder.show();
			return true;
		case 5:
			readVocab = !readVocab;
			Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off,
					Toast.LENGTH_SHORT).show();
			// Persisted so onCreate restores the setting next time.
			editor.putBoolean("game_read_vocab", readVocab);
			editor.apply();
			return true;

		// Mode Selection
		case 6:
			// Cases 6, 7 and 8 differ only in board size. Unlike "play again", they always reset
			// the word pool and restart the board immediately, without touching the timer or
			// writing history.
			wordCount = 4;
			AppState.getInstance().resetWordPool();
			AppState.getInstance().clearSession();
			usedWords.clear();
			AppState.getInstance().correctCount = 0;
			AppState.getInstance().wrongCount = 0;
			AppState.getInstance().bonusScore = 0;
			drawView.reset();
			drawView.setBoardSize(wordCount);
			updateScoreViews();
			editor.putInt("game_word_compete_size", wordCount);
			editor.apply();
			return true;
		case 7:
			wordCount = 5;
			AppState.getInstance().resetWordPool();
			AppState.getInstance().clearSession();
			usedWords.clear();
			AppState.getInstance().correctCount = 0;
			AppState.getInstance().wrongCount = 0;
			AppState.getInstance().bonusScore = 0;
			drawView.reset();
			drawView.setBoardSize(wordCount);
			updateScoreViews();
			editor.putInt("game_word_compete_size", wordCount);
			editor.apply();
			return true;
		case 8:
			wordCount = 6;
			AppState.getInstance().resetWordPool();
			AppState.getInstance().clearSession();
			usedWords.clear();
			AppState.getInstance().correctCount = 0;
			AppState.getInstance().wrongCount = 0;
			AppState.getInstance().bonusScore = 0;
			drawView.reset();
			drawView.setBoardSize(wordCount);
			updateScoreViews();
			editor.putInt("game_word_compete_size", wordCount);
			editor.apply();
			return true;
		case 9:
			String readme = getString(R.string.word_compete_info);
			new AlertDialog.Builder(this)
					.setTitle(R.string.readme)
					.setMessage(
							readme)
					.setNeutralButton(R.string.quit, (dialog, whichButton) -> dialog.cancel()).show();
			return true;
		default:
			break;
		}
		return false;
	}

	private boolean showPopupMenu(final View view)
	{
		// Prevents stacking a second popup while one is still showing.
		if (null != popupMenu && popupMenu.isShowing()) {
			return true;
		}
		popupMenu = new ActionPopupMenu(this, 1);
		popupMenu.setOnItemClickListener((menu, menuId)-> onPopupItemClick(menu, menuId));
		// group 0
		popupMenu.addItem(0, 1, 0, getString(R.string.already_used));
		String[] timelimit = getResources().getStringArray(R.array.game_time_level);
		// Indexes game_time_level with computerDegree, so the stored degree must be a valid index
		// into that array.
		popupMenu.addItem(0, 2, 0, getString(R.string.computer_degree) + ":" + timelimit[computerDegree]);
		popupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch)
				+ ":"
				+ getString(readVocab ? R.string.on : R.string.off));
		// group 1
		popupMenu.addItem(1, 6, 0, "4*4");
		popupMenu.addItem(1, 7, 0, "5*5");
		popupMenu.addItem(1, 8, 0, "6*6");
		// group 2
		popupMenu.addItem(2, 9, 0, R.string.readme);

		popupMenu.showAt(view);
		popupMenu.setAnimationStyle(4);
		return true;
	}

	private void addUsedWord(final String word, Map<String, String> word1)
	{
		// Does nothing for a word already used or one that prefixes a used word. Otherwise
		// AppState also records the word-book entry.
		if (-1 == indexOfUsedWord(word)) {
			usedWords.add(word);
			AppState.getInstance().recordWord(word1);
			final TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
			tvQuizCount.setText(String.valueOf(usedWords.size()));
		}
	}

	private int indexOfUsedWord(String word)
	{
		// Returns the index of the first used word that equals the given word or starts with it.
		// With "ABCD" used, "AB" matches index 0 but "ABCDE" does not, because longer words are
		// never blocked.
		for (int index = 0; index < usedWords.size(); ++index) {
			String used = usedWords.get(index);

			if (word.length() == used.length()) {
				if (used.equals(word)) {
					return index;
				}
			} else if (word.length() < used.length()) {
				if (used.startsWith(word)) {
					return index;
				}
			}
		}
		return -1;
	}

	private void onDegreeSelected(DialogInterface dialog, int which)
	{
		// The dialog row index is stored unchanged and persisted.
		computerDegree = which;
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(compete_activity.this);
		editor.putInt("game_computer_degree", computerDegree);
		editor.apply();
	}

	private void onPopupItemClick(final ActionPopupMenu menu, final int menuId)
	{
		handleMenuAction(menuId);
	}

	private void quitGame(final View view)
	{
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void onHintMenuSelected(final ActionMenu menu, final int menuId)
	{
		switch (menuId) {
			case 1: {
				// Computes the suggestion as if for the user's own placement (nextTurn false). The
				// word replaces the count in tvQuizCount until the next refresh or a tap on it.
				Map<String, String> hintWord = pickComputerWord(false, null);
				if (null != hintWord) {
					String s = AppUtils.stripTags(hintWord.get("Kr"));
					showToast(String.format(getString(R.string.hint_word_message), s), 250, Gravity.TOP);
					final TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
					tvQuizCount.setText(s);
				} else {
					showToastResource(R.string.no_data, 250, Gravity.TOP);
				}
				break;
			}

			case 2: {
				String s = drawView.getText();
				if (null == s || s.length() <= 0) {
					showToastResource(R.string.search_hint3, 250, Gravity.TOP);
				} else {
					SharedPreferences prefs = AppUtils.getPrefs(this);
					// Only on the first dictionary lookup from this game is the web dictionary
					// selection set to WORD_GAME_DICT.
					boolean firstTime = prefs.getBoolean("first_time_run_word_compete", true);
					if (firstTime) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("m_nWebDictSelect", WebDictStorage.WORD_GAME_DICT);
						editor.putBoolean("first_time_run_word_compete", false);
						editor.apply();
					}
					Intent intent = new Intent(this, to_web_activity.class);
					Bundle bundle = new Bundle();
					bundle.putString("searchkey", s);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
			}
		}
	}

	private void showHintMenu(final View view)
	{
		ActionMenu actionMenu = new ActionMenu(this, 0);
		actionMenu.addItem(1, R.string.testingHintText2);
		// The dictionary item is offered only when the network is available at the moment the menu
		// opens.
		if (AppUtils.isNetworkAvailable(this)) {
			actionMenu.addItem(2, R.string.dictionary);
		}
		actionMenu.setOnItemClickListener((menu, menuId)-> onHintMenuSelected(menu, menuId));
		actionMenu.showAt(view);
	}

	private void showUsedWordsDialog(final View view)
	{
		handleMenuAction(1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;
		// Other orientation values are ignored.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation
				|| Configuration.ORIENTATION_PORTRAIT == orientation) {
			applyOrientation(orientation);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.word_compete_test);

		// Full screen unless isOptionOne is true.
		if (!AppUtils.isOptionOne(this)) {
			final Window win = getWindow();
			win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		WordBook.getInstance().init(this, null);
		// This default of 3 is used when no preferences object is returned.
		int learningAtLeast = 3;
		SharedPreferences prefs = AppUtils.getPrefs(this);

		if (null != prefs) {
			readVocab = prefs.getBoolean("game_read_vocab", true);
			computerDegree = prefs.getInt("game_computer_degree", 1);
			wordCount = prefs.getInt("game_word_compete_size", 5);
			useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
			learningAtLeast = prefs.getInt("m_nLearningAtleast", 3);
		}
		AppState.getInstance().prepareItems(learningAtLeast);

 /* Empty Test */
		if (AppState.getInstance().isEmpty()) {
			// An empty item set closes the activity at once, skipping all further setup.
			finish();
		} else {
			isOnline = AppUtils.isNetworkAvailable(this);
			// Initialisation is asynchronous; onInit later reports whether the voice can be used.
			tts = new TextToSpeech(getApplicationContext(), this);

			ImageView i = (ImageView) findViewById(R.id.ivBack2Main);
			i.setOnClickListener(v -> quitGame(v));

			Intent intent = getIntent();
			String sTitle = intent.getStringExtra("TestKind");
			TextView tv = (TextView) findViewById(R.id.tvTestTitle);
			tv.setText(sTitle);

			i = (ImageView) findViewById(R.id.ivMenu);
			if (null != i) {
				i.setVisibility(View.VISIBLE);
				i.setOnClickListener(v -> showPopupMenu(v));
			}
			View v = findViewById(R.id.ivCrow);
			v.setVisibility(View.GONE);
			i = (ImageView) findViewById(R.id.ivHint);
			i.setOnClickListener(v1 -> showHintMenu(v1));
			i = (ImageView) findViewById(R.id.ivQuizCount);
			i.setOnClickListener(v1 -> showUsedWordsDialog(v1));

			TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
			tvQuizCount.setEnabled(true);
			tvQuizCount.setOnClickListener(v1 -> showUsedCount(v1));

			Button b = (Button) findViewById(R.id.btnNextQuiz);
			b.setText(R.string.sure);
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
			// Hidden until the board calls setNextButtonVisible(true).
			b.setVisibility(View.INVISIBLE);
			b.setOnClickListener(v1 -> submitWord(v1));

			drawView = (compete_draw_word) findViewById(R.id.surfaceView1);
			drawView.setBackgroundColor(0);
			drawView.setBoardSize(wordCount);
			// The board calls this listener to show or hide the 'sure' button and to end the game.
			drawView.setBroadcaseListener(new compete_draw_word.BroadcastListener() {

				private void onQuitSelected(final DialogInterface dialog, int id) {
					dialog.cancel();
					timer = null;
					setResult(Activity.RESULT_OK, null);
					finish();
				}
				
				private void onPlayAgainSelected(final DialogInterface dialog, int id) {
					dialog.dismiss();
					// The pool is reset only once every word in it has been used.
					if (AppState.getInstance().getUsedCount() >= AppState.getInstance().getWordCount()) {
						AppState.getInstance().resetWordPool();
					}
					AppState.getInstance().clearSession();
					usedWords.clear();
					AppState.getInstance().correctCount = 0;
					AppState.getInstance().wrongCount = 0;
					AppState.getInstance().bonusScore = 0;
					drawView.reset();
					drawView.setBoardSize(wordCount);
					updateScoreViews();
					// timer is null only after onQuitSelected.
					if (null != timer) {
						timer.setBase(SystemClock.elapsedRealtime()); // reset
						// to
						// zero
						timer.start();
					}
					AppState.getInstance().setStartTime(System.currentTimeMillis());
				}
				
				private void showUsedWordsFromResult(final View view)
				{
					new AlertDialog.Builder(compete_activity.this)
					.setTitle(R.string.already_used)
					.setMessage(
							AppState.getInstance().getUsedWordsText(true))
					.setNeutralButton(R.string.cancel, (dialog, whichButton) -> dialog.cancel()).show();
				}

				private void onResultDialogShown(final DialogInterface dialog)
				{
					// Replacing the button view's own listener after show bypasses AlertDialog's
					// automatic dismissal, so the result dialog stays open under the used-words
					// list.
					Button negativeButton = resultDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					negativeButton.setOnClickListener(v -> showUsedWordsFromResult(v));
				}
				
				@Override
				public void onGameOver()
				{
					// Elapsed game time in milliseconds from the chronometer base. Later, history
					// records the start time, this time, attempts as correct plus wrong, and both
					// counts.
					long time = 0;
					if (null != timer) {
						time = SystemClock.elapsedRealtime() - timer.getBase();
						timer.stop();
					}
					int scores[] = { 0, 0 };
					drawView.getScores(scores);
					// A tie shows "EVEN!" and, like a loss, earns no bonus.
					boolean yourWin = scores[0] > scores[1];
					String result = yourWin ? "YOU WIN!" : (scores[0] == scores[1] ? "EVEN!" : "YOU LOST!");

					AlertDialog.Builder ad = new AlertDialog.Builder(compete_activity.this)
							.setTitle(result);
					String sMessage = "yourself: " + scores[0] + "\n" +
							"opponent: " + scores[1] + "\n";

					if (yourWin) {
						// Bonus is three units per point of lead: 12 to 8 gives (12 - 8) * 3 = 12,
						// added to the word-book total.
						AppState.getInstance().bonusScore = (scores[0] - scores[1]) * 3;
						if (AppState.getInstance().bonusScore > 0) {
							WordBook.getInstance().addScoreUnits(AppState.getInstance().bonusScore);
							sMessage = sMessage + getString(R.string.subscore)
									+ AppState.getInstance().bonusScore + getString(R.string.test_title6)
									+ String.valueOf(WordBook.getInstance().getTotalScore());
						}
					}

					/* add user record */
					WordBook.getInstance().addHistory(AppState.getInstance().getStartTime(), (int) time, AppState.getInstance().correctCount
							+ AppState.getInstance().wrongCount, AppState.getInstance().correctCount, AppState.getInstance().wrongCount);
					// The empty negative handler is only a placeholder; onResultDialogShown
					// installs the real one. Quit finishes with RESULT_OK.
					ad.setMessage(sMessage)
					.setCancelable(false)  // Back key does not dismiss the message
					.setNeutralButton(R.string.quit, (dialog, id)-> onQuitSelected(dialog, id))
					.setNegativeButton(R.string.already_used, (dialog, id) -> {
						// *nothing*
					})
					.setPositiveButton(R.string.play_again, (dialog, id)-> onPlayAgainSelected(dialog, id));
					
					resultDialog = ad.create();
					resultDialog.setOnShowListener(dialog->onResultDialogShown(dialog));
					Window win = resultDialog.getWindow();
					if (null != win) {
						win.setGravity(Gravity.TOP);
					}
					resultDialog.show();
					final TextView tvScore = (TextView) findViewById(R.id.tvScore);
					tvScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
				}

				@Override
				public void setNextButtonVisible(boolean visible)
				{
					Button b = (Button) findViewById(R.id.btnNextQuiz);
					b.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				}
			});

			// Timer and usedWords are set up last, after every listener that uses them has been
			// installed.
			timer = (Chronometer) findViewById(R.id.crChronometer);
			timer.setFormat("%s");
			timer.setBase(SystemClock.elapsedRealtime()); // reset to zero
			timer.start();
			usedWords = new ArrayList<String>();
		}
	}

	@Override
	public void onDestroy()
	{
		// Saves the score record even when onCreate finished early.
		WordBook.getInstance().saveScoreRecord();
		if (null != drawView) {
			drawView.release();
			drawView = null;
		}
		if (null != tts) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (null != adView) {
			LinearLayout ads = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (null != ads) {
				ads.removeView(adView);
			}
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS && null != tts) {
			try {
				// Asks for Korean. Missing language data, an unsupported language or any exception
				// leaves ttsReady false.
				int result = tts.setLanguage(Locale.KOREAN);
				AppState.getInstance().ttsReady = result != TextToSpeech.LANG_MISSING_DATA
						&& result != TextToSpeech.LANG_NOT_SUPPORTED;
			} catch (Exception err) {
				AppState.getInstance().ttsReady = false;
			}
		} else {
			AppState.getInstance().ttsReady = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the test and clears the session before finishing, which the ivBack2Main
			// button does not do.
			AppState.getInstance().endTest();
			AppState.getInstance().clearSession();
			setResult(Activity.RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View v = findViewById(R.id.ivMenu);
			if (null != v) {
				// callOnClick exists from API 15; older versions use performClick.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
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
	public void onPause()
	{
		// The banner is paused and resumed with the activity.
		if (null != adView) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (null != adView) {
			adView.resume();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Every start re-applies the orientation (which rebuilds the ad) and refreshes the score
		// views. That refresh relies on usedWords having been created in onCreate.
		applyOrientation(getResources().getConfiguration().orientation);
		updateScoreViews();

		AppUtils.applyTypefaceToIds(this, false, new int []{
				R.id.tvTestTitle,
				R.id.tvScore,
				R.id.tvQuizCount,
				R.id.tvCorrect,
				R.id.tvAcross,
		});
		AppUtils.applyTypeface(this, false, timer);
	}
}
