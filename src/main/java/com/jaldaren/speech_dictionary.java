/*
 * Plays the shared word list aloud, one word at a time. Speech goes either through the platform
 * TextToSpeech engine or through SpeakTask web speech, and the screen also takes grading, star and
 * note actions for each word. Playback is a self-continuing chain: speakWord or speakWordWeb
 * starts the current word. A completion callback then calls playNext: the trailing "@" utterance
 * on the TTS path, or onSpeakFinished on the web path. playNext uses advanceWord to pick the next
 * position and moves wordSeekBar, whose listener updates position and redraws the word. The idle
 * flag gates every step of the chain, and stopPlayback/stopSpeaking break it; optional counter or
 * timer limits end a group with a dialog listing the words marked forgotten. Settings are read in
 * onCreate and written in onStop, except the display mode, which is written as soon as it is
 * picked.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionPopupMenu;
import app.picker.WordActions;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements three callbacks: onInit for the TextToSpeech engine, onUtteranceCompleted for
 * utterance ids, and SpeakTask.Callback's onSpeakFinished, which drives the web speech chain.
 */
public class speech_dictionary extends Activity implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener, SpeakTask.Callback {
    /**
     * Counter splits the list into groups of counterLimit words starting at counterStart; Timer
     * counts down timeLimitSec seconds through countDownTimer.
     */
    private enum CountdownType {Timer, Counter}

    private TextToSpeech tts = null;
    private AdView adView = null;

    /**
     * Set from AppUtils.getLanguageIndex in onCreate and picks how the meaning is voiced. Values 1
     * and 2 use Locale.CHINA with 4 characters. Value 3 uses Locale.JAPAN for non-ASCII text.
     * Other values use Locale.US with 10 characters.
     */
    private int chineseMode = 4;
    /**
     * Latch cleared when a meaning locale cannot be set; nothing in this class sets it back, so
     * meaning speech stays off for the rest of the activity.
     */
    private boolean chineseEnabled = true;
    /**
     * Cleared once tts refuses Locale.US, after which ASCII-only words are no longer switched to
     * the US voice.
     */
    private boolean langSupported = true;
    /**
     * The web path is used only when online is also true; otherwise speech falls back to tts.
     */
    private boolean useWebSpeak = true;
    /**
     * When true, applySettingsLayout shows ScrollFrame and hides PlayerFrame; swipe gestures are
     * handled only while it is false.
     */
    private boolean settingsHidden = false;
    private int dispMethod = 2; // 0=English 1=Chinese 2=Both 3=None
    /**
     * Text sizes for ItemName (nFontSize) and ItemInfo (iFontSize); their seek bars map progress
     * 0..81 to sizes 3..84.
     */
    private int nFontSize = 40;
    private int iFontSize = 70;
    /**
     * Taken from AppState in onCreate, which finishes the activity when it is null or empty, so
     * later methods assume at least one entry.
     */
    private List<Map<String, String>> wordList = null;

    private AudioManager audioManager;
    /**
     * One flag per position, set the first time refreshWord shows that position; playedCount
     * counts the flags turned on.
     */
    private List<Boolean> playedFlags = null;
    private int playedCount = 0;
    /**
     * False while a playback chain runs; every completion callback checks it, so setting it true
     * ends the chain at its next step.
     */
    private boolean idle = true;    // idle state

    /**
     * Current index in play order, kept in step with wordSeekBar by its listener; with playStyle 3
     * it is mapped through shuffledOrder by getWordAt.
     */
    private int position = 0;
    /**
     * Anchor for counter groups: group boundaries fall where (index - counterStart) modulo the
     * list size is a multiple of counterLimit.
     */
    private int counterStart = 0;
    /**
     * 0 speaks one word and stops, 1 runs to the end of the list and stops, 2 wraps to the start,
     * 3 plays in shuffled order and stops at the end.
     */
    private int playStyle = 1;
    /**
     * Pause after each repeat in milliseconds; the +/- buttons keep it between 250 and 4750, and
     * the picker allows 250 to 5000.
     */
    private int delayMs = 750;
    /**
     * How many times each word is spoken, 1 to 30.
     */
    private int repeatCount = 2;
    private boolean countdownEnabled = false;
    private CountdownType countdownType = CountdownType.Counter;
    /**
     * Time limit in seconds; the remaining time itself lives in AppState so a new timer resumes
     * where the last one stopped.
     */
    private int timeLimitSec = 180;
    private int counterLimit = 50;
    /**
     * Static, so it is shared by every instance of this activity and outlives a single instance
     * until cancelTimer or onFinish nulls it.
     */
    private static CountDownTimer countDownTimer;

    private SeekBar wordSeekBar = null;
    private TextView numWordsText = null;

    /**
     * Progress 0..100; onInit and the seek bar listeners divide by 50, so 50 gives 1.0, 100 gives
     * 2.0, and values under 5 are raised to 0.1.
     */
    private int speechSpeed = 50;
    private SeekBar speedSeekBar = null;
    private int pitch = 50;
    private SeekBar pitchSeekBar = null;
    private SeekBar volumeSeekBar = null;
    /**
     * Sampled once in onCreate; it decides web versus tts speech and the icon on the content
     * button.
     */
    private boolean online = false;

    private boolean keepScreenOn = true;
    private boolean skipKnows = false;
    /**
     * Records whether keepScreenOnFlag added FLAG_KEEP_SCREEN_ON, so stopSpeaking clears it only
     * when this class set it.
     */
    private boolean screenFlagSet = false;

    private boolean chineseSound = false;
    /**
     * Permutation of 0..size-1, built lazily by getWordAt the first time playStyle 3 needs it.
     */
    private ArrayList<Integer> shuffledOrder = null;
    // Note book
    private WordActions noteBookHelper = null;
    /**
     * Display options for updateScore and refreshWord, read from preferences in onCreate.
     */
    private boolean showNumber = true;
    private boolean showLastDay = true;
    private boolean showStar = true;

    private AlertDialog alertDialog = null;
    /**
     * Index 0 is ItemName text colour, 1 ItemInfo text colour, 2 NameFrame background, 3 InfoFrame
     * background; the frames are recoloured only when 2 or 3 differ from these defaults.
     */
    private int[] rowColors = new int[]{
            0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF,
            0xE0F7F7E3};

    /**
     * Steps of the web chain in order; eEnd is only used as the modulus when onSpeakFinished
     * advances the step, so the step cycles eEnglish, eChina, eDelay.
     */
    private enum SpeakStep {eEnglish, eChina, eDelay, eEnd}

    /**
     * Current web chain step; repeatIndex counts how many times the English step has run for this
     * word.
     */
    private SpeakStep speakStep;
    private int repeatIndex = 0;
    /**
     * Compared in onUtteranceCompleted so a marker from an earlier word does not advance playback.
     */
    private int lastUtteranceIndex = -1;    // Index of the last queued utterance
    private ActionPopupMenu popupMenu = null;

    /**
     * Created fresh in speakWord; speakWordAt reuses it and only rewrites the utterance id, so
     * speakWord must run before the chain reaches speakWordAt.
     */
    private HashMap<String, String> utteranceParams = null;
    private boolean pendingNext = false;    // Next word goes through the web speaker
    private final Handler speakHandler = new Handler();    // Runs the delayed web-chain steps

    /**
     * Coordinates of the last ACTION_DOWN, compared on ACTION_UP to detect a swipe.
     */
    private float touchDownX;
    private float touchDownY;

    // Test words
    ArrayList<HashMap<String, String>> forgottenList = null;

