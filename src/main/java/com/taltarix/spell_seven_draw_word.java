/*
 * A SurfaceView word puzzle that builds seven rows of letter tiles from dictionary words, plus a
 * shared bank of leftover letters, and lets the user drag or tap tiles from the current row or the
 * bank into the answer box at the top. generateRound picks and reshapes the words, and layoutTiles
 * and arrangeRow place the tiles. onTouchEvent and placeAnswerTiles edit answerTiles, and
 * submitAnswer freezes the answer into the current row and moves to the next row. A separate
 * render thread redraws every 50 ms while holding this object's monitor, so it never draws while a
 * synchronized touch or answer method is changing the lists. surfaceChanged must run, setting the
 * static screen size and calling updateLayout, before any tile positions mean anything.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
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

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class spell_seven_draw_word  extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Written by the UI thread in release and the surface callbacks, and read by the render loop
     * in run; volatile makes a stop request visible to that loop.
     */
    private volatile boolean running = true;
    private Thread renderThread = null;
    private SurfaceHolder holder = null;
    /**
     * Dictionary entries in the order they were picked, not in the length-sorted order of
     * letterRows.
     */
    private ArrayList< Map< String, String > > wordList = null;
    /**
     * After generateRound, index 0 holds the shortest word padded to the longest row, and index 6
     * holds the longest word cut to the shortest row.
     */
    private ArrayList< ArrayList< LetterTile > > letterRows = null;
    /**
     * Index of the row the user is answering; submitAnswer advances it and resetTiles sets it back
     * to 0.
     */
    private int currentRow = 0;
    private ArrayList< FloatingText > effects = null;
    private Rect gridRect = null;
    private Paint gridPaint = null;
    private Paint linePaint = null;
    /**
     * Tiles placed in the answer box. Until submitAnswer runs, each one is still also listed in
     * the current row or in bankTiles, so it is referenced by two lists.
     */
    private ArrayList< LetterTile > answerTiles = null;
    /**
     * Spare letters shared by all rows: random padding plus the cut-off tails of long words, and
     * later the unused letters of each submitted row.
     */
    private ArrayList< LetterTile > bankTiles = null;
    private Bitmap background = null;
    private Typeface typeface = null;
    /**
     * Used both as the number of words per round and as the number of grid columns in
     * updateLayout.
     */
    private final int maxRows = 7;
    private Path linePath = null;
    private long lastTouchTime;
    private int touchDownX, touchDownY;
    private int cellSize;
    /**
     * While above zero, the render loop skips drawing, so a layout change is not shown half done.
     */
    private int busyCount = 0;
    /**
     * When true, onTouchEvent takes every event without acting on it.
     */
    private boolean inputLocked = false;
    private String alphabet = null;
    private BroadcastListener listener = null;
    /**
     * Receives true from placeAnswerTiles when more than one tile, not counting one being dragged,
     * is in the answer box.
     */
    public interface BroadcastListener {
        void onHasTiles(boolean hasTiles);
    }

    // surface size
    static int screenWidth = 0, screenHeight = 0;
    /**
     * Tile picked on ACTION_DOWN; it stays set after ACTION_UP and is replaced on the next down.
     */
    private LetterTile draggedTile = null;
    private boolean dragging = false;

    // construction
    public spell_seven_draw_word(Context context, AttributeSet attrs) { this(context, attrs, 0); initView(context); }
    /**
     * Runs full setup through initView. The two-argument constructor chains here and then calls
     * initView a second time.
     */
    public spell_seven_draw_word(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
        initView( context );
    }

    // set position of rows
    private void layoutTiles()
    {
        // Also guards against running before generateRound has built any rows.
        if( letterRows == null || letterRows.size() == 0 )
            return;

        // Row i is placed at gridRect.bottom + 2*cellSize + i*cellSize. With a 700 px wide screen
        // (cellSize 90, gridRect.bottom 125), row 0 sits at y 305 and row 6 at y 845.
        int y = gridRect.bottom + cellSize + cellSize;
        int index = 0;
        for( ArrayList< LetterTile> row: letterRows )
        {
            if( row != null && row.size() > 0 )
                arrangeRow(row, y + index * cellSize, false);
            index++;
        }
        // Only the current row and the bank are marked as the user's. Rows already submitted keep
        // the eComputer owner that submitAnswer gave them.
        if( letterRows.size() > currentRow ) {
            for( LetterTile tile: letterRows.get( currentRow ) )
                tile.setOwner(LetterTile.Owner.eUser);
        }

        // The bank sits just below the grid, above the dotted line: with gridRect.bottom 125 and
        // cellSize 90, y = 125 + 17 = 142.
        y = gridRect.bottom + (gridRect.bottom-cellSize)/2;
        arrangeRow(bankTiles, y, false);
        for( LetterTile tile: bankTiles )
            tile.setOwner(LetterTile.Owner.eUser);
    }

    // set places of answer tiles.
    private int placeAnswerTiles(int tapX, LetterTile dragTile) {
        // Counts the tiles to lay out, leaving out the dragged tile when it is already an answer
        // tile. The return value is the slot index where a dropped tile should go.
        int nInsert = answerTiles.size() - (dragTile == null ? 0 : 1);
        if( listener != null )
            listener.onHasTiles( nInsert > 1 );
        // When nothing else is in the box, the drop slot is 0.
        if( nInsert <= 0 ) // initial arrangement nothing happens
            return 0;

        // The dropped tile gets an extra slot when tapX is set, and the dragged tile's own slot is
        // not counted twice. The slots then share the grid width, each capped at cellSize.
        int slots = ( answerTiles.size() + (tapX != -1 ? 1 : 0) - (dragTile == null ? 0 : 1) );
        int cell = Math.min(cellSize, gridRect.width() / slots);
        int x = gridRect.left + (gridRect.width() - slots * cell + cell) / 2;
        int y = gridRect.top + gridRect.height() / 2;
        int insert = 0;
        // Tiles are placed left to right. The first tile whose x lies right of tapX is moved one
        // slot further, which opens a gap, and nInsert records the gap index. For example, with
        // left 17, width 666, cellSize 90, three tiles and tapX 200: cell is 90 and x starts at
        // 215. The first tile jumps to 305, so the gap is slot 0 and the method returns 0. If tapX
        // lies beyond every tile, nInsert stays the tile count and the drop is appended.
        for( LetterTile tile : answerTiles ) {
            if( dragTile != null && dragTile.equals( tile )) continue;  // if dragTile, don't place it now
            int tx = x + insert * cell;
            if ( tapX != -1 && tapX < tx ) {
                insert++;
                tx = x + insert * cell;
                nInsert = insert - 1;
                tapX = -1;
            }
            tile.setSize(cell - 1, cellSize - 1);
            tile.moveTo( tx, y, true );
            insert++;
        }
        return nInsert;
    }

    // set position of cells in a row
    private void arrangeRow(ArrayList<LetterTile> tiles, int y, boolean animate) {
        if ( tiles == null || tiles.size() == 0 ) return;
        // Tiles shrink when the row would be wider than the screen, then the row is centered. For
        // example, 9 tiles on 700 px give a cell of 77 and a start of 3.
        int cell = Math.min(cellSize, screenWidth/tiles.size());
        int start = (screenWidth - tiles.size() * cell) / 2;
        int index = 0;
        for( LetterTile tile:tiles ) {
            // Placing a row always clears the selection highlight that createTiles or matchLetters
            // set.
            tile.setSelected( false );
            int x = start + index * cell;
            tile.setSize(cell-1, cellSize-1);
            // With animate, the tile gets a target and starts moving there. Otherwise it jumps to
            // the spot at once, which is what layoutTiles uses.
            if ( animate ) tile.animateTo(x, y);
            else tile.setPosition(x, y);
            if ( animate ) tile.startMotion();
            index++;
        }
    }

    // create letter tiles for given text
    private ArrayList<LetterTile> createTiles(String word)
    {
        // Returns the letters in shuffled order: each new tile is inserted at a random index from
        // 0 to the current size. All tiles start selected.
        ArrayList<LetterTile> tiles = new ArrayList<LetterTile>( word.length() );
        for( int i=0; i<word.length(); i++) {
            char ch = word.charAt( i );
            LetterTile tile = new LetterTile();
            tile.setChar( ch, typeface );
            tile.setSelected( true );
            tiles.add( (int)(Math.random()*30000.0) % (tiles.size()+1), tile );
        }
        return tiles;
    }

    // generate a round
    private void generateRound()
    {
        // Words are picked in three passes: first from AppState.nextWord until it returns null or
        // seven words are found, then random picks from WordBook, then more random WordBook picks
        // with no upper length limit.
        wordList = new ArrayList<Map<String, String>>( maxRows );
        ArrayList< String > words = new ArrayList<String>( maxRows );

        // choose 7 random words
        int total = 0;
        // Rejects any text containing a space, an ideographic space, a tilde, a fullwidth tilde or
        // an ellipsis.
        Pattern pattern = Pattern.compile("(?s).*[ 　~～…].*");
        Map<String, String> entry;
        do {
            entry = AppState.getInstance().nextWord();
            if( entry != null ) {
                String text = AppUtils.stripTags( entry.get("Kr") );
                // The first pass accepts words of 2 to 15 letters after tags are stripped.
                if( text.length() > 1 && text.length() < 16 ) {
                    if( !pattern.matcher(text).matches() ) {
                        words.add( text );
                        wordList.add( entry );
                        total += text.length();
                    }
                }
            }
        } while( words.size() < maxRows && entry != null );

        // not enough? load from db
        if( words.size() < maxRows ) {
            // The second pass accepts 2 to 9 letters, tries at most nWords random indexes, and
            // stops early on a null entry.
            List<Map<String, String>> words2 = WordBook.getInstance().getWordList();
            if( words2 != null && words2.size() > 0 ) {
                SecureRandom rand = new SecureRandom();
                int i = 0;
                int nWords = words2.size();
                Map<String, String> dbEntry;
                do {
                    int nTake = rand.nextInt( nWords );
                    dbEntry = words2.get( nTake );
                    if( dbEntry != null ) {
                        String text = AppUtils.stripTags( dbEntry.get("Kr") );
                        if( text.length() > 1 && text.length() < 10 ) {
                            // rejected words are not counted as tries
                            if( pattern.matcher(text).matches() ) continue;
                            words.add( text );
                            wordList.add( dbEntry );
                            total += text.length();
                            // Each word taken from WordBook is also handed to AppState through
                            // addWord.
                            AppState.getInstance().addWord( dbEntry );
                        }
                    }
                    i++;
                } while( i < nWords && words.size() < maxRows && dbEntry != null );

                // still not enough?
                while( words.size() < maxRows ) {
                    // The third pass repeats until seven words are collected.
                    int nTake = (int)(Math.random() * 500000.0) % words2.size();
                    Map<String, String> word = words2.get( nTake );
                    if( word != null ) {
                        String text = AppUtils.stripTags( word.get("Kr") );
                        if( text.length() > 1 && !pattern.matcher(text).matches() ) {
                            words.add( text );
                            wordList.add( word );
                            total += text.length();
                            AppState.getInstance().addWord( word );
                        }
                    }
                }
            }
        }

        // sort by length
        Collections.sort( words, (o1, o2) -> o1.length() - o2.length() );

        // grow the average row length until all letters fit
        int perRow = 4;
        int allowance = 7;
        // perRow starts at 4 and grows until 7*perRow + 7 covers the letter total. For example, 40
        // letters gives 35 < 40, so perRow becomes 5 (42 ≥ 40).
        for(; perRow*maxRows+allowance < total; ) perRow += 1;

        String hint = "";
        // Random alphabet letters pad the puzzle up to 7*perRow letters. If total already exceeds
        // that, the padding stays empty.
        while( perRow*maxRows-total > hint.length() ) {
            hint += alphabet.charAt((int)(Math.random() * alphabet.length()));
        }

        // align rows to fixed lengths, from perRow-3 for the longest word up to perRow+3
        int rowLength = perRow - 3;
        // Rows are handled from the longest word (target perRow-3) to the shortest (target
        // perRow+3), so the rows hold 7*perRow letters in all. Long words push their cut tails
        // onto the end of hint before shorter rows take letters back from that end. For example,
        // with perRow 4, lengths 2,2,3,3,4,5,6 and 3 padding letters: the 6-letter word gives up
        // 5, the 5-letter word gives 3, the 4-letter word gives 1, then the shorter rows take 1,
        // 2, 4 and 5, and hint ends empty.
        for( int i = maxRows - 1; i >= 0; i-- ) {
            String word = words.get( i );
            int shortage = rowLength - word.length();
            if ( shortage > 0 ) {
                int drawStart = hint.length() - shortage;
                String sub = hint.substring( drawStart );
                word += sub;
                hint = hint.substring( 0, drawStart );
            } else if ( shortage < 0 ) {
                int drawStart = word.length() + shortage;
                String sub = word.substring( drawStart );
                hint += sub;
                word = word.substring( 0, drawStart );
            }
            words.set( i, word );
            rowLength++;
        }

        // create letter rows
        letterRows = new ArrayList<ArrayList<LetterTile>>( maxRows );
        for( String word: words ) {
            ArrayList<LetterTile> tiles = createTiles(word);
            letterRows.add( tiles );
        }
        bankTiles = createTiles(hint);
        if( screenWidth > 0 ) layoutTiles();
    }

    // set default values for views
    private void initView(Context context)
    {
        letterRows = null;
        bankTiles = new ArrayList<LetterTile>();
        bankTiles.clear();

        // Each answer tile is also kept in the current row or the bank, so answerTiles holds extra
        // references, not its own copies.
        answerTiles = new ArrayList<LetterTile>();
        answerTiles.clear();

        effects = new ArrayList<FloatingText>();

        gridRect = new Rect();
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(3);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);

        linePath = new Path();
        linePaint = new Paint();
        linePaint.setStrokeWidth( 3 );
        linePaint.setColor(0xFFFF00FF);

        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(6);

        // Draws the separator line as a row of 3 px radius circles, stamped every 12 px along the
        // path.
        Path p = new Path();
        p.addCircle(3.0f, 3.0f, 3.0f, Path.Direction.CCW);
        PathDashPathEffect e = new PathDashPathEffect(p, 12.0f, 6, PathDashPathEffect.Style.ROTATE);
        linePaint.setPathEffect(e);

        // Registers this view for the surface callbacks that start and stop the render thread.
        holder = getHolder();
        holder.addCallback( this );

        typeface = AppUtils.getCustomTypeface(context);
        alphabet = context.getString( R.string.test_korea_chars );
    }

    // check if it was a single tap
    private boolean isTap(float x1, float x2, float y1, float y2){
        // A tap is an ACTION_UP that comes less than 200 ms after ACTION_DOWN and within 25 px on
        // each axis.
        if(System.currentTimeMillis()- lastTouchTime <200) {
            float xDiff= Math.abs(x1-x2);
            float yDiff= Math.abs(y1-y2);
            return !(xDiff>25 || yDiff>25);
        }
        return false;
    }

    // adjust view to screen size
    private void updateLayout() {
        // Seven columns fill 90% of the width. For a 700 px screen, cellSize is 90 and margin is
        // 35, so gridRect is (17, 17, 683, 125) and the dotted line sits at y 250.
        cellSize = (int)((screenWidth / maxRows) * 0.9f);
        int margin = (screenWidth - cellSize * maxRows) / 2;
        gridRect.set(margin / 2, margin / 2, screenWidth - margin / 2, cellSize + margin);
        int lineY = gridRect.bottom + margin + cellSize;
        linePath.reset();
        linePath.moveTo(0, lineY);
        linePath.lineTo(screenWidth, lineY);
        // close adds a segment back to the start, which lies on the same horizontal line.
        linePath.close();
    }

    // add a floating text to screen
    private void addEffect(int code, int x, int y, int gridWidth)
    {
        // The text starts gridWidth pixels above (x, y) and moves down to it.
        FloatingText effect = new FloatingText().setValue(code, cellSize)
                .setFrom(x, y - gridWidth).setTo(x, y).start();
        effects.add( effect );
    }

    // remove all answer tiles and restore to their original placement
    public synchronized void clearAnswer()
    {
        // Pauses drawing while the answer tiles are resized. Each tile then goes back to its home
        // row or the bank simply by leaving answerTiles, since it is still listed there.
        busyCount++;
        int cell;
        for( LetterTile t : answerTiles ) {
            cell = cellSize;
            ArrayList<LetterTile> letterRow = letterRows.get(currentRow);
            if( letterRow.contains(t) ) {
                // The tile regains the width arrangeRow gave its home row, so it fits back into
                // that row.
                cell = Math.min(cellSize, screenWidth/letterRow.size());
            } else if( bankTiles.contains(t)) {
                cell = Math.min(cellSize, screenWidth/bankTiles.size());
            }
            t.setSize(cell-1, cellSize-1);
            t.startMotion();
        }
        answerTiles.clear();
        busyCount--;
    }

    // release all resources.
    public void release()
    {
        // Stops the render loop and detaches the surface callbacks before clearing tiles and
        // freeing the background bitmap.
        running = false;
        if( holder != null ) holder.removeCallback( this );
        resetTiles();
        if( background != null && !background.isRecycled() ) background.recycle();
        background = null;
    }

    // no of all letters in current puzzle
    int getSpellLetters()
    {
        if( letterRows == null || letterRows.size() == 0 )
            return 0;

        int nLetters = 0;
        // Counts every letter on the rows, including rows already submitted; bank letters are not
        // counted.
        for( ArrayList< LetterTile > row: letterRows ) {
            if( row != null ) {
                nLetters += row.size();
            }
        }
        return nLetters;
    }

    // return text made up with answerTiles
    public String getText() {
        if( answerTiles.size() == 0 )
            return "";
        StringBuilder sb = new StringBuilder();
        // Characters follow the order of tiles in the answer box.
        for( LetterTile tile: answerTiles ) {
            char ch = tile.getChar();
            sb.append( ch );
        }
        return sb.toString();
    }

    public ArrayList< Map< String, String > > getWordList() {
        // Returns the live list, in the order the words were picked.
        return wordList;
    }

    // highlight all chars that is part of the text.
    // if successful, return no of matched chars. otherwise -1
    public int matchLetters(String text) {
        // Returns -1 for text of one character or less, and when every row has been answered.
        if (text.length() <= 1) return -1;

        if( letterRows.size() <= currentRow ) return -1;

        // reset all highlight
        ArrayList< LetterTile > row = letterRows.get( currentRow );
        for( LetterTile tile: row )
            tile.setSelected( false );
        for( LetterTile tile: bankTiles )
            tile.setSelected( false );

        int nFound = 0;
        // Each character is matched against the first unused tile with that character in the
        // current row, and only then in the bank. The first character with no match returns -1,
        // leaving earlier matches still selected. On success the count equals the text length.
        for( int i=0; i<text.length(); i++ ) {
            char ch = text.charAt( i );
            boolean success = false;
            for( LetterTile tile: row ) {
                if( tile.isUsed() ) continue;
                if( tile.getChar() == ch ) {
                    tile.setSelected( true );
                    nFound++;
                    success = true;
                    break;
                }
            }
            if( !success ) {
                for( LetterTile tile: bankTiles ) {
                    if( tile.isUsed() ) continue;
                    if( tile.getChar() == ch ) {
                        tile.setSelected( true );
                        nFound++;
                        success = true;
                        break;
                    }
                }
            }
            if( !success ) {
                return -1;
            }
        }

        return nFound;
    }

    // answer the puzzle.
    synchronized void submitAnswer() {
        // Pauses drawing while tiles change lists. Being synchronized also keeps the render thread
        // out until the row has been rebuilt.
        busyCount++;

        // make sure that user tiles are removed from the bank
        for( Iterator< LetterTile > it = bankTiles.listIterator(); it.hasNext(); ) {
            LetterTile t = it.next();
            if( answerTiles.contains( t ) ) {
                it.remove();
            }
        }

        // put remaining tiles from the row to bank
        ArrayList< LetterTile > row = letterRows.get( currentRow );
        // Letters of the current row that were not used join the bank, so later rows can use them.
        for( LetterTile t: row ) {
            if( !answerTiles.contains( t ) ) {
                bankTiles.add( t );
            }
        }

        // move answer tiles to the answer row
        int y = gridRect.bottom + cellSize + cellSize + cellSize*currentRow;
        arrangeRow(answerTiles, y, true);
        for( LetterTile t: answerTiles ) {
            t.setOwner(LetterTile.Owner.eComputer);
            t.setFixed(true);
        }
        // The answer list becomes the row itself, which is why a fresh list is made for
        // answerTiles instead of clearing it: clearing would empty the submitted row.
        letterRows.set( currentRow, answerTiles );

        // set new positions for bank
        y = gridRect.bottom + (gridRect.bottom-cellSize)/2;
        arrangeRow( bankTiles, y, true);

        answerTiles = new ArrayList<>(); answerTiles.clear();

        currentRow++;
        // After the last row currentRow equals the row count; matchLetters and this check stop
        // using it as an index.
        if( letterRows.size() > currentRow ) {
            for( LetterTile tile: letterRows.get( currentRow ) ) {
                tile.setOwner(LetterTile.Owner.eUser);
            }
        }

        busyCount--;
    }

    // stop animation of tiles and reset currentRow
    protected void resetTiles()
    {
        currentRow = 0;
        // Row lists are emptied in place, so letterRows keeps its seven lists until generateRound
        // replaces them.
        if( letterRows != null ) {
            for( ArrayList< LetterTile > row: letterRows ) {
                for( LetterTile t : row ) {
                    if( t != null && t.isMoving() ) {
                        t.stopMotion();
                    }
                }
                row.clear();
            }
        }
        if( answerTiles != null ) answerTiles.clear();
        if( effects != null ) effects.clear();
    }

    // add a floating text to screen
    public void spawnEffect( int code ) {
        // Floats the text from the grid's top edge down to its bottom edge, centered horizontally.
        addEffect( code, gridRect.centerX(), gridRect.bottom, gridRect.height() );
    }

    // processing user's touch events
    @Override
    public synchronized boolean onTouchEvent(MotionEvent evt) {
        if( inputLocked )
            return true;

        int x = (int) evt.getX();
        int y = (int) evt.getY();

        // When ACTION_DOWN arrives while a drag is still marked active, the down branch is skipped
        // and control falls through to the move branch.
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if( !dragging ) {
                    dragging = true;
                    lastTouchTime = System.currentTimeMillis();
                    touchDownX = x;
                    touchDownY = y;
                    draggedTile = null; // clear most recent dragtile
                    // Among the tiles of the current row and the bank, picks the one with the
                    // smallest distanceTo result, skipping any that return -1.
                    int min = -1;
                    ArrayList<LetterTile> row = letterRows.get(currentRow);
                    for (LetterTile t : row) {
                        int dist = t.distanceTo(x, y);
                        if (dist != -1) {
                            if (min == -1 || min > dist) {
                                min = dist;
                                draggedTile = t;
                            }
                        }
                    }
                    for (LetterTile t : bankTiles) {
                        int dist = t.distanceTo(x, y);
                        if (dist != -1) {
                            if (min == -1 || min > dist) {
                                min = dist;
                                draggedTile = t;
                            }
                        }
                    }
                    if( draggedTile != null )
                        draggedTile.setHighlighted( true );
                    // Returning false when no tile was hit means this view gets no more events for
                    // the gesture.
                    if (draggedTile == null) { dragging = false; return false; }
                    return true;
                }
            case MotionEvent.ACTION_MOVE:
                if( draggedTile != null ) {
                    draggedTile.moveTo(x, y, false);
                    // While over the grid, a gap opens under the finger. A tile that is already an
                    // answer is left out of the layout so it does not take two slots.
                    int tapX = draggedTile.isInside(gridRect) ? x : -1;
                    placeAnswerTiles(tapX, answerTiles.contains(draggedTile) ? draggedTile : null);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if( dragging && isTap(touchDownX, x, touchDownY, y) ) {  // if a tap
                    // Tiles fixed by submitAnswer ignore taps. Tapping an answer tile sends it
                    // back home; tapping any other tile appends it to the answer.
                    if ( draggedTile != null && !draggedTile.isFixed()) {
                        if (answerTiles.contains(draggedTile)) { // if an answer tile
                            answerTiles.remove(draggedTile);
                            placeAnswerTiles(-1, null);
                            draggedTile.startMotion();
                            // Restores the width the tile's home row or bank gives it, as
                            // clearAnswer does.
                            int w = cellSize;
                            ArrayList<LetterTile> letterRow = letterRows.get(currentRow);
                            if (letterRow.contains(draggedTile)) {
                                w = Math.min(cellSize, screenWidth / letterRow.size());
                            } else if (bankTiles.contains(draggedTile)) {
                                w = Math.min(cellSize, screenWidth / bankTiles.size());
                            }
                            draggedTile.setSize(w - 1, cellSize - 1);
                        } else {
                            answerTiles.add(answerTiles.size(), draggedTile); // send to the last slot
                            placeAnswerTiles(-1, null);
                        }
                    }
                } else {    // dragged
                    if( draggedTile != null ) {
                        // A drag released outside the grid takes the tile out of the answer, if it
                        // was there, and sends it home.
                        if ( !draggedTile.isInside(gridRect) ) {
                            if (answerTiles.contains(draggedTile)) { // if an answer tile
                                answerTiles.remove(draggedTile);
                                placeAnswerTiles(-1, null);
                            }
                            draggedTile.startMotion();
                            int w = cellSize;
                            ArrayList<LetterTile> letterRow = letterRows.get(currentRow);
                            if (letterRow.contains(draggedTile)) {
                                w = Math.min(cellSize, screenWidth / letterRow.size());
                            } else if (bankTiles.contains(draggedTile)) {
                                w = Math.min(cellSize, screenWidth / bankTiles.size());
                            }
                            draggedTile.setSize(w - 1, cellSize - 1);
                        } else {    // inside of the puzzle area
                            // placeAnswerTiles must run while the dragged tile is still in
                            // answerTiles, so the slot is counted without it. Only then is it
                            // removed and inserted at that slot.
                            int slot = 0;
                            if( answerTiles.contains(draggedTile) ) {
                                slot = placeAnswerTiles(x, draggedTile);
                                answerTiles.remove( draggedTile );
                            } else {
                                slot = placeAnswerTiles(x, null);
                            }
                            answerTiles.add(slot, draggedTile); // insert at the drop slot
                            draggedTile.setHighlighted( false );
                            // Lays out the answer again with no gap, now that the dropped tile is
                            // in the list.
                            placeAnswerTiles(-1, null);
                        }
                    }
                }
                dragging = false;
        }
        return true;
    }

    // reset, regenerate, reposition.
    public void restartRound() {
        // Not synchronized; the busy count alone keeps the render loop from drawing while the
        // round is rebuilt.
        busyCount++;
        if( screenWidth > 0 )
            updateLayout();
        generateRound();
        busyCount--;
    }

    // true if user can't interract.
    void setInputLocked( boolean locked) {
        inputLocked = locked;
    }

    // render thread
    @Override
    public void run() {

        // main loop
        while( running ) {
            Canvas canvas = null;
            try {
                if( holder != null && holder.getSurface().isValid() ) {
                    // Frames are about 50 ms apart. A frame is skipped while busyCount is above
                    // zero, in which case no canvas has been locked.
                    Thread.sleep( 50 );
                    if( busyCount > 0 ) {
                        continue;
                    }
                    canvas = holder.lockCanvas();
                    // Holds the view's monitor while drawing, so touch, clearAnswer and
                    // submitAnswer cannot change the tile lists during a frame.
                    synchronized( this ) {

                    // draw background
                    canvas.drawBitmap( background, 0, 0, null);

                    // draw grid and line
                    if( gridRect != null ) {
                        canvas.drawRect( gridRect, gridPaint );
                        canvas.drawPath( linePath, linePaint );
                    }

                    // draw letter tiles
                    if( letterRows != null && !letterRows.isEmpty() ) {
                        for( ArrayList< LetterTile > row: letterRows ) {
                            if( row == null || row.isEmpty() ) continue;

                            // draw non-highlighted tiles first
                            for( LetterTile tile: row ) {
                                // Highlighted tiles, such as the one being dragged, are drawn
                                // after their row so they appear on top of it.
                                if( !tile.isHighlighted() ) tile.draw( canvas );
                            }

                            // draw highlighted tiles last
                            for( LetterTile tile: row ) {
                                if( tile.isHighlighted() ) tile.draw( canvas );
                            }
                        }
                    }
                    if( bankTiles != null && !bankTiles.isEmpty()) {

                        // draw non-highlighted tiles first
                        for( LetterTile tile: bankTiles ) {
                            if( !tile.isHighlighted() )
                                tile.draw( canvas );
                        }

                        // draw highlighted tiles last
                        for( LetterTile tile: bankTiles ) {
                            if( tile.isHighlighted() ) tile.draw( canvas );
                        }
                    }

                    // draw answer tiles
                    if( answerTiles != null && !answerTiles.isEmpty()) {
                        // Answer tiles are drawn last, on top of their home row or bank, where
                        // they are also drawn.
                        for ( LetterTile tile: answerTiles ) {
                            tile.draw( canvas );
                        }
                    }

                    // draw floating texts
                    if( effects != null && !effects.isEmpty() ) {
                        // Expired effects are removed through the iterator so the list can be
                        // changed while it is walked.
                        for( Iterator< FloatingText > it = effects.listIterator(); it.hasNext(); ) {
                            FloatingText effect = it.next();
                            if (effect.isAlive()) {
                                effect.draw(canvas);
                            } else {
                                it.remove();
                            }
                        }
                    }
                    }
                }
            } catch( Exception ignore ) { } finally{
                // Any exception ends the frame early, but a locked canvas is always posted here so
                // the surface is not left locked.
                if( canvas != null && holder != null ) holder.unlockCanvasAndPost( canvas );
            }
        }
    }

    // receiver for broadcasts
    public void setBroadcaseListener( BroadcastListener listener ) {
        this.listener = listener;
    }

    // event handlers
    // called by Android framework
    @Override
    public void surfaceChanged( SurfaceHolder holder,
                                int format, int width, int height )
    {
        // Tiles are laid out again only when the size actually changes. screenWidth and
        // screenHeight are static, so every instance shares them.
        if( screenWidth != width || screenHeight != height ) {
            busyCount++;
            screenWidth = width;
            screenHeight = height;
            updateLayout();
            layoutTiles();
            busyCount--;
        }
        try {
            if( background != null && !background.isRecycled() ) {
                background.recycle();
            }
            // The background is decoded again on every call and scaled to the screen. The unscaled
            // source is recycled only when scaling produced a separate bitmap.
            Bitmap background_src = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
            if( background_src != null ) {
                background = Bitmap.createScaledBitmap(background_src, screenWidth, screenHeight, false );
                if( background != background_src && !background_src.isRecycled() ) {
                    background_src.recycle();
                }
            }
        } catch( Exception ignore ) { }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        // Each new surface gets its own render thread. running is set to true before start, so the
        // loop does not exit at once after an earlier stop.
        Thread t = new Thread( this );
        running = true;
        t.start();
        renderThread = t;
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        // Waiting for the render thread to finish means nothing draws after the surface is gone.
        // If the wait is interrupted, the thread's interrupt flag is set again.
        running = false;
        if( renderThread != null ) {
            try {
                renderThread.join();
            } catch( InterruptedException ignore ) {
                Thread.currentThread().interrupt();
            }
            renderThread = null;
        }
    }
}
