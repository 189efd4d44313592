/*
 * A letter block that moves by itself. The constructor sizes it from its bitmap, picks a random
 * direction and speed, places it at a random spot on run_draw_word's screen, and starts a daemon
 * thread. That thread calls step every 100 ms until kill clears running. step moves x and y by inc
 * along one of eight directions and mirrors the direction at the board's edges. m_rect follows
 * each move and serves hitDistance and touch. draw paints the bitmap, then a red cross while the
 * block is marked wrong, then the letter, which is centred and skipped for '='.
 */
package com.valrivel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * A block of run_draw_word: a letter (or a crow, letter '=') that wanders over the whole board on
 * its own thread, bouncing off the edges. Directions 0 to 7 run clockwise from up, as in WordSprite.
 */
public class LetterBlock implements Runnable
{
    private int x, y;
    private int width = 60;
    private int height = 60;
    private int inc;
    private int direction;
    private volatile boolean running = true;
    private boolean stopMove = false;
    private boolean m_crossed = false;
    private char m_char = '=';
    private int tX = 0, tY = 0;
    private Bitmap image;
    private Paint mPaintText = null;
    private Paint mRedPaint;
    Rect m_rect = new Rect();



    public LetterBlock(Bitmap image)
    {
        this.image = image;
        if (image != null)
        {
            width = image.getWidth();
            height = image.getHeight();
        }
        randomize();
        relocate();
        mRedPaint = new Paint();
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStrokeWidth(3.0f);
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }



    private void randomize()
    {
        // direction is 0 to 7; inc is 4 to 11 pixels per step, and a step runs every 100 ms.
        direction = (int) (Math.random() * 8);
        inc = (int) (Math.random() * 8) + 4;
    }



    private void step()
    {
        // stopMove freezes letter blocks only; a '=' block keeps flying.
        if (stopMove && m_char != '=') return;
        if (direction == 3 || direction == 4 || direction == 5) y += inc;
        if (direction == 0 || direction == 1 || direction == 7) y -= inc;
        if (direction == 1 || direction == 2 || direction == 3) x += inc;
        if (direction == 5 || direction == 6 || direction == 7) x -= inc;

        //bounce off walls: mirror the direction on the axis that hit
        if (x <= 0 || x >= run_draw_word.screenWidth - width)
        {
            // The clamp keeps the block inside the board; a board narrower than the block clamps x
            // to 0.
            x = Math.max(0, Math.min(x, run_draw_word.screenWidth - width));
            // (8 - d) % 8 mirrors left and right: 2 (right) becomes 6, 1 (up-right) becomes 7, and
            // 0 and 4 stay as they are.
            direction = (8 - direction) % 8;
        }
        if (y <= 0 || y >= run_draw_word.screenHeight - height)
        {
            y = Math.max(0, Math.min(y, run_draw_word.screenHeight - height));
            // (12 - d) % 8 mirrors up and down: 4 (down) becomes 0, 3 (down-right) becomes 1, and
            // 2 and 6 stay as they are.
            direction = (12 - direction) % 8;
        }
        m_rect.set(x, y, x + width, y + height);
    }



    public void relocate()
    {
        // Math.max(0, ...) keeps the random range from going negative when the screen size is
        // still 0 or smaller than the block, so the block then lands at 0.
        setPosition((int) (Math.random() * Math.max(0, run_draw_word.screenWidth - width)),
                (int) (Math.random() * Math.max(0, run_draw_word.screenHeight - height)));
    }



    public void setPosition(int nx, int ny)
    {
        x = nx;
        y = ny;
        m_rect.set(x, y, x + width, y + height);
    }



    public char getLetter() { return m_char; }



    public void setLetter(char c, Typeface typeface)
    {
        m_char = c;
        // This is the only place the text paint is made, so a block that never gets a letter keeps
        // '=' and draw never reaches drawText.
        mPaintText = new Paint();
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) mPaintText.setTypeface(typeface);
        // setBitmap recomputes the text size and offsets for the new paint, so image must be
        // non-null here.
        setBitmap(image);
    }



    public void setBitmap(Bitmap bmp)
    {
        image = bmp;
        height = image.getHeight();
        width = image.getWidth();
        if (mPaintText != null)
        {
            mPaintText.setTextSize((float) height * 0.7f);
            tX = width / 2;
            // ascent is negative, so (descent + ascent) / 2 is the baseline's offset to the text's
            // middle; subtracting it centres the glyph vertically. For height 60, the text size is
            // 42.
            tY = height / 2 - (int) ((mPaintText.descent() + mPaintText.ascent()) / 2);
        }
    }



    public void setStopMove(boolean stop) { stopMove = stop; }
    public void setWrong(boolean wrong) { m_crossed = wrong; }
    public boolean isAlive() { return running; }
    public void kill() { running = false; }



    /**
     * -1 when (px, py) is off the block, else the squared distance to its centre.
     */
    public int hitDistance(int px, int py)
    {
        // A killed block can no longer be hit.
        if (!running || !m_rect.contains(px, py)) return -1;
        int dx = px - m_rect.centerX(), dy = py - m_rect.centerY();
        // The squared distance lets callers pick the nearest block without a square root: an
        // offset of (3, 4) gives 25.
        return dx * dx + dy * dy;
    }



    /**
     * A crow that is tapped flies off in a new direction, faster.
     */
    public void touch(int px, int py)
    {
        if (hitDistance(px, py) != -1)
        {
            randomize();
            // For example, a new inc of 10 becomes 18 pixels per step.
            inc += 8;
        }
    }



    public void draw(Canvas canvas)
    {
        canvas.drawBitmap(image, x, y, null);
        if (m_crossed)
        {
            canvas.drawLine(x + width * 0.2f, y + height * 0.2f, x + width * 0.8f, y + height * 0.8f, mRedPaint);
            canvas.drawLine(x + width * 0.8f, y + height * 0.2f, x + width * 0.2f, y + height * 0.8f, mRedPaint);
        }
        if (m_char != '=') canvas.drawText(String.valueOf(m_char), x + tX, y + tY, mPaintText);
    }



    @Override public void run()
    {
        while (running)
        {
            try
            {
                step();
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread just as kill does.
                return;
            }
        }
    }
}
