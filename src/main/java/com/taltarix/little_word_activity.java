/*
 * Runs one round of a word-piece puzzle. onCreate reads preferences, prepares the AppState pool
 * (finishing at once when it is empty), starts text-to-speech and the chronometer, and builds the
 * clue list over the board's word list. Each press of the next button runs checkWord: a matched
 * word is spoken, recorded, scored and marked found; a miss counts as wrong and costs a score
 * unit. When the board's little count reaches zero, the round ends in a result dialog whose replay
 * path resets the shared AppState counters before the board and clue list are refilled.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Little word game: the pool words are cut into pieces on little_word_draw_word; the list shows
 * each word's meaning as a clue, and the pieces of a word put in order on the board solve it.
 */
public class little_word_activity extends Activity implements TextToSpeech.OnInitListener {
	private little_word_draw_word mBoard = null;
	private Chronometer mChronometer = null;
	private ClueAdapter mAdapter = null;
	private TextToSpeech mTts = null;
	private boolean mReadGameVoice = true;
	/**
	 * Read once in onCreate and never refreshed, so speakText keeps the choice made at start even
	 * if the network changes.
	 */
	private boolean mOnline = false;
	private boolean mUseWebSpeak = true;
	/**
	 * Handed to the board both in onCreate and in restartGame, so each new round gets the same
	 * limit.
	 */
	private int mWordLimit = 20;
	private ActionPopupMenu mPopup = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.little_word_test);
		WordBook.getInstance().init(this, null);

		SharedPreferences prefs = AppUtils.getPrefs(this);
		int learningAtLeast = 2;
		if (prefs != null) {
			mReadGameVoice = prefs.getBoolean("game_read_vocab", true);
			learningAtLeast = prefs.getInt("m_nLearningAtleast", 2);
			mUseWebSpeak = prefs.getBoolean("UseWebSpeak", true);
		}
		// The pool is built from words learned at least this many times (default 2). Finishing
		// here returns before mBoard and mTts are set, which is why onDestroy checks both for
		// null.
		AppState.getInstance().prepareItems(learningAtLeast);
		if (AppState.getInstance().isEmpty()) {
			finish();
			return;
		}
		mOnline = AppUtils.isNetworkAvailable(this);
		// Initialisation is asynchronous; onInit later sets AppState.ttsReady, and speakText will
		// not use the engine before then.
		mTts = new TextToSpeech(getApplicationContext(), this);

		findViewById(R.id.ivBack2Main).setOnClickListener(v -> {
			setResult(RESULT_CANCELED, null);
			finish();
		});
		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
		View menu = findViewById(R.id.ivMenu);
		menu.setVisibility(View.VISIBLE);
		menu.setOnClickListener(v -> showPopupMenu(v));
		findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		findViewById(R.id.ivHint).setOnClickListener(v -> showHint());

		mBoard = findViewById(R.id.surfaceView1);
		mBoard.setBackgroundColor(Color.TRANSPARENT);
		mBoard.setWordLimit(mWordLimit);
		// The next button shows only while the board reports a usable selection; INVISIBLE rather
		// than GONE keeps the layout from shifting.
		mBoard.setBroadcaseListener(state -> findViewById(R.id.btnNextQuiz).setVisibility(state ? View.VISIBLE : View.INVISIBLE));
		findViewById(R.id.btnNextQuiz).setOnClickListener(v -> checkWord());

		// The adapter holds the list object returned by the board; restartGame passes it the
		// board's new list through setWords.
		mAdapter = new ClueAdapter(this, mBoard.getWordList());
		((ListView) findViewById(R.id.lv_mystic_word)).setAdapter(mAdapter);

		mChronometer = findViewById(R.id.crChronometer);
		mChronometer.setFormat("%s");
		// The base is set to the current elapsed time, so showResultDialog's difference is the
		// play time in milliseconds.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
		AppState.getInstance().setStartTime(System.currentTimeMillis());
	}

	// the pieces on the board against the round's words
	private void checkWord() {
		// A word map comes back only when the selected pieces form one of the round's words; null
		// means no match.
		Map<String, String> word = mBoard.getText();
		if (word != null) {
			if (mReadGameVoice) speakText(word.get("Kr"));
			AppState.getInstance().recordWord(word);
			AppState.getInstance().correctCount++;
			WordBook.getInstance().applyScore(word, 1, false);
			mBoard.addParticleAt(1);
			mBoard.completeWord(word);
			mAdapter.markSeen(word);
			// The return skips hiding the button and the trailing updateScores, since the result
			// dialog path refreshes the scores itself.
			if (mBoard.getLittleCount() == 0) {
				AppState.getInstance().subScore = mBoard.getWords();
				updateScores();
				showResultDialog();
				return;
			}
		} else {
			AppState.getInstance().wrongCount++;
			WordBook.getInstance().addScoreUnits(-1);
			mBoard.addParticleAt(-1);
			mBoard.spreadSelected();
			Toast.makeText(getApplicationContext(), R.string.dictionary_unfound_word, Toast.LENGTH_SHORT).show();
		}
		findViewById(R.id.btnNextQuiz).setVisibility(View.INVISIBLE);
		updateScores();
	}

	// highlight the pieces of the first word not found yet
	private void showHint() {
		// The first list position not yet found, or -1 once every word is found, in which case no
		// hint is shown.
		int index = mAdapter.findUnseenIndex();
		if (index != -1) mBoard.highlightWord(index);
	}

	private void speakText(String message) {
		message = AppUtils.stripTags(message);
		// Web speech is used when online and the preference allows it; otherwise the local engine
		// speaks only after onInit marked it ready, and the text is silently dropped if neither
		// applies.
		if (mOnline && mUseWebSpeak)
			new SpeakTask(this, 4, message, false, null).execute();
		else if (AppState.getInstance().ttsReady && mTts != null)
			mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
	}

	private void updateScores() {
		((TextView) findViewById(R.id.tvQuizCount)).setText("");
		((TextView) findViewById(R.id.tvCorrect)).setText(String.format(Locale.US, "%d/%d", AppState.getInstance().correctCount, mBoard.getWords()));
		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(AppState.getInstance().wrongCount));
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	}

	private void showResultDialog() {
		long recordTime = 0;
		if (mChronometer != null) {
			// Elapsed milliseconds; addHistory takes an int, so the value is cast.
			recordTime = SystemClock.elapsedRealtime() - mChronometer.getBase();
			mChronometer.stop();
		}
		AppState s = AppState.getInstance();
		WordBook.getInstance().addHistory(s.getStartTime(), (int) recordTime, s.correctCount + s.wrongCount, s.correctCount, s.wrongCount);
		// Units are added only for a positive subScore, and the same test picks the finish message
		// over the game-over one.
		if (s.subScore > 0) WordBook.getInstance().addScoreUnits(s.subScore);
		String msg = (s.subScore > 0 ? getString(R.string.test_finish) + " " + getString(R.string.subscore) + s.subScore + " "
				: getString(R.string.game_over) + "\n") + getString(R.string.test_title6) + WordBook.getInstance().getTotalScore();
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
				.setNegativeButton(R.string.quit, (d, id) -> {
					d.cancel();
					// With the chronometer nulled, later calls that guard on mChronometer skip it
					// while the activity finishes.
					mChronometer = null;
					setResult(RESULT_OK, null);
					finish();
				})
				.setPositiveButton(R.string.play_again, (d, id) -> {
					d.dismiss();
					restartGame();
				}).create();
		if (dialog.getWindow() != null) dialog.getWindow().setGravity(Gravity.TOP);
		dialog.show();
		updateScores();
	}

	private void restartGame() {
		AppState s = AppState.getInstance();
		// Once the used count reaches the pool size, resetRound runs before clearRound so the next
		// board can draw from the whole pool again.
		if (s.getUsedCount() >= s.getWordCount()) s.resetRound();
		s.clearRound();
		s.correctCount = 0;
		s.wrongCount = 0;
		s.subScore = 0;
		// Tiles are cleared before setWordLimit, so the new round is not built on top of the old
		// pieces; the adapter then gets the fresh list and its found marks are cleared.
		mBoard.clearTiles();
		mBoard.setWordLimit(mWordLimit);
		mAdapter.setWords(mBoard.getWordList());
		findViewById(R.id.btnNextQuiz).setVisibility(View.INVISIBLE);
		updateScores();
		if (mChronometer != null) {
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.start();
		}
		s.setStartTime(System.currentTimeMillis());
	}

	private void showPopupMenu(View v) {
		// An open popup is left as is rather than stacked with a second one.
		if (mPopup != null && mPopup.isShowing()) return;
		mPopup = new ActionPopupMenu(this, 1);
		mPopup.setOnItemClickListener((popupMenu, action) -> {
			// Action ids 2 and 9 match the second argument passed to addItem below.
			if (action == 2) {
				mReadGameVoice = !mReadGameVoice;
				Toast.makeText(getApplication(), mReadGameVoice ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				AppUtils.getPrefsEditor(this).putBoolean("game_read_vocab", mReadGameVoice).apply();
			} else if (action == 9) {
				new AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(R.string.little_word_info)
						.setNeutralButton(R.string.quit, (dialog, id) -> dialog.cancel()).show();
			}
		});
		mPopup.addItem(0, 2, 0, getString(R.string.game_engvoice_switch) + ":" + getString(mReadGameVoice ? R.string.on : R.string.off));
		mPopup.addItem(2, 9, 0, R.string.readme);
		mPopup.showAt(v);
		mPopup.setAnimationStyle(4);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig.orientation);
	}

	private void applyOrientation(int orientation) {
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		findViewById(R.id.horizontal_hide).setVisibility(landscape ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onConfigurationChanged fires only on a change, so the current orientation is applied
		// here on every start.
		applyOrientation(getResources().getConfiguration().orientation);
		updateScores();
		AppUtils.applyTypefaceToIds(this, false, new int[] { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross });
	}

	@Override
	public void onDestroy() {
		// The score record is saved before the board is released and the speech engine shut down.
		WordBook.getInstance().saveScoreRecord();
		if (mBoard != null) {
			mBoard.release();
			mBoard = null;
		}
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		boolean ready = false;
		if (status == TextToSpeech.SUCCESS && mTts != null) {
			// Korean speech only; missing data or an unsupported language leaves ready false,
			// which disables the local engine in speakText.
			int result = mTts.setLanguage(Locale.KOREAN);
			ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
		}
		AppState.getInstance().ttsReady = ready;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key drops the round's state before cancelling, so no partial round is
			// carried into the next start.
			AppState.getInstance().clearRound();
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// clue rows: meaning on the left, the word once found (else its length) on the right
	private class ClueAdapter extends BaseAdapter {
		private List<Map<String, String>> words;
		/**
		 * Found words by map; contains relies on Map equality, so entries equal in content count
		 * as found.
		 */
		private final List<Map<String, String>> seen = new ArrayList<>();
		private final LayoutInflater inflater;

		ClueAdapter(Context context, List<Map<String, String>> words) {
			inflater = LayoutInflater.from(context);
			this.words = words;
		}

		void setWords(List<Map<String, String>> words) {
			this.words = words;
			seen.clear();
			notifyDataSetChanged();
		}

		void markSeen(Map<String, String> word) {
			seen.add(word);
			notifyDataSetChanged();
		}

		int findUnseenIndex() {
			// Positions are walked in list order, so the hint always targets the earliest unfound
			// clue.
			for (int i = 0; words != null && i < words.size(); i++)
				if (!seen.contains(words.get(i))) return i;
			return -1;
		}

		@Override
		public int getCount() {
			return words == null ? 0 : words.size();
		}

		@Override
		public Object getItem(int position) {
			return words.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; every field is set below, so no text from an
			// older row survives.
			View row = convertView != null ? convertView : inflater.inflate(R.layout.left_right_tv_list_row, parent, false);
			Map<String, String> item = words.get(position);
			TextView left = row.findViewById(R.id.tv_left_text_view);
			TextView right = row.findViewById(R.id.tv_right_text_view);
			left.setText(AppUtils.stripHtml(AppState.getInstance().getMeaning(item)));
			String kr = AppUtils.stripTags(item.get("Kr"));
			boolean found = seen.contains(item);
			right.setTextColor(found ? Color.BLUE : Color.DKGRAY);
			// An unfound word shows only its length plus the unit string, so the clue gives the
			// size without the answer.
			right.setText(found ? kr : kr.length() + getString(R.string.unit_aword));
			// Even and odd rows get alternating backgrounds.
			row.setBackgroundColor(position % 2 == 0 ? 0xffffffff : 0xe0e3f7f7);
			return row;
		}
	}
}
