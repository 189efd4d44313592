/*
 * Models one on-screen tile that draws a string over a filled rectangle and moves itself. Each
 * instance starts its own thread in the constructor; while moveMode is nonzero, that thread steps
 * the position toward targetX/targetY every 200 ms. Position setters either jump at once
 * (randomize false) or record a target and mode for the thread to animate. The inset rectangle
 * bounds is recomputed after every position or size change and serves drawing, hit tests and
 * overlap checks. setText must run before setState, setHighlighted, resize or draw, because it
 * creates both paints.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

class LetterBubble implements Runnable {
    /**
     * setState maps each value to a background colour; a new bubble starts at eNone.
     */
    enum BubbleState {
        eNone,
        eState1,
        eState2,
        eState3
    }

    private int x;
    private int y;
    private int width;
    private int height;
    private String text;
    private Paint textPaint;
    private BubbleState state = BubbleState.eNone;
    /**
     * Both flags are volatile because the animation thread reads them while other threads write
     * them; the loop ends when running is false.
     */
    private volatile boolean running = true;
    private volatile boolean frozen = false;
    private int moveMode = 0;      // 0=idle, 1=slow move, 2=fast move
    /**
     * Set by resize: horizontal centre of the tile and text baseline, both relative to x and y.
     */
    private int textOffsetX = 0;
    private int textOffsetY = 0;
    /**
     * Home position that offsetPosition measures from and startMoving returns to.
     */
    private int startX;
    private int startY;
    private int index = -1;
    private boolean selected = false;
    private boolean held = false;
    private boolean pending = false;
    private Paint bgPaint = null;
    private RectF bounds = new RectF();
    private int targetX; // target X for animation
    private int targetY; // target Y for animation
    /**
     * width and height are still 0 here, so the random spot ranges over the whole view width, and
     * over the view height minus 5 for y.
     */
    LetterBubble() {

        randomizePosition();
        Thread t = new Thread(this);
        t.start();
    }
    private void updateBounds(){
        // Inset by 2 px on each side, e.g. x=10 and width=40 give left 12 and right 48.
        bounds.set(x + 2, y + 2, x + width - 2, y + height - 2);

    }
    private synchronized void animateStep(){
        // Manhattan distance; a total gap under 5 px snaps to the target and clears moveMode, and
        // if freeze was called this also ends the thread.
        int dist = Math.abs(targetX - x) + Math.abs(targetY - y);
        if (dist < 5) {
            // Close enough: snap to target and stop animation
            resetMotion();
            if(frozen) {
                running = false;
            }
         } else {
             if(moveMode==1){
                 // Slow mode covers a third of the gap per step with integer division, e.g. 0
                 // toward 90 goes 30, 50, 63, 72 and so on until the gap drops under 5.
                 x += (targetX - x) / 3;
                 y += (targetY - y) / 3;
             }
             else {
                 // Fast mode covers two thirds per step, e.g. 0 toward 90 goes 60, 80, 86, 88,
                 // then snaps.
                 x = (2*targetX + x) / 3;
                 y = (2*targetY + y) / 3;
             }
         }

        updateBounds();
    }
    private void randomizePosition() {
        // Reads the static view size from bubble_pop_draw_word; y always falls between 5 and
        // viewHeight minus height.
        x = (int)(Math.random() * (bubble_pop_draw_word.viewWidth - width));
        y = (int)(Math.random() * (bubble_pop_draw_word.viewHeight - height - 5) + 5);

        updateBounds();
    }
    /**
     * Jumps to the current target and clears held; callers that then assign x and y override this
     * snap.
     */
    private void resetMotion(){
        moveMode = 0;
        held = false;
        x = targetX;
        y = targetY;
    }
    /**
     * With randomize true, only the home position is recorded and the bubble stays where it is.
     */
    void setStartPosition(int startX, int startY, boolean randomize) {
        this.startX = startX;
        this.startY = startY;
        if(!randomize) {
            x = startX;
            y = startY;
            updateBounds();
         }
    }
    void setHeld(boolean held){
        this.held = held;
    }
    /**
     * The point is treated as the bubble's centre, so half the size is subtracted; the animated
     * path uses fast mode.
     */
    synchronized void moveTo(int pixX, int pixY, boolean randomize) {
        if(randomize){
            targetX = pixX - width / 2;
            targetY = pixY - height / 2;
            moveMode = 2;
        }
        else {
            resetMotion();
            x = pixX - width / 2;
            y = pixY - height / 2;
            updateBounds();
        }
    }
    /**
     * Unlike moveTo, the point is the top-left corner, and the animated path uses slow mode.
     */
    synchronized void setTarget(int pixX, int pixY, boolean randomize) {
        if(randomize){
            targetX = pixX;
            targetY = pixY;
            moveMode = 1;
        }
        else {
            resetMotion();
            x = pixX;
            y = pixY;
            updateBounds();
        }
    }
    /**
     * Places the bubble relative to its home, e.g. start (100,50) with dx=10, dy=-5 gives
     * (110,45).
     */
    synchronized void offsetPosition(int dx, int dy) {
        resetMotion();
        x = startX + dx;
        y = startY + dy;

        updateBounds();
    }
    void setIndex(int index) {
        this.index = index;
    }
    /**
     * bgPaint comes from setText, so that call must come first.
     */
    void setState(BubbleState state) {
        this.state = state;
        switch (state) {
            case eNone:
                bgPaint.setColor(Color.LTGRAY);
                break;
            case eState1:
                bgPaint.setColor(0xf05383f0);
                break;
            case eState2:
                bgPaint.setColor(0xf095ed65);
                break;
            case eState3:
                bgPaint.setColor(0xf0e88317);
                break;
            default:
                break;
        }
    }

    boolean isActive() {
        return running && !frozen;
    }
   void stopRunning(){
       running = false;
   }
    void freeze(){
        frozen = true;
    }
 /**
  * While moving, the shadow is offset 4 px with radius 2; when idle, it is offset 1 px with radius
  * 0.5.
  */
 protected void draw(Canvas canvas) {
     float margin = moveMode > 0? 4:1;
     bgPaint.setShadowLayer(margin/2, margin, margin, Color.BLACK);
     canvas.drawRect(bounds, bgPaint);
     canvas.drawText(text, x + textOffsetX, y + textOffsetY, textPaint);
 }
    int getWidth() {
        return width;
    }

    public String getText() {
        return text;
    }

    boolean isSelected() {
        return selected;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    /**
     * Returns the squared distance from the touch to the text's centre x and the rectangle's
     * centre y, or -1 outside bounds; a tap 5 px right of and 3 px above centre gives 25+9=34.
     */
    int hitDistance (int pixX,int pixY) {
        if (bounds.contains(pixX, pixY)) {
            float cy = bounds.centerY() - pixY;
            int cx = (x + textOffsetX)  - pixX;
            return cx*cx + (int)(cy*cy);
        }
        return -1;
    }
    int getStartX() {
        return startX;
    }

    int getStartY() {
        return startY;
    }

    int getIndex() {
        return index;
    }

    /**
     * Animates back toward the home position.
     */
    void startMoving (boolean fast) {
        moveMode = fast? 2: 1;
        targetX = startX;
        targetY = startY;
    }
   boolean containsX (int pixX) {
       return bounds.left <= pixX && pixX <= bounds.right;
   }
    boolean overlaps(RectF anotherRect) {
        return RectF.intersects(bounds, anotherRect);
    }

    /**
     * An interrupt is only printed and the loop keeps going; the thread stops only through
     * running.
     */
    public void run() {
        while(running) {

            try {
                if(moveMode>0) animateStep();

                Thread.sleep(200);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    boolean isBusy(){
       return moveMode > 0 || held;
    }
    boolean isMoving(){
       return moveMode > 0 ;
    }
    void resize (int w, int h) {
        width = w;
        height = h;
        updateBounds();
        // The size ratio shrinks by 0.06 per character, e.g. one character gives 0.36, so width
        // 100 yields 36 px unless 0.8 times height is smaller.
        final float text_size_ratio = 0.42f - 0.06f * text.length();
        textPaint.setTextSize(Math.min(text_size_ratio * width, 0.8f * height));
        textOffsetX =  width / 2;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting 0.65 of (descent+ascent) moves the baseline down,
        // e.g. ascent -30 and descent 8 with height 60 give 30+14=44.
        textOffsetY = height / 2
                - (int) ((metrics.descent + metrics.ascent) * 0.65f);
    }

    public void setCharText(char character, Typeface font) {
        setText(String.valueOf(character), font);
    }

    /**
     * Creates new paints on every call; text size is set only by resize, so resize must follow.
     */
    public void setText(String text, Typeface font) {
        this.text = text;

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        if (font == null) {
            font = Typeface.DEFAULT_BOLD;
        }
        textPaint.setTypeface(font);

        textPaint.setColor(0xf0bcedfb);

        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.DKGRAY);
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Overrides whatever colour setState last applied.
     */
    void setHighlighted(boolean highlighted) {
        bgPaint.setColor(highlighted?0xf05383f0:Color.DKGRAY);
    }
}
