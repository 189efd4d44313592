package com.taltarix;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Compete board: an n x n grid of letters laid along a random path through pool words. The user
 * drags over neighbouring tiles to spell a word, then the computer plays one; the tiles of a played word
 * go to its player. The game ends when every tile has an owner; a player's score is the tiles he
 * owns plus his word points.
 */
public class compete_draw_word extends GameBoard {
	private int screenWidth, screenHeight;
	int boardSize = 5, cellSize, boardLeft, boardTop;
	private LetterTile[] tiles = new LetterTile[0];
	private LetterTile.Owner[] owners = new LetterTile.Owner[0];
	// cells the user traces, in order
	private ArrayList<Integer> path = new ArrayList<Integer>();
	private int userPoints = 0, computerPoints = 0;
	private boolean userTurn = true, gameOver = false;
	private BroadcastListener broadcastListener = null;

	public interface BroadcastListener {
		void onGameOver();
		void setNextButtonVisible(boolean b);
	}

	public compete_draw_word(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void setBroadcaseListener(BroadcastListener b) {
		broadcastListener = b;
	}

	public void setBoardSize(int n) {
		reset();
		boardSize = n;
		int total = n * n;
		// a random path over every cell: a snake shuffled by backbite moves
		ArrayList<Integer> walk = new ArrayList<Integer>(total);
		for (int r = 0; r < n; r++)
			for (int c = 0; c < n; c++)
				walk.add(r * n + (r % 2 == 0 ? c : n - 1 - c));
		for (int k = 0; k < total * 20; k++) {
			if (Math.random() < 0.5)
				Collections.reverse(walk);
			int end = walk.get(total - 1), d = (int) (Math.random() * 4);
			int nb = d == 0 ? end - 1 : d == 1 ? end + 1 : d == 2 ? end - n : end + n;
			if (nb < 0 || nb >= total || (d < 2 && nb / n != end / n))
				continue;
			int i = walk.indexOf(nb);
			if (i < total - 2)
				Collections.reverse(walk.subList(i + 1, total));
		}
		String letters = pickLetters(total);
		tiles = new LetterTile[total];
		owners = new LetterTile.Owner[total];
		for (int i = 0; i < total; i++) {
			LetterTile t = new LetterTile();
			t.setChar(letters.charAt(i), typeface);
			tiles[walk.get(i)] = t;
		}
		layoutTiles();
	}

	/** whole words (pool first, then the dictionary) that fill total cells exactly where they can */
	private String pickLetters(int total) {
		StringBuilder sb = new StringBuilder();
		HashSet<String> taken = new HashSet<String>();
		int n = AppState.getInstance().getWordCount();
		List<Map<String, String>> all = WordBook.getInstance().getWordList();
		for (int tries = 0; sb.length() < total && tries < 600; tries++) {
			Map<String, String> m = null;
			if (tries < 300 && n > 0)
				m = AppState.getInstance().getWord((int) (Math.random() * n));
			else if (tries >= 300 && all != null && all.size() > 0)
				m = all.get((int) (Math.random() * all.size()));
			String kr = m == null ? null : AppUtils.stripTags(m.get("Kr"));
			if (kr == null || kr.length() < 2 || !kr.matches("[^\\s,.~\u2026=]+") || taken.contains(kr))
				continue;
			int rest = total - sb.length() - kr.length();
			if (rest == 0 || rest >= 2 || (tries >= 500 && rest > 0)) {
				sb.append(kr);
				taken.add(kr);
			}
		}
		while (sb.length() < total)
			sb.append(sb.length() > 0 ? sb.charAt((int) (Math.random() * sb.length())) : '\uac00');
		sb.setLength(total);
		return sb.toString();
	}

	private void layoutTiles() {
		if (screenWidth <= 0 || tiles.length == 0)
			return;
		cellSize = Math.min(screenWidth, screenHeight) * 19 / 20 / boardSize;
		boardLeft = (screenWidth - cellSize * boardSize) / 2;
		boardTop = (screenHeight - cellSize * boardSize) / 2;
		for (int i = 0; i < tiles.length; i++) {
			tiles[i].setSize(cellSize, cellSize);
			tiles[i].setPosition(boardLeft + (i % boardSize) * cellSize, boardTop + (i / boardSize) * cellSize);
		}
	}

	private boolean adjacent(int a, int b) {
		return a != b && Math.abs(a / boardSize - b / boardSize) <= 1 && Math.abs(a % boardSize - b % boardSize) <= 1;
	}

	private int[] best;
	private int bestGain;

	/** the cells that spell word over neighbouring tiles, claiming the most tiles not yet mover's; null if none */
	int[] findPath(String word, LetterTile.Owner mover, boolean freeOnly) {
		best = null;
		bestGain = -1;
		int[] cells = new int[word.length()];
		for (int i = 0; i < tiles.length && bestGain < word.length(); i++)
			search(word, 0, i, cells, 0, mover, freeOnly);
		return best;
	}

	private void search(String word, int k, int cell, int[] cells, int gain, LetterTile.Owner mover, boolean freeOnly) {
		if (tiles[cell].getChar() != word.charAt(k) || (freeOnly && owners[cell] != null))
			return;
		for (int j = 0; j < k; j++)
			if (cells[j] == cell)
				return;
		cells[k] = cell;
		if (owners[cell] != mover)
			gain++;
		if (k == word.length() - 1) {
			if (gain > bestGain) {
				bestGain = gain;
				best = cells.clone();
			}
			return;
		}
		for (int next = 0; next < tiles.length && bestGain < word.length(); next++)
			if (adjacent(cell, next))
				search(word, k + 1, next, cells, gain, mover, freeOnly);
	}

	/** every tile of word on free cells */
	public boolean isPerfectFit(String word, boolean nextTurn) {
		return findPath(word, nextTurn ? LetterTile.Owner.eComputer : LetterTile.Owner.eUser, true) != null;
	}

	/** -1 when word cannot be traced or wins no tile, else the tiles it would win */
	public int evaluateWord(String word, boolean nextTurn) {
		findPath(word, nextTurn ? LetterTile.Owner.eComputer : LetterTile.Owner.eUser, false);
		return bestGain > 0 ? bestGain : -1;
	}

	public void placeComputerWord(String word, boolean perfect) {
		int[] cells = findPath(word, LetterTile.Owner.eComputer, perfect);
		if (cells == null)
			cells = findPath(word, LetterTile.Owner.eComputer, false);
		if (cells == null)
			return;
		claim(cells, LetterTile.Owner.eComputer);
		computerPoints++;
		addMark(1, cells[cells.length - 1]);
	}

	private void claim(int[] cells, LetterTile.Owner owner) {
		for (int c : cells) {
			owners[c] = owner;
			tiles[c].setOwner(owner);
			// green for the user's tiles, blue for the computer's
			tiles[c].setSelected(owner == LetterTile.Owner.eUser);
			tiles[c].setHighlighted(false);
		}
	}

	private void addMark(int num, int cell) {
		int x = boardLeft + (cell % boardSize) * cellSize + cellSize / 2, y = boardTop + (cell / boardSize) * cellSize;
		effects.add(new FloatingText().setValue(num, cellSize).setFrom(x, y - cellSize).setTo(x, y).start());
	}

	/** the traced letters */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (int c : path)
			sb.append(tiles[c].getChar());
		return sb.toString();
	}

