/*
 * Binds a list of string maps to the rows of an adapter view, one dict_row layout per row, and
 * connects each row's controls back to the adapter. getView reads entries of each map ("Kr", "Ch"
 * or "UsI", "So", "Da", "Mk", "dsp") to choose visibility, HTML text with an inline icon resolved
 * through getDrawable, score colours and a star swatch. Per-row touch listeners turn taps into
 * note, dictionary, web lookup or binding actions through WordActions. The score/date dialog, mark
 * picker and bulk setters change the same shared maps, flag the WordBook singleton and call
 * notifyDataSetChanged to redraw. Speech goes to SpeakTask when web speech is on and the network
 * was available, and otherwise to a TextToSpeech engine that this adapter creates and initialises
 * through onInit.
 */
package com.valrivel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.picker.WordActions;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the TextToSpeech init listener, passed in the constructor. It is also the
 * Html.ImageGetter used by toSpanned, so the <img src=.../> tags that getView appends are resolved
 * by getDrawable below.
 */
public class DictionaryAdapter extends BaseAdapter implements TextToSpeech.OnInitListener, Html.ImageGetter {
    // layout variables
    private LayoutInflater inflater;
    /**
     * Index 0 colours the name text and index 1 the info text; indices 2 and 3 alternate as row
     * backgrounds by position parity. setColor writes any index, so an index outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int colors[] = { 0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0F7F7E3};
    /**
     * Holds the caller's list itself, not a copy. removeUnflagged, setDateAll, setScoreAll,
     * updateMarks and the row handlers change its maps and its membership in place. A null list
     * makes getCount return 0 and makes getView return the bare row.
     */
    private List<Map<String, String>> items;
    /**
     * Set from network availability at construction and afterwards only through setFlags. It gates
     * web speech and the web lookup on info text, and it decides whether the name icon is the "3"
     * variant.
     */
    private boolean webLookupEnabled = false;
    private boolean useWebSpeak = true;
    /**
     * Set while a speak request is in flight and cleared by resetSpeaking two seconds later, so
     * taps within that window are dropped.
     */
    private boolean speaking = false;
    private boolean webChineseSound = false;
    /**
     * Once a setLanguage call fails, this flag and ttsEnglishOk flip to false, and nothing in this
     * adapter sets them back. The failing language is therefore skipped for the rest of the
     * adapter's life.
     */
    private boolean ttsSecondaryOk = true;
    private boolean ttsEnglishOk   = true;
    private TextToSpeech tts = null;
    /**
     * Base size passed to TextView.setTextSize for the info text; the name text uses this value
     * plus 2.
     */
    private float	textSize = 2.0f;
    /**
     * In modes 0 and 1 each row shows a switch button, and an item holding a "dsp" entry shows
     * both halves. Mode 2 always shows both halves and hides the switch.
     */
    private int 	displayMode = 2; // 0 = Korean only, 1 = translation only, 2 = both
    /**
     * Tapping the number field opens the ScoreDateClickListener dialog only when this is true and
     * the score or the date is shown.
     */
    private boolean scoreEditable = false;
    private boolean showScore = true;
    private boolean showDate = true;
    private boolean showStar = true;
    /**
     * When true, rows and speech use an item's "UsI" text instead of "Ch" wherever the item has a
     * "UsI" entry.
     */
    private boolean showUsage = false;
    /**
     * Item last opened by showMarkPicker or cycleMark; setMarkValue writes into whichever item
     * this holds when the picker calls back.
     */
    private HashMap<String, String> selectedItem = null;
    /**
     * Created in the constructor. getView and the touch listeners call into it for notes,
     * dictionary lookup, note choosing and binding.
     */
    private WordActions dictHelper = null;
    /**
     * Reloaded in setTextSize; while null, rows keep the layout's own typeface.
     */
    private Typeface typeface = null;

    // Used to support notification interface
    public interface OnChangeListener {
        /**
         * Called after a score/date edit is saved, right after notifyDataSetChanged.
         */
        void onChanged();
    }

    /* item holder structure */
    private class ViewHolder {
        /**
         * Cached child views of one dict_row, stored as the row's tag so recycled rows skip
         * findViewById.
         */
        TextView itemName;
        TextView info;
        TextView number;
        ImageView star;
        Button   speechButton;
        Button   switchButton;
    }

    /* click listener on score and date information */
    private class ScoreDateClickListener implements View.OnClickListener {
        /**
         * Row position captured when getView attached this listener. The item is looked up again
         * through itemAt at click time, so the handler sees whatever item sits at that position
         * then and returns early when there is none.
         */
        private int position;

        ScoreDateClickListener(int position) {
            this.position = position;
        }

        // edit the score
        private void editScore(final Button scoreBox, View viewAnchor) {
            // Parses the button's current text as the start value, using 0 for text that is not an
            // integer, and opens a range picker bounded to -20..60. The chosen value is written
            // back only to the button; nothing is stored until saveEdit runs.
            int val = 0;
            try {
                val = Integer.valueOf(scoreBox.getText().toString().trim());
            } catch(Exception e) {
                val = 0;
            }
            AppUtils.showRangeDialog(inflater.getContext(), -20, 60, val,
                "score",
                (value) -> {
                    try {
                        scoreBox.setText(String.valueOf(value));
                    } catch (Exception e) { }
                });
        }

