package com.valtalix.richedit;

import android.text.Spannable;
import android.text.Spanned;

/**
 * Formatting by spans that carry an address (links). Applying a value replaces the spans in the
 * range with one new span; an empty or null value only removes them.
 */
public abstract class SpanHandler<S> extends SpanFormatter<String> {

	public abstract S createSpan(RichEditText editText, String value);

	public abstract String getSpanUrl(S span);

	abstract S[] getSpansBetween(Spannable s, int start, int end);

	public abstract S[] getSpansInRange(Spannable s, Range range);

	@Override
	public boolean hasStyle(RichEditText editText) {
		return getSpansInRange(editText.getText(), new Range(editText)).length > 0;
	}

	@Override
	public String hasStyleValue(RichEditText editText) {
		S[] spans = getSpansInRange(editText.getText(), new Range(editText));
		return spans.length > 0 ? getSpanUrl(spans[0]) : null;
	}

	@Override
	public void applyRange(RichEditText editText, int start, int end, String value) {
		Spannable s = editText.getText();
		for (S span : getSpansBetween(s, start, end)) {
			s.removeSpan(span);
		}
		if (value != null && value.length() > 0 && start < end) {
			s.setSpan(createSpan(editText, value), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	@Override
	public void applyAll(RichEditText editText, String value) {
		Range range = new Range(editText);
		applyRange(editText, range.getStart(), range.getEnd(), value);
	}
}
