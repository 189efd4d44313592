/*
 * Loads the picture named by the intent's data Uri at a bounded size and shows it in a CropView
 * between a hint and two buttons. On Crop, the framed part is compressed to WEBP in the icon
 * folder and its path is stored in the m_sBackground preference. The frame's ratio is the display
 * width over height. CropView keeps two rectangles in view pixels, one for where the picture sits
 * and one for the frame: touch moves the frame within the picture, drawing shades the rest, and
 * getCropped maps the frame back to bitmap pixels.
 */
package com.cropview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldaren.R;
import com.valrivel.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Crops the background picture given as the intent's data Uri: a frame of the screen's shape is
 * dragged over the picture; Crop writes that part to the icon folder as the background picture
 * (SettingActivity has already chosen background style 2), Cancel keeps the whole picture.
 */
public class CropImageActivity extends Activity {

	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap bitmap = load();
		// A missing Uri, an unreadable stream or an undecodable picture all give null, and the
		// activity then closes without setting a result.
		if (bitmap == null) {
			finish();
			return;
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mCropView = new CropView(this, bitmap, (float) dm.widthPixels / dm.heightPixels);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView hint = new TextView(this);
		hint.setText(R.string.crop_hint);
		root.addView(hint);
		// A height of 0 with weight 1 gives the crop view all the height the hint and buttons
		// leave over.
		root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button ok = new Button(this);
		ok.setText(R.string.crop_ok);
		ok.setOnClickListener(v -> save());
		Button cancel = new Button(this);
		cancel.setText(R.string.setting_cancel);
		cancel.setOnClickListener(v -> finish());
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	/** The picture, sampled down to at most 2048 pixels a side. */
	private Bitmap load() {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the size into outWidth and outHeight, without allocating
			// pixels.
			opts.inJustDecodeBounds = true;
			try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
				BitmapFactory.decodeStream(in, null, opts);
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Doubles the sample until the longer side fits. For example, 5000x3000 goes from 1 to
			// 2 (2500) to 4 (1250), giving about 1250x750. The stream is opened a second time
			// because the first one was consumed.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 2048)
				opts.inSampleSize *= 2;
			try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
				return BitmapFactory.decodeStream(in, null, opts);
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void save() {
		try {
			// The same file name is used every time, so a new crop overwrites the last one.
			File f = new File(AppUtils.getIconDir(this, true), "desktop._webp");
			try (FileOutputStream out = new FileOutputStream(f)) {
				mCropView.getCropped().compress(Bitmap.CompressFormat.WEBP, 100, out);
			}
			// The preference is written only after the file has been fully written and closed.
			AppUtils.getPrefsEditor(this).putString("m_sBackground", f.getAbsolutePath()).apply();
		} catch (Exception e) {
			// On failure the exception text is shown and the screen stays open, so the user can
			// try again or cancel.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			return;
		}
		finish();
	}

	/** The picture fitted into the view, with a movable frame of the given width/height ratio. */
	static class CropView extends View {
		private final Bitmap mBitmap;
		private final float mRatio;
		private final RectF mImage = new RectF();
		private final RectF mFrame = new RectF();
		private final Paint mShade = new Paint();
		private final Paint mLine = new Paint();
		private float mLastX, mLastY;

		CropView(Context context, Bitmap bitmap, float ratio) {
			super(context);
			mBitmap = bitmap;
			mRatio = ratio;
			mShade.setColor(0x99000000);
			mLine.setColor(0xFFFFFFFF);
			mLine.setStyle(Paint.Style.STROKE);
			mLine.setStrokeWidth(3);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The smaller of the two ratios makes the whole picture fit while keeping its shape,
			// centred. For example, a 1000x1500 view and a 2000x1000 bitmap give scale 0.5 and a
			// 1000x500 picture starting 500 pixels down.
			float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * scale, ih = mBitmap.getHeight() * scale;
			mImage.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			// This is the largest frame of the screen's ratio inside the fitted picture. In that
			// example, with ratio 0.5, fw = min(1000, 250) = 250 and fh = 500, the full picture
			// height.
			float fw = Math.min(iw, ih * mRatio), fh = fw / mRatio;
			mFrame.set(mImage.centerX() - fw / 2, mImage.centerY() - fh / 2, mImage.centerX() + fw / 2, mImage.centerY() + fh / 2);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				// The finger's movement is clamped between the gaps on each side, which are at
				// most 0 on the left or top and at least 0 on the right or bottom, so the frame
				// never leaves the picture.
				float dx = Math.max(mImage.left - mFrame.left, Math.min(mImage.right - mFrame.right, e.getX() - mLastX));
				float dy = Math.max(mImage.top - mFrame.top, Math.min(mImage.bottom - mFrame.bottom, e.getY() - mLastY));
				mFrame.offset(dx, dy);
				invalidate();
			}
			// Recording the position on every event, ACTION_DOWN included, makes the first move
			// measure from where the finger landed rather than from the end of the last gesture.
			mLastX = e.getX();
			mLastY = e.getY();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mBitmap, null, mImage, null);
			// The top and bottom shades span the full width, while the side shades are only as
			// tall as the frame, so none of them overlap and darken twice.
			canvas.drawRect(mImage.left, mImage.top, mImage.right, mFrame.top, mShade);
			canvas.drawRect(mImage.left, mFrame.bottom, mImage.right, mImage.bottom, mShade);
			canvas.drawRect(mImage.left, mFrame.top, mFrame.left, mFrame.bottom, mShade);
			canvas.drawRect(mFrame.right, mFrame.top, mImage.right, mFrame.bottom, mShade);
			canvas.drawRect(mFrame, mLine);
		}

		/** The part of the picture under the frame. */
		Bitmap getCropped() {
			// One factor serves both axes because the fit kept the aspect ratio. Rounding can
			// reach a pixel past the bitmap edge, so the origin is clamped to at least 0, the size
			// to what remains, and each side to at least 1, as createBitmap needs.
			float scale = mBitmap.getWidth() / mImage.width();
			int x = Math.max(0, Math.round((mFrame.left - mImage.left) * scale));
			int y = Math.max(0, Math.round((mFrame.top - mImage.top) * scale));
			int w = Math.min(mBitmap.getWidth() - x, Math.round(mFrame.width() * scale));
			int h = Math.min(mBitmap.getHeight() - y, Math.round(mFrame.height() * scale));
			return Bitmap.createBitmap(mBitmap, x, y, Math.max(1, w), Math.max(1, h));
		}
	}
}
