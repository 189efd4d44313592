/*
 * Runs a touch-the-letters word game on a SurfaceView: setWord lays out one block per letter of a
 * word plus decoy letters and filler crow blocks, and the user must touch the blocks in the word's
 * order. Touch handling on the UI thread and the run() drawing loop on its own thread share the
 * blocks list and lock it while reading or changing it. Blocks are placed on an occupancy grid
 * that setWord and surfaceChanged rebuild from the static screen size; while that size is still
 * zero, setWord places nothing. A WordListener hears each matched letter, can excuse a wrong
 * touch, and is told when the word is done.
 */
package com.valrivel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jaldaren.R;

import java.util.ArrayList;

public class run_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable{
	static int screenWidth;
	static int screenHeight;

	private Bitmap crowBitmap;
	private Bitmap blockBitmap;
	private Bitmap redBlockBitmap;

	private volatile boolean running = true;

	private SurfaceHolder surfaceHolder = null;
	private ArrayList<LetterBlock> blocks = null;
	private Bitmap backgroundBitmap = null;

	private String currentWord = null;
	private int wrongCount=0;

	private boolean monsterMode = true;
	private boolean stopMove = false;
	/**
	 * Count that word letters plus decoys must reach; the count includes skipped spaces and
	 * commas.
	 */
	private int minimumBlocks = 5;

	// fullFlag[0] becomes true once no free grid cell is left
	boolean[] fullFlag = null;
	/**
	 * Indexed [row][column]; a true cell was handed out by findPosition and stays taken until the
	 * grid is rebuilt.
	 */
	boolean[][] occupancyGrid = null;

	/**
	 * Output buffer shared by every findPosition call; callers read both values right after the
	 * call.
	 */
	int[] position = new int[]{0, 0};

	boolean reduceBottomHeight = false;
	
	private Typeface typeface =null;
	private String letterPool =null;
	private String koreanChars=null;
	private String baseAlphabet=null;
	/**
	 * onLetterMatched fires once per correct touch; onPause(1000) follows clearBlocks after the
	 * last letter; queryHint gets a one-element array, and setting it to true makes the wrong
	 * touch go unpenalised.
	 */
	public interface WordListener
	{
		void onLetterMatched(char letter);
		void onPause(int duration);
		void queryHint(boolean[] hint);
	}

	private WordListener listener = null;

	public run_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public run_draw_word(Context context, AttributeSet attrs, int defStype) {
		super(context, attrs, defStype);
		init(context);
	}

	// Adds a decoy block with a pool letter not yet on screen, or a crow if every letter is used.
	private void addBlock(){
		String pool = letterPool;
		// Example: pool "abcde" with idx 2 becomes "cdeab"; idx 0 leaves the pool as it is.
		int idx = (int)(Math.random()*pool.length());
		// rotate the pool so the search starts at a random letter
		if(idx>0&&idx<pool.length())
			pool = pool.substring(idx)+pool.substring(0,idx);
		for(int i=0; i<pool.length(); i++){
			boolean flag = true;
			// Letters already on any block, word letters included, are skipped, so a new decoy
			// never repeats a letter on screen.
			for(LetterBlock block:blocks){
				if(block.getLetter()==pool.charAt(i)){
					flag = false;
					break;
				}
			}
			if(flag){
				LetterBlock block = new LetterBlock(blockBitmap);
				block.setLetter(pool.charAt(i),typeface);
				block.setStopMove(stopMove);
				if (fullFlag!= null && stopMove) {
					findPosition(position);
					block.setPosition(position[0], position[1]);
				}
				// Index 0 makes run() draw the decoy first, beneath the blocks already shown.
				blocks.add(0, block);
				return;
			}
		}
		LetterBlock block = new LetterBlock(crowBitmap);
		blocks.add(block);
	}

	/**
	 * Called after a correct touch to undo the red hint and every wrong mark; blocks whose letter
	 * is '=' keep their own bitmap.
	 */
	private void resetBlocks(){
		Bitmap blockBmp = blockBitmap;
		for(LetterBlock block:blocks){
			if(block.getLetter()!='='){
				block.setBitmap(blockBmp);
				block.setWrong(false);
			}
		}
	}

