/*
 * Checks under Robolectric that BackupRestore writes the app's data folder to a zip at a Uri and
 * restores it, and that a zip cut in half is reported as a failed restore. It also checks two
 * helpers: AppUtils.showRangeDialog with a negative minimum, and LunarCalendar date keys. Every
 * backup or restore goes through run(). run() builds a progress dialog and listener like the
 * caller's, runs AsyncTasks inline and drains the main looper. It then checks that the listener
 * fired and closed the dialog.
 */
package com.valrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import app.picker.LegacyNumberPicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Storage is marked mounted so that code checking the external storage state sees it as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so a backup or restore is finished by the
        // time the main looper has been drained in run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Puts the AsyncTask executor back so the inline runner does not carry over into other
        // test classes.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Runs one backup (backup true) or one restore of uri and returns the flag the listener got.
     * It fails if the listener never ran or left the dialog showing.
     */
    private boolean run(boolean backup, Uri uri) {
        // As MainActivity: a progress dialog that the listener closes.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        // result[0] marks that the listener ran and result[1] holds its flag. An array is used
        // because the lambda can only capture effectively final locals.
        boolean[] result = new boolean[2];
        BackupRestore.OnFinishedListener listener = b -> { result[0] = true; result[1] = b; dialog.cancel(); };
        if (backup)
            new BackupRestore(activity).backup(uri, dialog, listener);
        else
            new BackupRestore(activity).restore(uri, dialog, listener);
        // Drains posted main-thread work, such as the listener call, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result[0]);
        assertFalse(dialog.isShowing());
        return result[1];
    }

    @Test
    public void backupZipsDataFolderAndRestoreBringsItBack() throws Exception {
        File base = new File(AppUtils.initBaseDir(activity, true));
        File marks = new File(base, "marks15_en.rc");
        File list = new File(base, "user_classify/animals");
        list.getParentFile().mkdirs();
        Files.write(marks.toPath(), new byte[] {1, 2, 3});
        Files.write(list.toPath(), "개\n고양이=cat\n".getBytes(StandardCharsets.UTF_8));
        File zip = new File(activity.getFilesDir(), "Korean Memo-backup-2024-01-02.zip");

        assertTrue(run(true, Uri.fromFile(zip)));
        assertTrue(zip.length() > 0);
        // The backup must not leave temp-backup.zip behind in the cache directory.
        assertFalse(new File(AppUtils.getCacheDirectory(activity), "temp-backup.zip").exists());

        // Deleting one file and overwriting the other shows that restore both re-creates missing
        // files and replaces changed ones.
        marks.delete();
        Files.write(list.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertTrue(run(false, Uri.fromFile(zip)));
        assertEquals(3, Files.readAllBytes(marks.toPath()).length);
        assertEquals("개\n고양이=cat\n", new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aCutOffBackupIsNotReportedAsRestored() throws Exception {
        // 64 KiB of random bytes from a fixed seed barely compress, so the zip stays large and the
        // same on every run.
        byte[] marks = new byte[65536];
        new Random(1).nextBytes(marks);
        Files.write(new File(AppUtils.initBaseDir(activity, true), "marks15_en.rc").toPath(), marks);
        File zip = new File(activity.getFilesDir(), "Korean Memo-backup-2024-01-02.zip");
        assertTrue(run(true, Uri.fromFile(zip)));
        // the copy broke off halfway through the file
        byte[] whole = Files.readAllBytes(zip.toPath());
        // Keeps only the first half of the zip's bytes, so its end is lost and restore must return
        // false rather than success.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        assertFalse(run(false, Uri.fromFile(zip)));
    }

    @Test
    public void rangeDialogTakesNegativeMinimum() {
        // MIN_VALUE marks that the callback never ran.
        int[] picked = {Integer.MIN_VALUE};
        AppUtils.showRangeDialog(activity, -20, 60, 5, "score", v -> picked[0] = v);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LegacyNumberPicker picker = (LegacyNumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // The picker starts at 5 and its first label is -20, so the list begins at the negative
        // minimum rather than at 0.
        assertEquals(5, picker.getValue());
        assertEquals("-20", picker.getDisplayedValues()[0]);
        // The value set is -7 itself, and after OK the callback gets -7, so values are not shifted
        // to start from zero.
        picker.setValue(-7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-7, picked[0]);
    }

    @Test
    public void lunarDateKeys() {
        // Chuseok 2024 and the leap second month of 2023.
        assertEquals("8/15", new LunarCalendar(new GregorianCalendar(2024, 8, 17).getTime()).getDateKey());
        // GregorianCalendar months count from 0, so this date is 22 March 2023 and the one above
        // is 17 September 2024. The key carries month/day only, and isLeapMonth() tells the leap
        // month apart.
        LunarCalendar leap = new LunarCalendar(new GregorianCalendar(2023, 2, 22).getTime());
        assertTrue(leap.isLeapMonth());
        assertEquals("2/1", leap.getDateKey());
    }
}
