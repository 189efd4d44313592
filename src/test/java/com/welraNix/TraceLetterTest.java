/*
 * Drives one letter-tracing round trip under Robolectric. The letter grid opens the tracing page
 * for ㄱ through an intent extra, and touches draw a stroke on the GlyphView. The first control
 * opens a colour picker whose OK sets the paint and saves the colour in preferences. The second
 * control clears the strokes, and the third plays a sound. setUp installs its own MediaPlayer info
 * provider after TestHost.start(), replacing the one start() set, so each sound source played is
 * recorded.
 */
package com.welraNix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jaldaren.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TraceLetterTest
{
	private final List<Object> played = new ArrayList<>();

	@Before public void setUp()
	{
		TestHost.start();
		// Still reports 300 ms per sound, as TestHost.start() does, but also adds each source to
		// played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(300, 0); });
	}

	private static void touch(GlyphView v, int action, float x, float y)
	{
		// Down time and event time are both now; the event has one pointer at (x, y) and no meta
		// state.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test public void pickTraceRecolourClearAndHearALetter()
	{
		DrawSvgMainActivity grid = Robolectric.buildActivity(DrawSvgMainActivity.class).setup().get();
		TableLayout table = grid.findViewById(R.id.MyTableLayout);
		TextView first = (TextView) ((TableRow) table.getChildAt(0)).getChildAt(0);
		assertEquals("ㄱ", first.getText().toString());
		first.performClick();
		Intent intent = shadowOf(grid).getNextStartedActivity();
		// 0x3131 is the Unicode code point of ㄱ, which the grid passes as the Key extra.
		assertEquals(0x3131, intent.getIntExtra("Key", 0));

		WelraNixActivity page = Robolectric.buildActivity(WelraNixActivity.class, intent).setup().get();
		LinearLayout root = page.findViewById(R.id.MyLinearLayout);
		GlyphView glyph = (GlyphView) root.getChildAt(0);
		ViewGroup controls = (ViewGroup) root.getChildAt(1);
		touch(glyph, MotionEvent.ACTION_DOWN, 10, 10);
		touch(glyph, MotionEvent.ACTION_MOVE, 40, 60);
		touch(glyph, MotionEvent.ACTION_UP, 40, 60);
		// One down, one move and one up make exactly one stroke.
		assertEquals(1, glyph.strokes.size());

		controls.getChildAt(0).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((ColorPicker) picker.findViewById(R.id.picker)).setColor(0xff0000ff);
		picker.findViewById(R.id.btnOK).performClick();
		assertEquals(0xff0000ff, glyph.paint.getColor());
		assertEquals(0xff0000ff, AppUtils.getPrefs(page).getInt("SvgDrawColor", 0));

		controls.getChildAt(1).performClick();
		assertEquals(0, glyph.strokes.size());

		controls.getChildAt(2).performClick();
		// await() steps the main looper until a source is recorded, and then exactly one must have
		// been played.
		TestHost.await(() -> !played.isEmpty());
		assertEquals(1, played.size());
	}
}
