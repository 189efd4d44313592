/*
 * Runs a word-alignment puzzle on a SurfaceView. loadWords gathers up to wordCount words,
 * populateColumns splits each word's Kr text into per-position columns of unique LetterBubble
 * tiles, and layoutTiles stacks each column across a middle selection row. Dragging or tapping a
 * column shifts it by whole cells and reports the selection-row letters to the BroadcastListener;
 * solveWord checks that string against unsolved words. A draw thread started in surfaceCreated
 * repaints about every 50 ms while holding the view's lock. setWordCount, addEffect and the
 * background swap take the same lock.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

public class type_shift_draw_word extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	private volatile boolean running = true;
	private Thread drawThread = null;
	private SurfaceHolder surfaceHolder = null;
	// variables defining puzzle size
	private int wordCount, wordLength;

	// following are overridden when surfaceChanged() is called
	static int screenWidth, screenHeight;

	// base width and height for each letter tile in game field
	private int cellWidth, cellHeight;
	private ArrayList<Map<String, String>> wordList = null;
	private ArrayList<Boolean> solvedFlags = null;
	// list of columns over which the word to solve is split, to show
	private ArrayList<ArrayList<LetterBubble>> columns = null;
	private ArrayList<FloatingText> effects = null;
	private Rect headerRect = null, selectionRect = null, footerRect = null;
	// Paint setting for header/footer and selection rectangles
	private Paint selectionPaint = null, overlayPaint = null;
	private Bitmap backgroundBitmap = null;
	private Typeface typeface = null;
	private int busyCount = 0; // > 0 while the board is being rebuilt
	private BroadcastListener broadcastListener = null;

	public interface BroadcastListener {
		void onSubmit(String s);
	};

	private ArrayList<LetterBubble> selectedColumn = null;
	private LetterBubble selectedTile = null;
	private boolean dragging = false;
	private long touchDownTime;
	private int touchDownX, touchDownY;

	/**
	 * A tap is a release within 200 ms of the down that moved no more than 25 px on either axis;
	 * the arguments come in the order x1, x2, y1, y2.
	 */
	private boolean isTap(float x1, float x2, float y1, float y2) {
		if ((System.currentTimeMillis() - touchDownTime) < 200) {
			// check if drag distance is too much
			float dx = Math.abs(x1 - x2), dy = Math.abs(y1 - y2);
			if (dx > 25 || dy > 25)
				return false;
			return true;
		}
		return false;
	}

	private void computeCellSize() {
		// Integer division happens before scaling: a width of 1080 with wordLength 5 gives 216*0.9
		// = 194, and a height of 1920 with wordCount 3 splits into 5 rows for 384*0.9 = 345. A
		// column has at most wordCount tiles, so 2*wordCount-1 rows hold it whether its first or
		// its last tile sits on the middle row.
		cellWidth = (int) (screenWidth / wordLength * 0.9f);
		cellHeight = (int) (screenHeight / (wordCount * 2 - 1) * 0.9f);
	}

	/**
	 * Calls stopRunning on each active tile, then empties every column and the effect list; the
	 * column lists themselves stay in place.
	 */
	protected void clearTiles() {
		if (columns != null) {
			for (ArrayList<LetterBubble> col : columns) {
				for (LetterBubble t : col) {
					if (t != null && t.isActive()) {
						t.stopRunning();
					}
				}
				col.clear();
			}
		}
		if(effects != null)
			effects.clear();
	}
	private void populateColumns() {
		columns = new ArrayList<ArrayList<LetterBubble>>();
		for(Map<String,String> w: wordList) {
			// Words without Kr text are skipped, so a column can hold fewer tiles than there are
			// words.
			String kr = AppUtils.stripTags(w.get("Kr"));
			if(kr == null) continue;
			for(int i = 0; i < kr.length() && i < wordLength; ++i) {
				LetterBubble t = new LetterBubble();
				// Each position before the last holds one character, and the last tile takes the
				// rest of the word: a 6-letter word on a 4-column board puts its final 3 letters
				// in column 3.
				if(i < wordLength - 1)
					t.setCharText(kr.charAt(i), typeface);
				else
					t.setText(kr.substring(i), typeface);
				ArrayList<LetterBubble> col = null;
				if(i < columns.size())
					col = columns.get(i);
				else {
					col = new ArrayList<LetterBubble>();
					columns.add(col);
				}
				// A text already present in the column is not added again, so words sharing a
				// letter at the same position share one tile.
				boolean preExist = false;
				for(LetterBubble other: col) {
					if(other.getText().equals(t.getText())) {
						preExist=true;
						break;
					}
				}
				if(!preExist) {
					// new guess
					t.setState(LetterBubble.BubbleState.eState3);
					t.setIndex(i); // spans from 0..wordLength-1
					// Inserting at a random index from 0 to the current size shuffles the column's
					// order.
					col.add(((int)(Math.random()*300))%(col.size() + 1), t);
				}
			}
		}
	}
	private void layoutTiles() {
		if(columns == null || columns.size() == 0) return;
		// layout basic letters
		int yIndex, xIndex, yPos, xPos;
		// This is the top of a block of 2*wordCount-1 rows centered vertically: a height of 1920,
		// a cell of 345 and wordCount 3 give (1920-2070+345)/2 = 97.
		yPos = (screenHeight - wordCount * 2 * cellHeight + cellHeight)/2;
		// The header covers the rows above index wordCount-1 and the footer the rows below it,
		// leaving that single row, inset by a pixel on each side, as the selection row.
		headerRect.set(0, 0, screenWidth, yPos + (wordCount - 1)*cellHeight - 1);
		footerRect.set(0, yPos + wordCount*cellHeight+1, screenWidth, screenHeight);
		selectionRect.set(0, headerRect.bottom+1, screenWidth, footerRect.top - 1);
		xPos = (screenWidth - wordLength * cellWidth) / 2;
		xIndex = 0;
		for(ArrayList<LetterBubble> col: columns) {
			// This starting row puts tile (size-1)/2 on the selection row: with wordCount 3, a
			// column of 3 tiles fills rows 1, 2 and 3, and a column of 2 fills rows 2 and 3.
			yIndex = wordCount - (col.size() + 1)/2;
			if(col.size() <= 0)	{
				++xIndex; continue;
			}
			
			for(LetterBubble t: col) {
				t.setSelected(false);
				// Tiles are one pixel smaller than the cell, leaving a gap between neighbours, and
				// are placed without animation.
				t.resize(cellWidth - 1, cellHeight - 1);
				t.setStartPosition(xPos + xIndex*cellWidth, yPos + yIndex*cellHeight, false);
				++yIndex;
			}
			++xIndex;
		}
	}

	/**
	 * Guards the random fill in loadWords, whose loop ends only when enough words of exactly this
	 * length have been added or a null entry is drawn.
	 */
	private boolean hasWordOfLength(List<Map<String,String>> list, int length, Pattern p) {
		for(Map<String,String> m: list) {
			if(m == null) continue;
			String kr = AppUtils.stripTags(m.get("Kr"));
			if(kr != null && kr.length() == length && !p.matcher(kr).find())
				return true;
		}
		return false;
	}
	private void loadWords() {
		wordList = new ArrayList<Map<String,String>>();
		solvedFlags = new ArrayList<Boolean>();
		// Starts at MAX_VALUE so the first accepted word sets it; after that it holds the shortest
		// accepted length.
		wordLength = Integer.MAX_VALUE;
		Map<String, String> w;
		Pattern p = Pattern.compile("[ \u3000~\uff5e\u2026]");
		// Pulls words from AppState until wordCount are accepted or a null comes back; words
		// containing any character of p are skipped, and continue still evaluates the loop
		// condition.
		do {
			w = AppState.getInstance().nextWord();
			if(w != null) {
				String kr = AppUtils.stripTags(w.get("Kr"));
				if(kr != null) {
					if(p.matcher(kr).find())
						continue;
					wordList.add(w);
					solvedFlags.add(false);
					wordLength = Math.min(wordLength, kr.length());
				}
			}
		} while(wordList.size() < wordCount && w != null);

		int length = wordLength;
		// If no word was accepted, a random length of 3, 4 or 5 is used for the fill.
		if(length == Integer.MAX_VALUE)
			length = 3 + (int) (Math.random() * 3); // 3..5 range
		// not enough words, so fill up from the shared word list
		if(wordList.size() < wordCount) {
			List<Map<String,String>> vocabWordList = WordBook.getInstance().getWordList();
			if(vocabWordList != null && vocabWordList.size() > 0
					&& hasWordOfLength(vocabWordList, length, p)) {
				int i;
				do {
					// Picks a random index into the shared list; only entries of exactly the
					// target length and without p characters are taken.
					i = (int)(Math.random()*500000)%vocabWordList.size();
					if((w = vocabWordList.get(i)) != null) {
						String kr = AppUtils.stripTags(w.get("Kr"));
						if(kr != null && kr.length() == length) {
							if(p.matcher(kr).find())
								continue;
							wordList.add(w);
							solvedFlags.add(false);
							wordLength = Math.min(wordLength, kr.length());
						}
					}
				} while(wordList.size() < wordCount && w != null);
			}
		}
		populateColumns();
		
		// Layout needs the surface size, so before surfaceChanged has run, screenWidth is 0 and
		// layout waits for that callback.
		if(screenWidth > 0) {
			computeCellSize();
			layoutTiles();
		}
	}
	private void addEffect(int num, float x, float y, float ydelta) {
		synchronized (this) {
			// The text floats from ydelta above y down to y, and the lock keeps the draw thread
			// from iterating over effects during the add.
			effects.add((new FloatingText()).setValue(num, cellHeight)
					.setFrom((int)x, (int)(y - ydelta)).setTo((int)x, (int)y).start());
		}
	}
	private void init(Context context) {
		columns = null;
		effects = new ArrayList<FloatingText>();
		headerRect = new Rect();
		selectionRect = new Rect();
		footerRect = new Rect();
		
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.WHITE);
		overlayPaint.setAlpha(60);
		overlayPaint.setStyle(Paint.Style.FILL);
		selectionPaint = new Paint();
		selectionPaint.setColor(Color.GRAY);
		selectionPaint.setAlpha(250);
		selectionPaint.setStyle(Paint.Style.FILL);
		
		// If registering the callback or loading the typeface fails, the error is ignored and
		// typeface may stay null.
		surfaceHolder = getHolder();
		try {
			surfaceHolder.addCallback(this);
			typeface = AppUtils.getCustomTypeface(context);
		} catch (Exception e) {
		}
	}

	public type_shift_draw_word(Context ctx, AttributeSet attrs, int defs) {
		super(ctx, attrs, defs);
		init(ctx);
	}

	public type_shift_draw_word(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
		init(ctx);
	}

	/**
	 * release the binding with managers and Bitmap.
	 */
	public void release() {
		// Clearing running ends the draw loop; the tiles are stopped and the background bitmap is
		// recycled.
		running = false;
		if (surfaceHolder != null)
			surfaceHolder.removeCallback(this);
		clearTiles();
		if(backgroundBitmap != null && !backgroundBitmap.isRecycled())
			backgroundBitmap.recycle();
		backgroundBitmap = null;
	}

	public Map<String, String> solveWord(String kr) {
		Map<String, String> w;
		String s;
		for(int i = 0; i < wordList.size(); ++i ) {
			w = wordList.get(i);
			s = AppUtils.stripTags(w.get("Kr"));
			// Matches only unsolved words, ignoring case; the first match marks the tiles on the
			// selection row solved and is returned, and no match returns null.
			if(s != null && !solvedFlags.get(i) && s.equalsIgnoreCase(kr)) {
				markSelectedSolved();
				solvedFlags.set(i, true);
				return w;
			}
		}
		return null;
	}
	
	String getGuessCount() {
		int total = 0, correct = 0;
		// Counts the tiles flagged selected, which markSelectedSolved sets, against all tiles,
		// giving a result such as "3/9".
		for(ArrayList<LetterBubble> col: columns) {
			for(LetterBubble t: col) {
				++total;
				if(t.isSelected()) ++correct;
			}
		}
		return "" + correct + "/" + total;
	}
	String getText() {
		if(selectionRect == null) return null;
		StringBuilder sb = new StringBuilder();
		for(ArrayList<LetterBubble> col: columns) {
			for(LetterBubble t: col) {
				// Takes, for each column, the first tile whose start Y lies within the selection
				// row; a column with no such tile adds nothing.
				if(selectionRect.top <= t.getStartY() && t.getStartY() <= selectionRect.bottom) {
					sb.append(t.getText());
					break;
				}
			}
		}
		return sb.toString();
	}
	/**
	 * get the word list to solve the puzzle
	 */
	public ArrayList<Map<String, String>> getWordList() {
		return wordList;
	}

	public int getWords() {
		return wordList != null? wordList.size() : 0;
	}
	void markSelectedSolved() {
		for(ArrayList<LetterBubble> col: columns) {
			for(LetterBubble t: col) {
				if(selectionRect.top <= t.getStartY() && t.getStartY() <= selectionRect.bottom) {
					t.setState(LetterBubble.BubbleState.eState1);
					t.setSelected(true);
					break;
				}
			}
		}
	}
	/**
	 * Show the effect on screen center
	 */
	public void showEffect(int resId) {
		addEffect(resId, screenWidth/2, screenHeight/2, cellHeight*2);
	}

	/**
	 * Reloads the words and rebuilds the board under the lock, while busyCount makes the draw
	 * thread skip frames.
	 */
	public synchronized void setWordCount(int count) {
		wordCount = count;
		busyCount++;
		loadWords();
		busyCount--;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int x, y, i;
		x = (int) e.getX();
		y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only the first down of a gesture picks a column, the one whose first tile spans x.
			// Every tile in it is held, and the tile with the smallest hitDistance becomes
			// selectedTile; a down outside all columns is not consumed.
			if(!dragging) {
				dragging = true;
				touchDownTime = System.currentTimeMillis();
				touchDownX = x; touchDownY = y;
				selectedColumn = null;
				selectedTile = null;
				for (ArrayList<LetterBubble> col : columns) {
					if ((col.get(0)).containsX(x)) {
						selectedColumn = col; //  drag tiles of this column.
						i = -1;
						for (LetterBubble t : col) {
							t.setHeld(true);
							// pick the tile nearest to the touch point
							int d = t.hitDistance(x, y);
							if(d == -1) continue;
							else if(i == -1 || i > d) {
								i = d; selectedTile = t;
							}
							
						}
						return true;
					}
				}
				return false;
			}
			// a down while already dragging moves the held column
		case MotionEvent.ACTION_MOVE:
			if(selectedColumn != null) {
				// drag tiles
				for (LetterBubble t : selectedColumn) {
					// The offset is the total drag since the down, not the distance since the last
					// move event.
					t.offsetPosition(0, y - touchDownY);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(selectedColumn != null) {
				int steps;
				if(dragging && this.isTap(touchDownX, x, touchDownY, y)) {
					if(selectedTile != null) {
						// A tap on a tile moves the column until that tile reaches the selection
						// row. A tap on empty column space moves the column one cell down if above
						// the row, one cell up if below it, or not at all if on it.
						steps = (selectionRect.top - selectedTile.getStartY())/cellHeight;
					} else if(y <= selectionRect.bottom)
						steps = (y < selectionRect.top)? 1: 0;
					else {
						steps = -1;
					}
					// Zero steps only releases and settles the tiles, without a submit.
					if(steps == 0) {
						for(LetterBubble t: selectedColumn) {
							t.setHeld(false);
							t.startMoving(true);
						}
						dragging = false;
						return true;
					}
					this.performClick();
				} else {
					float dy = (float)(y - touchDownY)/cellHeight;
					// The drag distance in cells is rounded away from zero: -1.2 cells gives -2,
					// and 0.3 gives 1.
					steps = (y - touchDownY) < 0 ? (int) Math.floor(dy): (int) Math.ceil(dy);
				}
				// keep a tile of the column on the selection row
				i = selectionRect.top;
				if(steps > 0) {
					// Clamps the move so the first tile goes no lower than the selection row and
					// the last tile no higher: a first tile two cells above the row limits a
					// downward move to 2 steps.
					i = (i - selectedColumn.get(0).getStartY())/cellHeight;
					if(steps > i) steps = i;
				} else {
					i = (i - selectedColumn.get(selectedColumn.size() - 1).getStartY())/cellHeight;
					if(steps < i) steps = i;
				}
				for(LetterBubble t: selectedColumn) {
					t.setHeld(false);
					t.setStartPosition(t.getStartX(), t.getStartY() + (cellHeight*steps), true);
					t.startMoving(true);
				}
				// Reports the letters now on the selection row, read from the new start positions.
				if(broadcastListener != null)
					broadcastListener.onSubmit(this.getText());
			}
			dragging = false;
			return true;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
	@Override
	public void run() {
		while (running) {
			Canvas c = null;
			try {
				if (surfaceHolder == null)
					continue;
				if (!surfaceHolder.getSurface().isValid())
					continue;
				// Each frame sleeps 50 ms, and the frame is skipped while busyCount shows that a
				// rebuild is under way.
				Thread.sleep(50);
				if (busyCount > 0)
					continue;
				c = surfaceHolder.lockCanvas();
				// Holding the lock while drawing keeps the tile lists, the effects and the
				// background from changing mid-frame.
				synchronized (this) {
					c.drawBitmap(backgroundBitmap, 0, 0, null);
					if(selectionRect != null)
						c.drawRect(selectionRect, selectionPaint);
					if(columns != null && !columns.isEmpty()) {
						for(ArrayList<LetterBubble> col: columns) {
							if(col == null || col.isEmpty()) continue;
							// Busy tiles are drawn after the rest of their column so they appear
							// on top.
							for (LetterBubble t : col) {
								if (!t.isBusy())
									t.draw(c);
							}
							for (LetterBubble t : col) {
								if (t.isBusy())
									t.draw(c);
							}
						}
					}
					// Translucent white overlays drawn over the tiles dim every row except the
					// selection row.
					if(headerRect != null)
						c.drawRect(headerRect, overlayPaint);
					if(footerRect != null)
						c.drawRect(footerRect, overlayPaint);
					if (effects != null && !effects.isEmpty()) {
						for (ListIterator<FloatingText> it = effects.listIterator(); it
								.hasNext();) {
							FloatingText t = it.next();
							// Finished effects are removed through the iterator during drawing.
							if (t.isAlive()) {
								t.draw(c);
							} else {
								// remove the effect after time elapsed
								it.remove();
							}
						}
					}
				}
				// end painting
			} catch (Exception ex) {
				// The canvas is posted back even when drawing fails; ordinary exceptions skip to
				// the next frame, and other throwables end the thread.
				if (c != null && surfaceHolder != null)
					surfaceHolder.unlockCanvasAndPost(c);
				continue;
			} catch (Throwable ex) {
				if (c != null && surfaceHolder != null)
					surfaceHolder.unlockCanvasAndPost(c);
				throw ex;
			}
			if (c != null && surfaceHolder != null)
				surfaceHolder.unlockCanvasAndPost(c);
		}
	}

	public void setBroadcaseListener(BroadcastListener b) {
		broadcastListener = b;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int frmt, int w,
			int h) { // got the size set now.
		// The board is laid out again only when the size changes, but the background is reloaded
		// and rescaled on every call.
		if (screenWidth != w || screenHeight != h) {
			busyCount++;
			screenWidth = w;
			screenHeight = h;
			computeCellSize();
			layoutTiles(); // resize the board
			busyCount--;
		}
		try {
			Bitmap temp_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			if(temp_bitmap != null) {
				Bitmap scaled = Bitmap.createScaledBitmap(temp_bitmap, screenWidth, screenHeight, false);
				if(scaled != temp_bitmap && !temp_bitmap.isRecycled())
					temp_bitmap.recycle();
				Bitmap old;
				// The swap happens under the lock and the old bitmap is recycled afterwards, so
				// the draw thread never paints a recycled bitmap.
				synchronized (this) {
					old = backgroundBitmap;
					backgroundBitmap = scaled;
				}
				if(old != null && old != scaled && !old.isRecycled())
					old.recycle();
			}
		} catch(Exception ex) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		Thread mThread;
		mThread = new Thread(this);
		// Each creation of the surface starts a new draw thread.
		running = true;
		drawThread = mThread;
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Joining the draw thread means it no longer touches the surface once this returns; an
		// interrupt during the wait is restored on the current thread.
		running = false;
		Thread t = drawThread;
		drawThread = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
