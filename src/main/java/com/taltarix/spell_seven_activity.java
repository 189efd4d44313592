/*
 * Runs a timed spelling game. The player builds a word from letter tiles in drawView and presses
 * the confirm button, and a background task looks the word up in the word book. A hit counts as
 * correct, changes the score and may be spoken aloud; a miss costs a score unit. After quizTarget
 * correct answers, or when no spellable word is left, a result dialog records history and offers
 * play again or quit. Counts, used words and scores live in the AppState and WordBook singletons,
 * which this activity reads and updates across onCreate, the answer callbacks, restartGame and
 * onDestroy.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;
import com.dorrorio.WebDictStorage;
import com.dorrorio.to_web_activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The activity is also the TextToSpeech init listener: onInit sets the shared ttsReady flag that
 * speakWord checks before using the device engine.
 */
public class spell_seven_activity extends Activity implements TextToSpeech.OnInitListener {
    private Chronometer timer;
    /**
     * Static so one toast slot is shared; both toast helpers cancel the previous toast before
     * showing a new one, so rapid messages replace each other instead of queuing.
     */
    private static Toast toast;
    private AlertDialog dialog;
    private spell_seven_draw_word drawView;
    /**
     * Number of correct words that ends a game; compared with <= against correctCount after each
     * correct answer.
     */
    private final int quizTarget = 7;
    /**
     * Whether found words are spoken; loaded from the "game_read_vocab" preference and toggled by
     * popup item 5.
     */
    private boolean readVocab;
    private TextToSpeech tts;
    /**
     * Sampled once in onCreate; speakWord uses the web speech task only when both online and
     * useWebSpeak are true, otherwise the device engine.
     */
    private boolean online;
    private boolean useWebSpeak;
    private AdView adView;
    private ActionPopupMenu popupMenu;

    /**
     * Carries the search result from WordSearchTask back to the UI thread; a null map means the
     * typed word was not found.
     */
    interface WordCallback {
        void onResult(Map<String, String> word);
    }

    // ---- Callback from WordSearchTask ----
    private void onWordLookedUp(Map foundWord) {
        // Spinner hidden and input unlocked before branching, so both happen on the found and
        // not-found paths; any exception is swallowed and leaves the game as it stood.
        try {
            findViewById(R.id.marker_progress).setVisibility(View.GONE);
            drawView.setInputLocked(false);

            if (foundWord != null) {
                String sWord = AppUtils.stripTags((String) foundWord.get("Kr"));
                if (readVocab) {
                    speakWord(sWord);
                }
                saveWord(foundWord);
                AppState.getInstance().correctCount++;

                drawView.spawnEffect(1);
                drawView.submitAnswer();
                WordBook.getInstance().applyScore(foundWord, 1, false);

                // Example: the seventh correct word makes correctCount 7 and 7 <= 7 ends the game;
                // subScore is spell letters divided by 3 with integer division, so 14 letters give
                // 4.
                if (quizTarget <= AppState.getInstance().correctCount) {
                    updateScoreLabels();
                    AppState.getInstance().subScore = drawView.getSpellLetters() / 3;
                    showResultDialog();
                    return;
                }

                // The hint search is used here only as a check that some word can still be
                // spelled; when none can, the game ends early and subScore stays 0, so the dialog
                // shows game over.
                Map<String, String> hint = findMatchingWord();
                if (hint == null) {
                    showToastRes(R.string.no_data, 250, Gravity.TOP);
                    updateScoreLabels();
                    showResultDialog();
                    return;
                }
            } else {
                // Miss path: one score unit is deducted and the tiles are cleared so the player
                // types again.
                AppState.getInstance().wrongCount++;
                drawView.spawnEffect(-1);
                WordBook.getInstance().addScoreUnits(-1);
                showToastRes(R.string.dictionary_unfound_word, -150, Gravity.CENTER);
                drawView.clearAnswer();
            }
            // Reached only when the game continues; both ending paths refresh the labels
            // themselves before the dialog.
            updateScoreLabels();
        } catch (Exception e) {
        }
    }

