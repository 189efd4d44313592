/*
 * Lets the user edit the word list held by the WordBook singleton: each list row shows a word from
 * "Kr" and its explanation from "Ch" (or "UsI" when present), a search box narrows the rows, and
 * rows can be added, edited, deleted, sorted, imported from book files or reset. Every edit
 * changes the list returned by WordBook.getWordList() directly, and the dirty flag records that
 * something changed since the last save or reset. Leaving by the Back key or the back icon goes
 * through confirmExit, which offers save, abandon or cancel while dirty. WordAdapter reads the
 * activity's fontSize, typeface and searchInput fields, and its refresh re-runs filterWords on the
 * current search text so that a filter survives each change.
 */
package com.jaldaren;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.my_folder.SyncHelper;
import com.valrivel.AppUtils;
import com.valrivel.TouchListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class editDictionary extends ListActivity {
    private AdView adView = null;
    /**
     * Text size in sp for explanations; the word line uses two more. The 3.0 default holds only
     * until onCreate or onResume reads "font_size".
     */
    float fontSize = 3.0f;
    EditText searchInput = null;
    private WordAdapter adapter = null;
    /**
     * Set by add, edit, delete, sort and import, and cleared by saveAndExit and resetAll; while
     * true, confirmExit asks before leaving instead of finishing at once.
     */
    private boolean dirty = false;
    private TouchListView listView = null;
    private Typeface typeface = null;
    /**
     * Size of the word list when onCreate ran, shown in the exit dialog beside the current size.
     */
    private int originalCount = 0;
    /**
     * Kept so that showMenu can tell whether its popup is already showing and not open a second
     * one.
     */
    private ActionPopupMenu actionPopup = null;

    /**
     * Handles only Enter key-down and returns true so the key is consumed; other keys return false
     * and reach the EditText as usual. With no matching rows, text holding an equals sign opens an
     * add dialog prefilled with its two halves, and other text gets a hint dialog. With matches, a
     * toast gives their count.
     */
    private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        InputMethodManager rImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rImm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        if (adapter.getCount() == 0) {
            String text = searchInput.getText().toString();
            // The ASCII '=' is tried first and the fullwidth equals sign only if it is absent. The
            // first one found splits the text, so "apple=a=b" gives the word "apple" and the
            // explanation "a=b".
            int index = text.indexOf('=');
            if (index == -1) {
                index = text.indexOf('\uFF1D');
            }
            boolean handled = false;
            if (index != -1) {
                String first = text.substring(0, index);
                String second = text.substring(index + 1);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.new_item);
                alert.setIcon(R.drawable.learnning_plan);
                LinearLayout linear = new LinearLayout(this);
                linear.setOrientation(LinearLayout.VERTICAL);
                TextView tv = new TextView(this);
                tv.setText(R.string.aword);
                linear.addView(tv);
                EditText nameCtrl = new EditText(this);
                nameCtrl.setText(first);
                linear.addView(nameCtrl);
                tv = new TextView(this);
                tv.setText(R.string.sys_explain);
                linear.addView(tv);
                EditText remarkCtrl = new EditText(this);
                remarkCtrl.setText(second);
                linear.addView(remarkCtrl);
                alert.setView(linear);
                // The typed fields are read only when OK is pressed, so the user can change both
                // halves before addWord stores them.
                alert.setPositiveButton(R.string.ok, (dlg, which) -> {addWord(nameCtrl, remarkCtrl, dlg, which);});
                alert.setNegativeButton(R.string.cancel, (dlg, which) -> {dlg.cancel();});
                alert.show();
                // Clearing the box also fires the TextWatcher, which restores the full list; the
                // explicit setItems below does the same directly.
                searchInput.setText("");
                if (adapter != null) {
                    adapter.setItems(WordBook.getInstance().getWordList());
                }
                handled = true;
            }
            if (!handled) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(R.drawable.descript);
                alert.setTitle("Add New Word");
                alert.setMessage(R.string.alert_newword_item);
                alert.setNeutralButton(R.string.ok, (dlg, which) -> {dlg.cancel();});
                alert.show();
            }
        } else {
            // The count is adapter.getCount(), the number of rows the current filter shows.
            String msg = getString(R.string.match_head) + String.valueOf(adapter.getCount()) + getString(R.string.match_tail);
            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        return true;
    }

    /**
     * Clears the filter, shows every word again and brings the keyboard back for a new search.
     */
    private void onEraseClick(View view) {
        searchInput.setText("");
        if (adapter != null) {
            adapter.setItems(WordBook.getInstance().getWordList());
        }
        InputMethodManager rImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rImm.showSoftInput(searchInput, 0);
    }

    /**
     * Sorts WordBook's list in place; refresh then re-applies any active filter so the shown rows
     * follow the new order.
     */
    private void onSortClick(View view) {
        AppUtils.showToastRes(this, R.string.treatingData);
        WordBook.getInstance().sortWordList();
        if (adapter != null) {
            adapter.refresh();
        }
        dirty = true;
    }

    /**
     * positions and groupList are parallel: entry i of positions says whether file i was ticked.
     * Each ticked file is loaded with the flag true and scores are marked dirty.
     */
    private void onImportConfirm(final boolean[] positions,
                                 final ArrayList<String> groupList,
                                 DialogInterface dialog, int which) {
        dialog.dismiss();
        boolean changed = false;
        for (int i = 0; i < positions.length; ++i) {
            if (positions[i]) {
                WordBook.getInstance().loadStorageFile(groupList.get(i), true);
                WordBook.getInstance().markScoreDirty();
                changed = true;
            }
        }
        if (changed) {
            dirty = true;
            if (adapter != null) {
                adapter.refresh();
            }
            // adapter.getCount() is the number of rows shown after refresh, so with search text
            // present it is the filtered count, not the whole list.
            String msg = String.format(getString(R.string.new_add_words),
                    adapter.getCount());
            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Only menu id 0 (reset to default) is handled, and only after a confirm dialog; any other id
     * returns false.
     */
    private boolean onResetSelected(int menuId) {
        switch (menuId) {
            case 0:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.reset_default);
                alert.setPositiveButton(R.string.ok, (dlg, which) -> {resetAll(dlg, which);});
                alert.setNegativeButton(R.string.cancel, (dlg, which) -> {dlg.cancel();});
                alert.show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns null when the search text or the word list is null, which the adapter shows as zero
     * rows. A row matches when its "Kr" contains the search ignoring case or its "Ch" contains it
     * with exact case, and any field shorter than the search is skipped without testing.
     */
    private List<Map<String, String>> filterWords(String search, boolean needToast) {
        List<Map<String, String>> srcWords = WordBook.getInstance().getWordList();
        if (search == null || srcWords == null) {
            return null;
        }
        List<Map<String, String>> words = new ArrayList<>();
        int srcLen = search.length();
        // Lowercasing with Locale.US keeps the comparison the same under every device locale.
        // Searching "Ap" thus matches "Kr" value "apple", but "Ch" value "Apple pie" matches only
        // because its case is exact.
        String lowSearch = search.toLowerCase(Locale.US);
        for (Map<String, String> row : srcWords) {
            if (row == null) {
                continue;
            }
            String text = row.get("Kr");
            boolean found = text != null && (srcLen <= text.length()) && text.toLowerCase(Locale.US).contains(lowSearch);
            if (!found) {
                text = row.get("Ch");
                if (text != null && (srcLen <= text.length())) {
                    found = text.contains(search);
                }
            }
            if (found) {
                // The result holds the same map objects as WordBook's list, so editing a filtered
                // row edits the dictionary row itself.
                words.add(row);
            }
        }
        if (needToast) {
            String msg = getString(R.string.match_head) + String.valueOf(words.size()) + getString(R.string.match_tail);
            Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        return words;
    }

    /**
     * Opens a one-item popup whose only entry, id 0, leads to the reset confirm. A click while the
     * popup is showing is still reported as handled.
     */
    private boolean showMenu(View view) {
        if (actionPopup != null && actionPopup.isShowing()) {
            return true;
        }
        actionPopup = new ActionPopupMenu(this, 1);
        actionPopup.setOnItemClickListener((menuView, menuId) -> {onMenuItem(menuView, menuId);});
        actionPopup.addItem(0, 0, 0, getString(R.string.reset_default));
        actionPopup.showAt(view);
        actionPopup.setAnimationStyle(4);
        return true;
    }

    /**
     * dirty is cleared because the list now matches the restored default and there is nothing to
     * save.
     */
    private void resetAll(DialogInterface dialog, int which) {
        WordBook.getInstance().resetDictionary();
        if (adapter != null) {
            adapter.refresh();
        }
        dirty = false;
    }

    private void onMenuItem(ActionPopupMenu menuView, int menuId) {
        onResetSelected(menuId);
    }

    /**
     * Writes the user dictionary, then the marks, then anything else WordBook flags as dirty. The
     * activity finishes only when goExit is true.
     */
    private void saveAndExit(boolean goExit, DialogInterface dialog, int which) {
        AppUtils.showToastRes(this, R.string.treatingData);
        dialog.dismiss();
        WordBook.getInstance().saveUserDictionary();
        WordBook.getInstance().saveMarks(false);
        WordBook.getInstance().saveIfDirty();
        dirty = false;
        if (goExit) {
            setResult(RESULT_OK, null);
            this.finish();
        }
    }

    /**
     * Drops the user's words from WordBook before finishing; the result is still RESULT_OK, as on
     * save.
     */
    private void abandonAndExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.showToastRes(this, R.string.treatingData);
        WordBook.getInstance().removeUserWords();
        setResult(RESULT_OK, null);
        this.finish();
    }

    private void onBackClick(View source) {
        this.confirmExit(true); // return to previous;
    }

    /**
     * Ch is HTML-escaped because rows are shown through Html.fromHtml; Kr is stored as typed, only
     * trimmed. ID and Lid both take one more than the larger of the list size and the highest
     * numeric ID, so with 10 words numbered 1 to 10 the new row gets "11".
     */
    private void addWord(EditText nameCtrl, EditText remarkCtrl, DialogInterface dialog, int which) {
        HashMap<String, String> newWord = new HashMap<>();
        newWord.put("Kr", nameCtrl.getText().toString().trim());
        newWord.put("Ch", AppUtils.escapeHtml(remarkCtrl.getText().toString().trim()));
        List<Map<String, String>> items = WordBook.getInstance().getWordList();
        String newID = Integer.toString(nextWordId(items));
        newWord.put("ID", newID);
        newWord.put("Lid", newID);
        // New words start with "Mk" set to "0".
        newWord.put("Mk", "0");
        // items is WordBook's own list, so this adds the word to the dictionary. setItems below
        // shows that full list, dropping any filter.
        items.add(newWord);
        dirty = true;
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    /**
     * Null rows and IDs that do not parse are skipped; a missing "ID" also lands in the catch,
     * since parseInt(null) throws NumberFormatException. An empty list gives 1.
     */
    private static int nextWordId(List<Map<String, String>> items) {
        int max = items.size();
        for (Map<String, String> row : items) {
            if (row == null) {
                continue;
            }
            try {
                max = Math.max(max, Integer.parseInt(row.get("ID")));
            } catch (NumberFormatException e) {
            }
        }
        return max + 1;
    }

    /**
     * Lists the book files found by SyncHelper as a multi-choice dialog. position is shared
     * between the checkbox listener, which updates it on each tick, and onImportConfirm, which
     * reads it on OK. setCancelable(false) means only OK or Cancel closes the dialog.
     */
    private void onImportClick(View source) {
        SyncHelper helper = new SyncHelper();
        final ArrayList<String> fileList = helper.getBookNames();
        CharSequence[] choices = fileList.toArray(new CharSequence[fileList.size()]);
        final boolean[] position = new boolean[fileList.size()];
        Arrays.fill(position, false);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.ugp_imports).setIcon(R.drawable.import_file)
                .setCancelable(false)
                .setMultiChoiceItems(choices, position, (dialog, which, isChecked) -> {
                    position[which] = isChecked;
                })
                .setPositiveButton(R.string.ok, (dlg, which) -> {onImportConfirm(position, fileList, dlg, which);})
                .setNegativeButton(R.string.cancel, (dlg, which) -> {dlg.cancel();});
        alert.show();
    }

    /**
     * When dirty, shows the starting count and the current size and offers Save, plus Abandon when
     * returnToPrev is true. When clean and returnToPrev is true it finishes at once; when clean
     * and false it does nothing.
     */
    public void confirmExit(boolean returnToPrev) {
        if (dirty) {
            String msg = String.format(this.getString(R.string.original_words), originalCount) + "\n" + String.format(this.getString(R.string.new_add_words), WordBook.getInstance().getWordList().size());
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.edit_dictionary).setIcon(R.drawable.testing)
                    .setMessage(msg)
                    .setPositiveButton(R.string.save, (dlg, which) -> {saveAndExit(returnToPrev, dlg, which);});
            if (returnToPrev) {
                alert.setNeutralButton(R.string.abandon, (dlg, which) -> {abandonAndExit(dlg, which);});
            }
            alert.setNegativeButton(R.string.cancel, (dlg, which) -> {dlg.cancel();});
            alert.show();
        } else if (returnToPrev) {
            setResult(RESULT_OK, null);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtils.initLocale(this);
        setContentView(R.layout.edit_user_group);
        // The window goes fullscreen unless AppUtils.isOptionOne is true.
        if (!AppUtils.isOptionOne(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // WordBook is initialised here, before getWordList is read below for originalCount and the
        // adapter.
        WordBook.getInstance().init(this, null);
        SharedPreferences prefs = AppUtils.getPrefs(this);
        if (prefs != null) {
            this.fontSize = prefs.getInt("font_size", AppUtils.textSize);
        }
        TextView ItemTitle = (TextView) findViewById(R.id.ItemTitle);
        ItemTitle.setText(R.string.edit_dictionary);
        ImageView imgX = findViewById(R.id.ivBack2Main);
        imgX.setOnClickListener(view -> {onBackClick(view);});
        imgX = findViewById(R.id.ivMenu);
        if (imgX != null) {
            imgX.setOnClickListener(view -> {showMenu(view);});
        }
        Button btn = (Button) findViewById(R.id.btnImportStar);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
        searchInput = (EditText) this.findViewById(R.id.search_keyword5);
        searchInput.clearFocus();
        searchInput.setOnKeyListener((view, keyCode, event) -> {return onSearchKey(view, keyCode, event);});
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Each change re-filters from the full list, so deleting characters widens the match
            // again. The erase button shows only while there is text.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String txt = searchInput.getText().toString();
                if (txt.length() != 0) {
                    if (adapter != null) {
                        adapter.setItems(filterWords(txt, false));
                        ((Button) findViewById(R.id.btnErase5)).setVisibility(View.VISIBLE);
                    }
                } else {
                    ((Button) findViewById(R.id.btnErase5)).setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.setItems(WordBook.getInstance().getWordList());
                    }
                }
            }
        });
        AppUtils.applyTypeface(this, false, ItemTitle, searchInput);
        btn = (Button) findViewById(R.id.btnErase5);
        btn.setOnClickListener(view -> {onEraseClick(view);});
        btn = (Button) findViewById(R.id.btnDispMethod);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.sorting);
            btn.setOnClickListener(view -> {onSortClick(view);});
        }
        btn = (Button) findViewById(R.id.btnImportClassify);
        btn.setOnClickListener(view -> {onImportClick(view);});
        // Taken before any edit, so confirmExit can compare the starting count with the current
        // one.
        originalCount = WordBook.getInstance().getWordList().size();
        adapter = new WordAdapter(this, WordBook.getInstance().getWordList());
        // Stored colours replace the adapter's defaults; false skips notifyDataSetChanged since
        // the adapter is not yet attached to the list.
        if (prefs != null) {
            adapter.setRowColor(0, prefs.getInt("rowcolor0", 0xFF000000), false);
            adapter.setRowColor(1, prefs.getInt("rowcolor1", 0xFF1C3C1C), false);
            adapter.setRowColor(2, prefs.getInt("rowcolor2", 0xFFFFFFFF), false);
            adapter.setRowColor(3, prefs.getInt("rowcolor3", 0xE0F7F7E3), false);
        }
        listView = (TouchListView) getListView();
        setListAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state other than idle (0) hides the keyboard, so scrolling the list
                // uncovers rows behind it.
                if (scrollState != 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });
        // The banner is added only when isOptionOne is false; otherwise its container is hidden.
        // Any exception while setting it up is ignored, so the editor still opens.
        try {
            LinearLayout li = (LinearLayout) editDictionary.this.findViewById(R.id.linearLayoutAdmob5);
            if (AppUtils.isOptionOne(this)) {
                li.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            if (adView != null && li != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                li.addView(adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        // Tells WordBook the current file is no longer in use before the ad view is torn down.
        WordBook.getInstance().resetCurrentFile();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and routed through confirmExit, so unsaved edits raise the save
            // dialog instead of closing the screen.
            case KeyEvent.KEYCODE_BACK:
                confirmExit(true); // return to previous
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key clicks the ivMenu icon, opening the same popup as a tap;
            // callOnClick is used from API 15 and performClick before it.
            case KeyEvent.KEYCODE_MENU:
                View imgMenu = findViewById(R.id.ivMenu);
                if (imgMenu != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        imgMenu.callOnClick();
                    } else {
                        imgMenu.performClick();
                    }
                }
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Runs on every resume so that font size and typeface changed elsewhere apply when the
        // user returns.
        WordBook.getInstance().setContext(this);
        SharedPreferences prefs = AppUtils.getPrefs(this);
        fontSize = prefs.getInt("font_size", AppUtils.textSize);
        typeface = AppUtils.getCustomTypeface(this.getApplicationContext());
        if (adapter != null && null != listView) {
            // Row 0 is built and measured with unbounded specs to tell TouchListView the row
            // height. With an empty list the row is still inflated, and the height of that blank
            // row is used.
            View item = adapter.getView(0, null, listView);
            if (item != null) {
                item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                listView.setItemHeight(item.getMeasuredHeight());
            }
            listView.invalidateViews();
        }
    }

    /**
     * Holds the rows currently shown, either WordBook's own list or a filtered list of the same
     * maps. rowColors holds the word text colour, the explanation text colour, then the even-row
     * and odd-row backgrounds.
     */
    public class WordAdapter extends BaseAdapter {
        private List<Map<String, String>> items;
        private LayoutInflater inflater;
        private int[] rowColors = {0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0F7F7E3};

        public WordAdapter(Context context,
                           List<Map<String, String>> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * FROM_HTML_MODE_LEGACY on Android N and later gives the same result as the one-argument
         * fromHtml used before it.
         */
        private Spanned toSpanned(String text) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(text);
            }
        }

        /**
         * The cast assumes every row is a HashMap, as addWord creates; null comes back for
         * out-of-range positions.
         */
        protected HashMap<String, String> getHashItem(int pos) {
            return (HashMap<String, String>) getItem(pos);
        }

        /**
         * Re-applies the current search text so a change to the dictionary does not drop the
         * user's filter. If reading the text or filtering throws, the full list is shown.
         */
        public void refresh() {
            String txt = null;
            try {
                if (searchInput != null) {
                    txt = searchInput.getText().toString();
                }
                if (txt == null || txt.length() == 0) {
                    setItems(WordBook.getInstance().getWordList());
                } else {
                    setItems(filterWords(txt, false));
                }
            } catch (Exception e) {
                setItems(WordBook.getInstance().getWordList());
            }
        }

        /**
         * which must be 0 to 3, the indexes of rowColors; isAdjust redraws the rows at once.
         */
        public void setRowColor(int which, int cr, boolean isAdjust) {
            rowColors[which] = cr;
            if (isAdjust) {
                notifyDataSetChanged();
            }
        }

        public void setItems(List<Map<String, String>> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        /**
         * Positions outside the list, or a null list, yield null instead of an exception.
         */
        public Object getItem(int pos) {
            return (items != null &&
                    -1 < pos && pos < items.size()) ? items.get(pos) : null;
        }

        public long getItemId(int pos) {
            return pos;
        }


        /**
         * Set by each getView call from the recycled view's tag, so it refers to the row being
         * bound at that moment.
         */
        private RowHolder holder;

        private class RowHolder {
            // 物件
            LinearLayout texts;
            TextView name;
            TextView info;
            CheckBox checkBox;
            ImageView icon;
        }

        /**
         * Remembers the position the row had when it was bound; because rows are recycled, getView
         * attaches a new listener on each bind.
         */
        class RowClickListener implements View.OnClickListener {
            private int position;

            RowClickListener(int position) {
                this.position = position;
            }

            /**
             * An empty explanation leaves the old one; a new one is HTML-escaped for display
             * through Html.fromHtml. An empty word keeps the old word and shows an error toast,
             * but any explanation change is still kept. dirty is set only when something actually
             * changed.
             */
            private void applyEdit(EditText remarkCtrl,
                                   HashMap<String, String> row,
                                   EditText nameCtrl, DialogInterface dialog,
                                   int which) {
                String txt = remarkCtrl.getText().toString().trim();
                if (txt.length() != 0) {
                    row.put("Ch", AppUtils.escapeHtml(txt));
                    dirty = true;
                }
                txt = nameCtrl.getText().toString().trim();
                if (txt.length() != 0) {
                    if (!txt.equals(row.get("Kr"))) {
                        row.put("Kr", txt);
                        dirty = true;
                    }
                } else {
                    Toast.makeText(inflater.getContext(), R.string.err, Toast.LENGTH_SHORT).show();
                }
                notifyDataSetChanged();
                dialog.dismiss();
            }

            /**
             * List.remove(Object) removes the first row equal in content to this map from
             * WordBook's list; refresh then rebuilds the shown rows with the current filter.
             */
            private void deleteItem(HashMap<String, String> row,
                                    DialogInterface dialog, int which) {
                dialog.dismiss();
                WordBook.getInstance().getWordList().remove(row);
                dirty = true;
                refresh();
            }

            /**
             * Menu id 0 opens the edit dialog prefilled with the row's stored values, id 1 asks to
             * confirm deletion, and any other id is ignored.
             */
            private void showRowMenu(HashMap<String, String> row,
                                     ActionMenu menu, int menuId) {
                AlertDialog.Builder alert;
                switch (menuId) {
                    case 0:
                        alert = new AlertDialog.Builder(inflater.getContext());
                        alert.setTitle(R.string.edit_name);
                        alert.setIcon(R.drawable.learnning_plan);
                        LinearLayout linear = new LinearLayout(inflater.getContext());
                        linear.setOrientation(LinearLayout.VERTICAL);
                        TextView tv = new TextView(inflater.getContext());
                        tv.setText(R.string.aword);
                        linear.addView(tv);
                        EditText nameCtrl = new EditText(inflater.getContext());
                        nameCtrl.setText(row.get("Kr"));
                        linear.addView(nameCtrl);
                        tv = new TextView(inflater.getContext());
                        tv.setText(R.string.sys_explain);
                        linear.addView(tv);
                        EditText remarkCtrl = new EditText(inflater.getContext());
                        remarkCtrl.setText(row.get("Ch"));
                        linear.addView(remarkCtrl);
                        alert.setView(linear);
                        remarkCtrl.requestFocus();
                        alert.setPositiveButton(R.string.ok, (dlg, which) -> {applyEdit(remarkCtrl, row, nameCtrl, dlg, which);});
                        alert.setNegativeButton(R.string.cancel, (dlg, which) -> {dlg.cancel();});
                        alert.show();
                        break;
                    case 1:
                        alert = new AlertDialog.Builder(editDictionary.this);
                        alert.setTitle(getString(R.string.confirm_delete_item1) + row.get("Kr") + "\"?");
                        alert.setPositiveButton(R.string.ok, (dlg, which) -> {deleteItem(row, dlg, which);});
                        alert.setNegativeButton(R.string.cancel, (dlg, which) -> {dlg.cancel();});
                        alert.show();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onClick(View view) {
                HashMap<String, String> row = getHashItem(position);
                if (row != null) {
                    ActionMenu menu = new ActionMenu(inflater.getContext(), 0);
                    menu.addItem(0, R.string.edit_name);
                    menu.addItem(1, R.string.delete_name);
                    menu.setOnItemClickListener((menuView, menuId) -> {showRowMenu(row, menuView, menuId);});
                    menu.setCancelable(false);
                    menu.showAt(view);
                }
            }
        }

        /**
         * Builds a new row view only when none is recycled, keeping its child views in a RowHolder
         * tag. With a null list the bare view is returned unfilled.
         */
        public View getView(int pos, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.edit_usergp_row, parent, false);
                holder = new RowHolder();
                holder.texts = (LinearLayout) view.findViewById(R.id.ItemTexts);
                holder.name = (TextView) view.findViewById(R.id.ItemName);
                holder.info = (TextView) view.findViewById(R.id.ItemInfo);
                holder.checkBox = (CheckBox) view.findViewById(R.id.ItemCheckBox);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (RowHolder) view.getTag();
            }
            if (items == null) {
                return view;
            }
            HashMap<String, String> row = getHashItem(pos);    // 1. 取回 items 中指定位置的頁面資料
            if (row != null) {
                String nameText = row.get("Kr");    // 2. 頁面資料中取出所要的欄位值
                // "UsI" is shown instead of "Ch" whenever the row has that key, even if its value
                // is empty.
                String infoText = row.get(!row.containsKey("UsI") ? "Ch" : "UsI");    // 3. 內容
                // 4. 定義頁面內元件值
                holder.name.setTextColor(rowColors[0]);
                holder.name.setText(toSpanned(nameText));
                holder.info.setTextColor(rowColors[1]);
                holder.info.setText(toSpanned(infoText));
                if (typeface != null) {
                    holder.name.setTypeface(typeface);
                    holder.info.setTypeface(typeface);
                }
                // Checkbox and icon belong to the shared row layout but are not used in this
                // editor.
                holder.checkBox.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.name.setTextSize(fontSize + 2.0f);
                holder.info.setTextSize(fontSize);
                holder.texts.setOnClickListener(new RowClickListener(pos));
            }
            // Even positions take rowColors[2] and odd ones rowColors[3], so position 4 uses index
            // 2 and position 5 uses index 3. This also runs when the row is null, so blank rows
            // keep the stripe.
            view.setBackgroundColor(rowColors[2 + (pos % 2)]); // 背景顏色
            return view;
        }
    }
}