        // edit the date
        private void pickDate(final Button dateBox, View viewAnchor) {
            try {
                // Opens a date picker preset to today. The chosen date is written only to the
                // button, as text in the same form that getView later shows from "Da".
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // Months are counted as year*12+month so the threshold works across year
                // boundaries. If today's count is N, a picked date with count N-10 is below N-9
                // and shows the infinity sign. N-9 itself is formatted as month/day.
                final int inactiveMonth = year*12 + month - 9; // inactive after 9 months

                // Launch Date Picker Dialog
                DatePickerDialog dpd = new DatePickerDialog(inflater.getContext(),
                        (view, year1, monthOfYear, dayOfMonth) -> {
                            String dateStr;
                            int itemMo = year1*12 + monthOfYear;
                            // The zero-based monthOfYear is shifted by one, and both month and day
                            // are zero-padded to two digits.
                            if (itemMo < inactiveMonth)
                                dateStr = "\u221E"; // infinity
                            else
                                dateStr = String.format(Locale.getDefault(), "%02d/%02d", (monthOfYear + 1), dayOfMonth);
                            dateBox.setText(dateStr);
                        }, year, month, day);
                dpd.show();
            } catch(Exception e) { }
        }

        // save the changes to score and date
        private void saveEdit(final Button scoreBox, final Button dateBox,
                           DialogInterface dialog, int id) {
            // Reads both buttons as they stand when OK is pressed. An unparsable score becomes 0,
            // and the date is passed as raw trimmed text, which may be the infinity sign.
            // WordBook.setScore receives both values together with the item map.
            int val = 0;
            try {
                val = Integer.valueOf(scoreBox.getText().toString().trim());
            } catch(Exception e) {
                val = 0;
            }
            try {
                String dateStr = dateBox.getText().toString().trim();
                // The item is fetched by position again here. If that position no longer exists,
                // nothing is stored, but the adapter still redraws and notifies the change
                // listener.
                HashMap<String, String> item = itemAt(position);
                if (null != item) {
                    WordBook wb = WordBook.getInstance();
                    wb.setScore(item, val, dateStr);
                }
                // Redraws the rows so the new score and date show, then tells the registered
                // listener, if any, that an entry changed.
                DictionaryAdapter.this.notifyDataSetChanged();
                if( changeListener != null)
                    changeListener.onChanged();
            } catch( Exception e) { }
        }

        // User has clicked the score and/or date button
        @Override
        public void onClick(View v) {
            // Display popup with provision to set score and everything
            HashMap<String, String> item = itemAt(position);
            // Builds the dialog in code: two horizontal rows, each a label plus a button preloaded
            // from the item's "So" or "Da" entry when present. The buttons open the range picker
            // and the date picker. Only OK copies their text into the item, through saveEdit.
            if (null == item) {
                return;
            }
            LinearLayout lvDlgLayout = new LinearLayout(inflater.getContext());
            lvDlgLayout.setOrientation(LinearLayout.VERTICAL);
            final Button dlgInput;
            final Button dateInput;
            {
                LinearLayout dlgLayout1 = new LinearLayout(inflater.getContext());
                dlgLayout1.setOrientation(LinearLayout.HORIZONTAL);
                TextView dlgText = new TextView(inflater.getContext());
                dlgText.setText(R.string.test_score);
                dlgLayout1.addView(dlgText);
                dlgInput = new Button(inflater.getContext());
                if (item.containsKey("So"))
                    dlgInput.setText(item.get("So"));
                dlgInput.setOnClickListener((v1) -> editScore(dlgInput, v1));
                dlgLayout1.addView(dlgInput);
                lvDlgLayout.addView(dlgLayout1);
            }
            {
                LinearLayout dlgLayout2 = new LinearLayout(inflater.getContext());
                dlgLayout2.setOrientation(LinearLayout.HORIZONTAL);
                TextView dlgText = new TextView(inflater.getContext());
                dlgText.setText(R.string.test_date);
                dlgLayout2.addView(dlgText);
                dateInput = new Button(inflater.getContext());
                if (item.containsKey("Da"))
                    dateInput.setText(item.get("Da"));
                dateInput.setOnClickListener((v1) -> pickDate(dateInput, v1));
                dlgLayout2.addView(dateInput);
                lvDlgLayout.addView(dlgLayout2);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
            // Cancel drops the edited button texts; the item is untouched because edits live only
            // on the buttons until saveEdit.
            builder.setView(lvDlgLayout)
                    .setPositiveButton(R.string.ok, (dialog, id) ->
                            saveEdit(dlgInput, dateInput, dialog, id))
                    .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            builder.show();
        }
    }

    /* On touch listener for the name and information screen.
     * These retain the original text coordinates and compute
     * the click point when released from pressed state. */
    private class ItemGestureTouchListener implements View.OnTouchListener {
        private int position;
        /**
         * Passed from getView as isHighlightable; it is false only for the "3" icon case. It
         * blocks only the dictionary lookup, not the long-press note chooser or the icon binding.
         */
        private boolean actionAllowed;
        /**
         * Coordinates and time of the last ACTION_DOWN, compared against ACTION_UP to tell a tap
         * from a drag or a long press.
         */
        private int downX = 0;
        private int downY = 0;
        private long downTime = 0;

