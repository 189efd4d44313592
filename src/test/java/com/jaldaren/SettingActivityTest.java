/*
 * Exercises the settings screen against its saved preferences. Controls are changed, and then OK,
 * Cancel or Back decides what is written; a fresh screen or another screen reads the stored values
 * back. Range values go through a number-picker dialog. The font and background choices go through
 * activities started by the screen, and their results are fed back by hand. External storage is
 * mounted before every screen opens, and the background test adds a content provider that returns
 * a picture with no file path.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cropview.CropImageActivity;
import com.valrivel.AppUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = open();
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling delivers what the click posted, such as a dialog, before the next step looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickInRangeDialog(int value) {
        // The latest dialog's custom view must have a NumberPicker as its first child; its value
        // is set directly and confirmed with the positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return AppUtils.getPrefs(activity);
    }

    @Test
    public void okSavesTheOptionsAndTheScreenReadsThemBack() {
        ((SeekBar) activity.findViewById(R.id.seekBarFont)).setProgress(27);
        // Each click toggles a checkbox away from its default; the read-back below shows the
        // defaults were on for chkDisplayStar, chkDisplayDate, chkChinaSound and chkBtnWrongReset,
        // and off for chkModifyNumDate.
        click(activity, R.id.chkDisplayStar);
        click(activity, R.id.chkDisplayDate);
        click(activity, R.id.chkModifyNumDate);
        click(activity, R.id.chkChinaSound);
        click(activity, R.id.chkBtnWrongReset);
        click(activity, R.id.chkBtnTestCount);
        click(activity, R.id.btnTestCount);
        pickInRangeDialog(25);
        // The time-limit button edits whichever limit matches the checked radio button, so 300
        // lands in test_timelimit and 20 in test_eachtimelimit.
        click(activity, R.id.RBByTotal);
        click(activity, R.id.btnTimeLimit);
        pickInRangeDialog(300);
        click(activity, R.id.RBByEach);
        click(activity, R.id.btnTimeLimit);
        pickInRangeDialog(20);
        // Choosing text-to-speech shows the not-found message here, but the choice still stands,
        // as the checks after reopening show.
        click(activity, R.id.RBByTTS);
        assertEquals(activity.getString(R.string.notfoundtts),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // OK works with that message dialog still open.
        click(activity, R.id.btnOK);
        assertTrue(activity.isFinishing());

        // Worked example: seek-bar progress 27 is saved as 30 and shown as 30dp, so the stored
        // font size is the progress plus 3.
        assertEquals(30, prefs().getInt("font_size", 0));
        assertEquals(25, prefs().getInt("test_count", 0));
        assertEquals(300, prefs().getInt("test_timelimit", 0));
        assertEquals(20, prefs().getInt("test_eachtimelimit", 0));
        assertFalse(prefs().getBoolean("UseWebSpeak", true));

        SettingActivity again = open();
        assertEquals(activity.getString(R.string.fontsizeSetting) + " (30dp)",
                ((TextView) again.findViewById(R.id.textFontSize)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.chkDisplayStar)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chkDisplayDate)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.chkModifyNumDate)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chkChinaSound)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chkBtnWrongReset)).isChecked());
        assertTrue(((TextView) again.findViewById(R.id.chkBtnTestCount)).getText().toString().contains("25"));
        assertTrue(((TextView) again.findViewById(R.id.RBByEach)).getText().toString().contains("20"));
        assertEquals(R.id.RBByTTS, ((RadioGroup) again.findViewById(R.id.radioSpeak)).getCheckedRadioButtonId());
        // the dictionary's rows read the display options: no star
        ListView list = Robolectric.buildActivity(dictionary_activity.class).setup().get().findViewById(R.id.list5);
        // The dictionary list must have a row 0; its star icon is GONE because the star display
        // was turned off.
        assertEquals(android.view.View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivStar).getVisibility());
    }

    @Test
    public void cancelKeepsTheOldValuesAndBackAfterAChangeAsks() {
        click(activity, R.id.chkDisplayStar);
        click(activity, R.id.btnCancel);
        assertTrue(activity.isFinishing());
        // Cancel writes nothing, so the key is absent rather than stored as false.
        assertFalse(prefs().contains("m_bDispStar"));

        // Nothing changed on a fresh start: Back just closes.
        SettingActivity other = open();
        // With nothing changed, Back finishes at once without a prompt.
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());

        other = open();
        click(other, R.id.chkDisplayNum);
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After a change, Back only asks; the screen stays open until the dialog is answered.
        assertFalse(other.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(other.getString(R.string.settingDataChanged), shadowOf(dialog).getMessage().toString());
        // The positive answer saves before closing, so the chkDisplayNum toggle is stored as
        // false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertFalse(prefs().getBoolean("m_bDispNumber", true));
    }

    @Test
    public void fontFilePickedThroughFileDialogIsKeptAndPreviewed() throws Exception {
        // With storage removed, the font button reports unfound_typeface as a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(activity, R.id.btnFontTypeface);
        assertEquals(activity.getString(R.string.unfound_typeface), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // getFontDir with true gives the directory the font button browses; both files are placed
        // there before the second click.
        File dir = new File(AppUtils.getFontDir(activity, true));
        File font = new File(dir, "hangul.ttf");
        Files.write(font.toPath(), new byte[] {0, 1, 0, 0});
        // A non-font file in the same directory checks that the browser filters by extension.
        new File(dir, "readme.txt").createNewFile();
        click(activity, R.id.btnFontTypeface);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileDialog.class.getName(), browse.getComponent().getClassName());

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, browse).setup().get();
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());   // ".." and the font; the .txt is filtered out
        assertEquals("hangul.ttf", list.getItemAtPosition(1));
        // Position 1 picks the font, since position 0 is the ".." entry.
        list.performItemClick(null, 1, 1);
        assertTrue(dialog.isFinishing());
        Intent result = shadowOf(dialog).getResultIntent();

        // Relayed by hand, because Robolectric does not deliver results between activities.
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, result);
        assertEquals(font.getAbsolutePath(), prefs().getString("m_fontTypeFace", null));
        assertEquals("hangul.ttf", ((Button) activity.findViewById(R.id.btnFontTypeface)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbFontTypeface)).isChecked());
        assertNotNull(AppUtils.getCustomTypeface(activity));

        // Unticking the checkbox removes the stored path instead of keeping it.
        click(activity, R.id.cbFontTypeface);
        assertNull(prefs().getString("m_fontTypeFace", null));
    }

    /** The gallery's provider: a picture without a file path, as newer galleries hand out. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // One row whose DATA column is null, so the query yields no file path and the picture
            // has to be opened as a stream.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {null});
            return c;
        }
        /**
         * getType answers image/png for every Uri; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: the picture is decoded from its file
    public void pickedBackgroundPictureIsCroppedAndKept() throws Exception {
        // A real 400x300 PNG, so native graphics can decode and crop it.
        File picture = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        Robolectric.setupContentProvider(Gallery.class, "media.gallery");
        Uri uri = Uri.parse("content://media.gallery/images/7");
        // The supplier opens a new FileInputStream on every call, so each read starts at the
        // beginning of the file.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(picture); } catch (IOException e) { throw new RuntimeException(e); }
        });

        click(activity, R.id.RBselectBGPic);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The stored path and background_style 2 are set as soon as the pick returns, before any
        // cropping.
        File kept = new File(AppUtils.getIconDir(activity, false), "desktop._webp");
        assertEquals(kept.getAbsolutePath(), prefs().getString("m_sBackground", null));
        assertEquals(2, prefs().getInt("background_style", 0));

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, crop.getData());
        // Deleting the file first means the later length check proves the cropper wrote it again.
        kept.delete();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's buttons sit in the third child of its root layout; the first of them is
        // clicked to finish the crop.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        buttons.getChildAt(0).performClick();
        assertTrue(cropper.isFinishing());
        assertTrue(kept.length() > 0);
        assertEquals(kept.getAbsolutePath(), prefs().getString("m_sBackground", null));
        assertTrue(AppUtils.enabled);

        // the main screen shows it as its background
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap shown = ((BitmapDrawable) main.findViewById(R.id.maincontainer).getBackground()).getBitmap();
        // sameAs compares size, config and pixels, so the main screen shows exactly the saved
        // file.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(kept.getPath())));
    }
}
