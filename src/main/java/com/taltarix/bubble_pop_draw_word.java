package com.taltarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.wordbook.AppState;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Bubble board: letter bubbles stack up in wordSize columns from the bottom. Tapped bubbles are
 * picked in order; a found word pops them, new bubbles drop in after each answer, and a column
 * that grows past the limit line ends the game.
 */
public class bubble_pop_draw_word extends GameBoard {
	// following are overridden when surfaceChanged() is called
	static int viewWidth, viewHeight;

	private int wordSize = 5, cellSize, maxRows;
	// columns of bubbles, index 0 at the bottom
	ArrayList<ArrayList<LetterBubble>> columns = new ArrayList<ArrayList<LetterBubble>>();
	private ArrayList<LetterBubble> selected = new ArrayList<LetterBubble>();
	private ArrayList<LetterBubble> popping = new ArrayList<LetterBubble>();
	private Paint linePaint = null;
	private boolean gameOver = false;
	private BroadcastListener broadcastListener = null;

	public interface BroadcastListener {
		void onGameOver();
		void onSelectionChanged(boolean b);
	}

	public bubble_pop_draw_word(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		linePaint = new Paint();
		linePaint.setColor(Color.RED);
		linePaint.setStrokeWidth(3);
	}

	public void setBroadcaseListener(BroadcastListener b) {
		broadcastListener = b;
	}

	/** bubbles per row; fills the board with three rows of letters from the word pool */
	public void setWordSize(int size) {
		wordSize = size;
		for (int i = columns.size(); i < wordSize; i++)
			columns.add(new ArrayList<LetterBubble>());
		computeCellSize();
		addBubbles(wordSize * 3, false);
	}

	private void computeCellSize() {
		if (viewWidth <= 0)
			return;
		cellSize = viewWidth / wordSize;
		// the limit line lies one cell below the top
		maxRows = viewHeight / cellSize - 1;
	}

	/** letters of count pool words (or parts of them), one '=' wildcard when good */
	private String pickLetters(int count, boolean good) {
		StringBuilder sb = new StringBuilder();
		int n = AppState.getInstance().getWordCount();
		for (int tries = 0; sb.length() < count && n > 0 && tries < 100; tries++) {
			String kr = AppUtils.stripTags(AppState.getInstance().getWord((int) (Math.random() * n)).get("Kr"));
			if (kr != null)
				sb.append(kr.replaceAll("[\\s,.~\u2026]", ""));
		}
		sb.setLength(Math.min(sb.length(), count));
		if (good && sb.length() > 0)
			sb.setCharAt((int) (Math.random() * sb.length()), '=');
		return sb.toString();
	}

	public void addBubbles(int count, boolean good) {
		String letters = pickLetters(count, good);
		for (int i = 0; i < letters.length(); i++) {
			LetterBubble b = new LetterBubble();
			b.setCharText(letters.charAt(i), typeface);
			if (letters.charAt(i) == '=')
				b.setState(LetterBubble.BubbleState.eState2);
			// the shortest columns first, so the stacks grow evenly
			int col = (int) (Math.random() * wordSize);
			for (int k = 0; k < wordSize; k++)
				if (columns.get(k).size() < columns.get(col).size())
					col = k;
			b.setIndex(col);
			columns.get(col).add(b);
		}
		layoutBubbles(true);
		checkOverflow();
	}

	private void checkOverflow() {
		if (gameOver || maxRows <= 0)
			return;
		for (ArrayList<LetterBubble> col : columns) {
			if (col.size() > maxRows) {
				gameOver = true;
				if (broadcastListener != null)
					broadcastListener.onGameOver();
				return;
			}
		}
	}

	private void layoutBubbles(boolean animate) {
		if (cellSize <= 0)
			return;
		for (int c = 0; c < columns.size(); c++) {
			ArrayList<LetterBubble> col = columns.get(c);
			for (int r = 0; r < col.size(); r++) {
				LetterBubble b = col.get(r);
				b.resize(cellSize - 2, cellSize - 2);
				b.setStartPosition(c * cellSize + 1, viewHeight - (r + 1) * cellSize, animate);
				if (animate)
					b.startMoving(false);
			}
		}
	}

