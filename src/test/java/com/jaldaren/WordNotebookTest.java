/*
 * Follows one word note through writing, saving and reopening. The notebook opens for the word in
 * the a_name extra. Text is typed and styled by selecting a range and clicking toolbar labels for
 * bold, italic, colour and link, and an image is inserted through Gallery, a provider whose only
 * row points at a PNG written to the notes directory. After a search and settings chosen in
 * word_nbPreferences, stopping the activity saves the note as HTML in a_name + ".txt". A second
 * notebook opened with the same intent must rebuild the spans and apply the settings.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;
import com.valtalix.richedit.RichEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WordNotebookTest
{
	/**
	 * Static, because Robolectric constructs Gallery itself; the test sets the path before the
	 * picker result is delivered.
	 */
	static String picture;

	/** The gallery: hands back the picked picture's file path in the DATA column. */
	public static class Gallery extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			c.addRow(new Object[] {picture});
			return c;
		}
		public String getType(Uri u) { return "image/png"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static RichEditText select(Activity a, int start, int end)
	{
		RichEditText editor = a.findViewById(R.id.editor);
		// The selection decides what a toolbar action applies to; with start equal to end it only
		// places the cursor, as for the image insert.
		editor.setSelection(start, end);
		return editor;
	}

	@Test
	public void noteIsWrittenSavedShownAgainWithItsPreferences() throws Exception
	{
		TestHost.start();
		Intent open = new Intent().putExtra("a_name", "사과").putExtra("a_info", "apple");
		ActivityController<word_notebook> controller = Robolectric.buildActivity(word_notebook.class, open).setup();
		word_notebook note = controller.get();
		// Offsets used below: "Bold" is 0–4, "italic" 5–11, "red" 12–15, "link" 16–20, and 25 is
		// the end after the trailing space.
		select(note, 0, 0).setText("Bold italic red link end ");
		select(note, 0, 4);
		TestHost.clickText("B");
		select(note, 5, 11);
		TestHost.clickText("I");
		select(note, 12, 15);
		TestHost.clickText("Colour");
		((ColorPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker)).setColor(Color.RED);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		select(note, 16, 20);
		TestHost.clickText("Link");
		TestHost.fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()).get(0)
				.setText("https://example.com");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);

		picture = new File(AppUtils.getNotesDir(note, true), "pic.png").getPath();
		// An 8 × 8 ARGB PNG gives the notebook a decodable picture for its ImageSpan.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		select(note, 25, 25);
		TestHost.clickText("Image");
		Intent pick = shadowOf(note).getNextStartedActivityForResult().intent;
		shadowOf(note).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));

		note.findViewById(R.id.richedittext_search).performClick();
		// "re." is treated as a pattern: that literal text never occurs, yet exactly one highlight
		// starts at 12, on "red".
		TestHost.fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(0).setText("re.");
		TestHost.clickText("Search");
		Editable text = select(note, 0, 0).getText();
		assertEquals(1, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
		assertEquals(12, text.getSpanStart(text.getSpans(0, text.length(), BackgroundColorSpan.class)[0]));

		// the note preferences, as the menu's Settings sets them
		note.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Settings");
		Intent settings = shadowOf(note).getNextStartedActivityForResult().intent;
		word_nbPreferences prefs = Robolectric.buildActivity(word_nbPreferences.class, settings).setup().get();
		((ListPreference) prefs.findPreference("prefsTheme")).setValue("0");
		((ListPreference) prefs.findPreference("prefsFont")).setValue("3");
		((ListPreference) prefs.findPreference("prefsFontSize")).setValue("24");
		// The settings activity was built here instead of being launched by the note, so its
		// result is delivered to the note by hand.
		shadowOf(note).receiveResult(settings, Activity.RESULT_OK, null);

		// pause and stop make the note write its file; the read below uses the a_name extra as the
		// file name.
		controller.pause().stop();
		String saved = new String(Files.readAllBytes(new File(AppUtils.getNotesDir(note, false), "사과.txt").toPath()), "UTF-8");
		// Each fragment is checked on its own, so the order of the HTML tags and attributes does
		// not matter; red is written as #FF0000.
		for (String part : new String[] {"<b>Bold</b>", "<i>italic</i>", "color:#FF0000", "<a href=\"https://example.com\">link</a>", "<img src=\"" + picture})
			assertTrue(saved, saved.contains(part));

		RichEditText editor = Robolectric.buildActivity(word_notebook.class, open).setup().get().findViewById(R.id.editor);
		text = editor.getText();
		assertTrue(text.toString().startsWith("Bold italic red link end"));
		assertEquals(Typeface.BOLD, text.getSpans(0, 4, StyleSpan.class)[0].getStyle());
		assertEquals("https://example.com", text.getSpans(16, 20, URLSpan.class)[0].getURL());
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		// Font size 24 is in sp, so the expected pixel size is 24 times scaledDensity; theme 0 and
		// font 3 here give white text and MONOSPACE.
		assertEquals(24 * editor.getResources().getDisplayMetrics().scaledDensity, editor.getTextSize(), 0.01);
		assertEquals(Typeface.MONOSPACE, editor.getTypeface());
		assertEquals(Color.WHITE, editor.getCurrentTextColor());
	}
}
