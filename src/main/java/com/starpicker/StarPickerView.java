/*
 * Shows one ImageView per star, drawn by AppUtils.setStarSwatch with its checked state from
 * isChecked. Each star uses its own colour index, or index 0 when not colored. Single mode keeps
 * the selection in value; multi mode keeps each star's state in the preferences and stores the
 * computed mask in value. Subclasses change behaviour by overriding isChecked and onStarClicked,
 * and calling build again replaces all stars.
 */
package com.starpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrivel.AppUtils;

/**
 * A row of star swatches, star 0 first. Single mode: a tap picks that star and reports its index.
 * Multi mode: a tap toggles the star's "btnStar<i>" flag in the preferences and reports the
 * resulting filter mask (stars 1..n-1 on bits 0..n-2, star 0 on the highest bit).
 */
public class StarPickerView extends LinearLayout {

    public interface OnChangeListener {
        void onStarSelected(int value);
    }

    protected ImageView[] stars = new ImageView[0];
    protected boolean colored;
    protected boolean multi;
    /**
     * The selected index in single mode, or the last mask in multi mode; -1 means nothing yet.
     */
    protected int value = -1;
    private SharedPreferences prefs;
    private OnChangeListener listener;

    public StarPickerView(Context context) {
        super(context);
    }

    public StarPickerView(Context context, SharedPreferences prefs, int count, int value, boolean multi, boolean colored) {
        super(context);
        this.prefs = prefs != null ? prefs : AppUtils.getPrefs(context);
        this.value = value;
        this.multi = multi;
        build(count, colored);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    protected void build(int count, boolean colored) {
        this.colored = colored;
        removeAllViews();
        stars = new ImageView[count];
        // Each star is a 40 dp square, converted to pixels with the screen density.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            final int index = i;
            stars[i] = new ImageView(getContext());
            stars[i].setContentDescription(String.valueOf(i));
            stars[i].setOnClickListener(v -> onStarClicked(index));
            addView(stars[i], new LayoutParams(size, size));
        }
        refresh();
    }

    protected boolean isChecked(int index) {
        // In multi mode, a star with no stored flag counts as checked.
        return multi ? prefs.getBoolean("btnStar" + index, true) : index == value;
    }

    protected void refresh() {
        for (int i = 0; i < stars.length; i++)
            AppUtils.setStarSwatch(stars[i], colored ? i : 0, isChecked(i));
    }

    protected void onStarClicked(int index) {
        if (multi) {
            // The flag is written before the mask is built, so the mask already includes this
            // toggle.
            prefs.edit().putBoolean("btnStar" + index, !isChecked(index)).apply();
            int mask = 0;
            // With 5 stars where only stars 0 and 2 are checked, star 2 sets bit 1 and star 0 sets
            // bit 4, giving 18.
            for (int i = 1; i < stars.length; i++)
                if (isChecked(i))
                    mask |= 1 << (i - 1);
            if (isChecked(0))
                mask |= 1 << (stars.length - 1);
            value = mask;
        } else {
            value = index;
        }
        refresh();
        if (listener != null)
            listener.onStarSelected(value);
    }
}
