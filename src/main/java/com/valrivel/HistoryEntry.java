package com.valrivel;

/**
 * One finished test or game: its start time and four values (elapsed time, items asked, right,
 * wrong), as WordBook.addHistory stores them in test_history.rc.
 */
public class HistoryEntry {
	private final long mTimestamp;
	private final int mFirst, mSecond, mThird, mFourth;

	public HistoryEntry(long timestamp, int first, int second, int third, int fourth) {
		mTimestamp = timestamp;
		mFirst = first;
		mSecond = second;
		mThird = third;
		mFourth = fourth;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public int getFirstValue() {
		return mFirst;
	}

	public int getSecondValue() {
		return mSecond;
	}

	public int getThirdValue() {
		return mThird;
	}

	public int getFourthValue() {
		return mFourth;
	}
}
