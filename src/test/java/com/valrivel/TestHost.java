package com.valrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.robolectric.util.ReflectionHelpers;

import app.wordbook.WordBook;

import standin.StandInServer;

/** The host's part for tests: the stand-in web server up, storage mounted, sounds that play. */
public final class TestHost
{
	/** Call in @Before: web server up and reachable, external storage mounted, MediaPlayer plays any sound for 300 ms, system language. */
	public static void start()
	{
		StandInServer.start();
		StandInServer.setFailing();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		AppUtils.appLocale = null; // a language chosen in an earlier test stays in this static
	}

	/** start() with an empty word book whose AsyncTasks (the score record's writes) run at once, so a reload reads them. */
	public static void startWithEmptyBook()
	{
		start();
		WordBook.getInstance().reset(null, false);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** start() as a new app process: no loaded dictionary, no level icon asked for yet. */
	public static void startFresh()
	{
		start();
		WordBook.getInstance().reset(null, false);
		ReflectionHelpers.setStaticField(AppUtils.class, "lastIconName", null);
	}

	/** start() with the dictionary loaded (AsyncTasks at once); returns the list that each sound played is added to. */
	public static List<Object> startWithDictionary()
	{
		List<Object> played = new ArrayList<>();
		start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(300, 0); });
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WordBook.getInstance().reset(activity, false);
		WordBook.getInstance().init(activity, null);
		return played;
	}

	/** Runs the main looper (50 ms steps of its clock) while background work goes on, until done holds; fails after 10 s. */
	public static void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Clicks the shown view (a popup menu item, a toolbar button) with this text, in the newest window first. */
	public static void clickText(String title)
	{
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			View item = find(roots.get(i), title);
			if (item != null) { item.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
		}
		throw new AssertionError("no item " + title);
	}

	public static View find(View v, String title)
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

	public static List<EditText> fields(View v, List<EditText> out)
	{
		if (v instanceof EditText) out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	public static void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
