package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.wordbook.AppState;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Puzzle board: wordSize letter tiles lie on the rack; tapped tiles line up on the answer row in
 * order. A found word takes its tiles off the board and new tiles come in, each showing the glyph
 * and colours the activity hands out until it lands and turns into its letter.
 */
public class puzzle_word_draw_word extends GameBoard {
	// following are overridden when surfaceChanged() is called
	static int screenWidth, screenHeight;
	// drawn for a hidden ('=') letter
	static Bitmap hiddenLetterBitmap = null;

	private int wordSize = 7, tileWidth, tileHeight;
	// tiles on the board in rack order, and those picked for the answer in picked order
	ArrayList<LetterTile2> tiles = new ArrayList<LetterTile2>();
	private ArrayList<LetterTile2> answer = new ArrayList<LetterTile2>();
	private ArrayList<LetterTile2> leaving = new ArrayList<LetterTile2>();
	private Paint rowPaint = null;
	private Bitmap crowBitmap = null;
	private BroadcastListener broadcastListener = null;

	public interface BroadcastListener {
		char nextGlyph(int[] colors, boolean boost);
		void setNextVisible(boolean b);
	}

	public puzzle_word_draw_word(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		rowPaint = new Paint();
		rowPaint.setColor(Color.WHITE);
		rowPaint.setAlpha(90);
		crowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.crow);
	}

	public void setBroadcaseListener(BroadcastListener b) {
		broadcastListener = b;
	}

	public void setWordSize(int size) {
		wordSize = size;
		fillBoard(false);
	}

	/** the board takes new tiles up to wordSize: whole pool words first, one hidden letter when boost */
	private void fillBoard(boolean boost) {
		int need = wordSize - tiles.size(), n = AppState.getInstance().getWordCount();
		StringBuilder sb = new StringBuilder();
		for (int tries = 0; sb.length() < need && n > 0 && tries < 30; tries++) {
			String kr = AppUtils.stripTags(AppState.getInstance().getWord((int) (Math.random() * n)).get("Kr"));
			if (kr == null)
				continue;
			kr = kr.replaceAll("[\\s,.~\u2026]", "");
			if (sb.length() + kr.length() <= need || tries >= 20)
				sb.append(kr);
		}
		sb.setLength(Math.max(0, Math.min(sb.length(), need)));
		if (boost && sb.length() > 0)
			sb.setCharAt((int) (Math.random() * sb.length()), '=');
		for (int i = 0; i < sb.length(); i++) {
			LetterTile2 t = new LetterTile2();
			t.init(sb.charAt(i));
			int[] colors = { Color.GRAY, Color.DKGRAY };
			char glyph = broadcastListener != null ? broadcastListener.nextGlyph(colors, boost) : ' ';
			t.applyStyle(glyph, colors, typeface);
			tiles.add((int) (Math.random() * (tiles.size() + 1)), t);
		}
		layoutTiles(true);
	}

	private void layoutTiles(boolean animate) {
		if (screenWidth <= 0)
			return;
		tileWidth = screenWidth / (wordSize + 1);
		tileHeight = Math.min(tileWidth * 6 / 5, screenHeight / 4);
		int s = tileHeight * 2 / 3;
		if (crowBitmap != null && s > 0 && (hiddenLetterBitmap == null || hiddenLetterBitmap.getHeight() != s)) {
			hiddenLetterBitmap = Bitmap.createScaledBitmap(crowBitmap, s, s, false);
		}
		int x = (screenWidth - tiles.size() * tileWidth) / 2, y = screenHeight * 3 / 5;
		for (int i = 0; i < tiles.size(); i++) {
			LetterTile2 t = tiles.get(i);
			t.setSize(tileWidth - 2, tileHeight);
			if (!t.isLoading())
				t.setTypeface(typeface);
			t.setHome(x + i * tileWidth, y, animate);
			if (animate && !answer.contains(t))
				t.returnHome(false);
		}
		layoutAnswer(animate);
	}

	private void layoutAnswer(boolean animate) {
		int x = (screenWidth - answer.size() * tileWidth) / 2, y = screenHeight / 5;
		for (int i = 0; i < answer.size(); i++)
			answer.get(i).moveTo(x + i * tileWidth, y, animate);
		if (broadcastListener != null)
			broadcastListener.setNextVisible(answer.size() >= 2);
	}

	/** the picked letters in order, '=' for a hidden one */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (LetterTile2 t : answer)
			sb.append(t.getDisplayChar());
		return sb.toString();
	}

	/** -1 when the board's letters cannot form word ('=' stands for any letter), else its length */
	public int scoreWord(String word) {
		StringBuilder letters = new StringBuilder();
		for (LetterTile2 t : tiles)
			letters.append(t.getDisplayChar());
		for (int i = 0; i < word.length(); i++) {
			int k = letters.indexOf(String.valueOf(word.charAt(i)));
			if (k == -1)
				k = letters.indexOf("=");
			if (k == -1)
				return -1;
			letters.deleteCharAt(k);
		}
		return word.length();
	}

	/** before a search: the marks go, the picked tiles stay */
	public void reset() {
		clearLetters();
	}

	public void setSearching(boolean b) {
		setBusy(b);
	}

	public void adjustScore(int num) {
		showMark(num, tileHeight, screenWidth, screenHeight);
	}

	/** the tiles of a found word leave the board */
	public void clearSelection() {
		for (LetterTile2 t : answer) {
			tiles.remove(t);
			t.setSolved(true);
			t.finish();
			t.moveTo(t.getPosX(), -tileHeight - 10, true);
			leaving.add(t);
		}
		answer.clear();
		busy = true;
		layoutTiles(true);
	}

	/** a wrong word: its tiles shake and go home */
	public void flashWrong() {
		for (LetterTile2 t : answer)
			t.shake();
		answer.clear();
		layoutAnswer(true);
	}

	/** after a found word: new tiles come in and the board takes taps again */
	public void setActive(boolean boost) {
		fillBoard(boost);
		busy = false;
	}

	/** a new game: every tile is stopped and dropped */
	public void resetBoard() {
		for (LetterTile2 t : tiles)
			t.stop();
		for (LetterTile2 t : leaving)
			t.stop();
		tiles.clear();
		answer.clear();
		leaving.clear();
		clearLetters();
		busy = false;
		if (broadcastListener != null)
			broadcastListener.setNextVisible(false);
	}

	public void release() {
		stopDrawing();
		resetBoard();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		if (busy)
			return false;
		int x = (int) e.getX(), y = (int) e.getY(), best = -1;
		LetterTile2 hit = null;
		for (LetterTile2 t : tiles) {
			int d = t.hitDistance(x, y);
			if (d != -1 && (best == -1 || d < best)) {
				best = d;
				hit = t;
			}
		}
		if (hit == null)
			return true;
		performClick();
		if (answer.remove(hit)) {
			hit.returnHome(true);
		} else {
			hit.setSelected(true);
			answer.add(hit);
		}
		layoutAnswer(true);
		return true;
	}

	@Override
	void drawBoard(Canvas c) {
		c.drawColor(0xff3a6b8c);
		c.drawRect(0, screenHeight / 5 - 4, screenWidth, screenHeight / 5 + tileHeight + 4, rowPaint);
		// idle tiles first, moving ones on top; landed tiles turn into their letters
		for (LetterTile2 t : tiles) {
			if (t.isLoading() && !t.isMoving())
				t.setTypeface(typeface);
			if (!t.isAnimating())
				t.draw(c);
		}
		for (LetterTile2 t : tiles)
			if (t.isAnimating())
				t.draw(c);
		for (ListIterator<LetterTile2> it = leaving.listIterator(); it.hasNext();) {
			LetterTile2 t = it.next();
			if (t.isMoving())
				t.draw(c);
			else
				it.remove();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int frmt, int w, int h) {
		screenWidth = w;
		screenHeight = h;
		layoutTiles(false);
	}
}
