/*
 * Tests the main screen's options menu, addressing items by their ids: 7 settings, 0 read-me page,
 * 1 about, 3 ad removal, 6 clipboard service, 2 language and 8 backup and restore. Each test opens
 * a fresh main activity with the dictionary loaded. Docs stands in as the system document
 * provider, serving a file from the cache directory under the last segment of its URI, which lets
 * the backup zip written in one step be picked back for the restore. The tear-down clears the
 * chosen language so it does not leak into other tests.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.dorrorio.to_web_activity;
import com.service.ClipboardService;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest
{
	private MainActivity a;

	@Before public void setUp()
	{
		TestHost.startFresh();
		a = MainActivityTest.open();
	}

	@After public void tearDown()
	{
		AppUtils.appLocale = null; // the language chosen here is not the next tests'
	}

	private static String message()
	{
		return MainActivityTest.message(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test public void settingsReadMeAboutAndUnpaidAdRemoval()
	{
		shadowOf(a).clickMenuItem(7);
		assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		shadowOf(a).clickMenuItem(0);
		Intent readme = shadowOf(a).getNextStartedActivity();
		assertEquals(to_web_activity.class.getName(), readme.getComponent().getClassName());
		assertEquals("read_me", readme.getStringExtra("searchkey"));
		assertFalse(Robolectric.buildActivity(to_web_activity.class, readme).setup().get().isFinishing());

		shadowOf(a).clickMenuItem(1);
		// The about text is the resource string followed by the version label.
		assertEquals(a.getString(R.string.about_content) + "version:1.0", message());

		// the billing library finds no store here: the purchase is not made, ads stay
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(3));
		shadowOf(a).clickMenuItem(3);
		assertEquals("Billing not initialized.", ShadowToast.getTextOfLatestToast());
		assertFalse(AppUtils.isOptionOne(a));
	}

	@Test public void clipboardServiceAsksOverlayThenStartsAndLeaves()
	{
		shadowOf(a).clickMenuItem(6);
		// Without overlay permission the first tap only opens the system setting for a result.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(a).clickMenuItem(6);
		assertEquals(a.getString(R.string.copy_dict_service_info), message());
		// Confirming the info dialog starts the service, creates its notification channel and
		// closes the main screen.
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ClipboardService.class.getName(), service.getComponent().getClassName());
		assertNotNull(service.getParcelableExtra("cutout_safe_area"));
		assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(a.getString(R.string.default_floatingview_channel_id)));
		assertTrue(a.isFinishing());
	}

	@Test public void languageComesBackChosen()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// A controller is kept because choosing a language recreates the activity: c.get() then
		// returns a new instance, and the wait ends once that new instance has finished loading.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity before = c.get();
		shadowOf(before).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		TestHost.await(() -> c.get() != before && c.get().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		// The choice at index 3 is stored as "UseLanguage" 3 and shows in the recreated screen's
		// button text.
		assertEquals("辞書", ((Button) c.get().findViewById(R.id.btnMainPage)).getText().toString());
		assertEquals(3, AppUtils.getPrefs(c.get()).getInt("UseLanguage", 0));
	}

	/** The system file picker's document: its name and its bytes. */
	public static class Docs extends ContentProvider
	{
		/**
		 * Returning true tells the framework the provider loaded.
		 */
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers any query with one row whose display name is the URI's last segment; projection,
		 * selection and sort are not used.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			c.addRow(new Object[] {uri.getLastPathSegment()});
			return c;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Opens the cache file named by the URI read-only; a missing file throws
			// FileNotFoundException.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return "application/zip"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test public void backupToZipAndRestoreFromIt() throws Exception
	{
		// A one-word user book whose return after the restore proves the zip carried it.
		File book = new File(AppUtils.getUserClassifyDir(a, true), "animals");
		Files.write(book.toPath(), "개\n".getBytes("UTF-8"));
		shadowOf(a).clickMenuItem(8);
		// Positive in the backup dialog means back up; negative, further down, means restore.
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		String name = create.getStringExtra(Intent.EXTRA_TITLE);
		assertTrue(name, name.startsWith(a.getString(R.string.app_name) + "-backup-") && name.endsWith(".zip"));
		File zip = new File(a.getCacheDir(), name);
		// The document result points at a file in the cache directory, the same place Docs serves
		// from.
		shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		// The zip is written in the background, so the test waits for bytes before going on.
		TestHost.await(() -> zip.length() > 0);

		// The book is deleted so only the restore can bring it back.
		book.delete();
		Robolectric.setupContentProvider(Docs.class, "docs");
		// Encoding the name keeps it as one path segment that decodes back to the same file name.
		Uri picked = Uri.parse("content://docs/" + Uri.encode(name));
		shadowOf(a).clickMenuItem(8);
		TestHost.press(DialogInterface.BUTTON_NEGATIVE);
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(picked));
		// The restore asks for confirmation, naming the picked file, before it writes anything.
		assertEquals(String.format(a.getString(R.string.restore_info), name), message());
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		TestHost.await(book::exists);
		assertEquals("개\n", new String(Files.readAllBytes(book.toPath()), "UTF-8"));
	}
}
