/*
 * Drives the study-plan hub under Robolectric. setUp rebuilds the WordBook singleton, stars two
 * words, stores a learning-objective preference and a total score of 1200, and builds the hub only
 * after that state exists, because the hub reads it when it is created. Tests tap hub views
 * through open(), which polls for the started intent because some buttons start their activity
 * from a worker thread. start() checks the intent's target class before building that activity.
 * Dialog paths are followed through ShadowAlertDialog, and the review test checks the packed
 * ItemInfo extra that its dialogs produce.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StudyPlanTest
{
	private WordBook book;
	private studyplan_activity hub;

	@Before
	public void setUp()
	{
		TestHost.start();
		// Paused AsyncTasks run inline on the calling thread, so their background work finishes
		// within the click; tearDown resets this so later test classes get the default executor
		// back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The singleton is reset before it is fetched and initialised, so book refers to the
		// instance set up here for this test.
		WordBook.getInstance().reset(null, false);
		book = WordBook.getInstance();
		book.init(RuntimeEnvironment.getApplication(), null);
		book.findByKey("물").put("Mk", "1");
		book.findByKey("사과").put("Mk", "2");
		AppUtils.getPrefsEditor(RuntimeEnvironment.getApplication()).putInt("m_nLearningObjectSelect", 1).commit();
		book.setTotalScore(1200, true);
		// setup() takes the hub through create, start and resume, so its views already show the
		// score and stars stored above.
		hub = Robolectric.buildActivity(studyplan_activity.class).setup().get();
	}

	@After
	public void tearDown() { ShadowPausedAsyncTask.reset(); }

	/** Taps the view and returns what the hub starts (the loading ones start it from their worker thread). */
	Intent open(int id)
	{
		hub.findViewById(id).performClick();
		// peekNextStartedActivity does not consume the intent, so the wait can poll it;
		// getNextStartedActivity then removes it, which leaves the queue empty for the next
		// open().
		TestHost.await(() -> shadowOf(hub).peekNextStartedActivity() != null);
		return shadowOf(hub).getNextStartedActivity();
	}

	static Activity start(Class<? extends Activity> cls, Intent intent)
	{
		// Checking the component first turns a wrong button into a class-name mismatch instead of
		// building some other activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * The cast is unchecked, so an extra of another serialized type fails with a
	 * ClassCastException here rather than in the assertion.
	 */
	static String item(Intent explain, String key) { return ((HashMap<String, String>) explain.getSerializableExtra("HashObject")).get(key); }

	@Test
	public void hubShowsScoreLevelPlanWordsProgressRecordsAndMissions()
	{
		assertEquals("1200", text(hub, R.id.tvScore));
		assertEquals(AppUtils.getLevelName(hub, 1200), text(hub, R.id.tvLevel));
		assertEquals("Words of this day", text(hub, R.id.btnCurLearningWord));

		// the plan's words of today: the starred words, in the word list
		Activity words = start(explain_activity.class, open(R.id.btnCurLearningWord));
		assertEquals("물 사과", ExplainTest.shown(words));
		Activity progress = start(learningProgress.class, open(R.id.btnLearningProgress));
		// "0 of 2" counts the two words starred in setUp; neither has a score yet.
		assertEquals("Starred words: 0 of 2 words learned\nWords to learn now: 2", text(progress, R.id.tvRecordSummary));
		start(learningRecord.class, open(R.id.btnLearningRecord));
		start(learningPlan.class, open(R.id.btnLearningPlan));
		start(leaderboard.class, open(R.id.btnRanking));
		assertTrue(!hub.findViewById(R.id.btnRanking).isEnabled());

		hub.findViewById(R.id.tvLevel).performClick();
		// contains() is used so that the other lines of the level dialog don't matter; index 4 of
		// the level names must appear next to the beyond text and 1000.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(hub.getResources().getStringArray(R.array.level_name_array)[4] + hub.getString(R.string.score_beyond) + "1000"));

		// the missions: the daily one opens the reward grid
		hub.findViewById(R.id.tvScore).performClick();
		// Item 0 of the missions dialog is the daily mission; its activity starts on the main
		// thread, so the intent is read without waiting.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent mission = shadowOf(hub).getNextStartedActivity();
		assertEquals(mission_activity.class.getName(), mission.getComponent().getClassName());
		assertEquals(hub.getString(R.string.mission_geteveryday), mission.getStringExtra("title"));
		assertEquals(8, mission.getIntExtra("startval", 0));
	}

	@Test
	public void reviewDialogBuildsTheListFromAPresetAndFromACustomRange()
	{
		book.findByKey("눈").put("So", "3");
		book.findByKey("눈").put("Da", ExplainTest.daysAgo(10));
		hub.findViewById(R.id.btnReviewWord).performClick();
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		// Eight rows: the presets, plus the custom range in the last row, position 7, which is
		// used below.
		assertEquals(8, review.getListView().getCount());
		// The "(1)" suffix counts matching words: only 눈, scored 3 and studied 10 days ago, falls
		// in this preset.
		assertEquals("A week ago, score 3 to 5 \t(1)", review.getListView().getItemAtPosition(2));
		shadowOf(review).clickOnItem(2);
		Intent preset = shadowOf(hub).getNextStartedActivity();
		// Each score bound is stored plus 50 (3 becomes 53, 5 becomes 55), above a low byte of 7
		// days: 53*65536 + 55*256 + 7 = 3473408 + 14080 + 7 = 3487495.
		assertEquals(String.valueOf((53 << 16) + (55 << 8) + 7), item(preset, "ItemInfo"));
		assertEquals("눈", ExplainTest.shown(start(explain_activity.class, preset)));

		// custom: studied 8 or more days ago, score -5 to 50
		hub.findViewById(R.id.btnReviewWord).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
		AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
		((ViewGroup) ((ViewGroup) shadowOf(custom).getView()).getChildAt(0)).getChildAt(1).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) ((ViewGroup) shadowOf(days).getView()).getChildAt(0)).setValue(8);
		// press() confirms the latest dialog, which is the day picker; the custom dialog is no
		// longer the latest, so its positive button is clicked directly.
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets any work posted by the confirmation run before the started
		// intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent range = shadowOf(hub).getNextStartedActivity();
		// With the same 50 offset, -5 becomes 45 and 50 becomes 100: 45*65536 + 100*256 + 8 =
		// 2949120 + 25600 + 8 = 2974728.
		assertEquals(String.valueOf((45 << 16) + (100 << 8) + 8), item(range, "ItemInfo"));
		assertEquals("Studied 8 days ago, score -5 to 50", item(range, "ShowTitle"));
		assertEquals("눈", ExplainTest.shown(start(explain_activity.class, range)));
		// The chosen day count is also kept in preferences, under review_word_day.
		assertEquals(8, AppUtils.getPrefs(hub).getInt("review_word_day", 0));
	}
}
