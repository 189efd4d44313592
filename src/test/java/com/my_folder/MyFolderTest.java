/*
 * Robolectric tests that write plain-text word books into the app's storage folders, open the
 * folder screen on them, and check the list labels, the extras a tapped row sends, and the words
 * the explain screen then lists. Each test builds a bare host Activity to resolve storage paths
 * and writes books with book(). It then starts myfolder_activity with the folder extras and starts
 * explain_activity with the intent the folder screen captured. setUp starts an empty book before
 * each test, so only the files written here are listed.
 */
package com.my_folder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;


import com.jaldaren.R;
import com.jaldaren.explain_activity;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFolderTest
{
	@Before
	public void setUp()
	{
		TestHost.startWithEmptyBook();
	}

	/**
	 * Creates or overwrites the file name under dir and returns it; dir must already exist. The
	 * try-with-resources closes the writer, so the text is on disk before any screen reads it.
	 */
	public static File book(File dir, String name, String text) throws Exception
	{
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) { w.write(text); }
		return f;
	}

	/**
	 * Joins the "Kr" value of each adapter row with single spaces; rows 개 and 말 give "개 말". Each
	 * item is cast to Map<String, String>, so this works only on adapters whose rows are such
	 * maps.
	 */
	public static String words(ListAdapter a)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(((Map<String, String>) a.getItem(i)).get("Kr")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void folderListsTheBooksAndOpensOneAsAListThenTheNextFromItsTitle() throws Exception
	{
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(AppUtils.getUserClassifyDir(host, true));
		// Four lines, two of them with an "=meaning" part; the label "animals (4)" counts all four
		// entries, with or without a meaning.
		book(dir, "animals", "개\n말\n곰=bear\n호랑이=tiger\n");
		book(dir, "body", "발\n손\n");
		Intent open = new Intent(host, myfolder_activity.class).putExtra("folder", "user_classify")
				.putExtra("wordfolder", true).putExtra("title", "My word books");
		myfolder_activity f = Robolectric.buildActivity(myfolder_activity.class, open).setup().get();
		ListView list = f.findViewById(R.id.list);
		assertEquals("animals (4)", list.getAdapter().getItem(0));
		assertEquals("body (2)", list.getAdapter().getItem(1));

		// A tap on row 0 starts the explain screen for a result, and its HashObject map names the
		// book in ItemInfo.
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals("animals", ((HashMap<String, String>) started.getSerializableExtra("HashObject")).get("ItemInfo"));
		explain_activity e = Robolectric.buildActivity(explain_activity.class, started).setup().get();
		assertEquals("개 말 곰 호랑이", words(((ListView) e.findViewById(R.id.list)).getAdapter()));

		// Opens the title menu and picks "Next book". The explain screen's result is handed back
		// to the folder screen, which then starts the following row, "body".
		e.findViewById(R.id.ItemName).performClick();
		TestHost.clickText("Next book");
		shadowOf(f).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		started = shadowOf(f).getNextStartedActivityForResult().intent;
		e = Robolectric.buildActivity(explain_activity.class, started).setup().get();
		assertEquals("발 손", words(((ListView) e.findViewById(R.id.list)).getAdapter()));
	}

	@Test
	public void myFolderListsItsFilesAndOpensOneByItsPath() throws Exception
	{
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new ItemStore().initialize(host);
		// In "myfolder" mode the label keeps the file's extension, and the intent carries the
		// file's absolute path in "filepath" instead of a book name.
		File trip = book(new File(AppUtils.initBaseDir(host, false), "myfolder"), "trip.txt", "산\n바다=the sea\n");
		myfolder_activity f = Robolectric.buildActivity(myfolder_activity.class, new Intent(host, myfolder_activity.class)
				.putExtra("folder", "myfolder").putExtra("wordfolder", false)).setup().get();
		ListView list = f.findViewById(R.id.list);
		assertEquals("trip.txt (2)", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(trip.getAbsolutePath(), ((HashMap<String, String>) started.getSerializableExtra("HashObject")).get("filepath"));
		explain_activity e = Robolectric.buildActivity(explain_activity.class, started).setup().get();
		assertEquals("산 바다", words(((ListView) e.findViewById(R.id.list)).getAdapter()));
	}
}
