package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * What ActionMenu (a row of items) and ActionPopupMenu (a column) share: item views are built as
 * items are added, in add order, and a click closes the popup and hands the item's id on.
 */
abstract class MenuPopup extends PopupBase {

    final SparseArray<View> itemViews = new SparseArray<>();
    private final LinearLayout itemsLayout;
    private final boolean vertical;
    private int lastGroup;

    MenuPopup(Context context, int orientation) {
        super(context);
        vertical = orientation != 0;
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xFFF7F7F7);
        frame.setStroke(2, Color.GRAY);
        frame.setCornerRadius(8);
        itemsLayout.setBackground(frame);
        itemsLayout.setPadding(4, 4, 4, 4);
        // A long menu scrolls instead of running off the screen.
        ViewGroup scroller = vertical ? new ScrollView(context) : new HorizontalScrollView(context);
        scroller.addView(itemsLayout);
        setContentView(scroller);
    }

    /** A line separates items of different groups in a column. */
    View addItemView(int group, int id, CharSequence title, int iconRes) {
        if (vertical && itemViews.size() > 0 && group != lastGroup) {
            View line = new View(context);
            line.setBackgroundColor(Color.GRAY);
            itemsLayout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        lastGroup = group;
        TextView item = new TextView(context);
        item.setText(title);
        item.setTextColor(Color.BLACK);
        item.setTextSize(16);
        item.setSingleLine(!vertical);
        item.setPadding(24, 16, 24, 16);
        item.setGravity(vertical ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
        if (iconRes != 0) {
            item.setCompoundDrawablePadding(8);
            if (vertical)
                item.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            else
                item.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        }
        item.setOnClickListener(v -> {
            dismiss();
            deliver(id);
        });
        itemsLayout.addView(item, new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT :
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemViews.put(id, item);
        return item;
    }

    public void addItem(int id, int titleRes, int iconRes) {
        addItemView(0, id, context.getString(titleRes), iconRes);
    }

    void highlight(int id) {
        View item = itemViews.get(id);
        if (item != null)
            item.setBackgroundColor(0xFFBBDEFB);
    }

    abstract void deliver(int id);

    /**
     * Called after showing. Callers pass 4, the automatic choice: the menu grows up when it opened
     * above its anchor and down otherwise.
     */
    public void setAnimationStyle(int position) {
        if (!isShowing())
            return;
        ScaleAnimation grow = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, popupWindow.isAboveAnchor() ? 1f : 0f);
        grow.setDuration(150);
        contentView.startAnimation(grow);
    }
}
