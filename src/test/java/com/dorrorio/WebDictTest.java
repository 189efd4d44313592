/*
 * Tests the web dictionary lookup screen and its list editor. lookUp starts to_web_activity with a
 * search key, and loadedUrl reads what its WebView last loaded, so a test can check which URL a
 * key produced. The editor tests open editWebDict_activity with the exact intent the lookup
 * screen's menu sends and edit the list through its dialogs. They save on leaving, read the saved
 * XML back through WebDictStorage, and hand the result back to the lookup screen. The storage
 * cache is cleared before each test so that no list loaded by an earlier test is reused.
 */
package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebDictTest
{
	@Before
	public void setUp()
	{
		TestHost.start();
		WebDictStorage.clearCache();
	}

	static to_web_activity lookUp(String key)
	{
		Intent intent = new Intent().putExtra("searchkey", key);
		return Robolectric.buildActivity(to_web_activity.class, intent).setup().get();
	}

	static String loadedUrl(Activity a)
	{
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void wordOpensTheChosenDictionaryOnItsUrl()
	{
		to_web_activity web = lookUp("사과");
		// The default first dictionary gets the key percent-encoded in its query.
		assertEquals("https://en.dict.naver.com/#/search?query=%EC%82%AC%EA%B3%BC", loadedUrl(web));

		web.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Daum");
		// Picking another dictionary from the menu reloads the same key on that dictionary's URL.
		assertEquals("https://dic.daum.net/search.do?q=%EC%82%AC%EA%B3%BC&dic=eng", loadedUrl(web));
		// the choice is kept for the next lookup
		assertTrue(loadedUrl(lookUp("물")).startsWith("https://dic.daum.net/search.do?q=%EB%AC%BC"));

		// A key that is already a URL is loaded as given, without encoding, and the key read_me
		// opens the bundled help page from the assets.
		assertEquals("https://fanyi.baidu.com/#auto/en/물", loadedUrl(lookUp("https://fanyi.baidu.com/#auto/en/물")));
		assertEquals("file:///android_asset/read_me.html", loadedUrl(lookUp("read_me")));
	}

	private static void drag(ListView list, int from, int to)
	{
		View grabber = list.getChildAt(from).findViewById(R.id.icon);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		// x is the centre of the grab icon, and y is each row's top plus half the icon height; for
		// example, a 40 px icon on a row whose top is 120 gives y 140.
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		float y1 = list.getChildAt(from).getTop() + grabber.getHeight() / 2f;
		float y2 = list.getChildAt(to).getTop() + grabber.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down on the source row, a single move to the target row and up there make the whole
		// drag.
		for (Object[] e : new Object[][] {{MotionEvent.ACTION_DOWN, y1}, {MotionEvent.ACTION_MOVE, y2}, {MotionEvent.ACTION_UP, y2}})
		{
			float y = (Float) e[1];
			// The event is built in screen coordinates, with the list's position added, and
			// setLocation then puts it back into list coordinates for dispatchTouchEvent on the
			// list.
			MotionEvent ev = MotionEvent.obtain(t, t, (Integer) e[0], x + at[0], y + at[1], 0);
			ev.setLocation(x, y);
			list.dispatchTouchEvent(ev);
		}
	}

	private static View row(ListView list, int position)
	{
		// Scrolls the position into view and lays it out; the child index is the position minus
		// the first visible one, so position 6 with 4 first visible is child 2.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static List<String> names(List<DictEntry> entries)
	{
		List<String> names = new ArrayList<String>();
		for (DictEntry e : entries) names.add(e.name);
		return names;
	}

	/** the intent the lookup screen's menu sends to open the list editor */
	private static Intent editorIntent(to_web_activity web)
	{
		web.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Web dictionaries");
		// The editor is started for a result, which the test later feeds back to the lookup
		// screen.
		return shadowOf(web).getNextStartedActivityForResult().intent;
	}

	private static void addEntry(editWebDict_activity edit, String name)
	{
		edit.findViewById(R.id.ivNewItem).performClick();
		List<EditText> f = TestHost.fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<EditText>());
		f.get(0).setText(name);
		// The third field is the URL pattern, and %s is where the encoded key goes, as the
		// expected URL after saving shows.
		f.get(2).setText("https://dict.example/?q=%s");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void listIsEditedSavedReadBackAndReset()
	{
		to_web_activity web = lookUp("사과");
		Intent started = editorIntent(web);
		editWebDict_activity edit = Robolectric.buildActivity(editWebDict_activity.class, started).setup().get();
		ListView list = edit.getListView();

		addEntry(edit, "Test dict");
		// Lets the list refresh after the add before any row is read.
		shadowOf(Looper.getMainLooper()).idle();
		// edit the first row's name
		row(list, 0).findViewById(R.id.ivItemMenu).performClick();
		TestHost.clickText("Properties");
		List<EditText> f = TestHost.fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<EditText>());
		f.get(0).setText("Naver dictionary");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// delete the second row (Daum)
		row(list, 1).findViewById(R.id.ivItemMenu).performClick();
		TestHost.clickText("Delete");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// reorder by hand: the last row (the new one) dragged to the top
		edit.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Sort");
		// The third sort choice (index 2) is the manual order, which is what allows rows to be
		// dragged.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolls back to the top so that child 0 is the first row when the drag starts.
		row(list, 0);
		drag(list, list.getChildCount() - 1, 0);
		edit.findViewById(R.id.btnOK).performClick();
		// leave: save
		edit.findViewById(R.id.ivBack2Main).performClick();
		// Agreeing to the prompt on leaving saves the list, and the editor then returns RESULT_OK.
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// The new entry is now at the top, followed by the renamed first entry; the deleted second
		// default is gone and the other defaults keep their order.
		List<String> expected = List.of("Test dict", "Naver dictionary", "KRDict", "Wiktionary", "Google Translate");
		File file = new File(AppUtils.getWebDictPath(web, false), "web_dictionary.xml");
		assertEquals(expected, names(new WebDictStorage().load(web, file)));
		// Handing the editor's result back makes the lookup screen reload, now on the new first
		// entry's URL.
		shadowOf(web).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("https://dict.example/?q=%EC%82%AC%EA%B3%BC", loadedUrl(web));

		// reset to the built-in list
		edit = Robolectric.buildActivity(editWebDict_activity.class, started).setup().get();
		edit.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Reset to default");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// Reset deletes the saved file and shows the five built-in entries again.
		assertFalse(file.exists());
		assertEquals(5, edit.getListView().getAdapter().getCount());
		edit.findViewById(R.id.ivBack2Main).performClick();
		// Leaving after a reset needs no save prompt and still reports RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// With no file present, loading falls back to the built-in list and its usual first entry.
		assertEquals("Naver", new WebDictStorage().load(web, file).get(0).name);
	}

	@Test
	public void manualSortFromASearchThatMatchesNothingListsEveryEntry()
	{
		to_web_activity web = lookUp("사과");
		// Set before the editor starts, so that its search field is in use.
		AppUtils.getPrefsEditor(web).putBoolean("search_web_dict_toolbar", true).apply();
		editWebDict_activity edit = Robolectric.buildActivity(editWebDict_activity.class, editorIntent(web)).setup().get();
		((EditText) edit.findViewById(R.id.search_keyword5)).setText("zzz");
		// "zzz" matches no entry, so the list is empty before sorting.
		assertEquals(0, edit.getListView().getAdapter().getCount());
		edit.findViewById(R.id.ivMenu).performClick();
		TestHost.clickText("Sort");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing manual sort drops the search filter and lists all five entries.
		assertEquals(5, edit.getListView().getAdapter().getCount());
	}

	@Test
	public void aListThatCannotBeWrittenIsNotReportedAsSaved()
	{
		to_web_activity web = lookUp("사과");
		editWebDict_activity edit = Robolectric.buildActivity(editWebDict_activity.class, editorIntent(web)).setup().get();
		// a name pasted with a form feed, which XML cannot hold
		addEntry(edit, "Page\fdict");
		edit.findViewById(R.id.ivBack2Main).performClick();
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		// The save fails, so the editor stays open and no file is written.
		assertFalse(edit.isFinishing());
		assertFalse(new File(AppUtils.getWebDictPath(web, false), "web_dictionary.xml").exists());
	}
}