	/**
	 * Decodes the three block bitmaps once and registers this view for surface callbacks, which
	 * drive grid building and the background.
	 */
	private void init(Context c){
		blocks = new ArrayList<LetterBlock>();
		blocks.clear();
		getHolder().addCallback(this);
		surfaceHolder = getHolder();

		Resources resources = getResources();

		crowBitmap = BitmapFactory.decodeResource(resources, R.drawable.crow);
		blockBitmap = BitmapFactory.decodeResource(resources, R.drawable.widget_bg);
		redBlockBitmap = BitmapFactory.decodeResource(resources, R.drawable.widget_red_bg);
		typeface = AppUtils.getCustomTypeface(c);
		koreanChars = c.getString(R.string.test_korea_chars);
		baseAlphabet = c.getString(R.string.base_alphabet);
	}

	/**
	 * Turns every block with this letter red, including any block repeating it.
	 */
	private void setHintChar(char letter){
		Bitmap blockBmp = redBlockBitmap;
		for(LetterBlock block:blocks){
			if(block.getLetter()==letter)
				block.setBitmap(blockBmp);
		}
	}

	/**
	 * Appends to the existing blocks rather than replacing them, and sets currentWord to the word
	 * without spaces or commas.
	 */
	public void setWord(String word){
		if(screenWidth>0) {
			int numberOfColumns = screenWidth/blockBitmap.getWidth();
			// 5 px are kept at the top; for example a height of 1005 with 200 px blocks gives 5
			// rows.
			int numberOfRows =(screenHeight-5)/ blockBitmap.getHeight();
			fullFlag = new boolean[]{false};
			occupancyGrid = new boolean[numberOfRows][numberOfColumns];
			for (int i = 0; i < numberOfRows; i++) {
				for (int j = 0; j < numberOfColumns; j++)
				{
					occupancyGrid[i][j] = false;
				}
			}
		}
		currentWord = "";
		boolean flag = false;
		int i = 0;
		for(; i<word.length();i++) {
			char letter = word.charAt(i);
			if(letter==' '||letter==',')continue;
			LetterBlock block = new LetterBlock(blockBitmap);
		    block.setLetter(letter,typeface);
			block.setStopMove(stopMove);
			// fullFlag is null until a grid exists, so without a screen size the blocks keep their
			// own starting positions.
			if (fullFlag != null) {
				findPosition(position);
				block.setPosition(position[0], position[1]);
			}
			blocks.add(block);
			currentWord +=letter;
			if(('A'<=letter&&letter<='Z')||('a'<=letter&&letter<='z'))
				flag = true;
		}
		// Pool choice: any ASCII letter selects "aeioucrsnwh", a single character found in
		// baseAlphabet selects baseAlphabet, anything else the test_korea_chars resource.
		letterPool = koreanChars;
		if(flag)
			letterPool = "aeioucrsnwh";
		else if(word.length()==1&&baseAlphabet!=null)
		{
			if(-1!=baseAlphabet.indexOf(word.charAt(0)))
				letterPool = baseAlphabet;
		}

		// i continues from word.length(): for "ab c" with minimumBlocks 5, one decoy is added,
		// then crows fill i from 5 to 11, giving 11 blocks; a word of 12 or more characters gets
		// no crows.
		for(;i<minimumBlocks;i++) {
			addBlock();
		}

			for(;i<12;i++) {
				LetterBlock block = new LetterBlock(crowBitmap);
				blocks.add(block);
			}

	}

	/**
	 * Ending running lets run() leave its loop; blocks are killed and the background bitmap
	 * recycled, with exceptions ignored.
	 */
	public void stop(){
		running= false;
		if(blocks!=null) {
			try {
				for (LetterBlock block : blocks) {
					if (block != null && block.isAlive())
						block.kill();
				}
				blocks.clear();
			}
			catch(Exception e){}
		}
		if(backgroundBitmap!=null&&!backgroundBitmap.isRecycled())
			backgroundBitmap.recycle();
		backgroundBitmap = null;
	}

	/**
	 * Used once the last letter matches; empties the board, then asks the listener to pause for
	 * 1000.
	 */
	public void clearBlocks()
	{
        try {
            if (blocks != null) {
                for (LetterBlock block : blocks) {
                    if (block != null && block.isAlive())
                        block.kill();
                }
                blocks.clear();
            }
            if (listener != null) {
                listener.onPause(1000);
            }
        }
        catch (Exception ignored)
        {

        }
	}

