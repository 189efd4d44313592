/*
 * Tests explain_activity, a word-list screen that receives a HashObject map extra whose ItemName
 * picks the list mode and whose ItemInfo, ShowTitle and other keys tune it. setUp runs AsyncTasks
 * inline, reloads the book and stars two words with Mk levels 1 and 3, so each mode has a known
 * set of words. Helpers build the extra from key/value pairs, read the shown words as one
 * space-separated string, and find views by type and content description in the latest dialog or
 * the topmost window. Persistence checks reload the singleton or start a new screen and compare
 * what it shows.
 */
package com.jaldaren;

import static com.my_folder.MyFolderTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.my_folder.MyFolderTest;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExplainTest
{
	Activity host;
	WordBook book;

	@Before
	public void setUp()
	{
		TestHost.start();
		// With AsyncTask work run on the calling thread, results are in place as soon as a click
		// returns; tearDown resets the executor so other tests get the default one.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		book = reload();
		mark("물", "1");
		mark("사과", "3");
	}

	@After
	public void tearDown() { ShadowPausedAsyncTask.reset(); }

	WordBook reload()
	{
		WordBook.getInstance().reset(null, false);
		WordBook.getInstance().init(host, null);
		return WordBook.getInstance();
	}

	void mark(String word, String level)
	{
		// Mk holds the star level as a string, and the dirty flag is set with each change.
		book.findByKey(word).put("Mk", level);
		book.setMarksDirty(true);
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Arguments alternate key and value, so an odd count throws on the last key, and no arguments
	 * give an empty map.
	 */
	ActivityController<explain_activity> start(String... keyValues)
	{
		HashMap<String, String> item = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2)
			item.put(keyValues[i], keyValues[i + 1]);
		return Robolectric.buildActivity(explain_activity.class, new Intent(host, explain_activity.class).putExtra("HashObject", item)).setup();
	}

	String list(String... keyValues) { return shown(start(keyValues).get()); }

	static String shown(Activity e) { return words(((ListView) e.findViewById(R.id.list)).getAdapter()); }

	static void menu(Activity e, String item)
	{
		e.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText(item);
	}

	static <T extends View> T find(View v, Class<T> type, String description)
	{
		// Depth-first search that returns the first shown view of the type whose content
		// description equals description, or any such view when description is null; it returns
		// null when nothing matches.
		if (type.isInstance(v) && v.isShown() && (description == null || description.equals(v.getContentDescription())))
			return (T) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			T found = find(((ViewGroup) v).getChildAt(i), type, description);
			if (found != null) return found;
		}
		return null;
	}

	static View dialog() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

	static View topWindow()
	{
		// WindowManagerGlobal keeps every window's root view in mViews, and the last one added is
		// the topmost, which is where popups that are not alert dialogs appear.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		return roots.get(roots.size() - 1);
	}

	static String daysAgo(int days)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		// The format has no year, matching the date form the test later expects in Da.
		return new SimpleDateFormat("MM/dd", Locale.US).format(c.getTime());
	}

	@Test
	public void eachListModeShowsItsWords() throws Exception
	{
		// 불 gets a wrong answer, 학교 a negative score, and 눈 a date ten days back with score 3;
		// Mark_Only then lists the two starred words, MinusScoreWord the two negative ones, and
		// WrongRecAnswer only 불.
		book.applyScore(book.findByKey("불"), -1, false);
		book.findByKey("학교").put("So", "-2");
		book.findByKey("눈").put("Da", daysAgo(10));
		book.findByKey("눈").put("So", "3");
		assertEquals("물 사과", list("ItemName", "Mark_Only"));
		assertEquals("불 학교", list("ItemName", "MinusScoreWord"));
		assertEquals("불", list("ItemName", "WrongRecAnswer"));
		// With ItemInfo 3, numChar mode must list only three-character words.
		for (String w : list("ItemName", "numChar", "ItemInfo", "3").split(" "))
			assertEquals(3, w.length());
		String level = list("ItemName", "levelChar", "ItemInfo", "1", "ShowTitle", "Level 1");
		int inLevel = 0;
		// The \A delimiter reads the whole asset as one token; each listed word the book holds is
		// counted before its assertion, and the final count check proves the list holds no other
		// words.
		for (String w : new java.util.Scanner(host.getAssets().open("level1.txt"), "UTF-8").useDelimiter("\\A").next().split("\n"))
			if (book.findByKey(w.trim()) != null && ++inLevel > 0)
				assertTrue(w, (" " + level + " ").contains(" " + w.trim() + " "));
		assertEquals(inLevel, level.split(" ").length);
		// scores -50..60, studied 7 or more days ago
		assertEquals("눈", list("ItemName", "reviewWord", "ItemInfo", String.valueOf((110 << 8) | 7), "ShowTitle", "Review"));
		// today's words of a plan over the starred words, learned up to score 10
		AppUtils.getPrefsEditor(host).putInt("m_nLearningObjectSelect", 1).putInt("m_nLearningAtleast", 10).commit();
		book.findByKey("물").put("So", "5");
		explain_activity plan = start("ItemName", "userdefined", "ShowTitle", "Starred").get();
		assertEquals("물 사과", shown(plan));
		assertEquals("25% of the plan learned", ((TextView) plan.findViewById(R.id.ItemInfo)).getText().toString());
	}

	@Test
	public void searchAndStarFilterNarrowTheList()
	{
		explain_activity e = start("ItemName", "Mark_Only").get();
		menu(e, "Search bar");
		((EditText) e.findViewById(R.id.search_keyword5)).setText("apple");
		// Searching by the meaning text leaves one word, and the toast puts that count between
		// match_head and match_tail.
		assertEquals("사과", shown(e));
		assertEquals(e.getString(R.string.match_head) + "1" + e.getString(R.string.match_tail), ShadowToast.getTextOfLatestToast());
		e.findViewById(R.id.btnErase5).performClick();
		assertEquals("물 사과", shown(e));

		// The star filter opens in its own window; tapping the option described "3" is expected to
		// leave only 물, and the filter still applies on a new screen.
		e.findViewById(R.id.btnStar).performClick();
		find(topWindow(), View.class, "3").performClick();
		idle();
		assertEquals("물", shown(e));
		assertEquals("물", list("ItemName", "Mark_Only"));
	}

	@Test
	public void starScoreDateAndSortOfAllWordsChangeTheWordsAndStaySo()
	{
		// The preference is committed before the screen starts so it is read on creation.
		AppUtils.getPrefsEditor(host).putBoolean("m_bModifyNumber", true).commit();
		ActivityController<explain_activity> c = start("ItemName", "Mark_Only");
		explain_activity e = c.get();
		menu(e, "Change star of all");
		find(dialog(), View.class, "4").performClick();
		TestHost.press(DialogInterface.BUTTON_POSITIVE);

		menu(e, "Set score and date of all");
		AlertDialog scoreDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping "0" opens a number picker set to 7; the date row's second child then opens a
		// DatePickerDialog set three days back, and each inner dialog is confirmed before the
		// outer one.
		TestHost.clickText("0");
		find(dialog(), NumberPicker.class, null).setValue(7);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		View date = TestHost.find(scoreDialog.getWindow().getDecorView(), "Date");
		date.performClick();
		((ViewGroup) date.getParent()).getChildAt(1).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, -3);
		picker.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		scoreDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Giving 사과 score 9, above 물's 7, makes the descending sort on item 2 put it first.
		book.findByKey("사과").put("So", "9");

		menu(e, e.getString(R.string.sorting_word));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		TestHost.clickText("Descending");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("사과 물", shown(e));
		// Destroying saves the changes, so the reload sees star 4 on both words, 물's score and
		// date, and the sort order.
		c.pause().stop().destroy();

		book = reload();
		assertEquals("4", book.findByKey("물").get("Mk"));
		assertEquals("4", book.findByKey("사과").get("Mk"));
		assertEquals("7", book.findByKey("물").get("So"));
		assertEquals(daysAgo(3), book.findByKey("물").get("Da"));
		assertEquals("사과 물", list("ItemName", "Mark_Only"));
	}

	@Test
	public void clearMarksDeleteWrongRecordsAndThresholdAreKept()
	{
		ActivityController<explain_activity> c = start("ItemName", "Mark_Only");
		menu(c.get(), "Clear all marks");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// Clearing marks closes the screen.
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		book = reload();
		assertNull(book.findByKey("물").get("Mk"));

		book.applyScore(book.findByKey("불"), -1, false);
		c = start("ItemName", "WrongRecAnswer");
		menu(c.get(), "Auto-clear wrong answers");
		AlertDialog threshold = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the shown "5" opens a number picker; choosing 3 sets both mNegVal and the
		// threshold_neg_val preference.
		TestHost.clickText("5");
		find(dialog(), NumberPicker.class, null).setValue(3);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		threshold.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, book.mNegVal);
		assertEquals(3, AppUtils.getPrefs(host).getInt("threshold_neg_val", 5));
		menu(c.get(), "Delete all wrong answers");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// Deleting all wrong answers also closes the screen, and a reload finds no Ne on 불.
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertFalse(reload().findByKey("불").containsKey("Ne"));
	}

	@Test
	public void displayPriorityAndRowColoursChangeTheRowsAndAreKeptAndSpeechPlaysTheList()
	{
		book.findByKey("물").put("UsI", "my water");
		explain_activity e = start("ItemName", "Mark_Only").get();
		ListView l = e.findViewById(R.id.list);
		// UsI takes ItemInfo's place until Meaning shown first is set to item 0.
		assertEquals("my water", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.ItemInfo)).getText().toString());
		e.findViewById(R.id.btnDispMethod).performClick();
		TestHost.clickText(e.getString(R.string.dispShowCh));
		assertEquals(View.GONE, l.getAdapter().getView(0, null, l).findViewById(R.id.ItemName).getVisibility());
		// The speech button starts speech_dictionary with the list.
		e.findViewById(R.id.btnPlaySpeech).performClick();
		assertEquals(speech_dictionary.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		menu(e, "Meaning shown first");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		idle();
		menu(e, "Row colours");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle();
		((ColorPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker)).setColor(Color.BLUE);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();

		// A new screen, without a reload, keeps the display mode, meaning-first choice and blue
		// colour.
		e = start("ItemName", "Mark_Only").get();
		l = e.findViewById(R.id.list);
		TextView info = l.getAdapter().getView(0, null, l).findViewById(R.id.ItemInfo);
		assertEquals("water", info.getText().toString());
		assertEquals(Color.BLUE, info.getCurrentTextColor());
		assertEquals(View.GONE, l.getAdapter().getView(0, null, l).findViewById(R.id.ItemName).getVisibility());
	}

	@Test
	public void theListIsSavedAsAWordBookAndItsEditShowsOnReturn() throws Exception
	{
		explain_activity e = start("ItemName", "Mark_Only").get();
		menu(e, "Save as word book");
		find(dialog(), EditText.class, null).setText("starred");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		File saved = new File(AppUtils.getUserClassifyDir(host, false), "starred");
		// Saving writes one word per line, each ending in a newline, in the order shown.
		assertEquals("물\n사과\n", com.google.common.io.Files.asCharSource(saved, java.nio.charset.StandardCharsets.UTF_8).read());

		book.loadNamedFile("starred");
		// The saved file is loaded as a named word book, and editable 1 makes Edit word book
		// available.
		ActivityController<explain_activity> c = start("ItemName", "user_classify", "ItemInfo", "starred", "editable", "1");
		menu(c.get(), "Edit word book");
		Intent edit = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		editUserGroup_activity g = Robolectric.buildActivity(editUserGroup_activity.class, edit).setup().get();
		// Ticking the first row and saving on exit removes 물 from the file; the editor's result is
		// passed back by hand so the list refreshes.
		g.getListView().getAdapter().getView(0, null, g.getListView()).findViewById(R.id.ItemCheckBox).performClick();
		g.findViewById(R.id.ivBack2Main).performClick();
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(c.get()).receiveResult(edit, shadowOf(g).getResultCode(), null);
		assertEquals("사과", shown(c.get()));
		assertEquals("사과\n", com.google.common.io.Files.asCharSource(saved, java.nio.charset.StandardCharsets.UTF_8).read());
	}

	Intent pickTest(Activity e, String title)
	{
		e.findViewById(R.id.btnTest).performClick();
		idle();
		((View) TestHost.find(topWindow(), title).getParent()).performClick();
		idle();
		return shadowOf(e).getNextStartedActivity();
	}

	@Test
	public void theTestPickerStartsTheChosenTestWithItsModeAndTitleAndKeepsItFirst()
	{
		explain_activity e = start("ItemName", "Mark_Only").get();
		Intent game = pickTest(e, "Bubble pop");
		assertEquals(com.taltarix.bubble_pop_activity.class.getName(), game.getComponent().getClassName());
		assertEquals(0, game.getIntExtra("TestMethod", -1));
		assertEquals("Bubble pop", game.getStringExtra("TestKind"));
		assertEquals("Marked words", game.getStringExtra("Book"));
		assertEquals(2, AppUtils.testCount);

		Intent test = pickTest(e, "Type the word");
		assertEquals(test_one_handle.class.getName(), test.getComponent().getClassName());
		assertEquals(2, test.getIntExtra("TestMethod", -1));
		assertEquals(10, AppUtils.testCount);

		// Reopening the picker lists the most recently chosen test first.
		e.findViewById(R.id.btnTest).performClick();
		idle();
		android.widget.GridView grid = find(topWindow(), android.widget.GridView.class, null);
		assertEquals("Type the word", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Bubble pop", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
	}
}
