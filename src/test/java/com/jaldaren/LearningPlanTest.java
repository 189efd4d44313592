/*
 * Robolectric tests that drive the learning plan screen through its own widgets and dialogs, then
 * check what it writes to preferences, what the AppState singleton builds from it, and how the
 * plan reminder is scheduled and shown. Each helper drains the main looper after it acts, so that
 * dialogs and listeners posted by a click exist before the next lookup or assertion. The first
 * test sets an object, a quality and a weekly unit, saves them to a named slot and loads them
 * back, confirms with OK, then asks AppState for the plan's words. The second test ticks the
 * reminder, sets it by date and then by weekday, fires the alarm and checks the notification and
 * the next alarm.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class LearningPlanTest
{
	@Before
	public void setUp()
	{
		// Reset comes before init, so each test initialises the WordBook singleton again rather
		// than reusing what an earlier test left in it.
		TestHost.start();
		WordBook.getInstance().reset(null, false);
		WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
	}

	/**
	 * Under Robolectric's paused looper, posted work waits in the main queue, so effects of a
	 * click (dialogs, listeners, text updates) only appear after this runs every task due now.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void click(learningPlan a, int id) { a.findViewById(id).performClick(); idle(); }

	/**
	 * Assumes the latest dialog's custom view holds a NumberPicker as its first child; the value
	 * is set there and the positive button submits it, as a user would.
	 */
	static void pickInRangeDialog(int value)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setValue(value);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Opens the screen's menu, taps the entry with the given text, then taps entry number slot in
	 * the list dialog that appears; for example save_file with 0 targets the first save slot,
	 * whose name is read back from "jm_disp_plan0".
	 */
	static void menu(learningPlan a, String item, int slot)
	{
		click(a, R.id.ivMenu);
		TestHost.clickText(item);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(slot);
		idle();
	}

	@Test
	public void planIsSetSavedAndItsWordsAreTheNextOfTheObject()
	{
		learningPlan a = Robolectric.buildActivity(learningPlan.class).setup().get();
		((Spinner) a.findViewById(R.id.learningobject_spinner)).setSelection(3);
		idle();
		assertTrue(((TextView) a.findViewById(R.id.textView1)).getText().toString().endsWith(
				AppState.getInstance().getWordList(3).size() + a.getString(R.string.unit_words)));
		click(a, R.id.btnLearningquality);
		// Quality 5 is what the later load must restore, and also the number of words the plan
		// gives for one period.
		pickInRangeDialog(5);
		click(a, R.id.RBbyWeek);

		// save into slot 1 under a name, change the plan, load the slot back
		menu(a, a.getString(R.string.save_file), 0);
		((EditText) TestHost.fields(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), new ArrayList<>()).get(0)).setText("Weekly");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// The quality is changed to 50 before loading, so the restored value 5 proves the load
		// replaced the current setting rather than leaving it.
		click(a, R.id.btnLearningquality);
		pickInRangeDialog(50);
		menu(a, a.getString(R.string.load_file), 0);
		assertEquals("Weekly", AppUtils.getPrefs(a).getString("jm_disp_plan0", null));
		assertEquals(a.getString(R.string.learningquality1) + 5 + a.getString(R.string.learningquality2),
				((TextView) a.findViewById(R.id.learningquality)).getText().toString());

		// Pressing OK stores the plan and closes the screen; by-week is stored as unit 1.
		click(a, R.id.btnOK);
		assertTrue(a.isFinishing());
		SharedPreferences prefs = AppUtils.getPrefs(a);
		assertEquals(3, prefs.getInt("m_nLearningObjectSelect", 0));
		assertEquals(1, prefs.getInt("m_nLearningUnit", 0));

		// by order: the first five level-1 words not yet learned; a learned word gives way
		AppState state = AppState.getInstance();
		// Period 0 with quality 5 yields exactly five words, all taken from object 3's list.
		state.setNumber(0);
		state.startPlan(a);
		assertEquals(5, state.getWordCount());
		Map<String, String> first = state.getWord(0);
		assertTrue(AppState.getInstance().getWordList(3).contains(first));
		// Giving the word a "So" value marks it as learned, so the next startPlan must leave it
		// out; the key is removed afterwards so the shared word map is as before for the later
		// steps.
		first.put("So", "2");
		state.startPlan(a);
		assertTrue(!state.getWordList().contains(first));
		first.remove("So");
		// a period past the object's end: the plan is done
		state.setNumber(100);
		state.startPlan(a);
		assertTrue(state.isEmpty());
	}

	@Test
	public void reminderByDateAndByWeekdaysIsScheduledAndReminds()
	{
		// Overlay drawing is allowed before the screen is built.
		ShadowSettings.setCanDrawOverlays(true);
		learningPlan a = Robolectric.buildActivity(learningPlan.class).setup().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
		// Ticking the reminder schedules an alarm at once, before any date or time is chosen.
		click(a, R.id.alarm_checkbox);
		assertTrue(alarms.getNextScheduledAlarm() != null);

		// Three days ahead keeps the chosen date in the future whatever the current time of day.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		click(a, R.id.date_button);
		((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		click(a, R.id.time_button);
		((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateTime(7, 30);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// The expected trigger is built in the default time zone with seconds and milliseconds at
		// zero, so the equality also requires the scheduled time to carry no seconds.
		long at = new Calendar.Builder().setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE))
				.setTimeOfDay(7, 30, 0).build().getTimeInMillis();
		assertEquals(at, alarms.getNextScheduledAlarm().triggerAtTime);

		// weekdays: only tomorrow's day checked
		((Spinner) a.findViewById(R.id.occurence_spinner)).setSelection(1);
		idle();
		click(a, R.id.date_button);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so list index d is taken as
		// DAY_OF_WEEK minus 1; each row whose checked state differs from the target is clicked to
		// toggle it. Example: if tomorrow is Wednesday (4), only row 3 stays checked.
		for (int d = 0; d < 7; d++)
			if (days.getListView().isItemChecked(d) != (d == tomorrow.get(Calendar.DAY_OF_WEEK) - 1))
				shadowOf(days).clickOnItem(d);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarm.triggerAtTime);
		// The 7:30 chosen for the date reminder carries over to the weekday reminder.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));

		// it fires: the reminder shows and the next one is scheduled
		try { alarm.operation.send(); } catch (PendingIntent.CanceledException e) { throw new AssertionError(e); }
		idle();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(a.getString(R.string.plan_reminder_text), n.extras.getString(Notification.EXTRA_TEXT));
		// After firing, another alarm must already be queued for the next occurrence.
		assertTrue(alarms.getNextScheduledAlarm() != null);

		// OK persists the reminder switch and occurrence 1 for weekdays.
		click(a, R.id.btnOK);
		assertTrue(AppUtils.getPrefs(a).getBoolean("alarm_enabled", false));
		assertEquals(1, AppUtils.getPrefs(a).getInt("alarm_occurrence", 0));
	}
}
