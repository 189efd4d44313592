/*
 * Wraps an Android PopupWindow so that a subclass only supplies a content view and, optionally, a
 * background. show() checks that a view was set, runs the prepare() hook, then applies fixed
 * wrap-content, touchable, focusable and outside-touchable settings, and showAt() places the
 * window. The touch interceptor installed at construction dismisses the popup on an outside touch.
 * setContentView must be called before showAt, or show throws IllegalStateException.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupBase {

    protected PopupWindow popupWindow;
    protected Context context;
    protected WindowManager windowManager;
    protected View contentView;
    protected Drawable background = null;

    public PopupBase(Context context) {
        this.context = context;

        popupWindow = new PopupWindow(context);

        // Outside touches reach this interceptor because show() turns on outside-touchable.
        // Returning true consumes the event once the popup is dismissed.
        popupWindow.setTouchInterceptor((v, e) -> onTouchOutside(v, e));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private boolean onTouchOutside(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * This hook runs in show() before the window settings are applied, so a background or content
     * view set here still takes effect.
     */
    protected void prepare() {}
    protected void show() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        prepare();

        // A null background falls back to a fixed colour drawable, so the window is never shown
        // without a background set.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new ColorDrawable(10066431));
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    /**
     * Shows the popup below the anchor (above it when there is no room). Without an anchor it is
     * centred on the window of the activity behind the context; with no such window it stays hidden.
     */
    public void showAt(View anchor) {
        show();
        if (anchor != null) {
            popupWindow.showAsDropDown(anchor);
            return;
        }
        Context c = context;
        // This loop unwraps ContextWrapper layers until an Activity turns up. A context that leads
        // to no Activity ends the loop without one, and then nothing is shown.
        while (!(c instanceof Activity) && c instanceof ContextWrapper)
            c = ((ContextWrapper) c).getBaseContext();
        if (c instanceof Activity)
            popupWindow.showAtLocation(((Activity) c).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void setContentView(View view) {
        contentView = view;
        popupWindow.setContentView(view);
    }
}
