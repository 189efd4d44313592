/*
 * Fits URLSpan into SpanHandler: it builds a span from a string value, reads its URL back, and
 * finds the URLSpans that overlap either an index pair or a Range through Spannable.getSpans.
 */
package com.valtalix.richedit;

import android.text.Spannable;
import android.text.style.URLSpan;

public class UrlSpanHandler extends SpanHandler<URLSpan> {

	@Override
	public URLSpan createSpan(RichEditText editText, String value) {
		return new URLSpan(value);
	}

	@Override
	public String getSpanUrl(URLSpan span) {
		return span.getURL();
	}

	@Override
	URLSpan[] getSpansBetween(Spannable s, int start, int end) {
		return s.getSpans(start, end, URLSpan.class);
	}

	@Override
	public URLSpan[] getSpansInRange(Spannable s, Range range) {
		return s.getSpans(range.getStart(), range.getEnd(), URLSpan.class);
	}

}