    /**
     * Words under 2 characters are rejected before any search. Otherwise the button is hidden,
     * input locked and the spinner shown; onWordLookedUp undoes the lock and spinner when the task
     * reports back.
     */
    private void checkTypedWord(View view) {
        String searchWord = drawView.getText();
        if (searchWord.length() < 2) {
            showToastRes(R.string.two_char_at_least, 250, Gravity.TOP);
            return;
        }
        view.setVisibility(View.INVISIBLE);
        drawView.setInputLocked(true);
        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
        new WordSearchTask(searchWord, foundWord -> onWordLookedUp(foundWord)).execute();
    }

    // ---- Hint: find one matching word ----
    private Map<String, String> findMatchingWord() {

        // After onDestroy nulls drawView, no hint can be produced.
        if(null == drawView) {
            return null;
        }

        // Check current round word list first
        if (null != drawView.getWordList()) {
            // First source: the round's own list, drawn count times with replacement, so a word
            // may be tried twice and another never; the first word that matchLetters accepts (not
            // -1) is returned without ranking.
            int count = drawView.getWordList().size();
            SecureRandom rng = new SecureRandom();
            for (int i = 0; i < count; i++) {
                Map<String, String> word = drawView.getWordList().get(rng.nextInt(count));
                String text = AppUtils.stripTags(word.get("Kr"));
                int matched = drawView.matchLetters(text);
                if (matched != -1) {
                    return word;
                }
            }
        }

        // Fall back to random word search
        int sampleCount = AppState.getInstance().getWordCount();
        // Random cap in [0, sampleCount) on how many matches to accept; with 0 the first match
        // already stops, since remaining drops to -1.
        int remaining = (int) (Math.random() * (double) sampleCount);
        SecureRandom rng = new SecureRandom();
        Map<String, String> bestWord = null;
        int bestScore = -1;
        // Second source: sampleCount random draws from AppState's words, keeping the highest
        // matchLetters result. Texts under 2 characters are skipped, matching the checkTypedWord
        // minimum. Each match also stops the scan with about 33% chance, so the result is a quick
        // good match rather than the best overall.
        for (int i = 0; i < sampleCount; i++) {
            HashMap<String, String> word = AppState.getInstance().getWord(rng.nextInt(sampleCount));
            String text = AppUtils.stripTags(word.get("Kr"));
            if (text.length() < 2) {
                continue;
            }
            int matched = drawView.matchLetters(text);
            if (matched != -1) {
                if (matched > bestScore) {
                    bestScore = matched;
                    bestWord = word;
                }
                remaining--;
                if (remaining <= 0) {
                    break;
                }
                if (100.0 * Math.random() > 67.0) {
                    break;
                }
            }
        }

        // If nothing found, sample the word book instead
        if (bestScore == -1) {
            // Third source, used only when nothing matched above; a null word book list gives no
            // hint.
            List<Map<String, String>> bookWords = WordBook.getInstance().getWordList();
            if (bookWords == null) {
                return null;
            }
            SecureRandom rng2 = new SecureRandom();
            int size = bookWords.size();
            for (int i = 0; i < size; i++) {
                // Once a candidate exists, each further draw is skipped with 68% chance by ending
                // the loop, so only a few extra words are compared.
                if (bestScore != -1) {
                    if (100.0 * Math.random() <= 68.0) {
                        break;
                    }
                }
                // Random draw with replacement; null entries and short texts are passed over.
                Map<String, String> word = bookWords.get(rng2.nextInt(bookWords.size()));
                if (null == word) {
                    continue;
                }
                String text = AppUtils.stripTags(word.get("Kr"));
                if (text.length() < 2) {
                    continue;
                }
                int matched = drawView.matchLetters(text);
                if (matched != -1 && matched > bestScore) {
                    bestScore = matched;
                    bestWord = word;
                }
            }
        }
        // Null when no source produced a match; callers show no_data in that case.
        return bestWord;
    }