	// Picks a grid cell (a free one while the grid is not full) and writes its pixel position into position.
	public void findPosition(int[] position) {
		// Example: screenWidth 1080 with 200 px blocks gives 5 columns and paddingLeft 40, so
		// column 2 lands at x 440.
		int numberOfColumns = occupancyGrid[0].length;
		int numberOfRows = occupancyGrid.length;
		int rowIndex = (int) (Math.random()*numberOfColumns);
		// The random row comes from 0 to rows-2, so the bottom row is reached only by the fallback
		// scans.
		int columnIndex = (int) (Math.random()*(numberOfRows-1));
		// First scan: rows from the chosen one up to 0, each read right to left; later rows
		// overwrite earlier finds, ending on the rightmost free cell of the lowest-index row that
		// has one.
		if (!fullFlag[0] && occupancyGrid[columnIndex][rowIndex]) {
			for (int i = columnIndex; i >= 0; i--) {
				for (int j = numberOfColumns - 1; j >= 0; j--) {
					if (!occupancyGrid[i][j]) {
						columnIndex = i;
						rowIndex = j;
						break;
					}
				}
			}
			if (occupancyGrid[columnIndex][rowIndex]) {
				// Second scan, reached only when nothing free lies at or above: rows below, left
				// to right, ending on the leftmost free cell of the last row that has one.
				for (int i = columnIndex + 1; i < numberOfRows; i++) {
					for (int j = 0; j < numberOfColumns; j++) {
						if (!occupancyGrid[i][j]) {
							columnIndex = i;
							rowIndex = j;
							break;
						}
					}
				}
			}
			if (occupancyGrid[columnIndex][rowIndex]) {
				fullFlag[0] = true;
			}
		}
		// Once fullFlag is set, cells are reused and marking them again changes nothing.
		occupancyGrid[columnIndex][rowIndex] = true;
		int paddingLeft = (screenWidth - numberOfColumns * blockBitmap.getWidth()) / 2;
		// Top padding centres the rows in the height left after the 5 px margin, which is added
		// back below.
		int paddingTop = (screenHeight - 5 - numberOfRows * blockBitmap.getHeight()) / 2;
		position[0] = blockBitmap.getWidth() * rowIndex + paddingLeft;
		position[1] = blockBitmap.getHeight() * columnIndex + paddingTop + 5;
		// once the grid is full, blocks overlap with a small random offset
		if (fullFlag[0]) {
			position[0] += (int) (Math.random() * (blockBitmap.getWidth() / 4));
			position[1] += (int) (Math.random() * (blockBitmap.getHeight() / 4));
		}
		return;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		LetterBlock preferrablePreviousblock = null;
		LetterBlock entryPreviousblock = null;
		// Only ACTION_DOWN is handled; returning true keeps later events of the gesture coming.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			synchronized (blocks) {
			// currentWord is null after the last letter, so touches between words do nothing.
			if(currentWord == null)	return true;
			int x = (int)event.getX();
			int y = (int)event.getY();
			int distance1 = -1;
			int distance2 = -1;
			for(LetterBlock block:blocks){
				// Blocks with letter '=' receive every touch and never count as a match or a miss.
				if(block.getLetter()=='=')
					block.touch(x, y);
				else{
					int distance = block.hitDistance(x, y);
					if(distance!=-1){
						// A block with the expected letter wins over any non-matching block even
						// when farther away; among candidates the smallest hitDistance wins.
						if(currentWord.charAt(0)==block.getLetter()) {
							if (distance1 == -1 || distance1 > distance) {
								distance1 = distance;
								preferrablePreviousblock = block;
							}
						}
						else {
							if (distance2 == -1 || distance2 > distance) {
								distance2 = distance;
								entryPreviousblock = block;
							}
						}
					}
				}
			}


			// the nearest touched block holds the next expected letter
			if(preferrablePreviousblock != null) {
				wrongCount = 0;
				resetBlocks();
				char c = preferrablePreviousblock.getLetter();

				preferrablePreviousblock.kill();
				// last letter of the word matched
				if(currentWord.length()==1){
					currentWord = null;
					if(listener!=null)
					{
						listener.onLetterMatched(c);
						// Clearing happens only with a listener; without one the blocks stay on
						// screen.
						clearBlocks();
					}
				}
				else {
					currentWord = currentWord.substring(1);
					if (listener != null)
						listener.onLetterMatched(c);
				}


			}
			else if(entryPreviousblock!=null){
				// Without a listener, or when queryHint sets its flag, a wrong touch is ignored.
				if(listener!=null)
				{

						boolean[] shouldHint = new boolean[]{
								false
						};
						listener.queryHint(shouldHint);
						if(!shouldHint[0]) {
							entryPreviousblock.setWrong(true);
							// Board growth stops at 14 blocks.
							if (blocks.size() < 14)
								addBlock();
							wrongCount++;
							// after the second wrong touch, mark the expected letter
							if (wrongCount == 2) {
								char letter = currentWord.charAt(0);
								setHintChar(letter);
							}
						}

				}
			}
			}
		}
		return true;
	}

	@Override
	public void run() {
		// One frame every 50 ms; exceptions are printed and the loop continues.
		while(running){
			Canvas canvas = null;
			try{
				Thread.sleep(50);
				if(surfaceHolder==null||!surfaceHolder.getSurface().isValid()) continue;
				// An empty list still gets this last frame drawn before the loop ends.
				if(blocks.isEmpty())running = false;
				canvas = surfaceHolder.lockCanvas();
				canvas.drawBitmap(backgroundBitmap, 0, 0, null);
				synchronized (blocks) {
				for(LetterBlock block:blocks){
					if(block.isAlive()) {
						// Blocks with letter '=' are drawn only in monster mode.
						if(monsterMode || block.getLetter()!='=')
							block.draw(canvas);
					}
				}
				// Walking backwards keeps the remaining indices valid while dead blocks are
				// removed.
				for(int i=blocks.size()-1; i>=0; i--) {
					if (!blocks.get(i).isAlive())
						blocks.remove(i);
				}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(canvas!=null&&surfaceHolder!=null)
					surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	public void setBroadcaseListener(WordListener listener)
	{
		this.listener = listener;
	}

	public void setMinimumBlocks(int minimumBlocks)
	{
		this.minimumBlocks = minimumBlocks;
	}

	public void setMonster(boolean b){
		monsterMode = b;
	}

	public void setReduceBottomHeight(boolean b){
		reduceBottomHeight = b;
	}

	/**
	 * Unchanged values return early; only live blocks whose letter is not '=' are updated, and new
	 * blocks take the value in addBlock and setWord.
	 */
	public void setStopMove(boolean sm)
	{
		if(stopMove == sm)
			return;
		stopMove = sm;
		if(blocks!=null)
			for(LetterBlock block:blocks)
			    if(block.isAlive()&&block.getLetter()!='=')
			    	block.setStopMove(sm);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(screenWidth!=width||screenHeight!=height){
			screenWidth = width;
			// Static sizes are shared by all instances; reduceBottomHeight keeps 90 px free at the
			// bottom for the grid.
			screenHeight = reduceBottomHeight?height-90:height;

			int numberOfColumns = screenWidth/blockBitmap.getWidth();
			int numberOfRows =(screenHeight-5)/blockBitmap.getHeight();
			fullFlag = new boolean[]{false};
			occupancyGrid = new boolean[numberOfRows][numberOfColumns];
			for (int i = 0; i < numberOfRows; i++)
				for (int j = 0; j < numberOfColumns; j++)
					occupancyGrid[i][j] = false;

			for(LetterBlock block:blocks) {
				if (block.isAlive()) {
					// Stopped letter blocks get fresh grid cells; everything else calls relocate.
					if (stopMove && block.getLetter()!='=') {
						findPosition(position);
						block.setPosition(position[0], position[1]);
				    }
					else
						block.relocate();
				}
			}
		}
		try {
			if (backgroundBitmap != null && !backgroundBitmap.isRecycled())
				backgroundBitmap.recycle();
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.def_bg1);
			if (bitmap != null) {
				// The background is scaled to the full surface size, ignoring the reduced height.
				backgroundBitmap = Bitmap.createScaledBitmap(bitmap,
						width, height, false);
				// The unscaled decode is recycled only when createScaledBitmap returned a separate
				// bitmap.
				if (backgroundBitmap != bitmap && !bitmap.isRecycled())
					bitmap.recycle();
			}
		}catch (Exception e){}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {

	}

}
