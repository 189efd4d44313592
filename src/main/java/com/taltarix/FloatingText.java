/*
 * Holds its text, paint, end points and start time, and the board calls isAlive and draw on every
 * frame. The progress f runs from 0 to 1 over DURATION. The text moves in a straight line while
 * its alpha falls as 1 - f².
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The "+1" / "-1" score mark of the game boards: green or red text that floats from one point to
 * another and then expires. Built as new FloatingText().setValue(n, size).setFrom(x, y).setTo(x, y).start().
 */
class FloatingText {
    private static final long DURATION = 1200;
    private String text = "";
    private final Paint paint = new Paint();
    private int fromX, fromY, toX, toY;
    private long startTime = 0;

    FloatingText setValue(int value, int size) {
        // Positive values get a plus sign; zero and negative values do not, and zero is drawn red.
        text = (value > 0 ? "+" : "") + value;
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextSize(Math.max(size, 12));
        paint.setColor(value > 0 ? Color.GREEN : Color.RED);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        return this;
    }

    FloatingText setFrom(int x, int y) {
        fromX = x;
        fromY = y;
        return this;
    }

    FloatingText setTo(int x, int y) {
        toX = x;
        toY = y;
        return this;
    }

    FloatingText start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    boolean isAlive() {
        // A mark that was never started is not alive.
        return startTime > 0 && System.currentTimeMillis() - startTime < DURATION;
    }

    void draw(Canvas canvas) {
        float f = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) DURATION);
        // At half time f is 0.5, so the alpha is 255 * 0.75, truncated to 191.
        paint.setAlpha((int) (255 * (1f - f * f)));
        canvas.drawText(text, fromX + (toX - fromX) * f, fromY + (toY - fromY) * f, paint);
    }
}