        ItemGestureTouchListener(int position, boolean actionAllowed) {
            this.position = position;
            this.actionAllowed = actionAllowed;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent m) {
            // Returns true for every event, so the view's own click handling never sees these
            // touches; only ACTION_DOWN and ACTION_UP do any work.
            int x = (int) m.getX();
            int y = (int) m.getY();
            int action = m.getActionMasked();

            switch (action) {
                default:
                    break;

                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    downTime = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP: {
                    // ignore if touch has moved too far
                    if (Math.abs(x - downX) > 5 || Math.abs(y - downY) > 5)
                        break;

                    // delay of >1sec indicates an intentional long press
                    long eclapsedTime = System.currentTimeMillis() - downTime;
                    // A release within 5 pixels of the press point on both axes counts as a tap.
                    // If it was held for more than 1000 ms it opens the note chooser; a shorter
                    // tap is mapped to a character offset.
                    if (eclapsedTime > 1000) {
                        // Note dialog
                        HashMap<String, String> item = itemAt(position);
                        if ((null != item) && (null != dictHelper)) {
                            dictHelper.openNoteChooser(item);
                        }
                    } else {
                        // Tap: dictionary lookup for single tap
                        TextView tv = (TextView) v;
                        Layout layout = tv.getLayout();
                        if ((null == layout) || (null == dictHelper)) {
                            // No dictionary? Don't continue...
                            break;
                        }
                        // Get character position from x-y position in text region
                        int line = layout.getLineForVertical(y);
                        // Maps the touch to a character index in the laid-out text. That text is
                        // "Kr", an en space, and the single character that Html.fromHtml puts in
                        // for the icon image.
                        int offset = layout.getOffsetForHorizontal(line, x);

                        HashMap<String, String> item = itemAt(position);
                        if (null == item) {
                            break;
                        }

                        // Check for cursor past end of text.
                        int maxOffset = tv.getText().toString().length() - 1;
                        // For a text of length L, index L-1 is the icon. A tap on an earlier
                        // character opens the dictionary when allowed; a tap on the icon or past
                        // the end binds the item to the view instead.
                        if (maxOffset > offset) {
                            if (this.actionAllowed)
                                dictHelper.openDictionary(item);
                        } else {
                            dictHelper.bind(v, item);
                        }
                    }
                }
                break;
            }
            // We've consumed the event...
            return true;
        }
    }

    /* On touch listener for a word contained in the translation text */
    private class WordLookupTouchListener implements View.OnTouchListener {
        private int position;
        WordLookupTouchListener(int position) { this.position = position; }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent m) {
            int x = (int) m.getX();
            int y = (int) m.getY();
            int action = m.getActionMasked();
            switch (action) {
                default:
                    break;

                case MotionEvent.ACTION_UP:
                    // Only ACTION_UP is handled. The offset refers to the displayed text, so the
                    // stored text is passed through toSpanned below; otherwise HTML tags would
                    // shift the indexes.
                    TextView tv = (TextView) v;
                    Layout layout = tv.getLayout();
                    if (null == layout) {
                        // Not initialized yet?
                        break;
                    }

                    int line = layout.getLineForVertical(y);
                    int offset = layout.getOffsetForHorizontal(line, x);
                    final HashMap<String, String> item = itemAt(position);
                    if (null == item)
                        break;
                    String simpText = null;

                    // Uses the same source text that getView chose for the info view, so the
                    // offset refers to the same characters.
                    if (showUsage && item.containsKey("UsI"))
                        simpText = item.get("UsI");
                    else
                        simpText = item.get("Ch");

                    // Now get clicked text and break down into words
                    if ((null == simpText) || (0 == simpText.length()))
                        break;

                    Spanned spanned = toSpanned( simpText);
                    simpText = spanned.toString();
                    // Separators become spaces so the search below only splits on spaces. Each
                    // replacement is one character for one character, so the offset stays valid.
                    simpText = simpText.replaceAll("[,;()]", " "); // ignore separators
                    int start = 0;

                    // Compute selected word range
                    int lastSpace = 0;  // currently, leading space last space found
                    // Scans spaces from left to right. Each space before the offset moves start
                    // just past it, and the first space at or after the offset becomes end. For
                    // "to go  run" touched at offset 4, the space at 2 gives start 3 and the space
                    // at 5 gives end 5, so the word is "go". The search begins at index 1, so a
                    // space at index 0 never sets start.
                    int end = simpText.length();
                    do {
                        int nextSpace = lastSpace + 1;
                        nextSpace = simpText.indexOf(" ", nextSpace);
                        if (-1 != nextSpace) {
                            if (nextSpace < offset) {
                                start = nextSpace+1;
                            } else {
                                end = nextSpace;
                            }
                        }
                        lastSpace = nextSpace;
                    } while (-1 != lastSpace && (lastSpace < offset));
                    // back up over any punctuation
                    char ch = simpText.charAt(end - 1);
                    // Trims one trailing punctuation mark so a word at the end of a sentence is
                    // looked up without it.
                    if ((ch == '.') || (ch == ',') ||
                            (ch == ';') || (ch == '?') ) {
                        end -= 1;
                    }

                    // String selected
                    if (start < end) {
                        String word = simpText.substring(start, end);
                        // discard context (before)
                        int p0 = word.lastIndexOf(".");
                        // Keeps only the part after the last period, so "abc.go" is looked up as
                        // "go".
                        if (-1 != p0) {
                            word = word.substring(p0+1);
                        }
                        // Look up in web dictionary
                        if (webLookupEnabled) {
                            // The word reaches to_web_activity through a Bundle under the key
                            // "searchkey"; when webLookupEnabled is false, a tap selects a word
                            // but launches nothing.
                            Intent intent = new Intent(inflater.getContext(), to_web_activity.class);
                            Bundle b = new Bundle();
                            b.putString("searchkey", word);
                            intent.putExtras(b);  // stuff value into intent
                            inflater.getContext().startActivity(intent);
                        }
                    }

                    break;
            }
            return true;
        }
    }

    // click listener attached to UI
    private OnChangeListener changeListener = null;

