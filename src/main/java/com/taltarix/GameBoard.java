package com.taltarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * What the bubble pop, compete and puzzle word boards share: the surface, its 50 ms render thread
 * (running while the surface exists) and the floating score marks drawn over the board.
 */
abstract class GameBoard extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private volatile boolean running = true;
	private final SurfaceHolder surfaceHolder;
	final Typeface typeface;
	final ArrayList<FloatingText> effects = new ArrayList<FloatingText>();
	// while a word is checked the board takes no picks
	boolean busy = false;

	GameBoard(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		typeface = AppUtils.getCustomTypeface(ctx);
	}

	/** one frame of the board, drawn under the marks */
	abstract void drawBoard(Canvas c);

	/** drops the finished marks; the picked letters stay picked */
	public void clearLetters() {
		synchronized (effects) {
			effects.clear();
		}
	}

	public void setBusy(boolean b) {
		busy = b;
	}

	/** a score mark rising to the centre of a w x h board */
	void showMark(int num, int size, int w, int h) {
		synchronized (effects) {
			effects.add(new FloatingText().setValue(num, size)
					.setFrom(w / 2, h / 2 - size * 2).setTo(w / 2, h / 2).start());
		}
	}

	void stopDrawing() {
		running = false;
		surfaceHolder.removeCallback(this);
	}

	@Override
	public void run() {
		while (running) {
			Canvas c = null;
			try {
				Thread.sleep(50);
				if (!surfaceHolder.getSurface().isValid())
					continue;
				c = surfaceHolder.lockCanvas();
				drawBoard(c);
				synchronized (effects) {
					for (ListIterator<FloatingText> it = effects.listIterator(); it.hasNext();) {
						FloatingText t = it.next();
						if (t.isAlive())
							t.draw(c);
						else
							it.remove();
					}
				}
			} catch (Exception ex) {
				// a frame that fails to draw is dropped
			}
			if (c != null)
				surfaceHolder.unlockCanvasAndPost(c);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		running = true;
		new Thread(this).start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
	}
}
