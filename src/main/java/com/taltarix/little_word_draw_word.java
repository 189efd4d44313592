/*
 * Runs a word-building game on a SurfaceView: words from the app state and the word book are cut
 * into chunks of one to three characters, each shown as a LetterBubble tile in a four-column grid,
 * and the player taps or drags tiles onto a board rectangle to rebuild a word. setWordLimit calls
 * loadWords and splitAndAdd, which fill the tiles list up to wordLimit and tag each tile with its
 * word's position in wordList. Touch handling moves tiles into and out of the ordered
 * selectedTiles list, which arrangeSelected lays out across the board. A thread started in
 * surfaceCreated redraws everything while holding the view's monitor, and skips frames while
 * lockDepth is raised by a list or layout change.
 */
package com.taltarix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

public class little_word_draw_word
    extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public interface StateListener {
        void onStateChanged(boolean state);
    }

    /**
     * Screen size is static, so it is shared by every instance of this view; it stays 0 until the
     * first surfaceChanged, and loadWords and setWordLimit check it before computing a layout.
     */
    static int screenWidth;
    static int screenHeight;

    /**
     * Volatile because it is written by UI callbacks and read by the render thread to end its
     * loop.
     */
    private volatile boolean running = true;
    private SurfaceHolder holder = null;
    /**
     * A word's position in this list is the index stored in each of its tiles, so entries are only
     * ever appended.
     */
    private ArrayList<Map<String, String>> wordList = null;
    /**
     * Null until loadWords runs; holds every tile on screen, including the ones that are also in
     * selectedTiles.
     */
    private ArrayList<LetterBubble> tiles = null;
    private ArrayList<FloatingText> particles = null;
    private RectF boardRect = null;
    private Paint paint = null;
    /**
     * Tiles placed on the board, in the left-to-right order that getText joins into a word.
     */
    private ArrayList<LetterBubble> selectedTiles = null;
    private Bitmap background = null;
    private Typeface typeface = null;
    private int cellWidth = 0, cellHeight = 0;
    private int wordLimit = 20; // maximum number of tiles on the board
    private long touchStartTime = 0;
    private int downX = 0, downY = 0;
    /**
     * Raised around changes to the tile lists or layout; the render loop skips a frame while it is
     * above zero.
     */
    private int lockDepth = 0;
    private StateListener listener = null;
    private LetterBubble pressedTile = null;
    private boolean touching = false;

    public little_word_draw_word(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor with a default style of 0.
        this(context, attrs, 0);
        init(context);
    }

    public little_word_draw_word(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void addTile(String txt, int index) {
        LetterBubble tile = new LetterBubble();
        tile.setText(txt, typeface);
        tile.setSelected(true);
        tile.setIndex(index);
        // Picks an insertion point from 0 to tiles.size() so that chunks of one word end up
        // scattered; with 3 tiles the remainder is taken modulo 4, giving a position from 0 to 3.
        int randIndex = ((int)(Math.random() * 30000)) % (tiles.size() + 1);
        tiles.add(randIndex, tile);
    }

    /**
     * Position the tiles in a grid of four columns below the board.
     */
    private void layoutTiles() {
        if (null == tiles || 0 == tiles.size())
            return;

        int x = 0, y = 0;
        // The first grid row starts 10% below the board's bottom edge.
        int yoff = (int)(boardRect.bottom * 1.1f);
        // Half of the width left over by four columns centres the grid, e.g. a width of 1000 and
        // cells of 225 give a margin of 50.
        int xoff = (screenWidth - 4 * cellWidth);
        xoff /= 2;
        for (LetterBubble b : tiles) {
            b.setSelected(false);
            b.resize(cellWidth - 1, cellHeight - 1);
            b.setStartPosition(x * cellWidth + xoff, y * cellHeight + yoff, false);
            // After column 3 the next tile wraps to column 0 of the next row, so the fifth tile
            // lands at column 0, row 1.
            if (++x > 3) {
                y++;
                x = 0;
            }
        }
    }

    /**
     * Lay out the selected tiles centred in the board, skipping the held tile
     * and leaving a gap at x position idx (-1 for none). Returns the index at
     * which the gap was left, or the number of laid out tiles if none was.
     */
    private int arrangeSelected(int idx, LetterBubble currentHeld) {
        int selected = selectedTiles.size();
        // The held tile is being dragged, so it does not count as placed.
        if (null != currentHeld)
            selected--;

        if (null != listener) {
            // The listener is told whether at least two tiles sit on the board.
            listener.onStateChanged(selected > 1);
        }

        if (0 >= selected)
            return 0;

        int size = selectedTiles.size();
        int count = 0;
        // Despite its name, idx is an x coordinate from the touch; it adds one empty slot.
        if (idx != -1) {
            size++;
        }
        if (null != currentHeld)
            size--;
        // Slots shrink below cellWidth only when they would not fit across the board.
        int width = Math.min(cellWidth, (int)(boardRect.width() / size));

        // Centres the slots, e.g. left 25, width 950, 3 slots of 225 give xoff = 25 + (950 - 675 +
        // 225) / 2 = 275, so tiles go to 275, 500 and 725.
        int xoff = (int)(boardRect.left + (boardRect.width() - (size * width) + width) / 2.0f);
        int yoff = (int)(boardRect.top + boardRect.height() / 2.0f);
        for (LetterBubble tile : selectedTiles) {
            if (null != currentHeld && currentHeld.equals(tile))
                continue;
            int pos = count * width + xoff;
            if (idx != -1) {
                // The first slot whose position lies to the right of the finger becomes the gap:
                // this tile and the rest shift one slot right, the gap's slot number is returned,
                // and idx is reset so the gap is only left once.
                if (idx < pos) {
                    pos = (count + 1) * width + xoff;
                    selected = count;
                    count++;
                    idx = -1;
                }
            }
            tile.resize(width - 1, cellHeight - 1);
            tile.moveTo(pos, yoff, true);
            count++;
        }
        return selected;
    }

    /**
     * Split the passed word into chunks of one to three characters and add a
     * tile for each chunk, its index set to the size of the word list before
     * the word is added. Chunks are merged or an existing tile is split so the
     * tiles fill the remaining slots; returns false if the word doesn't fit.
     */
    private boolean splitAndAdd(String word) {
        boolean waiting = true;
        int idx = 0;
        ArrayList<String> characters = new ArrayList<>();

        // A two-character word becomes two single-character chunks.
        if (word.length() == 2) {
            characters.add(word.substring(0, 1));
            word = word.substring(1);
        }
        while (word.length() > 2) {
            // Three characters are taken only when more than four remain, so at least two are
            // left; the loop ends with one or two characters, e.g. five characters become 3+2 or
            // 2+2+1.
            if (word.length() > 4 && Math.random() > 0.5f)
                idx = 3;
            else
                idx = 2;
            characters.add(word.substring(0, idx));
            word = word.substring(idx);
        }
        characters.add(word);

        // The right side is the number of free tile slots; this branch handles one chunk too many
        // by merging one adjacent pair.
        if (characters.size() - (wordLimit - tiles.size()) == 1) {
            for (int x = 1; x < characters.size(); x++) {
                // A pair is merged only when the result is at most three characters: for chunks
                // 2,2,1 the pair 2,2 is skipped and 2,1 merges, giving 2,3.
                if ((characters.get(x - 1).length() > 1 || characters.get(x).length() > 2) &&
                        (characters.get(x - 1).length() > 2 || characters.get(x).length() > 1)) {
                    continue;
                }
                else {
                    String str = characters.get(x - 1);
                    str += characters.remove(x);
                    characters.set(x - 1, str);
                    waiting = false;
                    break;
                }
            }
            if (waiting)
                return false;
        }
        else if ((wordLimit - tiles.size()) - characters.size() == 1) {
            Iterator<LetterBubble> it = tiles.iterator();
            for (; it.hasNext(); ) {
                LetterBubble bubble = it.next();
                if (bubble.getText().length() < 2) {
                    continue;
                }
                else {
                    String str = bubble.getText();
                    bubble.setText(str.substring(0, 1), typeface);
                    addTile(str.substring(1), bubble.getIndex());
                    waiting = false;
                    break;
                }
            }
            if (waiting)
                return false;
        }
        else if (characters.size() > (wordLimit - tiles.size())) {
            return false;
        }

        for (String str : characters) {
            // wordList.size() is the index the word will get when the caller appends it after a
            // true return.
            addTile(str, wordList.size());
        }
        return true;
    }

    /**
     * Fill the tiles with words from the app state first, then with random
     * words from the word book until the tile limit is reached.
     */
    private void loadWords() {
        wordList = new ArrayList<>(7);
        tiles = new ArrayList<>(wordLimit);
        // Words containing a space, a tilde or an ellipsis character are rejected.
        Pattern p = Pattern.compile("[ 　~～…]");
        Map<String, String> ent;

        do {
            ent = AppState.getInstance().nextWord();
            if (null != ent) {
                String korean = AppUtils.stripTags(ent.get("Kr"));
                int len = korean.length();
                // Words from the app state are accepted with 2 to 12 characters; this loop stops
                // when the board is full or nextWord returns null.
                if (len > 1 && len < 13) {
                    if (!p.matcher(korean).find()) {
                        if (splitAndAdd(korean)) {
                            wordList.add(ent);
                        }
                    }
                }
            }
        }
        while (tiles.size() < wordLimit && null != ent);
        if (tiles.size() < wordLimit) {
            List<Map<String, String>> wordCollection = WordBook.getInstance().getWordList();
            if (null != wordCollection && wordCollection.size() > 0) {
                SecureRandom rand = new SecureRandom();
                int times = 0;
                int maxLen = wordCollection.size();
                do {
                    ent = wordCollection.get(rand.nextInt(maxLen));
                    if (null != ent) {
                        String korean = AppUtils.stripTags(ent.get("Kr"));
                        int len = korean.length();
                        // Random picks from the word book are limited to 2 to 8 characters.
                        if (len > 1 && len < 9) {
                            if (p.matcher(korean).find()) {
                                // In a do-while, continue jumps straight to the condition, so a
                                // rejected pick here does not count towards times.
                                continue;
                            }
                            if (splitAndAdd(korean)) {
                                wordList.add(ent);
                                // Words taken from the word book are also handed to the app state
                                // through addWord.
                                AppState.getInstance().addWord(ent);
                            }
                        }
                    }
                    times++;
                }
                while (times < maxLen && tiles.size() < wordLimit && null != ent);

                // The fallback has no attempt limit and no upper length bound; it loops until
                // splitAndAdd has filled every slot.
                while (tiles.size() < wordLimit) {
                    ent = wordCollection.get(((int)(Math.random() * 500000)) % wordCollection.size());
                    if (null != ent) {
                        String korean = AppUtils.stripTags(ent.get("Kr"));
                        if (korean.length() > 1 && !p.matcher(korean).find()) {
                            if (splitAndAdd(korean)) {
                                wordList.add(ent);
                                AppState.getInstance().addWord(ent);
                            }
                        }
                    }
                }
            }
        }
        // Before the first surfaceChanged there is no size to lay out against; surfaceChanged lays
        // the tiles out later.
        if (screenWidth > 0) {
            layoutTiles();
        }
    }

    private void init(Context context) {
        tiles = null;
        selectedTiles = new ArrayList<LetterBubble>();
        selectedTiles.clear();
        particles = new ArrayList<FloatingText>();
        boardRect = new RectF();
        paint = new Paint();
        // The paint is a 3-pixel grey stroke used to outline the board.
        paint.setStrokeWidth(3.0f);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        path.addCircle(3.0f, 3.0f, 3.0f, Path.Direction.CCW);
        holder = getHolder();
        holder.addCallback(this);
        // The typeface is passed to every tile when its text is set.
        typeface = AppUtils.getCustomTypeface(context);
    }

    private boolean isTap(float prevX, float currX, float prevY, float currY) {
        long dt = System.currentTimeMillis() - touchStartTime;
        // A tap is a release within 200 ms that moved at most 25 pixels on each axis, e.g. down at
        // (100,100) and up at (120,110) after 150 ms counts.
        if (dt < 200) {
            float dX = Math.abs(prevX - currX);
            float dY = Math.abs(prevY - currY);
            if (dX > 25 || dY > 25)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Runs from the Handler posted by completeWord, and drops tiles that are no longer active
     * after stopping them.
     */
    private synchronized void removeFinishedTiles() {
        Iterator<LetterBubble> it;

        lockDepth++;
        it = tiles.iterator();
        while (it.hasNext()) {
            LetterBubble tile = it.next();
            if (!tile.isActive()) {
                tile.stopRunning();
                it.remove();
            }
        }
        lockDepth--;
    }

    private void computeLayout() {
        // Four columns of cells and enough rows for the word limit
        cellWidth = (int)(screenWidth / 4.0f * 0.90f);
        int xoff = (screenWidth - 4 * cellWidth);
        xoff = (int)xoff / 2;
        // wordLimit / 4 + 1 rows share the height using integer division, e.g. height 1600 and
        // limit 20 give 1600 / 6 = 266, times 0.9 = 239.
        cellHeight = (int)(screenHeight / (wordLimit / 4 + 1) * 0.90f);

        // The board spans the width inside a margin of half the side gap and is one cell high,
        // e.g. left and top 25, right 975, bottom 50 + 239 = 289.
        boardRect.set((float)(xoff / 2), (float)(xoff / 2), screenWidth - xoff / 2, xoff + cellHeight);
    }

    private synchronized void addParticle(int points, float x, float y, float offset) {
        // The text animates from offset pixels above the given point down to the point.
        particles.add(new FloatingText().setValue(points, cellHeight).setFrom((int)x, (int)(y - offset)).setTo((int)x, (int)y).start());
    }

    // Release all selected tiles and clear the selection.
    public synchronized void clearSelection() {
        lockDepth++;
        for (LetterBubble b : selectedTiles) {
            // Selected tiles may have been narrowed by arrangeSelected, so they are restored to
            // full cell size before they are released.
            b.resize(cellWidth - 1, cellHeight - 1);
            b.startMoving(true);
        }
        selectedTiles.clear();
        lockDepth--;
    }

    /**
     * Send the tiles of the given word off screen to the right and release
     * the rest of the selection. Finished tiles are removed after a delay.
     */
    public synchronized void completeWord(Map<String, String> soln) {
        lockDepth++;
        // lastIdx is -1 when soln is not in wordList, and then no tile matches it.
        int lastIdx = wordList.indexOf(soln);

        for (LetterBubble b : selectedTiles) {
            boolean shouldMoveRight = b.getIndex() == lastIdx;

            // Since there are duplicates check to see if there is another tile
            if (!shouldMoveRight) {
                String str = b.getText();
                for (LetterBubble l : tiles) {
                    if (l.getIndex() == lastIdx && str.equals(l.getText())) {
                        shouldMoveRight = true;
                        l.setIndex(b.getIndex());
                        break;
                    }
                }
            }

            if (shouldMoveRight) {
                // Starting at screenWidth puts the tile's start position off the right edge, and
                // freeze marks it as finished.
                b.setStartPosition(screenWidth, b.getY(), true);
                b.freeze();
            }
            b.startMoving(true);
        }
        int yoff = (int)(boardRect.top + boardRect.height() / 2.0f);
        // Tiles of the word that were not on the board are sent off at the board's mid-height as
        // well.
        for (LetterBubble t : tiles) {
            if (t.getIndex() == lastIdx) {
                t.setStartPosition(screenWidth, yoff, true);
                t.startMoving(true);
                t.freeze();
            }
        }
        selectedTiles.clear();
        lockDepth--;
        // Remove the tiles once they have left the screen
        Handler handler = new Handler();
        handler.postDelayed(() -> removeFinishedTiles(), 2000);
    }

    /**
     * Return the number of active tiles.
     */
    public int getLittleCount() {
        // Counts only active tiles, so tiles sent off by completeWord and not yet removed are
        // excluded.
        int retVal = 0;
        if (null != tiles) {
            for (LetterBubble b : tiles) {
                if (b.isActive())
                    retVal++;
            }
        }
        return retVal;
    }

    public Map<String, String> getText() {
        if (0 == selectedTiles.size())

            return null;
        // Selected chunks are joined in board order and compared against each stored word with
        // tags stripped, ignoring case; the first matching entry is returned, or null.
        StringBuilder sb = new StringBuilder();
        for (LetterBubble b : selectedTiles) {
            sb.append(b.getText());
        }
        String str = sb.toString();
        for (Map<String, String> entry : wordList) {
            String kr = AppUtils.stripTags(entry.get("Kr"));
            if (kr.equalsIgnoreCase(str)) {
                return entry;
            }
        }
        return null;
    }

    public ArrayList<Map<String, String>> getWordList() {
        return wordList;
    }

    public int getWords() {
        if (null != wordList) {
            return wordList.size();
        }
        return 0;
    }

    public void release() {
        // The render loop ends after its current pass, and the callback is removed so a later
        // surface cannot start a new one.
        running = false;
        if (null != holder) {
            holder.removeCallback(this);
        }
        clearTiles();
        // The bitmap is recycled only if it has not been recycled already, then dropped.
        if (null != background && !background.isRecycled()) {
            background.recycle();
        }
        background = null;
    }

    protected synchronized void clearTiles() {
        if (null != tiles) {
            for (LetterBubble b : tiles) {
                // Only active tiles get stopRunning before the list is emptied.
                if (null != b && b.isActive())
                    b.stopRunning();
            }
            tiles.clear();
        }
        if (null != selectedTiles)
            selectedTiles.clear();
        if (null != particles)
            particles.clear();
    }

    /**
     * Highlight the active tiles of the given word, or of the first selected
     * tile's word if there is a selection. Returns the word index used, or -1
     * if it is out of range.
     */
    public int highlightWord(int wordIndex) {
        if (null != tiles && !tiles.isEmpty()) {
            lockDepth++;
            for (LetterBubble l : tiles) {
                l.setHighlighted(false);
            }
            // A current selection overrides the argument: the word of the first selected tile is
            // highlighted.
            if (null != selectedTiles && selectedTiles.size() > 0)
                wordIndex = selectedTiles.get(0).getIndex();
            // Out-of-range indices, negative or beyond wordList, leave every tile unhighlighted
            // and return -1.
            if (wordIndex < 0 || wordIndex >= wordList.size()) {
                wordIndex = -1;
            }
            else {
                for (LetterBubble l : tiles) {
                    if (!l.isActive())
                        continue;
                    if (l.getIndex() == wordIndex)
                        l.setHighlighted(true);
                }
            }
            lockDepth--;
        }
        return wordIndex;
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        int currX = (int)event.getX();
        int currY = (int)event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When a touch is already in progress, control falls through to the move handling
                // below.
                if (!touching) {
                    touching = true;
                    touchStartTime = System.currentTimeMillis();
                    downX = currX;
                    downY = currY;
                    pressedTile = null;
                    int dist = -1;
                    // hitDistance returns -1 for a miss; of the tiles hit, the one with the
                    // smallest distance is picked.
                    for (LetterBubble tile : tiles) {
                        int hits = tile.hitDistance(currX, currY);
                        if (hits != -1 && (dist == -1 || dist > hits)) {
                            pressedTile = tile;
                            dist = hits;
                        }
                    }
                    if (null != pressedTile)
                        pressedTile.setHeld(true);
                    // Returning false when no tile was hit means the view does not receive the
                    // rest of the gesture.
                    return null != pressedTile;
                }
            case MotionEvent.ACTION_MOVE:
                if (null != pressedTile) {
                    pressedTile.moveTo(currX, currY, false);
                    // Over the board, a gap opens under the finger; elsewhere the remaining
                    // selected tiles close up.
                    if (pressedTile.overlaps(boardRect)) {
                        arrangeSelected(currX, selectedTiles.contains(pressedTile) ? pressedTile : null);
                    }
                    else {
                        arrangeSelected(-1, selectedTiles.contains(pressedTile) ? pressedTile : null);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap toggles the tile on or off the board unless it is still moving.
                if (touching && isTap(downX, currX, downY, currY)) {
                    if (null != pressedTile && !pressedTile.isMoving()) {
                        if (selectedTiles.contains(pressedTile)) {
                            selectedTiles.remove(pressedTile);
                            // The remaining tiles are laid out again before the removed tile is
                            // set moving and restored to full size.
                            arrangeSelected(-1, null);
                            pressedTile.startMoving(false);
                            pressedTile.resize(cellWidth - 1, cellHeight - 1);
                        }
                        else {
                            selectedTiles.add(selectedTiles.size(), pressedTile);                          // Add to the end by default
                            arrangeSelected(-1, null);                                                        // Now arrange the list in the new order
                        }
                    }
                }
                else if (null != pressedTile) {
                    // A drag released off the board takes the tile out of the selection and sends
                    // it moving at full cell size.
                    if (!pressedTile.overlaps(boardRect)) {
                        if (selectedTiles.contains(pressedTile)) {
                            selectedTiles.remove(pressedTile);
                            arrangeSelected(-1, null);
                        }
                        pressedTile.startMoving(false);
                        pressedTile.resize(cellWidth - 1, cellHeight - 1);
                    }
                    else {
                        int idx = -1;
                        if (selectedTiles.contains(pressedTile)) {
                            // The returned slot number counts only the tiles other than the
                            // dragged one, so it is still valid after the tile is removed and
                            // reinserted at that position.
                            idx = arrangeSelected(currX, pressedTile);
                            selectedTiles.remove(pressedTile);
                        }
                        else {
                            idx = arrangeSelected(currX, null);
                        }
                        selectedTiles.add(idx, pressedTile);
                        pressedTile.setHeld(false);
                        // A second pass without a gap places the dropped tile in its new slot.
                        arrangeSelected(-1, null);
                    }
                }
                touching = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                return true;
            default:
                return true;
        }
        return true;
    }

    /**
     * Show the specified points as floating text below the board.
     */
    public void addParticleAt(int points) {
        // The text drops by one board height to one cell below the board's centre.
        addParticle(points, boardRect.centerX(), boardRect.bottom + cellHeight, boardRect.height());
    }

    /**
     * Change the maximum number of tiles that should be displayed
     * simultaneously and reload the words.
     */
    public synchronized void setWordLimit(int word_limit) {
        lockDepth++;
        this.wordLimit = word_limit;
        if (screenWidth > 0) {
            // The cell size depends on wordLimit, so the layout is computed before loadWords lays
            // the new tiles out.
            computeLayout();
        }
        loadWords();
        lockDepth--;
    }

    /**
     * Render loop: draws the background, board, tiles and floating points.
     */
    @Override
    public void run() {
        while (running) {
            Canvas canvas = null;
            try {
                if (holder != null && holder.getSurface().isValid()) {
                    // Frames are at least 50 ms apart, and the sleep happens before the lockDepth
                    // check, so a skipped frame still waits.
                    Thread.sleep(50);
                    if (lockDepth > 0)
                        continue;
                    canvas = holder.lockCanvas();
                    synchronized (this) {
                        // Locking on the view keeps touch handling and list changes from running
                        // while a frame is drawn.
                        canvas.drawBitmap(background, 0, 0, null);
                        if (null != boardRect) {
                            canvas.drawRect(boardRect, paint);
                        }
                        if (null != tiles && !tiles.isEmpty()) {
                            // Tiles that are not busy are drawn first so that busy ones appear
                            // above them.
                            for (LetterBubble b : tiles) {
                                if (b.isBusy())
                                    continue;
                                b.draw(canvas);
                            }
                            for (LetterBubble b : tiles) {
                                if (!b.isBusy())
                                    continue;
                                b.draw(canvas);
                            }
                        }
                        if (null != selectedTiles && !selectedTiles.isEmpty()) {
                            // Selected tiles are drawn once more after the grid so that they sit
                            // on top.
                            for (LetterBubble b : selectedTiles) {
                                b.draw(canvas);
                            }
                        }

                        if (null != particles && !particles.isEmpty()) {
                            ListIterator<FloatingText> it = particles.listIterator();
                            while (it.hasNext()) {
                                FloatingText text = it.next();
                                if (text.isAlive()) {
                                    text.draw(canvas);
                                }
                                else
                                    it.remove();
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
            }
            finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (null != canvas && null != holder)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Spread the selected tiles apart around their middle.
     */
    public void spreadSelected() {
        for (int i = 0; i < selectedTiles.size(); i++) {
            LetterBubble item = selectedTiles.get(i);
            // Each tile shifts by (size / 2 - i) fifths of its width, e.g. four tiles 200 wide
            // move by +80, +40, 0 and -40.
            int newX = item.getX() + (selectedTiles.size() / 2 - i) * item.getWidth() / 5;
            item.setTarget(newX, item.getY(), true);
        }
    }

    public void setBroadcaseListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Layout is redone only when the size really changes, with lockDepth raised so no frame
        // draws a half-finished layout.
        if (screenWidth != width || screenHeight != height) {
            lockDepth++;
            screenWidth = width;
            screenHeight = height;

            computeLayout();
            layoutTiles();
            lockDepth--;
        }

        try {
            // Create a scaled version of our background
            Resources res = getResources();
            Bitmap bkg = BitmapFactory.decodeResource(res, R.drawable.plain_sky_cloudy_bg);
            if (null != bkg) {
                // The background is decoded and rescaled to the current screen size on every call.
                Bitmap scaled = Bitmap.createScaledBitmap(bkg, screenWidth,
                        screenHeight, false);
                // The old bitmap is replaced inside the monitor so the render thread never draws a
                // recycled bitmap.
                synchronized (this) {
                    if (null != background && !background.isRecycled()) {
                        background.recycle();
                    }
                    background = scaled;
                }
                // createScaledBitmap can return its source when no scaling is needed, so the
                // source is recycled only if it is a different object.
                if (background != bkg && !bkg.isRecycled())
                    bkg.recycle();
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface gets its own render thread; running is set to true before start so the
        // loop does not exit at once.
        Thread myThread = new Thread(this);
        running = true;
        myThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only signals the loop to stop; the thread finishes its current pass on its own.
        running = false;
    }
}
