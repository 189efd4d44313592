/*
 * Tests speech_dictionary, a player that steps through AppState's word list. setUp starts the host
 * through startWithDictionary, whose returned list records what web speech plays. It stars three
 * words, loads them into AppState in mark-only mode and keeps the list, so expected words follow
 * its order. Tests play web speech to the end and drive device TextToSpeech through each play
 * style by firing utterance callbacks by hand. They also check stepping, grading and starring, and
 * that settings survive the player being recreated. tearDown clears ttsReady so an engine marked
 * ready doesn't carry into the next test.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WordPlayerTest
{
	private List<Object> played;
	private List<Map<String, String>> list;

	@Before public void setUp()
	{
		played = TestHost.startWithDictionary();
		for (String kr : new String[] {"사과", "학교", "물"})
			WordBook.getInstance().findByKey(kr).put("Mk", "1");
		AppState.getInstance().loadWords();
		// In mark-only mode the list holds the starred words, which is why the player below counts
		// 3.
		AppState.getInstance().setListMode(AppState.ListMode.eMarkOnly);
		list = AppState.getInstance().getWordList();
	}

	@After public void tearDown()
	{
		ShadowPausedAsyncTask.reset();
		AppState.getInstance().ttsReady = false;
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void webSpeechSpeaksEachWordTwiceAndItsMeaningToTheEndThenStops()
	{
		speech_dictionary player = Robolectric.buildActivity(speech_dictionary.class).setup().get();
		assertEquals("1/3", text(player, R.id.tvNumWords));
		assertEquals(list.get(0).get("Kr"), text(player, R.id.ItemName));
		player.findViewById(R.id.ivPlay).performClick();
		// Three words, each spoken twice plus its meaning once, give 3 × 3 = 9 sources; five more
		// seconds add none, so playback stops at the last word, shown as 3/3.
		TestHost.await(() -> played.size() == 9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(9, played.size());
		assertEquals("3/3", text(player, R.id.tvNumWords));
	}

	@Test public void deviceSpeechMovesOnByItselfInEachPlayStyle()
	{
		// Device speech with tts_nRepeat 1; Korean and US English are made available so that both
		// the words and their meanings can be spoken.
		AppUtils.getPrefsEditor(RuntimeEnvironment.getApplication()).putBoolean("UseWebSpeak", false).putInt("tts_nRepeat", 1).apply();
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		speech_dictionary player = Robolectric.buildActivity(speech_dictionary.class).setup().get();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Init is reported through the listener the shadow stored, since nothing else calls it.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		int[] styles = {R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4};
		String[] spoken = new String[4];
		for (int s = 0; s < 4; s++)
		{
			((RadioGroup) player.findViewById(R.id.radioGroup)).check(styles[s]);
			// Each style restarts from the first word, so the four spoken sequences are
			// comparable.
			player.findViewById(R.id.ivBackward2start).performClick();
			int before = shadowOf(tts).getSpokenTextList().size();
			player.findViewById(R.id.ivPlay).performClick();
			for (int i = 0; i < 5; i++)
			{
				// Utterance ids "@0" to "@4" are reported done in turn; idling after each one lets
				// the player post its next utterance.
				shadowOf(tts).getUtteranceProgressListener().onDone("@" + i);
				idle();
			}
			StringBuilder words = new StringBuilder();
			// Only spoken texts equal to one of the three Kr keys become digits, so meanings drop
			// out and the string shows the word order.
			for (String t : shadowOf(tts).getSpokenTextList().subList(before, shadowOf(tts).getSpokenTextList().size()))
				for (int w = 0; w < 3; w++)
					if (t.equals(list.get(w).get("Kr"))) words.append(w);
			spoken[s] = words.toString();
			player.findViewById(R.id.ivStop).performClick();
			int stopped = shadowOf(tts).getSpokenTextList().size();
			// A late completion arriving after Stop must not start more speech, so the spoken
			// count stays the same.
			shadowOf(tts).getUtteranceProgressListener().onDone("@0");
			idle();
			assertEquals(stopped, shadowOf(tts).getSpokenTextList().size());
		}
		assertEquals(list.get(0).get("Kr"), shadowOf(tts).getSpokenTextList().get(0));
		assertEquals(AppState.getInstance().getMeaning(list.get(0)), shadowOf(tts).getSpokenTextList().get(1));
		// Style 1 speaks word 0 only, style 2 plays the list once, style 3 wraps around (012012
		// within five callbacks), and style 4 speaks the three words once each, in some order.
		assertEquals("0", spoken[0]);
		assertEquals("012", spoken[1]);
		assertEquals("012012", spoken[2]);
		assertEquals(3, spoken[3].length());
		assertEquals(3, spoken[3].chars().distinct().count());
	}

	private static void clickStar(String n)
	{
		// WindowManagerGlobal's mViews lists the attached window roots; the last one is the newest
		// window, the star picker.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		ArrayList<View> found = new ArrayList<>();
		// The search is by content description, so the digit text finds the matching star control.
		roots.get(roots.size() - 1).findViewsWithText(found, n, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		idle();
	}

	@Test public void stepsGradesMarksAndKeepsItsSettings()
	{
		ActivityController<speech_dictionary> c = Robolectric.buildActivity(speech_dictionary.class).setup();
		speech_dictionary player = c.get();
		player.findViewById(R.id.ivNext).performClick();
		assertEquals("2/3", text(player, R.id.tvNumWords));
		assertEquals(list.get(1).get("Kr"), text(player, R.id.ItemName));
		player.findViewById(R.id.ivPrevious).performClick();
		assertEquals("1/3", text(player, R.id.tvNumWords));

		Map<String, String> word = WordBook.getInstance().findByKey(list.get(0).get("Kr"));
		// Grading from a score of 0: heard gives 1, forget gives 0 and then -1, and familiar jumps
		// to 20 and sets Da to the infinity sign.
		player.findViewById(R.id.tvHeard).performClick();
		assertEquals("1", word.get("So"));
		player.findViewById(R.id.tvForget).performClick();
		assertEquals("0", word.get("So"));
		player.findViewById(R.id.ivStop).performClick();
		// Stop shows a summary of the word and its meaning cut to 8 characters by
		// AppUtils.truncateText.
		assertEquals(word.get("Kr") + " " + AppUtils.truncateText(AppState.getInstance().getMeaning(word), 8) + "\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		player.findViewById(R.id.tvForget).performClick();
		assertEquals("-1", word.get("So"));
		player.findViewById(R.id.tvFamiliar).performClick();
		assertEquals("20", word.get("So"));
		assertEquals("\u221e", word.get("Da"));

		player.findViewById(R.id.tvStar).performClick();
		clickStar("4");
		assertEquals("4", word.get("Mk"));
		// A long click on the star clears the mark back to 0.
		player.findViewById(R.id.tvStar).performLongClick();
		assertEquals("0", word.get("Mk"));

		// Repeat count, word delay, play style 3 and a jump to the end are changed before the
		// player is destroyed; the new player must show 3, 1.00, style 3 and 3/3.
		player.findViewById(R.id.btnForeachPlus).performClick();
		player.findViewById(R.id.btnWordDelayPlus).performClick();
		((RadioGroup) player.findViewById(R.id.radioGroup)).check(R.id.radioButton3);
		player.findViewById(R.id.ivForward2end).performClick();
		c.pause().stop().destroy();
		speech_dictionary again = Robolectric.buildActivity(speech_dictionary.class).setup().get();
		assertEquals("3", ((Button) again.findViewById(R.id.btnForeachValue)).getText().toString());
		assertEquals("1.00", ((Button) again.findViewById(R.id.btnWordDelayValue)).getText().toString());
		assertEquals(R.id.radioButton3, ((RadioGroup) again.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
		assertEquals("3/3", text(again, R.id.tvNumWords));
	}
}
