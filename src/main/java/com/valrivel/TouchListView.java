/*
 * Row dragging runs in three stages. onInterceptTouchEvent claims a press that lands on a row's
 * grabber and records the row, its position and the start Y. onTouchEvent then slides that row
 * with the finger through its translation. On up or cancel the row snaps back. On up only,
 * positionAt turns the finger's Y into a target position, and the listener gets from and to when
 * they differ. dragFrom is INVALID_POSITION whenever no drag is under way.
 */
package com.valrivel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jaldaren.R;

/**
 * A ListView whose rows can be dragged to a new place by their grabber (the row's view with id
 * icon) while a drop listener is set; the listener gets the row's old and new positions.
 */
public class TouchListView extends ListView {

    private DropListener dropListener;
    private int itemHeight;
    private int dragFrom = INVALID_POSITION;
    private View dragRow;
    private float dragStartY;

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** null turns dragging off. */
    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /** The height of one row, used to find the drop position below the last row or between rows. */
    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // getChildAt counts only visible children, so the adapter position is shifted by the
            // first visible position.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View grabber = row == null ? null : row.findViewById(R.id.icon);
            // A hidden grabber, or a press elsewhere on the row, leaves the touch to the normal
            // list handling.
            if (grabber != null && grabber.isShown() && isOver(grabber, ev)) {
                dragFrom = position;
                dragRow = row;
                dragStartY = ev.getY();
                // Returning true takes the gesture from the rows, so the rest of it comes to
                // onTouchEvent.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private static boolean isOver(View view, MotionEvent ev) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Raw screen coordinates are compared with the grabber's screen location, because the
        // grabber sits inside the row and not directly in the list.
        return ev.getRawX() >= at[0] && ev.getRawX() < at[0] + view.getWidth()
                && ev.getRawY() >= at[1] && ev.getRawY() < at[1] + view.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only the view is moved while dragging; the adapter is left alone until the drop.
                dragRow.setTranslationY(ev.getY() - dragStartY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragRow.setTranslationY(0);
                int from = dragFrom;
                int to = positionAt((int) ev.getY());
                // The drag state is cleared before the listener runs, so a listener that changes
                // the adapter finds no drag in progress.
                dragFrom = INVALID_POSITION;
                dragRow = null;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dropListener != null && to != from)
                    dropListener.drop(from, to);
                break;
        }
        return true;
    }

    private int positionAt(int y) {
        int position = pointToPosition(getWidth() / 2, y);
        if (position == INVALID_POSITION) {
            View first = getChildAt(0);
            int top = first == null ? 0 : first.getTop();
            int height = itemHeight > 0 ? itemHeight : (first == null ? 1 : Math.max(1, first.getHeight()));
            // With no row under y, the position is estimated from the first child: top -10, height
            // 100 and y 350 give floor(360 / 100) = 3, the first visible position plus 3.
            position = getFirstVisiblePosition() + (int) Math.floor((y - top) / (float) height);
        }
        // The result is clamped to the list; a y above the first row clamps to 0.
        return Math.max(0, Math.min(getCount() - 1, position));
    }

    public interface DropListener {
        void drop(int from, int to);
    }
}
