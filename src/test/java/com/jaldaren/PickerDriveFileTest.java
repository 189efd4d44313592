/*
 * Drives the drive-file import screen under Robolectric. A logo click starts a picker for a
 * result, and the test feeds back a file or a cancel. After a successful import, the words are
 * read back through the list screen that such an import leads to. Each test loads the dictionary
 * first and runs async tasks inline, so most work is done when the result arrives.
 */
package com.jaldaren;

import static com.my_folder.MyFolderTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import app.wordbook.WordBook;

import com.valrivel.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import lib.onedrive.picker.client.PickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PickerDriveFileTest
{
	@Before
	public void setUp()
	{
		TestHost.start();
		WordBook.getInstance().reset(null, false);
		// Async tasks now run on the calling thread, so an import started by a delivered result is
		// complete before the next assertion; tearDown restores the executor for later tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the dictionary is loaded by the main screen before it opens the import
		WordBook.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get(), null);
	}

	@After
	public void tearDown() { ShadowPausedAsyncTask.reset(); }

	static File write(File dir, String name, String text, String charset) throws Exception
	{
		dir.mkdirs();
		File f = new File(dir, name);
		// The text is encoded in the given charset, so a test can write bytes that decode
		// correctly only with the charset the screen was told to use.
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes(charset)); }
		return f;
	}

	static pickerDriveFile open(int logo)
	{
		// The third child of the user group holds the logos: index 0 starts the system document
		// picker, and indexes 1 and 2 start the library's picker activity, as the tests below use
		// them.
		pickerDriveFile p = Robolectric.buildActivity(pickerDriveFile.class).setup().get();
		((ViewGroup) ((ViewGroup) p.findViewById(R.id.user_group_id)).getChildAt(2)).getChildAt(logo).performClick();
		return p;
	}

	/* the list MainActivity opens when the import ends with RESULT_OK */
	static String imported(Activity p)
	{
		// The list means something only after a successful import, so a wrong result code fails
		// here before any list is built.
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		HashMap<String, String> item = new HashMap<>();
		item.put("ItemName", "user_classify");
		item.put("ItemInfo", "My Drive");
		item.put("LoadWord", "1");
		item.put("NoJumpPage", "1");
		explain_activity e = Robolectric.buildActivity(explain_activity.class,
				new Intent(p, explain_activity.class).putExtra("HashObject", item)).setup().get();
		return words(((ListView) e.findViewById(R.id.list)).getAdapter());
	}

	@Test
	public void aTextFileFromTheSystemPickerIsImportedAndShownAsAList() throws Exception
	{
		pickerDriveFile p = open(0);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("text/plain", pick.getType());
		// Worked example: the lines "사과", "학교=school" and "여우=fox" yield "사과 학교 여우", so a line
		// without '=' still becomes a word, and only the text before '=' is listed.
		File f = write(p.getCacheDir(), "picked.txt", "사과\n학교=school\n여우=fox\n", "UTF-8");
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The finish is checked at once, with no wait, because the inline executor completes the
		// import inside receiveResult.
		assertTrue(p.isFinishing());
		assertEquals("사과 학교 여우", imported(p));
	}

	@Test
	public void filesFromOneDriveAndDropboxAreReadInTheChosenCharset() throws Exception
	{
		pickerDriveFile p = open(1);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		write(p.getExternalFilesDir("OneDrive"), "drive.txt", "물\n불\n", "UTF-8");
		PickerActivity list = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
		pickFile(list);
		shadowOf(p).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Here the finish is awaited rather than asserted at once.
		TestHost.await(p::isFinishing);
		assertEquals("물 불", imported(p));

		p = Robolectric.buildActivity(pickerDriveFile.class).setup().get();
		// Tapping the text "UTF-8" opens the charset choice; its third entry (position 2) must
		// decode EUC-KR, or the Korean words below would come back garbled.
		TestHost.clickText("UTF-8");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) ((ViewGroup) p.findViewById(R.id.user_group_id)).getChildAt(2)).getChildAt(2).performClick();
		pick = shadowOf(p).getNextStartedActivityForResult().intent;
		// Written in EUC-KR, not UTF-8, so "바다 고래" comes back only if the chosen charset is
		// applied when the file is read.
		write(p.getExternalFilesDir("Dropbox"), "box.txt", "바다\n고래=whale\n", "EUC-KR");
		list = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
		pickFile(list);
		shadowOf(p).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		TestHost.await(p::isFinishing);
		assertEquals("바다 고래", imported(p));
	}

	@Test
	public void aCancelledSystemPickerClosesTheImport()
	{
		pickerDriveFile p = open(0);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		// A cancel carries no data Intent, and the screen must finish and pass RESULT_CANCELED on.
		shadowOf(p).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
	}

	static void pickFile(Activity list)
	{
		// Assumes the picker's first content view is its file ListView; position 1 is its second
		// row.
		ListView files = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		files.performItemClick(null, 1, 1);
	}
}
