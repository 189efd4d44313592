/*
 * Exercises the translate activity from input field through translation services to output fields
 * and speech. setUp routes every MediaPlayer data source into played, so web speech can be counted
 * without audio. open() builds a fresh activity. translate() types, taps and waits until the
 * outputs are filled, or the third output frame is hidden, and no progress dialog is still
 * showing. It then advances the clock five seconds so the button lock has expired before the next
 * request. Tests cover output per app language, fallbacks when hosts fail, web and device speech,
 * the counted website offer, and blank input.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import com.dorrorio.to_web_activity;
import com.valrivel.AppUtils;
import com.valrivel.TestHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {
    private translate_activity activity;
    /**
     * Filled with each data source given to a MediaPlayer; the provider reports a 300 ms duration
     * and no preparation delay, so each playback can complete.
     */
    private final List<Object> played = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(300, 0); });
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private void open() {
        // A bare Intent gives the activity no extras; calling open() again replaces activity, and
        // the helpers below then follow the new one.
        activity = Robolectric.buildActivity(translate_activity.class, new Intent()).setup().get();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Types the text, taps the button and waits until the translation outputs are filled (or hidden) and no service is still asked (its progress dialog shown). */
    private void translate(String text, int button) {
        field(R.id.edinput).setText(text);
        // output1 is cleared so that the wait below can tell a fresh answer from the previous one.
        field(R.id.edoutput1).setText("");
        activity.findViewById(button).performClick();
        // Two ways to finish: output1 and output3 are filled and output3 is enabled, or the third
        // frame is hidden once output1 is filled. Either way every shown dialog must already be
        // closed.
        TestHost.await(() -> (field(R.id.edoutput1).length() > 0 && field(R.id.edoutput3).isEnabled()
                || activity.findViewById(R.id.frame_edoutput3).getVisibility() == View.GONE && field(R.id.edoutput1).length() > 0)
                && ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        // Five seconds is more than the lock measured in speaksEachOutput…, which ends between 4.0
        // and 5.1 seconds after the outputs fill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void translatesKoreanIntoTheAppLanguageAndBackWithFallbacks() {
        open();
        translate("사과", R.id.btnTrans2C);
        assertEquals("apple", field(R.id.edoutput1).getText().toString());
        assertEquals("apple", field(R.id.edoutput3).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_edoutput2).getVisibility());

        translate("water", R.id.btnTrans2K);
        assertEquals("물", field(R.id.edoutput1).getText().toString());
        assertEquals("물", field(R.id.edoutput3).getText().toString());

        // The first services fail (their keys are placeholders): the fallbacks answer.
        open();
        // With the first two hosts failing, the first request fills output1 from another service
        // and hides the third frame; a second request fills output3, and its hint names the
        // service that answered.
        StandInServer.setFailing("api.microsofttranslator.com", "fanyi-api.baidu.com");
        translate("사과", R.id.btnTrans2C);
        assertEquals("apple", field(R.id.edoutput1).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_edoutput3).getVisibility());
        translate("사과", R.id.btnTrans2C);
        assertEquals("apple", field(R.id.edoutput3).getText().toString());
        assertEquals("Babylon", field(R.id.edoutput3).getHint().toString());
    }

    @Test
    public void chineseOutputStaysHiddenWhenUnpaid() {
        // UseLanguage 1 makes Chinese the target, so 사과 comes back as 苹果; the preference is
        // written before open() so the activity reads it on creation.
        AppUtils.getPrefsEditor(RuntimeEnvironment.getApplication()).putInt("UseLanguage", 1).apply();
        open();
        translate("사과", R.id.btnTrans2C);
        assertEquals("苹果", field(R.id.edoutput1).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_edoutput2).getVisibility());
    }

    @Test
    public void speaksEachOutputErasesAndLocksTheButtons() {
        open();
        field(R.id.edinput).setText("사과");
        activity.findViewById(R.id.btnTrans2C).performClick();
        // The button is disabled inside the click itself, before any reply arrives.
        assertFalse(activity.findViewById(R.id.btnTrans2C).isEnabled());
        TestHost.await(() -> field(R.id.edoutput1).length() > 0 && field(R.id.edoutput3).isEnabled());
        // At 4000 ms the reverse button is still locked, and after another 1100 ms it is enabled,
        // so the lock ends between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertFalse(activity.findViewById(R.id.btnTrans2K).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(activity.findViewById(R.id.btnTrans2K).isEnabled());

        activity.findViewById(R.id.speech_edoutput1).performClick();
        // With web speech each speaker tap gives one MediaPlayer source, so played grows by one
        // per tap.
        TestHost.await(() -> played.size() == 1);
        activity.findViewById(R.id.speech_edoutput3).performClick();
        TestHost.await(() -> played.size() == 2);

        activity.findViewById(R.id.btnEraser).performClick();
        assertEquals("", field(R.id.edinput).getText().toString());

        // Device speech, as the settings' speech source chooses it.
        AppUtils.getPrefsEditor(activity).putBoolean("UseWebSpeak", false).apply();
        open();
        field(R.id.edoutput1).setText("apple");
        activity.findViewById(R.id.speech_edoutput1).performClick();
        // Before the engine reports a successful init, a speaker tap shows the error toast instead
        // of speaking.
        assertEquals(activity.getString(R.string.speakTTS_error), ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        // Korean is marked available and onInit(SUCCESS) is delivered by hand; the same tap then
        // reaches the engine.
        activity.onInit(TextToSpeech.SUCCESS);
        activity.findViewById(R.id.speech_edoutput1).performClick();
        assertEquals("apple", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void websitesAreOfferedOnTheCountedRequestsAndDecliningStillTranslates() {
        open();
        translate("사과", R.id.btnTrans2C);
        translate("사과", R.id.btnTrans2C);
        field(R.id.edinput).setText("사과");
        // The third request brings up the website offer instead of translating right away; the two
        // before it translated normally.
        activity.findViewById(R.id.btnTrans2C).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.translate_website), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
        // The search key is the input text, unencoded, after the auto source and the en target.
        assertEquals("https://translate.google.com/m/translate?#auto/en/사과", web.getStringExtra("searchkey"));

        // Requests 4 to 7 translate normally, so the tap below is the eighth request.
        for (int i = 4; i <= 7; i++)
            translate("물", R.id.btnTrans2C);
        // Clearing the recorded dialogs means getLatestAlertDialog can only return a dialog shown
        // by the next tap.
        ShadowAlertDialog.reset();
        field(R.id.edinput).setText("사과");
        field(R.id.edoutput1).setText("");
        activity.findViewById(R.id.btnTrans2C).performClick();
        offer = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the offer still runs the translation, so output1 fills with the usual answer.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.await(() -> field(R.id.edoutput1).length() > 0);
        assertEquals("apple", field(R.id.edoutput1).getText().toString());
    }

    @Test
    public void blankTextSendsNoRequest() {
        open();
        field(R.id.edinput).setText("  \n ");
        activity.findViewById(R.id.btnTrans2C).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Whitespace-only input is rejected before any request: the button stays enabled, no
        // dialog appears and output1 stays empty.
        assertTrue(activity.findViewById(R.id.btnTrans2C).isEnabled());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(0, field(R.id.edoutput1).length());
    }
}
