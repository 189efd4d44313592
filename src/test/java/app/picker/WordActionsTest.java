/*
 * Drives a one-row word list through the menu on that row and checks what each menu action
 * produces: a web lookup intent, a note intent, a copy into a word-book file, an edit callback and
 * a delete callback. The word book is loaded with async tasks run inline. A DictionaryAdapter is
 * built over one real entry, and each action begins by tapping the row's word view to open the
 * menu. The actions run in order on the same entry, so the entry has already been edited when
 * delete is checked.
 */
package app.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.dorrorio.to_web_activity;
import com.jaldaren.R;
import com.jaldaren.word_notebook;
import com.valrivel.AppUtils;
import com.valrivel.DictionaryAdapter;
import com.valrivel.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WordActionsTest {

    @After
    public void tearDown() {
        // Drops the inline executor so that later tests get normal async task behaviour again.
        ShadowPausedAsyncTask.reset();
    }

    /** A tap on the row's word icon (past the word's text) opens the word's menu; then the item is clicked. */
    private static void menuItem(TextView word, String item) {
        long t = SystemClock.uptimeMillis();
        // A down event and an up event at the same point and time form a tap rather than a drag.
        word.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, word.getWidth() - 2, 5, 0));
        word.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, word.getWidth() - 2, 5, 0));
        TestHost.clickText(item);
    }

    @Test
    public void wordMenuReachesEachResult() throws Exception {
        TestHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Any async loading the book starts runs at once on this thread, so its words can be
        // looked up right after init.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WordBook.getInstance().reset(activity, false);
        WordBook book = WordBook.getInstance();
        book.init(activity, null);
        // This empty file is the word book that the copy step expects to find first in its
        // chooser.
        File wordBook = new File(AppUtils.getUserClassifyDir(activity, true), "fruit");
        wordBook.createNewFile();

        Map<String, String> apple = book.findByKey("사과");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>(List.of(apple));
        List<Object> edited = new ArrayList<Object>(), deleted = new ArrayList<Object>();
        DictionaryAdapter adapter = new DictionaryAdapter(activity, rows, 16);
        // The callbacks only record what the adapter reports, so the edit and delete steps can be
        // asserted afterwards.
        adapter.startReview(true, true, (what, map, dup) -> edited.add(what));
        adapter.startSession(true, map -> deleted.add(map));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the ListView lay out its row before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView word = list.getChildAt(0).findViewById(R.id.ItemName);

        menuItem(word, "Web dictionary");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("사과", intent.getStringExtra("searchkey"));

        menuItem(word, "Note");
        // The negative button of the note choice opens the note screen, which gets the word's
        // meaning ("apple") as a_info.
        TestHost.press(DialogInterface.BUTTON_NEGATIVE); // TEXT
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(word_notebook.class.getName(), intent.getComponent().getClassName());
        assertEquals("apple", intent.getStringExtra("a_info"));

        menuItem(word, "Copy to word book");
        // The first item is the fruit file created above, which must afterwards contain the key.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(new String(Files.readAllBytes(wordBook.toPath()), "UTF-8").contains("사과"));

        menuItem(word, "Edit");
        List<EditText> fields = TestHost.fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                new ArrayList<EditText>());
        // The third field of the edit dialog is the one saved under UsI.
        fields.get(2).setText("a red fruit");
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        // The edit callback reports 1 as its what value, and the same map is changed in place.
        assertEquals(List.of(1), edited);
        assertEquals("a red fruit", apple.get("UsI"));

        menuItem(word, "Delete");
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        // Delete hands back the same map object the row was built from.
        assertEquals(List.of(apple), deleted);
    }
}