    // ---- Layout adjustments ----
    private void updateLayoutForOrientation(int orientation) {
        // 2 and 1 are the Configuration landscape and portrait values; landscape lays the title
        // bar controls out horizontally and hides the horizontal_hide view.
        if (2 == orientation) {
            ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        } else if (1 == orientation) {
            ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
        // The banner is rebuilt on each call: an existing AdView is detached and destroyed, and a
        // new one is made only when isOptionOne is false, otherwise the ad container is hidden.
        // Without network the old banner is kept as is, and exceptions are ignored so layout
        // changes still apply.
        try {
            if (AppUtils.isNetworkAvailable(this)) {
                LinearLayout l = findViewById(R.id.linearLayoutAdmob);
                if (null != adView) {
                    if (null != l) {
                        l.removeView(adView);
                    }
                    adView.removeAllViews();
                    adView.destroy();
                    adView = null;
                }
                if (AppUtils.isOptionOne(this)) {
                    if (null != l) {
                        l.setVisibility(View.GONE);
                    }
                } else {
                    if (AppUtils.isNetworkAvailable(this)) {
                        adView = new AdView(this);
                    }
                }
                if (null != adView && null != l) {
                    // Unit id and size are set before the view is added and the request loaded, as
                    // the ads library needs them before loadAd.
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.SMART_BANNER);
                    l.addView(adView);
                    AdRequest a = new AdRequest.Builder().build();
                    adView.loadAd(a);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Callers pass offset 250 with TOP for prompts and -150 with CENTER for the unfound-word
     * message.
     */
    private void showToastRes(int resId, int offsetY, int gravity) {
        if (null != toast) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, offsetY);
        toast.show();
    }

    private void showToastText(String text, int offsetY, int gravity) {
        if (null != toast) {
            toast.cancel();
        }
        toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, offsetY);
        toast.show();
    }

    /**
     * Tags are stripped and the characters , . ~ … - turned into spaces so they are not read
     * aloud; QUEUE_FLUSH cuts off any speech still playing.
     */
    private void speakWord(String word) {
        String sWord = AppUtils.stripTags(word);
        if (null != sWord) {
            sWord = sWord.replaceAll("[,.~…-]", " ");
        }
        if (online && useWebSpeak) {
            new SpeakTask(this, 4, sWord, false, null).execute();
        } else if (AppState.getInstance().ttsReady) {
            if (null != tts) {
                tts.speak(sWord, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * Clearing tvQuizCount here removes any hint word shown there by the next score refresh.
     */
    private void updateScoreLabels() {
        ((TextView) findViewById(R.id.tvQuizCount)).setText("");
        ((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(AppState.getInstance().correctCount));
        ((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(AppState.getInstance().wrongCount));
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }

    // ---- Game result dialog ----
    private void showResultDialog() {
        // Elapsed time is measured from the chronometer base set at start or restart; a null timer
        // records 0.
        long elapsedMs = 0;
        if (null != timer) {
            elapsedMs = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }
        // History gets start time, elapsed milliseconds cast to int, attempts as correct plus
        // wrong, then correct and wrong separately.
        WordBook.getInstance().addHistory(AppState.getInstance().getStartTime(), (int) elapsedMs, AppState.getInstance().correctCount + AppState.getInstance().wrongCount, AppState.getInstance().correctCount, AppState.getInstance().wrongCount);
        String message;
        // A positive subScore is added to the book score and reported; it is set only on the
        // quizTarget path.
        if (AppState.getInstance().subScore > 0) {
            WordBook.getInstance().addScoreUnits(AppState.getInstance().subScore);
            message = getString(R.string.test_finish) + " " + getString(R.string.subscore) + AppState.getInstance().subScore + " ";
        } else {
            message = getString(R.string.game_over) + "\n";
        }
        message += getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getTotalScore());
        // Not cancelable, so only the buttons close it. The negative button's empty listener is
        // replaced in setupDialogButtons, so pressing it opens the used-word list while the result
        // dialog stays up.
        dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setNeutralButton(R.string.quit, (dialog, which) -> quitGame(dialog, which)).setNegativeButton(R.string.already_used, (dialog, which) -> {
        }).setPositiveButton(R.string.play_again, (dialog, which) -> restartGame(dialog, which)).create();
        dialog.setOnShowListener(d -> setupDialogButtons(d));
        Window window = dialog.getWindow();
        if (null != window) {
            window.setGravity(Gravity.TOP);
        }
        dialog.show();
        ((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }

    // ---- Menu handling ----
    private boolean onMenuItemSelected(int itemId) {
        // Handles ids 1, 5 and 7, the ones added in showPopupMenu; returns true when an id was
        // handled.
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
        switch(itemId) {
            case 1:
                new AlertDialog.Builder(this).setTitle(R.string.already_used).setMessage(AppState.getInstance().getUsedWordsText(true)).setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel()).show();
                return true;
            case 5:
                // Persisted right away under the same key onCreate reads, so the choice survives
                // restarts.
                readVocab = !readVocab;
                Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                editor.putBoolean("game_read_vocab", readVocab);
                editor.apply();
                return true;
            case 7:
                String info = getString(R.string.spell_seven_info);
                new AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(info).setNeutralButton(R.string.quit, (dialog, which) -> dialog.cancel()).show();
                return true;
            default:
                return false;
        }
    }

    private boolean showPopupMenu(View anchor) {
        // A showing popup is left alone; otherwise the menu is rebuilt so item 5's label reflects
        // the current readVocab.
        if (null != popupMenu && popupMenu.isShowing()) {
            return true;
        }
        popupMenu = new ActionPopupMenu(this, 1);
        popupMenu.setOnItemClickListener((menu, itemId) -> onPopupItem(menu, itemId));
        popupMenu.addItem(0, 1, 0, getString(R.string.already_used));
        popupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch) + ":" + getString(readVocab ? R.string.on : R.string.off));
        popupMenu.addItem(2, 7, 0, R.string.readme);
        popupMenu.showAt(anchor);
        popupMenu.setAnimationStyle(4);
        return true;
    }

    private void saveWord(Map<String, String> word) {
        // Recorded in AppState's used words, which menu item 1 and the result dialog's used-word
        // button display.
        AppState.getInstance().recordWord(word);
    }

    // ---- Dialog callbacks ----
    private void restartGame(DialogInterface dialog, int which) {
        // When every word has been used, the round is reset before it is saved; then counters,
        // subScore, tiles and timer start over and the new start time feeds the next history
        // entry.
        dialog.dismiss();
        if (AppState.getInstance().getUsedCount() >= AppState.getInstance().getWordCount()) {
            AppState.getInstance().resetRound();
        }
        AppState.getInstance().saveRound();
        AppState.getInstance().correctCount = 0;
        AppState.getInstance().wrongCount = 0;
        AppState.getInstance().subScore = 0;
        drawView.resetTiles();
        drawView.restartRound();
        updateScoreLabels();
        if (null != timer) {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
        AppState.getInstance().setStartTime(System.currentTimeMillis());
    }

    private void showHelpDialog(View view) {
        new AlertDialog.Builder(this).setTitle(R.string.already_used).setMessage(AppState.getInstance().getUsedWordsText(true)).setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel()).show();
    }

    /**
     * Uses the field, not the parameter; it runs from the show listener because the dialog's
     * buttons exist only once it is shown.
     */
    private void setupDialogButtons(DialogInterface dialog) {
        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> showHelpDialog(v));
    }

    private void quitGame(DialogInterface dialog, int which) {
        dialog.cancel();
        timer = null;
        // RESULT_OK marks a finished game; back paths return RESULT_CANCELED.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    private void onPopupItem(ActionPopupMenu menu, int itemId) {
        onMenuItemSelected(itemId);
    }

    private void goBack(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Item 1 shows a hint word in a toast and in tvQuizCount until the next label refresh. Item 2
     * opens the web dictionary for the typed text; on its first use it also sets the dictionary
     * choice to WORD_GAME_DICT and clears the first-run flag so that happens once.
     */
    private void onHintMenuItem(ActionMenu menu, int itemId) {
        switch(itemId) {
            case 1:
                Map<String, String> hint = findMatchingWord();
                if (hint != null) {
                    String sWord = AppUtils.stripTags(hint.get("Kr"));
                    showToastText(String.format(getString(R.string.hint_word_message), sWord), 250, Gravity.TOP);
                    ((TextView) findViewById(R.id.tvQuizCount)).setText(sWord);
                } else {
                    showToastRes(R.string.no_data, 250, Gravity.TOP);
                }
                break;
            case 2:
                String searchWord = drawView.getText();
                if (searchWord == null || searchWord.length() <= 0) {
                    showToastRes(R.string.search_hint3, 250, Gravity.TOP);
                    break;
                }
                SharedPreferences prefs = AppUtils.getPrefs(this);
                if (prefs.getBoolean("first_time_run_word_bubble_pop", true)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("m_nWebDictSelect", WebDictStorage.WORD_GAME_DICT);
                    editor.putBoolean("first_time_run_word_bubble_pop", false);
                    editor.apply();
                }
                Intent intent = new Intent(this, to_web_activity.class);
                Bundle extras = new Bundle();
                extras.putString("searchkey", searchWord);
                intent.putExtras(extras);
                startActivity(intent);
                break;
        }
    }

    private void showHintMenu(View view) {
        ActionMenu menu = new ActionMenu(this, 0);
        menu.addItem(1, R.string.testingHintText2);
        // The dictionary entry is offered only with network available.
        if (AppUtils.isNetworkAvailable(this)) {
            menu.addItem(2, R.string.dictionary);
        }
        menu.setOnItemClickListener((actionMenu, itemId) -> onHintMenuItem(actionMenu, itemId));
        menu.showAt(view);
    }

    private void onStatsClick(View v) {
        onMenuItemSelected(1);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        // Only landscape and portrait are passed on; other orientation values leave the layout
        // unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            updateLayoutForOrientation(orientation);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Fields are reset, then preferences override the defaults; learning level defaults to 3.
        // If AppState reports the items finished, the activity closes before any view is wired.
        super.onCreate(savedInstanceState);
        timer = null;
        Button nextButton;
        tts = null;
        online = false;
        useWebSpeak = true;
        readVocab = true;
        adView = null;
        popupMenu = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spell_seven_test);
        if (!AppUtils.isOptionOne(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // WordBook is initialised first because prepareItems, hints and lookups all read it.
        WordBook.getInstance().init(this, null);
        int learningLevel = 3;
        SharedPreferences prefs = AppUtils.getPrefs(this);
        if (null != prefs) {
            readVocab = prefs.getBoolean("game_read_vocab", true);
            learningLevel = prefs.getInt("m_nLearningAtleast", 3);
            useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
        }
        AppState.getInstance().prepareItems(learningLevel);
        if (AppState.getInstance().isFinished()) {
            finish();
            return;
        }
        online = AppUtils.isNetworkAvailable(this);
        // onInit arrives later, so speech before then depends on the ttsReady value already in
        // AppState.
        tts = new TextToSpeech(getApplicationContext(), this);
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(v -> goBack(v));
        ((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
        ImageView menuButton = (ImageView) findViewById(R.id.ivMenu);
        if (null != menuButton) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(v -> showPopupMenu(v));
        }
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
        (findViewById(R.id.ivHint)).setOnClickListener(v -> showHintMenu(v));
        (findViewById(R.id.ivQuizCount)).setOnClickListener(v -> onStatsClick(v));
        nextButton = findViewById(R.id.btnNextQuiz);
        nextButton.setText(R.string.sure);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
        // The confirm button starts hidden; onHasTiles shows it whenever drawView reports tiles
        // and hides it otherwise.
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(v -> checkTypedWord(v));
        drawView = findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(Color.TRANSPARENT);
        drawView.restartRound();
        drawView.setBroadcaseListener(new spell_seven_draw_word.BroadcastListener() {

            @Override
            public void onHasTiles(boolean bChecked) {
                int visibility = bChecked ? View.VISIBLE : View.INVISIBLE;
                findViewById(R.id.btnNextQuiz).setVisibility(visibility);
            }
        });
        // The chronometer base is now; showResultDialog subtracts it to get the game length.
        timer = (Chronometer) findViewById(R.id.crChronometer);
        timer.setFormat("%s");
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    @Override
    public void onDestroy() {
        // Score is saved first; drawView is released and nulled so later hint calls return null,
        // then speech is stopped and shut down and the banner detached and destroyed.
        WordBook.getInstance().saveScoreRecord();
        if (null != drawView) {
            drawView.release();
            drawView = null;
        }
        if (null != tts) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (null != adView) {
            LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
            if (layout != null) {
                layout.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // ttsReady becomes false on init failure, missing language data, an unsupported language
        // or any exception from setLanguage.
        if (status == TextToSpeech.SUCCESS && null != tts) {
            try {
                int result = tts.setLanguage(Locale.KOREAN);
                AppState.getInstance().ttsReady = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
            } catch (Exception ignored) {
                AppState.getInstance().ttsReady = false;
            }
        } else {
            AppState.getInstance().ttsReady = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back key clears the session and saves the round before leaving with RESULT_CANCELED, and
        // is consumed; the on-screen back icon finishes without clearing the session.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppState.getInstance().clearSession();
            AppState.getInstance().saveRound();
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Menu key opens the same popup as the menu icon; callOnClick is used from API 15, where
        // it was added, performClick below that.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View menuView = findViewById(R.id.ivMenu);
            if (null != menuView) {
                if (Build.VERSION.SDK_INT >= 15) {
                    menuView.callOnClick();
                } else {
                    menuView.performClick();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        // The banner is paused and resumed with the activity so it does not keep running in the
        // background.
        if (null != adView) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != adView) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Layout and banner are rebuilt and labels refreshed on every start, then typefaces are
        // applied to the title, score and timer views.
        int orientation = getResources().getConfiguration().orientation;
        updateLayoutForOrientation(orientation);
        updateScoreLabels();
        AppUtils.applyTypefaceToIds(this, false, new int[] { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross });
        AppUtils.applyTypeface(this, false, timer);
    }

    // Background lookup of the typed word in the word book; '=' acts as a wildcard
    private class WordSearchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Typed text; rewritten in place when it contains '='.
         */
        String query;

        Map<String, String> foundWord;

        WordCallback callback;

        WordSearchTask(String searchQuery, WordCallback resultCallback) {
            query = searchQuery;
            foundWord = null;
            callback = resultCallback;
        }

        /**
         * Linear scan of the word book in order; the first match wins. Without '=', the stripped
         * "Kr" text must equal the query. With '=', each '=' becomes the regex '.' and the whole
         * text must match, so "a=c" matches any three-character text starting with a and ending
         * with c. A pattern that fails to compile matches nothing, and any exception leaves
         * foundWord null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<Map<String, String>> wordBook = WordBook.getInstance().getWordList();
                if (wordBook == null) {
                    return null;
                }
                // Length taken before the rewrite, which keeps length the same, so texts shorter
                // than the query are skipped cheaply.
                int queryLen = query.length();
                boolean hasRegex = false;
                Pattern pattern = null;
                if (query.contains("=")) {
                    hasRegex = true;
                    String regexStr = query = query.replaceAll("=", ".");
                    try {
                        pattern = Pattern.compile(regexStr);
                    } catch (PatternSyntaxException e) {
                        pattern = null;
                    }
                }
                for (Map<String, String> word : wordBook) {
                    String korean = AppUtils.stripTags(word.get("Kr"));
                    if (korean == null) {
                        continue;
                    }
                    if (queryLen <= korean.length() && ((!hasRegex || pattern != null && pattern.matcher(korean).matches()) && (hasRegex || korean.equals(query)))) {
                        foundWord = word;
                        return null;
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (null != callback) {
                    callback.onResult(foundWord);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
