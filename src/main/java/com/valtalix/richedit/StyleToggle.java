/*
 * Turns one StyleSpan style type, fixed by the constructor's int, on or off over text in a
 * RichEditText, and reports whether the selection carries it. hasStyle and hasStyleValue read the
 * spans around the selection. applyRange and applyAll both go through applyStyleSpans. That method
 * removes each matching span that touches the range, then adds back one merged span when turning
 * the style on, or up to two trimmed outside pieces when turning it off.
 */
package com.valtalix.richedit;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class StyleToggle extends SpanFormatter<Boolean> {

	private int styleType;

	StyleToggle(int styleType) {
		this.styleType = styleType;
	}

	@Override
	public boolean hasStyle(RichEditText editText) {
		Range selection = new Range(editText);
		Spannable s = editText.getText();
		// A collapsed selection counts only if matching spans overlap both the one-character
		// window before the cursor and the one after it.
		if (selection.getStart() == selection.getEnd()) {
			// Cursor only: the style must be present on both sides of it
			StyleSpan[] pre = s.getSpans(selection.getStart() - 1, selection.getEnd(), StyleSpan.class);
			StyleSpan[] post = s.getSpans(selection.getStart(), selection.getEnd() + 1, StyleSpan.class);
			boolean found = false;
			for (StyleSpan span : pre) {
				if (span.getStyle() == styleType) {
					found = true;
					break;
				}
			}
			if (found) {
				found = false;
				for (StyleSpan span : post) {
					if (span.getStyle() == styleType) {
						found = true;
						break;
					}
				}
			}
			return found;
		} else {
			// For a real selection, one matching span anywhere in it is enough, even if it covers
			// only part of the selection.
			StyleSpan[] spans = findStyleSpans(s, selection);
			for (StyleSpan span : spans) {
				if (span.getStyle() == styleType) {
					return true;
				}
			}
		}
		return false;
	}

	private StyleSpan[] findStyleSpans(Spannable s, Range selection) {
		return s.getSpans(selection.getStart(), selection.getEnd(), StyleSpan.class);
	}

	@Override
	public void applyRange(RichEditText editText, int start, int end, Boolean value) {
		applyStyleSpans(editText.getText(), new Range(start, end), value);
	}

	@Override
	public void applyAll(RichEditText editText, Boolean value) {
		applyStyleSpans(editText.getText(), new Range(editText), value);
	}

	void applyStyleSpans(Spannable s, Range range, Boolean value) {
		// pre and post hold the furthest start before the range and the furthest end after it
		// among the removed spans; MAX_VALUE and -1 mean no span stuck out. Example: range 5..10
		// with a span 2..7 gives pre 2 and post -1, so turning on sets 2..10 and turning off keeps
		// 2..5.
		int pre = Integer.MAX_VALUE;
		int post = -1;
		for (StyleSpan span : findStyleSpans(s, range)) {
			if (span.getStyle() == styleType) {
				int spanStart = s.getSpanStart(span);
				if (spanStart < range.getStart()) {
					pre = Math.min(pre, spanStart);
				}
				int spanEnd = s.getSpanEnd(span);
				if (spanEnd > range.getEnd()) {
					post = Math.max(post, spanEnd);
				}
				s.removeSpan(span);
			}
		}
		if (value) {
			// SPAN_EXCLUSIVE_INCLUSIVE extends the style to text typed at the span's end, but not
			// to text typed at its start.
			s.setSpan(new StyleSpan(styleType), Math.min(pre, range.getStart()), Math.max(post, range.getEnd()), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			// Keep the parts of removed spans that lie outside the range
			if (pre < Integer.MAX_VALUE) {
				s.setSpan(new StyleSpan(styleType), pre, range.getStart(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			if (post > -1) {
				s.setSpan(new StyleSpan(styleType), range.getEnd(), post, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}

	}

	@Override
	public Boolean hasStyleValue(RichEditText editText) {
		return hasStyle(editText);
	}

}
