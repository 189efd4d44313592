/*
 * Checks that the learning record screen and the learning progress screen read test history that
 * was saved and then dropped from memory, as after an app restart. History is added through
 * WordBook, saved, then the singleton is reset before either screen is built, so both screens must
 * load it back themselves.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LearningRecordTest
{
	@Before
	public void setUp()
	{
		// Every test here starts from an empty book, so the only history is what the test adds.
		TestHost.startWithEmptyBook();
	}

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * Each record row is the adapter's item as a string, newest first as the assertions show.
	 */
	static String row(Activity a, int i) { return (String) ((ListView) a.findViewById(R.id.lvRecord)).getAdapter().getItem(i); }

	@Test
	public void recordAndProgressShowTheTestsPlayedAfterARestart()
	{
		WordBook book = WordBook.getInstance();
		book.init(RuntimeEnvironment.getApplication(), null);
		long now = System.currentTimeMillis();
		// From the expected text, the arguments are time, duration in milliseconds, questions,
		// right and wrong: 95000 ms shows as "(1:35)" and 30000 ms as "(0:30)". The summary adds
		// them up: 2 tests, 10+5=15 questions, 7+5=12 right, 3+0=3 wrong.
		book.addHistory(now - 2 * 86400000L, 95000, 10, 7, 3);
		book.addHistory(now - 60000, 30000, 5, 5, 0);
		// Saved before the reset, so nothing survives in memory and the screens have to read
		// storage.
		book.saveScoreRecord();
		WordBook.getInstance().reset(null, false);

		Activity record = Robolectric.buildActivity(learningRecord.class).setup().get();
		assertEquals(record.getString(R.string.record_summary, 2, 15, 12, 3), text(record, R.id.tvRecordSummary));
		// The entry from a minute ago comes first, so rows are listed newest first.
		assertTrue(row(record, 0).endsWith("(0:30)\n5 questions, 5 right, 0 wrong"));
		assertTrue(row(record, 1).endsWith("(1:35)\n10 questions, 7 right, 3 wrong"));

		// progress: level-1 words learned against the plan's object, the tests per day
		AppUtils.getPrefsEditor(record).putInt("m_nLearningObjectSelect", 3).putInt("m_nLearningAtleast", 2).apply();
		// A "So" value of "4" on one word of object 3 makes the progress line report 1 learned
		// word out of that list's size.
		AppState.getInstance().getWordList(3).get(0).put("So", "4");
		AppState.getInstance().setLoadMode(-5);
		AppState.getInstance().loadData(record);
		Activity progress = Robolectric.buildActivity(learningProgress.class).setup().get();
		assertTrue(text(progress, R.id.tvRecordSummary).startsWith(record.getString(R.string.progress_object,
				"Level 1 words", 1, AppState.getInstance().getWordList(3).size())));
		// Two rows, one per day on which tests were played; today's row holds the single
		// five-question test.
		assertEquals(2, ((ListView) progress.findViewById(R.id.lvRecord)).getAdapter().getCount());
		assertTrue(row(progress, 0).endsWith(": 1 tests, 5 questions, 5 right, 0 wrong"));
	}
}
