/*
 * Sprites are made in setWord: one per letter of the word, skipping spaces and commas, and up to
 * as many flipped decoys, all paused at first. run loops every 50 ms while running. Each frame
 * paints the background, the middle line with its gap, and the sprites, unpausing them. A tap on a
 * sprite carrying the next expected letter removes it and shortens currentWord; the last letter
 * stops everything and calls the listener. A tap on any other sprite asks queryHint and counts a
 * wrong tap unless vetoed. The static size, gap and passedGap fields are shared with WordSprite.
 */
package com.valrivel;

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

import com.jaldaren.R;

import java.util.ArrayList;

/**
 * Board of the exchange test: the letters of the word (upper half) and decoy letters (lower half,
 * flipped sprites) bounce in their halves and swap halves through the gap in the middle line.
 * The letters of the word are tapped in order; the listener is run_draw_word's.
 */
public class exchange_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	static int screenWidth;
	static int screenHeight;
	static Rect gapRect = new Rect();
	static boolean passedGap = false;
	static int minSpeed = 6;
	static int speedRange = 12;

	private Bitmap blockBitmap, redBlockBitmap, backgroundBitmap;
	private final ArrayList<WordSprite> sprites = new ArrayList<WordSprite>();
	private String currentWord = null;
	private int wrongCount = 0;
	private volatile boolean running = true;
	private Typeface typeface;
	private String letterPool;
	private Paint linePaint = new Paint();
	private run_draw_word.WordListener listener = null;

	public exchange_draw_word(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		blockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.widget_bg);
		redBlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.widget_red_bg);
		typeface = AppUtils.getCustomTypeface(context);
		letterPool = context.getString(R.string.test_korea_chars);
		linePaint.setColor(Color.DKGRAY);
		linePaint.setStrokeWidth(4f);
	}

	private void addSprite(char letter, boolean flipped) {
		WordSprite sprite = new WordSprite(blockBitmap, flipped, true);
		sprite.setLetter(letter, typeface);
		// Sprites stand still until the board is drawn (see run).
		sprite.setPaused(true);
		synchronized (sprites) { sprites.add(sprite); }
	}

	public void setWord(String word) {
		currentWord = "";
		boolean latin = false;
		for (char c : word.toCharArray()) {
			if (c == ' ' || c == ',') continue;
			addSprite(c, false);
			currentWord += c;
			// latin becomes true when any letter is below 128, which switches the decoys to the
			// Latin pool.
			latin |= (c < 128);
		}
		String pool = latin ? "aeioucrsnwh" : letterPool;
		// As many decoys as letters, taken from the pool letters not in the word.
		for (int n = 0; n < currentWord.length(); n++) {
			int k = (int) (Math.random() * pool.length());
			// The loop walks forward from a random start at most one full turn of the pool,
			// skipping letters that are in the word; decoys may repeat.
			for (int i = 0; i < pool.length() && currentWord.indexOf(pool.charAt(k)) != -1; i++) k = (k + 1) % pool.length();
			// When every pool letter is in the word, no decoy is found and no further decoys are
			// added.
			if (currentWord.indexOf(pool.charAt(k)) != -1) break;
			addSprite(pool.charAt(k), true);
		}
	}

	public void setBroadcaseListener(run_draw_word.WordListener listener) { this.listener = listener; }

	public void clearBlocks() {
		stop();
		if (listener != null) listener.onPause(1000);
	}

	public void stop() {
		running = false;
		synchronized (sprites) {
			for (WordSprite sprite : sprites) sprite.stop();
			sprites.clear();
		}
	}

	private WordSprite spriteAt(int x, int y, boolean expected) {
		synchronized (sprites) {
			for (WordSprite sprite : sprites)
				if (sprite.m_rect.contains(x, y) && (sprite.getLetter() == currentWord.charAt(0)) == expected)
					return sprite;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// currentWord is null before setWord and empty after the last letter, so taps at those
		// times do nothing.
		if (event.getAction() != MotionEvent.ACTION_DOWN || currentWord == null || currentWord.length() == 0) return true;
		int x = (int) event.getX(), y = (int) event.getY();
		WordSprite hit = spriteAt(x, y, true);
		if (hit != null) {
			char c = hit.getLetter();
			hit.stop();
			synchronized (sprites) { sprites.remove(hit); }
			// A right tap resets the count, so the red hint needs two new wrong taps to come back.
			wrongCount = 0;
			currentWord = currentWord.substring(1);
			if (listener != null) listener.onLetterMatched(c);
			if (currentWord.length() == 0) clearBlocks();
		} else if (spriteAt(x, y, false) != null && listener != null) {
			// The one-element array lets the listener answer by setting veto[0].
			boolean[] veto = new boolean[]{ false };
			listener.queryHint(veto);
			if (!veto[0]) wrongCount++;
		}
		return true;
	}

	@Override
	public void run() {
		while (running) {
			Canvas canvas = null;
			SurfaceHolder holder = getHolder();
			try {
				Thread.sleep(50);
				// Frames are skipped while there is no valid surface to draw on.
				if (holder.getSurface() == null || !holder.getSurface().isValid()) continue;
				canvas = holder.lockCanvas();
				if (backgroundBitmap != null) canvas.drawBitmap(backgroundBitmap, 0, 0, null);
				else canvas.drawColor(Color.WHITE);
				// A sprite that went through the gap moves the gap elsewhere on the line.
				if (passedGap) {
					passedGap = false;
					// left is below two thirds of the width and the gap is one third wide, so it
					// stays on screen: width 900 gives left up to 599 and right up to 899.
					int left = (int) (Math.random() * screenWidth * 2 / 3);
					gapRect.set(left, gapRect.top, left + screenWidth / 3, gapRect.bottom);
				}
				canvas.drawLine(0, screenHeight / 2, gapRect.left, screenHeight / 2, linePaint);
				canvas.drawLine(gapRect.right, screenHeight / 2, screenWidth, screenHeight / 2, linePaint);
				synchronized (sprites) {
					for (WordSprite sprite : sprites) {
						// Unpausing happens on every frame, so sprites start moving only once a
						// frame is drawn.
						sprite.setPaused(false);
						// After the second wrong tap the expected letter turns red.
						sprite.draw(canvas, wrongCount >= 2 && sprite.getLetter() == currentWord.charAt(0), redBlockBitmap);
					}
				}
			} catch (Exception e) {
			} finally {
				// The canvas is posted even when a frame throws, so the surface never stays
				// locked.
				if (canvas != null) holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) { }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// The gap starts as the middle third of the line, 20 pixels high around it.
		gapRect.set(width / 3, height / 2 - 10, width * 2 / 3, height / 2 + 10);
		synchronized (sprites) {
			// Existing sprites are scattered again to fit the new size.
			for (WordSprite sprite : sprites) sprite.placeRandomly();
		}
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.def_bg1);
		// The background is scaled to the surface; until it is set, frames are painted white.
		if (bitmap != null) backgroundBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { }
}
