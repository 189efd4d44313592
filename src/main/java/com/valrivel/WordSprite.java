/*
 * Models one bitmap sprite that wanders a screen split into an upper and a lower half, optionally
 * labelled with a letter or crossed out. With random_start the sprite runs its own thread that
 * calls step every 250 ms. Each step moves it in one of eight directions, bounces it off the side
 * walls and the middle line, and lets it cross between halves only through gapRect, which sets the
 * shared passedGap flag. Screen size, speeds and the gap come from static fields of
 * exchange_draw_word. draw renders the current position and is called separately.
 */
package com.valrivel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class WordSprite implements Runnable
{
    /**
     * Top-left corner of the sprite in canvas pixels.
     */
    private int x, y;
    /**
     * Volatile because the sprite thread reads these flags while other threads call stop or
     * setPaused.
     */
    private volatile boolean running = true;
    private volatile boolean paused = false;
    /**
     * tX and tY are the text offsets from the top-left corner that centre the letter.
     */
    private int tX = 0;
    private int tY = 0;
    private int width = 60;
    private int height = 60;
    /**
     * Pixels moved per step along each active axis, so a diagonal step changes both x and y by
     * inc.
     */
    private int inc;
    /**
     * As the axis tests in step show, 0 moves up and the values go clockwise in 45-degree steps to
     * 7 (up-left); 2 and 6 are purely horizontal.
     */
    private int direction;
    private Bitmap image = null;
    private boolean m_flipped = false;
    /**
     * '=' means no letter, and draw skips the text while the field holds it.
     */
    private char m_char = '=';
    private boolean m_crossed = false;
    private Paint mPaintText = null;
    /**
     * Bounding box that step, placeRandomly and setPosition keep in sync; setPosition returns this
     * same instance.
     */
    Rect m_rect = new Rect();
    /**
     * Gap between the sprite and the middle line, recomputed as screenHeight / 56 in
     * placeRandomly.
     */
    private int m_margin = 8;
    private Paint mRedPaint;
    private boolean m_random_start;



    public WordSprite(Bitmap image, boolean flipped, boolean random_start)
    {
        this.image = image;
        m_flipped = flipped;
        m_random_start = random_start;
        init();

        // Only a random-start sprite gets a thread here; otherwise nothing calls step unless run
        // is invoked elsewhere.
        if (m_random_start)
        {
            Thread thread = new Thread(this);
            thread.start();
        }
    }



    private void step()
    {
        if (!paused && image != null)
        {
            //move
            int row = y;
            // row and dir keep their pre-move values: row decides which half's rules apply, and
            // dir lets the middle-line code tell whether a side wall already changed direction.
            int dir = direction;
            if (dir == 3 || dir == 4 || dir == 5)
            {
                y += inc;
            }
            if (dir == 0 || dir == 1 || dir == 7)
            {
                y -= inc;
            }
            if (dir == 1 || dir == 2 || dir == 3)
            {
                x += inc;
            }
            if (dir == 5 || dir == 6 || dir == 7)
            {
                x -= inc;
            }

            //bounce off walls
            if (x <= 0)
            {
                x = 0;
                if (dir == 5) direction = 3;
                else if (dir == 6) direction = 2;
                else if (dir == 7) direction = 1;
            }
            if (x >= exchange_draw_word.screenWidth - width)
            {
                x = exchange_draw_word.screenWidth - width;
                if (dir == 3) direction = 5;
                else if (dir == 2) direction = 6;
                else if (dir == 1) direction = 7;
            }

            //bounce off the middle line
            if (row < (exchange_draw_word.screenHeight - height + 6) / 2) //upper half
            {
                // The top wall picks a new random direction and speed instead of mirroring.
                if (y <= 6) //top wall
                {
                    y = 6;
                    randomize();
                }

                // For example, screenHeight 1120, height 60 and margin 20 put this limit at 480; a
                // pass through the gap resumes at 586 in the lower half.
                if (y >= exchange_draw_word.screenHeight/2 - height - m_margin) //reached upper half bottom
                {
                    int mx = x + width/2;
                    // Only the horizontal centre mx has to lie within gapRect.
                    if (exchange_draw_word.gapRect.left <= mx && mx <= exchange_draw_word.gapRect.right) //within the gap segment
                    {
                        y = (exchange_draw_word.screenHeight/2) + m_margin + 6; //fall into lower half
                        exchange_draw_word.passedGap = true;
                    }
                    else
                    {
                        y = (exchange_draw_word.screenHeight/2) - height - m_margin;
                        // Reverses the vertical motion. If a side wall already changed direction,
                        // both bounces apply: for example, dir 3 turned into 5 by the right wall
                        // becomes 7 (up-left) rather than 1.
                        if (dir == 4) direction = 0;
                        else if (dir == 3) direction = (this.direction == 3 ? 1: 7);
                        else if (dir == 5) direction = (this.direction == 5 ? 7: 1);
                    }
                }
            }
            else
            {
                // Mirror of the upper-half rules. The lower half's top limit is screenHeight/2 +
                // margin + 6, and failing the gap check turns upward moves downward.
                if (y <= 6 + exchange_draw_word.screenHeight/2 + m_margin) //reached lower half top
                {
                    int mx = x + width/2;
                    if (exchange_draw_word.gapRect.left <= mx && mx <= exchange_draw_word.gapRect.right) //within the gap segment
                    {
                        y = (exchange_draw_word.screenHeight/2) - height - m_margin; //fall into upper half
                        exchange_draw_word.passedGap = true;
                    }
                    else
                    {
                        y = (exchange_draw_word.screenHeight/2) + m_margin + 6;
                        if (dir == 0) direction = 4;
                        else if (dir == 1) direction = (this.direction == 1 ? 3: 5);
                        else if (dir == 7) direction = (this.direction == 7 ? 5: 3);
                    }
                }
                // Like the top wall, the bottom wall randomizes instead of mirroring.
                if (y >= exchange_draw_word.screenHeight - height) //bottom wall
                {
                    y = exchange_draw_word.screenHeight - height;
                    randomize();
                }
            }

            // Updated only after a real move; a paused sprite or one without an image leaves the
            // rect unchanged.
            m_rect.set(x, y, x + width, y + height);
        }
    }



    private void randomize()
    {
        // Direction 2 becomes 1 or 3 and 6 becomes 5 or 7, as in init. Speed depends on
        // isOnLeftHalf: when it is true, inc is minSpeed plus up to 20; otherwise it is minSpeed +
        // 18 plus up to speedRange.
        direction = (int) (Math.random() * 8);
        if (direction == 2 || direction == 6)
        { //avoid purely horizontal movement
            direction = ((Math.random() < 0.5) ? direction+1: direction-1);
        }

        double m2 = Math.random(), bottom;
        if (this.isOnLeftHalf())
        {
            m2 *= 20.0;
            bottom = exchange_draw_word.minSpeed;

        }
        else
        {
            m2 *= exchange_draw_word.speedRange;
            bottom = exchange_draw_word.minSpeed + 18;
        }
        inc = (int) (m2 + bottom);
    }



    private void init()
    {
        // Without an image the default 60 by 60 size stays and no placement happens. The first
        // speed always uses the up-to-20 range.
        if (image != null)
        {
            height = image.getHeight();
            width = image.getWidth();
            placeRandomly();
        }

        double m3 = 20.0 * Math.random(), d = exchange_draw_word.minSpeed;
        inc = (int) (m3 + d);
        direction = (int) (Math.random() * 8);
        if (direction == 2 || direction == 6)
        {   //avoid purely horizontal movement
            direction = ((Math.random() < 0.5) ? direction+1: direction-1);
        }

        //paint for the cross lines
        mRedPaint = new Paint();
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStrokeWidth(3.0f);
    }



    protected boolean isRunning() { return running; }
    protected void stop() { this.running = false; }



    protected void draw(Canvas canvas, boolean user_defined, Bitmap src_image)
    {
        // When user_defined, an unflipped sprite draws the caller's src_image at its own position,
        // while a flipped sprite keeps its own image.
        if (user_defined && !m_flipped) canvas.drawBitmap(src_image, x, y, null);
        else canvas.drawBitmap(image, x, y, null);

        if (m_crossed) //draw a cross over the image
        {
            // Two red diagonals span 20% to 80% of the box; a 60-pixel sprite gets lines from
            // offset 12 to offset 48.
            canvas.drawLine(
                x + (int) ((double) width * 0.2),
                y + (int) ((double) height * 0.2),
                x + (int) ((double) width * 0.8),
                y + (int) ((double) height * 0.8),
                mRedPaint
                );
            canvas.drawLine(
                x + (int) ((double) width * 0.8),
                y + (int) ((double) height * 0.2),
                x + (int) ((double) width * 0.2),
                y + (int) ((double) height * 0.8),
                mRedPaint
                );
        }
        if (m_char != '=')  //draw character on the image
        {
            canvas.drawText(String.valueOf(m_char), x + tX, y + tY, mPaintText);
        }
    }



    protected void placeRandomly()
    {
        // x lands in [0, screenWidth - width) and y in [5, 0.66 * screenHeight + 5); a flipped
        // sprite then mirrors y from the bottom. m_margin is set even without random_start.
        if (m_random_start)
        {
            x = (int) (Math.random() * (exchange_draw_word.screenWidth - width));
            y = (int) (((Math.random() * 0.66)) * exchange_draw_word.screenHeight + 5);
            if (m_flipped) y = exchange_draw_word.screenHeight - height - y;
            m_rect.set(x, y, x + width, y + height);
        }
        m_margin = exchange_draw_word.screenHeight / 56;
    }



    protected Rect setPosition(int nx, int ny)
    {
        // ny of -1 keeps the current y, while x always changes.
        x = nx;
        if (ny != -1) y = ny;

        m_rect.set(nx, y, nx+width, y+height);
        return m_rect;
    }



    public char getLetter() { return m_char; }



    public boolean isOnLeftHalf()
    {
        // p is true in the upper half, and unflipped sprites return its opposite. randomize uses
        // the result to choose the speed range.
        boolean p = (y < (exchange_draw_word.screenHeight - height + 5) / 2);
        if (m_flipped) return p;
        return !p;
    }



    public void setLetter(char c, Typeface typeface)
    {
        m_char = c;
        mPaintText = new Paint();
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        if (typeface != null) mPaintText.setTypeface(typeface);

        if (image != null)
        {
            // Text size is 70% of the height. tY offsets the baseline by the average of descent
            // and the negative ascent, so the glyphs' middle sits at the centre. Height 60 gives
            // size 42 and tX 30. Without an image the offsets stay 0 until setBitmap recomputes
            // them.
            mPaintText.setTextSize((float) height * 0.7f);
            tX = width / 2;
            tY = height / 2 - (int) ((mPaintText.descent() + mPaintText.ascent()) / 2);
        }
    }



    public void setBitmap(Bitmap bmp)
    {
        // bmp must be non-null. The size and, if a letter is set, the text offsets are recomputed;
        // m_rect is refreshed only by the next step or setPosition.
        image = bmp;

        height = image.getHeight();
        width = image.getWidth();

        if (mPaintText != null)
        {
            mPaintText.setTextSize((float) height * 0.7f);
            tX = width / 2;
            tY = height / 2 - (int) ((mPaintText.descent() + mPaintText.ascent()) / 2);
        }
    }



    protected void setPaused(boolean paused)
    {
        this.paused = paused;
    }



    @Override public void run()
    {
        // Runs until stop clears running. An interrupt is printed and the loop continues. A paused
        // sprite keeps waking every 250 ms while step does nothing.
        while (running)
        {
            try
            {
                step();
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