    /* Construct the adapter around the given list of words. */
    public DictionaryAdapter(Context context, List<Map<String, String>> list, float textSize) {
        // Keeps the passed list itself and starts TextToSpeech with this adapter as listener, so
        // ttsReady is only set later, in onInit. The network check happens once, here. Both speech
        // preferences default to true when unset, and keep their field defaults when no
        // preferences are returned.
        this.inflater = LayoutInflater.from(context);
        this.items = list;
        this.textSize = textSize;
        tts = new TextToSpeech(context, this);
        webLookupEnabled = AppUtils.isNetworkAvailable(context);
        SharedPreferences settings = AppUtils.getPrefs(context);
        if (null != settings) {
            useWebSpeak = settings.getBoolean("UseWebSpeak", true);
            webChineseSound = settings.getBoolean("web_chinese_snd", true);
        }
        dictHelper = new WordActions(inflater.getContext());
        typeface = AppUtils.getCustomTypeface(context);
    }

    /* release the speech lock */
    private void resetSpeaking() {
        // Release the speak lock (if it was set)
        speaking = false;
    }

    /* Speak the word using internet download */
    private void speakWeb(final String simpText, int langOpt) {
        // Speaks the translation through a SpeakTask with the given language option. It does
        // nothing when translation sound is off or the text is null or empty. It is the follow-up
        // callback handed to the first SpeakTask in speakItem.
        if (!webChineseSound || simpText == null || simpText.length() == 0) {
            return;
        }
        new SpeakTask(inflater.getContext(), langOpt, simpText, true, null).execute();
    }

    /* Speak the word specified (with sound to be downloaded from web if possible) */
    private void speakItem(int position, View view) {
        // Builds the two texts to speak for a row, "Kr" and the translation, then sends them
        // either to SpeakTask (web path) or to the TextToSpeech engine. A repeat tap within two
        // seconds is ignored through the speaking flag, which a delayed Handler post clears.
        HashMap<String, String> item = itemAt(position);
        if (null == item) {
            return;
        }

        String korText = item.get("Kr");
        if ((korText != null) && (korText.length() > 0)) {
            // Replaces commas with spaces, otherwise tts runs words together
            korText = toSpanned(korText).toString();
            // After HTML is stripped, commas, periods, tildes, ellipses and hyphens become spaces
            // so the engine pauses between words.
            korText = korText.replaceAll("[,.~…-]", " ");
        }

        // Ignore while a previous request is still speaking
        if (speaking)
            return;

        // Since the speaking flag is set, we need to reset it on completion
        new Handler().postDelayed(() -> resetSpeaking(), 2000);
        // This is in the context of the UI thread, so the lock is safe
        speaking = true;

        // langOpt defaults to 2 and is only recomputed when translation sound is on. The local
        // engine branch later maps 2 and 3 to Locale.CHINA, 5 to Locale.JAPAN and any other value
        // to Locale.US.
        int langOpt = 2;
        String simpText = null;

        if (webChineseSound) {
            String simpText0 = (showUsage && item.containsKey("UsI")) ? item.get("UsI") : item.get("Ch");
            int langIndex = AppUtils.getLanguageIndex(inflater.getContext());
            // Language index 1 or 2 cuts the text with truncateText(…, 4). If the text contains
            // any character that encodes to more than one byte, Latin letters, braces and
            // parentheses are removed. Index 1 then picks langOpt 3, and index 2 keeps 2.
            if ((langIndex == 1) || (langIndex == 2)) // Chinese user dictionary?
            {
                langOpt = 2;
                simpText0 = AppUtils.truncateText(simpText0, 4);
                if ((simpText0 != null) && (simpText0.getBytes().length != simpText0.length())) {
                    simpText0 = simpText0.replaceAll("[a-zA-Z{}()]", ""); // remove any English
                }
                if (langIndex == 1) {
                    langOpt = 3;
                }
            } else {
                // Any other index uses truncateText(…, 15) and sets langOpt to 5 for index 3, or
                // to 0 otherwise.
                langOpt = (langIndex == 3) ? 5 : 0;
                simpText0 = AppUtils.truncateText(simpText0, 15);
                // drop a short leading prefix that ends in a period
                int sep = (simpText0 != null) ? simpText0.indexOf('.') : -1;
                // A period within the first five characters marks a prefix. The prefix is dropped
                // when the period's index is under 3 or the text starts with a listed letter, and
                // only if more than one character follows. "v. to run" (period at 1) speaks " to
                // run". "adj. big" (period at 3, starts with 'a') speaks " big". "home. x" keeps
                // its text.
                if ((sep != -1) && (sep < 5)) {
                    char firstChar = Character.toLowerCase(simpText0.charAt(0));
                    if ((sep < 3)
                            || (firstChar == 'a')
                            || (firstChar == 'c')
                            || (firstChar == 'e')
                            || (firstChar == 'i')
                            || (firstChar == 'n')
                            || (firstChar == 'p')
                            || (firstChar == 'v')) {
                        String rest = simpText0.substring(sep + 1);
                        if (rest.length() > 1) {
                            simpText0 = rest;
                        }
                    }
                }
            }

            simpText = simpText0;

            if (null != simpText) {
                // Applies the same separator-to-space replacement as for "Kr", after the prefix
                // trimming.
                simpText = simpText.replaceAll("[,.~…-]", " ");
            }
        }
        // Is internet access allowed and available?
        if (webLookupEnabled && useWebSpeak) {
            // Internet synthesizer, followed by the translation
            if (korText != null) {
                // Stop with new command!
                SpeakTask.stopAll(); // if new speak command occurs
                // The web path stops any running SpeakTask, speaks "Kr" with option 4, and hands
                // over a callback that calls speakWeb with the translation. When "Kr" is null,
                // nothing is spoken, not even the translation.
                final String nextText = simpText;
                final int nextLang = langOpt;
                SpeakTask speakTask = new SpeakTask(inflater.getContext(), 4,
                        korText, true,
                        () -> speakWeb(nextText, nextLang)
                );
                speakTask.execute();
            }
        } else {
            // The local engine is used only when onInit reported success and shutdownSpeech has
            // not cleared tts; otherwise the tap only sets the speaking flag.
            if (AppState.getInstance().ttsReady && (null != tts)) {
                // Android tts function
                if (korText != null) {
                    // Text whose default-charset encoding has as many bytes as characters counts
                    // as English. It is spoken with Locale.US, after which the engine is set back
                    // to Korean. Other text is spoken in Korean. QUEUE_FLUSH cuts off anything
                    // still playing.
                    boolean isEnglish = korText.getBytes().length == korText.length();
                    if (isEnglish && ttsEnglishOk) {
                        int result = tts.setLanguage(Locale.US);
                        if (result < 0) {
                            ttsEnglishOk = false;
                        } else {
                            tts.speak(korText, TextToSpeech.QUEUE_FLUSH, null);
                        }
                        tts.setLanguage(Locale.KOREAN); // restore Korean
                    } else
                        tts.speak(korText, TextToSpeech.QUEUE_FLUSH, null);
                }
                // then speak the translation
                if (webChineseSound && simpText != null) {
                    boolean isEnglish = simpText.getBytes().length == simpText.length();
                    // Non-English translation text, and English text once the US locale has
                    // failed, go to the langOpt branch. English text with a working US locale goes
                    // to the else branch below.
                    if (!isEnglish || !ttsEnglishOk)
                    {
                        // This early return happens before this branch calls setLanguage, so the
                        // engine is still on Korean.
                        if (!ttsSecondaryOk)
                            return; // secondary language unavailable

                        // choose language and fallback
                        if ((langOpt == 2)
                                || (langOpt == 3)) {
                            int result = tts.setLanguage(Locale.CHINA);
                            if (result < 0)
                                ttsSecondaryOk = false;
                            else {
                                // Each translation is queued with QUEUE_ADD after 750 ms of
                                // silence, so it plays after the Korean text instead of replacing
                                // it.
                                tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                tts.speak(simpText, TextToSpeech.QUEUE_ADD, null);
                            }
                        } else if (langOpt == 5) {
                            int result = tts.setLanguage(Locale.JAPAN);
                            if (result < 0)
                                ttsSecondaryOk = false;
                            else {
                                tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                tts.speak(simpText, TextToSpeech.QUEUE_ADD, null);
                            }
                        } else {
                            int result = tts.setLanguage(Locale.US);
                            if (result < 0)
                                ttsSecondaryOk = false;
                            else {
                                tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                                tts.speak(simpText, TextToSpeech.QUEUE_ADD, null);
                            }
                        }
                    } else
                    {
                        // Play English
                        int result = tts.setLanguage(Locale.US);
                        if (result < 0)
                            ttsEnglishOk = false;
                        else {
                            tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
                            tts.speak(simpText, TextToSpeech.QUEUE_ADD, null);
                        }
                    }
                    // Sets the engine back to Korean so the next "Kr" text starts in that
                    // language, whichever branch ran above.
                    tts.setLanguage(Locale.KOREAN); // restore Korean
                }
            }
        }
    }

