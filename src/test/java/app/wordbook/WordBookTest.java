/*
 * Tests how WordBook loads its dictionary and keeps scores. Each test starts a fresh singleton on
 * mounted storage with async tasks run inline and checks words from the bundled dictionary. It
 * then resets and re-initialises the book to see what was saved. Scores and answer dates must
 * survive a reload, including under a locale that writes digits differently, and the language
 * preference chooses which dictionary is read.
 */
package app.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.valrivel.AppUtils;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WordBookTest {

    /* A fresh WordBook on first start, its dictionary read from the asset as the app reads it. */
    static WordBook startFresh(Activity activity) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WordBook.getInstance().reset(activity, false);
        WordBook book = WordBook.getInstance();
        // Reset comes before init, so each test works on a newly initialised instance.
        book.init(activity, null);
        return book;
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void firstStartLoadsDictionaryAndKeepsScoresAfterReload() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook book = startFresh(activity);
        Map<String, String> apple = book.findByKey("사과");
        assertEquals("apple", apple.get("Ch"));
        assertTrue(book.getWordList().size() > 100);

        // Scores of -1 on one word and +2 on another; after the reload, So holds each word's
        // score, and the negative answer also counts 1 in Ne.
        book.applyScore(apple, -1, false);
        book.applyScore(book.findByKey("학교"), 2, false);
        // The reload below sees only what this call has written.
        book.saveScoreRecord();

        book.reset(activity, false);
        WordBook reloaded = WordBook.getInstance();
        reloaded.init(activity, null);
        assertEquals("-1", reloaded.findByKey("사과").get("So"));
        assertEquals("1", reloaded.findByKey("사과").get("Ne"));
        assertEquals("2", reloaded.findByKey("학교").get("So"));
        // A word that was never scored has no So entry at all, not "0".
        assertEquals(null, reloaded.findByKey("물").get("So"));
    }

    @Test
    public void answerDatesSurviveAReloadUnderALocaleWithOtherDigits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WordBook book = startFresh(activity);
        book.applyScore(book.findByKey("사과"), 1, false);
        // The answer date is stored as text under Da when the score is applied.
        String today = book.findByKey("사과").get("Da");
        book.saveScoreRecord();

        // Under the Persian locale the date written earlier must still be read back to exactly the
        // same text.
        Locale.setDefault(Locale.forLanguageTag("fa"));
        book.reset(activity, false);
        WordBook reloaded = WordBook.getInstance();
        reloaded.init(activity, null);
        assertEquals(today, reloaded.findByKey("사과").get("Da"));
    }

    @Test
    public void japaneseLanguageLoadsJapaneseDictionary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UseLanguage 3 picks the Japanese dictionary, in which the meaning of 사과 is りんご and which
        // has 152 words.
        AppUtils.getPrefsEditor(activity).putInt("UseLanguage", 3).commit();
        WordBook book = startFresh(activity);
        assertEquals("りんご", book.findByKey("사과").get("Ch"));
        assertEquals(152, book.getWordList().size());
        // Resetting at the end keeps the Japanese book from being left as the singleton for other
        // tests.
        book.reset(activity, false);
    }
}