    /**
     * Turns swipes of more than 100 px into button clicks while the player frame is shown:
     * left-to-right presses next, right-to-left presses previous, and a downward swipe presses
     * play.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: // Down
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:   // Up
                if (!settingsHidden) {
                    float x = event.getX();
                    float y = event.getY();
                    float deltaX = Math.abs(x - touchDownX);
                    float deltaY = Math.abs(y - touchDownY);
                    boolean handled = false;
                    // The horizontal distance is tested first, so a diagonal swipe of 150 px
                    // across and 150 px down counts as next or previous, not play.
                    if (deltaX > 100) {
                        if (touchDownX < x) {
                            ImageView ivNext = (ImageView) findViewById(R.id.ivNext);
                            if (null != ivNext) {
                                // callOnClick runs the listener directly on API 15 and later;
                                // older versions fall back to performClick.
                                if (Build.VERSION.SDK_INT >= 15) {
                                    handled = ivNext.callOnClick();
                                } else {
                                    handled = ivNext.performClick();
                                }
                            }
                        } else if (touchDownX > x) {
                            ImageView ivPrevious = (ImageView) findViewById(R.id.ivPrevious);
                            if (null != ivPrevious) {
                                if (Build.VERSION.SDK_INT >= 15) {
                                    handled = ivPrevious.callOnClick();
                                } else {
                                    handled = ivPrevious.performClick();
                                }
                            }
                        }
                    } else if (deltaY > 100) {
                        // Only a downward swipe (finger ends lower than it started) triggers play;
                        // an upward swipe falls through to the default handling.
                        if (touchDownY < y) {
                            ImageView ivPlay = (ImageView) findViewById(R.id.ivPlay);
                            if (null != ivPlay) {
                                if (Build.VERSION.SDK_INT >= 15) {
                                    handled = ivPlay.callOnClick();
                                } else {
                                    handled = ivPlay.performClick();
                                }
                            }
                        }
                    }

                    // Returning true consumes the event only when a button listener actually ran;
                    // otherwise the superclass handles it.
                    if (handled) return true;
                }
                break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows the remaining time as mm:ss followed by the played/forgotten status; 125000 ms gives
     * 125 s, shown as 02:05.
     */
    private void updateTimeUpText(long millisUntilFinished) {
        try {
            int seconds = (int) (millisUntilFinished / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            // The status suffix carries font tags, so the whole string goes through toHtml before
            // display.
            String text = getString(R.string.timelimit_time) + String.format(Locale.getDefault(), " %02d:%02d", minutes, seconds) + buildStatusSuffix();
            TextView timeUpItem = (TextView) findViewById(R.id.ItemTimeUp);
            if (timeUpItem != null) {
                timeUpItem.setText(toHtml(text));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only records the flag; the timer itself starts in speakWord/speakWordWeb and the counter
     * check runs in advanceWord.
     */
    private void onTimeLimitToggled(CompoundButton buttonView, boolean isChecked) {
        countdownEnabled = isChecked;
    }

    /**
     * Called from onStop to write every playback setting through AppUtils' preference editor.
     */
    protected void saveSettings() {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(speech_dictionary.this);
        // Save settings
        editor.putInt("tts_nStyle", playStyle);
        editor.putInt("tts_nDelay", delayMs);
        editor.putInt("tts_nRepeat", repeatCount);
        editor.putBoolean("sph_bEnableCountdown", countdownEnabled);
        editor.putInt("sph_eCountdownType", countdownType.ordinal());
        editor.putInt("tts_nTimeLimit", timeLimitSec);
        editor.putInt("tts_nCounterLimit", counterLimit);

        editor.putInt("tts_nSpeed", speechSpeed);
        editor.putInt("tts_nPitch", pitch);

        // The position is stored under a key derived from the list size modulo 8; a 203-word list
        // uses "tts_nPlayCount3", and onCreate resets a stored value that is out of range for the
        // list.
        editor.putInt("tts_nPlayCount" + (wordList.size() % 8), position);
        editor.putInt("speechNfont_size", nFontSize);
        editor.putInt("speechIfont_size", iFontSize);
        // Keep screen on while playing
        editor.putBoolean("speak_keep_screenon", keepScreenOn);
        editor.putBoolean("speak_skip_knows", skipKnows);
        // Chinese sound
        editor.putBoolean("web_chinese_snd", chineseSound);
        // Speak by web
        editor.putBoolean("UseWebSpeak", useWebSpeak);
        // apply writes asynchronously, which keeps onStop from blocking.
        editor.apply();
    }

    // Event handler
    private void onFamiliarClicked(View view) {
        // Grade 20
        if (position >= wordList.size()) {
            return;
        }
        // Raises the "So" value to at least 20, the threshold at which advanceWord skips a word
        // when skipKnows is on. It passes "∞" instead of today's date and takes the word off the
        // forgotten list. Scores already at or above 20 are kept.
        HashMap<String, String> map = getWordAt(position);
        if (null != map) {
            int score = 0;
            if (map.containsKey("So")) {
                try {
                    // A missing or non-numeric "So" leaves score at 0.
                    score = Integer.valueOf(map.get("So"));
                } catch (Exception ex) {
                }
            }

            if (score < 20) {
                score = 20;
            }
            WordBook.getInstance().setScore(map, score, "∞");
            updateScore(map);
            removeForgotten(map);
            updateCounterText();
        }
    }

    /**
     * Speaks the current word once, outside the playback chain. The web task gets a null callback,
     * so onSpeakFinished does not fire, and the tts call uses no utterance id, so no "@" marker
     * advances anything.
     */
    private void speakSelectedWord(View view) {
        if (position >= wordList.size()) {
            return;
        }
        HashMap<String, String> map = getWordAt(position);
        if (null != map) {
            String strWord = map.get("Kr");
            if (null != strWord && strWord.length() > 0) {
                // Commas, dots, tildes, hyphens and ellipses become spaces before speaking.
                strWord = strWord.replaceAll("[,.~\\-…]", " ");
                if (online && useWebSpeak) {
                    SpeakTask speakTask = new SpeakTask(this, 4, strWord, true, null);
                    speakTask.execute();
                } else if (AppState.getInstance().ttsReady && (null != tts)) {
                    tts.speak(strWord, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Handles the menu ids added in showPopupMenu: 0 opens SettingActivity and 2 toggles the
     * settings panel; any other id returns false.
     */
    private boolean onPopupAction(int id) {
        switch (id) {
            case 0:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                return true;

            case 1:
                break;

            case 2:
                settingsHidden = !settingsHidden;
                applySettingsLayout();
                return true;

            default:
                break;
        }
        return false;
    }

    private void onPopupItemClicked(ActionPopupMenu menu, int id) {
        onPopupAction(id);
    }

    /**
     * Grades the current word as forgotten. A positive score drops to 0 and a score at or below 0
     * goes one lower, so 3 becomes 0 and 0 becomes -1. The word is stamped with today's date and
     * added to forgottenList.
     */
    private void onForgetClicked(View view) {
        // Grade 0
        if (position >= wordList.size()) {
            return;
        }
        HashMap<String, String> word = getWordAt(position);
        if (null != word) {
            int score = 0;
            if (word.containsKey("So")) {
                try {
                    score = Integer.valueOf(word.get("So"));
                } catch (Exception ex) {
                }
            }

            if (score > 0) {
                score = 0;
            } else {
                score -= 1;
            }
            WordBook.getInstance().setScore(word, score, WordBook.getInstance().formatToday());
            updateScore(word);
            addForgotten(word);
            updateCounterText();
        }
    }

    /**
     * Adds one to the word's score and stamps today's date; a word with no "So" goes from 0 to 1.
     * The word is also taken off forgottenList.
     */
    private void onHeardClicked(View view) {
        // Grade 1
        if (position >= wordList.size()) {
            return;
        }
        HashMap<String, String> word = getWordAt(position);
        if (null != word) {
            int score = 0;
            if (word.containsKey("So")) {
                try {
                    score = Integer.valueOf(word.get("So"));
                } catch (Exception ex) {
                }
            }
            score++;
            WordBook.getInstance().setScore(word, score, WordBook.getInstance().formatToday());
            updateScore(word);
            removeForgotten(word);
            updateCounterText();
        }
    }

    /**
     * Long-press handler: a "Mk" whose first character is not '0' becomes "0", and a missing or
     * "0" mark becomes "3". Playback stops first, and returning true consumes the long click so
     * the star picker from onStarClicked does not open too.
     */
    private boolean toggleStar(View view) {
        HashMap<String, String> word = getWordAt(position);
        if (word != null) {
            stopPlayback();
            String mk = "0";
            if (word.containsKey("Mk") &&
                    ('0' != word.get("Mk").charAt(0))) {
                mk = "0";
            } else {
                mk = "3";
            }
            word.put("Mk", mk);
            WordBook.getInstance().setMarksDirty(true);
            int nStar = 0;
            if (word.containsKey("Mk")) {
                nStar = word.get("Mk").charAt(0) - '0';
            }
            // The mark is read back from the map so the swatch shows the stored value.
            AppUtils.setStarSwatch((ImageView) view, nStar, true);
        }
        return true;
    }

    /**
     * Stops playback before WordActions opens the note chooser for the current word.
     */
    private void showNoteBook(View view) {
        HashMap<String, String> w = getWordAt(position);
        if (w != null) {
            stopPlayback();
            if (noteBookHelper != null) {
                noteBookHelper.openNoteChooser(w);
            }
        }
    }

    /**
     * Switching to counter mode restarts grouping at the current word, so the counter shows
     * 1/counterLimit here, and the button label switches to the word count.
     */
    private void onCounterModeClicked(View view) {
        findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
        countdownType = CountdownType.Counter;
        counterStart = position;
        stopPlayback();
        if (!AppState.getInstance().ttsReady) {
            Toast.makeText(this,
                    R.string.speakTTS_error, Toast.LENGTH_SHORT)
                    .show();
        }
        Button btnWordTimeLimitValue = (Button) findViewById(R.id.btnWordTimeLimitValue);
        if (null != btnWordTimeLimitValue) {
            btnWordTimeLimitValue.setText("" + counterLimit);
        }
        updateCounterText();
    }

    /**
     * Switching to timer mode resets the remaining time to the full limit and shows it as mm:ss.
     */
    private void onTimerModeClicked(View view) {
        findViewById(R.id.tts_group).setVisibility(View.GONE);
        countdownType = CountdownType.Timer;
        // timeLimitSec * 1000 is int arithmetic, and the limit stays below 6000 s, so the product
        // stays well inside int range.
        AppState.getInstance().setRemainingTime(timeLimitSec * 1000);
        stopPlayback();
        Button btnWordTimeLimitValue = (Button) findViewById(R.id.btnWordTimeLimitValue);
        if (null != btnWordTimeLimitValue) {
            btnWordTimeLimitValue.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
        }
        updateCounterText();
    }

    /**
     * A menu that is still open is kept instead of stacking a second one.
     */
    private boolean showPopupMenu(View view) {
        if (null != popupMenu && popupMenu.isShowing()) {
            return true;
        }
        popupMenu = new ActionPopupMenu(this, 1);
        popupMenu.setOnItemClickListener((menu, id) -> onPopupItemClicked(menu, id));
        popupMenu.addItem(1, 2, 0, getString(R.string.hidesetting));
        popupMenu.addItem(1, 0, 0, getString(R.string.setting));
        popupMenu.showAt(view);
        popupMenu.setAnimationStyle(4);
        return true;
    }

    /**
     * Builds the HTML tail of the status line: the played count when above 0 and the forgotten
     * count in coloured bold when the list is non-empty; both empty gives "".
     */
    private String buildStatusSuffix() {
        String playedStatus = "";
        if (playedCount > 0) {
            playedStatus = " " + getString(R.string.name_read) + ":" + playedCount;
        }
        String forgottenStatus = "";
        if (forgottenList != null && forgottenList.size() > 0) {
            forgottenStatus = " <font color=\"#7E69E9\"><b>" + getString(R.string.name_forget) + "</b></font>:" + forgottenList.size();
        }
        return playedStatus + forgottenStatus;
    }

    /**
     * Rebuilt from scratch, so calling it again gives a new order over the whole list.
     */
    private void shuffleOrder() {
        shuffledOrder = new ArrayList<Integer>(wordList.size());
        for (int i = 0; i < wordList.size(); ++i) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder);
    }

    /**
     * Entry point for every completion callback; forceOnline says whether the next word should go
     * through speakEntry (web) or speakWordAt (tts).
     */
    private void playNext(boolean forceOnline) {
        // Ends the chain when playback was stopped or the style plays one word only.
        if (idle || (0 == playStyle)) {
            stopPlayback();
            return;
        }
        pendingNext = forceOnline;
        // Completion callbacks may arrive off the main thread, and advanceWord touches views, so
        // it is posted to the UI thread.
        runOnUiThread(() -> advanceWord());
    }

    // Moves to the next word to play, honouring group limits and skipped familiar words
    private void advanceWord() {
        // Starts one past the current position. The loop ends either by speaking a word or by
        // stopping; it only repeats when a familiar word is skipped.
        int nextPos = position + 1;
        while (true) {
            // Running off the end wraps to 0 only in loop style 2; styles 1 and 3 stop here.
            if (nextPos == wordList.size()) {
                if (2 == playStyle) {
                    nextPos = 0;
                } else {
                    stopPlayback();
                    return;
                }
            }
            // A group boundary is crossed when the next index, counted from counterStart with
            // wraparound, is a multiple of counterLimit.
            if (countdownType == CountdownType.Counter) {
                int rel = nextPos - counterStart;
                if (rel < 0) {
                    rel += wordList.size();
                }
                // With counterStart 0 and counterLimit 5, moving from 4 to 5 gives rel 5, so the
                // group ends here.
                if ((rel % counterLimit) == 0) {
                    // With the countdown on, a finished group stops playback and shows the
                    // forgotten-words dialog instead of going on.
                    if (countdownEnabled) {
                        stopPlayback();
                        showUnansweredDialog(false);
                        return;
                    }
                    // In loop style the boundary jumps back counterLimit words, so the same group
                    // repeats; with the example above, next becomes 0 instead of 5. Lists no
                    // longer than counterLimit just run on.
                    if ((2 == playStyle) && (counterLimit < wordList.size())) {
                        nextPos -= counterLimit;
                        if (nextPos < 0) {
                            nextPos += wordList.size();
                        }
                    }
                }
            }
            boolean shouldSkip = false;
            if (skipKnows) {
                // While skipping familiar words with a counter countdown, a jump that lands in a
                // later group ends the group just as a normal boundary would; shuffled style 3 is
                // exempt.
                if (countdownEnabled && (countdownType == CountdownType.Counter) && (3 != playStyle)) {
                    int currentRel = position - counterStart;
                    if (currentRel < 0) {
                        currentRel += wordList.size();
                    }
                    int nextRel = nextPos - counterStart;
                    if (nextRel < 0) {
                        nextRel += wordList.size();
                    }
                    // Integer division picks the group number: with counterLimit 5, relative
                    // indices 3 and 7 are groups 0 and 1, so the jump from 3 to 7 stops here.
                    if ((currentRel / counterLimit) != (nextRel / counterLimit)) {
                        stopPlayback();
                        showUnansweredDialog(false);
                        return;
                    }
                }

                HashMap<String, String> w = getWordAt(nextPos);
                if (w != null) {
                    int gd = 0;
                    if (w.containsKey("So")) {
                        try {
                            gd = Integer.valueOf(w.get("So"));
                        } catch (Exception ignore) {
                            gd = 0;
                        }
                    }
                    // Words whose "So" is 20 or more count as familiar; a missing or non-numeric
                    // value counts as 0.
                    shouldSkip = gd >= 20;
                }

                // Reaching the current position again means every word on the way was familiar;
                // the toast shows only when there is no forgotten-words dialog to show.
                if (shouldSkip && (nextPos == position)) {
                    stopPlayback();
                    if (!showUnansweredDialog(false)) {
                        Toast.makeText(this, R.string.play_skip_familiar, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

            // The next index is tried without repeating the wrap and boundary checks above only
            // after they run again at the top of the loop.
            if (shouldSkip) {
                nextPos++;
                continue;
            }

            if (countdownType == CountdownType.Counter) {
                updateCounterText();
            }
            // setProgress calls the seek bar listener when the value changes, which sets position
            // and redraws the word before speaking starts.
            wordSeekBar.setProgress(nextPos);
            // A web chain continues through speakEntry, which reads position and the speakStep
            // reset to eEnglish in onSpeakFinished.
            if (online && pendingNext) {
                speakEntry();
            } else {
                speakWordAt(nextPos);
            }
            return;
        }
    }

    /**
     * idle is set before stopSpeaking so callbacks that still arrive see the chain as ended; the
     * play icon is restored on the UI thread.
     */
    private void stopPlayback() {
        idle = true;
        stopSpeaking();
        runOnUiThread(() -> showPlayButton());
    }

    /**
     * Maps a play-order index to a word map. Indices at or past the end give null, and in style 3
     * the index goes through shuffledOrder.
     */
    private HashMap<String, String> getWordAt(int pos) {
        if (pos >= wordList.size()) {
            return null;
        }
        int realIndex = pos;
        if (3 == playStyle) {
            if (null == shuffledOrder) {
                shuffleOrder();
            }
            try {
                // The modulo keeps the lookup inside shuffledOrder; a negative index makes get
                // throw, and the catch falls back to the raw index, which the clamp below turns
                // into 0.
                int index = pos % wordList.size();
                realIndex = shuffledOrder.get(index);
            } catch (Exception ex) {
                realIndex = pos;
            }
        }
        // Clamping keeps the wordList lookup in range even when the mapped index is out of range.
        if (realIndex < 0) {
            realIndex = 0;
        } else if (realIndex >= wordList.size()) {
            realIndex = wordList.size() - 1;
        }
        return (HashMap<String, String>) wordList.get(realIndex);
    }

    /**
     * Restores the play icon and shows the single-speak button again, undoing what onPlayClicked
     * did on start.
     */
    private void showPlayButton() {
        ImageView ivPlay = (ImageView) findViewById(R.id.ivPlay);
        if (null != ivPlay) {
            ivPlay.setBackgroundResource(R.drawable.tts_play);
        }
        Button btnSpeech = (Button) findViewById(R.id.btnSpeech);
        if (null != btnSpeech) {
            btnSpeech.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets a tap on the forgotten count in the status line open the forgotten-words dialog, only
     * while idle.
     */
    private boolean onTimeUpTouch(View view, MotionEvent event) {
        int nAction = event.getActionMasked();
        // Moves are ignored, and returning true for ACTION_DOWN keeps the view receiving the
        // ACTION_UP that follows.
        if (MotionEvent.ACTION_MOVE == nAction) {
            return false;
        }
        if (idle && (MotionEvent.ACTION_UP == nAction)) {
            TextView textView = (TextView) view;
            Layout layout = textView.getLayout();

            int x = (int) event.getX();
            int y = (int) event.getY();

            if (null != layout) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                String text = textView.getText().toString();
                // The loop finds the space-separated token under the touch offset. With spaces at
                // 5 and 12 and offset 14, sp ends at 13 and end stays at the text length. With
                // offset 8, sp is 6 and end is 12.
                int start = 0;
                int end = text.length();
                int sp = 0;
                String hidePrefix = getString(R.string.name_forget);
                // Find the word under the touch point
                while (start != -1 && start < offset) {
                    start++;
                    start = text.indexOf(" ", start);
                    if (start != -1) {
                        if (start < offset) {
                            sp = start + 1;
                        } else {
                            end = start;
                        }
                    }
                }

                // sp > 0 excludes the first token; a tap on a token starting with the name_forget
                // label opens the dialog.
                if ((sp > 0) && text.substring(sp, end).startsWith(hidePrefix)) {
                    showUnansweredDialog(false);
                    return false;
                }
            }
        }
        // Any other touch is consumed without action.
        return true;
    }

    /**
     * Speaks one step of the web chain for the current word through SpeakTask, with this as
     * callback so onSpeakFinished picks the next step. An incoming ringing call stops playback
     * instead.
     */
    private void speakEntry() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((null != telephonyManager) && (TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState())) {
            stopPlayback();
            return;
        }
        HashMap<String, String> w = getWordAt(position);
        if (null != w) {
            String strText = null;
            final SpeakStep nCurrentStep = speakStep;
            int speakLanguage;
            // The English step speaks the word with its tags stripped.
            if (nCurrentStep == SpeakStep.eEnglish) {
                strText = AppUtils.stripTags(w.get("Kr"));
                speakLanguage = 4;
            } else if (nCurrentStep == SpeakStep.eChina) {
                String mean = AppState.getInstance().getMeaning(w);
                // Modes 1 and 2 speak the first 4 characters of the meaning with Latin letters,
                // braces, parentheses, dots and slashes removed.
                if ((chineseMode == 1) || (chineseMode == 2)) {
                    strText = AppUtils.truncateText(mean, 4);
                    if (null != strText) {
                        strText = strText.replaceAll("[a-zA-Z{}()./]", "").trim();
                    }
                    speakLanguage = (chineseMode == 1) ? 3 : 2;
                } else {
                    // Other modes speak the first 10 characters of the meaning.
                    strText = AppUtils.truncateText(mean, 10);
                    speakLanguage = (chineseMode == 3) ? 5 : 0;

                    // A leading prefix ending in a dot is dropped when the dot sits before index
                    // 3. It is also dropped when the dot sits at index 3 or 4 and the text starts
                    // with a, c, e, i, n, p or v. "n. book" becomes " book", and "abcd.x" is kept
                    // because only one character would remain.
                    int wordBreak = strText.indexOf('.');
                    if ((-1 != wordBreak) && (wordBreak < 5)) {
                        boolean shouldTruncate = true;
                        char c = Character.toLowerCase(strText.charAt(0));
                        if (wordBreak < 3) {
                        } else if ((c == 'a') || (c == 'c') || (c == 'e') || (c == 'i')
                                || (c == 'n') || (c == 'p') || (c == 'v')) {
                        } else {
                            shouldTruncate = false;
                        }
                        if (shouldTruncate) {
                            String truncated = strText.substring(wordBreak + 1);
                            if (truncated.length() > 1) {
                                strText = truncated;
                            }
                        }
                    }
                }
            } else {
                speakLanguage = 4;
            }
            if (null != strText) {
                // Punctuation becomes spaces so the remote voice does not read it aloud.
                strText = strText.replaceAll("[,.~\\-…]", " ").trim();
            }
            // An empty text (or the eDelay/eEnd step) moves straight to onSpeakFinished so the
            // chain still advances.
            if ((null == strText) || (strText.length() == 0)) {
                onSpeakFinished();
            } else {
                SpeakTask task = new SpeakTask(this, speakLanguage, strText, true, this);
                task.execute();
            }
        }
    }

    /**
     * Starts playback when idle and stops it otherwise.
     */
    private void onPlayClicked(View view) {
        if (idle) {
            if ((0 != playStyle) && countdownEnabled && (countdownType == CountdownType.Counter)) {
                // In counter countdown mode, playing from the last word of a group first steps
                // into the next group. With counterStart 0 and limit 5, position 4 gives rel 5, so
                // playback starts at 5 and wraps to 0 at the end of the list.
                int rel = position - counterStart + 1;
                if (rel < 0) {
                    rel += wordList.size();
                }
                if ((rel % counterLimit) == 0) {
                    Toast.makeText(this, R.string.speak_play_nextgroup, Toast.LENGTH_SHORT).show();
                    ++position;
                    if (position >= wordList.size()) {
                        position = 0;
                    }
                    wordSeekBar.setProgress(position);
                }
            }
            updateCounterText();
            view.setBackgroundResource(R.drawable.tts_pause);
            Button btnSpeech = (Button) findViewById(R.id.btnSpeech);
            if (null != btnSpeech) {
                btnSpeech.setVisibility(View.GONE);
            }
            // The single-speak button is hidden while the chain runs and shown again by
            // showPlayButton.
            speakWord();
        } else {
            stopPlayback();
        }
    }

    /**
     * In continuous styles this resets the timer to the full limit and restarts counter grouping
     * at the current word, then stops and offers the forgotten-words dialog.
     */
    private void onStopClicked(View view) {
        if (0 != playStyle) {
            AppState.getInstance().setRemainingTime((long) timeLimitSec * 1000);
            counterStart = position;
            updateCounterText();
        }
        stopPlayback();
        showUnansweredDialog(false);
    }

    /**
     * Returns true when a dialog is shown or already showing. It returns false when there is no
     * forgotten word or no line could be built, and callers then finish or toast directly. bExit
     * turns the positive button into quit.
     */
    private boolean showUnansweredDialog(boolean bExit) {
        if ((alertDialog != null) && alertDialog.isShowing()) {
            return true;
        }
        if ((forgottenList == null) || (forgottenList.size() == 0)) {
            return false;
        }
        String message = "";
        // Each forgotten word becomes one line of its "Kr" text and the first 8 characters of its
        // meaning; entries that throw are left out.
        for (HashMap<String, String> w : forgottenList) {
            if (w == null) {
                continue;
            }
            try {
                String kr = w.get("Kr");
                String cn = AppState.getInstance().getMeaning(w);
                cn = AppUtils.truncateText(cn, 8);
                message += kr + " " + cn + "\n";
            } catch (Exception ignore) {
            }
        }
        if (message.length() > 1) {
            int resTitle = R.string.test_unanswer;
            int resOK = R.string.clear_page;
            if (bExit) {
                resOK = R.string.quit;
            }
            // The positive action gets bExit through the lambda, so the same dialog either quits
            // or clears the list.
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(resTitle)
                    .setMessage(message)
                    .setPositiveButton(resOK, (dialog, which) -> onConfirmDialog(bExit, dialog, which))
                    .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create();
            alertDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Quit finishes the activity; otherwise the forgotten list is emptied and the status line
     * redrawn.
     */
    private void onConfirmDialog(boolean bExit, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (bExit) {
            finish();
        } else {
            forgottenList.clear();
            updateCounterText();
        }
    }

    /**
     * Moves one word forward. It shows the forgotten-words dialog when the step crosses a counter
     * group boundary, or when already on the last word outside timer mode.
     */
    private void onNextClicked(View view) {
        int nextPos = position + 1;
        if (nextPos < wordList.size()) {
            if (countdownType == CountdownType.Counter) {
                int rel = nextPos - counterStart;
                if (rel < 0) {
                    rel += wordList.size();
                }
                // The dialog is shown but the move still happens.
                if ((rel % counterLimit) == 0) {
                    showUnansweredDialog(false);
                }
            }
            wordSeekBar.setProgress(nextPos);
            // Only single-word style speaks on a manual step while idle; continuous styles wait
            // for play.
            if (idle && (0 == playStyle)) {
                speakWord();
            }
        } else if (countdownType != CountdownType.Timer) {
            // Test finish
            showUnansweredDialog(false);
        }
    }

    /**
     * Redraws the status line: the counter position in counter mode, the remaining time when a
     * timer countdown applies, and otherwise just the status suffix when no timer is running.
     */
    private void updateCounterText() {
        String niceText = null;
        if (countdownType == CountdownType.Counter) {
            // The offset from counterStart wraps around the list: size 100, counterStart 90, limit
            // 20 and position 5 give 105 - 90 = 15, shown as 16/20.
            int rel = (position < counterStart) ? position + wordList.size() : position;
            rel -= counterStart;
            niceText = getString(R.string.timelimit_count) + ":" + (rel % counterLimit + 1) + "/" + counterLimit + buildStatusSuffix();
        } else if (countdownEnabled && (countdownType == CountdownType.Timer) && (0 != playStyle)) {
            postTimeTick(AppState.getInstance().getRemainingTime());
            return;
        } else if (countDownTimer == null) {
            niceText = buildStatusSuffix();
        }
        if (niceText != null) {
            ((TextView) findViewById(R.id.ItemTimeUp)).setText(toHtml(niceText));
        }
    }

    /**
     * Moves one word back, with no wrap at 0; single-word style speaks the new word when idle.
     */
    private void onPreviousClicked(View view) {
        int nextPos = position - 1;
        if (nextPos >= 0) {
            wordSeekBar.setProgress(nextPos);
            if (idle && (0 == playStyle)) {
                speakWord();
            }
        }
    }

    /**
     * Setting progress goes through the seek bar listener, which updates position and the word
     * display.
     */
    private void onBackwardToStart(View view) {
        wordSeekBar.setProgress(0);
    }

    private void onForwardToEnd(View view) {
        wordSeekBar.setProgress(wordList.size() - 1);
    }

    /**
     * Any radio id other than buttons 2 to 4 gives single-word style 0; the change is saved in
     * onStop.
     */
    private void onStyleChecked(RadioGroup group, int checkedId) {
        playStyle = 0;
        if (checkedId == R.id.radioButton2) {
            playStyle = 1;
        } else if (checkedId == R.id.radioButton3) {
            playStyle = 2;
        } else if (checkedId == R.id.radioButton4) {
            playStyle = 3;
        }
    }

    private void onKeepScreenToggled(CompoundButton buttonView, boolean isChecked) {
        keepScreenOn = isChecked;
    }

    private void onChineseToggled(CompoundButton buttonView, boolean isChecked) {
        chineseSound = isChecked;
    }

    private void onSkipKnowsToggled(CompoundButton buttonView, boolean isChecked) {
        skipKnows = isChecked;
    }

    /**
     * Switching speech source stops any playback in progress, and the meaning-sound checkbox is
     * shown only for web speech.
     */
    private void onWebSpeakSelected(View buttonView) {
        findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
        findViewById(R.id.tts_group).setVisibility(View.GONE);
        useWebSpeak = true;
        stopPlayback();
    }

    /**
     * The tts controls are shown and a toast warns when the engine did not accept Korean in
     * onInit.
     */
    private void onTtsSelected(View buttonView) {
        findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
        findViewById(R.id.chkChinaSound).setVisibility(View.GONE);
        useWebSpeak = false;
        stopPlayback();
        if (!AppState.getInstance().ttsReady) {
            Toast.makeText(this,
                    R.string.speakTTS_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Stops playback and opens the star picker at the current "Mk" level; the choice is stored by
     * setStarLevel.
     */
    private void onStarClicked(View view) {
        HashMap<String, String> word = getWordAt(position);
        if (null != word) {
            stopPlayback();
            int nStar = 0;
            if (word.containsKey("Mk")) {
                nStar = word.get("Mk").charAt(0) - '0';
            }
            AppUtils.showStarPicker(this, null, view, true, nStar, true, newStars -> setStarLevel(newStars));
        }
    }

    /**
     * Stops speech and either offers the forgotten-words dialog with a quit button or finishes at
     * once when nothing is forgotten.
     */
    private void onBackClicked(View view) {
        idle = true;
        stopSpeaking();
        if (!showUnansweredDialog(true)) {
            finish();
        }
    }

    /**
     * Same exit path as the back icon.
     */
    private void onTitleClicked(View view) {
        idle = true;
        stopSpeaking();
        if (!showUnansweredDialog(true)) {
            finish();
        }
    }

    private void toggleSettingsPanel(View view) {
        settingsHidden = !settingsHidden;
        applySettingsLayout();
    }

    /**
     * Swaps the settings scroll frame and the player frame according to settingsHidden and updates
     * the toggle button's icon to match.
     */
    private void applySettingsLayout() {
        Button btnHideSetting = (Button) findViewById(R.id.btnHideSetting);
        int backgroupID = R.drawable.preference;
        if (settingsHidden) {
            backgroupID = R.drawable.hidespeed;
        }
        btnHideSetting.setBackgroundResource(backgroupID);
        View scrollFrame = findViewById(R.id.ScrollFrame);
        if (null != scrollFrame) {
            scrollFrame.setVisibility(settingsHidden ? View.VISIBLE : View.GONE);
        }
        View playerFrame = findViewById(R.id.PlayerFrame);
        if (null != playerFrame) {
            playerFrame.setVisibility(settingsHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * isShown is also false while an ancestor is hidden, so a first tap then makes the view
     * visible. INVISIBLE keeps the layout space.
     */
    private void toggleNameVisible(View view) {
        TextView itemView = (TextView) findViewById(R.id.ItemName);
        if (null != itemView) {
            boolean show = !itemView.isShown();
            itemView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void toggleInfoVisible(View view) {
        TextView itemView = (TextView) findViewById(R.id.ItemInfo);
        if (null != itemView) {
            boolean show = !itemView.isShown();
            itemView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Steps of 250 ms, stopping at 4750 because 5000 is not below the limit; the label shows
     * seconds, so 1000 ms reads 1.00.
     */
    private void increaseDelay(View view) {
        int newDelay = delayMs + 250;
        if (newDelay < 5000) {
            delayMs = newDelay;
            Button btnWordDelayValue = (Button) findViewById(R.id.btnWordDelayValue);
            if (null != btnWordDelayValue) {
                DecimalFormat df = new DecimalFormat("#0.00");
                btnWordDelayValue.setText(df.format(delayMs / 1000.0));
            }
        }
    }

    /**
     * Steps down by 250 ms, never below 250.
     */
    private void decreaseDelay(View view) {
        int newDelay = delayMs - 250;
        if (newDelay >= 250) {
            delayMs = newDelay;
            Button btnWordDelayValue = (Button) findViewById(R.id.btnWordDelayValue);
            if (null != btnWordDelayValue) {
                DecimalFormat df = new DecimalFormat("#0.00");
                btnWordDelayValue.setText(df.format(delayMs / 1000.0));
            }
        }
    }

    /**
     * Bounds for the counter group size used by the +/- buttons.
     */
    private static final int BASE_COUNTER_LIMIT = 1;
    private static final int MAX_COUNTER_LIMIT = 250;

    /**
     * In counter mode the group grows by one word up to 250; in timer mode the limit grows by 60 s
     * up to 5940 s and the remaining time resets to the new limit.
     */
    private void increaseTimeLimit(View view) {
        if (countdownType != CountdownType.Timer) {
            if (counterLimit < MAX_COUNTER_LIMIT) {
                ++counterLimit;
            } else {
                return;
            }
            Button btnWordRepeatValue = (Button) findViewById(R.id.btnWordTimeLimitValue);
            if (null != btnWordRepeatValue) {
                btnWordRepeatValue.setText(String.valueOf(counterLimit));
            }
        } else {
            int newLimit = timeLimitSec + 60;
            if (newLimit < 6000) {
                timeLimitSec = newLimit;
                AppState.getInstance().setRemainingTime(timeLimitSec * 1000);
            } else {
                return;
            }
            Button btnWordRepeatValue = (Button) findViewById(R.id.btnWordTimeLimitValue);
            if (null != btnWordRepeatValue) {
                btnWordRepeatValue.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
            }
        }
    }

    /**
     * Mirror of increaseTimeLimit: counter groups shrink to at least 1 word and the time limit to
     * at least 60 s, again resetting the remaining time.
     */
    private void decreaseTimeLimit(View view) {
        // Min limit 1
        if (countdownType != CountdownType.Timer) {
            if (BASE_COUNTER_LIMIT < counterLimit) {
                --counterLimit;
            } else {
                return;
            }
            Button btnWordRepeatValue = (Button) findViewById(R.id.btnWordTimeLimitValue);
            if (null != btnWordRepeatValue) {
                btnWordRepeatValue.setText(String.valueOf(counterLimit));
            }
        } else {
            int newLimit = timeLimitSec - 60;
            if (newLimit >= 60) {
                timeLimitSec = newLimit;
                AppState.getInstance().setRemainingTime(timeLimitSec * 1000);
            } else {
                return;
            }
            Button btnWordRepeatValue = (Button) findViewById(R.id.btnWordTimeLimitValue);
            if (null != btnWordRepeatValue) {
                btnWordRepeatValue.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
            }
        }
    }

    /**
     * Lower bound 1 repeat.
     */
    private void decreaseRepeatCount(View view) {
        int newRepeat = repeatCount - 1;
        if (newRepeat >= 1) {
            repeatCount = newRepeat;
            Button btnForeachValue = (Button) findViewById(R.id.btnForeachValue);
            if (null != btnForeachValue) {
                btnForeachValue.setText(String.valueOf(repeatCount));
            }
        }
    }

    /**
     * Upper bound 30 repeats, matching the range offered by pickRepeat.
     */
    private void increaseRepeat(View view) {
        int newRepeat = repeatCount + 1;
        if (newRepeat < 31) {
            repeatCount = newRepeat;
            Button btnForeachValue = (Button) findViewById(R.id.btnForeachValue);
            if (null != btnForeachValue) {
                btnForeachValue.setText(String.valueOf(repeatCount));
            }
        }
    }

    /**
     * Changes the device ringer mode; failures are ignored.
     */
    private void setRingerNormal(View view) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception ex) {
        }
    }

    /**
     * If silencing throws, the radio group is set back to the current ringer mode and the
     * exception text is shown.
     */
    private void setRingerSilent(View view) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception ex) {
            RadioGroup group = (RadioGroup) findViewById(R.id.radioSoundMode);
            if (null != group) {
                group.check(AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode() ? R.id.radioVibrate : R.id.radioNormal);
            }
            Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setRingerVibrate(View view) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (Exception ex) {
        }
    }

    /**
     * setProgress calls the speed listener when the value changes, and the listener applies the
     * rate to tts.
     */
    private void resetSpeed(View view) {
        speechSpeed = 50;
        speedSeekBar.setProgress(speechSpeed);
    }

    private void resetPitch(View view) {
        pitch = 50;
        pitchSeekBar.setProgress(pitch);
    }

    /**
     * Callback from the range picker; view is the value button, so its label is updated directly.
     */
    private void setCounterLimit(View view, int value) {
        counterLimit = value;
        Button btnWordValue = (Button) view;
        btnWordValue.setText(String.valueOf(counterLimit));
    }

    private void setDelay(View view, int value) {
        delayMs = value;
        DecimalFormat df = new DecimalFormat("#0.00");
        Button btnWordDelayValue = (Button) view;
        btnWordDelayValue.setText(df.format(delayMs / 1000.0));
    }

    /**
     * A new time limit also resets the remaining time stored in AppState.
     */
    private void setTimeLimit(View view, int value) {
        timeLimitSec = value;
        AppState.getInstance().setRemainingTime(timeLimitSec * 1000);
        Button btnWordValue = (Button) view;
        btnWordValue.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
    }

    private void setRepeat(View view, int value) {
        repeatCount = value;
        Button btnWordValue = (Button) view;
        btnWordValue.setText(String.valueOf(repeatCount));
    }

    /**
     * The picker offers 1 to 250 words in counter mode and 60 to 6000 s in timer mode.
     */
    private void pickTimeLimit(View view) {
        if (countdownType != CountdownType.Timer) {
            AppUtils.showRangeDialog(this, 1, 250, counterLimit, "words", value -> setCounterLimit(view, value));
        } else {
            AppUtils.showRangeDialog(this, 60, 6000, timeLimitSec, "sec", value -> setTimeLimit(view, value));
        }
    }

    private void showDelayPicker(View view) {
        AppUtils.showRangeDialog(this, 250, 5000, delayMs, "ms", delay -> setDelay(view, delay));
    }

    private void pickRepeat(View view) {
        AppUtils.showRangeDialog(this, 1, 30, repeatCount, "times", repeat -> setRepeat(view, repeat));
    }

    /**
     * Unlike other settings, the display mode is written immediately, and refreshWord applies it
     * to the name and meaning views.
     */
    private void onDispMethodSelected(ActionPopupMenu popupMenu, int id) {
        dispMethod = id;
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(speech_dictionary.this);
        editor.putInt("spd_disp_method", dispMethod);
        editor.apply();
        refreshWord();
    }

    /**
     * Utility function, release resource after finished.
     */
    private void cancelTimer() {
        // Cancels and forgets the shared timer, so the next startTimer builds a new one from the
        // remaining time.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }

    /**
     * CountDownTimer.start on an existing timer restarts it from its original duration; a new
     * timer starts from AppState's remaining time.
     */
    private void startTimer() {
        if (null == countDownTimer) {
            createTimer();
        } else {
            countDownTimer.start();
        }
    }

    /**
     * Utility function, must post to UI thread.
     */
    private void postTimeTick(long millisUntilFinished) {
        // Routes the redraw through runOnUiThread so it can be requested from any thread.
        runOnUiThread(() -> updateTimeUpText(millisUntilFinished));
    }

    /**
     * Utility function, create a timer.
     */
    private void createTimer() {
        // Cancelling first prevents two timers from updating the same text.
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Exception ex) {
            }
        }
        // Counts down from AppState's remaining time in 1-second steps, so stopping and restarting
        // resumes instead of starting over.
        countDownTimer = new CountDownTimer(AppState.getInstance().getRemainingTime(), 1000) {
            @Override
            public void onFinish() {
                // The display is set to 00:00 before the finish handling runs.
                postTimeTick(0);
                // countDownTimer is nulled before stopPlayback so cancelTimer inside it does not
                // act on this finished timer; the remaining time is then reset for the next run.
                if (countDownTimer != null) {
                    countDownTimer = null;
                    stopPlayback();
                    showUnansweredDialog(false);
                    AppState.getInstance().setRemainingTime(timeLimitSec * 1000);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick stores the remaining time so a stop and restart keep it.
                AppState.getInstance().setRemainingTime(millisUntilFinished);
                postTimeTick(millisUntilFinished);
            }
        }.start();
    }

    /**
     * Stores the picked star level as one digit in "Mk" and marks WordBook's marks as changed.
     */
    private void setStarLevel(int nStar) {
        HashMap<String, String> w = getWordAt(position);
        if (null != w) {
            // Level 3 becomes the character '3'.
            char nCh = (char) ('0' + nStar);
            w.put("Mk", "" + nCh);
            WordBook.getInstance().setMarksDirty(true);
            ImageView ivStar = (ImageView) findViewById(R.id.tvStar);
            AppUtils.setStarSwatch(ivStar, nStar, true);
        }
    }

    // Refresh everything
    public void refreshWord() {
        // Redraws everything about the current word: name and meaning text, note/online icon,
        // star, score line and the played counter.
        if (position >= wordList.size()) {
            return;
        }
        HashMap<String, String> word = getWordAt(position);
        if (word == null) {
            return;
        }

        TextView tv = (TextView) findViewById(R.id.ItemInfo);
        if (null != tv) {
            tv.setTextColor(rowColors[1]);
            tv.setText(toHtml(AppState.getInstance().getMeaning(word)));
            tv.setTextSize(iFontSize);
            // dispMethod 1 or 2 shows the meaning and 0 or 2 shows the name; 3 hides both while
            // keeping their space.
            tv.setVisibility((dispMethod == 1) || (dispMethod == 2) ? View.VISIBLE : View.INVISIBLE);
        }

        String strKr = word.get("Kr");
        tv = (TextView) findViewById(R.id.ItemName);
        if (null != tv) {
            tv.setTextColor(rowColors[0]);
            tv.setText(toHtml(strKr));
            tv.setTextSize(nFontSize);
            tv.setVisibility((dispMethod == 0) || (dispMethod == 2) ? View.VISIBLE : View.INVISIBLE);
        }

        ImageView ivContentBtn = (ImageView) findViewById(R.id.ivContentBtn);
        if (null != ivContentBtn) {
            // A saved note wins over the connectivity icon; the user-dictionary badge is laid on
            // top only when a user dictionary exists and the word has "UsI".
            int nResID = noteBookHelper.hasNote(strKr) ? R.drawable.note_book : (online ? R.drawable.arrow_right : R.drawable.no_wifi);
            ivContentBtn.setBackgroundResource(nResID);
            int drawable = 0;
            if (AppState.getInstance().hasUserDict() && word.containsKey("UsI")) {
                drawable = R.drawable.user_upright;
            }
            ivContentBtn.setImageResource(drawable);
        }

        ImageView ivStar = (ImageView) findViewById(R.id.tvStar);
        if (ivStar != null) {
            if (showStar) {
                int nStar = 0;
                if (word.containsKey("Mk")) {
                    nStar = word.get("Mk").charAt(0) - '0';
                }
                AppUtils.setStarSwatch(ivStar, nStar, true);
            }
            ivStar.setVisibility(showStar ? View.VISIBLE : View.GONE);
        }

        updateScore(word);

        // Counts each position once toward playedCount; an index outside playedFlags is ignored.
        try {
            Boolean bPlayed = playedFlags.get(position);
            if (!bPlayed) {
                ++playedCount;
                playedFlags.set(position, true);
            }
        } catch (Exception ekk) {
        }
        updateCounterText();
    }

    /**
     * Shows "So" and, on a second line, "Da", each only when its display option is on.
     */
    public void updateScore(HashMap<String, String> word) {
        TextView tv = (TextView) findViewById(R.id.tvScore);
        if (tv != null) {
            int score = 0;
            String strScore = "";
            if (showNumber && word.containsKey("So")) {
                try {
                    strScore = word.get("So");
                    score = Integer.valueOf(strScore);
                } catch (Exception ex) {
                }
            }
            if (showLastDay && word.containsKey("Da")) {
                strScore += "\n" + word.get("Da");
            }
            tv.setText(strScore);
            // Colour by score: -5 or lower is red, -1 to -4 magenta, 0 and up blue; with the
            // number hidden the score stays 0, so the text is blue.
            tv.setTextColor(score <= -5 ? 0xFFFF0000 : (score < 0 ? 0xFFFF00FF : 0xFF0000FF));
        }
    }

    /**
     * Back first closes the settings panel when it is shown; otherwise it stops speech and exits,
     * or shows the forgotten-words dialog with a quit button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (settingsHidden) {
                settingsHidden = false;
                applySettingsLayout();
            } else {
                idle = true;
                stopSpeaking();
                if (showUnansweredDialog(true)) {
                    return true;
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The menu key opens the action menu without an anchor view.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showPopupMenu((View) null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Queues the next word on tts during a running chain. Unlike speakWord it appends to the queue
     * without flushing, adds a pause after every repeat, and ends with the "@" marker that
     * triggers playNext again.
     */
    public void speakWordAt(int pos) {
        HashMap<String, String> w = getWordAt(pos);
        if ((null != w) && (null != tts)) {
            String strText = w.get("Kr");
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A ringing call empties the text so the else branch stops playback.
            if ((null != telephonyManager) && (TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState())) {
                strText = null;
            }
            if (!useWebSpeak && (null != strText)) {
                strText = AppUtils.stripTags(strText.replaceAll("[,.~\\-…]", " "));
                boolean kr384Free = false;
                // getBytes uses UTF-8 on Android, so byte and char counts match only for pure
                // ASCII text. Such text is spoken with the US voice and the voice is set back to
                // Korean afterwards.
                if ((strText.getBytes().length == strText.length()) && langSupported) {
                    if (tts.setLanguage(Locale.US) >= 0) {
                        kr384Free = true;
                    } else {
                        langSupported = false;
                    }
                }

                // Repeats 2 with delay 750 queue word, 750 ms pause, word, 750 ms pause.
                for (int rep = 0; rep < repeatCount; rep++) {
                    tts.speak(strText, TextToSpeech.QUEUE_ADD, null);
                    tts.playSilence(delayMs, TextToSpeech.QUEUE_ADD, null);
                }

                if (kr384Free) {
                    tts.setLanguage(Locale.KOREAN);
                }

                // The meaning follows only when meaning sound is on and no earlier locale failure
                // has cleared chineseEnabled.
                if (chineseSound && chineseEnabled) {
                    String text = AppState.getInstance().getMeaning(w);
                    boolean ch384Free = (text.getBytes().length == text.length());
                    // Non-ASCII meanings in modes 1 and 2 use Locale.CHINA after a 750 ms pause;
                    // if that locale is refused, meaning speech turns off for good.
                    if (!ch384Free &&
                            ((chineseMode == 1) || (chineseMode == 2))) {
                        if (tts.setLanguage(Locale.CHINA) >= 0) {
                            text = AppUtils.truncateText(text, 4);
                            if (null != text) {
                                text = text.replaceAll("[a-zA-Z{}()./]", "").trim();
                                if (text.length() > 0) {
                                    tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                    tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                                }
                            }
                        } else {
                            chineseEnabled = false;
                        }
                    } else {
                        // Other meanings are cut to 10 characters and a short leading dotted
                        // prefix is dropped, the same rule as speakEntry.
                        text = AppUtils.truncateText(text, 10);
                        int wordBreak = text.indexOf('.');
                        if ((-1 != wordBreak) && (wordBreak < 5)) {
                            boolean shouldTruncate = true;
                            char nCh = Character.toLowerCase(text.charAt(0));
                            if (wordBreak < 3) {
                            } else if ((nCh == 'a') || (nCh == 'c') || (nCh == 'e') || (nCh == 'i')
                                    || (nCh == 'n') || (nCh == 'p') || (nCh == 'v')) {
                            } else {
                                shouldTruncate = false;
                            }
                            if (shouldTruncate) {
                                String truncated = text.substring(wordBreak + 1);
                                if (truncated.length() > 1) {
                                    text = truncated;
                                }
                            }
                        }

                        // ASCII meanings, and any meaning outside mode 3, use the US voice; mode 3
                        // with non-ASCII text uses Locale.JAPAN.
                        if (ch384Free || (chineseMode != 3)) {
                            if (tts.setLanguage(Locale.US) >= 0) {
                                tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                            } else {
                                if (chineseMode == 4) {
                                    chineseEnabled = false;
                                }
                                langSupported = false;
                            }
                        } else {
                            if (tts.setLanguage(Locale.JAPAN) >= 0) {
                                tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                            } else {
                                chineseEnabled = false;
                            }
                        }
                    }

                    // The Korean voice is restored so the next word starts from it.
                    tts.setLanguage(Locale.KOREAN);
                }
                // Append a tag to indicate finishing speech
                utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@" + String.valueOf(position));
                // The marker id carries position; onUtteranceCompleted compares it with
                // lastUtteranceIndex, while onDone only checks the '@' prefix.
                lastUtteranceIndex = position;
                // A 100 ms silence carries the marker, so its completion means everything queued
                // before it has been played.
                tts.playSilence(100, TextToSpeech.QUEUE_ADD, utteranceParams);
            } else {
                // Reached when web speech is selected or the text is missing or blanked by a call,
                // ending the chain.
                stopPlayback();
            }
        }
    }

    /**
     * Sets the flag only when the option is on, and records it for stopSpeaking.
     */
    void keepScreenOnFlag() {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            screenFlagSet = true;
        }
    }

    /**
     * Starts playback at the current position: web speech when online and selected, otherwise tts
     * once onInit has set ttsReady.
     */
    public void speakWord() {
        if (online && useWebSpeak) {
            speakWordWeb();
        } else if (!AppState.getInstance().ttsReady) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else if (null != tts) {
            String strText = null;
            HashMap<String, String> w = getWordAt(position);
            if (null != w) {
                strText = w.get("Kr");
                if (null != strText) {
                    strText = AppUtils.stripTags(strText.replaceAll("[,.~\\-…]", " "));
                    // Continuous styles start the timer when the timer countdown is on and keep
                    // the screen awake; single-word style cancels any timer.
                    if (0 != playStyle) {
                        if (countdownEnabled && (countdownType == CountdownType.Timer)) {
                            startTimer();
                        }
                        // Keep screen on
                        keepScreenOnFlag();
                    } else {
                        cancelTimer();
                        updateCounterText();
                    }

                    utteranceParams = new HashMap<>();
                    utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "S" + String.valueOf(position));

                    // idle goes false before anything is queued, so the "@" completion sees a
                    // running chain and calls playNext.
                    idle = false;
                    // QUEUE_FLUSH drops anything left in the tts queue, so this word starts at
                    // once; the "S" id is ignored by both completion handlers.
                    tts.playSilence(100, TextToSpeech.QUEUE_FLUSH, utteranceParams);

                    boolean kr384Free = false;
                    if ((strText.getBytes().length == strText.length()) && langSupported) {
                        if (tts.setLanguage(Locale.US) >= 0) {
                            kr384Free = true;
                        } else {
                            langSupported = false;
                        }
                    }
                    // The pause after the last repeat is left out in single-word style: repeats 2
                    // gives word, pause, word there, but word, pause, word, pause in continuous
                    // styles.
                    int repeat = repeatCount;
                    while (repeat-- > 0) {
                        tts.speak(strText, TextToSpeech.QUEUE_ADD, null);
                        if ((0 != playStyle) || (repeat > 0)) {
                            tts.playSilence(delayMs, TextToSpeech.QUEUE_ADD, null);
                        }
                    }

                    if (kr384Free) {
                        tts.setLanguage(Locale.KOREAN);
                    }

                    // Meaning speech follows the same locale rules and latches as in speakWordAt.
                    if (chineseSound && chineseEnabled) {
                        String text = AppState.getInstance().getMeaning(w);
                        boolean ch384Free = (text.getBytes().length == text.length());
                        if (!ch384Free &&
                                ((chineseMode == 1) || (chineseMode == 2))) {
                            if (tts.setLanguage(Locale.CHINA) >= 0) {
                                text = AppUtils.truncateText(text, 4);
                                if (null != text) {
                                    text = text.replaceAll("[a-zA-Z{}()./]", "").trim();
                                    if (text.length() > 0) {
                                        tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                                    }
                                }
                            } else {
                                chineseEnabled = false;
                            }
                        } else {
                            text = AppUtils.truncateText(text, 10);
                            int wordBreak = text.indexOf('.');
                            if ((-1 != wordBreak) && (wordBreak < 5)) {
                                boolean shouldTruncate = true;
                                char nCh = Character.toLowerCase(text.charAt(0));
                                if (wordBreak < 3) {
                                } else if ((nCh == 'a') || (nCh == 'c') || (nCh == 'e') || (nCh == 'i')
                                        || (nCh == 'n') || (nCh == 'p') || (nCh == 'v')) {
                                } else {
                                    shouldTruncate = false;
                                }
                                if (shouldTruncate) {
                                    String truncated = text.substring(wordBreak + 1);
                                    if (truncated.length() > 1) {
                                        text = truncated;
                                    }
                                }
                            }

                            if (ch384Free || (chineseMode != 3)) {
                                if (tts.setLanguage(Locale.US) >= 0) {
                                    tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                    tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                                } else {
                                    if (chineseMode == 4) {
                                        chineseEnabled = false;
                                    }
                                    langSupported = false;
                                }
                            } else {
                                if (tts.setLanguage(Locale.JAPAN) >= 0) {
                                    tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                    tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                                } else {
                                    chineseEnabled = false;
                                }
                            }
                        }

                        tts.setLanguage(Locale.KOREAN);
                    }
                    // Append a tag to indicate finishing speech
                    utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "@" + String.valueOf(position));
                    lastUtteranceIndex = position;
                    // The trailing marker lets onDone call playNext, which stops at once in
                    // single-word style.
                    tts.playSilence(100, TextToSpeech.QUEUE_ADD, utteranceParams);
                } else {
                    stopPlayback();
                }
            }
        }
    }

    /**
     * Halts tts and all web speech tasks. It also drops pending handler posts so no delayed chain
     * step fires later, cancels the timer, and releases the keep-screen-on flag if it was set.
     */
    void stopSpeaking() {
        if (null != tts) {
            tts.stop();
        }
        // Also stops any web speech tasks and pending web-chain steps.
        SpeakTask.stopAll();
        // Without this, a pending speakEntry or playNext posted by onSpeakFinished would restart
        // speech after a stop.
        speakHandler.removeCallbacksAndMessages(null);
        cancelTimer();
        if (screenFlagSet) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        screenFlagSet = false;
    }

    /**
     * Starts the web chain for the current word at its English step, with this as callback so
     * onSpeakFinished drives repeats, meaning and the next word.
     */
    public void speakWordWeb() {
        String strText = null;
        HashMap<String, String> w = getWordAt(position);
        if (null != w) {
            strText = w.get("Kr");
            if (null != strText) {
                strText = AppUtils.stripTags(strText.replaceAll("[,.~\\-…]", " "));
                if (0 != playStyle) {
                    if (countdownEnabled && (countdownType == CountdownType.Timer)) {
                        startTimer();
                    }
                    // Keep screen on
                    keepScreenOnFlag();
                } else {
                    cancelTimer();
                    updateCounterText();
                }

                idle = false;
                SpeakTask speakTask = new SpeakTask(this, 4, strText, true, this);
                speakTask.execute();
                // The chain state is reset for the new word: English step, no repeats yet.
                speakStep = SpeakStep.eEnglish;
                repeatIndex = 0;
            } else {
                stopPlayback();
            }
        }
    }

    // Test words
    private void addForgotten(HashMap<String, String> word) {
        // Adds a word once; a word whose "Kr" text is already listed is not added again, and
        // errors such as a missing "Kr" are ignored.
        try {
            if (null == forgottenList) {
                forgottenList = new ArrayList<HashMap<String, String>>();
            }
            String kr = word.get("Kr");
            for (HashMap<String, String> item : forgottenList) {
                if (kr.equals(item.get("Kr"))) {
                    return;
                }
            }
            forgottenList.add(word);
        } catch (Exception ignore) {
        }
    }

    /**
     * Removes the first entry with the same "Kr" text.
     */
    private void removeForgotten(HashMap<String, String> word) {
        try {
            if (null != forgottenList) {
                String kr = word.get("Kr");
                for (HashMap<String, String> item : forgottenList) {
                    if (kr.equals(item.get("Kr"))) {
                        // Returning right after the removal leaves the for-each loop before its
                        // iterator can detect the change.
                        forgottenList.remove(item);
                        return;
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reapplies the app's locale after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this, newConfig);
    }

    /**
     * Builds the screen: loads the word list, creates the tts engine, restores settings, wires
     * every control and draws the first word.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtils.initLocale(this);
        setContentView(R.layout.speech_page);
        if (!AppUtils.isOptionOne(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        WordBook.getInstance().init(this, null);
        wordList = AppState.getInstance().getWordList();
        // Everything below assumes a non-empty list, so an empty one ends the activity here.
        if (wordList == null || wordList.size() == 0) {
            finish();
            return;
        }
        // One false flag per word, used by refreshWord to count words played.
        playedFlags = new ArrayList<>(Arrays.asList(new Boolean[wordList.size()]));
        Collections.fill(playedFlags, false);

        // Engine setup finishes asynchronously in onInit; until then ttsReady stays as AppState
        // holds it.
        tts = new TextToSpeech(this, this);
        online = AppUtils.isNetworkAvailable(this);

        chineseMode = AppUtils.getLanguageIndex(this);

        SharedPreferences settings = AppUtils.getPrefs(this);
        if (null != settings) {
            try {
                View speechContainer = findViewById(R.id.speechcontainer);
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFFFFDB9D, 0xFFC6F89A});
                gradient.setCornerRadius(0f);
                if (Build.VERSION.SDK_INT >= 16) {
                    speechContainer.setBackground(gradient);
                } else {
                    speechContainer.setBackgroundDrawable(gradient);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Default font sizes scale AppUtils.textSize by 2.6 for the name and 1.7 for the
            // meaning.
            nFontSize = settings.getInt("speechNfont_size", (int) (AppUtils.textSize * 2.6f));
            iFontSize = settings.getInt("speechIfont_size", (int) (AppUtils.textSize * 1.7f));
            dispMethod = settings.getInt("spd_disp_method", 2);
            playStyle = settings.getInt("tts_nStyle", 1);
            delayMs = settings.getInt("tts_nDelay", 750);
            repeatCount = settings.getInt("tts_nRepeat", 2);
            countdownEnabled = settings.getBoolean("sph_bEnableCountdown", false);
            // The stored ordinal indexes CountdownType.values() directly.
            countdownType = CountdownType.values()[settings.getInt("sph_eCountdownType", CountdownType.Counter.ordinal())];
            timeLimitSec = settings.getInt("tts_nTimeLimit", 180);
            AppState.getInstance().setRemainingTime(timeLimitSec * 1000);
            counterLimit = settings.getInt("tts_nCounterLimit", 50);

            speechSpeed = settings.getInt("tts_nSpeed", 50);
            pitch = settings.getInt("tts_nPitch", 50);

            // The position slot matches saveSettings' key; a stored index beyond the list goes
            // back to 0.
            position = settings.getInt("tts_nPlayCount" + (wordList.size() % 8), 0);
            if (position >= wordList.size()) {
                position = 0;
            }
            keepScreenOn = settings.getBoolean("speak_keep_screenon", true);
            skipKnows = settings.getBoolean("speak_skip_knows", false);
            chineseSound = settings.getBoolean("web_chinese_snd", true);
            useWebSpeak = settings.getBoolean("UseWebSpeak", true);

            showNumber = settings.getBoolean("m_bDispNumber", true);
            showLastDay = settings.getBoolean("m_bDispLastday", true);
            showStar = settings.getBoolean("m_bDispStar", true);
            rowColors[0] = settings.getInt("rowcolor0", 0xFF000000);
            rowColors[1] = settings.getInt("rowcolor1", 0xFF1C3C1C);
            rowColors[2] = settings.getInt("rowcolor2", 0xFFFFFFFF);
            rowColors[3] = settings.getInt("rowcolor3", 0xE0F7F7E3);
        }

        // Frame backgrounds change only when the stored colour differs from the layout default.
        if (rowColors[2] != 0xFFFFFFFF) {
            View subFrame = findViewById(R.id.NameFrame);
            if (null != subFrame) {
                subFrame.setBackgroundColor(rowColors[2]);
            }
        }
        if (rowColors[3] != 0xE0F7F7E3) {
            View subFrame = findViewById(R.id.InfoFrame);
            if (null != subFrame) {
                subFrame.setBackgroundColor(rowColors[3]);
            }
        }

        TextView tvParent = (TextView) findViewById(R.id.ItemTitle);
        if (null != tvParent) {
            tvParent.setOnClickListener(v -> onTitleClicked(v));
            tvParent.setText(R.string.speech_words);
        }

        ImageView ivBack2Main = (ImageView) findViewById(R.id.ivBack2Main);
        ivBack2Main.setOnClickListener(v -> onBackClicked(v));

        ActionPopupMenu dispMenu = new ActionPopupMenu(this, 1);
        dispMenu.addItem(0, 0, 0, R.string.dispShowEn);
        dispMenu.addItem(0, 1, 0, R.string.dispShowCh);
        dispMenu.addItem(0, 2, 0, R.string.dispShowBoth);
        dispMenu.addItem(0, 3, 0, R.string.dispHideBoth);
        dispMenu.setOnItemClickListener((menu, id) -> onDispMethodSelected(menu, id));
        Button btnSDispMethod = (Button) findViewById(R.id.btnSDispMethod);
        if (null != btnSDispMethod) {
            // The display-mode menu is built once and shown anchored to the button on each click.
            btnSDispMethod.setOnClickListener(dispMenu::showAt);
        }
        Button btnHideSetting = (Button) findViewById(R.id.btnHideSetting);
        if (null != btnHideSetting) {
            btnHideSetting.setOnClickListener(v -> toggleSettingsPanel(v));
        }
        TextView tvHeard = (TextView) findViewById(R.id.tvHeard);
        if (null != tvHeard) {
            tvHeard.setOnClickListener(v -> onHeardClicked(v));
        }
        TextView tvForget = (TextView) findViewById(R.id.tvForget);
        if (null != tvForget) {
            tvForget.setOnClickListener(v -> onForgetClicked(v));
        }
        TextView tvFamiliar = (TextView) findViewById(R.id.tvFamiliar);
        if (null != tvFamiliar) {
            tvFamiliar.setOnClickListener(v -> onFamiliarClicked(v));
        }
        Button btnSpeech = (Button) findViewById(R.id.btnSpeech);
        if (null != btnSpeech) {
            btnSpeech.setOnClickListener(v -> speakSelectedWord(v));
        }

        noteBookHelper = new WordActions(this);
        ImageView ivContentBtn = (ImageView) findViewById(R.id.ivContentBtn);
        if (null != ivContentBtn) {
            ivContentBtn.setOnClickListener(v -> showNoteBook(v));
        }

        Button btnItemNameSwitch = (Button) findViewById(R.id.ItemNameSwitchTag);
        if (null != btnItemNameSwitch) {
            btnItemNameSwitch.setOnClickListener(v -> toggleNameVisible(v));
        }
        Button btnItemInfoSwitch = (Button) findViewById(R.id.ItemInfoSwitchTag);
        if (null != btnItemInfoSwitch) {
            btnItemInfoSwitch.setOnClickListener(v -> toggleInfoVisible(v));
        }

        TextView itemTimeUp = (TextView) findViewById(R.id.ItemTimeUp);
        // Taps on the status line are routed to onTimeUpTouch.
        itemTimeUp.setOnTouchListener((v, event) -> onTimeUpTouch(v, event));

        RadioGroup playerGroup = (RadioGroup) findViewById(R.id.radioGroup);
        if (null != playerGroup) {
            if (playStyle == 0) {
                playerGroup.check(R.id.radioButton1);
            } else if (playStyle == 1) {
                playerGroup.check(R.id.radioButton2);
            } else if (playStyle == 2) {
                playerGroup.check(R.id.radioButton3);
            } else if (playStyle == 3) {
                playerGroup.check(R.id.radioButton4);
            }
            // The listener is attached after the initial check, so restoring the saved style does
            // not pass through onStyleChecked.
            playerGroup.setOnCheckedChangeListener((group, checkedId) -> onStyleChecked(group, checkedId));
        }
        ImageView ivPlay = (ImageView) findViewById(R.id.ivPlay);
        ivPlay.setOnClickListener(v -> onPlayClicked(v));
        ImageView ivStop = (ImageView) findViewById(R.id.ivStop);
        ivStop.setOnClickListener(v -> onStopClicked(v));

        ImageView ivPrevious = (ImageView) findViewById(R.id.ivPrevious);
        ivPrevious.setOnClickListener(v -> onPreviousClicked(v));
        ImageView ivNext = (ImageView) findViewById(R.id.ivNext);
        ivNext.setOnClickListener(v -> onNextClicked(v));

        ImageView ivBackward2Start = (ImageView) findViewById(R.id.ivBackward2start);
        ivBackward2Start.setOnClickListener(v -> onBackwardToStart(v));
        ImageView ivForward2End = (ImageView) findViewById(R.id.ivForward2end);
        ivForward2End.setOnClickListener(v -> onForwardToEnd(v));

        numWordsText = (TextView) findViewById(R.id.tvNumWords);
        String strWordIndex = (position + 1) + "/" + wordList.size();
        numWordsText.setText(strWordIndex);

        // refreshWord does not touch wordSeekBar, so it can run before the seek bar is set up.
        refreshWord();

        wordSeekBar = (SeekBar) findViewById(R.id.seekBarWords);
        wordSeekBar.incrementProgressBy(1);
        // The maximum is the last index, so progress equals position.
        wordSeekBar.setMax(wordList.size() - 1);
        wordSeekBar.setProgress(position);
        // The only place that assigns position during browsing and playback; every setProgress
        // call that changes the value passes through here.
        wordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                position = progress;
                String strWordIndex = (position + 1) + "/" + wordList.size();
                numWordsText.setText(strWordIndex);
                refreshWord();
            }
        });

        ((Button) findViewById(R.id.btnForeachMinus)).setOnClickListener(v -> decreaseRepeatCount(v));
        ((Button) findViewById(R.id.btnForeachPlus)).setOnClickListener(v -> increaseRepeat(v));
        Button btnWordsValue = (Button) findViewById(R.id.btnForeachValue);
        if (null != btnWordsValue) {
            btnWordsValue.setText(String.valueOf(repeatCount));
            btnWordsValue.setOnClickListener(v -> pickRepeat(v));
        }

        ((Button) findViewById(R.id.btnWordDelayMinus)).setOnClickListener(v -> decreaseDelay(v));
        ((Button) findViewById(R.id.btnWordDelayPlus)).setOnClickListener(v -> increaseDelay(v));
        Button btnWordDelayValue = (Button) findViewById(R.id.btnWordDelayValue);
        if (null != btnWordDelayValue) {
            DecimalFormat df = new DecimalFormat("#0.00");
            btnWordDelayValue.setText(df.format(delayMs / 1000.0));
            btnWordDelayValue.setOnClickListener(v -> showDelayPicker(v));
        }

        RadioGroup rgCountdownType = (RadioGroup) findViewById(R.id.RGCountdownType);
        if (null != rgCountdownType) {
            if (countdownType != CountdownType.Timer) {
                rgCountdownType.check(R.id.RBCounter);
            } else {
                rgCountdownType.check(R.id.RBTimer);
            }
        }
        ((RadioButton) findViewById(R.id.RBTimer)).setOnClickListener(v -> onTimerModeClicked(v));
        ((RadioButton) findViewById(R.id.RBCounter)).setOnClickListener(v -> onCounterModeClicked(v));

        CheckBox cbSpeechTimeLimit = (CheckBox) findViewById(R.id.cbSpeechTimeLimit);
        cbSpeechTimeLimit.setChecked(countdownEnabled);
        cbSpeechTimeLimit.setOnCheckedChangeListener((buttonView, isChecked) -> onTimeLimitToggled(buttonView, isChecked));

        ((Button) findViewById(R.id.btnWordTimeLimitMinus)).setOnClickListener(v -> decreaseTimeLimit(v));
        ((Button) findViewById(R.id.btnWordTimeLimitPlus)).setOnClickListener(v -> increaseTimeLimit(v));
        Button btnWordTimeLimitValue = (Button) findViewById(R.id.btnWordTimeLimitValue);
        if (null != btnWordTimeLimitValue) {
            if (countdownType != CountdownType.Timer) {
                btnWordTimeLimitValue.setText(String.valueOf(counterLimit));
            } else {
                btnWordTimeLimitValue.setText(String.format(Locale.getDefault(), "%02d:%02d", timeLimitSec / 60, timeLimitSec % 60));
            }
            btnWordTimeLimitValue.setOnClickListener(v -> pickTimeLimit(v));
        }

        SeekBar seekBarNFont = (SeekBar) findViewById(R.id.seekBarNFont);
        TextView textNFontSize = (TextView) findViewById(R.id.textNFontSize);
        String textSize = getString(R.string.NfontsizeSetting) + " (" + nFontSize + "dp)";
        textNFontSize.setText(textSize);

        seekBarNFont.incrementProgressBy(1);
        // Progress 0..81 plus 3 gives font sizes 3 to 84.
        seekBarNFont.setMax(81);
        seekBarNFont.setProgress(nFontSize - 3);
        seekBarNFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                nFontSize = progress + 3;
                String text = getString(R.string.NfontsizeSetting) + " (" + nFontSize + "dp)";
                ((TextView) findViewById(R.id.textNFontSize)).setText(text);
                refreshWord();
            }
        });

        SeekBar seekBarIFont = (SeekBar) findViewById(R.id.seekBarIFont);
        TextView textIFontSize = (TextView) findViewById(R.id.textIFontSize);
        textSize = getString(R.string.IfontsizeSetting) + " (" + iFontSize + "dp)";
        textIFontSize.setText(textSize);

        seekBarIFont.incrementProgressBy(1);
        seekBarIFont.setMax(81);
        seekBarIFont.setProgress(iFontSize - 3);
        seekBarIFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                iFontSize = progress + 3;
                String text = getString(R.string.IfontsizeSetting) + " (" + iFontSize + "dp)";
                ((TextView) findViewById(R.id.textIFontSize)).setText(text);
                refreshWord();
            }
        });

        RadioGroup rgSpeaks = (RadioGroup) findViewById(R.id.radioSpeak);
        if (null != rgSpeaks) {
            if (useWebSpeak) {
                rgSpeaks.check(R.id.RBByWeb);
            } else {
                rgSpeaks.check(R.id.RBByTTS);
            }
        }
        ((RadioButton) findViewById(R.id.RBByWeb)).setOnClickListener(v -> onWebSpeakSelected(v));
        ((RadioButton) findViewById(R.id.RBByTTS)).setOnClickListener(v -> onTtsSelected(v));

        if (useWebSpeak) {
            findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
            View tts_group = findViewById(R.id.tts_group);
            tts_group.setVisibility(View.GONE);
        } else {
            findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
            View chkChinaSound = findViewById(R.id.chkChinaSound);
            chkChinaSound.setVisibility(View.GONE);
        }

        CheckBox chkKeepScreenOn = (CheckBox) findViewById(R.id.chkKeepScreenOn);
        if (null != chkKeepScreenOn) {
            chkKeepScreenOn.setChecked(keepScreenOn);
            chkKeepScreenOn.setOnCheckedChangeListener((buttonView, isChecked) -> onKeepScreenToggled(buttonView, isChecked));
        }
        CheckBox chkSkipKnows = (CheckBox) findViewById(R.id.chkSkipKnows);
        if (null != chkSkipKnows) {
            chkSkipKnows.setChecked(skipKnows);
            chkSkipKnows.setOnCheckedChangeListener((buttonView, isChecked) -> onSkipKnowsToggled(buttonView, isChecked));
        }
        CheckBox chkChinaSound = (CheckBox) findViewById(R.id.chkChinaSound);
        if (null != chkChinaSound) {
            chkChinaSound.setChecked(chineseSound);
            chkChinaSound.setOnCheckedChangeListener((buttonView, isChecked) -> onChineseToggled(buttonView, isChecked));
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ((RadioButton) findViewById(R.id.radioNormal)).setOnClickListener(v -> setRingerNormal(v));
        ((RadioButton) findViewById(R.id.radioSlient)).setOnClickListener(v -> setRingerSilent(v));
        ((RadioButton) findViewById(R.id.radioVibrate)).setOnClickListener(v -> setRingerVibrate(v));

        volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVoiceVolume);
        // Seek bar units are the media stream's own volume steps.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setKeyProgressIncrement(1);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume, so the programmatic sync in onStart does not
                // write it back.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                }
            }
        });

        speedSeekBar = (SeekBar) findViewById(R.id.seekBarVoiceSpeed);
        speedSeekBar.incrementProgressBy(1);
        speedSeekBar.setMax(100);
        speedSeekBar.setProgress(speechSpeed);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speechSpeed = progress;
                if (tts != null) {
                    // Speed 50 gives rate 1.0 and 100 gives 2.0; values under 5 are raised to 0.1.
                    float speed = (float) (speechSpeed / 50.0);
                    if (speed < 0.1) {
                        speed = 0.1f;
                    }
                    tts.setSpeechRate(speed);
                }
            }
        });

        Button btnVoiceSpeedDefault = (Button) findViewById(R.id.btnVoiceSpeedDefault);
        if (null != btnVoiceSpeedDefault) {
            btnVoiceSpeedDefault.setOnClickListener(v -> resetSpeed(v));
        }

        pitchSeekBar = (SeekBar) findViewById(R.id.seekBarVoicePitch);
        pitchSeekBar.incrementProgressBy(1);
        pitchSeekBar.setMax(100);
        pitchSeekBar.setProgress(pitch);
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pitch = progress;
                if (tts != null) {
                    // Pitch uses the same scale as the speech rate: 50 gives 1.0.
                    float speed = (float) (pitch / 50.0);
                    if (speed < 0.1) {
                        speed = 0.1f;
                    }
                    tts.setPitch(speed);
                }
            }
        });
        Button btnVoicePitchDefault = (Button) findViewById(R.id.btnVoicePitchDefault);
        if (null != btnVoicePitchDefault) {
            btnVoicePitchDefault.setOnClickListener(v -> resetPitch(v));
        }

        ImageView ivStar = (ImageView) findViewById(R.id.tvStar);
        if (ivStar != null) {
            ivStar.setOnClickListener(v -> onStarClicked(v));
            // Tap opens the star picker and long press toggles between no star and level 3.
            ivStar.setOnLongClickListener(v -> toggleStar(v));
        }

        // Ad
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // The banner is created only when isOptionOne is false; any failure while adding it is
            // printed and the screen carries on.
            if (AppUtils.isOptionOne(this)) {
                layout.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            if ((adView != null) && (layout != null)) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                layout.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the shared timer, the ad view, pending chain steps and the tts engine; idle is set
     * first so late callbacks do not continue.
     */
    @Override
    public void onDestroy() {
        cancelTimer();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        idle = true;
        speakHandler.removeCallbacksAndMessages(null);
        if (null != tts) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        super.onDestroy();
    }

    /**
     * Finishes tts setup: ttsReady records whether Korean is available, saved rate and pitch are
     * applied, and the completion listener that drives the chain is installed.
     */
    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        if (TextToSpeech.SUCCESS == status) {
            if (null != tts) {
                try {
                    // setLanguage returns a negative code when the language is missing or
                    // unsupported.
                    AppState.getInstance().ttsReady = (tts.setLanguage(Locale.KOREAN) >= 0);
                    float speed = (float) (speechSpeed / 50.0);
                    if (speed < 0.1) {
                        speed = 0.1f;
                    }
                    // -1 is TextToSpeech.ERROR; the toast reports it but setup continues.
                    if (-1 == tts.setSpeechRate(speed)) {
                        Toast.makeText(this, "Unsupport speech rate.", Toast.LENGTH_SHORT).show();
                    }
                    speed = (float) (pitch / 50.0);
                    if (speed < 0.1) {
                        speed = 0.1f;
                    }
                    if (-1 == tts.setPitch(speed)) {
                        Toast.makeText(this, "Unsupport pitch adjustment.", Toast.LENGTH_SHORT).show();
                    }

                    if (Build.VERSION.SDK_INT >= 15) {
                        // The progress listener exists from API 15; earlier versions get no
                        // completion callback from this code.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            @Override
                            public void onError(String utteranceId) {
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // Only the "@" marker at the end of a queued word continues the
                                // chain; the "S" marker at its start is ignored.
                                if ((utteranceId.charAt(0) == '@')) {
                                    playNext(false);
                                }
                            }

                        });
                    }
                    // Success returns here; a failed status, a missing engine or an exception
                    // falls through to the error toast.
                    return;
                } catch (Exception ex) {
                }
            }
        }
        Toast.makeText(this, R.string.speak_err, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        if (null != adView) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * The typeface is reapplied to the name and meaning views on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != adView) {
            adView.resume();
        }
        AppUtils.applyTypeface(this, false,
                (TextView) findViewById(R.id.ItemName),
                (TextView) findViewById(R.id.ItemInfo));
    }

    /**
     * Syncs the ringer radio group and the volume seek bar with the system, which may have changed
     * while the screen was away.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The check skips the sync when onCreate returned before the audio manager was fetched.
        if (null != audioManager) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            RadioGroup group = (RadioGroup) findViewById(R.id.radioSoundMode);
            if (null != group) {
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        group.check(R.id.radioNormal);
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        group.check(R.id.radioSlient);
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        group.check(R.id.radioVibrate);
                        break;
                    default:
                        break;
                }
            }
            if (volumeSeekBar != null) {
                volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    /**
     * Settings are saved whenever the activity leaves the screen.
     */
    @Override
    public void onStop() {
        saveSettings();
        super.onStop();
    }

    /**
     * Continues the chain only for a "@" marker carrying the index of the most recently queued
     * word.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        if ((utteranceId.charAt(0) == '@')) {
            // The id is "@" followed by the position, so the text after the first character parses
            // as that index.
            int nUtterance = Integer.valueOf(utteranceId.substring(1));
            if (nUtterance == lastUtteranceIndex) {
                playNext(false);
            }
        }
    }

    /**
     * Web chain step completion: decides whether to repeat the English word, speak the meaning,
     * pause before the next word or stop; outside a running web chain it stops playback.
     */
    @Override
    public void onSpeakFinished() {
        if (useWebSpeak && !idle) {
            // The English step continues only when repeatIndex wraps to 0: with repeatCount 2, the
            // first finish sets it to 1 and repeats, and the second sets it to 0 and moves on.
            // Other steps always move on.
            boolean shouldContinue = (speakStep != SpeakStep.eEnglish) || ((repeatIndex = (repeatIndex + 1) % repeatCount) == 0);
            if (shouldContinue) {
                // Steps advance modulo eEnd, so eEnglish goes to eChina, eChina to eDelay and
                // eDelay back to eEnglish.
                speakStep = SpeakStep.values()[(speakStep.ordinal() + 1) % SpeakStep.eEnd.ordinal()];
                // With meaning sound off, the meaning step is passed over straight to eDelay.
                if ((speakStep == SpeakStep.eChina) && !chineseSound) {
                    speakStep = SpeakStep.values()[(speakStep.ordinal() + 1) % SpeakStep.eEnd.ordinal()];
                }
                // Single-word style ends after the word; other styles move the step back to
                // eEnglish and start the next word after delayMs.
                if (speakStep == SpeakStep.eDelay) {
                    if (0 == playStyle) {
                        stopPlayback();
                        return;
                    }

                    // Waits out the whole gap before the next word is started.
                    speakStep = SpeakStep.values()[(speakStep.ordinal() + 1) % SpeakStep.eEnd.ordinal()];
                    speakHandler.postDelayed(() -> playNext(true), delayMs);
                    return;
                }
                // The step wraps to eEnglish only when it was eDelay on entry; the next word then
                // starts at once.
                if (speakStep == SpeakStep.eEnglish) {
                    playNext(true);
                    return;
                }
            }
            // Repeats and the meaning step are spoken after a 500 ms pause on speakHandler, which
            // is bound to the main Looper.
            speakHandler.postDelayed(() -> speakEntry(), 500);
        } else {
            // Also reached for tts callbacks or after a stop, so a finished task never restarts an
            // idle chain.
            stopPlayback();
        }
    }

    /**
     * API 24 and later need an explicit mode for fromHtml; FROM_HTML_MODE_LEGACY matches the older
     * single-argument call.
     */
    private Spanned toHtml(String text) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }
}
