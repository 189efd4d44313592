package com.valtalix.richedit;

import android.widget.EditText;

/**
 * A stretch of text from start to end, start never after end. Built from an editor it is the
 * current selection; with only a cursor start and end are equal.
 */
public class Range {

	private final int start;
	private final int end;

	public Range(EditText editText) {
		this(Math.max(0, editText.getSelectionStart()), Math.max(0, editText.getSelectionEnd()));
	}

	public Range(int start, int end) {
		this.start = Math.min(start, end);
		this.end = Math.max(start, end);
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
