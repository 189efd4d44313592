/*
 * Tests editing a user word book opened from the folder screen. setUp writes two book files,
 * animals and body, into the user classify directory with MyFolderTest.book and opens
 * myfolder_activity on that folder. edit() long-clicks a row, takes the editor's start-for-result
 * intent and builds editUserGroup_activity from it. Tests change the list by add, delete, edit,
 * check and drag, or by importing starred words and other books, and then either save or leave.
 * They compare the book file's text afterwards.
 */
package com.my_folder;

import static com.my_folder.MyFolderTest.book;
import static com.my_folder.MyFolderTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import app.wordbook.WordBook;

import com.google.common.io.Files;
import com.jaldaren.R;
import com.jaldaren.editUserGroup_activity;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditBookTest
{
	File dir;
	myfolder_activity folder;

	@Before
	public void setUp() throws Exception
	{
		TestHost.start();
		WordBook.getInstance().reset(null, false);
		// AsyncTasks run inline so the folder list and the editor load within setup(); tearDown
		// restores the default executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		dir = new File(AppUtils.getUserClassifyDir(host, true));
		book(dir, "animals", "개\n말\n곰=bear\n");
		book(dir, "body", "발\n손\n");
		folder = Robolectric.buildActivity(myfolder_activity.class, new Intent(host, myfolder_activity.class)
				.putExtra("folder", "user_classify").putExtra("wordfolder", true)).setup().get();
	}

	@After
	public void tearDown() { ShadowPausedAsyncTask.reset(); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	editUserGroup_activity edit(int position)
	{
		ListView list = folder.findViewById(R.id.list);
		// The long-click listener is called directly with a null view; the position also serves as
		// the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Intent started = shadowOf(folder).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(editUserGroup_activity.class, started).setup().get();
	}

	static View row(ListView list, int position)
	{
		// setSelection brings the row into view, and idling lets layout run, so subtracting the
		// first visible position gives its child index.
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void touch(View root, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; x and y are window coordinates, so the
		// event is dispatched from the decor view.
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		root.dispatchTouchEvent(ev);
		ev.recycle();
	}

	static void clickStar(String index)
	{
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		find(roots.get(roots.size() - 1), index).performClick();
		idle();
	}

	static View find(View v, String index)
	{
		// isShown skips hidden views that carry the same description; the search is depth-first
		// and returns the first match, calling find twice for the child that holds it.
		if (index.equals(v.getContentDescription()) && v.isShown()) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), index) != null) return find(((ViewGroup) v).getChildAt(i), index);
		return null;
	}

	static List<EditText> dialogFields() { return TestHost.fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()); }

	static String file(File f) throws Exception { return Files.asCharSource(f, StandardCharsets.UTF_8).read(); }

	@Test
	public void checkEditDeleteAddAndDragAreSavedToTheBook() throws Exception
	{
		editUserGroup_activity g = edit(0);
		ListView list = g.getListView();
		g.findViewById(R.id.btnDispMethod).performClick();
		TestHost.clickText("Checked words only");
		assertEquals("개 말 곰", words(list.getAdapter()));

		EditText box = g.findViewById(R.id.search_keyword5);
		box.setText("호랑이=tiger");
		// Enter in the search box with word=meaning text opens the add dialog, and its first field
		// holds only the word part.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("호랑이", dialogFields().get(0).getText().toString());
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("개 말 곰 호랑이", words(list.getAdapter()));
		row(list, 3).findViewById(R.id.ItemTexts).performClick();
		TestHost.clickText("Delete");
		assertEquals("개 말 곰", words(list.getAdapter()));

		row(list, 1).findViewById(R.id.ItemTexts).performClick();
		TestHost.clickText("Edit");
		dialogFields().get(1).setText("pony");
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		row(list, 0).findViewById(R.id.ItemTexts).performClick();
		TestHost.clickText("Check / uncheck");
		// Row 0, 개, becomes unchecked: its Pk is now "0".
		assertEquals("0", ((Map<String, String>) list.getAdapter().getItem(0)).get("Pk"));

		// drag the grabber of the last row onto the first
		View grab = row(list, 2).findViewById(R.id.icon), first = row(list, 0);
		int[] at = new int[2], to = new int[2];
		grab.getLocationInWindow(at);
		first.getLocationInWindow(to);
		View root = g.getWindow().getDecorView();
		// The press starts at the centre of row 2's grabber and moves to 2 px below the top of row
		// 0, so 곰 is dropped first.
		float x = at[0] + grab.getWidth() / 2f;
		touch(root, MotionEvent.ACTION_DOWN, x, at[1] + grab.getHeight() / 2f);
		touch(root, MotionEvent.ACTION_MOVE, x, to[1] + 2);
		touch(root, MotionEvent.ACTION_UP, x, to[1] + 2);
		assertEquals("곰 개 말", words(list.getAdapter()));

		g.findViewById(R.id.ivBack2Main).performClick();
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(g.isFinishing());
		// In the saved text 곰 comes first after the drag and 말 has its new meaning pony; 개,
		// unchecked, and 호랑이, deleted, are left out.
		assertEquals("곰\n말=pony\n", file(new File(dir, "animals")));
	}

	@Test
	public void importsByStarAndFromOtherBooksAreAbandonedOrSaved() throws Exception
	{
		// 물 is given star 2, so importing by star 2 adds it.
		WordBook.getInstance().findByKey("물").put("Mk", "2");
		editUserGroup_activity g = edit(0);
		ListView list = g.getListView();
		g.findViewById(R.id.btnImportStar).performClick();
		clickStar("2");
		g.findViewById(R.id.btnImportClassify).performClick();
		// Item 1 of the book chooser is body, which adds 발 and 손.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		g.findViewById(R.id.btnDispMethod).performClick();
		TestHost.clickText("Checked words only");
		assertEquals("개 말 곰 발 손 물", words(list.getAdapter()));

		g.findViewById(R.id.ivBack2Main).performClick();
		// The neutral button leaves the editor: the result is still RESULT_OK, but the animals
		// file is unchanged.
		TestHost.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
		assertEquals("개\n말\n곰=bear\n", file(new File(dir, "animals")));

		g = edit(1);
		g.findViewById(R.id.btnImportStar).performClick();
		clickStar("2");
		g.findViewById(R.id.ivBack2Main).performClick();
		// Confirming with the positive button saves, so body gains the imported 물 as a third line.
		TestHost.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("발\n손\n물\n", file(new File(dir, "body")));
	}
}
