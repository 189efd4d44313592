/*
 * Builds a grid of up to eight word pairs taken from AppState's queue, four tiles to a row, and
 * keeps each tile's face text in its tag until the tile is turned. Every click goes through
 * onTileClicked, which holds the first turned tile in firstTile and sets locked while a mismatch
 * is shown. Correct and wrong counts live in AppState and showCounts redraws them after each move;
 * the history entry uses AppState's start time, not the on-screen chronometer.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pairs memory test: the tiles lie face down, two are turned per move and a pair stays up. Mode 1
 * pairs each word with its meaning, mode 2 with itself. Each found pair scores the word +1; all
 * pairs found ends the round with the summary and the history entry.
 */
public class memory_test_activity extends Activity {
	/**
	 * MAX_PAIRS caps the board at 16 tiles, that is four full rows of COLUMNS.
	 */
	private static final int COLUMNS = 4, MAX_PAIRS = 8;
	private final List<Map<String, String>> words = new ArrayList<Map<String, String>>();
	/**
	 * Maps each tile position to the index in words of its pair. Tile ids are position + 1, so id
	 * 5 reads tilePair.get(4).
	 */
	private final List<Integer> tilePair = new ArrayList<Integer>();
	/**
	 * The tile turned first in the current move, or null between moves.
	 */
	private Button firstTile = null;
	/**
	 * Set while a mismatched pair stays face up, so clicks are ignored until both tiles turn back.
	 */
	private boolean locked = false;
	private int found = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memory_test);
		WordBook.getInstance().init(this, null);
		int mode = getIntent().getIntExtra("TestMethod", 1);
		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
		findViewById(R.id.ivBack2Main).setOnClickListener(v -> { AppState.getInstance().endTest(); finish(); });
		for (int id : new int[]{ R.id.ivHint, R.id.ivMenu, R.id.ivCrow, R.id.ivChronometer, R.id.ivQuizCount, R.id.tvQuizCount })
			findViewById(id).setVisibility(View.GONE);

		Map<String, String> word;
		// Stops at eight words, at AppUtils.testCount, or when nextWord returns null, whichever
		// comes first. With testCount 5 the board gets ten tiles.
		while (words.size() < MAX_PAIRS && words.size() < AppUtils.testCount && (word = AppState.getInstance().nextWord()) != null)
			words.add(word);
		// Each pair index appears twice, so three words give 0,0,1,1,2,2 before the shuffle.
		for (int i = 0; i < words.size() * 2; i++) tilePair.add(i / 2);
		Collections.shuffle(tilePair);

		TableLayout table = findViewById(R.id.MyTableLayout);
		TableRow row = null;
		for (int i = 0; i < tilePair.size(); i++) {
			// A new row starts every COLUMNS tiles, so ten tiles fill rows of 4, 4 and 2. Position
			// 0 always opens a row, so row is set before any tile is added.
			if (i % COLUMNS == 0) {
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER);
				table.addView(row, new TableLayout.LayoutParams(-1, 0, 1f));
			}
			Button tile = new Button(this);
			tile.setBackgroundResource(R.drawable.widgetbk_bg);
			tile.setTransformationMethod(null);
			Map<String, String> w = words.get(tilePair.get(i));
			// The first tile of a pair shows the word; the second the meaning (mode 1) or the word again.
			boolean wordSide = tilePair.indexOf(tilePair.get(i)) == i || mode != 1;
			tile.setTag(wordSide ? AppUtils.stripTags(w.get("Kr"))
					: AppUtils.truncateText(AppUtils.stripHtml(AppState.getInstance().getMeaning(w)), 18));
			// Ids start at 1, and onTileClicked recovers the position as getId() - 1.
			tile.setId(i + 1);
			tile.setOnClickListener(v -> onTileClicked((Button) v));
			row.addView(tile, new TableRow.LayoutParams(0, -1, 1f));
		}
		showCounts();
		Chronometer timer = findViewById(R.id.crChronometer);
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	private void showCounts() {
		((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(AppState.getInstance().correctCount));
		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(AppState.getInstance().wrongCount));
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	}

	private void turn(Button tile, boolean up) {
		tile.setBackgroundResource(up ? R.drawable.widget_bg : R.drawable.widgetbk_bg);
		// A face-down tile shows no text; the face text is kept only in the tag.
		tile.setText(up ? (String) tile.getTag() : "");
	}

	private void onTileClicked(Button tile) {
		// Clicking the already turned first tile again does nothing. Matched tiles are disabled,
		// so they never reach here.
		if (locked || tile == firstTile) return;
		turn(tile, true);
		if (firstTile == null) {
			firstTile = tile;
			return;
		}
		int pair = tilePair.get(tile.getId() - 1);
		final Button other = firstTile;
		firstTile = null;
		// pair is an int, so the stored Integer is unboxed and compared by value.
		if (tilePair.get(other.getId() - 1) == pair) {
			AppState.getInstance().correctCount++;
			WordBook.getInstance().applyScore(words.get(pair), 1, true);
			tile.setEnabled(false);
			other.setEnabled(false);
			// When found reaches the number of words, every tile is matched and the round ends.
			if (++found == words.size()) showSummary();
		} else {
			AppState.getInstance().wrongCount++;
			locked = true;
			// After 800 ms both tiles turn face down again and clicks are accepted again.
			new Handler().postDelayed(() -> { turn(tile, false); turn(other, false); locked = false; }, 800);
		}
		showCounts();
	}

	private void showSummary() {
		AppState state = AppState.getInstance();
		// Elapsed time is measured with wall-clock milliseconds from AppState's start time and
		// narrowed to int for the history entry.
		long elapsed = System.currentTimeMillis() - state.getStartTime();
		WordBook.getInstance().addHistory(state.getStartTime(), (int) elapsed, words.size(), state.correctCount, state.wrongCount);
		String msg = getString(R.string.match_head) + words.size() + getString(R.string.test_title3) + state.correctCount
				+ getString(R.string.test_title4) + state.wrongCount + getString(R.string.test_title5) + WordBook.getInstance().getTotalScore();
		new AlertDialog.Builder(this).setTitle(R.string.test_finish).setMessage(msg).setCancelable(false)
				.setNeutralButton(R.string.ok, (d, w) -> { state.endTest(); setResult(RESULT_OK); finish(); }).show();
	}
}