	/** the user's word points */
	public void changeScore(int num) {
		userPoints += num;
		addMark(num, path.isEmpty() ? boardSize * boardSize / 2 : path.get(path.size() - 1));
	}

	/** who has just played: the user's traced word becomes his */
	public void setTurn(LetterTile.Owner player) {
		if (player == LetterTile.Owner.eUser && !path.isEmpty()) {
			int[] cells = new int[path.size()];
			for (int i = 0; i < cells.length; i++)
				cells[i] = path.get(i);
			claim(cells, player);
			path.clear();
			if (broadcastListener != null)
				broadcastListener.setNextButtonVisible(false);
		}
	}

	/** hands the turn over; false when the board is full and the game is over */
	public boolean switchTurn(boolean toUser) {
		userTurn = toUser;
		for (LetterTile.Owner o : owners)
			if (o == null)
				return true;
		if (!gameOver && owners.length > 0) {
			gameOver = true;
			if (broadcastListener != null)
				broadcastListener.onGameOver();
		}
		return false;
	}

	public boolean isUserTurn() {
		return userTurn;
	}

	public void getScores(int[] out) {
		out[0] = userPoints;
		out[1] = computerPoints;
		for (LetterTile.Owner o : owners) {
			if (o == LetterTile.Owner.eUser)
				out[0]++;
			else if (o == LetterTile.Owner.eComputer)
				out[1]++;
		}
	}

	public void reset() {
		for (LetterTile t : tiles)
			t.stopMotion();
		tiles = new LetterTile[0];
		owners = new LetterTile.Owner[0];
		path.clear();
		clearLetters();
		userPoints = computerPoints = 0;
		userTurn = true;
		gameOver = false;
		if (broadcastListener != null)
			broadcastListener.setNextButtonVisible(false);
	}

	public void release() {
		stopDrawing();
		reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!userTurn || gameOver || cellSize <= 0)
			return false;
		int x = (int) e.getX() - boardLeft, y = (int) e.getY() - boardTop;
		if (x < 0 || y < 0 || x >= cellSize * boardSize || y >= cellSize * boardSize)
			return true;
		int cell = (y / cellSize) * boardSize + x / cellSize, last = path.isEmpty() ? -1 : path.get(path.size() - 1);
		// a word is traced in one drag: the down starts it, moves add neighbours or step back
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			performClick();
			path.clear();
			path.add(cell);
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			if (path.size() >= 2 && cell == path.get(path.size() - 2))
				path.remove(path.size() - 1);
			else if (last != -1 && adjacent(cell, last) && !path.contains(cell))
				path.add(cell);
		}
		for (int i = 0; i < tiles.length; i++)
			tiles[i].setHighlighted(path.contains(i));
		if (broadcastListener != null)
			broadcastListener.setNextButtonVisible(path.size() >= 2);
		return true;
	}

	@Override
	void drawBoard(Canvas c) {
		c.drawColor(0xfff3e9c6);
		for (LetterTile t : tiles)
			t.draw(c);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int frmt, int w, int h) {
		screenWidth = w;
		screenHeight = h;
		layoutTiles();
	}
}
