/*
 * Presents a settings screen whose widgets are filled from shared preferences in onCreate and
 * written back in one batch by savePreferences when OK, or YES in the back-key dialog, is chosen.
 * Values picked through dialogs (test count, time limits) and through the font slider are held in
 * fields and set the changed flag. hasUnsavedChanges checks that flag together with eight check
 * boxes against their stored values. Some actions take effect at once instead: ringer mode and
 * music volume go straight to AudioManager, and a picked font or background image is written to
 * preferences in onActivityResult. onStart resyncs the sound widgets and may load an interstitial
 * ad, while the banner ad follows the pause, resume and destroy callbacks.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.wordbook.AppState;

import com.cropview.CropImageActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.valrivel.AppUtils;

import java.io.File;
import java.io.FileOutputStream;

public class SettingActivity extends Activity {

    private AdView adView = null;
    /**
     * Font size in dp, loaded from font_size and kept between 3 and 84 by the slider mapping in
     * onCreate.
     */
    private int fontSize = 20;
    private SeekBar voiceSeekBar = null;
    private AudioManager audioManager;
    private TextView fontSizeText = null;
    private CheckBox testCountCheckBox = null;
    /**
     * Number of test items; the picker limits it to 5 through 50, and onCreate replaces this
     * initial value with test_count or 10.
     */
    private int testCount = 10;
    private CheckBox timeLimitCheckBox = null;
    private RadioButton totalRadioButton = null;
    private RadioButton eachRadioButton = null;
    /**
     * Selects which of the two time-limit fields the picker edits and which radio label shows its
     * number; both limits are saved whatever the style.
     */
    private int timeLimitStyle = 1; // 0: total, 1: each
    /**
     * Both initial limits are overwritten in onCreate, where the stored defaults are 60 and 8
     * seconds.
     */
    private int totalTimeLimit = 200;
    private int eachTimeLimit = 20;
    /**
     * Set by the test-count and time-limit pickers and by releasing the font slider; these values
     * have no check box to compare, so hasUnsavedChanges returns true at once when the flag is
     * set.
     */
    private boolean changed = false;

    // TTS 설정 페이지 오픈
    private void openTtsSettings(final View view) {
        // The intent names the system TTS settings screen by its action string; if no activity
        // handles it, the exception is swallowed and the tap does nothing.
        try {
            Intent installIntent = new Intent();
            installIntent.setAction("com.android.settings.TTS_SETTINGS");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
        }catch (ActivityNotFoundException e) {

        }
    }

    // 소리 라디오 선택
    private void setRingerNormal(final View view){
        try {
            // The ringer mode is changed immediately, not on OK, so Cancel does not undo it; any
            // failure is ignored here.
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception e) {
        }
    }
    private void setRingerSilent(final View view){
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (Exception e) {
            // When the change throws, the radio group is reset to the ringer's actual state,
            // vibrate if it is vibrating and normal otherwise, so the UI does not show a mode that
            // was not applied; the exception message is then shown as a toast.
            RadioGroup group = (RadioGroup) findViewById(R.id.radioSoundMode);
            if (null != group) {
                group.check(AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode() ? R.id.radioVibrate : R.id.radioNormal);
            }
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    private void setRingerVibrate(final View view){
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (Exception e) {
        }
    }

    // Google TTS설치가 안된경우의 메시지 보여줌
    private void showTtsNotFound(final View view) {
        // The flag is read from the shared AppState on each tap of the TTS option, so it reflects
        // whatever other code last set; the radio selection itself still changes.
        boolean ttsAvailable = AppState.getInstance().ttsAvailable;

        // Show message
        if (ttsAvailable == false) {
            // The dialog only informs the user; its single button cancels it, and the selected
            // speaking mode stays as chosen.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setMessage(R.string.notfoundtts);
            builder.setNeutralButton(R.string.ok, (dialog, id) -> dialog.cancel());
            builder.show();
        }
    }

    // 테스트 갯수 설정
    private void setTestCount(int n) {
        // Called back by the range dialog with the chosen count; the check box label is rebuilt as
        // the prefix string, then the number, then the unit string, e.g. prefix + 15 + unit.
        testCount = n;
        testCountCheckBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));
        changed = true;
    }
    private void showTestCountPicker(final View view) {
        // Passes the bounds 5 and 50, the current count and no unit text; the chosen value comes
        // back through setTestCount.
        AppUtils.showRangeDialog(SettingActivity.this, 5, 50, testCount, null,
                SettingActivity.this::setTestCount);
    }
    private void confirmSaveAndFinish(DialogInterface d, int id) {
        // YES in the back-key dialog writes every widget value before the activity closes.
        savePreferences(); finish();
    }
    private void discardAndFinish(DialogInterface d, int id) {
        // NO dismisses the dialog and closes, leaving stored preferences untouched; ringer,
        // volume, font or background changes already applied stay.
        d.cancel(); finish();
    }

    // 글자 모양 선택 변경
    private void onFontTypefaceToggled(CompoundButton btn, boolean on) {
        // Only unchecking acts: the stored font path is removed at once, the button returns to its
        // default label and typeface, and the custom typeface held by AppUtils is cleared.
        // Checking does nothing here, because a font is set only through the file picker result.
        if (!on) {
            SharedPreferences.Editor editor = AppUtils.getPrefsEditor(SettingActivity.this);
            editor.remove("m_fontTypeFace");
            editor.apply();
            Button btnFontTypeface = ((Button)findViewById(R.id.btnFontTypeface));
            btnFontTypeface.setText(R.string.edit_name);
            btnFontTypeface.setTypeface(Typeface.DEFAULT);

            AppUtils.clearCustomTypeface();
        }
    }
    private void pickFontFile(final View view) {
        {
            // The second argument false is passed to getFontDir; when it returns null, a toast is
            // shown instead of opening the picker.
            String dir = AppUtils.getFontDir(SettingActivity.this, false);
            if (dir != null) {
                Intent intent = new Intent(getBaseContext(), FileDialog.class);
                intent.putExtra("START_PATH", dir);
                intent.putExtra("CAN_SELECT_DIR", false);

                // The picker is limited to ttf files and cannot return a directory; its result
                // arrives as request code 90 in onActivityResult.
                intent.putExtra("FORMAT_FILTER", new String[]{"ttf"});
                startActivityForResult(intent, 90);
            } else {
                Toast.makeText(getBaseContext(), R.string.unfound_typeface, Toast.LENGTH_LONG).show();
            }
        }

    }

    // Time Limit에 대한 처리
    private void setTimeLimitValue(int val) {
        // The value goes to whichever limit the current style selects, so switching radio buttons
        // between picks edits different fields; a style other than 0 or 1 updates no label but
        // still sets changed.
        if (timeLimitStyle == 0) {
            totalTimeLimit = val;
            totalRadioButton.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
        } else if (timeLimitStyle == 1) {
            eachTimeLimit = val;
            eachRadioButton.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
        }
        changed = true;
    }

    private void showTimeLimitPicker(final View view) {
        // Total mode offers 10 to 3600 seconds and per-item mode 3 to 60, starting from that
        // mode's current value, e.g. style 1 with eachTimeLimit 8 opens at 8 within 3..60.
        AppUtils.showRangeDialog(SettingActivity.this,
                timeLimitStyle == 0 ? 10 : 3,
                timeLimitStyle == 0? 3600 : 60,
                timeLimitStyle == 0? totalTimeLimit: eachTimeLimit,
                        "sec",
                SettingActivity.this::setTimeLimitValue);
    }
    private void selectTotalLimitMode(final View view) {
        // Only the selected button shows its number, and the other shows its bare label.
        timeLimitStyle = 0;
        totalRadioButton.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
        eachRadioButton.setText(getString(R.string.testingByEach));
    }
    private void selectEachLimitMode(final View view) {
        timeLimitStyle = 1;
        totalRadioButton.setText(getString(R.string.testingByTotal));
        eachRadioButton.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
    }
    private void updateTimeLimitVisibility(final View view) {
        // Hides the time-limit options whenever the check box is cleared; the same expression sets
        // the starting visibility in onCreate.
        findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheckBox.isChecked()? View.VISIBLE : View.GONE);
    }

    // 배경 이미지 선택
    private void pickBackgroundImage(final View view) {
        // Opens the system picker for any image type; the result is handled under request code 788
        // in onActivityResult, which also stores background_style 2.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 788);
    }

    // OK 버튼 선택
    private void saveAndFinish(final View view) {
        // Writes every widget value and then closes.
        savePreferences();
        finish();
    }
    private void closeWithoutSaving(final View view) {
        // Closes without writing; settings applied immediately elsewhere (sound, volume, font
        // file, background image) are not reverted.
        finish();
    }

    // 모든 옵션 저장
    protected void savePreferences() {
        // Every key goes into one editor and is committed once by apply at the end; check boxes
        // are read straight from the views, while size, count and limits come from the fields.
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(SettingActivity.this);

        // 글자 크기 설정
        editor.putInt("font_size", fontSize);

        // 중국어 발음을 온라인으로 받아오는지 여부
        editor.putBoolean("web_chinese_snd",
                ((CheckBox)findViewById(R.id.chkChinaSound)).isChecked());

        // 리스트의 각 항목에 별표를 표시할 지 여부
        editor.putBoolean("m_bDispStar",
                ((CheckBox)findViewById(R.id.chkDisplayStar)).isChecked());

        // 하늘색배경의 날짜 표시 여부.
        editor.putBoolean("m_bDispLastday",
                ((CheckBox)findViewById(R.id.chkDisplayDate)).isChecked());

        // 하늘색배경의 번호 표시 여부
        editor.putBoolean("m_bDispNumber",
                ((CheckBox)findViewById(R.id.chkDisplayNum)).isChecked());

        // 하늘색배경의 번호/날짜를 수정 버튼 안보이게 하기 여부
        editor.putBoolean("m_bModifyNumber",
                ((CheckBox)findViewById(R.id.chkModifyNumDate)).isChecked());

        // 테스트 실행 버튼에 갯수 표시 여부
        editor.putBoolean("m_bBtnTestCount",
                ((CheckBox)findViewById(R.id.chkBtnTestCount)).isChecked());

        // 테스트 갯수와 제한 시간
        editor.putInt("test_count", testCount);
        // Both limits and the style are saved whichever mode is active, so switching modes keeps
        // the other value.
        editor.putInt("test_timelimit", totalTimeLimit);
        editor.putInt("test_eachtimelimit", eachTimeLimit);
        editor.putInt("timelimit_style", timeLimitStyle);

        // 테스트를 시간으로 제한하는 여부
        editor.putBoolean("m_bTimeLimit",
                ((CheckBox)findViewById(R.id.chkBtnTimeLimit)).isChecked());

        // 테스트 버튼에 오답 초기화 표시 여부
        editor.putBoolean("m_bWrongReset",
                ((CheckBox)findViewById(R.id.chkBtnWrongReset)).isChecked());

        // 배경 설정에 대한 값
        int style = 0;
        RadioGroup group = (RadioGroup) findViewById(R.id.radioBackgroudGroup);
        if (group != null) {
            // An unchecked group returns -1 and falls to the default, which stores 0 like the
            // first option.
            switch (group.getCheckedRadioButtonId()) {
                case R.id.RBtabelBGPic:
                default:
                    style = 0;
                    break;
                case R.id.RBgradienBGPic:
                    style = 1;
                    break;
                case R.id.RBselectBGPic:
                    style = 2;
                    break;
            }
        }

        editor.putInt("background_style", style);

        group = (RadioGroup) findViewById(R.id.radioSpeak);
        if (group != null) {
            // Stores true only when the web option is checked; with the TTS option or nothing
            // checked it stores false, and a missing group leaves the key untouched.
            editor.putBoolean("UseWebSpeak", R.id.RBByWeb == group.getCheckedRadioButtonId());
        }

        editor.apply();
    }

    /**
     * Returns true when the changed flag is set; otherwise it compares eight check boxes with
     * their stored values, using the same defaults as onCreate. Radio groups are not compared.
     */
    protected boolean hasUnsavedChanges() {
        if (changed)
            return true;
        SharedPreferences prefs = AppUtils.getPrefs(SettingActivity.this);

        // This local shadows the field; it becomes true at the first mismatching box, after which
        // the remaining checks are skipped.
        boolean changed = false;

        changed = ((CheckBox)findViewById(R.id.chkDisplayNum)).isChecked() != prefs.getBoolean("m_bDispNumber", true);
        if (!changed)
            changed = ((CheckBox)findViewById(R.id.chkDisplayDate)).isChecked() != prefs.getBoolean("m_bDispLastday", true);
        if (!changed)
            changed = ((CheckBox)findViewById(R.id.chkModifyNumDate)).isChecked() != prefs.getBoolean("m_bModifyNumber", false);
        if (!changed)
            changed = ((CheckBox)findViewById(R.id.chkBtnTestCount)).isChecked() != prefs.getBoolean("m_bBtnTestCount", false);
        if (!changed)
            changed = ((CheckBox)findViewById(R.id.chkChinaSound)).isChecked() != prefs.getBoolean("web_chinese_snd", true);
        if (!changed)
            changed = ((CheckBox)findViewById(R.id.chkDisplayStar)).isChecked() != prefs.getBoolean("m_bDispStar", true);
        if (!changed)
            changed = ((CheckBox)findViewById(R.id.chkBtnWrongReset)).isChecked() != prefs.getBoolean("m_bWrongReset", true);
        if (!changed)
            changed = ((CheckBox)findViewById(R.id.chkBtnTimeLimit)).isChecked() != prefs.getBoolean("m_bTimeLimit", true);

        return changed;
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancelled pick, go to the superclass, so nothing is changed.
        if (resultCode == RESULT_OK) {
            SharedPreferences.Editor editor = AppUtils.getPrefsEditor(SettingActivity.this);

            // 788 is the background image request from pickBackgroundImage.
            if (requestCode == 788) {
                if (null == data)
                    return;

                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    String fileName = null;
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // The DATA column gives a file path when the provider exposes one; a cursor
                    // without that column or with no row leaves fileName null.
                    Cursor cursor = getContentResolver().query(selectedImageUri,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index >= 0 && cursor.moveToFirst())
                            fileName = cursor.getString(column_index);
                        cursor.close();

                        // Without a path, the image is decoded from the URI and saved as WEBP at
                        // quality 100 in the icon directory as desktop._webp, and its absolute
                        // path becomes the file name; a failure leaves fileName null and nothing
                        // is stored.
                        if (fileName == null || fileName.length() == 0) {
                            if (Build.VERSION.SDK_INT >= 14) {
                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
                                    File f = new File(AppUtils.getIconDir(SettingActivity.this, true), "desktop._webp");
                                    FileOutputStream out = new FileOutputStream(f);
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                                    out.flush();
                                    out.close();
                                    fileName = f.getAbsolutePath();
                                } catch (Exception e) {
                                }
                            }
                        }

                        if (fileName != null && fileName.length() > 0) {
                            // 배경 그림 파일 사용
                            editor.putString("m_sBackground", fileName);
                                // Style 2 is written here directly, whether the screen is later
                                // left with OK or Cancel.
                                editor.putInt("background_style", 2);
                            AppUtils.enabled = true;

                            editor.apply();

                            // The crop screen is started with the original URI, not the saved
                            // path, and no result is awaited.
                            Intent i = new Intent(this, CropImageActivity.class);
                            i.setData(selectedImageUri);
                            startActivity(i);
                        }
                    }
                }
            } else if (requestCode == 90) {
                    // 90 is the font picker request; RESULT_PATH carries the chosen file path, and
                    // a null path resets to the default font.
                    String filePath = data.getStringExtra("RESULT_PATH");
                    CheckBox checkBoxFontTypeFace = ((CheckBox)findViewById(R.id.cbFontTypeface));
                    // Changing the check state fires onFontTypefaceToggled, so when a null path
                    // clears a checked box, that listener also removes the key and resets the
                    // button.
                    checkBoxFontTypeFace.setChecked(filePath != null);
                    Button btnFontTypeface = (Button) findViewById(R.id.btnFontTypeface);

                    Typeface tf = null;
                    if (filePath != null) {
                        editor.putString("m_fontTypeFace", filePath);
                        File f = new File(filePath);
                        btnFontTypeface.setText(f.getName());
                        // The chosen file is loaded so the button shows its face.
                        tf = Typeface.createFromFile(f);
                    } else {
                        editor.remove("m_fontTypeFace");
                        btnFontTypeface.setText(R.string.edit_name);
                        tf = Typeface.DEFAULT;
                    }
                    btnFontTypeface.setTypeface(tf);
                    editor.apply();

                    AppUtils.clearCustomTypeface();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // AppUtils reapplies its locale with the new configuration.
        AppUtils.applyLocale(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtils.initLocale(SettingActivity.this);
        setContentView(R.layout.activity_setting);
        // Fullscreen is used only when isOptionOne is false; the same check decides the banner
        // further down.
        if (!AppUtils.isOptionOne(SettingActivity.this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Reset so that a recreated activity starts with no pending changes.
        changed = false;

        final SharedPreferences pref = AppUtils.getPrefs(SettingActivity.this);

        // Create Gradient Background
        try {
            View layout = findViewById(R.id.setcontainer);
            // A top-to-bottom two-colour gradient without rounded corners; setBackground exists
            // from API 16, older devices use the deprecated setter, and any failure leaves the
            // layout's own background.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFFFDB9D, 0xFFC6F89A});
            gd.setCornerRadius(0f);
            if (Build.VERSION.SDK_INT >= 16)
                layout.setBackground(gd);
            else
                layout.setBackgroundDrawable(gd);
        }catch (Exception e) {
        }

        // 폰트 설정
        SeekBar fontSeekBar = (SeekBar) findViewById(R.id.seekBarFont);
        // AppUtils.textSize is the default when no size is stored.
        fontSize = pref.getInt("font_size", AppUtils.textSize);

        fontSizeText = (TextView) findViewById(R.id.textFontSize);
        fontSizeText.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");

        fontSeekBar.incrementProgressBy(1);
        // Slider progress 0..81 maps to sizes 3..84 by adding 3, e.g. a stored size of 20 sets
        // progress 17, and progress 0 gives 3 dp.
        fontSeekBar.setMax(84 - 3);
        fontSeekBar.setProgress(fontSize - 3);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // changed is set only when a drag ends; onProgressChanged just updates the field
                // and label.
                seekBar.setSecondaryProgress(seekBar.getProgress());
                changed = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSize = progress + 3;
                fontSizeText.setText(getString(R.string.fontsizeSetting) + " (" + fontSize + "dp)");
            }
        });

        // 각각의 체크박스 설정
        ((CheckBox)findViewById(R.id.chkDisplayStar)).setChecked(pref.getBoolean("m_bDispStar", true));
        ((CheckBox)findViewById(R.id.chkDisplayNum)).setChecked(pref.getBoolean("m_bDispNumber", true));
        ((CheckBox)findViewById(R.id.chkDisplayDate)).setChecked(pref.getBoolean("m_bDispLastday", true));
        ((CheckBox)findViewById(R.id.chkModifyNumDate)).setChecked(pref.getBoolean("m_bModifyNumber", false));

        // A stored path both checks the box and labels the button with the file name; a file that
        // cannot be loaded as a font leaves the default typeface, as the exception is caught.
        String fontTypeFace = pref.getString("m_fontTypeFace", null);
        CheckBox checkBoxFontTypeFace = ((CheckBox)findViewById(R.id.cbFontTypeface));
        checkBoxFontTypeFace.setChecked(fontTypeFace != null);
        // The listener is attached after the initial setChecked, so filling the box does not fire
        // it and remove the stored font.
        checkBoxFontTypeFace.setOnCheckedChangeListener((btn, on) -> onFontTypefaceToggled(btn, on));

        Button btnFontTypeface = (Button) findViewById(R.id.btnFontTypeface);
        btnFontTypeface.setOnClickListener(this::pickFontFile);
        if (fontTypeFace != null) {
            File f = new File(fontTypeFace);
            btnFontTypeface.setText(f.getName());
            try {
                btnFontTypeface.setTypeface(Typeface.createFromFile(f));
            } catch (RuntimeException e) {
            }
        }

        // TTS 설정 버튼
        Button btnVoiceManage = (Button) findViewById(R.id.btnVoiceManage);
        btnVoiceManage.setOnClickListener(this::openTtsSettings);

        // 볼륨 설정
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        ((RadioButton)findViewById(R.id.radioNormal)).setOnClickListener(this::setRingerNormal);
        ((RadioButton)findViewById(R.id.radioSlient)).setOnClickListener(this::setRingerSilent);
        ((RadioButton)findViewById(R.id.radioVibrate)).setOnClickListener(this::setRingerVibrate);

        // The slider range matches the music stream's maximum, and its position is set in onStart,
        // which runs after onCreate.
        voiceSeekBar = (SeekBar) findViewById(R.id.seekBarVoice);
        voiceSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        voiceSeekBar.setKeyProgressIncrement(1);
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves change the stream, so setProgress in onStart does not set the
                // volume; the flags show the system volume panel and play a feedback sound.
                if(fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                            AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
                }
            }
        });


        // 발음 설정
        boolean bUseSpeakingOnline = pref.getBoolean("UseWebSpeak", true);
        // With nothing stored, web speaking is selected; clicking the TTS option shows the
        // missing-TTS dialog when needed.
        RadioGroup group = (RadioGroup) findViewById(R.id.radioSpeak);
        if (group != null) {
            if (bUseSpeakingOnline)
                group.check(R.id.RBByWeb);
            else
                group.check(R.id.RBByTTS);
        }
        ((RadioButton)findViewById(R.id.RBByTTS)).setOnClickListener(this::showTtsNotFound);

        CheckBox checkBox = ((CheckBox)findViewById(R.id.chkChinaSound));
        checkBox.setChecked(pref.getBoolean("web_chinese_snd", true));

        // 테스트 설정
        testCountCheckBox = (CheckBox)findViewById(R.id.chkBtnTestCount);
        testCountCheckBox.setChecked(pref.getBoolean("m_bBtnTestCount", false));
        // The label shows the count even when the box is unchecked; the box only stores whether
        // the count is shown on the test button.
        testCount = pref.getInt("test_count", 10);
        testCountCheckBox.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni));

        // 테스트 실행 버튼에 갯수를 설정 선택
        Button btnTestCount = (Button)findViewById(R.id.btnTestCount);
        btnTestCount.setOnClickListener(this::showTestCountPicker);

        // 오답 초기화 버튼
        checkBox = ((CheckBox)findViewById(R.id.chkBtnWrongReset));
        checkBox.setChecked(pref.getBoolean("m_bWrongReset", true));

        // 타이머 설정
        timeLimitStyle = pref.getInt("timelimit_style", 1);
        totalTimeLimit = pref.getInt("test_timelimit", 60);
        eachTimeLimit = pref.getInt("test_eachtimelimit", 8);

        totalRadioButton = ((RadioButton)findViewById(R.id.RBByTotal));
        eachRadioButton = ((RadioButton)findViewById(R.id.RBByEach));

        group = (RadioGroup) findViewById(R.id.radioTimeLimit);
        if (group != null) {
            // Only the selected mode's button gets its number; a stored style other than 0 or 1
            // leaves the group unchecked.
            if (timeLimitStyle == 0) {
                group.check(R.id.RBByTotal);
                totalRadioButton.setText(getString(R.string.testingByTotal) + totalTimeLimit + getString(R.string.testingTimeLimitUnit));
            } else if (timeLimitStyle == 1) {
                group.check(R.id.RBByEach);
                eachRadioButton.setText(getString(R.string.testingByEach) + eachTimeLimit + getString(R.string.testingTimeLimitUnit));
            }
        }

        Button btnTimeLimit = (Button)findViewById(R.id.btnTimeLimit);
        btnTimeLimit.setOnClickListener(this::showTimeLimitPicker);

        // Clicks on the mode buttons switch which limit the picker edits and which label carries
        // the number.
        totalRadioButton.setOnClickListener(this::selectTotalLimitMode);
        eachRadioButton.setOnClickListener(this::selectEachLimitMode);

        timeLimitCheckBox = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
        timeLimitCheckBox.setOnClickListener(this::updateTimeLimitVisibility);
        // The listener reacts to clicks, not to setChecked, so the visibility is also set directly
        // on the next line.
        timeLimitCheckBox.setChecked(pref.getBoolean("m_bTimeLimit", true));
        findViewById(R.id.llTimeLimit).setVisibility(timeLimitCheckBox.isChecked()? View.VISIBLE : View.GONE);

        // 배경 설정
        int style = pref.getInt("background_style", 0);
        group = (RadioGroup) findViewById(R.id.radioBackgroudGroup);
        if (group != null) {
            // An unknown stored style leaves the group unchecked, and savePreferences then stores
            // 0.
            switch (style) {
                case 0:
                    group.check(R.id.RBtabelBGPic);
                    break;
                case 1:
                    group.check(R.id.RBgradienBGPic);
                    break;
                case 2:
                    group.check(R.id.RBselectBGPic);
                    break;
            }
        }

        ((RadioButton)findViewById(R.id.RBselectBGPic)).setOnClickListener(this::pickBackgroundImage);

        // OK/CANCEL 버튼
        ((Button)findViewById(R.id.btnOK)).setOnClickListener(this::saveAndFinish);
        ((Button)findViewById(R.id.btnCancel)).setOnClickListener(this::closeWithoutSaving);

        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // The banner is created only when isOptionOne is false; otherwise its container is
            // hidden and adView stays null, which the lifecycle methods check.
            if (AppUtils.isOptionOne(SettingActivity.this)) {
                layout.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            if (adView != null && layout != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                // The banner is added to the layout before its first request is made; any
                // exception drops the ad silently.
                adView.setAdSize(AdSize.SMART_BANNER);

                layout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the superclass call, and the field is cleared so later
        // checks see null.
        if (adView != null)
            adView.destroy();
        adView = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: with unsaved changes, a YES/NO dialog decides whether to save
        // before closing, otherwise the activity simply finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setMessage(R.string.settingDataChanged);
                builder.setPositiveButton("YES", (d, id)->confirmSaveAndFinish(d, id));
                builder.setNegativeButton("NO", (d, id) ->discardAndFinish(d, id));
                builder.show();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // The banner pauses before the superclass call here and resumes after it in onResume.
        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null)
            adView.resume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // audioManager is set in onCreate, which runs before onStart, so this refresh runs each
        // time the screen starts and picks up ringer or volume changes made elsewhere.
        if (audioManager != null) {
            audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            RadioGroup group = (RadioGroup) findViewById(R.id.radioSoundMode);
            if (group != null) {
                // Modes other than these three leave the group as it was.
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        group.check(R.id.radioNormal);
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        group.check(R.id.radioSlient);
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        group.check(R.id.radioVibrate);
                        break;
                }
            }

            if (voiceSeekBar != null)
                voiceSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }


        try {
            if (!AppUtils.isOptionOne(SettingActivity.this)) {
                // i ranges over 0..39, and 10 of those 40 values are multiples of 4, so an
                // interstitial is requested on about one start in four, and only when isOptionOne
                // is false.
                int i = (int) (Math.random() * 40);
                if (i % 4 == 0) {
                    InterstitialAd.load(SettingActivity.this, "ca-app-pub-0000000000000000/1111111111", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError e) {
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The ad is shown as soon as it loads; load failures are ignored.
                            interstitialAd.show(SettingActivity.this);
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }
}
