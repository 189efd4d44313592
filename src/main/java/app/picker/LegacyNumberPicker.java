/*
 * Lets a NumberPicker take a negative minimum: the bounds are stored, updateRange puts them on a
 * wheel from 0 with text labels, and setValue and getValue shift by the minimum.
 */
package app.picker;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * A NumberPicker that also takes a negative minimum: the wheel runs from 0 and shows each value
 * plus the minimum as its label.
 */
public class LegacyNumberPicker extends NumberPicker {

    private int offset;
    private int max;

    public LegacyNumberPicker(Context context) {
        super(context);
    }

    @Override
    public void setMinValue(int minValue) {
        offset = minValue;
        updateRange();
    }

    @Override
    public void setMaxValue(int maxValue) {
        max = maxValue;
        updateRange();
    }

    /**
     * Does nothing while max is below the minimum; min -3 and max 2 give a wheel of 0..5 labelled
     * -3..2.
     */
    private void updateRange() {
        if (max < offset)
            return;
        String[] labels = new String[max - offset + 1];
        for (int i = 0; i < labels.length; i++)
            labels[i] = String.valueOf(i + offset);
        // Old labels are cleared first so a shorter array never meets a larger range.
        super.setDisplayedValues(null);
        super.setMinValue(0);
        super.setMaxValue(labels.length - 1);
        super.setDisplayedValues(labels);
    }

    @Override
    public void setValue(int value) {
        super.setValue(value - offset);
    }

    @Override
    public int getValue() {
        return super.getValue() + offset;
    }
}
