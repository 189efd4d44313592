package app.picker;

import android.content.Context;
import android.view.View;

/**
 * A row of action items shown next to an anchor. The item views exist as soon as the items are
 * added, so a caller can hide some of them; the same menu can be shown again at other anchors.
 */
public class ActionMenu extends MenuPopup {

    private OnItemClickListener listener;
    private boolean cancelable = true;

    public ActionMenu(Context context, int orientation) {
        super(context, orientation);
    }

    public void addItem(int id, int titleRes) {
        addItemView(0, id, context.getString(titleRes), 0);
    }

    public View getItemView(int id) {
        return itemViews.get(id);
    }

    public void setDefaultItem(int id) {
        highlight(id);
    }

    /** A menu that is not cancelable stays open on a touch outside it; an item click still closes it. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAt(View anchor) {
        super.showAt(anchor);
        if (!cancelable && isShowing()) {
            popupWindow.setOutsideTouchable(false);
            popupWindow.update();
        }
    }

    @Override
    void deliver(int id) {
        if (listener != null)
            listener.onItemClick(this, id);
    }

    public interface OnItemClickListener {
        void onItemClick(ActionMenu menu, int itemId);
    }
}
