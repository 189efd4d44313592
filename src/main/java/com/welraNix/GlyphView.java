package com.welraNix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.util.LinkedList;

/**
 * A view used to display the character to be drawn by the user.
 */
public class GlyphView extends View {

	/**
	 * Encapsulates all information for a stroke that was previously drawn:
	 * its path, paint, length and bounds.
	 */
	public static class Stroke {
		/**
		 * A convenience region used to extract the bounds cheaply of a path.
		 * This is used by all strokes, and is reused for efficiency.
		 */
		private static final Region scratchRegion = new Region();

		/**
		 * A clipping rectangle used in the convenience region, {@link #scratchRegion}.
		 * Effectively this region is not clipping at all, and it is allocated once to be
		 * reused by all strokes for efficiency.
		 */
		private static final Region maxClipRegion = new Region(Integer.MIN_VALUE,
				Integer.MIN_VALUE,
				Integer.MAX_VALUE,
				Integer.MAX_VALUE);

		/**
		 * The length (in pixels) of this stroke's path.
		 */
		public final float length;

		/**
		 * The extents of this stroke.
		 */
		public final Rect bounds;

		/**
		 * The paint for this stroke.
		 */
		public final Paint paint;

		/**
		 * The path for this stroke.
		 */
		public final Path path;

		/**
		 * length is measured on the original path. When resampling, points are taken every pixel,
		 * so a length of 10.5 yields samples 0..10 and drops the last fraction. A zero-length path
		 * yields an empty path.
		 */
		public Stroke(final Path path, final Paint paint,
				final boolean resampleNeeded) {
			this.paint = paint;

			final PathMeasure pathMeasure = new PathMeasure(path, false /* closed */);
			this.length = pathMeasure.getLength();

			if (resampleNeeded) { // Rebuild the path from points sampled every pixel
				final float[] points = new float[2];
				final float[] tangents = new float[2];

				this.path = new Path();

				for (float i = 0; i < length; i++) {
					pathMeasure.getPosTan(i, points, tangents);
					if (i == 0) {
						this.path.moveTo(points[0], points[1]);
					} else
						this.path.lineTo(points[0], points[1]);
				}
			} else { // Just draw the constructed path.
				this.path = path;
			}

			// The region bounds are whole pixels covering the stroke path.
			scratchRegion.setPath(this.path, maxClipRegion);
			this.bounds = scratchRegion.getBounds();
		}
	}

	/**
	 * The paint to use when drawing the frame and the character.
	 */
	private Paint textPaint = null;

	private Paint strokePaint = null;
	private Path guidePath = new Path();
	/**
	 * A lock guarding access to our internal data structures.
	 */
	private final Object lock = new Object();

	/**
	 * The character to be drawn to the screen.
	 */

	private char character;

	private float textOffsetY = 0;

	/**
	 * The drawing paint.
	 */
	public Paint paint;

	/**
	 * The currently inked path the user has drawn.
	 */
	public Path currentPath = new Path();

	private Rect bounds;
	public LinkedList<Stroke> strokes = new LinkedList<>();

