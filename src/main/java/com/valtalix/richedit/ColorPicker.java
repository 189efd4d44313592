/*
 * Reads and sets the text colour of one selection of a RichEditText, which is fixed when the
 * picker is built. getColor reports the first colour span over that selection, or the editor's own
 * text colour if there is none. setColor trims older colour spans so that only their parts outside
 * the selection remain, then adds one span with the new colour.
 */
package com.valtalix.richedit;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The text colour of the selection the colour button was pressed on. setColor colours that
 * selection; the parts of earlier colour spans outside it keep their colour.
 */
public class ColorPicker {

	private final RichEditText editText;
	/**
	 * The selection as it was when the colour button was pressed, so moving the cursor while
	 * choosing a colour does not change what gets coloured.
	 */
	private final Range range;

	ColorPicker(RichEditText editText) {
		this.editText = editText;
		this.range = new Range(editText);
	}

	public int getColor() {
		ForegroundColorSpan[] spans = editText.getText().getSpans(range.getStart(), range.getEnd(),
				ForegroundColorSpan.class);
		return spans.length > 0 ? spans[0].getForegroundColor() : editText.getCurrentTextColor();
	}

	public void setColor(int color) {
		// A bare cursor has nothing to colour, so the text is left unchanged.
		if (range.getStart() == range.getEnd())
			return;
		Spannable s = editText.getText();
		for (ForegroundColorSpan span : s.getSpans(range.getStart(), range.getEnd(), ForegroundColorSpan.class)) {
			int spanStart = s.getSpanStart(span);
			int spanEnd = s.getSpanEnd(span);
			// Example: a red span over 2–10 and a range of 4–6 leave red on 2–4 and on 6–10, and
			// the new colour then goes on 4–6.
			s.removeSpan(span);
			if (spanStart < range.getStart())
				s.setSpan(new ForegroundColorSpan(span.getForegroundColor()), spanStart, range.getStart(),
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			if (spanEnd > range.getEnd())
				s.setSpan(new ForegroundColorSpan(span.getForegroundColor()), range.getEnd(), spanEnd,
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		s.setSpan(new ForegroundColorSpan(color), range.getStart(), range.getEnd(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	}
}
