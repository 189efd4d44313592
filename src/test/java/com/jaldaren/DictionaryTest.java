/*
 * Robolectric tests drive the dictionary screen, its editor and the wrong-answer history screen
 * through clicks, dialogs and key events, then check the shared WordBook singleton and what
 * survives a fresh reload. Every test starts from TestHost.startWithEmptyBook in setUp. The static
 * helpers idle the main looper after each gesture, so posted work has run before anything is
 * asserted. Persistence is checked by destroying or stopping an activity, or by resetting and
 * re-initialising the singleton so it rereads stored data. Word entries are string maps keyed by
 * short codes such as Kr, Ch, ID, UsI and Ne.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest
{
	@Before
	public void setUp()
	{
		TestHost.startWithEmptyBook();
	}

	/**
	 * Robolectric's paused main looper queues posted runnables, and idle runs everything queued so
	 * far, so any click whose effect is posted needs this call before its result can be checked.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Collects the EditTexts of the latest alert dialog in the order TestHost.fields walks its
	 * view tree; the tests read index 0 as the word and index 1 as the meaning.
	 */
	static List<EditText> dialogFields() { return TestHost.fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()); }

	/**
	 * Clicks the item at which in the latest alert dialog's list, passing the same number as
	 * position and id, then idles so the dialog's handler has run.
	 */
	static void pickItem(int which) { ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which); idle(); }

	/**
	 * Sends only an ACTION_DOWN Enter key, with no matching ACTION_UP, and idles afterwards.
	 */
	static void enter(View v) { v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)); idle(); }

	/**
	 * Returns the laid-out row for an adapter position: getChildAt takes an index among visible
	 * children, so for position 5 with first visible position 3 it reads child 2.
	 */
	static View row(ListView list, int position)
	{
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Builds a row from scratch with no recycled view, so it reflects the current display settings
	 * and map values without waiting for the ListView to lay out again.
	 */
	static View fresh(ListView list, int position) { return list.getAdapter().getView(position, null, list); }

	static ListAdapter words(Activity a) { return ((ListView) a.findViewById(R.id.list5)).getAdapter(); }

	static void assertAllMatch(ListAdapter adapter, String q)
	{
		// Fails on an empty adapter so the loop below cannot pass with nothing to check; each item
		// must then contain q in its Kr or its Ch value.
		assertTrue(adapter.getCount() > 0);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Map<String, String> e = (Map<String, String>) adapter.getItem(i);
			assertTrue(e.get("Kr").contains(q) || e.get("Ch").contains(q));
		}
	}

	@Test
	public void searchNarrowsTheListAsksTheWebWithNoMatchAndEraseBringsAllBack()
	{
		dictionary_activity d = Robolectric.buildActivity(dictionary_activity.class).setup().get();
		// The full book is expected to hold more than 100 words, so a narrowed search differs
		// clearly from the full count.
		int all = WordBook.getInstance().getWordList().size();
		assertTrue(all > 100);
		assertEquals(all, words(d).getCount());

		EditText box = d.findViewById(R.id.search_keyword);
		box.setText("water");
		assertAllMatch(words(d), "water");
		// The toast text is built from the filtered count, so it is read only after the search has
		// run.
		assertEquals("Found: " + words(d).getCount() + " items", ShadowToast.getTextOfLatestToast());

		// A search with no match hides the list and fills show_content with a web lookup in the
		// background; await polls until that view becomes visible.
		box.setText("없는말");
		assertEquals(View.GONE, d.findViewById(R.id.list5).getVisibility());
		TextView answer = d.findViewById(R.id.show_content);
		TestHost.await(() -> answer.getVisibility() == View.VISIBLE);
		assertEquals("[Google]\n[ko>en] 없는말", answer.getText().toString());

		// Erase must empty the box, bring back the full list, show the list again and hide the
		// answer view.
		d.findViewById(R.id.btnErase).performClick();
		assertEquals("", box.getText().toString());
		assertEquals(all, words(d).getCount());
		assertEquals(View.VISIBLE, d.findViewById(R.id.list5).getVisibility());
		assertEquals(View.GONE, answer.getVisibility());
	}

	@Test
	public void displayModeColoursPriorityAndFastScrollChangeTheListAndAreKept()
	{
		ActivityController<dictionary_activity> c = Robolectric.buildActivity(dictionary_activity.class).setup();
		dictionary_activity d = c.get();
		ListView list = d.findViewById(R.id.list5);
		// The scroll listener is a private ListView field, so it is read by reflection and sent a
		// fling directly; by default a fling is expected to turn fast scroll on.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		assertTrue(list.isFastScrollEnabled());
		// The adapter item is the book's live map, so putting UsI changes what the next fresh row
		// shows: the user meaning takes ItemInfo's place.
		Map<String, String> first = (Map<String, String>) list.getAdapter().getItem(0);
		first.put("UsI", "my meaning");
		assertEquals("my meaning", ((TextView) fresh(list, 0).findViewById(R.id.ItemInfo)).getText().toString());

		// Each display mode hides or shows ItemName and ItemInfo on its own, which fresh rows
		// check right after each choice.
		d.findViewById(R.id.btnDispMethod).performClick();
		TestHost.clickText("Show words");
		assertEquals(View.GONE, fresh(list, 0).findViewById(R.id.ItemInfo).getVisibility());
		assertEquals(View.VISIBLE, fresh(list, 0).findViewById(R.id.ItemName).getVisibility());
		d.findViewById(R.id.btnDispMethod).performClick();
		TestHost.clickText("Show words and meanings");
		assertEquals(View.VISIBLE, fresh(list, 0).findViewById(R.id.ItemInfo).getVisibility());
		d.findViewById(R.id.btnDispMethod).performClick();
		TestHost.clickText("Show meanings");
		assertEquals(View.GONE, fresh(list, 0).findViewById(R.id.ItemName).getVisibility());
		// Row colour item 1 is set to red, Meaning shown first gets item 0, and fast scroll is
		// toggled, all before the activity is torn down.
		d.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Row colours");
		pickItem(1);
		ColorPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.picker);
		picker.setColor(Color.RED);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		d.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Meaning shown first");
		pickItem(0);
		d.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Fast scroll on/off");
		// Running the full lifecycle to destroy is what lets the next visit see the stored
		// choices.
		c.pause().stop().destroy();

		// a new visit keeps all four choices
		d = Robolectric.buildActivity(dictionary_activity.class).setup().get();
		list = d.findViewById(R.id.list5);
		TextView info = fresh(list, 0).findViewById(R.id.ItemInfo);
		assertEquals(View.GONE, fresh(list, 0).findViewById(R.id.ItemName).getVisibility());
		// The book was not reloaded, so the map still holds UsI, yet the meaning-first choice
		// makes ItemInfo show the stock Ch value.
		assertEquals(first.get("Ch"), info.getText().toString());
		assertEquals(Color.RED, info.getCurrentTextColor());
		scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// The toggle turned fast scroll off, so the same fling now leaves it disabled.
		assertFalse(list.isFastScrollEnabled());
	}

	@Test
	public void textSharedFromAnotherAppOpensTheDictionarySearchingForIt()
	{
		// queryIntentActivities checks the manifest registers the dictionary for plain-text
		// ACTION_SEND; get(0) relies on it being the first match.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "water");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(dictionary_activity.class.getName(),
				host.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);

		// Started with that intent, the screen puts EXTRA_TEXT into the search box and runs the
		// search, and the erase button shows because the box is not empty.
		dictionary_activity d = Robolectric.buildActivity(dictionary_activity.class, send).setup().get();
		assertEquals("water", ((EditText) d.findViewById(R.id.search_keyword)).getText().toString());
		assertAllMatch(words(d), "water");
		assertEquals(View.VISIBLE, d.findViewById(R.id.btnErase).getVisibility());
	}

	/**
	 * The menu only records the editor's start, so the editor is built from the captured intent;
	 * getNextStartedActivityForResult returns null if nothing was started.
	 */
	private static editDictionary openEditor(dictionary_activity d)
	{
		d.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Edit dictionary");
		Intent started = shadowOf(d).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(editDictionary.class, started).setup().get();
	}

	/**
	 * reset drops in-memory state and init reads back what was stored, so later assertions see
	 * only saved changes.
	 */
	private static WordBook reload(Activity a)
	{
		WordBook.getInstance().reset(null, false);
		WordBook.getInstance().init(a, null);
		return WordBook.getInstance();
	}

	@Test
	public void editsAreSavedOnLeavingAndThereAfterAReload()
	{
		dictionary_activity d = Robolectric.buildActivity(dictionary_activity.class).setup().get();
		editDictionary e = openEditor(d);
		ListView list = e.getListView();
		int all = list.getAdapter().getCount();

		EditText box = e.findViewById(R.id.search_keyword5);
		// Text in word=meaning form followed by Enter opens an add dialog prefilled with the two
		// halves, and confirming adds one row.
		box.setText("문어=octopus");
		enter(box);
		List<EditText> f = dialogFields();
		assertEquals("문어", f.get(0).getText().toString());
		assertEquals("octopus", f.get(1).getText().toString());
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(all + 1, list.getAdapter().getCount());

		// Row 0's meaning is edited and row 1 is deleted, which brings the count back to all.
		String edited = ((Map<String, String>) list.getAdapter().getItem(0)).get("Kr");
		row(list, 0).findViewById(R.id.ItemTexts).performClick();
		TestHost.clickText("Edit");
		dialogFields().get(1).setText("changed meaning");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		String deleted = ((Map<String, String>) list.getAdapter().getItem(1)).get("Kr");
		row(list, 1).findViewById(R.id.ItemTexts).performClick();
		TestHost.clickText("Delete");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(all, list.getAdapter().getCount());

		// In the editor this button is expected to sort by Kr ignoring case; the loop checks each
		// adjacent pair is in order.
		e.findViewById(R.id.btnDispMethod).performClick();
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			assertTrue(((Map<String, String>) list.getAdapter().getItem(i - 1)).get("Kr")
					.compareToIgnoreCase(((Map<String, String>) list.getAdapter().getItem(i)).get("Kr")) <= 0);

		// Leaving asks whether to save, and the positive button saves, finishes and returns
		// RESULT_OK.
		e.findViewById(R.id.ivBack2Main).performClick();
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());

		WordBook book = reload(d);
		// One word was added and one deleted, so the reloaded count equals the original.
		assertEquals(all, book.getWordList().size());
		assertEquals("octopus", book.findByKey("문어").get("Ch"));
		assertEquals("changed meaning", book.findByKey(edited).get("Ch"));
		assertNull(book.findByKey(deleted));
	}

	@Test
	public void aWordAddedAfterADeleteGetsAnIdOfItsOwn()
	{
		dictionary_activity d = Robolectric.buildActivity(dictionary_activity.class).setup().get();
		editDictionary e = openEditor(d);
		// The delete comes before the add, the case where a new word's ID could repeat one already
		// in use.
		row(e.getListView(), 0).findViewById(R.id.ItemTexts).performClick();
		TestHost.clickText("Delete");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		EditText box = e.findViewById(R.id.search_keyword5);
		box.setText("문어=octopus");
		enter(box);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		Set<String> ids = new HashSet<String>();
		// The assertion message is the ID itself, so a failure names the duplicate.
		for (Map<String, String> w : WordBook.getInstance().getWordList())
			assertTrue(w.get("ID"), ids.add(w.get("ID")));
	}

	@Test
	public void textWithoutEqualsGetsTheHintAndImportsAreResetOrAbandoned() throws Exception
	{
		dictionary_activity d = Robolectric.buildActivity(dictionary_activity.class).setup().get();
		editDictionary e = openEditor(d);
		ListView list = e.getListView();
		int all = list.getAdapter().getCount();

		EditText box = e.findViewById(R.id.search_keyword5);
		// Text without = shows the alert_newword_item hint instead of an add dialog, and clearing
		// the box leaves the count unchanged.
		box.setText("없는말");
		enter(box);
		assertEquals(e.getString(R.string.alert_newword_item), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		box.setText("");
		assertEquals(all, list.getAdapter().getCount());

		// Writes a two-entry word=meaning file into the user classify folder; pickItem(0) in the
		// import relies on it being the first file listed.
		try (FileWriter w = new FileWriter(new File(AppUtils.getUserClassifyDir(e, true), "sea words.txt")))
		{
			w.write("해파리=jellyfish\n불가사리=starfish\n");
		}
		Runnable importFile = () -> {
			e.findViewById(R.id.btnImportClassify).performClick();
			pickItem(0);
				TestHost.press(DialogInterface.BUTTON_POSITIVE);
		};
		// Each import adds the file's two words, and Reset to default takes them away again.
		importFile.run();
		assertEquals(all + 2, list.getAdapter().getCount());
		e.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Reset to default");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(all, list.getAdapter().getCount());

		importFile.run();
		e.findViewById(R.id.ivBack2Main).performClick();
		// The neutral button leaves without saving: the result is still RESULT_OK, but the count
		// is back to all and a reload lacks the imported word.
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertEquals(all, WordBook.getInstance().getWordList().size());
		assertNull(reload(d).findByKey("해파리"));
	}

	@Test
	public void wrongAnswerRecordsOfCheckedWordsAreClearedAndSavedOnClose()
	{
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WordBook book = WordBook.getInstance();
		book.init(host, null);
		// A -1 score recorded this way is a wrong answer, so exactly these two words are listed on
		// the history screen.
		book.applyScore(book.findByKey("물"), -1, false);
		book.applyScore(book.findByKey("불"), -1, false);

		ActivityController<edit_history_activity> c =
				Robolectric.buildActivity(edit_history_activity.class, new Intent(host, edit_history_activity.class)).setup();
		ListView list = c.get().findViewById(R.id.list6);
		assertEquals(2, list.getAdapter().getCount());
		String cleared = ((Map<String, String>) list.getAdapter().getItem(0)).get("Kr");
		String kept = ((Map<String, String>) list.getAdapter().getItem(1)).get("Kr");
		// Rows start unchecked; checking row 0 marks that word's record to be cleared.
		CheckBox box = row(list, 0).findViewById(R.id.ItemCheckBox);
		assertFalse(box.isChecked());
		box.performClick();
		// Pausing and stopping, without destroy, must be enough for the change to be saved.
		c.pause().stop();

		book = reload(host);
		// Ne holds the wrong-answer count: gone for the cleared word, still "1" for the other.
		assertFalse(book.findByKey(cleared).containsKey("Ne"));
		assertEquals("1", book.findByKey(kept).get("Ne"));
	}
}
