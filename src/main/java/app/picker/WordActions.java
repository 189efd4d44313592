/*
 * Runs the actions offered for one word entry, which is stored as a map of strings: a web
 * dictionary lookup, opening or creating a note file, copying the entry into a word book, editing
 * and deleting. bind() stores the entry in wordData and shows the menu. Menu clicks go through
 * onMenuItemClick to dialogs whose button callbacks read that same wordData field at click time.
 * configure() and setDeleteListener() decide whether the edit and delete items appear, and they
 * supply the listeners that receive the results. When a view is passed to the second constructor,
 * started activities get FLAG_ACTIVITY_NEW_TASK and dialogs are raised as overlay windows.
 */
package app.picker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.jaldaren.word_notebook;
import com.my_folder.SyncHelper;
import com.valrivel.AppUtils;
import com.dorrorio.to_web_activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordActions {

    public interface EditListener {
        /**
         * what is the bit set built in saveEdit. map is the bound entry, and dup is the other
         * entry that took the changes, or null when the bound entry was changed in place.
         */
        void onEdit(int what, Map<String, String> map, Map<String, String> dup);
    }
    public interface DeleteListener {
        void onDelete(Map<String, String> map);
    }

    // Menu item ids
    private static final int MENU_WEB = 0;
    private static final int MENU_NOTE = 2;
    private static final int MENU_CLASSIFY = 4;
    private static final int MENU_EDIT = 5;
    private static final int MENU_DELETE = 6;

    protected Context context;

    private ActionMenu menu = null;
    private EditListener editListener;
    private DeleteListener deleteListener;
    /**
     * This is the entry that the menu and every dialog act on. It is set by bind() or copyEntry()
     * and read again inside later dialog callbacks.
     */
    private Map<String, String> wordData = null;
    /**
     * This is non-null only after the two-argument constructor. It is the only switch for the
     * new-task flag and for overlay dialog windows.
     */
    private View view = null;
    /**
     * canEdit decides whether the edit item can appear. editable also lets the word and the user
     * explanation be changed in the edit dialog.
     */
    private boolean canEdit = false;
    private boolean editable = false;
    /**
     * This is the mark colour index chosen in the add dialog. It is stored into the new entry as a
     * single digit character.
     */
    private int markColor = 0;


    public WordActions(Context c) {
        this.context = c;

        menu = new ActionMenu(c, 0);

        // The dictionary item exists only if the network was available when this object was built,
        // and the check is not repeated on later binds.
        if (AppUtils.isNetworkAvailable(c))
            menu.addItem(MENU_WEB, R.string.dictionary);
        menu.addItem(MENU_NOTE, R.string.notebook);
        menu.addItem(MENU_CLASSIFY, R.string.put_on_classify);
        menu.addItem(MENU_EDIT, R.string.edit_name);
        // Edit and delete start hidden. bind() and setDeleteListener() reveal them.
        menu.getItemView(MENU_EDIT).setVisibility(View.GONE);
        menu.addItem(MENU_DELETE, R.string.delete_name);
        menu.getItemView(MENU_DELETE).setVisibility(View.GONE);

        menu.setOnItemClickListener((m, id) -> {
            onMenuItemClick(m, id);
        });
        menu.setDefaultItem(MENU_CLASSIFY);
    }

    /**
     * This constructor stores the view, and that switches started activities to a new task and
     * dialogs to overlay windows.
     */
    public WordActions(Context c, View v) {
        this.context = c;
        this.view = v;
    }

    public void openDictionary(Map<String, String> map) {
        String word = map.get("Kr");
        // A missing or empty word does nothing. The value may hold HTML markup, so it is rendered
        // to plain text before it is sent as the searchkey extra.
        if (word == null || word.length() <= 0)
            return;

        String wd;
        // FROM_HTML_MODE_LEGACY exists from API 24 on. Older levels use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            wd = (Html.fromHtml(word, Html.FROM_HTML_MODE_LEGACY)).toString();
        else
            wd = (Html.fromHtml(word)).toString();
        Intent intent = new Intent(context, to_web_activity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("searchkey", wd);
        intent.putExtras(mBundle);
        if (view != null)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An existing .docx note is opened in an external viewer; otherwise the word_notebook activity
     * is started. shouldDelete is true only when createWordDocument has just made the file, so a
     * file that no app can open is removed again.
     */
    private void openNote(Map<String, String> map, boolean shouldDelete) {
        String word = map.get("Kr");
        if (word == null) {
            return;
        }
        // Tags are stripped so that the file name matches the one openNoteChooser and
        // createWordDocument build.
        String fileName = AppUtils.stripTags(word);
        String notesDir = AppUtils.getNotesDir(context, false);
        File wordFile = new File(notesDir, fileName + ".docx");

        try {
            Intent intent = new Intent();
            if (wordFile.exists()) {
                intent.setAction(Intent.ACTION_VIEW);
                Uri wordUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    wordUri = FileProvider.getUriForFile(context, "com.jaldaren.provider", wordFile);
                } else {
                    wordUri = Uri.fromFile(wordFile);
                }
                intent.setDataAndType(wordUri, "application/msword");
            } else {
                // With no .docx file, the word_notebook activity gets the raw word and an
                // explanation as extras.
                intent.setClass(context, word_notebook.class);
                intent.putExtra("a_name", word);
                // "UsI" takes priority over "Ch" as the explanation. If neither holds a value,
                // a_info is left unset.
                String explain = (String) (map.containsKey("UsI") ? map.get("UsI") : map.get("Ch"));
                if (explain != null)
                    intent.putExtra("a_info", explain);
            }
            if (view != null)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException exx) {
            Toast.makeText(context, "No application found which can open the file",
                    Toast.LENGTH_SHORT).show();
            if (shouldDelete && wordFile.exists())
                wordFile.delete();
        } catch (Exception e) {
            // nop
        }
    }

    /**
     * When neither a .docx nor a .txt note exists, this asks which kind to create. Otherwise it
     * opens the existing note through openNote, which looks only for the .docx.
     */
    public void openNoteChooser(Map<String, String> map) {
        String word = map.get("Kr");
        if (word == null)
            return;

        word = AppUtils.stripTags(word);
        String notesDir = AppUtils.getNotesDir(context, false);
        File wordFile = new File(notesDir, word + ".docx");
        File textFile = new File(notesDir, word + ".txt");
        if (!wordFile.exists() && !textFile.exists()) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.select_editor_notes)
                    .setPositiveButton("WORD", (dialogInterface, i) -> createWordDocument(map, dialogInterface, i))
                    .setNegativeButton("TEXT", (dialogInterface, i) -> openAsTextNote(map, dialogInterface, i))
                    .setNeutralButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel())
                    .create();
            // TYPE_APPLICATION_OVERLAY replaces TYPE_PHONE from API 26 on. If setting the type
            // fails, the failure is ignored, so show() is still attempted.
            if (view != null) {
                try {
                    Window window = dialog.getWindow();
                    if (window != null)
                        window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
                } catch (Exception e) {
                    // nop
                }
            }
            dialog.show();
            return;
        }

        openNote(map, false);
    }

    /**
     * Copies the raw empty_root resource into a new .docx only when none exists yet, then opens
     * it. getNotesDir is called with true here, while the read paths pass false.
     */
    private void createWordDocument(Map<String, String> map, DialogInterface dialog, int which) {
        dialog.dismiss();
        boolean shouldDelete = false;
        try {
            String notesDir = AppUtils.getNotesDir(context, true);
            File wordFile = new File(notesDir, AppUtils.stripTags(map.get("Kr")) + ".docx");
            if (!wordFile.exists()) {
                InputStream inputStream = context.getResources().openRawResource(R.raw.empty_root);
                FileOutputStream fileOutputStream;
                // If the output file can't be opened, the input stream is closed before the
                // exception is rethrown, and the outer catch then drops the whole action.
                try {
                    fileOutputStream = new FileOutputStream(wordFile);
                } catch (Exception e) {
                    inputStream.close();
                    throw e;
                }
                try {
                    byte buffer[] = new byte[1024];
                    int size = 0;
                    // The copy runs in 1 KB chunks until read returns -1. A copy error still
                    // leaves the partial file in place and marked for deletion.
                    while ((size = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                } catch (Exception e) {
                    // nop
                } finally {
                    try {
                        inputStream.close();
                        fileOutputStream.close();
                    } catch (Exception ex) {
                        //nop
                    }
                }
                // the file was created here, so it may be removed again if no app can open it
                shouldDelete = true;
            }
            openNote(map, shouldDelete);
        } catch (Exception e) {
            // nop
        }
    }

    /**
     * For the TEXT choice no .docx exists, so openNote starts word_notebook, and no file is
     * created here.
     */
    private void openAsTextNote(Map<String, String> map, DialogInterface dialog, int which) {
        dialog.dismiss();
        openNote(map, false);
    }

    private void showPutOnClassify() {
        // The same SyncHelper instance supplies both the names and getBook(which), so the dialog
        // index lines up with the book list.
        SyncHelper syncHelper = new SyncHelper();
        ArrayList<String> bookNames = syncHelper.getBookNames();
        final int n = bookNames.size();
        // With no books, only a hint toast is shown.
        if (n == 0) {
            AppUtils.showToastRes(context, R.string.no_word_book_hint);
            return;
        }
        CharSequence[] charSequenceItems = bookNames.toArray(new CharSequence[n]);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.put_on_classify)
                .setIcon(R.drawable.import_file)
                .setItems(charSequenceItems, (dialogInterface, i) -> copyToWordBook(syncHelper, dialogInterface, i))
                .create();
        if (view != null) {
            try {
                Window window = dialog.getWindow();
                if (window != null)
                    window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            } catch (Exception e) {
                // nop
            }
        }
        dialog.show();
    }

    private void copyToWordBook(SyncHelper syncHelper, DialogInterface dialog, int which) {
        dialog.dismiss();
        // This adds whatever wordData holds when the item is clicked. A false result from
        // addUserWord shows the copy-failure toast.
        if (!WordBook.getInstance().addUserWord(wordData, syncHelper.getBook(which))) {
            AppUtils.showToastRes(context, R.string.copy_failure);
        }
    }

    private void confirmDelete() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_name)
                .setIcon(R.drawable.delete_dark)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> deleteEntry(dialogInterface, i))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel())
                .show();
    }

    private void deleteEntry(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The removal itself is left to the listener, which receives the bound entry.
        deleteListener.onDelete(wordData);
    }

    /**
     * Builds the edit form. The word field is read-only unless editable. The system-explanation
     * field appears only for entries without "USER". The user-explanation field appears when
     * editable or when "UsI" exists, and it is read-only in the second case. Fields that are never
     * added still exist and are handed to saveEdit.
     */
    private void showEditDialog() {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        TextView headtext = new TextView(context);
        headtext.setText(R.string.aword);
        page.addView(headtext);
        EditText etext = new EditText(context);
        etext.setText(wordData.get("Kr"));
        if (!editable) {
            etext.setInputType(InputType.TYPE_NULL);
            etext.setTextIsSelectable(true);
            etext.setTextColor(Color.GRAY);
        }
        page.addView(etext);

        headtext = new TextView(context);
        headtext.setText(R.string.sys_explain);
        EditText stext = new EditText(context);
        if (wordData.containsKey("Ch"))
            stext.setText(wordData.get("Ch"));
        // Entries with "USER" keep their text in "Ch", so that text is shown in the user field
        // below instead of in a system field.
        if (!wordData.containsKey("USER")) {
            page.addView(headtext);
            page.addView(stext);
            stext.requestFocus();
        }

        headtext = new TextView(context);
        headtext.setText(R.string.user_explain);
        EditText utext = new EditText(context);
        if (wordData.containsKey("UsI"))
            utext.setText(wordData.get("UsI"));
        else if (wordData.containsKey("USER") && wordData.containsKey("Ch"))
            utext.setText(wordData.get("Ch"));
        if (editable || wordData.containsKey("UsI")) {
            if (!editable) {
                utext.setInputType(InputType.TYPE_NULL);
                utext.setTextIsSelectable(true);
                utext.setTextColor(Color.GRAY);
            }
            page.addView(headtext);
            page.addView(utext);
            // Focus goes to the last field added, so the user explanation takes it over the system
            // one when both appear.
            utext.requestFocus();
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(page);
        new AlertDialog.Builder(context).setTitle(R.string.edit_name)
                .setIcon(R.drawable.learnning_plan)
                .setView(scrollView)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> saveEdit(etext, utext, stext, dialogInterface, i))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel())
                .show();
    }

    // Change flags: 1 = user explanation, 2 = system explanation, 4 = word
    private void saveEdit(EditText etext, EditText utext, EditText stext, DialogInterface dialog, int which) {
        dialog.dismiss();

        // map starts as the bound entry and may be redirected to another entry. Every later write
        // goes to whichever map it ends up pointing at.
        Map<String, String> map = wordData;
        int what = 0;
        if (editable) {
            String newWord = etext.getText().toString().trim();
            if (newWord.length() > 0) {
                if (!newWord.equals(map.get("Kr"))) {
                    List<Map<String, String>> list = WordBook.getInstance().getWordList();
                    Map<String, String> dup = WordBook.getInstance().findByKey(newWord);
                    // Renaming to a word that already exists merges into that entry. Its "Pk"
                    // becomes "1" and the bound entry's "Pk" becomes "0". The bound "UsI", or else
                    // a "Ch" that differs from the duplicate's, is carried over as the duplicate's
                    // "UsI".
                    if (dup != null) {
                        dup.put("Pk", "1");
                        if (wordData.containsKey("UsI")) {
                            dup.put("UsI", wordData.get("UsI"));
                            // The bound entry keeps its "UsI" only when it has "USER"; otherwise
                            // that text now lives only on the duplicate.
                            if (!wordData.containsKey("USER"))
                                wordData.remove("UsI");
                        } else if (wordData.containsKey("Ch") && !wordData.get("Ch").equals(dup.get("Ch"))) {
                            dup.put("UsI", wordData.get("Ch"));
                        }
                        wordData.put("Pk", "0");
                        map = dup;
                    } else if (!map.containsKey("USER")) {
                        map = new HashMap<>();
                        map.putAll(wordData);
                        map.put("ID", Integer.toString(list.size() + 1));
                        map.put("Kr", newWord);
                        map.put("USER", "1");

                        wordData.put("Pk", "0");
                        if (wordData.containsKey("UsI"))
                            wordData.remove("UsI");
                        list.add(map);
                    } else {
                        // Entries already marked "USER" are simply renamed in place.
                        map.put("Kr", newWord);
                    }
                    what |= 4;
                }
            } else {
                // An empty word only shows a toast; the explanation edits below still go ahead.
                Toast.makeText(context, R.string.err, Toast.LENGTH_SHORT).show();
            }

            // For a target without "USER", the user text is stored in "UsI". For a "USER" target,
            // it replaces "Ch" and drops any "UsI". An empty field clears "UsI" in both cases.
            String newUse = utext.getText().toString().trim();
            if (newUse.length() > 0) {
                newUse = AppUtils.escapeHtml(newUse);
                if (!map.containsKey("USER")) {
                    if (!map.containsKey("UsI") || !newUse.equals(map.get("UsI"))) {
                        map.put("UsI", newUse);
                        what |= 1;
                    }
                } else if (!newUse.equals(map.get("Ch"))) {
                    map.put("Ch", newUse);
                    if (map.containsKey("UsI")) {
                        map.remove("UsI");
                    }
                    what |= 1;
                }
            } else if (map.containsKey("UsI")) {
                map.remove("UsI");
                what |= 1;
            }
        }

        // The system explanation is written only when the bound entry lacks "USER" and the target
        // is either the bound entry or a duplicate without "USER". A freshly made copy carries
        // "USER", so it is skipped.
        if (((map == wordData) || (map != wordData && !map.containsKey("USER")))
                && !wordData.containsKey("USER")) {
            String newSys = stext.getText().toString().trim();
            if (newSys.length() > 0) {
                newSys = AppUtils.escapeHtml(newSys);
                if (map.containsKey("Ch")) {
                    if (!newSys.equals(map.get("Ch"))) {
                        map.put("Ch", newSys);
                        what |= 2;
                        // When not editable and AppState's clearUserInfo is set, changing "Ch"
                        // also removes "UsI".
                        if (!editable && AppState.getInstance().clearUserInfo && map.containsKey("UsI")) {
                            map.remove("UsI");
                        }
                    }
                } else {
                    map.put("Ch", newSys);
                    what |= 2;
                }
            }
        }

        // The listener is not called when nothing changed. For example, renaming a non-"USER"
        // entry to a new word and changing the user text gives what = 4 | 1 = 5, with dup set to
        // the new copy.
        if (what != 0) {
            editListener.onEdit(what, wordData, (map != wordData) ? map : null);
        }
    }

    private void onMenuItemClick(ActionMenu m, int id) {
        switch (id) {
            case MENU_EDIT:
                showEditDialog();
                break;
            case MENU_DELETE:
                confirmDelete();
                break;
            case MENU_CLASSIFY:
                showPutOnClassify();
                break;
            case MENU_WEB:
                openDictionary(wordData);
                break;
            case MENU_NOTE:
                openNoteChooser(wordData);
                break;
        }
    }

    public void bind(View v, Map<String, String> wordData) {
        // A null entry is ignored and no menu is shown.
        if (wordData != null) {
            this.wordData = wordData;

            View edit = menu.getItemView(MENU_EDIT);
            if (edit != null) {
                // The edit item shows only when configure set canEdit and either editable is set
                // or the entry lacks "USER". Call configure before bind for this to apply.
                edit.setVisibility((canEdit && (editable || !this.wordData.containsKey("USER"))) ?
                        View.VISIBLE : View.GONE);
            }
            menu.showAt(v);
        }
    }

    public void copyEntry(Map<String, String> map) {
        // This sets the bound entry without showing the menu, then goes straight to the book
        // chooser.
        wordData = map;
        showPutOnClassify();
    }

    private void showColorPicker(ImageView ico, View v) {
        AppUtils.showStarPicker(context, null, v, true, markColor, true, (color) -> {
            setMarkColor(ico, color);
        });
    }

    private void setMarkColor(ImageView v, int color) {
        // The swatch is redrawn only when the colour actually changes.
        if (color != markColor) {
            markColor = color;
            AppUtils.setStarSwatch(v, markColor, true);
        }
    }

    private void saveNewEntry(EditText input2, EditText input1, SyncHelper syncHelper, Spinner spinner,
                              DialogInterface dialog, int which) {
        // The word and the explanation must both be non-empty after trimming. Otherwise, or on any
        // exception, the generic error toast is shown. A failed add shows the copy-failure toast
        // instead and returns.
        dialog.dismiss();

        try {
            String text2 = input2.getText().toString().trim();
            if (text2.length() != 0) {
                String text1 = input1.getText().toString().trim();
                if (text1.length() != 0) {
                    String explain = AppUtils.escapeHtml(text2);
                    Map<String, String> map = new HashMap<>();
                    map.put("Kr", text1);
                    map.put("UsI", explain);
                    // The mark colour is stored as one character offset from '0', so 3 becomes
                    // "3". showAddToBookDialog reads it back with charAt(0) - '0'.
                    map.put("Mk", String.valueOf((char) ('0' + markColor)));
                    if (!WordBook.getInstance().addUserWord(map,
                            syncHelper.getBook(spinner.getSelectedItemPosition())))
                        AppUtils.showToastRes(context, R.string.copy_failure);
                    return;
                }
            }
        } catch (Exception ne) {
            // nop
        }
        AppUtils.showToastRes(context, R.string.err);
    }

    /**
     * Builds the add-to-book form: a book spinner preselected to the current file, a star swatch
     * seeded from "Mk", the word, a read-only "Ch" when both explanations exist, and an
     * explanation field filled from "UsI", else "Ch". saveNewEntry builds a new map from these
     * fields.
     */
    public void showAddToBookDialog(final Map<String, String> map) {
        SyncHelper syncHelper = new SyncHelper();
        ArrayList<String> bookNames = syncHelper.getBookNames();
        if (bookNames.size() == 0) {
            AppUtils.showToastRes(context, R.string.no_word_book_hint);
            return;
        }

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        TextView label = new TextView(context);
        label.setText(R.string.myclassify);
        page.addView(label);
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, bookNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPromptId(R.string.myclassify);
        String curClassifyName = WordBook.getInstance().getCurrentFile();
        if (curClassifyName != null) {
            // indexOf returns -1 when the current file isn't among the names, and the spinner then
            // stays on its first item.
            int position = bookNames.indexOf(curClassifyName);
            if (position != -1)
                spinner.setSelection(position);
        }
        page.addView(spinner);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        label = new TextView(context);
        label.setText(R.string.aword);
        ImageView ico = new ImageView(context);
        // markColor is shared instance state. It is reset here from the first character of "Mk",
        // or to 0 when "Mk" is absent, and the picker callback then updates it.
        markColor = map.containsKey("Mk") ? map.get("Mk").charAt(0) - '0' : 0;
        AppUtils.setStarSwatch(ico, markColor, true);
        layout.addView(label);
        int size = context.getResources().getDimensionPixelSize(R.dimen.main_button_size);
        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(size, size);
        // The left margin equals the button size, which offsets the swatch from the label by one
        // button width.
        imgLp.leftMargin = size;
        layout.addView(ico, imgLp);
        page.addView(layout);
        ico.setOnClickListener(v -> showColorPicker(ico, v));

        EditText input1 = new EditText(context);
        input1.setText(map.get("Kr"));
        page.addView(input1);

        if (map.containsKey("UsI") && map.containsKey("Ch")) {
            label = new TextView(context);
            label.setText(R.string.sys_explain);
            page.addView(label);

            EditText input3 = new EditText(context);
            input3.setText(map.get("Ch"));
            input3.setInputType(InputType.TYPE_NULL);
            input3.setTextIsSelectable(true);
            input3.setTextColor(Color.GRAY);
            page.addView(input3);
        }

        label = new TextView(context);
        label.setText(R.string.user_explain);
        page.addView(label);

        EditText input2 = new EditText(context);
        String text = map.containsKey("UsI") ? map.get("UsI") :
                (map.containsKey("Ch") ? map.get("Ch") : "");
        input2.setText(text);
        input2.setHint(R.string.clipboard_auto_paste);
        page.addView(input2);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(page);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.put_on_classify)
                .setIcon(R.drawable.import_file)
                .setView(scrollView)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> saveNewEntry(input2, input1, syncHelper, spinner, dialogInterface, i))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel())
                .create();

        if (view != null) {
            try {
                Window window = dialog.getWindow();
                if (window != null)
                    window.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            } catch (Exception e) {
                // nop
            }
        }
        dialog.show();
        // Focus is requested after show, so the cursor lands in the explanation field rather than
        // in the word field.
        input2.requestFocus();
    }

    public WordActions setDeleteListener(boolean deleteable, DeleteListener listener) {
        // Shows or hides the delete item and stores the listener that deleteEntry calls. It
        // returns this so calls can be chained.
        View del = menu.getItemView(MENU_DELETE);
        if (del != null) {
            del.setVisibility(deleteable ? View.VISIBLE : View.GONE);
        }
        deleteListener = listener;
        return this;
    }

    public WordActions configure(boolean canEdit, boolean editable, EditListener listener) {
        // These flags are read at the next bind() and in the edit dialog. It returns this so calls
        // can be chained.
        this.canEdit = canEdit;
        this.editable = editable;
        editListener = listener;
        return this;
    }

    public boolean hasNote(String name) {
        // Looks for either a .txt or a .docx note under the exact name given, so callers must pass
        // the tag-stripped name used when notes are created. A null or empty name, or a null notes
        // directory, gives false.
        if (name == null || name.length() == 0)
            return false;

        String notesDir = AppUtils.getNotesDir(context, false);
        return notesDir != null && (new File(notesDir, name + ".txt").exists() ||
                new File(notesDir, name + ".docx").exists());
    }
}
