/*
 * Shows a word list chosen by the caller's "HashObject" intent extra and lets the user search,
 * sort, re-mark, rescore, recolor and save it, or launch test, speech and editing screens from it.
 * onCreate turns the item name into a list mode, title and flags and asks the shared AppState
 * singleton to load the matching words. onStart then builds one DictionaryAdapter over AppState's
 * word list, and onResume reapplies display preferences to it. Menu actions run through showMenu
 * and handleMenuCommand, whose dialogs call the private handlers. State is shared through the
 * AppState and WordBook singletons, the global preferences from AppUtils.getPrefs, the per-list
 * preferences from getListPreferences, and the static toast.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;
import app.picker.TestPickerPopup;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.my_folder.myfolder_activity;
import com.my_folder.SyncHelper;
import com.valrivel.DictionaryAdapter;
import com.valrivel.AppUtils;
import com.starpicker.StarPickerPalette;
import com.starpicker.StarPickerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class explain_activity extends Activity
{
    /**
     * Request code for the user-group editor started from menu id 15; onActivityResult reloads the
     * list only for this code and passes every other code to the superclass.
     */
    private static final int WRITE_MYFOLDER_SEL = 6614;
    /**
     * Created once in onStart over AppState's word list and set back to null in onDestroy, so most
     * callers check it for null before use.
     */
    private DictionaryAdapter wordAdapter = null;
    private ListView listView = null;
    EditText searchInput = null;
    /**
     * Active search text; null or empty makes filterWords return the whole list. It is taken from
     * the search box only while the search frame is visible.
     */
    private String searchKeyword = null;
    private AdView adView = null;
    private float fontSize = 3;
    /**
     * First visible row to restore, read in onCreate from the global preferences under the
     * itemName key, clamped to at least 0, and applied once when the adapter is attached in
     * onStart; onPause writes it back under the same key.
     */
    private int scrollPosition = 0;
    private boolean markOnly = false;
    private String itemName = null;
    private String title = null;
    private String filePath = null;
    private String itemInfo = null;
    /**
     * Display mode 0, 1 or 2, matching the ids of dispMenu in onCreate; at 2, the default,
     * showMenu leaves out the clear-cover item.
     */
    private int dispMethod = 2;
    private boolean modifyNumber = false;
    private boolean wrongRecOnly = false;
    private boolean minusScoreOnly = false;
    /**
     * Guard read by the sort dialog: case 3 opens no dialog while it is set, and applySortChoice
     * sets it around the sort and clears it afterwards.
     */
    private boolean sortingInProgress = false;
    private boolean learnPlan = false;
    private boolean userClassify = false;
    /**
     * True only for user-classify lists whose intent lacks "NoJumpPage"; it decides whether
     * tapping the title opens the previous/next menu or just closes.
     */
    private boolean canJumpPage = false;
    private boolean editable = false;
    /**
     * 0 when no star-filtered list was loaded, 1 for Mark_Only, 2 for lists loaded in onCreate's
     * load branch. Any value above 0 shows the star button and makes a star change reload and
     * re-sort the list instead of only redrawing it.
     */
    private int sourceMode = 0;
    /**
     * Kept so a second tap on the test button while the popup is open is ignored rather than
     * stacking a second popup.
     */
    private TestPickerPopup testDialog = null;
    /**
     * Star index picked in the change-mark dialog; handleMenuCommand resets it to -1 each time the
     * dialog opens, and applyStarChange does nothing while it is still -1.
     */
    private int selectedStar = -1;
    private ActionPopupMenu popupMenu = null;
    /**
     * Static so every instance shares one toast: each new message cancels the one on screen
     * instead of queueing behind it.
     */
    private static Toast toast;
    /**
     * Set once in onCreate from the item name and reapplied to AppState whenever the list is
     * reloaded.
     */
    private AppState.ListMode listMode;

    /**
     * Empties the box, drops the keyword and restores the full list. Because filterWords returns
     * before its toast when the keyword is null, this refilter shows no match count. The soft
     * keyboard is then shown again so a new keyword can be typed at once.
     */
    private void clearSearch(View button)
    {
        searchInput.setText("");
        searchKeyword = null;
        if (wordAdapter != null) {
            wordAdapter.setItems(filterWords(true));
        }
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(searchInput, 0);
    }

    private void pickScore(final Button scoreBtn, View clickView)
    {
        // Range dialog from -20 to 60 starting at 0; the picked value only becomes button text,
        // which applyChangeSettings parses when OK is pressed.
        AppUtils.showRangeDialog(this, -20, 60, 0, "score", new AppUtils.RangeCallback() {
            public void onValueSelected(int value) {
                try {
                    scoreBtn.setText(String.valueOf(value));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Called from the adapter's change listener, so edits made in a row refresh the learning-plan
     * progress line; outside learning-plan mode showLearningInfo does nothing.
     */
    private void reloadItemInfo()
    {
        SharedPreferences prefs = AppUtils.getPrefs(this);
        showLearningInfo(prefs);
    }

    /**
     * Opens a date picker at today and writes the picked day into the button as "MM/dd"
     * (DatePicker months start at 0, hence m + 1). Example: in month index 2 of year Y, currentYm
     * is Y*12 - 7, which is month index 5 of year Y-1; picking the 1st of that month gives
     * "06/01", while any day of the month before it gives the infinity sign. Any exception while
     * building the dialog is swallowed.
     */
    private void pickDate(final Button dateBtn, View clickView)
    {
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // dates more than nine months back are shown as infinity
            final int currentYm = year * 12 + month - 9;
            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                    String value;
                    if (y * 12 + m < currentYm) {
                        value = "\u221e";
                    } else {
                        value = String.format(Locale.getDefault(), "%02d/%02d", m + 1, d);
                    }
                    dateBtn.setText(value);
                }
            };
            new DatePickerDialog(this, dateListener, year, month, day).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs 500 ms after the adapter is built in onStart. The message is the title, then a
     * control-mark line only when sourceMode is above 0 and AppState.controlMarked is set. That
     * line is left out when a user-classify list shows exactly as many rows as
     * WordBook.getIdCounter(). The total row count comes last.
     */
    private void showTotalToast()
    {
        if (title != null && wordAdapter != null) {
            boolean resetKeyword = true;
            AppState appState;
            String msg = title + "\n";
            if (sourceMode > 0) {
                if (userClassify && wordAdapter != null &&
                        wordAdapter.getCount() == WordBook.getInstance().getIdCounter()) {
                    resetKeyword = false;
                }
                appState = AppState.getInstance();
                if (resetKeyword && appState.controlMarked) {
                    msg = msg + getString(R.string.close_control_mark) + "\n";
                }
            }
            msg = wordAdapter != null ? msg + getString(R.string.total_head) + String.valueOf(
                    wordAdapter.getCount()) + getString(R.string.total_tail) : msg;
            showMessageToast(msg, 200, Gravity.BOTTOM);
        }
    }

    /**
     * OK handler of the change-score dialog. The dialog is dismissed before any work. Score and
     * date are each applied only when their box is checked, with redraw deferred (false) so a
     * single notifyDataSetChanged and score-record save follow at the end, and only when at least
     * one box was checked.
     */
    private void applyChangeSettings(CheckBox scoreCheck, Button scoreButton, CheckBox dateCheck,
            Button dateButton, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if (wordAdapter != null) {
            try {
                boolean changed = false;
                int score = 0;
                if (scoreCheck.isChecked()) {
                    try {
                        // Unparsable button text leaves score at 0, so the reset path below still
                        // runs.
                        score = Integer.valueOf(scoreButton.getText().toString().trim());
                    } catch (Exception ignored) {
                    }
                    wordAdapter.setScoreAll(String.valueOf(score), false);
                    SharedPreferences prefs = AppUtils.getPrefs(this);
                    showLearningInfo(prefs);
                    SharedPreferences.Editor editor = prefs.edit();
                    // A per-title "lotto" flag is kept only while the applied score is positive; a
                    // score of 0 or below removes it.
                    if (score > 0) {
                        editor.putBoolean(title + "lotto", true);
                    } else {
                        editor.remove(title + "lotto");
                    }
                    editor.apply();
                    changed = true;
                }
                if (dateCheck.isChecked()) {
                    // The text here is empty, "MM/dd", or the infinity sign, depending on what
                    // pickDate last wrote.
                    String dateText = dateButton.getText().toString().trim();
                    wordAdapter.setDateAll(dateText, false);
                    changed = true;
                }
                if (changed) {
                    wordAdapter.notifyDataSetChanged();
                    WordBook.getInstance().saveScoreRecord();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Edit callback from the adapter in review mode. With a replacement word and bit 4 set, the
     * old entry in AppState's list is swapped for the new one without adding a duplicate.
     * Otherwise bit 2 on an entry without a "USER" key saves it as a dictionary entry. An editable
     * user-classify list is then rewritten to filePath when bit 1 or 4 is set. Example: flags 6
     * with newWord swaps and, since 6 & 5 is 4, saves the book; flags 2 without newWord saves the
     * entry and, since 2 & 5 is 0, does not rewrite the book.
     */
    private void onWordsChanged(int flags, Map map, Map newWord)
    {
        if (newWord != null && (flags & 4) != 0) {
            AppState.getInstance().getWordList().remove(map);
            if (!AppState.getInstance().getWordList().contains(newWord)) {
                AppState.getInstance().getWordList().add(newWord);
            }
        } else if (!map.containsKey("USER") &&
                (flags & 2) != 0) {
            WordBook.getInstance().saveDictionaryEntry(map);
        }
        if (listMode == AppState.ListMode.eUserClassify &&
                editable && (flags & 5) != 0) {
            WordBook.getInstance().saveWordbook(null, filePath, true, null);
        }
        // Refilter last so the visible rows follow the list as it now stands, keeping any active
        // search applied.
        wordAdapter.setItems(filterWords(false));
    }

    /**
     * Delete callback, registered only for editable user-classify lists in onStart. A "Pk" value
     * beginning with '1' is reset to "0" before the entry leaves AppState's list; the book is then
     * rewritten to filePath and the rows rebuilt.
     */
    private void unmarkWord(Map map)
    {
        if (map.containsKey("Pk")) {
            String value = (String) map.get("Pk");
            if (value.charAt(0) == '1') {
                map.put("Pk", "0");
            }
        }
        AppState.getInstance().getWordList().remove(map);
        WordBook.getInstance().saveWordbook(null, filePath, true, null);
        wordAdapter.setItems(filterWords(false));
    }

    private void clearCover(DialogInterface dialog, int which)
    {
        if (wordAdapter != null) {
            wordAdapter.clearDisplayed(true);
        }
    }

    /**
     * API 23 added the overload without a context; older releases need the context-taking form,
     * which is deprecated on newer ones, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private void setMediumTextAppearance(TextView view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextAppearance(android.R.style.TextAppearance_Medium);
        } else {
            view.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
    }

    /**
     * Only learning-plan lists show progress. The minimum count per word is read from
     * "m_nLearningAtleast", defaulting to 10, and the info view is made visible again after
     * onCreate may have hidden it.
     */
    private void showLearningInfo(SharedPreferences prefs)
    {
        if (learnPlan) {
            int minCount = prefs.getInt("m_nLearningAtleast", 10);
            itemInfo = computeProgressText(minCount);
            TextView infoView = (TextView) findViewById(R.id.ItemInfo);
            if (infoView != null) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setText(itemInfo);
            }
        }
    }

    /**
     * Choice index 1 turns on user priority and 0 turns it off. The setting is stored globally
     * under "user_priority", which onCreate reads with a default of true. With no search text the
     * rows are only redrawn; with a keyword the list is rebuilt through filterWords so the matches
     * are recomputed.
     */
    private void onPriorityChosen(DialogInterface dialog, int which)
    {
        AppState appState = AppState.getInstance();
        appState.userPriority = (which == 1);
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        editor.putBoolean("user_priority", which == 1);
        editor.apply();
        if (wordAdapter != null) {
            wordAdapter.setUsage(which == 1, false);
            String keyword = null;
            if (searchInput != null) {
                keyword = searchInput.getText().toString();
            }
            if (keyword == null || keyword.length() == 0) {
                wordAdapter.notifyDataSetChanged();
            } else {
                wordAdapter.setItems(filterWords(false));
            }
        }
        dialog.dismiss();
    }

    private void showToast(int stringId, int offsetY)
    {
        showToastGravity(stringId, offsetY, Gravity.CENTER_VERTICAL);
    }

    /**
     * Uses the application context and cancels the previous toast first, so rapid actions show
     * only the latest message.
     */
    private void showToastGravity(int stringId, int offsetY, int gravity)
    {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, offsetY);
        toast.show();
    }

    /**
     * Persists the color under "rowcolor" plus the index (0 to 3) before applying it with an
     * immediate redraw, so loadPreferences restores the same color on the next resume.
     */
    private void setRowColor(int index, int color)
    {
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        editor.putInt("rowcolor" + index, color);
        editor.apply();
        wordAdapter.setColor(index, color, true);
    }

    private void showMessageToast(String message, int offsetY, int gravity)
    {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, offsetY);
        toast.show();
    }

    /**
     * Sort settings come from the per-list preferences. Mode 0 is kept only for user-classify
     * lists; every other list is promoted to mode 1. applySortChoice repeats this rule.
     */
    private void applySortOrder()
    {
        SharedPreferences prefs = getListPreferences();
        int sortMode = prefs.getInt("sort_by_Id", 0);
        boolean ascending = prefs.getBoolean("sort_ascending_order", true);
        if (!userClassify && sortMode == 0) {
            sortMode = 1;
        }
        AppState.getInstance().sortList(ascending, sortMode);
    }

    /**
     * Items 0 to 3 edit one row color; item 4 resets all four. The default table must stay in step
     * with the defaults in loadPreferences. On reset only the last setColor passes true, so the
     * adapter redraws once.
     */
    private void applyRowColorChoice(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        SharedPreferences prefs = AppUtils.getPrefs(this);
        int[] defaultColors = new int[]{-16777216, -14926820, -1, -520620061};
        if (which == 4) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("rowcolor0");
            editor.remove("rowcolor1");
            editor.remove("rowcolor2");
            editor.remove("rowcolor3");
            editor.apply();
            wordAdapter.setColor(0, defaultColors[0], false);
            wordAdapter.setColor(1, defaultColors[1], false);
            wordAdapter.setColor(2, defaultColors[2], false);
            wordAdapter.setColor(3, defaultColors[3], true);
        } else {
            final int index = which;
            // An unset color starts the picker from the default for that index.
            int existing = prefs.getInt("rowcolor" + index, defaultColors[index]);
            AppUtils.showColorPicker(this, existing, new AppUtils.ColorCallback() {
                public void onColorPicked(int color) {
                    setRowColor(index, color);
                }
            });
        }
    }

    /**
     * OK handler of the save-as dialog; a blank name does nothing. When the SyncHelper finds a
     * file of that name, the current list is written into it and a toast reports a failed write.
     * Otherwise every word's "Pk" is set to "1", the list is saved as a new word book under that
     * name, and it is exported to the user-classify directory when AppUtils returns one.
     */
    private void saveToFile(AutoCompleteTextView fileInput, SyncHelper syncHelper,
            DialogInterface dialog, int which)
    {
        String fileName = fileInput.getText().toString().trim();
        if (fileName.length() == 0) {
            return;
        }
        File targetFile = syncHelper.findFile(fileName);
        if (targetFile != null) {
            if (!WordBook.getInstance().writeWords(AppState.getInstance().getWordList(), targetFile)) {
                AppUtils.showToastRes(this, R.string.copy_failure);
            }
        } else {
            List<Map<String, String>> wordsToSave = AppState.getInstance().getWordList();
            // These maps are the same objects the adapter displays, so the change shows in this
            // list too.
            for (Map<String, String> word : wordsToSave) {
                word.put("Pk", "1");
            }
            WordBook.getInstance().saveWordbook(AppState.getInstance().getWordList(), fileName, false, null);
            String syncDir = AppUtils.getUserClassifyDir(this, true);
            if (syncDir != null) {
                File externalFile = new File(syncDir, fileName);
                syncHelper.export(fileName, externalFile);
            }
        }
    }

    private void pickThreshold(final Button valueBtn, View clickView)
    {
        SharedPreferences prefs = AppUtils.getPrefs(this);
        int current = prefs.getInt("threshold_neg_val", 5);
        // Range 1 to 30 starting from the stored threshold, which defaults to 5.
        AppUtils.showRangeDialog(this, 1, 30, current, "times",
                new AppUtils.RangeCallback() {
                    public void onValueSelected(int value) {
                        valueBtn.setText(String.valueOf(value));
                    }
                });
    }

    /**
     * OK handler of the auto-clear dialog. The button text is always a number, set either from
     * preferences or by pickThreshold. It goes into WordBook.mNegVal for the current run and into
     * "threshold_neg_val" for later runs.
     */
    private void saveThreshold(Button button, DialogInterface dialog, int which)
    {
        String text = button.getText().toString().trim();
        WordBook.getInstance().mNegVal = Integer.valueOf(text);
        SharedPreferences.Editor prefsEditor = AppUtils.getPrefsEditor(this);
        prefsEditor.putInt("threshold_neg_val", WordBook.getInstance().mNegVal);
        prefsEditor.apply();
    }

    /**
     * Runs one popup-menu command; the ids are those that showMenu adds. Confirming dialogs
     * delegate their OK button to a private handler, and cancel only closes. Known ids return true
     * even when nothing is shown, and any other id, 7 included, returns false.
     */
    private boolean handleMenuCommand(int id)
    {
        switch (id) {
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Change Mark...");
                String message = String.format(getString(R.string.confirm_change_star),
                        wordAdapter.getCount());
                builder.setMessage(message);
                builder.setIcon(R.drawable.change_selstar);
                LinearLayout dialogLayout = new LinearLayout(this);
                dialogLayout.setGravity(Gravity.CENTER);
                selectedStar = -1;
                // Every mark starts selected, with one entry per star from
                // AppUtils.getStarCount().
                final boolean[] markSelection = new boolean[AppUtils.getStarCount()];
                Arrays.fill(markSelection, true);
                final StarPickerPalette starPalette = new StarPickerPalette(this);
                starPalette.setup(6, true, false, new StarPickerPalette.StarPickerListener() {
                    public void onStarPicked(int index) {
                        explain_activity.this.onStarPicked(starPalette, markSelection, index);
                    }
                });
                starPalette.setSelection(markSelection, selectedStar);
                dialogLayout.addView(starPalette);
                builder.setView(dialogLayout);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.applyStarChange(dialog, which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Delete...");
                builder.setMessage(R.string.confirm_delete_2);
                builder.setIcon(R.drawable.clear_allstars);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.clearAllStars(dialog, which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case 2: {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                return true;
            }
            case 3: {
                if (!AppState.getInstance().isEmpty() && !sortingInProgress) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.sorting_word);
                    builder.setIcon(R.drawable.sorting);
                    LinearLayout sortLayout = new LinearLayout(this);
                    sortLayout.setOrientation(LinearLayout.HORIZONTAL);
                    sortLayout.setBackgroundColor(Color.LTGRAY);
                    final RadioButton radioAsc = new RadioButton(this);
                    radioAsc.setText(R.string.ascending_order);
                    setMediumTextAppearance(radioAsc);
                    sortLayout.addView(radioAsc);
                    final RadioButton radioDesc = new RadioButton(this);
                    radioDesc.setText(R.string.descending_order);
                    setMediumTextAppearance(radioDesc);
                    SharedPreferences prefs = getListPreferences();
                    // The two radio buttons are not in a RadioGroup, so each click listener below
                    // unchecks the other by hand to keep exactly one checked.
                    if (prefs.getBoolean("sort_ascending_order", true)) {
                        radioAsc.setChecked(true);
                    } else {
                        radioDesc.setChecked(true);
                    }
                    radioAsc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            radioDesc.setChecked(false);
                        }
                    });
                    radioDesc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            radioAsc.setChecked(false);
                        }
                    });
                    sortLayout.addView(radioDesc);
                    // Tapping a sort item stores "sort_by_Id" at once through onSortByChosen, even
                    // if the dialog is later dismissed without OK; applySortChoice reads it back.
                    int sortIndex = prefs.getInt("sort_by_Id", 0);
                    builder.setView(sortLayout)
                            .setSingleChoiceItems(R.array.sorting_array, sortIndex,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            explain_activity.this.onSortByChosen(dialog, which);
                                        }
                                    })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    explain_activity.this.applySortChoice(radioAsc, dialog, which);
                                }
                            })
                            .create().show();
                }
                return true;
            }
            case 4: {
                Intent intent = new Intent(this, edit_history_activity.class);
                startActivity(intent);
                return true;
            }
            case 5: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Delete...");
                builder.setMessage(getString(R.string.confirm_delete_item1) +
                        getString(R.string.wrong_rec_word) + "\"?");
                builder.setIcon(R.drawable.eraser);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.deleteWrongRecs(dialog, which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case 6: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Change...");
                String message = String.format(getString(R.string.confirm_change_score),
                        wordAdapter.getCount());
                builder.setMessage(message);
                builder.setIcon(R.drawable.clear_score);
                LinearLayout contentLayout = new LinearLayout(this);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout scoreRow = new LinearLayout(this);
                scoreRow.setOrientation(LinearLayout.HORIZONTAL);
                final CheckBox scoreCheck = new CheckBox(this);
                scoreCheck.setText(R.string.test_score);
                // The score row starts checked and the date row unchecked with an empty button, so
                // OK alone applies score 0 to every shown word.
                scoreCheck.setChecked(true);
                scoreRow.addView(scoreCheck);
                final Button scoreButton = new Button(this);
                scoreButton.setText("0");
                scoreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        explain_activity.this.pickScore(scoreButton, v);
                    }
                });
                scoreRow.addView(scoreButton);
                contentLayout.addView(scoreRow);
                LinearLayout dateRow = new LinearLayout(this);
                dateRow.setOrientation(LinearLayout.HORIZONTAL);
                final CheckBox dateCheck = new CheckBox(this);
                dateCheck.setText(R.string.test_date);
                dateRow.addView(dateCheck);
                final Button dateButton = new Button(this);
                dateButton.setText("");
                dateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        explain_activity.this.pickDate(dateButton, v);
                    }
                });
                dateRow.addView(dateButton);
                contentLayout.addView(dateRow);
                builder.setView(contentLayout);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.applyChangeSettings(scoreCheck, scoreButton, dateCheck,
                                dateButton, dialog, which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case 8: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Cover...");
                builder.setMessage(R.string.confirm_clear_cover);
                builder.setIcon(R.drawable.clear_cover);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.clearCover(dialog, which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case 9: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.priority_user_classify);
                int checked = AppState.getInstance().userPriority ? 1 : 0;
                builder.setSingleChoiceItems(R.array.priority_classify_array, checked,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                explain_activity.this.onPriorityChosen(dialog, which);
                            }
                        });
                builder.show();
                return true;
            }
            case 10: {
                SharedPreferences prefs = AppUtils.getPrefs(this);
                if (listView != null && prefs != null) {
                    // Toggles the stored fast-scroll flag, applies it to the list view and
                    // persists it; nothing happens without a list view.
                    boolean enableFast = !prefs.getBoolean("fastscroll", false);
                    listView.setFastScrollEnabled(enableFast);
                    showToast(enableFast ? R.string.on : R.string.off, 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("fastscroll", enableFast);
                    editor.apply();
                }
                return true;
            }
            case 11: {
                SharedPreferences prefs = AppUtils.getPrefs(this);
                // The flag is removed rather than stored as false, since false is its default.
                // Showing the bar reuses any text still in the box as the keyword; hiding it drops
                // the keyword and closes the keyboard, like hideSearchBar.
                boolean showSearch = !prefs.getBoolean("searchtoolbar", false);
                SharedPreferences.Editor editor = prefs.edit();
                String toastText = getString(showSearch ? R.string.on : R.string.off);
                LinearLayout searchFrame = (LinearLayout) findViewById(R.id.SearchFrame);
                if (searchFrame != null) {
                    if (showSearch) {
                        searchFrame.setVisibility(View.VISIBLE);
                        editor.putBoolean("searchtoolbar", true);
                        if (searchInput != null) {
                            searchKeyword = searchInput.getText().toString();
                        }
                    } else {
                        searchFrame.setVisibility(View.GONE);
                        editor.remove("searchtoolbar");
                        searchKeyword = null;
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
                    if (wordAdapter != null) {
                        wordAdapter.setItems(filterWords(false));
                    }
                    showMessageToast(toastText + "\n" + getString(R.string.total_head) +
                            String.valueOf(wordAdapter.getCount()) + getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);
                }
                editor.apply();
                return true;
            }
            case 12: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setbackgroudcolor);
                builder.setIcon(R.drawable.rowcolor);
                builder.setItems(R.array.bgcolor_ary, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.applyRowColorChoice(dialog, which);
                    }
                });
                builder.show();
                return true;
            }
            case 13: {
                // An empty list gives a toast instead of the save dialog.
                if (AppState.getInstance().isEmpty()) {
                    showToast(R.string.unfound_data, 0);
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.save_as);
                builder.setIcon(R.drawable.filesave);
                String message = String.format(getString(R.string.save_as_message), wordAdapter.getCount());
                builder.setMessage(message);
                final SyncHelper syncHelper = new SyncHelper();
                ArrayList<String> names = syncHelper.getBookNames();
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, names);
                final AutoCompleteTextView input = new AutoCompleteTextView(this);
                // Suggestions from existing book names appear after one typed character.
                input.setThreshold(1);
                input.setAdapter(adapter);
                input.setTextColor(Color.RED);
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.saveToFile(input, syncHelper, dialog, which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case 14: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.auto_clear_wrongrecs);
                builder.setIcon(R.drawable.erase_data);
                LinearLayout contentLayout = new LinearLayout(this);
                contentLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView label = new TextView(this);
                label.setText(R.string.review_day_min);
                contentLayout.addView(label);
                final Button thresholdButton = new Button(this);
                // The button starts at the stored threshold, default 5, and pickThreshold changes
                // only its text until OK.
                int current = AppUtils.getPrefs(this).getInt("threshold_neg_val", 5);
                thresholdButton.setText(String.valueOf(current));
                thresholdButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        explain_activity.this.pickThreshold(thresholdButton, v);
                    }
                });
                contentLayout.addView(thresholdButton);
                builder.setView(contentLayout);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        explain_activity.this.saveThreshold(thresholdButton, dialog, which);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
            case 15: {
                Intent intent = new Intent(this, editUserGroup_activity.class);
                // The editor's result arrives in onActivityResult under WRITE_MYFOLDER_SEL, which
                // reloads the book.
                intent.putExtra("inActiveList", true);
                intent.putExtra("title", title);
                startActivityForResult(intent, WRITE_MYFOLDER_SEL);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns AppState's own list object, not a copy, when there is no keyword or no list.
     * Otherwise it keeps entries whose "Kr" value or whose AppState search text contains the
     * keyword, case-sensitively. A field shorter than the keyword is skipped without calling
     * contains. Example: keyword "ab" matches a "Kr" of "cab"; a "Kr" of "a" is skipped and only
     * the search text can still match. The match-count toast is shown only when asked and only on
     * this filtering path.
     */
    private List<Map<String, String>> filterWords(boolean showToast)
    {
        List<Map<String, String>> words = AppState.getInstance().getWordList();
        if (searchKeyword == null || searchKeyword.length() == 0 || words == null) {
            return words;
        }
        List<Map<String, String>> filtered = new ArrayList<Map<String, String>>();
        int keyLen = searchKeyword.length();
        AppState appState = AppState.getInstance();
        for (Map<String, String> item : words) {
            if (item != null) {
                boolean match = false;
                String kr = item.get("Kr");
                if (kr != null && keyLen <= kr.length()) {
                    match = kr.contains(searchKeyword);
                }
                if (!match) {
                    String chinese = appState.getSearchText(item);
                    if (chinese != null && keyLen <= chinese.length()) {
                        match = chinese.contains(searchKeyword);
                    }
                }
                if (match) {
                    filtered.add(item);
                }
            }
        }
        if (showToast) {
            String msg = getString(R.string.match_head) + String.valueOf(filtered.size()) + getString(R.string.match_tail);
            showMessageToast(msg, 0, Gravity.CENTER_VERTICAL);
        }
        return filtered;
    }

    /**
     * Builds a fresh popup each time unless one is already showing. The first addItem argument is
     * the group and the second is the command id passed to handleMenuCommand. Save-as, clear-mark,
     * wrong-record, score, cover and edit-group entries appear only in the modes that support
     * them.
     */
    private boolean showMenu(View anchor)
    {
        if (popupMenu != null && popupMenu.isShowing()) {
            return true;
        }
        popupMenu = new ActionPopupMenu(this, 1);
        popupMenu.setOnItemClickListener(new ActionPopupMenu.OnItemClickListener() {
            public void onItemClick(ActionPopupMenu menu, int itemId) {
                explain_activity.this.onPopupItem(menu, itemId);
            }
        });
        popupMenu.addItem(0, 11, 0, getString(R.string.searchState));
        if (userClassify || markOnly || minusScoreOnly || wrongRecOnly) {
            popupMenu.addItem(0, 13, 0, getString(R.string.save_as));
        }
        if (markOnly) {
            popupMenu.addItem(1, 1, 0, getString(R.string.clear_mark));
        }
        if (wrongRecOnly) {
            popupMenu.addItem(2, 4, 0, getString(R.string.clear_selwrongrec));
            popupMenu.addItem(2, 5, 0, getString(R.string.clear_wrongrecs));
            popupMenu.addItem(2, 14, 0, getString(R.string.auto_clear_wrongrecs));
        }
        popupMenu.addItem(1, 0, 0, getString(R.string.change_selmark));
        if (modifyNumber) {
            popupMenu.addItem(3, 6, 0, getString(R.string.change_wordscore));
        }
        if (dispMethod != 2) {
            popupMenu.addItem(3, 8, 0, getString(R.string.clear_dispShow));
        }
        popupMenu.addItem(3, 3, 0, getString(R.string.sorting_word));
        if (listMode == AppState.ListMode.eUserClassify && editable) {
            popupMenu.addItem(4, 15, 0, R.string.edit_user_classify);
        }
        popupMenu.addItem(4, 2, 0, getString(R.string.setting));
        popupMenu.addItem(4, 9, 0, getString(R.string.priority_user_classify));
        popupMenu.addItem(4, 10, 0, getString(R.string.speedscroll));
        popupMenu.addItem(4, 12, 0, getString(R.string.setbackgroudcolor));
        popupMenu.showAt(anchor);
        popupMenu.setAnimationStyle(4);
        return true;
    }

    /**
     * Runs on every resume so changes made in SettingActivity take effect on return. It uses
     * wordAdapter without a null check, which holds because onStart runs before onResume. Any
     * exception stops the rest silently and leaves the settings partly applied. Of the adapter
     * setters, only the last color and the text size pass true to redraw.
     */
    private void loadPreferences()
    {
        try {
            SharedPreferences prefs = AppUtils.getPrefs(this);
            fontSize = prefs.getInt("font_size", AppUtils.textSize);
            dispMethod = prefs.getInt("disp_method", 2);
            wordAdapter.setMode(dispMethod, false);
            boolean useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
            boolean networkAvailable = AppUtils.isNetworkAvailable(this);
            if (listView != null) {
                // The stored third row color also serves as the list background.
                listView.setBackgroundColor(prefs.getInt("rowcolor2", -1));
            }
            wordAdapter.setFlags(useWebSpeak, prefs.getBoolean("web_chinese_snd", true), networkAvailable);
            modifyNumber = prefs.getBoolean("m_bModifyNumber", false);
            wordAdapter.setScoreEditable(modifyNumber, false);
            wordAdapter.setShowScore(prefs.getBoolean("m_bDispNumber", true), false);
            wordAdapter.setShowDate(prefs.getBoolean("m_bDispLastday", true), false);
            wordAdapter.setShowStar(prefs.getBoolean("m_bDispStar", true), false);
            wordAdapter.setColor(0, prefs.getInt("rowcolor0", -16777216), false);
            wordAdapter.setColor(1, prefs.getInt("rowcolor1", -14926820), false);
            wordAdapter.setColor(2, prefs.getInt("rowcolor2", -1), false);
            wordAdapter.setColor(3, prefs.getInt("rowcolor3", -520620061), true);
            wordAdapter.setTextSize(fontSize, true);
            showLearningInfo(prefs);
            Button audioBtn = (Button) findViewById(R.id.btnPlaySpeech);
            if (audioBtn != null) {
                // The speech button is hidden only when the text-to-speech engine is not ready and
                // web speech cannot be used (no network or turned off); otherwise it is shown and
                // enabled again after openSpeech disabled it.
                if (!AppState.getInstance().ttsReady &&
                        (!networkAvailable || !useWebSpeak)) {
                    audioBtn.setVisibility(View.GONE);
                } else {
                    audioBtn.setVisibility(View.VISIBLE);
                    audioBtn.setEnabled(true);
                }
            }
            AppUtils.applyTypeface(this, false, (TextView) findViewById(R.id.ItemName), (TextView) findViewById(R.id.ItemInfo),
                    searchInput);
        } catch (Exception ignored) {
        }
    }

    private void onPopupItem(ActionPopupMenu menu, int itemId)
    {
        handleMenuCommand(itemId);
    }

    private void closeActivity(View button)
    {
        finish();
    }

    /**
     * Callback of the star picker. It reloads the star mask and the list for this list's
     * preference key, reapplies the list mode and the sort order, then rebuilds the rows and marks
     * the scores dirty. An empty result toasts a hint only when control marking is on; otherwise
     * the new total is shown.
     */
    private void applyPickedOption(int option)
    {
        if (wordAdapter != null) {
            AppState.getInstance().setStarMask(AppUtils.getStarMask(this, userClassify ? "user_classify" : itemName, !markOnly));
            AppState.getInstance().loadList(this, userClassify ? "user_classify" : itemName);
            AppState.getInstance().setListMode(listMode);
            applySortOrder();
            wordAdapter.setItems(filterWords(false));
            WordBook.getInstance().markScoreDirty();
            if (wordAdapter.getCount() == 0) {
                if (AppState.getInstance().controlMarked) {
                    showToastGravity(R.string.pre_control_mark, 200, Gravity.BOTTOM);
                }
            } else {
                showMessageToast(getString(R.string.total_head) + String.valueOf(
                        wordAdapter.getCount()) + getString(R.string.total_tail), 50, Gravity.BOTTOM);
            }
        }
    }

    /**
     * Sums each word's "So" count capped at minCount and divides by minCount per word. Words
     * without "So" add nothing but still count in the divisor. Example: minCount 10 and three
     * words with "So" of 4, 12 and none give 4 + 10 = 14, so 1400 / 30 = 46 by integer division,
     * shown as "46%" plus the plan text.
     */
    private String computeProgressText(int minCount)
    {
        List<Map<String, String>> words = AppState.getInstance().getWordList();
        if (words == null || words.size() == 0) {
            return getString(R.string.no_data);
        }
        int total = 0;
        for (Map<String, String> item : words) {
            if (item == null || !item.containsKey("So")) {
                continue;
            }
            String value = item.get("So");
            int count = Math.min(Integer.valueOf(value), minCount);
            total = total + count;
        }
        int ratio = (total * 100) / (minCount * words.size());
        return String.valueOf(ratio) + "%" + getString(R.string.plan_ratio);
    }

    /**
     * Sort settings and star masks are kept per list: user-classify lists share the
     * "user_classify" file, named lists use their item name, and lists with no item name fall back
     * to the global preferences.
     */
    private SharedPreferences getListPreferences()
    {
        String sectionName;
        if (userClassify) {
            sectionName = "user_classify";
        } else if (itemName != null) {
            sectionName = itemName;
        } else {
            return AppUtils.getPrefs(this);
        }
        return getSharedPreferences(sectionName, 0);
    }

    private void onNavItemSelected(ActionMenu menu, int id)
    {
        // Every path below ends in finish.
        if (id == 0) {
            // Ids 1 and 2, the previous and next items of the menu, go back in "command_pos". Any
            // other id closes without setting a result.
            setResult(RESULT_CANCELED, null);
        } else if (id == 1 || id == 2) {
            Intent result = new Intent();
            result.putExtra("command_pos", id);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * Redraws the palette only when the pick changes, so repeated taps on the same star cost
     * nothing.
     */
    private void onStarPicked(StarPickerPalette palette, boolean[] marks, int index)
    {
        if (index != selectedStar) {
            selectedStar = index;
            palette.setSelection(marks, selectedStar);
        }
    }

    /**
     * Without page jumping, tapping the title just closes. The menu cannot be cancelled, so it is
     * left only through one of its three items.
     */
    private void showNavMenu(View anchor)
    {
        if (canJumpPage) {
            ActionMenu menu = new ActionMenu(this, 0);
            menu.addItem(0, R.string.go_back, R.drawable.arrow_left2);
            menu.addItem(1, R.string.go_previous, R.drawable.previous_arrow);
            menu.addItem(2, R.string.go_next, R.drawable.next_arrow);
            menu.setOnItemClickListener(new ActionMenu.OnItemClickListener() {
                public void onItemClick(ActionMenu menu, int itemId) {
                    explain_activity.this.onNavItemSelected(menu, itemId);
                }
            });
            menu.setCancelable(false);
            menu.showAt(anchor);
        } else {
            finish();
        }
    }

    /**
     * OK handler of the change-mark dialog; it returns after dismissing when no star was picked.
     * Lists with sourceMode above 0 use their stored star mask, others the full mask. The count
     * returned by updateMarks is shown in a toast. Star lists are then reset to the list mode,
     * re-sorted and re-filtered; other lists are only redrawn.
     */
    private void applyStarChange(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if (selectedStar == -1) {
            return;
        }
        int starMask = sourceMode > 0
                ? AppUtils.getStarMask(this, userClassify ? "user_classify" : itemName, !markOnly)
                : AppUtils.fullStarMask;
        int count = wordAdapter.updateMarks(starMask, selectedStar);
        String msg = getString(R.string.match_head) + count + getString(R.string.total_tail);
        showMessageToast(msg, 200, Gravity.BOTTOM);
        if (sourceMode > 0) {
            AppState.getInstance().setListMode(listMode);
            applySortOrder();
            wordAdapter.setItems(filterWords(false));
        } else if (wordAdapter != null) {
            wordAdapter.notifyDataSetChanged();
        }
    }

    private void openStarSelector(View starButton)
    {
        // The list is reloaded before the picker opens; the picker is told whether sourceMode is 2
        // and calls applyPickedOption when a mask is chosen.
        AppState.getInstance().loadList(this, userClassify ? "user_classify" : itemName);
        AppUtils.showStarPicker(this, getListPreferences(), starButton, false, -1, sourceMode == 2, new StarPickerView.OnChangeListener() {
            public void onStarSelected(int mask) {
                explain_activity.this.applyPickedOption(mask);
            }
        });
    }

    /**
     * Runs after the delete confirmation and closes the screen at once, so the cleared list is
     * never shown here.
     */
    private void clearAllStars(DialogInterface dialog, int which)
    {
        WordBook.getInstance().setMarkLevel(31, 0);
        finish();
    }

    private void openSpeech(View speechBtn)
    {
        // Disabled to stop a second launch on a double tap; loadPreferences enables it again on
        // the next resume.
        speechBtn.setEnabled(false);
        Intent intent = new Intent(this, speech_dictionary.class);
        startActivity(intent);
    }

    /**
     * The id comes from dispMenu (0, 1 or 2); the mode is stored globally, so it applies to every
     * list, and the adapter redraws at once.
     */
    private void onDispMethodChosen(ActionMenu menu, int id)
    {
        dispMethod = id;
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        editor.putInt("disp_method", dispMethod);
        editor.apply();
        wordAdapter.setMode(dispMethod, true);
    }

    /**
     * AppState's session is cleared before the test starts; the test receives the chosen method,
     * the kind and this list's title as "Book".
     */
    private void startTest(Class<?> targetActivity, int dataKind, String kind)
    {
        Intent intent = new Intent(this, targetActivity);
        intent.putExtra("TestMethod", dataKind);
        intent.putExtra("TestKind", kind);
        intent.putExtra("Book", title);
        AppState.getInstance().clearSession();
        startActivity(intent);
    }

    /**
     * Stores the tapped sort index straight into the per-list preferences, before OK is pressed.
     */
    private void onSortByChosen(DialogInterface dialog, int which)
    {
        SharedPreferences prefs = getListPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sort_by_Id", which);
        editor.apply();
    }

    private void showTestMenu(View anchor)
    {
        if (testDialog != null && testDialog.isShowing()) {
            return;
        }
        testDialog = new TestPickerPopup(this, getString(R.string.test_method_title));
        testDialog.setListener(new TestPickerPopup.OnTestPickedListener() {
            public void onTestPicked(Class<?> targetActivity, int dataKind, String kind) {
                startTest(targetActivity, dataKind, kind);
            }
        });
        testDialog.showAt(anchor);
    }

    /**
     * OK handler of the sort dialog. If a sort is already flagged, the flag is cleared and this
     * call does nothing. Otherwise the radio state is saved as the direction, mode 0 is promoted
     * to 1 outside user-classify lists as in applySortOrder, AppState sorts, and the rows are
     * rebuilt with any search kept.
     */
    private void applySortChoice(RadioButton radioAsc, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if (sortingInProgress) {
            sortingInProgress = false;
            return;
        }
        sortingInProgress = true;
        SharedPreferences prefs = getListPreferences();
        int sortMode = prefs.getInt("sort_by_Id", 0);
        SharedPreferences.Editor editor = prefs.edit();
        boolean ascending = radioAsc.isChecked();
        editor.putBoolean("sort_ascending_order", ascending);
        editor.apply();
        if (!userClassify && sortMode == 0) {
            sortMode = 1;
        }
        AppState.getInstance().sortList(ascending, sortMode);
        if (wordAdapter != null) {
            wordAdapter.setItems(filterWords(false));
        }
        WordBook.getInstance().markScoreDirty();
        sortingInProgress = false;
    }

    /**
     * Close button of the search bar; it does the same work as the hide branch of menu id 11 and
     * toasts the full count afterwards.
     */
    private void hideSearchBar(View button)
    {
        LinearLayout searchFrame = (LinearLayout) findViewById(R.id.SearchFrame);
        if (searchFrame != null) {
            searchFrame.setVisibility(View.GONE);
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        SharedPreferences.Editor editor = AppUtils.getPrefs(this).edit();
        editor.remove("searchtoolbar");
        editor.apply();
        searchKeyword = null;
        if (wordAdapter != null) {
            wordAdapter.setItems(filterWords(false));
            showMessageToast(getString(R.string.off) + "\n" + getString(R.string.total_head) +
                    String.valueOf(wordAdapter.getCount()) + getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Runs after the delete confirmation, saves the score record, and closes the screen.
     */
    private void deleteWrongRecs(DialogInterface dialog, int which)
    {
        WordBook.getInstance().clearNewFlags();
        WordBook.getInstance().saveScoreRecord();
        finish();
    }

    /**
     * Enter on key-down only closes the keyboard and consumes the key; filtering already happens
     * as text changes in the TextWatcher. Every other key returns false and is handled normally.
     */
    private boolean onSearchKey(View editView, int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                return true;
            }
        }
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For this request code the list is reloaded on every result. On RESULT_OK the book is
        // read first from filePath if that file exists, otherwise by title. The number is reset to
        // 0 and the star mask, list, mode and sort are applied again before the rows are rebuilt.
        if (requestCode != WRITE_MYFOLDER_SEL || wordAdapter == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            boolean loaded = false;
            if (resultCode == Activity.RESULT_OK) {
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        WordBook.getInstance().loadFileByName(file);
                        loaded = true;
                    }
                }
                if (!loaded) {
                    WordBook.getInstance().loadNamedFile(title);
                }
            }
            AppState.getInstance().setNumber(0);
            AppState.getInstance().setStarMask(AppUtils.getStarMask(this, userClassify ? "user_classify" : itemName, !markOnly));
            AppState.getInstance().loadList(this, userClassify ? "user_classify" : itemName);
            AppState.getInstance().setListMode(listMode);
            applySortOrder();
            wordAdapter.setItems(filterWords(false));
        }
    }

    /**
     * Reapplies the app's chosen locale, since a configuration change can reset it.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the window feature cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtils.initLocale(this);
        setContentView(R.layout.explain_word);
        if (!AppUtils.isOptionOne(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WordBook.getInstance().init(this, null);
        SharedPreferences prefs = AppUtils.getPrefs(this);
        // AppState is cleared before the intent is read, so nothing from an earlier list leaks
        // into this one.
        AppState.getInstance().clear();
        Intent intent = getIntent();
        HashMap hashObject = (HashMap) intent.getSerializableExtra("HashObject");
        // With no HashObject no list is loaded, title stays null, and the title, list-view and
        // sort wiring further down is skipped.
        if (hashObject != null) {
            itemName = (String) hashObject.get("ItemName");
            itemInfo = (String) hashObject.get("ItemInfo");
            AppState.getInstance().resetSelection();
            boolean load = false;
            boolean loadWord = false;
            if (itemName.equals("Mark_Only")) {
                title = getString(R.string.mark_only);
                itemInfo = null;
                markOnly = true;
                // Mark_Only loads its list right here with the star mask flag false, unlike the
                // load branch below, which passes true.
                sourceMode = 1;
                AppState.getInstance().setStarMask(AppUtils.getStarMask(this, itemName, false));
                AppState.getInstance().loadList(this, itemName);
                listMode = AppState.ListMode.eMarkOnly;
            } else if (itemName.equals("MinusScoreWord")) {
                title = getString(R.string.incorrect_word);
                itemInfo = null;
                // The minus-score and wrong-record lists make no loadList call here; setListMode
                // below is the only AppState call made for them.
                minusScoreOnly = true;
                listMode = AppState.ListMode.eMinusScoreWord;
            } else if (itemName.equals("WrongRecAnswer")) {
                title = getString(R.string.wrong_rec_word);
                itemInfo = null;
                wrongRecOnly = true;
                listMode = AppState.ListMode.eWrongRec;
            } else if (itemName.equals("numChar")) {
                // itemName becomes a composite key, for example "numChar" with info "3" becomes
                // "numChar3", which then names the per-list preferences; the title is entry 2 of
                // numchar_array.
                itemName = itemName + itemInfo;
                int number = Integer.valueOf(itemInfo);
                title = getResources().getStringArray(R.array.numchar_array)[number - 1];
                itemInfo = null;
                AppState.getInstance().setNumber(number);
                listMode = AppState.ListMode.eNumber;
                load = true;
            } else if (itemName.equals("levelChar")) {
                itemName = itemName + itemInfo;
                title = (String) hashObject.get("ShowTitle");
                // The first character of the info string becomes AppState's kind.
                AppState.getInstance().setKind(itemInfo.charAt(0));
                listMode = AppState.ListMode.eLevel;
                itemInfo = null;
                load = true;
            } else if (itemName.equals("reviewWord")) {
                itemName = itemName + itemInfo;
                title = (String) hashObject.get("ShowTitle");
                AppState.getInstance().setNumber(Integer.valueOf(itemInfo));
                // The kind defaults to 48, becomes 82 when ItemDateBy starts with 'W', and becomes
                // 80 whenever both ItemDate1 and ItemDate2 are present, which also replaces the
                // title with "date1~date2" and sets AppState's date range.
                int dateFlag = 48;
                if (hashObject.containsKey("ItemDateBy")) {
                    String itemDateBy = (String) hashObject.get("ItemDateBy");
                    if (itemDateBy.charAt(0) == 'W') {
                        dateFlag = 82;
                    }
                }
                if (hashObject.containsKey("ItemDate1") &&
                        hashObject.containsKey("ItemDate2")) {
                    title = (String) hashObject.get("ItemDate1") + "~" +
                            (String) hashObject.get("ItemDate2");
                    AppState.getInstance().setDateRange(title);
                    dateFlag = 80;
                }
                AppState.getInstance().setKind((char) dateFlag);
                itemInfo = null;
                listMode = AppState.ListMode.eReviewWord;
                load = true;
            } else if (itemName.equals("user_classify")) {
                // Both title and itemName become the book name from itemInfo; from here on the
                // userClassify flag, not itemName, selects the shared "user_classify" preference
                // key.
                title = itemName = itemInfo;
                itemInfo = null;
                userClassify = true;
                canJumpPage = !hashObject.containsKey("NoJumpPage");
                editable = hashObject.containsKey("editable");
                if (hashObject.containsKey("filepath")) {
                    filePath = (String) hashObject.get("filepath");
                }
                loadWord = hashObject.containsKey("LoadWord");
                if (loadWord) {
                    AppState.getInstance().setNumber(0);
                }
                listMode = AppState.ListMode.eUserClassify;
                load = true;
            } else if (itemName.equals("userdefined")) {
                // A missing info string means plan day 0, titled with today's date as M/d.
                int numInfo;
                String info = itemInfo;
                if (info == null) {
                    numInfo = 0;
                } else {
                    numInfo = Integer.valueOf(info);
                }
                AppState.getInstance().setNumber(numInfo);
                if (numInfo == 0) {
                    Date date = new Date(System.currentTimeMillis());
                    title = new SimpleDateFormat("M/d", Locale.US).format(date);
                } else {
                    // The learning unit picks the day span: 0 gives 1 day, 1 gives 7, 2 gives 30.
                    // Example: unit 1 and numInfo 3 start 14 days after "m_beginningDate", and the
                    // title shows the start and the end 6 days later as "M/d-M/d". The int product
                    // interval*24*60*60 is at most 2,592,000, and multiplying by 1000L makes it
                    // long before it could overflow.
                    int interval = 1;
                    int nUnit = prefs.getInt("m_nLearningUnit", 0);
                    if (nUnit == 1) {
                        interval = 7;
                    } else if (nUnit == 2) {
                        interval = 30;
                    }
                    long timeMills = prefs.getLong("m_beginningDate", (long) 0);
                    Date date = new Date(interval * 24 * 60 * 60 * 1000L * (numInfo - 1) +
                            timeMills);
                    title = new SimpleDateFormat("M/d", Locale.US).format(date);
                    if (interval > 1) {
                        date.setTime(timeMills + interval * 24 * 60 * 60 * 1000L * (numInfo - 1) +
                                (interval - 1) * 24 * 60 * 60 * 1000L);
                        String title2 = new SimpleDateFormat("M/d", Locale.US).format(date);
                        title += "-" + title2;
                    }
                }
                title = title + "," + (String) hashObject.get("ShowTitle");
                listMode = AppState.ListMode.eLearnPlan;
                learnPlan = true;
                itemInfo = null;
            } else {
                title = itemName;
                listMode = AppState.ListMode.eAny;
                itemName = null;
            }
            // The lists that set load (number, level, review and user-classify) become sourceMode
            // 2 and load with the star mask flag true.
            if (load) {
                sourceMode = 2;
                AppState.getInstance().setStarMask(AppUtils.getStarMask(this, userClassify ?
                        "user_classify" : itemName, true));
                AppState.getInstance().loadList(this, userClassify ? "user_classify" :
                        itemName);
            }
            if (listMode == AppState.ListMode.eLearnPlan) {
                AppState.getInstance().startPlan(this);
                if (AppState.getInstance().isEmpty()) {
                    showToast(R.string.plan_finish, 0);
                }
            } else if (listMode != AppState.ListMode.eUserClassify || loadWord) {
                AppState.getInstance().setListMode(listMode);
            }
            // An empty list keeps the screen open with a hint for Mark_Only and for star lists
            // under control marking. Lists with sourceMode 0 close at once and return before any
            // view wiring.
            if (AppState.getInstance().isEmpty()) {
                if (wrongRecOnly || minusScoreOnly) {
                    showToast(R.string.unfound_incorrect_data, 0);
                }
                if (markOnly) {
                    showToast(R.string.pre_select_mark, -100);
                } else if (sourceMode <= 0) {
                    finish();
                    return;
                } else if (AppState.getInstance().controlMarked) {
                    showToast(R.string.pre_control_mark, -100);
                }
            }
        }
        if (prefs != null) {
            fontSize = prefs.getInt("font_size", AppUtils.textSize);
            dispMethod = prefs.getInt("disp_method", 2);
            // The saved scroll row is stored under the list's item name in the global preferences.
            if (itemName != null) {
                scrollPosition = prefs.getInt(itemName, 0);
                if (scrollPosition < 0) {
                    scrollPosition = 0;
                }
            }
            AppState.getInstance().userPriority = prefs.getBoolean("user_priority", true);
        }
        ImageView menuIcon = (ImageView) findViewById(R.id.ivMenu);
        if (menuIcon != null) {
            menuIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    explain_activity.this.showMenu(v);
                }
            });
        }
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                explain_activity.this.closeActivity(v);
            }
        });
        // The star picker button is shown only for lists loaded with a star mask.
        if (sourceMode > 0) {
            Button starPickerBtn = (Button) findViewById(R.id.btnStar);
            if (starPickerBtn != null) {
                starPickerBtn.setVisibility(View.VISIBLE);
                starPickerBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        explain_activity.this.openStarSelector(v);
                    }
                });
            }
        }
        // Same rule as in loadPreferences: the button is hidden only when neither text-to-speech
        // nor web speech is usable.
        boolean useWebSpeak = prefs != null && prefs.getBoolean("UseWebSpeak", true);
        boolean withinNetwork = AppUtils.isNetworkAvailable(this);
        Button speakBtn = (Button) findViewById(R.id.btnPlaySpeech);
        if (speakBtn != null) {
            if (!AppState.getInstance().ttsReady &&
                    (!withinNetwork || !useWebSpeak)) {
                speakBtn.setVisibility(View.GONE);
            } else {
                speakBtn.setVisibility(View.VISIBLE);
                speakBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        explain_activity.this.openSpeech(v);
                    }
                });
            }
        }
        // Item ids 0, 1 and 2 are the display modes stored by onDispMethodChosen.
        final ActionMenu dispMenu = new ActionMenu(this, 0);
        dispMenu.addItem(0, R.string.dispShowEn);
        dispMenu.addItem(1, R.string.dispShowCh);
        dispMenu.addItem(2, R.string.dispShowBoth);
        dispMenu.setOnItemClickListener(new ActionMenu.OnItemClickListener() {
            public void onItemClick(ActionMenu menu, int itemId) {
                explain_activity.this.onDispMethodChosen(menu, itemId);
            }
        });
        Button dispBtn = (Button) findViewById(R.id.btnDispMethod);
        if (dispBtn != null) {
            dispBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dispMenu.showAt(v);
                }
            });
        }
        Button testBtn = (Button) findViewById(R.id.btnTest);
        if (testBtn != null) {
            testBtn.setVisibility(View.VISIBLE);
            testBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    explain_activity.this.showTestMenu(v);
                }
            });
        }
        ImageView toolbarCloseButton = (ImageView) findViewById(R.id.toolbar_hide);
        if (toolbarCloseButton != null) {
            toolbarCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideSearchBar(v);
                }
            });
        }
        View searchFrame = findViewById(R.id.SearchFrame);
        searchInput = (EditText) findViewById(R.id.search_keyword5);
        // The search frame opens as it was left last time; any text already in the box becomes the
        // keyword only when the frame is shown.
        if (prefs != null && prefs.getBoolean("searchtoolbar", false)) {
            if (searchFrame != null) {
                searchFrame.setVisibility(View.VISIBLE);
            }
            searchKeyword = searchInput.getText().toString();
        } else {
            if (searchFrame != null) {
                searchFrame.setVisibility(View.GONE);
            }
            searchKeyword = null;
        }
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View editView, int keyCode, KeyEvent event) {
                return explain_activity.this.onSearchKey(editView, keyCode, event);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Filters only while the frame is visible, so text left in a hidden box does not
            // change the list. The erase button is shown only while there is text, and each change
            // shows the match count.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LinearLayout searchFrame = (LinearLayout) findViewById(R.id.SearchFrame);
                if (searchFrame.getVisibility() == View.VISIBLE) {
                    searchKeyword = searchInput.getText().toString();
                    Button clearBtn = (Button) findViewById(R.id.btnErase5);
                    clearBtn.setVisibility(searchKeyword.length() == 0 ? View.GONE : View.VISIBLE);
                    if (wordAdapter != null) {
                        wordAdapter.setItems(filterWords(true));
                    }
                }
            }
        });
        ((Button) findViewById(R.id.btnErase5)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearSearch(v);
            }
        });
        TextView infoView = (TextView) findViewById(R.id.ItemInfo);
        if (infoView != null) {
            // Only the fallback branch keeps itemInfo; learning plans hide the view here and
            // showLearningInfo shows it again with the progress text.
            if (itemInfo != null) {
                infoView.setText(itemInfo);
            } else {
                infoView.setVisibility(View.GONE);
            }
        }
        if (title != null) {
            TextView nameView = (TextView) findViewById(R.id.ItemName);
            // A double-arrow icon beside the title signals that tapping it opens the previous/next
            // menu.
            if (canJumpPage) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.biarrow, 0, 0, 0);
            }
            nameView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showNavMenu(v);
                }
            });
            nameView.setText(title);
            // The list view is found only when a title exists; without it onStart does not attach
            // the adapter.
            listView = (ListView) findViewById(R.id.list);
            if (listView != null && prefs != null) {
                listView.setFastScrollEnabled(prefs.getBoolean("fastscroll", false));
                // AppState's list is sorted here, before onStart builds the adapter over it.
                applySortOrder();
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }

                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // The soft keyboard closes as soon as the list starts to scroll.
                        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                        }
                    }
                });
            }
        }
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // With option one the banner area is hidden and no AdView is created; any error while
            // setting up the ad is printed and does not stop the activity.
            if (AppUtils.isOptionOne(this)) {
                layout.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            if (adView != null && layout != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                layout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        // The banner and the adapter's speech engine are released before the superclass is
        // destroyed.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (wordAdapter != null) {
            wordAdapter.shutdownSpeech();
            wordAdapter = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the screen directly, without setting a result or opening the navigation
        // menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The hardware menu key opens the same popup as the menu icon; callOnClick needs API 15,
        // older releases fall back to performClick.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = findViewById(R.id.ivMenu);
            if (view != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    view.callOnClick();
                } else {
                    view.performClick();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onPause()
    {
        // The first visible row is saved under itemName in the global preferences for onCreate to
        // restore; lists without an item name keep no position.
        if (itemName != null) {
            SharedPreferences.Editor editor = AppUtils.getPrefs(this).edit();
            int position = listView.getFirstVisiblePosition();
            editor.putInt(itemName, position);
            editor.apply();
        }
        if (editable) {
            // Editable user-classify lists report WordBook's current id counter to the folder
            // screen.
            myfolder_activity.updateCurrentItemPosition(
                    WordBook.getInstance().getIdCounter());
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        WordBook.getInstance().setContext(this);
        // Wrong-record lists drop unflagged entries each time the screen returns, before the
        // display preferences are reapplied.
        if (wrongRecOnly) {
            wordAdapter.removeUnflagged(false);
        }
        loadPreferences();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The image size limit follows the screen height in pixels.
        AppUtils.maxImageSize = metrics.heightPixels;
    }

    public void onStart()
    {
        super.onStart();
        // The adapter is built only on the first start of this instance; later starts, such as
        // returning from another screen, reuse it, and loadPreferences then refreshes its
        // settings.
        if (wordAdapter == null) {
            wordAdapter = new DictionaryAdapter(this,
                    AppState.getInstance().getWordList(), fontSize);
            wordAdapter.setMode(dispMethod, false);
            wordAdapter.setUsage(AppState.getInstance().userPriority, false);
            SharedPreferences prefs = AppUtils.getPrefs(this);
            wordAdapter.setFlags(prefs.getBoolean("UseWebSpeak", true),
                    prefs.getBoolean("web_chinese_snd", true),
                    AppUtils.isNetworkAvailable(this));
            wordAdapter.setScoreEditable(prefs.getBoolean(
                    "m_bModifyNumber", false), false);
            wordAdapter.setShowScore(prefs.getBoolean(
                    "m_bDispNumber", true), false);
            wordAdapter.setShowDate(prefs.getBoolean(
                    "m_bDispLastday", true), false);
            wordAdapter.setShowStar(prefs.getBoolean(
                    "m_bDispStar", true), false);
            if (listView != null) {
                listView.setAdapter(wordAdapter);
                AppUtils.scrollToPosition(listView, scrollPosition);
            }
            wordAdapter.setChangeListener(new DictionaryAdapter.OnChangeListener() {
                public void onChanged() {
                    explain_activity.this.reloadItemInfo();
                }
            });
            // The total toast is delayed 500 ms, after the list is set up.
            Handler viewHandler = new Handler();
            viewHandler.postDelayed(new Runnable() {
                public void run() {
                    explain_activity.this.showTotalToast();
                }
            }, 500);
            // Editing is allowed only for editable user-classify lists; only those also get the
            // delete callback, which calls unmarkWord.
            boolean editing = listMode == AppState.ListMode.eUserClassify && editable;
            wordAdapter.startReview(true, editing, new app.picker.WordActions.EditListener() {
                public void onEdit(int flags, Map map, Map newWord) {
                    explain_activity.this.onWordsChanged(flags, map, newWord);
                }
            });
            if (editing) {
                wordAdapter.startSession(true, new app.picker.WordActions.DeleteListener() {
                    public void onDelete(Map word) {
                        explain_activity.this.unmarkWord(word);
                    }
                });
            }
        }
    }

    public void onStop()
    {
        // Marks and any unsaved changes are written each time the screen leaves view, so work
        // survives the process being killed in the background.
        WordBook.getInstance().saveMarks(userClassify);
        WordBook.getInstance().saveIfDirty();
        super.onStop();
    }
}