    /* retrieves drawables/icons for substitution into item strings. */
    @Override
    public Drawable getDrawable(String source) {
        // Resolves the src of the img tags built in getView. A first character '1' gives
        // note_book, '2' gives arrow_right, and anything else, including the "3" used without
        // network, gives no_wifi. A second character 'C' stacks user_upright over that icon in a
        // LayerDrawable.
        int id = R.drawable.no_wifi; // default (unknown)
        char sourcechar = source.charAt(0);
        switch (sourcechar) {
            default:
                break;
            case '1':
                id = R.drawable.note_book;
                break;
            case '2':
                id = R.drawable.arrow_right;
                break;
        }
        Drawable d = ContextCompat.getDrawable(inflater.getContext(), id);
        if((source.length() > 1) && (source.charAt(1) == 'C')) {
            Drawable d2 = ContextCompat.getDrawable(inflater.getContext(), R.drawable.user_upright);
            Drawable[] layers = new Drawable[2];
            layers[0] = d;
            layers[1] = d2;
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // Both results get square bounds of the star_button_size dimension, since an inline
            // image needs bounds to be laid out within the text line.
            layerDrawable.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
            return layerDrawable;
        } else {
            d.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
            return d;
        }
    }

    /* converts HTML text, resolving images through getDrawable. */
    private Spanned toSpanned(String s) {
        // Parses the string as HTML with this adapter as image getter, using the flags overload on
        // API 24 and later and the older overload below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY, DictionaryAdapter.this, null);
        else
            return Html.fromHtml(s, DictionaryAdapter.this, null);
    }

    /* retrieves the item at the specified position. */
    private HashMap<String, String> itemAt(int position) {
        // Returns the item map or null, relying on getItem's checks for bounds and a null list;
        // the cast assumes list entries are HashMaps.
        HashMap<String, String> item = (HashMap<String, String>) getItem(position);
        return item;
    }

    /* toggles the 'displayed' flag of the item. */
    private void toggleMarked(int position, View v) {
        // Adds "dsp" with value "1" when absent and removes it when present. In modes 0 and 1,
        // getView shows both halves of a row only while the key exists.
        HashMap<String, String> item = itemAt(position);
        if (null != item) {
            if (item.containsKey("dsp")) {
                item.remove("dsp");
            } else {
                item.put("dsp", "1");
            }
            this.notifyDataSetChanged();
        }
    }