	/** the picked letters in order */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (LetterBubble b : selected)
			sb.append(b.getText());
		return sb.toString();
	}

	/** -1 when the bubbles cannot spell word ('=' bubbles stand for any letter), else its length */
	public int matchWord(String word) {
		ArrayList<String> letters = new ArrayList<String>();
		int wild = 0;
		for (ArrayList<LetterBubble> col : columns)
			for (LetterBubble b : col) {
				if ("=".equals(b.getText()))
					wild++;
				else
					letters.add(b.getText());
			}
		for (int i = 0; i < word.length(); i++) {
			if (!letters.remove(String.valueOf(word.charAt(i))) && --wild < 0)
				return -1;
		}
		return word.length();
	}

	public void showMark(int num) {
		showMark(num, cellSize, viewWidth, viewHeight);
	}

	/** the picked bubbles fly off the top, the others fall into the gaps */
	public void popSelected() {
		for (LetterBubble b : selected) {
			columns.get(b.getIndex()).remove(b);
			b.freeze();
			b.setTarget(b.getX(), -cellSize - 10, true);
			synchronized (popping) {
				popping.add(b);
			}
		}
		selected.clear();
		layoutBubbles(true);
		if (broadcastListener != null)
			broadcastListener.onSelectionChanged(false);
	}

	public void releaseSelected() {
		for (LetterBubble b : selected)
			deselect(b);
		selected.clear();
		if (broadcastListener != null)
			broadcastListener.onSelectionChanged(false);
	}

	private void deselect(LetterBubble b) {
		b.setSelected(false);
		if ("=".equals(b.getText()))
			b.setState(LetterBubble.BubbleState.eState2);
		else
			b.setHighlighted(false);
		b.startMoving(true);
	}

	/** a new game: every bubble is stopped and dropped */
	public void reset() {
		for (ArrayList<LetterBubble> col : columns) {
			for (LetterBubble b : col)
				b.stopRunning();
		}
		columns.clear();
		synchronized (popping) {
			for (LetterBubble b : popping)
				b.stopRunning();
			popping.clear();
		}
		selected.clear();
		clearLetters();
		gameOver = false;
		busy = false;
		if (broadcastListener != null)
			broadcastListener.onSelectionChanged(false);
	}

	public void release() {
		stopDrawing();
		reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		if (busy || gameOver)
			return false;
		int x = (int) e.getX(), y = (int) e.getY(), best = -1;
		LetterBubble hit = null;
		for (ArrayList<LetterBubble> col : columns)
			for (LetterBubble b : col) {
				int d = b.hitDistance(x, y);
				if (d != -1 && (best == -1 || d < best)) {
					best = d;
					hit = b;
				}
			}
		if (hit == null)
			return true;
		performClick();
		if (hit.isSelected()) {
			selected.remove(hit);
			deselect(hit);
		} else {
			hit.setSelected(true);
			hit.setHighlighted(true);
			selected.add(hit);
		}
		if (broadcastListener != null)
			broadcastListener.onSelectionChanged(selected.size() >= 2);
		return true;
	}

	@Override
	void drawBoard(Canvas c) {
		c.drawColor(0xff9fd4f0);
		int line = viewHeight - maxRows * cellSize;
		c.drawLine(0, line, viewWidth, line, linePaint);
		for (ArrayList<LetterBubble> col : columns)
			for (LetterBubble b : col)
				b.draw(c);
		synchronized (popping) {
			for (ListIterator<LetterBubble> it = popping.listIterator(); it.hasNext();) {
				LetterBubble b = it.next();
				if (b.isMoving())
					b.draw(c);
				else
					it.remove();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int frmt, int w, int h) {
		viewWidth = w;
		viewHeight = h;
		computeCellSize();
		layoutBubbles(false);
		checkOverflow();
	}
}
