/*
 * Tests the daily mission screen from start to reward. setUp turns off speech and answer delays
 * and runs AsyncTasks inline, so a test's result is ready as soon as it is tapped. daily() starts
 * the mission with the extras the main screen uses; answer() plays the one-question test the
 * mission launched, picking the right or a wrong row, and closes the result dialog. After a right
 * answer a grid of tiles appears and one tap adds that tile's number to the score; a wrong answer
 * closes the mission without tiles.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.TestHost;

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
public class MissionTest
{
	/**
	 * The five answer rows of the question screen, indexed by the quiz's answer slot.
	 */
	private static final int[] LINES = { R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3, R.id.llSelBtnLine4, R.id.llSelBtnLine5 };

	@Before
	public void setUp()
	{
		TestHost.start();
		// AsyncTasks run on the calling thread; tear-down restores the normal executor so later
		// tests are not affected.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();
		// commit rather than apply, so the values are stored before any screen reads them.
		AppUtils.getPrefsEditor(app).putBoolean("game_read_vocab", false).putBoolean("UseWebSpeak", false)
				.putInt("test_nCorrectDelay", 0).putInt("test_nWrongDelay", 0).commit();
		WordBook.getInstance().reset(null, false);
		WordBook.getInstance().init(app, null);
		WordBook.getInstance().findByKey("사과").put("So", "-1");
	}

	@After
	public void tearDown() { ShadowPausedAsyncTask.reset(); }

	/** The daily mission as the study plan's mission list starts it. */
	static ActivityController<mission_activity> daily()
	{
		Context c = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(mission_activity.class, new Intent(c, mission_activity.class)
				.putExtra("title", c.getString(R.string.mission_geteveryday)).putExtra("startval", 8).putExtra("step", 1)
				.putExtra("special1", 100).putExtra("special2", 300)).setup();
	}

	/** Answers the one-question test the mission started, right or wrong, and closes its result. */
	static void answer(Activity mission, boolean right) throws Exception
	{
		Intent test = shadowOf(mission).getNextStartedActivity();
		assertTrue(test.getBooleanExtra("mission_one_test", false));
		test_activity q = Robolectric.buildActivity(test_activity.class, test).setup().get();
		// The correct slot is read from the quiz by reflection; a wrong answer takes (slot + 1) %
		// 5, always a different row, so slot 4 gives row 0.
		int slot = (int) QuizPool.field(q, "answerIndex");
		q.findViewById(LINES[right ? slot : (slot + 1) % 5]).performClick();
		QuizPool.idle(100);
		assertEquals(q.getString(right ? R.string.mission_expeveryday_pass : R.string.mission_expeveryday_nopass),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The neutral button closes the result and finishes the question screen.
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(q.isFinishing());
	}

	@Test
	public void dailyMissionAfterARightAnswerGivesOneTilesRewardIntoTheScore() throws Exception
	{
		ActivityController<mission_activity> controller = daily();
		mission_activity m = controller.get();
		TableLayout grid = m.findViewById(R.id.MyTableLayout);
		assertEquals(0, grid.getChildCount());
		answer(m, true);
		// The mission reacts to the test only when it resumes, so it is paused and resumed; seven
		// rows of tiles then appear.
		controller.pause().resume();
		assertEquals(7, grid.getChildCount());

		int score = WordBook.getInstance().getTotalScore();
		Button tile = (Button) ((TableRow) grid.getChildAt(3)).getChildAt(2);
		tile.performClick();
		// The tile's text is read after the click, once it shows the reward it gave.
		int reward = Integer.parseInt(tile.getText().toString());
		assertEquals(score + reward, WordBook.getInstance().getTotalScore());
		assertEquals(String.valueOf(score + reward), QuizPool.text(m, R.id.tvScore));
		// The mission's timestamp must be within the last minute, which starts the daily wait.
		assertTrue(AppUtils.getPrefs(m).getLong("mission_everyday", 0) > System.currentTimeMillis() - 60000);
		// the others are shown, and give nothing
		QuizPool.idle(400);
		Button other = (Button) ((TableRow) grid.getChildAt(0)).getChildAt(0);
		assertTrue(other.getText().length() > 0);
		other.performClick();
		assertEquals(score + reward, WordBook.getInstance().getTotalScore());

		// the test played is in the learning record
		Activity record = Robolectric.buildActivity(learningRecord.class).setup().get();
		// The mission's one-question test appears as the newest row of the learning record.
		assertTrue(((String) ((ListView) record.findViewById(R.id.lvRecord)).getAdapter().getItem(0))
				.endsWith("1 questions, 1 right, 0 wrong"));
	}

	@Test
	public void aWrongAnswerEndsTheDailyMissionWithoutAReward() throws Exception
	{
		ActivityController<mission_activity> controller = daily();
		mission_activity m = controller.get();
		int score = WordBook.getInstance().getTotalScore();
		answer(m, false);
		controller.pause().resume();
		// A wrong answer ends the mission with no tiles and no score gain, but still stamps
		// "mission_everyday", so the daily mission counts as taken.
		assertTrue(m.isFinishing());
		assertEquals(0, ((TableLayout) m.findViewById(R.id.MyTableLayout)).getChildCount());
		assertTrue(WordBook.getInstance().getTotalScore() <= score);
		assertTrue(AppUtils.getPrefs(m).contains("mission_everyday"));
	}
}