    private void setMarkValue(int val) {
        // Stores the picked mark as one character with code '0'+val, so val 3 becomes "3", then
        // flags the WordBook marks as dirty and redraws.
        if( selectedItem != null ) {
            selectedItem.put("Mk", String.valueOf((char) (val + (int) '0')));
            // Reflect changes back to session wordbook
            WordBook wb = WordBook.getInstance();
            wb.setMarksDirty(true);
            this.notifyDataSetChanged();
        }
    }

    /* shows the mark picker for the item */
    private void showMarkPicker(int position, View v) {
        // Remembers the item in selectedItem for setMarkValue and reads the current mark from the
        // first character of "Mk", with absence meaning 0. It then opens the star picker anchored
        // on the tapped view with that value.
        selectedItem = itemAt(position);
        if (selectedItem == null) {
            return;
        }

        int defaultVal = 0;
        // Get last value
        if (selectedItem.containsKey("Mk")) {
            defaultVal = ((int) selectedItem.get("Mk").charAt(0)) - (int) ('0');
        }
        AppUtils.showStarPicker(inflater.getContext(), null, v, true, defaultVal, true,
                (val) -> setMarkValue(val) );
    }

    /* long-click alternative for the star button */
    private boolean cycleMark(int position, View v) {
        selectedItem = itemAt(position);
        if (selectedItem != null) {
            // Note serves as more convenient way of flagging
            if (selectedItem != null)
            {
                // A missing mark or '0' becomes "3", and any other mark becomes "0", so repeated
                // long presses alternate between 3 and 0.
                if (!selectedItem.containsKey("Mk") || '0' == selectedItem.get("Mk").charAt(0))
                    selectedItem.put("Mk", "3");
                else
                    selectedItem.put("Mk", "0");
            }
            // Reflect changes back to session wordbook
            WordBook wb = WordBook.getInstance();
            wb.setMarksDirty(true);
            this.notifyDataSetChanged();
        }
        // Returning true marks the long click as consumed, so the star's short-click picker does
        // not also open.
        return true;
    }

