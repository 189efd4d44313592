/*
 * Tests the main screen's start: loading the dictionary, the level and score action views, the
 * icon download, the storage permission flow, the score backup and missions, and the background
 * picture taken from settings. open() is shared with the other main-screen tests; it grants
 * storage first so no permission request interrupts the start, and waits until the progress bar is
 * gone. The default locale is saved before and restored after each test, since a language change
 * can alter it.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Holds the default locale of the running JVM so tear-down can put it back.
	 */
	private static Locale locale;

	/** A new app process: no loaded dictionary, no chosen language, no icon asked for yet. */
	@Before public void setUp()
	{
		TestHost.startFresh();
		locale = Locale.getDefault();
	}

	@After public void tearDown()
	{
		AppUtils.appLocale = null;
		Locale.setDefault(locale);
	}

	/** The start with storage allowed, waiting for the dictionary load. */
	static MainActivity open()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.await(() -> a.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return a;
	}

	static TextView actionView(MainActivity a, int id)
	{
		// Menu items 4 and 5 carry TextView action views, showing the level name and the score.
		return (TextView) shadowOf(a).getOptionsMenu().findItem(id).getActionView();
	}

	static String message(AlertDialog d)
	{
		// Reads the standard message text of an AlertDialog.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test public void startLoadsDictionaryShowsLevelWithIconAndScore()
	{
		MainActivity a = open();
		assertTrue(WordBook.getInstance().getWordList().size() > 100);
		// A fresh start shows score 0 and the first level name.
		assertEquals("0", actionView(a, 5).getText().toString());
		assertEquals(a.getResources().getStringArray(R.array.level_name_array)[0], actionView(a, 4).getText().toString());
		File icon = new File(AppUtils.getIconDir(a, false), "icon01._png");
		TestHost.await(icon::exists);
		// the downloaded icon shows from the next start on
		MainActivity b = open();
		TestHost.await(() -> actionView(b, 4).getCompoundDrawables()[0] instanceof BitmapDrawable);
	}

	@Test public void refusedStorageAsksAgainOrExits()
	{
		// Storage is not granted here, so the start asks for it.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Object first = shadowOf(a).getLastRequestedPermission();
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
		int[] refused = {PackageManager.PERMISSION_DENIED};
		// Request code 4334 is the one the activity used; a refusal brings the explanation dialog,
		// and its positive button sends a new request with the same code.
		a.onRequestPermissionsResult(4334, asked, refused);
		assertEquals(a.getString(R.string.request2_write_permission), message(ShadowAlertDialog.getLatestAlertDialog()));
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertNotSame(first, shadowOf(a).getLastRequestedPermission());
		assertEquals(4334, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(4334, asked, refused);
		// A second refusal followed by the negative button closes the app.
		TestHost.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test public void levelShowsTableAndScoreShowsMissions() throws Exception
	{
		MainActivity a = open();
		actionView(a, 4).performClick();
		String table = message(ShadowAlertDialog.getLatestAlertDialog());
		// The table lists each level as its name, the score_beyond text and its threshold.
		assertTrue(table, table.contains(a.getResources().getStringArray(R.array.level_name_array)[1] + a.getString(R.string.score_beyond) + AppUtils.getLevelThreshold(1)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// a score above 500 saved twice keeps the first record as the score backup
		WordBook book = WordBook.getInstance();
		File backup = new File(AppUtils.initBaseDir(a, false), "test_score.bak");
		// The first save at 600 must have written the record file before the second save at 900,
		// which then leaves the earlier record as "test_score.bak"; the score is then set to 0 so
		// the recovery option can bring back 600.
		book.setTotalScore(600, true);
		book.saveScoreRecord();
		TestHost.await(() -> new File(backup.getParent(), "test_score_en.rc").exists());
		book.setTotalScore(900, true);
		book.saveScoreRecord();
		TestHost.await(backup::exists);
		book.setTotalScore(0, true);

		actionView(a, 5).performClick();
		AlertDialog missions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.mission_geteveryday), missions.getListView().getAdapter().getItem(0));
		assertEquals(a.getString(R.string.mission_finish_learn), missions.getListView().getAdapter().getItem(1));
		assertEquals(a.getString(R.string.recoverscore), missions.getListView().getAdapter().getItem(2));
		shadowOf(missions).clickOnItem(0);
		Intent daily = shadowOf(a).getNextStartedActivity();
		assertEquals(mission_activity.class.getName(), daily.getComponent().getClassName());
		// These are the extras the daily mission screen receives; MissionTest starts it the same
		// way.
		assertEquals(8, daily.getIntExtra("startval", 0));
		assertEquals(300, daily.getIntExtra("special2", 0));

		actionView(a, 5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(a.getString(R.string.mission_finishlearn_describe), message(ShadowAlertDialog.getLatestAlertDialog()));

		actionView(a, 5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("600"));
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("600", actionView(a, 5).getText().toString());

		// the daily mission taken an hour ago: the time left instead
		AppUtils.getPrefsEditor(a).putLong("mission_everyday", System.currentTimeMillis() - 3600000L).apply();
		actionView(a, 5).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("22 hour, 59 min"));
	}

	@Test public void backgroundIsThePictureChosenInSettings() throws Exception
	{
		File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "back.png");
		// A 40 by 30 picture in files; background style 2 with this path makes the screen use it,
		// and the width of 40 confirms the bitmap came from this file.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		AppUtils.getPrefsEditor(RuntimeEnvironment.getApplication()).putInt("background_style", 2)
				.putString("m_sBackground", picture.getAbsolutePath()).apply();
		MainActivity a = open();
		BitmapDrawable back = (BitmapDrawable) a.findViewById(R.id.maincontainer).getBackground();
		assertNotNull(back);
		assertEquals(40, back.getBitmap().getWidth());
	}
}
