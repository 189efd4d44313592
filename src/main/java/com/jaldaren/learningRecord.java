package com.jaldaren;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.HistoryEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The learning record: every test and game played, newest first, as WordBook keeps them (start,
 * time taken, questions, right, wrong), under their totals.
 */
public class learningRecord extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showScreen(this, R.string.learning_record);
		WordBook.getInstance().init(this, null);

		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		ArrayList<String> lines = new ArrayList<String>();
		int total = 0, right = 0, wrong = 0;
		for (HistoryEntry h : WordBook.getInstance().getHistory()) {
			total += h.getSecondValue();
			right += h.getThirdValue();
			wrong += h.getFourthValue();
			int s = h.getFirstValue() / 1000;
			lines.add(0, getString(R.string.record_line, format.format(new Date(h.getTimestamp())),
					String.format(Locale.US, "%d:%02d", s / 60, s % 60), h.getSecondValue(), h.getThirdValue(), h.getFourthValue()));
		}
		((TextView) findViewById(R.id.tvRecordSummary)).setText(getString(R.string.record_summary,
				lines.size(), total, right, wrong));
		((ListView) findViewById(R.id.lvRecord)).setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item, lines));
	}

	/** the record screen under the given title; its back button closes it (learningProgress shows its own list in it) */
	static void showScreen(Activity a, int title) {
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(a);
		a.setContentView(R.layout.learning_record);
		((TextView) a.findViewById(R.id.tvRecordTitle)).setText(title);
		a.findViewById(R.id.btnBack2Main).setOnClickListener(v -> a.finish());
	}
}