	/**
	 * A convenience constructor.
	 *
	 * @param context The Context the view is running in, through which it can
	 *                access the current theme, resources, etc.
	 */
	public GlyphView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0 /* defStyle */);
	}

	/**
	 * A constructor used when creating the view from XML.
	 *
	 * @param context  The Context the view is running in, through which it can
	 *                 access the current theme, resources, etc.
	 * @param attrs    The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current theme that contains a
	 *                 reference to a style resource that supplies default values for
	 *                 the view.
	 */
	public GlyphView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		paint = new Paint( Paint.ANTI_ALIAS_FLAG);

		paint.setStyle(Paint.Style.STROKE);
		paint.setPathEffect(null);

		paint.setStrokeCap(Paint.Cap.ROUND);

		Typeface typeface = AppUtils.getCustomTypeface(context);
		if (typeface != null) {
			paint.setTypeface(typeface);
		}
	}

	/**
	 * Invoked when the user lifts their finger from the canvas: Tells the canvas
	 * to draw the path that was captured as the user scribbled.
	 */
	public void commitPath() {
		// The paint is copied so later colour or width changes don't alter committed strokes.
		// currentPath is replaced rather than reset because the new Stroke keeps this same Path
		// object.
		strokes.add(new Stroke(currentPath, new Paint(paint), false));
		currentPath = new Path();
	}

	/**
	 * Computes the guide rectangle, the guide lines and the paints used to
	 * draw the character.
	 * <p>
	 * This is called from {@link #onSizeChanged}.
	 *
	 * @param bitmapRect The rectangle of space available for rendering in pixel
	 *                   coordinates.
	 */
	protected void layoutGuides(final int[] bitmapRect) {
		synchronized (lock) {

			final float strokeWidth = 6f;

			// The guide box is inset by 6 dp on each side. At density 3, that is 18 px.
			final int extraAdd = (int) (getContext().getResources()
					.getDisplayMetrics().density * strokeWidth);

			bounds = new Rect(bitmapRect[0] + extraAdd, bitmapRect[1] + extraAdd,

				bitmapRect[2] - extraAdd, bitmapRect[3] - extraAdd);

			// The guides are both diagonals plus the vertical and horizontal centre lines.
			guidePath = new Path();
			guidePath.moveTo(bounds.left, bounds.top);
			guidePath.lineTo(bounds.right, bounds.bottom);
			guidePath.moveTo(bounds.right, bounds.top);
			guidePath.lineTo(bounds.left, bounds.bottom);
			final int centerX = (bounds.left + bounds.right) / 2;

			guidePath.moveTo(centerX, bounds.top);
			guidePath.lineTo(centerX, bounds.bottom);

			final int centerY = (bounds.top + bounds.bottom) / 2;

			guidePath.moveTo(bounds.right, centerY);
			guidePath.lineTo(bounds.left, centerY);

			// textPaint starts as a copy of paint, so it inherits the STROKE style and typeface.
			// The frame and character are therefore drawn as outlines.
			textPaint = new Paint(paint);
			textPaint.setColor(getResources().getColor(R.color.unfocused));
			textPaint.setTextAlign(Paint.Align.CENTER);

			float size = bounds.width() * 0.90f;
			textPaint.setTextSize(size);

			Rect bounds1 = new Rect();
			textPaint.getTextBounds(String.valueOf(character), 0, 1, bounds1);

			// drawText places the baseline at y. Adding half the glyph height centres it
			// vertically.
			textOffsetY = Math.abs(bounds1.height()) * 0.5f;

			// strokePaint is copied before textPaint's width is set, so it keeps the colour and
			// alignment but gets its own dash: 15 dp on, 12 dp off, 1 dp wide.
			strokePaint = new Paint(textPaint);

			textPaint.setStrokeWidth(4f * getContext().getResources()
					.getDisplayMetrics().density);
			textPaint.setPathEffect(null);

			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setPathEffect(
     new DashPathEffect(
      new float[]{15 * getContext().getResources().getDisplayMetrics().density,
       12 * getContext().getResources().getDisplayMetrics().density}, 0));

			strokePaint.setStrokeWidth(1f * getContext().getResources()
					.getDisplayMetrics().density);
		}
	}

	/**
	 * Clears all of the user drawing from the screen.
	 */
	public void clear() {
		currentPath.reset();
		strokes.clear();
		invalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		synchronized (lock) {
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());

			// strokePaint is null until the first layout, so the frame and guides are skipped
			// until then.
			if (strokePaint != null) {
				canvas.drawRect(bounds, textPaint);
				canvas.drawPath(guidePath, strokePaint);
			}

			canvas.drawText(String.valueOf(character), bounds.exactCenterX(),
					bounds.exactCenterY() + textOffsetY, textPaint);

			// Draw order puts the user's strokes and the live path on top of the guides and
			// character.
			for (Stroke stroke : strokes) {
				canvas.drawPath(stroke.path, stroke.paint);
			}

			canvas.drawPath(currentPath, paint);
			canvas.restore();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSizeChanged(final int width, final int height,
			final int oldWidth, final int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		// The ink width is a twentieth of the short side, for example 40 px for 1000×800. Only
		// strokes committed later pick it up.
		paint.setStrokeWidth(Math.min(width, height) / 20f);

		final int[] bitmapRect = {
				0, 0, 0, 0
		};

		// The guide area is a square sized to the smaller content side. For 1000×800 with no
		// padding, that gives [100, 0, 900, 800].
		final int max = Math.min(width - getPaddingLeft() - getPaddingRight(),
				height - getPaddingTop() - getPaddingBottom());

		bitmapRect[0] = (width - max) / 2;
		bitmapRect[1] = (height - max) / 2;
		bitmapRect[2] = bitmapRect[0] + max;
		bitmapRect[3] = bitmapRect[1] + max;

		layoutGuides(bitmapRect);

	}

	/**
	 * Sets the character that should be displayed.
	 *
	 * @param character The character to render.
	 */
	public void setChar(final char character) {
		// textOffsetY is computed from the character in layoutGuides and no redraw is requested
		// here. Set the character before the view is sized, as WelraNixActivity does.
		this.character = character;

	}

}
