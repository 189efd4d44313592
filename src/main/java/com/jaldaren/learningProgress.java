/*
 * Fills the shared record screen, which showScreen sets up before any view is looked up, with two
 * parts. The summary shows the learned count of the selected learning object against that object's
 * size, plus the current plan's word count. The list shows one line per run of same-day WordBook
 * history, giving the number of entries and the sums of their second, third and fourth values.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.HistoryEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The progress of the learning plan: how many words of its learning object are learned (scored
 * m_nLearningAtleast), how many the current period holds (AppState, loaded by the caller), and the
 * tests played per day, newest first.
 */
public class learningProgress extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		learningRecord.showScreen(this, R.string.learning_progress);

		SharedPreferences prefs = AppUtils.getPrefs(this);
		// An object of -1 stands for the user's own classification, whose name is stored as text.
		// Any other value is clamped into the array, so 7 with a 5-entry array shows entry 4, and
		// -3 shows entry 0.
		int object = prefs.getInt("m_nLearningObjectSelect", 0);
		String[] objects = getResources().getStringArray(R.array.learningobject_array);
		String name = object == -1 ? prefs.getString("m_sUserClassifyObjective", "")
				: objects[Math.min(Math.max(object, 0), objects.length - 1)];
		int atLeast = prefs.getInt("m_nLearningAtleast", 2), learned = 0;
		List<Map<String, String>> words = AppState.getInstance().getWordList(object);
		for (Map<String, String> e : words) {
			try {
				// An entry with no So key or a non-numeric one counts as not learned. With the
				// default threshold 2, a So of 2 counts and 1 does not.
				if (e.containsKey("So") && Integer.parseInt(e.get("So")) >= atLeast)
					learned++;
			} catch (NumberFormatException ex) {
			}
		}
		((TextView) findViewById(R.id.tvRecordSummary)).setText(getString(R.string.progress_object, name, learned, words.size())
				+ "\n" + getString(R.string.progress_plan, AppState.getInstance().getWordCount()));

		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		ArrayList<String> days = new ArrayList<String>();
		String day = null;
		int[] sums = new int[4];
		for (HistoryEntry h : WordBook.getInstance().getHistory()) {
			String d = format.format(new Date(h.getTimestamp()));
			// Days group only consecutive entries with the same short date, so a date that comes
			// back after another starts a second line. A day's line is written only when the next
			// day begins, and each line goes to the front so the newest day lists first.
			if (!d.equals(day) && day != null) {
				days.add(0, getString(R.string.progress_day, day, sums[0], sums[1], sums[2], sums[3]));
				sums = new int[4];
			}
			day = d;
			sums[0]++;
			sums[1] += h.getSecondValue();
			sums[2] += h.getThirdValue();
			sums[3] += h.getFourthValue();
		}
		// The last run is never closed inside the loop, so it is added here. With no history, day
		// stays null and the list stays empty.
		if (day != null)
			days.add(0, getString(R.string.progress_day, day, sums[0], sums[1], sums[2], sums[3]));
		((ListView) findViewById(R.id.lvRecord)).setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, days));
	}
}
