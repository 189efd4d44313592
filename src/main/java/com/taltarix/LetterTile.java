/*
 * Each tile owns a daemon thread that calls animateStep every 200 ms while moveMode is non-zero.
 * The UI thread sets targets and draws, so both threads read and write x, y and bounds. Home is
 * the place a tile returns to: setPosition jumps there, animateTo only records it, and startMotion
 * sends the tile there. moveTo instead centres the tile on a point. setSize must follow setChar
 * for the text size and offsets to be set.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * The spell seven letter tile: draws one letter on a Canvas and runs its own thread, which eases
 * it toward its target every 200 ms (the same motion as LetterBubble).
 */
class LetterTile implements Runnable {
    enum Owner {
        eUser,
        eComputer
    }

    private int x, y, width, height;
    private int homeX, homeY, targetX, targetY;
    private int moveMode = 0;      // 0=idle, 1=slow move, 2=fast move
    private char letter = '=';
    private Paint textPaint = null, bgPaint = null;
    private RectF bounds = new RectF();
    private int textOffsetX = 0, textOffsetY = 0;
    /**
     * Only stopMotion clears this flag; the thread then ends within one sleep.
     */
    private volatile boolean running = true;
    private boolean selected = false, highlighted = false, fixed = false;
    private Owner owner = Owner.eUser;

    /**
     * The thread starts with the tile and, being a daemon, does not keep the process alive.
     */
    LetterTile() {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    private void updateBounds() {
        // Bounds are inset two pixels on each side, so tiles placed edge to edge show a gap.
        bounds.set(x + 2, y + 2, x + width - 2, y + height - 2);
    }

    private void animateStep() {
        // Once the summed x and y distance to the target drops under 5 pixels, the tile snaps onto
        // it.
        if (Math.abs(targetX - x) + Math.abs(targetY - y) < 5) {
            // the move settled: the finger's highlight ends with it
            moveMode = 0;
            highlighted = false;
            x = targetX;
            y = targetY;
        } else if (moveMode == 1) {
            // Slow mode covers a third of the remaining distance per step, so 30 px away becomes
            // 20 px after one step.
            x += (targetX - x) / 3;
            y += (targetY - y) / 3;
        } else {
            // Fast mode covers two thirds per step. Heading from 0 to 30, x becomes 20, then 26,
            // then 28, which is within 5 and snaps on the next step.
            x = (2 * targetX + x) / 3;
            y = (2 * targetY + y) / 3;
        }
        updateBounds();
    }

    void setChar(char ch, Typeface font) {
        letter = ch;
        // Each call makes new paints, so a text size set earlier is lost until setSize runs again.
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(font == null ? Typeface.DEFAULT_BOLD : font);
        textPaint.setColor(Color.WHITE);
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
    }

    char getChar() {
        return letter;
    }

    void setSize(int w, int h) {
        width = w;
        height = h;
        updateBounds();
        // Before setChar there is no text paint, so only the bounds are updated.
        if (textPaint == null) return;
        // The letter size is the smaller of 60% of the width and 70% of the height, so a 50 x 60
        // tile gets 30.
        textPaint.setTextSize(Math.min(0.6f * width, 0.7f * height));
        textOffsetX = width / 2;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of descent + ascent puts the glyph's vertical
        // middle at the tile's centre.
        textOffsetY = height / 2 - (int) ((metrics.descent + metrics.ascent) / 2);
    }

    // set home and jump there
    void setPosition(int px, int py) {
        homeX = px;
        homeY = py;
        moveMode = 0;
        x = targetX = px;
        y = targetY = py;
        updateBounds();
    }

    // set home only; startMotion moves the tile there
    void animateTo(int px, int py) {
        homeX = px;
        homeY = py;
    }

    void startMotion() {
        targetX = homeX;
        targetY = homeY;
        moveMode = 2;
    }

    // centre the tile on the point
    void moveTo(int px, int py, boolean animate) {
        // A 40 x 40 tile moved to (100, 100) gets its top-left target at (80, 80).
        targetX = px - width / 2;
        targetY = py - height / 2;
        if (animate) {
            moveMode = 2;
        } else {
            moveMode = 0;
            x = targetX;
            y = targetY;
            updateBounds();
        }
    }

    int distanceTo(int px, int py) {
        // Points outside the tile give -1. Inside, the squared distance to the centre lets the
        // caller pick the nearest tile.
        if (!bounds.contains(px, py)) return -1;
        int dx = (int) bounds.centerX() - px, dy = (int) bounds.centerY() - py;
        return dx * dx + dy * dy;
    }

    boolean isInside(Rect rect) {
        return RectF.intersects(bounds, new RectF(rect));
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    // already taken in this matchLetters pass
    boolean isUsed() {
        return selected;
    }

    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    boolean isFixed() {
        return fixed;
    }

    void setOwner(Owner owner) {
        this.owner = owner;
    }

    // true while the tile's thread runs
    boolean isMoving() {
        return running;
    }

    void stopMotion() {
        running = false;
    }

    void draw(Canvas canvas) {
        int color = owner == Owner.eComputer ? 0xf05383f0 : Color.DKGRAY;
        // Selected wins over highlighted, which wins over the owner's colour.
        if (selected) color = 0xf095ed65;
        else if (highlighted) color = 0xf0e88317;
        bgPaint.setColor(color);
        // A moving or highlighted tile casts a larger shadow, so it looks lifted.
        float margin = moveMode > 0 || highlighted ? 4 : 1;
        bgPaint.setShadowLayer(margin / 2, margin, margin, Color.BLACK);
        canvas.drawRect(bounds, bgPaint);
        canvas.drawText(String.valueOf(letter), x + textOffsetX, y + textOffsetY, textPaint);
    }

    public void run() {
        while (running) {
            try {
                // An idle tile still wakes every 200 ms but does nothing; an interrupt ends the
                // thread.
                if (moveMode > 0) animateStep();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