    /* called by the attached activity */
    public void setShowDate(boolean enable, boolean refresh) {
        // Each display setter here only stores its flag and redraws when refresh is true, so a
        // caller changing several settings can pass false for all but the last.
        showDate = enable;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    public void setShowScore(boolean enable, boolean refresh) {
        showScore = enable;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    public void setShowStar(boolean showStar, boolean refresh) {
        this.showStar = showStar;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    public void setScoreEditable(boolean editable, boolean refresh) {
        scoreEditable = editable;
        if (refresh)
            this.notifyDataSetChanged();
    }

    /* clears the 'displayed' flag possibly left on some of the items. */
    public void clearDisplayed(boolean refresh) {
        // Removes "dsp" from every non-null item, so in modes 0 and 1 every row falls back to
        // showing only the half its mode selects.
        for (Map<String, String> item : items) {
            if( item == null)
                continue;
            if (item.containsKey("dsp"))
                item.remove("dsp");
        }
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    /* removes all items without Ne tag used by marks feature to get merged list */
    public void removeUnflagged(boolean refresh) {
        // Items without an "Ne" entry are gathered first and removed afterwards, because removing
        // while iterating with for-each would throw ConcurrentModificationException. The caller's
        // list shrinks too, since items is that same list.
        List<Map<String, String>> nuke = new ArrayList<Map<String, String>>();
        for (Map<String, String> item : items) {
            if ((null != item) && (!item.containsKey("Ne"))) {
                nuke.add(item);
            }
        }
        items.removeAll(nuke);
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    /* hook to be notified on changes to any entry. */
    public void setChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    /* specifies color specification at the specified index. */
    public void setColor(int index, int color, boolean refresh) {
        // Index 0 and 1 are the name and info text colours; 2 and 3 are the even and odd row
        // backgrounds.
        colors[index] = color;
        if (refresh)
            this.notifyDataSetChanged();
    }

    /* replaces the list of items wholesale. */
    public void setItems(List<Map<String, String>> items) {
        // Replaces the list reference and always redraws; a null list is accepted and leaves the
        // adapter empty.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    // Return the word at the given position in the current dictionary
    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a negative or too-large position or a missing list,
        // so listeners and dialogs can detect rows that no longer exist.
        if ((null == items) || (0 > position) || (position >= items.size())) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items move in the list.
        return position;
    }

    /* loads the row view with contents of the specified item. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a dict_row only when no recycled view is given. Recycled rows keep their
        // earlier text and listeners, so the code below sets visibility for each view on every
        // pass.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dict_row, parent, false);
            holder = new ViewHolder();
            holder.itemName = (TextView) convertView.findViewById(R.id.ItemName);
            holder.info = (TextView) convertView.findViewById(R.id.ItemInfo);
            holder.number = (TextView) convertView.findViewById(R.id.ItemNumber);
            holder.star = (ImageView) convertView.findViewById(R.id.ivStar);
            holder.speechButton = (Button) convertView.findViewById(R.id.ItemSpeechBtn);
            holder.switchButton = (Button) convertView.findViewById(R.id.ItemSwitchTag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // return immediately if item list not set yet.
        if (null == items) {
            // With no list there is nothing to fill, and the recycled or fresh row is returned as
            // is.
            return convertView;
        }

        // Reads the list directly rather than through getItem, so position is taken to be within
        // range here.
        HashMap<String, String> item = (HashMap<String, String>) items.get(position);
        if (item != null) {
            String korText = item.get("Kr");
            String chText = showUsage && item.containsKey("UsI")?
                    item.get("UsI"): item.get("Ch");

            holder.itemName.setTextColor(colors[0]);
            holder.info.setTextColor(colors[1]);
            // Info text is replaced only when non-empty; an empty text is hidden further down, so
            // stale text from a recycled row does not show.
            if ((chText != null) && chText.length() > 0)
                holder.info.setText(toSpanned(chText));

            if (typeface != null) {
                holder.itemName.setTypeface(typeface);
                holder.info.setTypeface(typeface);
            }

            boolean isDisplayed = false;
            // Outside mode 2, the switch button toggles "dsp" on this item and redraws, which
            // reveals the hidden half of the row.
            if (displayMode != 2) { // if toggle mode:
                isDisplayed = item.containsKey("dsp");
                holder.switchButton.setVisibility(View.VISIBLE);
                // On click closure of position
                holder.switchButton.setOnClickListener((view) ->
                        toggleMarked(position, view));
            } else {
                holder.switchButton.setVisibility(View.GONE);
            }

            // Builds the icon code used as the img src: "1" when the word has a note, "3" without
            // network, otherwise "2". A "C" is appended when a user dictionary exists and the item
            // has "UsI". Only the "3" case turns off the tap-to-open-dictionary action.
            if (displayMode == 0 || displayMode == 2 || isDisplayed) {
                holder.itemName.setVisibility(View.VISIBLE);
                String textWithNotes;
                boolean isHighlightable;
                if (dictHelper.hasNote(korText)) {
                    textWithNotes = "1";
                    isHighlightable = true;
                } else if (!webLookupEnabled) {
                    textWithNotes = "3";  // not found or no wifi
                    isHighlightable = false;
                } else {
                    textWithNotes = "2";
                    isHighlightable = true;
                }
                // User Dictionary Flag
                if (AppState.getInstance().hasUserDict() && item.containsKey("UsI")) {
                    textWithNotes += "C";
                }

                if ((null != korText) && (korText.length() > 0)) {
                    // The name becomes "Kr", an en space and the image. A noted word with a user
                    // dictionary entry ends in <img src=1C/>, and getDrawable stacks two icons for
                    // it.
                    String korAug = korText + "&ensp;<img src=" + textWithNotes + "/>";
                    holder.itemName.setText(toSpanned(korAug));
                    holder.itemName.setOnTouchListener(new ItemGestureTouchListener(position, isHighlightable));
                }
            } else {
                holder.itemName.setVisibility(View.GONE);
            }

            // Mode determines name and info usage
            if (displayMode == 1 || displayMode == 2 || isDisplayed) {
                holder.info.setVisibility(View.VISIBLE);
                // tapping a word looks it up on the web
                if (webLookupEnabled) {
                    // The word-lookup listener is attached only when the network was available.
                    holder.info.setClickable(true);
                    holder.info.setOnTouchListener(new WordLookupTouchListener(position));
                }
            } else {
                holder.info.setVisibility(View.GONE);
            }

            // set the text size
            holder.itemName.setTextSize(this.textSize + 2);
            // The name is drawn two units larger than the info text.
            holder.info.setTextSize(this.textSize);

            // An empty "Kr" or an empty translation hides its view even when the mode would show
            // it.
            if ((null == korText) || (0 == korText.length())) {
                holder.itemName.setVisibility(View.GONE);
            }
            if ((null == chText) || (0 == chText.length())) {
                holder.info.setVisibility(View.GONE);
            }

            // Score and date display
            if (this.showScore) {
                // Shows the raw "So" text, followed on a new line by "Da" when dates are shown.
                // The colour follows the parsed score: -5 or lower is red, -4 to -1 magenta, and 0
                // or higher blue, as is unparsable text, which counts as 0. A score of -3 shows
                // magenta.
                int score = 0;
                String scoreStr = "";
                if (item.containsKey("So")) {
                    try {
                        scoreStr = item.get("So");
                        score = Integer.valueOf(scoreStr);
                    } catch (Exception e) {
                        score = 0;
                    }
                }

                // append the date if shown
                if (showDate && item.containsKey("Da")) {
                    scoreStr += "\n" + item.get("Da");
                }
                holder.number.setText(scoreStr);

                if (score <= -5) {
                    holder.number.setTextColor(Color.RED);
                } else if (score < 0) {
                    holder.number.setTextColor(Color.MAGENTA);
                } else
                    holder.number.setTextColor(Color.BLUE);
            } else if (showDate && item.containsKey("Da")) {
                holder.number.setText(item.get("Da"));
                holder.number.setTextColor(Color.BLUE);
            } else {
                holder.number.setText("");
            }

            // only handle click if score or date shown
            holder.number.setOnClickListener((scoreEditable && (this.showScore || this.showDate)) ?
                    new ScoreDateClickListener(position) : null);
            // The number field stays visible even when empty. The null listener, used when editing
            // is off or neither score nor date is shown, removes one left on a recycled row.
            holder.number.setVisibility(View.VISIBLE);

            if (showStar) {
                holder.star.setVisibility(View.VISIBLE);
                // Display a star for mark, displaying mark value in first char
                int starVal = item.containsKey("Mk") ? (int) item.get("Mk").charAt(0) - (int) '0' : 0;
                // The swatch shows the digit in the first character of "Mk", or 0 when absent. A
                // tap opens the mark picker, and a long press cycles between 0 and 3.
                AppUtils.setStarSwatch(holder.star, starVal, true);
                holder.star.setOnClickListener((view) -> showMarkPicker(position, view));
                // long-click toggles the mark
                holder.star.setOnLongClickListener((view) -> cycleMark(position, view));
            } else {
                holder.star.setVisibility(View.GONE);
            }

            // The button appears when either the local engine is ready or web speech can be used,
            // matching the two paths in speakItem.
            if( AppState.getInstance().ttsReady || (useWebSpeak && webLookupEnabled)) {
                holder.speechButton.setVisibility(View.VISIBLE);
                holder.speechButton.setOnClickListener((view) ->
                        speakItem(position, view));
            } else {
                holder.speechButton.setVisibility(View.GONE);
            }
        }
        // Even positions use colors[2] and odd ones colors[3], so row 5 gets colors[3].
        convertView.setBackgroundColor(colors[(int) (position % 2 + 2)]);
        return convertView;
    }

    /* Sets date of all test items. */
    public void setDateAll(String dateString, boolean refresh) {
        // An empty string removes "Da" from every item; any other string becomes every item's
        // date. The maps change in place, and WordBook is not called here.
        boolean noDate = dateString.equals("");
        for (Map<String, String> item : items) {
            if (noDate) {
                if (item.containsKey("Da")) {
                    item.remove("Da");
                }
            } else {
                item.put("Da", dateString);
            }
        }
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    /* changes the displayed element between Korean-only, translation-only or both. */
    public void setMode(int m, boolean refresh) {
        displayMode = m;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    /* specifies the size of the main text elements. */
    public void setTextSize(float size, boolean refresh) {
        // Also reloads the custom typeface from AppUtils, so a changed font setting applies on the
        // next redraw.
        textSize = size;
        typeface = AppUtils.getCustomTypeface(inflater.getContext());
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    /* applies a new mark to unmarked items and to items whose mark is in the given flags. */
    public int updateMarks(int toFlags, int newMarkValue) {
        // Rewrites marks in place and returns how many items changed. An item already at
        // newMarkValue is skipped. An unmarked item changes only when newMarkValue is positive,
        // and a marked item only when bit markVal-1 is set in toFlags. With toFlags 0b101, marks 1
        // and 3 are replaced and mark 2 is kept. A newMarkValue of 0 removes "Mk".
        int count = 0;
        for (Map<String, String> item : items) {
            if( item != null) {
                int markVal = 0;
                if (item.containsKey("Mk"))
                    markVal = (int)item.get("Mk").charAt(0) - (int)'0';
                if( markVal != newMarkValue) {
                    // If there is no old mark and a mark value is requested...
                    if( ((markVal == 0) && (newMarkValue > 0)) ||
                            ((markVal > 0) && ((1<<(markVal-1) & toFlags) != 0) )) {
                        if (newMarkValue > 0)
                            item.put("Mk", String.valueOf((char)((int) '0' + newMarkValue)));
                        else
                            item.remove("Mk");
                        count += 1;
                    }
                }
            }
        }
        // WordBook is flagged only when something changed. This method never redraws, so the
        // caller has to refresh the list itself.
        if( count > 0) {
            WordBook wb = WordBook.getInstance();
            wb.setMarksDirty(true); // Reflect changes in wordbook
        }
        return count;
    }

    /* Sets score of all test items. */
    public void setScoreAll(String scoreString, boolean refresh) {
        // The string "0" removes "So" from every non-null item. Any other string, numeric or not,
        // becomes every item's score, which getView parses with a fallback of 0.
        boolean noScore = scoreString.equals("0");
        for (Map<String, String> item : items) {
            if (item == null) {
                continue;
            }
            if (noScore) {
                if (item.containsKey("So")) {
                    item.remove("So");
                }
            } else {
                item.put("So", scoreString);
            }
        }
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    /* shows the usage text instead of the translation where available. */
    public void setUsage(boolean showUsage, boolean refresh) {
        this.showUsage = showUsage;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    public void setFlags(boolean useWebSpeak, boolean webChineseSound, boolean webLookupEnabled) {
        // Stores the three flags without redrawing. Existing rows keep their icons and listeners
        // until the next getView, while speakItem reads the new values at once.
        this.useWebSpeak = useWebSpeak;
        this.webChineseSound = webChineseSound;
        this.webLookupEnabled = webLookupEnabled;
    }

    /* Shuts down the text-to-speech object. */
    public void shutdownSpeech() {
        // Stops and releases the engine and clears the field, which makes speakItem's local path
        // do nothing; AppState's ttsReady flag is left as it was.
        if (null != tts) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /* listener passed to initialize TextToSpeech. */
    @Override
    public void onInit(int status) {
        // A success status with Korean supported sets ttsReady true, and a negative setLanguage
        // result sets it false without a toast. An error status, an exception, or a null tts falls
        // through to the toast and sets ttsReady false.
        if (status == TextToSpeech.SUCCESS) {
            try {
                if(null != tts) {
                    int result = tts.setLanguage(Locale.KOREAN);
                    AppState.getInstance().ttsReady = result >= 0;
                    return;
                }
            } catch (Exception e) { }
        }
        Toast.makeText(inflater.getContext(), R.string.speak_err, Toast.LENGTH_LONG).show();
        AppState.getInstance().ttsReady = false;
    }

    /* passes the delete settings on to the word actions. */
    public void startSession(boolean showDelete, WordActions.DeleteListener listener) {
        // Keep listener informed of deleted word details
        if (null != dictHelper)
            dictHelper.setDeleteListener(showDelete, listener);
    }

    /* passes the edit settings on to the word actions. */
    public void startReview(boolean itemEditable, boolean showStar, WordActions.EditListener listener) {
        // Keep listener informed of updated word details
        if (null != dictHelper)
            dictHelper.configure( itemEditable, showStar, listener);
    }

}
