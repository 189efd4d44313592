package com.starpicker;

import android.content.Context;
import android.view.View;

/**
 * A row of stars for a dialog: only the offered stars show, one is marked as selected, and a tap
 * reports the star's index to the listener, which decides the new selection.
 */
public class StarPickerPalette extends StarPickerView {

    public interface StarPickerListener {
        void onStarPicked(int index);
    }

    private StarPickerListener listener;

    public StarPickerPalette(Context context) {
        super(context);
    }

    /** The palette always marks one star, the listener's choice, so multi is not used. */
    public void setup(int count, boolean colored, boolean multi, StarPickerListener listener) {
        this.listener = listener;
        build(count, colored);
    }

    public void setSelection(boolean[] offered, int selected) {
        value = selected;
        for (int i = 0; i < stars.length; i++)
            stars[i].setVisibility(i < offered.length && offered[i] ? View.VISIBLE : View.GONE);
        refresh();
    }

    @Override
    protected boolean isChecked(int index) {
        return index == value;
    }

    @Override
    protected void onStarClicked(int index) {
        if (listener != null)
            listener.onStarPicked(index);
    }
}
