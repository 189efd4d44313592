package app.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private Activity activity;
    private WordBook book;
    private final AppState state = AppState.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        book = WordBookTest.startFresh(activity);
        book.findByKey("사과").put("Mk", "2");
        book.findByKey("학교").put("Mk", "1");
        book.applyScore(book.findByKey("물"), -1, false);
        state.loadWords();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private List<String> words(AppState.ListMode mode) {
        state.setListMode(mode);
        List<String> kr = new ArrayList<String>();
        for (Map<String, String> e : state.getWordList())
            kr.add(e.get("Kr"));
        return kr;
    }

    @Test
    public void buildsTheListOfEachModeWithTheStarFilter() {
        assertEquals(book.getWordList().size(), words(AppState.ListMode.eAny).size());
        assertEquals(List.of("사과", "학교"), words(AppState.ListMode.eMarkOnly));
        assertFalse(state.controlMarked);
        assertEquals(List.of("물"), words(AppState.ListMode.eWrongRec));
        assertEquals(List.of("물"), words(AppState.ListMode.eMinusScoreWord));

        state.setNumber(5);
        assertEquals(List.of("아이스크림", "아르바이트"), words(AppState.ListMode.eNumber));
        state.setKind('3');
        assertTrue(words(AppState.ListMode.eLevel).containsAll(List.of("자동차", "할아버지", "병원")));
        assertEquals(18, state.getWordCount());
        // one within three days, score between -20 and 1, as the study plan packs it
        state.setNumber((30 << 16) + (51 << 8) + 3);
        state.setKind('R');
        assertEquals(List.of("물"), words(AppState.ListMode.eReviewWord));

        state.alphabetMode = true;
        state.setAlphabetType('V');
        assertEquals(10, words(AppState.ListMode.eLevel).size());
        state.setAlphabetType('A');
        assertTrue(words(AppState.ListMode.eLevel).contains("ㅘ"));
        state.alphabetMode = false;

        // the star filter: only level 2 stars, then only unmarked words
        state.setStarMask(2);
        assertEquals(List.of("사과"), words(AppState.ListMode.eMarkOnly));
        assertTrue(state.controlMarked);
        state.setStarMask(1 << (AppUtils.getStarCount() - 1));
        assertEquals(book.getWordList().size() - 2, words(AppState.ListMode.eAny).size());
        state.setStarMask(AppUtils.fullStarMask);

        // a word book: its words in list order, or the words outside it
        book.findByKey("바다").put("Pk", "1");
        book.findByKey("바다").put("Lid", "2");
        book.findByKey("꽃").put("Pk", "1");
        book.findByKey("꽃").put("Lid", "1");
        state.loadList(null, "user_classify");
        assertEquals(List.of("꽃", "바다"), words(AppState.ListMode.eUserClassify));
        state.setClassifyMode(1);
        assertEquals(book.getWordList().size() - 2, words(AppState.ListMode.eUserClassify).size());
    }

    @Test
    public void quizSessionAsksEachWordOnceAndSavesScores() {
        state.setListMode(AppState.ListMode.eMarkOnly);
        state.clearSession();
        state.prepareItems(3);
        assertFalse(state.isFinished());
        Map<String, String> first = state.nextWord();
        Map<String, String> second = state.nextWord();
        assertNull(state.nextWord());
        assertTrue(state.isFinished());
        assertEquals(2, state.getAskedCount());

        book.applyScore(first, -1, false);
        state.wrongCount++;
        state.addWrongWord(first);
        state.addWrongWord(first);
        assertEquals(AppUtils.stripTags(first.get("Kr")) + " " + state.getMeaning(first) + "\n",
                state.getWrongSummary(true));
        second.put("UsI", "mine");
        assertEquals("mine", state.getMeaning(second));
        state.endTest();

        book.reset(activity, false);
        WordBook.getInstance().init(activity, null);
        assertEquals("-1", WordBook.getInstance().findByKey(first.get("Kr")).get("So"));
    }
}
