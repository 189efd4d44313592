/*
 * Holds one movable letter tile: its rectangle, its gradient and text paints, and a background
 * thread that moves it toward a target every 200 ms while an animation mode is set. Callers must
 * call init before setSize, applyStyle, setTypeface or draw, because those use the paints init
 * creates. moveTo, moveCenterTo and shake set a target and a mode under the tile's lock, and
 * returnHome sets them without it. animateStep takes the same lock, advances the position and
 * refreshes the bounds. While loading, the tile draws answerChar on the gradient; after
 * setTypeface it draws a gray tile with displayChar or a placeholder.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

class LetterTile2 implements Runnable {
	private int width, height;
	private Paint textPaint;
	private int textOffsetX = 0, textOffsetY = 0;
	private RectF bounds;
	private int posX, posY;
	private int gradientStart, gradientEnd;
	private char answerChar;
	/**
	 * The '=' value marks a hidden letter, which setTypeface and draw treat as the placeholder.
	 */
	private char displayChar = '=';
	private boolean solved = false;
	private boolean selected = false;
	private Paint shapePaint = null, shadowPaint = null;
	private boolean loading = true;
	private int homeX, homeY;
	/**
	 * Clearing running ends the thread loop; finished makes the thread stop itself once the tile
	 * reaches its target.
	 */
	private volatile boolean running = true, finished = false;
	private int moveMode = 0; /* 0: still; 1: ease to target; 2: fast move to target */
	private int targetX, targetY;

	LetterTile2() {
		bounds = new RectF();
		// This runs before init and setSize, so width and height are still zero and shapePaint is
		// null; only the position and the bounds are set.
		randomizePosition();
		(new Thread(this)).start();
	}

	/**
	 * Keeps bounds and the gradient aligned with the current position; it must follow every
	 * position or size change, or hit tests and overlap checks use a stale rectangle.
	 */
	private void updateShader() {
		bounds.set(posX, posY, posX + width, posY + height);
		if (shapePaint != null) {
			Shader shader = new LinearGradient(posX, posY,
					posX + width, posY + height, gradientStart,
					gradientEnd, Shader.TileMode.MIRROR);
			shapePaint.setShader(shader);
		}
	}
	private synchronized void animateStep() {
		// Once the Manhattan distance drops under 5 px, the tile snaps to the target, ends the
		// move, clears selection, and stops its thread if finish was called.
		if(Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5) {
			moveMode = 0;
			this.selected = false;
			posX = targetX; posY = targetY;
			if(finished) stop();
		} else {
			if(moveMode == 1) {
				// Mode 1 covers a third of the remaining gap per step: going from 0 toward 90, the
				// tile moves to 30, then 50, then 63.
				posX = posX + (targetX - posX)/3; // 1/3 difference
				posY = posY + (targetY - posY)/3; // 1/3 difference
			} else {
				// Mode 2 covers two thirds of the gap per step: going from 0 toward 90, the tile
				// moves to 60, then 80.
				posX = (targetX*2 + posX)/3; // double weight
				posY = (targetY*2 + posY)/3; // double weight
			}
		}
		updateShader();
	}
	private void randomizePosition() {
		// The Y position is always at least 5 px from the top edge.
		posX = (int) (Math.random() * (puzzle_word_draw_word.screenWidth - width));
		posY = (int) (5 + Math.random() * (puzzle_word_draw_word.screenHeight - height - 5));
		updateShader();
	}
	void setHome(int x, int y, boolean animate) {
		homeX = x; homeY = y;
		if(!animate) {
			posX = homeX; posY = homeY;
			updateShader();
		}
	}
	void setSelected(boolean b) {
		selected = b;
	}
	synchronized void moveCenterTo(int x, int y, boolean animate) {
		if(animate) {
			targetX = x - width/2; targetY = y - height/2;
			moveMode = 2; // move to the position
		} else {
			moveMode = 0; this.selected = false;
			posX = x - width/2; posY = y - height/2;
			updateShader();
		}
	}
	synchronized void moveTo(int x, int y, boolean animate) {
		if(animate) {
			targetX = x; targetY = y;
			moveMode = 1; // move to target
		} else {
			moveMode = 0; this.selected = false;
			posX = x; posY = y;
			updateShader();
		}
	}
	void setTypeface(Typeface typeFace) {
		loading = false;
		// The placeholder gets a lighting filter that multiplies by gray and adds red, while real
		// letters get black text; the text size is 0.8 of the width here, against 0.6 while
		// loading.
		if(displayChar == '=') // placeholder char
			textPaint.setColorFilter(
					new LightingColorFilter(Color.GRAY, Color.RED));
		else
			textPaint.setColor(Color.BLACK);
		if(typeFace != null) textPaint.setTypeface(typeFace);
		textPaint.setTextSize(width*0.8f);
		textOffsetX = width/2;
		// The baseline offset centers the glyph vertically, since ascent is negative: height 100,
		// ascent -60 and descent 15 give (100+45)/2 = 72.
		textOffsetY = (int)((height - (textPaint.descent() + textPaint.ascent())) * 0.5f);
	}
	boolean isAlive() {
		return running && !finished;
	}
	void stop() {
		running = false;
	}
	void finish() {
		finished = true;
	}
	protected void draw(Canvas c) {
		// The shadow is larger while the tile is moving, so the tile looks lifted.
		float shadowRadius = moveMode > 0 ? 8 : 1;
		if(loading) {
			shapePaint.setShadowLayer(shadowRadius/2, shadowRadius, shadowRadius, Color.DKGRAY);
			c.drawRect(bounds, shapePaint);
			c.drawText("" + answerChar, posX + textOffsetX, posY + textOffsetY, textPaint);
		} else {
			shadowPaint.setShadowLayer(shadowRadius/2, shadowRadius, shadowRadius, Color.DKGRAY);
			c.drawRect(bounds, shadowPaint);
			// The bitmap is used only when the tile is at least two thirds as wide as it is tall;
			// narrower tiles show "?" instead.
			if(displayChar == '=' && puzzle_word_draw_word.hiddenLetterBitmap != null) {
				// draw the placeholder image
				if(width*3 >= height*2)
					c.drawBitmap(puzzle_word_draw_word.hiddenLetterBitmap,
						posX + (width*0.5f - height*0.33f), 
						posY + height/5.8f, textPaint);
				else
					c.drawText("?", posX + textOffsetX, posY + textOffsetY, textPaint);
			} else
				c.drawText("" + displayChar, posX + textOffsetX, posY + textOffsetY, textPaint);
		}
	}

	int getTileWidth() {
		return width;
	}
	
	public char getDisplayChar() {
		return displayChar;
	}

	char getAnswerChar() {
		return answerChar;
	}

	void getGradientColors(int[] v) {
		v[0] = gradientStart; v[1] = gradientEnd;
	}
	boolean isSolved() {
		return solved;
	}
	int getPosX() {
		return posX;
	}
	int getPosY() {
		return posY;
	}
	
	/**
	 * return
	 * 	-1: when (x, y) is not on the tile
	 *  distance when (x, y) is on the tile.
	 */
	int hitDistance(int x, int y) {
		if(bounds.contains(x,  y)) {
			// Returns the squared distance from the touch point to the tile center: a tile at 0,0
			// of size 100 touched at 60,40 gives 10²+10² = 200.
			int cx = (int)((bounds.centerY() - y)*(bounds.centerY() - y));
			return cx + (posX + textOffsetX - x) * (posX + textOffsetX - x);
		}
		return -1;
	}
	
	int getHomeX() {
		return homeX;
	}
	int getHomeY() {
		return homeY;
	}

	void returnHome(boolean immediately) {
		// Mode 2 brings the tile home in fewer steps than mode 1.
		moveMode = immediately? 2: 1;
		targetX = homeX; targetY = homeY;
	}
	synchronized void shake() {
		moveMode = 1;
		// Knocks the tile 5 to 14 px up and left, then eases it back to its home.
		posX = posX - (int)(Math.random()*10 + 5);
		posY = posY - (int)(Math.random()*10 + 5);
		targetX = homeX; targetY = homeY;
	}
	@Override
	public void run() {
		while(running) {
			try {
				// do a step of animation
				if(moveMode > 0) {
					animateStep();
				}
				// Each pass does at most one step, so animations advance every 200 ms; an
				// interrupt is only logged and the loop continues.
				Thread.sleep(200 /*animation delay*/);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}
	boolean isLoading() {
		return loading;
	}
	boolean overlaps(RectF rect) {
		return RectF.intersects(bounds, rect);
	}
	boolean isAnimating() {
		// A selected tile counts as animating even while still; a step that reaches its target
		// clears the selection.
		return (moveMode > 0) || this.selected;
	}
	boolean isMoving() {
		return moveMode > 0;
	}
	/**
	 * update the letter tile size.
	 * no change on the moving status and positions. 
	 */
	void setSize(int tileW, int tileH) {
		width = tileW;
		height = tileH;
		updateShader();
		// The text size and offsets are updated here only while loading; after setTypeface they
		// keep the values set there.
		if(loading) {
			textPaint.setTextSize(width*0.6f);
			textOffsetX = width/2;
			textOffsetY = (int)((height - (textPaint.descent() + textPaint.ascent())) * 0.5f);		
		}
	}
	/**
	 * without dedicated position, no font information here.
	 */
	public void init(char ch) {
		displayChar = ch;
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		shapePaint = new Paint();
		shapePaint.setStyle(Paint.Style.FILL);
		shapePaint.setAntiAlias(true);
		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(Color.LTGRAY);
	}

	/**
	 * The gradient array must hold at least two colors, and the new colors take effect at the next
	 * updateShader.
	 */
	void applyStyle(char chr, int[] gradient, Typeface typeFace) {
		answerChar = chr;
		gradientStart = gradient[0];
		gradientEnd = gradient[1];
		textPaint.setColor(Color.WHITE);
		if(typeFace != null) textPaint.setTypeface(typeFace);
	}

	void setSolved(boolean solved) {
		this.solved = solved;
	}
}
