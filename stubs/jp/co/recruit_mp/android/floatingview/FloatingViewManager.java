// Stand-in for the FloatingView library (recruit-lifestyle/FloatingView, jp.co.recruit_mp.android.floatingview,
// not available here): a small working version with the members the app calls. The icon view sits in an overlay
// window; taps reach the view; a drag moves it, and dropping it on the trash (shown at the bottom during a drag)
// removes the windows and calls onFinishFloatingView().
package jp.co.recruit_mp.android.floatingview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FloatingViewManager {
	/**
	 * Only overMargin is kept; the library's Options also sets the start position, shape and move
	 * direction.
	 */
	public static class Options {
		public int overMargin;
	}

	private final Context context;
	private final FloatingViewListener listener;
	private final WindowManager windowManager;
	private final Rect safeInsetRect = new Rect();
	private int fixedTrashIcon, actionTrashIcon;
	private FrameLayout iconWindow;
	private ImageView trashView;

	public FloatingViewManager(Context context, FloatingViewListener listener) {
		this.context = context;
		this.listener = listener;
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setFixedTrashIconImage(int resId) { fixedTrashIcon = resId; }

	public void setActionTrashIconImage(int resId) { actionTrashIcon = resId; }

	public void setSafeInsetRect(Rect rect) {
		if (rect == null) safeInsetRect.setEmpty();
		else safeInsetRect.set(rect);
	}

	private static WindowManager.LayoutParams overlayParams() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		return lp;
	}

	public void addViewToWindow(View view, Options options) {
		final WindowManager.LayoutParams lp = overlayParams();
		lp.x = safeInsetRect.left + options.overMargin;
		lp.y = safeInsetRect.top + options.overMargin;
		final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Holds one icon window, and a second call replaces the reference, while the library keeps
		// a list of floating views.
		iconWindow = new FrameLayout(context) {
			float downX, downY;
			int startX, startY;
			boolean dragging;

			@Override
			public boolean onInterceptTouchEvent(MotionEvent e) {
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downX = e.getRawX();
					downY = e.getRawY();
					startX = lp.x;
					startY = lp.y;
					dragging = false;
				} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
						&& Math.hypot(e.getRawX() - downX, e.getRawY() - downY) > slop) {
					dragging = true;
					showTrash();
				}
				return dragging;
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				if (!dragging && !onInterceptTouchEvent(e)) return true;
				boolean overTrash = isOverTrash(e.getRawX(), e.getRawY());
				if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
					lp.x = startX + (int) (e.getRawX() - downX);
					lp.y = startY + (int) (e.getRawY() - downY);
					windowManager.updateViewLayout(this, lp);
					trashView.setImageResource(overTrash ? actionTrashIcon : fixedTrashIcon);
				} else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					dragging = false;
					boolean finishing = overTrash && e.getActionMasked() == MotionEvent.ACTION_UP;
					// The icon stays where it is dropped, while the library by default moves it to
					// the nearest screen edge.
					hideTrash();
					listener.onTouchFinished(finishing, lp.x, lp.y);
					if (finishing) {
						removeAllViewToWindow();
						listener.onFinishFloatingView();
					}
				}
				return true;
			}
		};
		iconWindow.addView(view);
		windowManager.addView(iconWindow, lp);
	}

	private void showTrash() {
		if (trashView != null) return;
		trashView = new ImageView(context);
		trashView.setImageResource(fixedTrashIcon);
		WindowManager.LayoutParams lp = overlayParams();
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		lp.width = lp.height = trashSize();
		lp.y = safeInsetRect.bottom + trashSize() / 2;
		windowManager.addView(trashView, lp);
	}

	private void hideTrash() {
		if (trashView == null) return;
		windowManager.removeView(trashView);
		trashView = null;
	}

	private int trashSize() {
		return (int) (64 * context.getResources().getDisplayMetrics().density);
	}

	/** The trash window is a square of trashSize() at the bottom centre; a finger within one size of it is over it. */
	private boolean isOverTrash(float rawX, float rawY) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int size = trashSize(), bottom = dm.heightPixels - safeInsetRect.bottom - size / 2;
		return trashView != null && Math.abs(rawX - dm.widthPixels / 2f) < size * 1.5f
				&& rawY > bottom - size * 2 && rawY < bottom + size;
	}

	public void removeAllViewToWindow() {
		hideTrash();
		if (iconWindow != null) {
			windowManager.removeView(iconWindow);
			iconWindow = null;
		}
	}

	public static Rect findCutoutSafeArea(Activity activity) {
		Rect safeInsetRect = new Rect();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return safeInsetRect;
		WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
		DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
		if (cutout != null)
			safeInsetRect.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
		return safeInsetRect;
	}
}
