package com.starpicker;

import android.content.Context;
import android.content.SharedPreferences;

import app.picker.PopupBase;

/**
 * A StarPickerView in a popup below its anchor. A single pick closes it; in multi mode it stays
 * open for more toggles until touched outside.
 */
public class StarPickerPopup extends PopupBase {

    private final StarPickerView starView;
    private final boolean multi;

    public StarPickerPopup(Context context, SharedPreferences prefs, int count, int value, boolean multi, boolean colored) {
        super(context);
        this.multi = multi;
        starView = new StarPickerView(context, prefs, count, value, multi, colored);
        setContentView(starView);
    }

    public void setOnChangeListener(StarPickerView.OnChangeListener listener) {
        starView.setOnChangeListener(value -> {
            if (!multi)
                dismiss();
            if (listener != null)
                listener.onStarSelected(value);
        });
    }
}
