/*
 * Shows one word's details with a note editor beside it, and keeps the note in a file under the
 * app's notes directory. onCreate reads the word, title, info and file path from the launching
 * intent, and loads the note into the rich editor as HTML or as plain text. onStop writes the note
 * back, or deletes the file when the text is only whitespace. The plainText flag decides how
 * readFile, saveFile and the external-editor intent treat the file. Image picks, preference
 * changes and external edits all come back through onActivityResult, and speech uses either a web
 * task or the TextToSpeech engine that onInit sets up.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.picker.ActionPopupMenu;
import app.picker.SearchDialog;
import app.picker.html.HtmlCleaner;
import app.wordbook.AppState;

import com.valtalix.richedit.ColorPicker;
import com.valtalix.richedit.RichEditText;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements OnInitListener because the activity passes itself as the listener for its
 * TextToSpeech engine, so the engine's readiness is reported to onInit.
 */
public class word_notebook extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Built in onCreate, then paused, resumed and destroyed together with the activity's own
     * lifecycle callbacks.
     */
    private AdView adView = null;
    /**
     * Base text size for the header views: the word and the title use fontSize + 3, and the info
     * text uses fontSize.
     */
    private float fontSize = 3.0f;

    /**
     * Stays null when the screen is opened with a_file; speak() then does nothing and the speech
     * button is hidden.
     */
    private String word = null;
    /**
     * Set only after isInsideDir accepts it; while it is null, readFile returns null and saveFile
     * does nothing.
     */
    private String filePath = null;

    /**
     * Checked once in onCreate and never refreshed, so a network change later does not switch the
     * speech method.
     */
    private boolean online = false;
    private boolean useWebSpeech = true;
    private TextToSpeech tts = null;
    /**
     * Chooses plain text or HTML for loading, saving and the MIME type sent to the external
     * editor, so all three must agree.
     */
    private boolean plainText = false;

    /**
     * Downloads a remote image for the placeholder that loadImage returns; params[0] is the URL
     * string and params[1] is that LevelListDrawable.
     */
    class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
        private LevelListDrawable drawable;

        @Override
        protected Bitmap doInBackground(Object... params) {
            String source = (String) params[0];
            drawable = (LevelListDrawable) params[1];
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(source).openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream in = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Any failure (a bad URL, an I/O error or a non-image response) yields null, which
                // leaves the placeholder at level 0.
                return null;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread; it adds the bitmap as level 1 and switches to it. Each side
            // is clamped on its own, so the aspect ratio can change: if maxImageSize were 1000, a
            // 600-wide image (1200 > 1000) becomes 500 wide, while a 400-wide one (800) keeps its
            // width.
            if (bitmap != null) {
                BitmapDrawable mDrawable = new BitmapDrawable(getResources(), bitmap);
                drawable.addLevel(1, 1, mDrawable);
                int width = bitmap.getWidth();
                if ((width<<1) > AppUtils.maxImageSize) {
                    width = AppUtils.maxImageSize/2;
                }
                int height = bitmap.getHeight();
                if ((height<<1) > AppUtils.maxImageSize) {
                    height = AppUtils.maxImageSize/2;
                }
                drawable.setBounds(0, 0, width, height);
                drawable.setLevel(1);
            }
        }
    }

    /**
     * Parses note or label HTML and resolves every img tag through imageGetter; on API 24 and
     * later it passes the legacy mode flag explicitly.
     */
    private Spanned toSpanned(String text) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        }
        return Html.fromHtml(text, imageGetter, null);
    }

    /**
     * Html calls this once for each img source it meets while parsing.
     */
    Html.ImageGetter imageGetter = source -> loadImage(source);

    /**
     * Tries the source as a local file first. When decodeFile returns null (a URL, a missing file
     * or non-image data), a toolbar icon is shown at level 0 and ImageLoadTask tries to download
     * the source. Either way, sides are clamped to half of maxImageSize when doubling them exceeds
     * it.
     */
    private Drawable loadImage(String path) {
        Drawable drawable = null;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if(bitmap!=null) {
            BitmapDrawable mDrawable = new BitmapDrawable(getResources(), bitmap);
            int w = mDrawable.getIntrinsicWidth();
            if (w << 1 > AppUtils.maxImageSize) {
                w = (AppUtils.maxImageSize / 2);
            }
            int h = mDrawable.getIntrinsicHeight();
            if (h << 1 > AppUtils.maxImageSize) {
                h = (AppUtils.maxImageSize / 2);
            }
            mDrawable.setBounds(0, 0, w, h);
            drawable = mDrawable;
        }  else {
            LevelListDrawable mDrawable = new LevelListDrawable();
            drawable = getResources().getDrawable(R.drawable.ret_toolbar_insert_image);
            mDrawable.addLevel(0, 0, drawable);
            mDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            new ImageLoadTask().execute(path, mDrawable);
            drawable = mDrawable;
        }
        return drawable;
    }
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * check. The separator is appended so that a sibling such as /data/notesX does not count as
     * inside /data/notes. An IOException or a null argument counts as outside.
     */
    private static boolean isInsideDir(String dirPath, File file) {
        if (dirPath == null || file == null)
            return false;
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base += File.separator;
            return target.startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    private void closeActivity(View view) {
        this.finish();
    }

    /**
     * Request code 1 makes onActivityResult reapply the saved theme and font when the settings
     * screen returns.
     */
    private void openPreferences(View view) {
        startActivityForResult(new Intent(getBaseContext(), word_nbPreferences.class),
                1);
    }

    private void onPopupItemClicked(ActionPopupMenu dlg, int itemId) {
        // Item 4 opens the note in another app. The file is created empty if it is missing, so
        // that a URI can be built for it, and request code 544 reloads the file when that app
        // returns.
        if(itemId==4) {
            try {
                    File file = new File(filePath);
                if(!file.exists())
                    file.createNewFile();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = null;
                // From API 24 a FileProvider content URI with read and write grants is used; older
                // versions get a plain file URI.
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(getBaseContext(),
                            "com.jaldaren.provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.setDataAndType(uri, plainText?"text/plain":"text/html");
                startActivityForResult(intent, 544);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(getBaseContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(getBaseContext(), "The file could not be opened", Toast.LENGTH_SHORT).show();
            }
        } else if(itemId==5) {
            startActivityForResult(new Intent(getBaseContext(), word_nbPreferences.class),
                    1);
        }
    }

    /**
     * The item ids 4 and 5 added here are the ones that onPopupItemClicked handles.
     */
    private void showMenu(View view) {
        ActionPopupMenu dlg = new ActionPopupMenu(getBaseContext(), 1);
        dlg.addItem(4, R.string.select_ext_editor, R.drawable.file);
        dlg.addItem(5, R.string.setting, R.drawable.preference);
        dlg.setOnItemClickListener((vw, id) -> onPopupItemClicked(vw, id));
        dlg.showAt(view);
        dlg.setCheckedItem(4);
    }

    /**
     * Uses the web speech task only when the network was available at creation and the UseWebSpeak
     * preference is on. Otherwise it uses local TTS, which onInit enables only when Korean is
     * usable.
     */
    private void speak(View view) {
        if (word == null)
            return;
        if (online && useWebSpeech) {
            // Stops any speech still playing so that two clips do not overlap.
            SpeakTask.stopAll();
            new SpeakTask(word_notebook.this, 4, word, true, null).execute();
        } else {
            if (AppState.getInstance().ttsAvailable && tts != null) {
                tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
            } else {
                Toast.makeText(word_notebook.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void hideFrames(View view) {
        findViewById(R.id.SecondFrame).setVisibility(View.GONE);
        findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
    }
    /**
     * Returns true to tell the editor the request was taken; the picked color reaches the picker
     * through the callback.
     */
    private boolean pickColor(ColorPicker picker) {
        AppUtils.showColorPicker(word_notebook.this, picker.getColor(),
                color -> picker.setColor(color));
        return true;
    }

    /**
     * Request code 745 routes the result to the image-insertion branch of onActivityResult.
     */
    private boolean pickImage() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, 745);
        return true;
    }

    /**
     * Removes every BackgroundColorSpan in the editor, including any that the search did not add,
     * and then marks each match in yellow. The keyword is a regular expression, so "a.c" also
     * matches "abc". An empty keyword or invalid syntax only clears the old marks.
     */
    private void highlightMatches(String searchFor) {
        EditText editor =  findViewById(R.id.editor);
        // Copying into a SpannableString keeps the existing formatting spans while the highlight
        // spans are edited.
        SpannableString str = new SpannableString(editor.getText());
        BackgroundColorSpan[] spans = (BackgroundColorSpan[])str.getSpans(0, str.length(),
                BackgroundColorSpan.class);
        for(BackgroundColorSpan span : spans) {
            str.removeSpan(span);
        }
        if(searchFor==null || searchFor.length()==0) {
            editor.setText(str);
            return;
        }
        //we want to search for a substring that will have a specific color
        final String patternString = searchFor;

        Pattern pattern;
        try {
            pattern = Pattern.compile(patternString);
        } catch (PatternSyntaxException ex) {
            editor.setText(str);
            return;
        }

        // Match the pattern string in the given string using regex
        Matcher matcher = pattern.matcher(str);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            (str).setSpan(new BackgroundColorSpan(Color.YELLOW),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        editor.setText(str);
    }
    private void showSearchDialog(View view) {
        SearchDialog dlg = new SearchDialog(this);
        dlg.setOnSearchListener(keyword -> highlightMatches(keyword));
        dlg.show(view);
    }

    /**
     * Returns null when no path is set, the file is missing or reading fails. Every line gets '\n'
     * appended, so the result ends with a newline even when the file does not.
     */
    private String readFile() {
        try {
            if(filePath==null)
                return null;
            String text = "";
            File file = new File(filePath);
            if(!file.exists()) {
                return null;
            }
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null)
                text += (line + '\n');
            inputStream.close();
            return text;
        } catch (IOException ioEx) {
        }
        return null;
    }

    /**
     * Serializes the editor as plain text, or as HTML that HtmlCleaner then processes. The file is
     * deleted, or never created, when every character is at most 0x20; for example "  \n" counts
     * as empty. In HTML mode the check runs on the cleaned markup, so any tag left in it counts as
     * content.
     */
    private void saveFile() {
        EditText richEditText = findViewById(R.id.editor);
        if(richEditText==null || filePath==null) {
            return;
        }
        // an empty or whitespace-only note is not kept
        boolean delFile = true;
        String str = null;
        if(plainText) {
            str = richEditText.getText().toString();
        } else {
            int version = Build.VERSION.SDK_INT;
            Editable es = richEditText.getText();
            if (version >= 24) {
                str = Html.toHtml(es, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
            } else {
                str = Html.toHtml(es);
            }
            str = HtmlCleaner.cleanHtml(str);
        }
        if (str.length() > 0) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c > 0x20) {
                    delFile = false;
                    break;
                }
            }
        }
        AppUtils.getNotesDir(this, true);
        File txtFile = new File(filePath);
        // A missing file with empty content needs no action at all.
        if (!txtFile.exists()) {
            if(delFile) {
                return;
            }
            try {
                // If createNewFile returns false, nothing is written.
                if (!txtFile.createNewFile())
                    return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            if (delFile) {
                txtFile.delete();
                return;
            }
            BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(txtFile));
            OutputStreamWriter out = new OutputStreamWriter(buf, "UTF-8");
            out.write(str);
            out.flush();
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The size is applied first, so an unknown font code still changes the size but keeps the
     * current typeface. Code 0 uses the app's own typeface through AppUtils; codes 1 to 5 map to
     * platform typefaces.
     */
    public void applyFont(int which, int size) {
        EditText editor = findViewById(R.id.editor);
        if(editor==null)
            return;
        editor.setTextSize(size);
        Typeface tf = null;
        switch(which) {
            case 5 :
                tf=Typeface.SERIF;
                break;
            case 2 :
                tf=Typeface.DEFAULT_BOLD;
                break;
            case 3 :
                tf=Typeface.MONOSPACE;
                break;
            case 4 :
                tf=Typeface.SANS_SERIF;
                break;
            case 1 :
                tf=Typeface.DEFAULT;
                break;
            case 0 :
                AppUtils.applyTypeface(this, false, editor);
                return;
            default :
                return;
        }
        editor.setTypeface(tf);
    }

    /**
     * Themes 0 (dark) and 1 (wood) fall through to white text after the switch. Theme 2 (white
     * paper) sets black text and returns early. Any other value only sets padding, scrollbar and
     * fading edges.
     */
    public void applyTheme(int theme) {
        EditText editor = findViewById(R.id.editor);
        if(editor==null)
            return;
        editor.setPadding(15, 15, 15, 15);
        editor.setScrollBarStyle(EditText.SCROLLBARS_OUTSIDE_OVERLAY);
        editor.setHorizontalFadingEdgeEnabled(false);
        editor.setVerticalFadingEdgeEnabled(true);
        switch(theme) {
            case 0 :
                editor.setBackgroundResource(R.drawable.nbkbgdark);
                editor.setShadowLayer(4.0f, 2.0f, 2.0f, Color.BLACK);
                break;
            case 1 :
                editor.setBackgroundResource(R.drawable.nbkbgwood);
                editor.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
                break;
            case 2 :
                editor.setBackgroundResource(R.drawable.nbkbgwhpaper);
                editor.setShadowLayer(1.0f, 1.0f, 1.0f, Color.WHITE);
                editor.setTextColor(Color.BLACK);
                return;
            default :
                return;
        }
        editor.setTextColor(Color.WHITE);
    }

    /**
     * Values are stored as strings, so each one goes through parseInt; the defaults are theme 2,
     * font 0 and size 17.
     */
    public void loadPreferences() {
        SharedPreferences prefs1 = getSharedPreferences("word_nbPreferences", MODE_PRIVATE);
        int theme = Integer.parseInt(prefs1.getString("prefsTheme", "2"));
        applyTheme(theme);
        applyFont(Integer.parseInt(prefs1.getString("prefsFont", "0")),
                Integer.parseInt(prefs1.getString("prefsFontSize", "17")));
    }

    /**
     * Request codes: 745 is an image pick, 544 is a return from the external editor, and 1 is a
     * return from preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 745: {
                if(resultCode==Activity.RESULT_OK && intent!=null) {
                    Uri selectedImage = intent.getData();
                    if(selectedImage!=null) {
                        // Some pickers give no file path in the DATA column. The bitmap is then
                        // copied into the notes directory as WEBP at quality 100, named from the
                        // URI's encoded path with '/' turned into '_' and "webp" appended.
                        String filePathColumn[] = { MediaStore.Images.Media.DATA };
                        // Asks for the DATA column; getColumnIndexOrThrow throws if the provider
                        // does not offer that column.
                        Cursor c = getContentResolver().query(selectedImage, filePathColumn, null, null,
                                null);
                        if (c != null) {
                            int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            String imagePath = c.moveToFirst() ? c.getString(columnIndex) : null;
                            c.close();
                            if((imagePath==null||imagePath.length()==0) && Build.VERSION.SDK_INT>=14) {
                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                                            selectedImage);
                                    String notesDir = AppUtils.getNotesDir(this, true);
                                    // For example, the encoded path /external/images/media/42
                                    // gives the file name _external_images_media_42webp.
                                    File folder = new File(notesDir,
                                            String.valueOf(selectedImage.getEncodedPath()).replace('/', '_') + "webp");
                                    // The IOException goes to the catch below, so no file is
                                    // written and the user sees the failure toast.
                                    if (!isInsideDir(notesDir, folder))
                                        throw new IOException();
                                    try (FileOutputStream outStream = new FileOutputStream(folder)) {
                                        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outStream);
                                        outStream.flush();
                                    }
                                    imagePath = folder.getAbsolutePath();
                                } catch (Exception ex) {
                                    Toast.makeText(getBaseContext(), "The image could not be inserted", Toast.LENGTH_SHORT).show();
                                }
                            }
                            // After a failed copy imagePath is still empty, so nothing is
                            // inserted.
                            if (imagePath != null && imagePath.length() > 0) {
                                RichEditText editor = (RichEditText) findViewById(R.id.editor);
                                if (editor != null) {
                                    editor.insertImage(imagePath);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Reloads whatever the external app left in the file, whatever the result code; if the
            // file is now missing, the editor is left as it is.
            case 544 : {
                String text = readFile();
                if(text!=null) {
                    EditText editor = findViewById(R.id.editor);
                    if (editor != null) {
                        if(plainText) {
                            editor.setText(text);
                        } else {
                            editor.setText(toSpanned(text));
                        }
                    }
                }
                break;
            }
            case 1 : {
                loadPreferences();
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtils.initLocale(this);
        setContentView(R.layout.word_notebook);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SharedPreferences prefs = getSharedPreferences("koreanmemo",
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            fontSize = prefs.getInt("font_size", AppUtils.textSize);
            useWebSpeech = prefs.getBoolean("UseWebSpeak", true);
            // Passing this as the listener means onInit later sets the shared ttsAvailable flag.
            tts = new TextToSpeech(this, this);
            online = AppUtils.isNetworkAvailable(this);
        }
        ImageView imageClose = findViewById(R.id.ivBack2Main);
        imageClose.setOnClickListener(v -> closeActivity(v));

        Intent intent = getIntent();
        // The a_name value may hold markup: it is shown as HTML, while the stripped form is used
        // for speech and for the file name. For example, "e.g. run-on" becomes "e g  run on", and
        // the note file becomes "e g  run on.txt".
        if (intent.hasExtra("a_name")) {
            String sword = getIntent().getStringExtra("a_name");
            if (sword != null) {
                word = AppUtils.stripTags(sword);
                if(word!=null)
                    word = word.replaceAll("[,.~…-]", " ");
                TextView disp = findViewById(R.id.ItemWord);
                if (disp != null) {
                    disp.setText(toSpanned(sword));
                    disp.setTextSize(fontSize + 3.0f);
                }
                String dirPath = AppUtils.getNotesDir(this, true);
                if (dirPath != null) {
                    String fname = word + ".txt";
                    File txtFile = new File(dirPath, fname);
                    // A name that resolves outside the notes directory leaves filePath null, so
                    // nothing is read or saved.
                    if (isInsideDir(dirPath, txtFile))
                        filePath = txtFile.getAbsolutePath();
                }
            }
        } else if(getIntent().hasExtra("a_file")) {
            String requested = getIntent().getStringExtra("a_file");
            String notesDir = AppUtils.getNotesDir(this, true);
            if (requested != null && isInsideDir(notesDir, new File(requested)))
                filePath = requested;
            findViewById(R.id.SecondFrame).setVisibility(View.GONE);
            findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
        }
        // With neither a word nor a file there is nothing to show or save.
        if(word==null && filePath==null) { //nothing to display
            finish();
            return;
        }
        plainText = false;
        if(getIntent().hasExtra("mimeType")) {
            // A mimeType of "plain", in any letter case, switches plain-text mode on.
            plainText = getIntent().getStringExtra("mimeType").equalsIgnoreCase("plain");
            if(plainText) { //editor will insert without formatting
                // INVISIBLE hides the formatting toolbar but keeps its space in the layout.
                findViewById(R.id.editor_tool_bar).setVisibility(View.INVISIBLE);
            }
        }
        TextView title = findViewById(R.id.ItemTitle);
        if (title != null) {
            title.setTextSize(fontSize + 3.0f);
        }
        if (getIntent().hasExtra("title")) {
            String vocab = getIntent().getStringExtra("title");
            if (title != null)
                title.setText(toSpanned(vocab));
        }
        TextView info = findViewById(R.id.ItemInfo);
        if(info!=null) {
            boolean noDetails = true;
            if (getIntent().hasExtra("a_info")) {
                String vocab = getIntent().getStringExtra("a_info");
                if (vocab != null) {
                    noDetails = false;
                    info.setText(toSpanned(vocab));
                    info.setTextSize(fontSize);
                }
            }
            // The details frame is hidden unless a_info supplied text.
            if(noDetails)
                findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
        }
        ImageView imageView = (ImageView) findViewById(R.id.ivMenu);
        if (imageView != null) {
            // setOnClickListener keeps only the last listener, so a tap opens the popup menu, and
            // settings are reached through its item 5.
            imageView.setOnClickListener(v -> openPreferences(v));
            imageView.setOnClickListener(v -> showMenu(v));
        }

        Button btnSpeech = findViewById(R.id.BtnSpeeh);
        if (btnSpeech != null) {
            // Speech needs a word, so the button is hidden for notes opened by file path.
            if (word == null)
                btnSpeech.setVisibility(View.GONE);
            btnSpeech.setOnClickListener(v -> speak(v));
        }
        ImageView btnClose = findViewById(R.id.ivClose3);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> hideFrames(v));
        }

        RichEditText richEditText = findViewById(R.id.editor);

        if (richEditText != null) {
            // The file text is set before the toolbar is attached; a missing file leaves the
            // editor empty.
            String text = readFile();
            if(text!=null) {
                if(plainText) {
                    richEditText.setText(text);
                } else {
                    richEditText.setText(toSpanned(text));
                }
            }
            richEditText.setColorPicker(picker -> pickColor(picker));
            richEditText.setImagePicker(() -> pickImage());
            richEditText.attachToolBar((TableRow) findViewById(R.id.ToolBar_TableRow));
            findViewById(R.id.richedittext_search).setOnClickListener( v -> showSearchDialog(v));
        }

        AppUtils.applyTypeface(this, false,
                title, info);
        AppUtils.applyTypefaceToIds(this, true,
                new int[]{R.id.buttonMain, R.id.ItemWord, R.id.BtnItemInfo, R.id.editor});
        // Runs after the shared typefaces are applied, so a font preference other than 0 overrides
        // the editor's typeface.
        loadPreferences();
        // If the ad setup throws, the error is printed and the screen works without ads.
        try {
            adView = new AdView(this);
            LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
            if (adView != null && layout != null) {
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                layout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the ad view and shuts down the speech engine so that neither outlives the activity.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * Publishes the result in the shared AppState, so speak() here and any other reader of that
     * flag see whether Korean speech is usable.
     */
    @Override
    public void onInit(int status) {
        boolean tts_ok = false;
        if (status == TextToSpeech.SUCCESS) {
            try {
                if (tts != null) {
                    int result = tts.setLanguage(Locale.KOREAN);
                    // Missing language data or an unsupported language both count as unavailable.
                    tts_ok = (result != TextToSpeech.LANG_MISSING_DATA) &&
                            (result != TextToSpeech.LANG_NOT_SUPPORTED);
                }
            } catch(Exception ex) {
            }
        }
        AppState.getInstance().ttsAvailable = tts_ok;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back simply finishes the activity; the note is still saved because onStop runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    }

    /**
     * Saves on every stop, which includes leaving for the external editor, so non-empty editor
     * text is on disk before that app reads the file.
     */
    @Override
    public void onStop() {
        saveFile();
        super.onStop();
    }
}
