package app.picker;

import android.content.Context;

/**
 * A column of menu items shown at an anchor. Items are listed in the order they are added (the
 * order argument is kept for the callers' Menu-like calls); a line separates the groups.
 */
public class ActionPopupMenu extends MenuPopup {

    private OnItemClickListener listener;

    public ActionPopupMenu(Context context, int orientation) {
        super(context, orientation);
    }

    public void addItem(int group, int id, int order, String title) {
        addItemView(group, id, title, 0);
    }

    public void addItem(int group, int id, int order, int titleRes) {
        addItemView(group, id, context.getString(titleRes), 0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setCheckedItem(int id) {
        highlight(id);
    }

    @Override
    void deliver(int id) {
        if (listener != null)
            listener.onItemClick(this, id);
    }

    public interface OnItemClickListener {
        void onItemClick(ActionPopupMenu menu, int itemId);
    }
}
