/*
 * Robolectric tests of the clipboard dictionary service. Starting it posts one notification and
 * adds two windows: a floating icon and a card overlay that stays hidden until a clip is shown.
 * The helpers find these windows by type among the views held by the shadow window manager.
 * copyAndTapIcon sets the clip before the service starts and taps the icon. It then binds the
 * GetClipboardActivity that this launches back to the same service instance and gives that
 * activity focus. The card's buttons are then driven by clicks, and media player sources are
 * recorded in played so that speech can be checked.
 */
package com.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.wordbook.WordBook;
import com.dorrorio.to_web_activity;
import com.jaldaren.R;
import com.jaldaren.word_notebook;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object> played = new ArrayList<>();
	private ServiceController<ClipboardService> controller;

	@Before public void setUp()
	{
		TestHost.start();
		// Records each source the media player is given, and reports a 300 ms duration with no
		// preparation delay so playback can go ahead without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(300, 0); });
	}

	/**
	 * One test swaps the AsyncTask executor, which is static state; resetting it keeps that change
	 * out of later tests.
	 */
	@After public void tearDown() { ShadowPausedAsyncTask.reset(); }

	/* As MainActivity starts it: the intent carries the cutout-safe area. */
	private ClipboardService start()
	{
		// Kept in a field so the stop test can check that this service instance stopped itself;
		// startCommand passes flags 0 and start id 1.
		controller = Robolectric.buildService(ClipboardService.class, new Intent(app, ClipboardService.class).putExtra("cutout_safe_area", new Rect()));
		return controller.create().startCommand(0, 1).get();
	}

	private static List<View> windows()
	{
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/**
	 * The icon window is the first non-overlay view group whose first child is an ImageView;
	 * returns null if no such window is attached.
	 */
	private static ViewGroup iconWindow()
	{
		for (View v : windows())
			if (!(v instanceof OverlayView) && v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof ImageView) return (ViewGroup) v;
		return null;
	}

	private static OverlayView card()
	{
		// Returns the first OverlayView, the card, or null when none is attached.
		for (View v : windows()) if (v instanceof OverlayView) return (OverlayView) v;
		return null;
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/* Text copied (before the start, as the background clip listener gets no calls from Android 10), then a tap
	 * on the floating icon; the system starts GetClipboardActivity and binds it to the service. */
	private ClipboardService copyAndTapIcon(String text)
	{
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
		ClipboardService service = start();
		// The card is attached on start but stays hidden until a clip has been read.
		assertEquals(View.GONE, card().getVisibility());
		iconWindow().getChildAt(0).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GetClipboardActivity.class.getName(), intent.getComponent().getClassName());
		// Registers the service's own binder for its component, so the activity's bindService call
		// reaches this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClipboardService.class), service.onBind(intent));
		ActivityController<GetClipboardActivity> ac = Robolectric.buildActivity(GetClipboardActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		// The activity is expected to read the clip once it has window focus and then finish, so
		// focus is given only after the looper has run its pending work.
		ac.windowFocusChanged(true);
		assertTrue(ac.get().isFinishing());
		return service;
	}

	private void click(int id)
	{
		card().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test public void startShowsNotificationAndFloatingIcon()
	{
		start();
		assertEquals(1, notifications().size());
		assertEquals(app.getString(R.string.close_copy_dict_service), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(iconWindow());
		assertEquals(View.GONE, card().getVisibility());
	}

	@Test public void copiedWordShowsMeaningAndCardButtonsAct() throws Exception
	{
		// Runs AsyncTasks inline on the calling thread, so dictionary lookups finish before the
		// following asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Resets and reinits the shared WordBook so that the lookup for "사과" finds its "apple"
		// meaning.
		WordBook.getInstance().reset(null, false);
		WordBook.getInstance().init(app, null);
		// An empty user book named "fruit"; it is the only book, so it is item 0 of the classify
		// dialog below.
		File book = new File(AppUtils.getUserClassifyDir(app, true), "fruit");
		book.createNewFile();
		// The spaces around the word are trimmed away: the card shows "사과".
		ClipboardService service = copyAndTapIcon(" 사과 ");

		assertEquals(View.VISIBLE, card().getVisibility());
		assertEquals("사과", ((TextView) card().findViewById(R.id.tvWord)).getText().toString());
		assertTrue(((TextView) card().findViewById(R.id.tvInfo)).getText().toString().contains("apple"));

		click(R.id.ivSpeak);
		// Polls until the speak button has handed a source to the media player.
		TestHost.await(() -> !played.isEmpty());

		click(R.id.ivDictionary);
		assertEquals(View.GONE, card().getVisibility());
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
		assertEquals("사과", web.getStringExtra("searchkey"));

		// The dictionary click hid the card, so the clip is shown again before each following
		// button.
		service.showClip("사과");
		click(R.id.ivNote);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After the dialog's negative button, the note screen is started with the word in
		// "a_name".
		ShadowLooper.idleMainLooper();
		Intent note = shadowOf(app).getNextStartedActivity();
		assertEquals(word_notebook.class.getName(), note.getComponent().getClassName());
		assertEquals("사과", note.getStringExtra("a_name"));

		service.showClip("사과");
		click(R.id.ivAddClassify);
		// Picking item 0 appends the word to the "fruit" file, which is read back as UTF-8.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(new String(Files.readAllBytes(book.toPath()), "UTF-8").contains("사과"));

		service.showClip("사과");
		click(R.id.ivClose);
		assertEquals(View.GONE, card().getVisibility());
	}

	@Test public void wordMissingFromDictionaryShowsWebLookupAnswer()
	{
		copyAndTapIcon("가나다라");
		TextView info = (TextView) card().findViewById(R.id.tvInfo);
		// The web answer arrives asynchronously; tvInfo becomes visible only when it is set.
		TestHost.await(() -> info.getVisibility() == View.VISIBLE);
		// Expects a first bracketed source line, then a bracketed language pair starting with
		// "ko>" and the word; the star stays hidden because the word is not in the dictionary.
		assertTrue(info.getText().toString(), info.getText().toString().matches("\\[Google\\]\n\\[ko>\\w+\\] 가나다라"));
		assertEquals(View.GONE, card().findViewById(R.id.ivStar).getVisibility());
	}

	@Test public void notificationStopActionStopsServiceAndRemovesNotification()
	{
		start();
		// The notification's content intent starts ClipboardStopActivity, which is expected to
		// remove the notification, stop the service and toast the stop message.
		Intent stop = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(ClipboardStopActivity.class, stop).setup();
		assertTrue(notifications().isEmpty());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(app.getString(R.string.stop_dict_service), ShadowToast.getTextOfLatestToast());
	}
}
