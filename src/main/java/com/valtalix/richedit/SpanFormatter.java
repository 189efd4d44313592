package com.valtalix.richedit;

/**
 * One kind of formatting of the editor's text, with a value of type T (on/off for a style, the
 * address for a link). applyAll formats the current selection.
 */
public abstract class SpanFormatter<T> {

	public abstract boolean hasStyle(RichEditText editText);

	public abstract void applyRange(RichEditText editText, int start, int end, T value);

	public abstract void applyAll(RichEditText editText, T value);

	public abstract T hasStyleValue(RichEditText editText);
}
