package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.view.WindowManagerGlobal;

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
import org.robolectric.util.ReflectionHelpers;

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

	/** Clicks the shown popup menu item with this title. */
	static void clickItem(String title)
	{
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			View item = find(roots.get(i), title);
			if (item != null) { item.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
		}
		throw new AssertionError("no item " + title);
	}

	static View find(View v, String title)
	{
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && title.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((ViewGroup) v).getChildAt(i), title);
				if (found != null) return found;
			}
		return null;
	}

	static List<EditText> fields(View v, List<EditText> out)
	{
		if (v instanceof EditText) out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wordOpensTheChosenDictionaryOnItsUrl()
	{
		to_web_activity web = lookUp("사과");
		assertEquals("https://en.dict.naver.com/#/search?query=%EC%82%AC%EA%B3%BC", loadedUrl(web));

		web.findViewById(R.id.ivMenu).performClick();
		clickItem("Daum");
		assertEquals("https://dic.daum.net/search.do?q=%EC%82%AC%EA%B3%BC&dic=eng", loadedUrl(web));
		// the choice is kept for the next lookup
		assertTrue(loadedUrl(lookUp("물")).startsWith("https://dic.daum.net/search.do?q=%EB%AC%BC"));

		assertEquals("https://fanyi.baidu.com/#auto/en/물", loadedUrl(lookUp("https://fanyi.baidu.com/#auto/en/물")));
		assertEquals("file:///android_asset/read_me.html", loadedUrl(lookUp("read_me")));
	}

	private static void drag(ListView list, int from, int to)
	{
		View grabber = list.getChildAt(from).findViewById(R.id.icon);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		float y1 = list.getChildAt(from).getTop() + grabber.getHeight() / 2f;
		float y2 = list.getChildAt(to).getTop() + grabber.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (Object[] e : new Object[][] {{MotionEvent.ACTION_DOWN, y1}, {MotionEvent.ACTION_MOVE, y2}, {MotionEvent.ACTION_UP, y2}})
		{
			float y = (Float) e[1];
			MotionEvent ev = MotionEvent.obtain(t, t, (Integer) e[0], x + at[0], y + at[1], 0);
			ev.setLocation(x, y);
			list.dispatchTouchEvent(ev);
		}
	}

	private static View row(ListView list, int position)
	{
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

	@Test
	public void listIsEditedSavedReadBackAndReset()
	{
		to_web_activity web = lookUp("사과");
		web.findViewById(R.id.ivMenu).performClick();
		clickItem("Web dictionaries");
		Intent started = shadowOf(web).getNextStartedActivityForResult().intent;
		editWebDict_activity edit = Robolectric.buildActivity(editWebDict_activity.class, started).setup().get();
		ListView list = edit.getListView();

		// add
		edit.findViewById(R.id.ivNewItem).performClick();
		List<EditText> f = fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<EditText>());
		f.get(0).setText("Test dict");
		f.get(2).setText("https://dict.example/?q=%s");
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		// edit the first row's name
		row(list, 0).findViewById(R.id.ivItemMenu).performClick();
		clickItem("Properties");
		f = fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<EditText>());
		f.get(0).setText("Naver dictionary");
		press(DialogInterface.BUTTON_POSITIVE);
		// delete the second row (Daum)
		row(list, 1).findViewById(R.id.ivItemMenu).performClick();
		clickItem("Delete");
		press(DialogInterface.BUTTON_POSITIVE);
		// reorder by hand: the last row (the new one) dragged to the top
		edit.findViewById(R.id.ivMenu).performClick();
		clickItem("Sort");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		row(list, 0);
		drag(list, list.getChildCount() - 1, 0);
		edit.findViewById(R.id.btnOK).performClick();
		// leave: save
		edit.findViewById(R.id.ivBack2Main).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		List<String> expected = List.of("Test dict", "Naver dictionary", "KRDict", "Wiktionary", "Google Translate");
		File file = new File(AppUtils.getWebDictPath(web, false), "web_dictionary.xml");
		assertEquals(expected, names(new WebDictStorage().load(web, file)));
		shadowOf(web).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("https://dict.example/?q=%EC%82%AC%EA%B3%BC", loadedUrl(web));

		// reset to the built-in list
		edit = Robolectric.buildActivity(editWebDict_activity.class, started).setup().get();
		edit.findViewById(R.id.ivMenu).performClick();
		clickItem("Reset to default");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(5, edit.getListView().getAdapter().getCount());
		edit.findViewById(R.id.ivBack2Main).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Naver", new WebDictStorage().load(web, file).get(0).name);
	}
}
