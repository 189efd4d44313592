/*
 * Tests that each main-screen button starts the right screen with the right extras, and that the
 * started screen, built from that exact intent, stays open. The tap helper resumes the main
 * activity, clicks the button, optionally picks a list-dialog entry, waits for the start request,
 * consumes it and builds its activity. Other tests cover the drive import result, the alphabet
 * pages with the voice download, and the test picker window that leads to the memory test.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.GridView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.my_folder.myfolder_activity;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;
import com.welraNix.DrawSvgMainActivity;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityButtonsTest
{
	/**
	 * A main activity opened by MainActivityTest.open, so the dictionary has finished loading
	 * before any tap.
	 */
	private MainActivity a;

	@Before public void setUp()
	{
		TestHost.startFresh();
		a = MainActivityTest.open();
	}

	/** Taps the button (and the dialog entry), returns the screen it starts, which opens. */
	private Intent tap(int button, int item)
	{
		a.onResume();
		a.findViewById(button).performClick();
		// A negative item means the button starts its screen directly with no list dialog in
		// between.
		if (item >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The start can follow background work, so the helper waits; peek leaves the intent queued
		// and the get below consumes it, so each tap reads only its own intent.
		TestHost.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		try
		{
			// The target class is resolved from the intent's component name and checked to be an
			// Activity; building it with the same intent makes it read the real extras, and the
			// intent text is the failure message.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			assertFalse(intent.toString(), screen.isFinishing());
		}
		catch (ClassNotFoundException e) { throw new AssertionError(e); }
		return intent;
	}

	private static String item(Intent intent, String key)
	{
		// The screen's parameters travel as one serializable map under "HashObject"; a missing key
		// raises a NullPointerException and fails the test.
		return ((Map<?, ?>) intent.getSerializableExtra("HashObject")).get(key).toString();
	}

	private static void is(Class<?> screen, Intent intent)
	{
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test public void buttonsOpenTheirScreensWithTheirExtras()
	{
		is(dictionary_activity.class, tap(R.id.btnMainPage, -1));
		is(translate_activity.class, tap(R.id.btnTranslate, -1));
		is(studyplan_activity.class, tap(R.id.btnLearningPlan, -1));
		is(learningRecord.class, tap(R.id.btnLearningRecord, -1));
		assertEquals("Mark_Only", item(tap(R.id.btnCollectPage, -1), "ItemName"));
		// The word gets a wrong answer first, so the wrong-answer list has an entry when its
		// button is tapped.
		WordBook.getInstance().applyScore(WordBook.getInstance().findByKey("사과"), -1, false);
		assertEquals("WrongRecAnswer", item(tap(R.id.btnWrongRec, -1), "ItemName"));

		// Dialog entry 1 gives ItemInfo "2" and the title korean_array[1]; for the letter count,
		// entry 2 gives "3", so each stored value is the entry index plus one.
		Intent level = tap(R.id.btnSysClassify, 1);
		assertEquals("levelChar", item(level, "ItemName"));
		assertEquals("2", item(level, "ItemInfo"));
		assertEquals(a.getResources().getStringArray(R.array.korean_array)[1], item(level, "ShowTitle"));
		Intent letters = tap(R.id.btnOneThreeChar, 2);
		assertEquals("numChar", item(letters, "ItemName"));
		assertEquals("3", item(letters, "ItemInfo"));

		Intent books = tap(R.id.btnMyClassify, -1);
		is(myfolder_activity.class, books);
		assertEquals("user_classify", books.getStringExtra("folder"));
		assertTrue(books.getBooleanExtra("wordfolder", false));
		Intent folder = tap(R.id.btnMyFolder, -1);
		assertEquals("myfolder", folder.getStringExtra("folder"));
		assertFalse(folder.getBooleanExtra("wordfolder", true));
		assertEquals(a.getString(R.string.my_folder), folder.getStringExtra("title"));
		// Opening the folder screen leaves the "myfolder" directory created under the base
		// directory.
		assertTrue(new File(AppUtils.initBaseDir(a, false), "myfolder").isDirectory());
	}

	@Test public void myDriveImportShowsTheImportedBook()
	{
		Intent picker = tap(R.id.btnMyDrive, -1);
		is(pickerDriveFile.class, picker);
		// The picker's OK result, even with an empty intent, makes the main activity start the
		// word list itself, so the next started intent is read without a tap.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent());
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals("user_classify", item(list, "ItemName"));
		assertEquals(a.getString(R.string.my_drive), item(list, "ItemInfo"));
		assertEquals("1", item(list, "LoadWord"));
	}

	@Test public void alphabetPagesAndVoiceDataDownload()
	{
		Intent vowels = tap(R.id.btnAlphabet, 0);
		is(html_activity.class, vowels);
		assertEquals(0, vowels.getIntExtra("HtmlInfo", -1));

		// Entry 2 before any voice data exists starts a download instead of a page.
		a.findViewById(R.id.btnAlphabet).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(a.getString(R.string.download_data), ShadowToast.getTextOfLatestToast());
		File voice = new File(AppUtils.initBaseDir(a, false), "voice");
		// The wait needs both the downloaded file and the hidden progress bar, so the next tap of
		// the same entry opens page 2.
		TestHost.await(() -> new File(voice, "a.mp3").exists() && a.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertEquals(2, tap(R.id.btnAlphabet, 2).getIntExtra("HtmlInfo", -1));
		is(DrawSvgMainActivity.class, tap(R.id.btnAlphabet, 3));
	}

	@Test public void testingChoosesListThenTest()
	{
		a.findViewById(R.id.btnTesting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Entry 0 with no marked words only shows the pre_select_mark toast.
		TestHost.await(() -> a.getString(R.string.pre_select_mark).equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.btnTesting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
		// The test picker is not an AlertDialog, so its view is taken from the newest window root
		// in WindowManagerGlobal's private view list, read by reflection.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		TestHost.await(() -> roots.get(roots.size() - 1).findViewById(R.id.gv_test_picker) != null);
		GridView grid = roots.get(roots.size() - 1).findViewById(R.id.gv_test_picker);
		int pairs = 0;
		while (!"eGame6".equals(grid.getAdapter().getItem(pairs).toString())) pairs++;
		grid.performItemClick(null, pairs, 0);
		TestHost.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent test = shadowOf(a).getNextStartedActivity();
		is(memory_test_activity.class, test);
		assertEquals(1, test.getIntExtra("TestMethod", 0));
		assertEquals("Memory pairs with meanings", test.getStringExtra("TestKind"));
		assertEquals(a.getResources().getStringArray(R.array.testing_array)[7], test.getStringExtra("Book"));
		// Choosing testing entry 7 switches AppState to the level list and fills it before the
		// memory test starts.
		assertEquals(AppState.ListMode.eLevel, ReflectionHelpers.getField(AppState.getInstance(), "mMode"));
		assertFalse(AppState.getInstance().isEmpty());
	}
}
