/*
 * Runs a tile word puzzle: the board view, puzzle_word_draw_word, asks this activity for each
 * tile's glyph and colours, the player picks tiles, and the chosen text is looked up in the
 * WordBook word list. The lookup runs on a background task, and its result comes back to
 * onAnswerResult, which updates the score and counters shared through the AppState singleton. When
 * the recorded word count reaches finishNum, the chronometer stops, a history entry is saved and a
 * result dialog offers quit, a list of used words, or replay. Preferences are read in onCreate
 * before AppState.prepareItems, and word size, finish count and voice toggle are written back
 * whenever they change.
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
import android.os.Handler;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// 조각 단어 퍼즐을 진행하는 Activity 이다.
public class puzzle_word_activity extends Activity implements TextToSpeech.OnInitListener
{
    // 각각의 문자열(Tile) 별로 색을 다르게 하기 위해 16개의 색갈을 가진다.
    private static final int[] tileForeground = new int[]{-35389387, -38535040, -34971904, -50221364, -33895680, -38488395, -40783834,
            -40812005, -36593918, -35074381, -50303570, -34968684, -35631024, -251686316, -264241601, -251710401};
    /**
     * Parallel to tileForeground: the same index gives a tile's foreground and background as a
     * pair, so both tables must keep the same order and length.
     */
    private static final int[] tileBackground = new int[]{-33685466, -36831103, -33587452, -50286108, -33561322, -37765179, -40383967,
            -39168998, -34879488, -34611258, -50303032, -34505063, -40873904, -254718975, -261108129, -255848432};
    /**
     * Static, so it is shared by every instance; each showToast cancels it before making a new
     * one, so quick messages replace each other instead of queueing.
     */
    private static Toast currentToast = null;  // 현재 표시중인 toast.

    /**
     * Its base is the elapsedRealtime at the start of a round, and showResultDialog subtracts that
     * base to get the play time in milliseconds.
     */
    private Chronometer timer = null;    // 전체 경과시간을 보여준다.
    /**
     * Set in onCreate and set to null in onDestroy; setBoardActive checks for null because a
     * delayed Handler post can still run after that.
     */
    private puzzle_word_draw_word board = null;  // 실제로 퍼즐 보드를 그리고 처리한다.
    /**
     * Loaded from "game_read_vocab" and toggled by menu item 5; when false, a correct word is not
     * spoken.
     */
    private boolean readVocab = true;    // 단어들을 읽는가?
    /**
     * Limited to 6..10 by the range dialog; nextGlyph uses it so tile indices stay in
     * 0..wordSize-3.
     */
    private int wordSize = 7; // 한번에 7글자로 시작한다.
    /**
     * Limited to 20..1000 by the range dialog; the round ends in onAnswerResult once the recorded
     * count reaches it.
     */
    private int finishNum = 50;    // 문제수를 50으로 시작한다.
    private android.speech.tts.TextToSpeech tts = null;   // text 를 말해줄 TTS
    /**
     * Sampled only once, in onCreate, so speak keeps choosing the web voice even if the connection
     * drops later.
     */
    private boolean networkAvailable = false;    // 인터넷 사용가능?
    private boolean useWebSpeak = true;         // 웹 발성 사용?
    private AdView adView = null; // 배너 광고를 담는다.
    /**
     * Kept in a field so that onResultDialogShow can reach the negative button after show().
     */
    private AlertDialog resultDialog; // 결과를 표시하는 Dialog 를 출력한다.
    /**
     * Rebuilt on each open so the voice on/off label reflects the current readVocab.
     */
    private ActionPopupMenu popupMenu = null;// 옵션 메뉴.

    // -------------------- 게임에서 중요한 항목들이 정의되어있다. --------------------

    private ArrayList<Integer> tileOrder = null;
    /**
     * Counts only the calls to nextGlyph made with bBoost true; every 21st of those returns a
     * special glyph.
     */
    private int tileDrawCount = 0;

    // 설정에서 Tile 의 갯수를 변경한다.
    private void setWordSize(int nWordSize) {
        // Changing the tile count starts a fresh round: the word pool, round, counters and tile
        // order are all reset before the board learns the new size, and then the value is saved.
        wordSize = nWordSize;
        AppState.getInstance().resetWordPool();
        AppState.getInstance().resetRound();
        AppState.getInstance().correctCount = 0;
        AppState.getInstance().wrongCount = 0;
        AppState.getInstance().subScore = 0;
        shuffleTileOrder();
        board.resetBoard();
        board.setWordSize(wordSize);
        updateScoreViews();
        SharedPreferences.Editor ed = AppUtils.getPrefsEditor(this);
        ed.putInt("game_word_puzzle_word_size", wordSize);
        ed.apply();
    }

    /**
     * Builds a random permutation of 0..11; nextGlyph reads only its first wordSize-2 entries, so
     * each round uses a different subset of colours and glyphs.
     */
    private void shuffleTileOrder() {
        tileOrder = new ArrayList<>(12);
        for (int k = 0; k < 12; ++k) {
            tileOrder.add(k);
        }
        Collections.shuffle(tileOrder);
    }

    /**
     * Changing the finish count does not reset the round; the new limit is checked only on the
     * next correct answer in onAnswerResult.
     */
    private void setFinishNum(int nNum) {
        finishNum = nNum;
        updateScoreViews();
        SharedPreferences.Editor ed = AppUtils.getPrefsEditor(this);
        ed.putInt("puzzle_word_finish_num", finishNum);
        ed.apply();
    }

    // 문제수 아이콘을 눌렀을 때의 처리를 한다.
    private void onCountIconClick(View v) {
        // Same action as popup item 1: shows the list of words already used.
        handleMenuAction(1);
    }

    // 문제번호(푼 개수/설정된 개수) 를 눌렀을 때의 처리를 한다.
    private void onQuizCountViewClick(View v) {
        // Puts back the "recorded/finish" text, for example "12/50", after a hint has replaced it
        // with the hint word.
        String nTemp = String.valueOf(AppState.getInstance().getRecordedCount()) + "/" + finishNum;  // Quiz count / finish count
        ((TextView) v).setText(nTemp);
    }

    // 보드에 상태를 전달한다.
    private void setBoardActive(boolean bActive) {
        // Can be called from a 2-second delayed post, so it must cope with a board already
        // released by onDestroy.
        if (board != null) {
            board.setActive(bActive);
        }
    }

    // 단어 검색 결과에 대한 처리를 해준다.
    private void onAnswerResult(Map<String, String> word) {
        // Runs on the UI thread from onPostExecute; a null map means no word in the list matched
        // the selected tiles.
        try {
            findViewById(R.id.marker_progress).setVisibility(View.GONE);
            board.setSearching(false);
            // Correct path: speak the word, record it, add 1 to the board score and the word's
            // score, and clear the selection.
            if (word != null) {
                String strTemp = word.get("Kr");
                String strWord = AppUtils.stripTags(strTemp);
                if (readVocab) {
                    speak(strWord);
                }
                recordCorrectWord(word);
                ++AppState.getInstance().correctCount;
                board.adjustScore(1);
                WordBook.getInstance().applyScore(word, 1, false);
                board.clearSelection();
                // Ends the round when the recorded count reaches finishNum; subScore is set to
                // finishNum, so showResultDialog adds it as a bonus, e.g. 50 extra units at 50
                // words.
                if (finishNum <= AppState.getInstance().getRecordedCount()) {
                    updateScoreViews();
                    AppState.getInstance().subScore = finishNum;
                    showResultDialog();
                    return;
                } else {
                    // True when correctCount is a multiple of 13, for example 13 or 26; the board
                    // is reactivated with that flag 2 seconds later.
                    final boolean bShowCrow = AppState.getInstance().correctCount % 13 == 0;
                    new Handler().postDelayed( () -> setBoardActive(bShowCrow),2000);
                }
            } else {
                // Wrong path: 1 is taken from both the board score and the stored score units, and
                // wrongCount grows, which feeds the history written at round end.
                board.flashWrong();
                ++AppState.getInstance().wrongCount;
                board.adjustScore(-1);
                WordBook.getInstance().addScoreUnits(-1);
                showToast(R.string.dictionary_unfound_word, 250, Gravity.TOP);
            }
            updateScoreViews();
        } catch (Exception ignored) {
        }
    }

    // 단어 검색 결과를 받는다.
    public interface ResultCallback {
        /**
         * Called on the UI thread with the first matching word map, or null.
         */
        void onResult(Map<String, String> result);
    }

    // 단어를 찾는 쓰레드이다.
    public class WordSearchTask extends AsyncTask<Void, Void, Void> {
        /**
         * May be rewritten in doInBackground, where each '=' becomes '.', before it is used as a
         * regex.
         */
        String query;
        /**
         * Stays null unless a match is found, and null is what onAnswerResult treats as a wrong
         * answer.
         */
        Map<String, String> result;
        ResultCallback callback;

        /**
         * Each task instance is run once, with execute() in onNextClick.
         */
        WordSearchTask(String query, ResultCallback callback) {
            this.query = query;
            result = null;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception leaves result null, so a failure is reported as an unfound word and
            // not as a crash.
            try {
                List<Map<String, String>> arrTemp = WordBook.getInstance().getWordList();
                if (arrTemp == null) {
                    return null;
                }
                // Words shorter than the query are skipped before any comparison.
                int nLen = query.length();
                // '=' is the wildcard character: with "가=다", '=' becomes '.', and the pattern
                // matches any three-character word with 가 first and 다 last.
                boolean bRegex = query.contains("=");
                Pattern pattern = null;

                if (bRegex) {
                    // matches() below needs the whole word to fit, so "가=" matches only
                    // two-character words starting with 가.
                    query = query.replaceAll("=", ".");
                    try {
                        // If the pattern is invalid, pattern stays null and no word can match, so
                        // the answer counts as wrong.
                        pattern = Pattern.compile(query);
                    } catch (PatternSyntaxException ignored) {
                    }
                }

                // Scans in list order and stops at the first hit, so if several words match, the
                // earliest one in the list is returned.
                for (Map<String, String> map : arrTemp) {
                    String strKor = AppUtils.stripTags(map.get("Kr"));
                    if ((strKor != null) && (nLen <= strKor.length())) {
                        if (bRegex) {
                            if (pattern != null) {
                                if (pattern.matcher(strKor).matches()) {
                                    result = map;
                                    break;
                                }
                            }
                        } else if (strKor.equals(query)) {
                            result = map;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // The result travels through the field, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            // onPostExecute runs on the main thread, which is why the callback can touch views
            // directly.
            super.onPostExecute(avoid);
            try {
                if (callback != null) {
                    // An exception thrown by the callback is swallowed here, as well as inside
                    // onAnswerResult.
                    callback.onResult(result);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // 선택한 글자들로 단어를 찾는다.
    private void onNextClick(View v) {
        // Selections shorter than two characters are rejected before any search starts.
        String str = board.getText();
        if (str.length() < 2) {
            showToast(R.string.two_char_at_least, 250, Gravity.TOP);
            return;
        }
        // Resets the board and hides the confirm button before the search, so the same selection
        // cannot be submitted twice while the task runs.
        board.reset();
        v.setVisibility(View.INVISIBLE);
        board.setSearching(true);
        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
        // The progress marker shown here is hidden again in onAnswerResult.
        WordSearchTask task = new WordSearchTask(str, result -> onAnswerResult(result));
        task.execute();
    }

    // ---------- 랜덤한 단어를 선택한다. -------------------

    private Map<String, String> pickRandomWord() {
        // Two stages: first, random draws from the AppState pool; then, only if nothing fits,
        // random draws from the whole WordBook list. The word kept is the one with the highest
        // board.scoreWord, and -1 means it cannot be placed.
        int nTryQuizCount = AppState.getInstance().getWordCount();
        int nMaxScore = -1;
        Map<String, String> word = null;
        double fPercent = Math.random();
        double fPercent2 = nTryQuizCount;
        // Caps how many placeable candidates the first stage looks at: with 40 pool words and a
        // random value of 0.3, it looks at 12 at most, and with 0.0 it looks at only the first.
        int nHalfSearch = (int) (fPercent * fPercent2);
        SecureRandom theRandom = new SecureRandom();

        // Draws positions with replacement, so the same word can be tried more than once and some
        // words are never tried.
        for (int k = 0; k < nTryQuizCount; ++k) {
            int nPos = theRandom.nextInt(nTryQuizCount);
            HashMap<String, String> tempWord = AppState.getInstance().getWord(nPos);
            String temp_word = AppUtils.stripTags(tempWord.get("Kr"));
            if (temp_word.length() < 2) { // 2글자 미만은 피한다.
                continue;
            }

            int nScore = board.scoreWord(temp_word);
            if (nScore != -1) { // 놓기가 가능한 단어이다.
                if (nScore > nMaxScore) {
                    nMaxScore = nScore;
                    word = tempWord;
                }
                --nHalfSearch;
                // 정해진 횟수를 채웠거나 일정 확률로 검색을 멈춘다.
                if (nHalfSearch <= 0 || 100 * Math.random() > 67) {
                    break;
                }
            }
        }

        // Fallback that runs only when the pool gave no placeable word.
        if (nMaxScore == -1) {
            List<Map<String, String>> word_list = WordBook.getInstance().getWordList();
            if (word_list == null) {
                return null;
            }
            int nLen = word_list.size();
            SecureRandom random = new SecureRandom();

            for (int k = 0; k < nLen; ++k) {
                // Once some candidate exists, each later draw has about a 68% chance of ending the
                // search, so this loop usually stops soon after a first hit.
                if (nMaxScore != -1) {
                    double temp_rand = Math.random();
                    double temp_rand2 = 100 * temp_rand;
                    if (temp_rand2 <= 68) { // 이미 후보가 있으면 일정 확률로 멈춘다.
                        break;
                    }
                }
                // Entries may be null and are skipped.
                Map<String, String> tempEntry = word_list.get(random.nextInt(word_list.size()));
                if (tempEntry != null) {
                    String temp_word = tempEntry.get("Kr");
                    String tmpWord = AppUtils.stripTags(temp_word);
                    if (tmpWord.length() > 1) { // 1글자 이하면 패스하라. 점수가 -1 인 경우에도 패스해라.
                        int temp_score = board.scoreWord(tmpWord);
                        if ((temp_score != -1) && (temp_score > nMaxScore)) {
                            nMaxScore = temp_score;
                            word = tempEntry;
                        }
                    }
                }
            }
        }
        // Null when neither stage found a placeable word of two or more characters; the hint menu
        // then shows the no-data toast.
        return word;
    }


    // ------------------------- 환경자원 설정 및 Dialog 의 표시들이다. -----------------------------
    // 배너안을 환경에 따라서 새로 설정하게 한다.
    private void applyLayout(int orientation) {
        // Landscape puts the title bar controls in a row and hides the spacer view, and portrait
        // stacks them and shows it again.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            View bar = (View) findViewById(R.id.horizontal_hide);
            bar.setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            ll.setOrientation(LinearLayout.VERTICAL);
            View bar = (View) findViewById(R.id.horizontal_hide);
            bar.setVisibility(View.VISIBLE);
        }
        // Called from onStart and on every orientation change, so any existing banner is first
        // removed and destroyed; otherwise each call would add another AdView to the layout.
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (adView != null) {
                if (layout != null) {
                    layout.removeView(adView);
                }
                adView.removeAllViews();
                adView.destroy();
                adView = null;
            }
            // With isOptionOne the banner area is hidden; otherwise a banner is created only when
            // a network is available at this moment.
            if (AppUtils.isOptionOne(this)) {
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
            } else {
                if (AppUtils.isNetworkAvailable(this)) {
                    adView = new AdView(this);
                }
            }
            // A banner is configured and loaded only if it can be attached to the layout.
            if (adView != null) {
                if (layout != null) {
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.SMART_BANNER);
                    layout.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
        } catch (Exception ignored) {
        }
    }

    // 설정된 위치에 toast 를 출력한다.
    private void showToast(int resId, int nGap, int nPos) {
        // Cancels the last toast so that only one message shows at a time.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
        // nGap is the vertical offset from the gravity edge; every caller passes 250 with
        // Gravity.TOP.
        currentToast.setGravity(nPos, 0, nGap);
        currentToast.show();
    }

    // 설정된 위치에 toast 를 출력한다.
    private void showToast(String text, int nGap, int nPos) {
        // Same as the resource version, for text built at run time, such as a hint.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        currentToast.setGravity(nPos, 0, nGap);
        currentToast.show();
    }

    // 인자로 들어온 szText 의 문자열을 음성으로 읽는다.
    private void speak(String szText) {
        // Removes tags, then turns punctuation such as ',', '.', '~', '…' and '-' into spaces
        // before the text is spoken.
        String strText = AppUtils.stripTags(szText);
        if (strText != null) {
            strText = strText.replaceAll("[,.~…-]", " ");
        }

        // The web voice is tried first; device TTS is used only when it is off or there was no
        // network at creation.
        if (networkAvailable && useWebSpeak) {
            SpeakTask m_SpeakTask = new SpeakTask(this, 4, strText, false, null);
            m_SpeakTask.execute();
        } else {
            // ttsReady is set in onInit once the Korean voice loads; QUEUE_FLUSH interrupts
            // anything still being spoken.
            if (AppState.getInstance().ttsReady) {
                if (null != tts) {
                    tts.speak(strText, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    // 게임 결과를 기록하고 결과 Dialog 를 보여준다.
    private void showResultDialog() {
        // Stays 0 if the chronometer is gone, for example after onQuitClicked set it to null.
        long elapsed = 0L;
        if (timer != null) {
            elapsed = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }
        // The history entry records the start time, play time, attempts (correct plus wrong),
        // correct and wrong counts.
        WordBook.getInstance().addHistory(AppState.getInstance().getStartTime(),
                (int)elapsed,
                AppState.getInstance().correctCount + AppState.getInstance().wrongCount,
                AppState.getInstance().correctCount,
                AppState.getInstance().wrongCount);

        // The finish text replaces the default message only when a bonus exists; otherwise the
        // message says game over.
        int nMessageLength = R.string.bubble_over_line;
        String strMsg;

        // subScore is set to finishNum only when the round finishes normally, and that amount is
        // added to the total before it is shown.
        if (AppState.getInstance().subScore > 0) { // 부가 점수가 있는가?
            nMessageLength = R.string.test_finish;
            WordBook.getInstance().addScoreUnits(AppState.getInstance().subScore);
            strMsg = getString(nMessageLength) + " " + getString(R.string.subscore) + AppState.getInstance().subScore + " ";
        } else {
            strMsg = getString(nMessageLength) + " " + getString(R.string.game_over) + "\n";
        }
        // The total is read after the bonus is added, so the dialog and tvScore show the updated
        // figure.
        strMsg += getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getTotalScore());
        // The dialog cannot be cancelled, so it closes only through its buttons.
        resultDialog = new AlertDialog.Builder(this)
                .setMessage(strMsg)
                .setCancelable(false)
                .setNeutralButton(R.string.quit, (dialog, id) -> onQuitClicked(dialog, id))
                .setNegativeButton(R.string.already_used, (dialog, id) -> {
                })
                .setPositiveButton(R.string.play_again, (dialog, id) -> onPlayAgainClicked(dialog, id))
                .create();
        // The negative button's listener is replaced once the dialog is shown, so pressing it
        // opens the used-word list and leaves the result dialog open.
        resultDialog.setOnShowListener(dialog -> onResultDialogShow(dialog));

        // Places the dialog at the top of the screen.
        Window w = resultDialog.getWindow();
        if (w != null) {
            w.setGravity(Gravity.TOP);
        }
        resultDialog.show();

        // Refreshes only the score view; the other counters already match the last answer.
        TextView scoreView = (TextView) findViewById(R.id.tvScore);
        scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }

    // 문제수와 점수를 보여주는 문장들을 업데이트 한다.
    private void updateScoreViews() {
        ((TextView) findViewById(R.id.tvQuizCount))
                .setText(String.valueOf(AppState.getInstance().getRecordedCount()) + "/" + finishNum);
        ((TextView) findViewById(R.id.tvCorrect))
                .setText(String.valueOf(AppState.getInstance().correctCount));
        ((TextView) findViewById(R.id.tvAcross))
                .setText(String.valueOf(AppState.getInstance().wrongCount));
        ((TextView) findViewById(R.id.tvScore))
                .setText(String.valueOf(WordBook.getInstance().getTotalScore()));
    }

    // 메뉴 항목의 처리를 한다.
    private boolean handleMenuAction(int nItemId) {
        // Only case 5 writes through this editor; the range dialogs save through setFinishNum and
        // setWordSize.
        SharedPreferences.Editor ed = AppUtils.getPrefsEditor(this);
        // Item ids match the ones added in showPopupMenu; onCountIconClick also sends id 1.
        switch (nItemId) {
            // Lists the words used so far.
            case 1:
                new AlertDialog.Builder(puzzle_word_activity.this)
                        .setTitle(R.string.already_used)
                        .setMessage(AppState.getInstance().getUsedWordsText(true))
                        .setNeutralButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                        .show();
                break;
            // The new value is applied through setFinishNum, which keeps the current round.
            case 2: // 종료 개수 설정.
                AppUtils.showRangeDialog(this, 20, 1000, finishNum, null,
                        finishValue -> setFinishNum(finishValue));
                break;
            // The toggle is saved at once, so the next onCreate reads it back.
            case 5: // 단어 읽기를 켜거나 끈다.
                readVocab = !readVocab;
                Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                ed.putBoolean("game_read_vocab", readVocab);
                ed.apply();
                break;
            // The new value goes through setWordSize, which resets the whole round.
            case 6: // 한번에 나타나는 글자 수를 설정한다.
                AppUtils.showRangeDialog(this, 6, 10, wordSize, null,
                        sizeValue -> setWordSize(sizeValue));
                break;
            // Returns true directly; the result is the same as a break.
            case 7: // 이 게임에 대한 정보.
                String info = getString(R.string.puzzle_word_info);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.readme)
                        .setMessage(info)
                        .setNeutralButton(R.string.quit, (dialog, id) -> dialog.cancel())
                        .show();
                return true;
            // Unknown ids return false so the caller can tell they were not handled.
            default:
                return false;
        }
        return true;
    }

    // 결과에서 그만두기를 실행한다.
    private void onQuitClicked(DialogInterface dialog, int id) {
        // Setting timer to null keeps any later result dialog from stopping or reading a
        // chronometer that belongs to a finishing screen.
        dialog.cancel();
        timer = null;
        setResult(RESULT_OK, null);
        finish();
    }

    // 다른 문제를 계속 진행한다.
    private void onPlayAgainClicked(DialogInterface dialog, int id) {
        dialog.dismiss();
        // 시작할 때 History 를 남긴다.
        if (AppState.getInstance().getUsedCount() >= AppState.getInstance().getWordCount()) {
            // The word pool is refilled only after every word in it has been used, so replays keep
            // drawing unused words first.
            AppState.getInstance().resetWordPool();
        }
        // Same resets as setWordSize, but the word pool is kept unless it is used up.
        AppState.getInstance().resetRound();
        AppState.getInstance().correctCount = 0;
        AppState.getInstance().wrongCount = 0;
        AppState.getInstance().subScore = 0;
        shuffleTileOrder();
        board.resetBoard();
        board.setWordSize(wordSize);
        updateScoreViews();
        // Restarting from elapsedRealtime makes the next showResultDialog measure only the new
        // round.
        if (timer != null) {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
        // This start time is what addHistory receives when the round ends.
        AppState.getInstance().setStartTime(System.currentTimeMillis());
    }

    // 결과창에서 요약 정보를 보여준다.
    private void showInfoDialog(View v) {
        // Shows the same list as popup item 1; only the result dialog's negative button calls it.
        new AlertDialog.Builder(puzzle_word_activity.this)
                .setTitle(R.string.already_used)
                .setMessage(AppState.getInstance().getUsedWordsText(true))
                .setNeutralButton(R.string.cancel, (dialog, id) -> dialog.cancel())
                .show();
    }

    // 결과창의 부정 버튼이 창을 닫지 않고 요약 정보를 보여주게 한다.
    private void onResultDialogShow(android.content.DialogInterface dialog) {
        // Buttons exist only after show(), which is why this runs in the show listener and not at
        // build time.
        Button b = (Button) resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The new listener does not dismiss, so the result dialog stays under the list.
        b.setOnClickListener( (view) -> showInfoDialog(view));
    }

    // 화면에서 뒤로 가기를 누른다.
    private void onBackClick(View v) {
        // Unlike the hardware back key, this path does not call saveRound or resetRound.
        setResult(RESULT_CANCELED, null);
        finish();
    }

    // ---------------- Menu 와 힌트 메뉴에 대한 설정 및 처리 ----------------------

    private void onHintMenuItem(ActionMenu menu, int nItemId) {
        // Item 2 exists only when the hint menu saw a network connection.
        switch (nItemId) {
            // The hint also replaces the tvQuizCount text; tapping that view puts the
            // "recorded/finish" count back.
            case 1: // 랜덤한 힌트를 얻는다.
                Map<String, String> word = pickRandomWord();
                if (word != null) {
                    String strHint = word.get("Kr");
                    strHint = AppUtils.stripTags(strHint);
                    strHint = strHint.toLowerCase(Locale.US);
                    String strTemp = String.format(getString(R.string.hint_word_message), strHint);
                    showToast(strTemp, 250, Gravity.TOP);
                    ((TextView) findViewById(R.id.tvQuizCount)).setText(strHint);
                } else {
                    showToast(R.string.no_data, 250, Gravity.TOP);
                }
                break;
            // Opens the web dictionary on the current selection; an empty or null selection falls
            // through to the toast.
            case 2: // 사전 검색을 수행한다.
                String strKeyword = board.getText();
                if (strKeyword != null) {
                    if (strKeyword.length() > 0) {
                        SharedPreferences settings = AppUtils.getPrefs(this);
                        // On the first dictionary search from this game, the web dictionary choice
                        // is set to WORD_GAME_DICT, and the flag is cleared so this happens only
                        // once.
                        if (settings.getBoolean("first_time_run_word_puzzle_word", true)) {
                            SharedPreferences.Editor ed = settings.edit();
                            ed.putInt("m_nWebDictSelect", WebDictStorage.WORD_GAME_DICT);
                            ed.putBoolean("first_time_run_word_puzzle_word", false);
                            ed.apply();
                        }
                        Intent gt = new Intent(this, to_web_activity.class);
                        Bundle bundle = new Bundle();
                        // The '=' wildcard becomes '?' for the web search.
                        strKeyword = strKeyword.replaceAll("=", "?");
                        bundle.putString("searchkey", strKeyword);
                        gt.putExtras(bundle);
                        startActivity(gt);
                        return;
                    }
                }
                // Reached only when nothing is selected.
                showToast(R.string.search_hint3, 250, Gravity.TOP);
                break;
        }
    }

    // 힌트 메뉴를 보여준다.
    private void showHintMenu(View anchor) {
        // Item 1 is the random hint; item 2 is added only if a network is available when the menu
        // opens.
        ActionMenu menu = new ActionMenu(this, 0);
        menu.addItem(1, R.string.testingHintText2);
        // Checked each time the menu is shown, unlike networkAvailable, which is sampled once.
        if (AppUtils.isNetworkAvailable(this)) {
            menu.addItem(2, R.string.dictionary);
        }
        menu.setOnItemClickListener((menu1, nItemId) -> onHintMenuItem(menu1, nItemId));
        menu.showAt(anchor);
    }

    // 팝업메뉴에서 동작한다.
    private void onPopupItemClick(ActionPopupMenu menu, int itemId) {
        // The return value of handleMenuAction is not used here.
        handleMenuAction(itemId);
    }

    // 메뉴 버튼을 눌렀을 때의 Menu 를 보여준다.
    private boolean showPopupMenu(View anchor) {
        // Stops a second menu from opening while one is showing.
        if (popupMenu != null) {
            if (popupMenu.isShowing()) {
                return true;
            }
        }
        // A new menu each time keeps the voice on/off label in step with readVocab.
        popupMenu = new ActionPopupMenu(this, 1);
        popupMenu.setOnItemClickListener((menu, itemId) -> onPopupItemClick(menu, itemId));
        // The second argument of each addItem is the id that handleMenuAction switches on: 1, 2,
        // 5, 6, 7.
        popupMenu.addItem(0, 1, 0, getString(R.string.already_used));
        popupMenu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
        popupMenu.addItem(0, 5, 0, getString(R.string.game_engvoice_switch) + ":" + getString(readVocab ? R.string.on : R.string.off));
        popupMenu.addItem(1, 6, 0, R.string.testingTurnUser);
        popupMenu.addItem(2, 7, 0, R.string.readme);
        popupMenu.showAt(anchor);
        popupMenu.setAnimationStyle(4);
        return true;
    }

    // ---------------------- 맞춘 단어를 기록한다. ---------------------------

    private void recordCorrectWord(Map<String, String> word) {
        // Recording a word is what moves getRecordedCount toward finishNum, so the count text
        // updates here.
        AppState.getInstance().recordWord(word);
        ((TextView) findViewById(R.id.tvQuizCount))
                .setText(String.valueOf(AppState.getInstance().getRecordedCount()) + "/" + finishNum);
    }

    // --------------------- 주요한 callback 들 ----------------

    @Override
    public void onInit(int initStatus) {
        // ttsReady is true only when the engine started and the Korean voice has its data; every
        // other path sets it to false.
        if (initStatus == TextToSpeech.SUCCESS) {
            if (null != tts) {
                try {
                    int result = tts.setLanguage(Locale.KOREAN);
                    if ((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                        AppState.getInstance().ttsReady = false;
                    } else {
                        AppState.getInstance().ttsReady = true;
                    }
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        // Reached on init failure, on a null engine, or when setLanguage throws.
        AppState.getInstance().ttsReady = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other orientation values leave the layout as it is.
        int orientation = newConfig.orientation;
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE)
                || (orientation == Configuration.ORIENTATION_PORTRAIT)) {
            applyLayout(orientation);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key saves the round state before clearing it; the on-screen back icon
        // does neither.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppState.getInstance().saveRound();
            AppState.getInstance().resetRound();
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key acts like a tap on the menu icon, which opens the popup menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View menuButton = findViewById(R.id.ivMenu);
            if (menuButton != null) {
                // callOnClick exists from API 15; older versions use performClick.
                if (Build.VERSION.SDK_INT >= 15) {
                    menuButton.callOnClick();
                } else {
                    menuButton.performClick();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // Pauses the banner while the activity is in the background; onResume starts it again.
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

    // -------------------------------- onCreate, start , destroy ------------------------------------

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or requesting the window feature fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.puzzle_word_test);

        // Full screen only when the isOptionOne check is false.
        if (!AppUtils.isOptionOne(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The WordBook must be initialised before its list or scores are used anywhere below.
        WordBook.getInstance().init(this, null);
        // Preferences are read before prepareItems, because m_nLearningAtleast sets the minimum
        // count that prepareItems receives.
        SharedPreferences settings = AppUtils.getPrefs(this);
        int nMinCount = 3;
        if (settings != null) {
            readVocab = settings.getBoolean("game_read_vocab", true);
            wordSize = settings.getInt("game_word_puzzle_word_size", 7);
            finishNum = settings.getInt("puzzle_word_finish_num", 50);
            useWebSpeak = settings.getBoolean("UseWebSpeak", true);

            nMinCount = settings.getInt("m_nLearningAtleast", 3);
        }
        AppState.getInstance().prepareItems(nMinCount);

        // With no items to play, the activity closes at once and none of the setup below runs.
        if (AppState.getInstance().isEmpty()) {
            finish();
            return;
        }

        networkAvailable = AppUtils.isNetworkAvailable(this);
        // This activity is the init listener, so onInit later sets ttsReady.
        tts = new android.speech.tts.TextToSpeech(getApplicationContext(), (android.speech.tts.TextToSpeech.OnInitListener) this);

        // 화면안에서 컨트롤들을 설정한다.
        ImageView backIcon = findViewById(R.id.ivBack2Main);
        backIcon.setOnClickListener((btn) -> onBackClick(btn));
        TextView title = (TextView) findViewById(R.id.tvTestTitle);
        title.setText(getIntent().getStringExtra("TestKind"));
        ImageView menuButton = findViewById(R.id.ivMenu);
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener((btn) -> showPopupMenu(btn));
        }
        // The ivCrow view starts hidden.
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
        ImageView hintButton = findViewById(R.id.ivHint);
        hintButton.setOnClickListener((btn) -> showHintMenu(btn));
        ImageView quizCountIcon = (ImageView) findViewById(R.id.ivQuizCount);
        quizCountIcon.setOnClickListener(v -> onCountIconClick(v));
        TextView quizCountText = (TextView) findViewById(R.id.tvQuizCount);
        // Tapping the count text restores it after a hint overwrote it.
        quizCountText.setEnabled(true);
        quizCountText.setOnClickListener(v -> onQuizCountViewClick(v));
        Button nextButton = findViewById(R.id.btnNextQuiz);
        nextButton.setText(R.string.sure);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
        // Hidden at first; the board shows it through setNextVisible.
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(btn -> onNextClick(btn));

        // The board is the custom view in the layout; its listener below supplies tile glyphs and
        // colours, and toggles the confirm button.
        board = (puzzle_word_draw_word) findViewById(R.id.surfaceView1);
        board.setBackgroundColor(Color.TRANSPARENT);
        board.setBroadcaseListener(new puzzle_word_draw_word.BroadcastListener() {
            // colors is an output array: colors[0] gets the foreground and colors[1] the
            // background for the returned glyph.
            @Override
            public char nextGlyph(int[] colors, boolean bBoost) {
                try {
                    int nPos;
                    int nLen;
                    // The counter grows only when bBoost is true, so the special glyph comes on
                    // the 21st, 42nd and later boosted draws.
                    if ((bBoost) && (++tileDrawCount % 21 == 0)) {
                        // Picks one of 11 special offsets, 0..10, drawn in fixed dark colours.
                        nPos = (int) (Math.random() * 11);
                        colors[0] = Color.BLACK;
                        colors[1] = 0xFF2F2F2F;
                        return (char) (9812 + nPos);
                    }
                    // With wordSize 7, Math.random()*5 gives 0..4, so five entries of the shuffled
                    // tileOrder are used.
                    nPos = (int) (Math.random() * (wordSize - 2)); // 0 부터 wordSize - 3 까지의 위치를 고른다.
                    // Creates the shuffle on first use, before any reset has run.
                    if (tileOrder == null) {
                        shuffleTileOrder();
                    }
                    // The tile index is in 0..11, so it selects a matching pair from the two
                    // colour tables and a glyph offset.
                    nPos = tileOrder.get(nPos);    // 섞인 순서에서 가져온다.
                    colors[0] = tileForeground[nPos];
                    colors[1] = tileBackground[nPos];

                    // The same index gives both the glyph and its colour pair, so each glyph
                    // always keeps one colour.
                    return (char) (9800 + nPos);
                } catch (Exception e) {
                    return 0x0020;  // 중대한 에러가 발생한 경우에는 빈칸을 출력하라.
                }
            }

            // Called by the board to show or hide the confirm button.
            @Override
            public void setNextVisible(boolean bVisible) {
                Button next = (Button) findViewById(R.id.btnNextQuiz);
                next.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // Gives the board the saved word size before the first round.
        board.setWordSize(wordSize);
        // The "%s" format shows only the elapsed time.
        timer = (Chronometer) findViewById(R.id.crChronometer);
        timer.setFormat("%s");
        // The base set here is the starting point that showResultDialog uses to measure the round.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    /**
     * The score record is saved first, before the board and other resources are released.
     */
    @Override
    public void onDestroy() {
        WordBook.getInstance().saveScoreRecord();
        // 각종 리소스들을 정리한다.
        if (board != null) {
            // Set to null after release so a delayed setBoardActive does nothing.
            board.release();
            board = null;
        }

        // The engine is stopped and shut down so it frees its resources.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        // Same teardown as in applyLayout: detach, clear and destroy the banner.
        if (adView != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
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
    public void onStart() {
        super.onStart();
        int orientation = this.getResources().getConfiguration().orientation;
        // Runs on every start, which also rebuilds the banner through applyLayout.
        applyLayout(orientation);
        updateScoreViews();
        // These text views and the chronometer get the app typeface after the counters are
        // refreshed.
        int[] topic = new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross};
        AppUtils.applyTypefaceToIds(this, false, topic);
        AppUtils.applyTypeface(this, false, timer);
    }
}
