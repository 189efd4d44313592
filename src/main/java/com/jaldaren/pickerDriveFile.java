/*
 * Lets the user import a plain-text dictionary from one of three sources: the system document
 * picker (behind the Google Drive logo), a OneDrive picker or a Dropbox chooser. onCreate builds
 * the logo row, a charset button whose choice is kept in preferences, and a banner ad. A logo tap
 * launches its picker with request code 1328, 721 or 722. onActivityResult opens a picked document
 * directly, or has UrlDownloader fetch a cloud link into the cache directory and hands the file
 * on. Results end in importStream or in a cancel, and both finish the activity.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.wordbook.WordBook;
import lib.dropbox.chooser.client.DropboxChooser;
import lib.onedrive.picker.client.DrivePicker;
import lib.onedrive.picker.client.DrivePickerFactory;
import lib.onedrive.picker.client.DrivePickerResult;
import lib.onedrive.picker.client.LinkType;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.valrivel.UrlDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class pickerDriveFile extends Activity {
    /**
     * Kept so onActivityResult can ask the same picker to decode its result.
     */
    private DrivePicker driveClient;
    private AdView adView = null;
    private ProgressBar progressBar;
    /**
     * Name of the picked cloud file, passed to importDictionary; only the OneDrive and Dropbox
     * branches assign it.
     */
    private String  fileName;
    /**
     * Charset used to decode the imported text; loaded in onCreate with UTF-8 as default, and
     * changed through the charset dialog.
     */
    private String  selectedCharset = null;
    private Button charsetButton = null;

    /**
     * Returns whether the chooser launched. On failure the exception message is shown, and
     * returning false keeps the logo row on screen so another source can be tried.
     */
    private boolean launchDropboxChooser() {
        try {
            DropboxChooser mDropboxChooser = new  DropboxChooser("YOUR_DROPBOX_APP_KEY");
            mDropboxChooser.setResultType(DropboxChooser.ResultType.FILE_CONTENT).launch(this, 722);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Success needs importDictionary to return true and WordBook's id counter to be above 0.
     * Anything else, an exception included, shows not_text_data and sets RESULT_CANCELED. Every
     * call finishes the activity.
     */
    private void importStream(InputStream stream) {
        try {
            if (WordBook.getInstance().importDictionary(stream, selectedCharset, fileName) && WordBook.getInstance().getIdCounter() > 0) {
                setResult(RESULT_OK, null);
                finish();
                return;
            }
        } catch (Exception e) {
        }
        Toast toast = Toast.makeText(getApplicationContext(), R.string.not_text_data, Toast.LENGTH_LONG); toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); toast.show();
        setResult(RESULT_CANCELED, null);
        finish(); return;
    }

    /**
     * Request code 721 is matched in onActivityResult, where the returned link is downloaded.
     */
    private void launchOneDriveLink() {
        driveClient = DrivePickerFactory.createPicker("YOUR_ONEDRIVE_CLIENT_ID");
        driveClient.setRequestCode(721);
        driveClient.startPicking(this, LinkType.DownloadLink);
    }

    private void launchFilePicker() {
        SharedPreferences prefs = AppUtils.getPrefs(this);
        // Hint counter with default 3: the toast shows on the first three picks (3 → 2 → 1 → 0)
        // and not once the counter reaches 0.
        int showMessage = prefs.getInt("show_connect_message", 3);
        if (showMessage > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("show_connect_message", showMessage-1);
            editor.apply();
            Toast toast = Toast.makeText(getApplicationContext(), R.string.alert_newword_item, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        // Asks for openable text/plain documents; the answer arrives under 1328.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        startActivityForResult(intent, 1328);
    }

    /**
     * Used for the OneDrive download. It imports the downloaded file and then deletes it; a failed
     * download or a file that can't be opened cancels.
     */
    private void onLocalFileReady(boolean success, File file) {
        // Progress jumps straight to 100; nothing here sets values in between.
        if (progressBar != null) progressBar.setProgress(100);
        if (success) {
            try {
                importStream(new FileInputStream(file));
                // Runs after importStream has called finish(), which doesn't stop this method, so
                // the cached copy is still removed.
                file.delete();
                return;
            } catch (Exception e) {
            }
        }
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Same handling, used for the Dropbox download.
     */
    private void onRemoteFileReady(boolean success, File file) {
        if (progressBar != null) progressBar.setProgress(100);
        if (success) {
            try {
                importStream(new FileInputStream(file));
                file.delete();
                return;
            } catch (Exception e) {
            }
        }
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * The logo row is removed before the picker launches, so it can't be tapped again;
     * onOneDriveClicked does the same.
     */
    private void onLocalPickClicked(RelativeLayout layout, LinearLayout llDriveLogos, View widget) {
        layout.removeView(llDriveLogos);
        launchFilePicker();
    }

    private void onOneDriveClicked(RelativeLayout layout, LinearLayout llDriveLogos, View widget) {
        layout.removeView(llDriveLogos);
        launchOneDriveLink();
    }

    /**
     * Unlike the other two, this removes the row only if the chooser launched.
     */
    private void onDropboxClicked(RelativeLayout layout, LinearLayout llDriveLogos, View widget) {
        if (launchDropboxChooser()) {
            layout.removeView(llDriveLogos);
        }
    }

    private void onCharsetSelected(DialogInterface dialog, int which) {
        // which indexes the same array the dialog lists, so the index matches the name shown.
        String fileCharsets[] = getResources().getStringArray(R.array.file_charset_array);
        selectedCharset = fileCharsets[which];
        charsetButton.setText(selectedCharset);
        // Saved under connect_pre_charset, so the next visit starts with this charset.
        SharedPreferences.Editor editor = AppUtils.getPrefsEditor(pickerDriveFile.this);
        editor.putString("connect_pre_charset", selectedCharset);
        editor.apply();
    }

    private void showCharsetDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.file_charset_select);
        builder.setItems(R.array.file_charset_array, (DialogInterface dialog, int which) -> {
            onCharsetSelected(dialog, which); });
        builder.show();
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The requestCode you originally supplied when starting
     *                    the child activity.
     * @param resultCode  The resultCode returned by the child.
     * @param data        Any additional data returned by the child.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 721 OneDrive, 722 Dropbox, 1328 system document picker.
        switch (requestCode) {
            case 721:
                if (resultCode == Activity.RESULT_OK) {
                    // A null result shows a toast and falls through to the cancel below.
                    DrivePickerResult mItem = driveClient.getPickerResult(requestCode, resultCode, data);
                    if (mItem != null) {
                        showProgressBar();
                        fileName = mItem.getName();
                        Uri uri = mItem.getLink();
                        // Downloads into the app's cache directory; the callback passes the
                        // success flag and file to onLocalFileReady, which sets the progress bar
                        // shown above to 100.
                        UrlDownloader downloader = new UrlDownloader(uri.toString(), AppUtils.getCacheDirectory(this), null, ((successful, file) -> {
                            onLocalFileReady(successful, file);
                        }));
                        // The break skips the cancel, so the activity stays open until the
                        // download callback.
                        break;
                    } else Toast.makeText(this, "Did not get a file from the picker!", Toast.LENGTH_LONG).show();
                }
                setResult(RESULT_CANCELED, null);
                finish();
                break;
            case 722:
                if (resultCode == Activity.RESULT_OK) {
                    // The Dropbox result is read straight from the returned intent; its name and
                    // link are used the same way as OneDrive's.
                    DropboxChooser.Result llResult = new DropboxChooser.Result(data);
                    showProgressBar();
                    fileName = llResult.getName();
                    Uri uri = llResult.getLink();
                    UrlDownloader downloader = new UrlDownloader(uri.toString(), AppUtils.getCacheDirectory(this), null, ((successful, file) -> {
                        onRemoteFileReady(successful, file);
                    }));
                } else {
                    // A non-OK result, such as the user backing out, cancels.
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
                break;
            case 1328:
                // A cancelled or empty result, or a document that cannot be opened, cancels and
                // finishes the activity.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            try {
                                InputStream is = getContentResolver().openInputStream(uri);
                                // importStream finishes the activity itself, so the break skips
                                // the cancel; a failure to open shows the exception message and
                                // falls through to it.
                                importStream(is);
                                break;
                            } catch (Exception e) {
                                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                setResult(RESULT_CANCELED, null);
                finish();
                break;
            default:
                // Other request codes go to the framework.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the locale is reapplied; the logo row keeps the orientation chosen in onCreate.
        AppUtils.applyLocale(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtils.initLocale(this);
        setContentView(R.layout.hdltest_letter);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((ProgressBar) findViewById(R.id.marker_progress)).setVisibility(View.GONE);

        // The logo row is centered in this layout with 20-pixel margins on every side.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.user_group_id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        final int margin = 20;
        params.setMargins(margin, margin, margin, margin); // left, top, right, bottom

        LinearLayout llDriveLogos = new LinearLayout(layout.getContext());
        // Logos sit side by side in landscape and are stacked in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llDriveLogos.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            llDriveLogos.setOrientation(LinearLayout.VERTICAL);
        }
        llDriveLogos.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams reducedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        reducedParams.setMargins(margin, margin, margin, margin);

        // This logo opens the system document picker through launchFilePicker, not a
        // Drive-specific client.
        ImageView google = new ImageView(layout.getContext());
        google.setImageResource(R.drawable.com_google_drive_logo);
        google.setOnClickListener((View widget) -> {
            onLocalPickClicked(layout, llDriveLogos, widget);});
        llDriveLogos.addView(google, reducedParams);

        ImageView oneDrive = new ImageView(layout.getContext());
        oneDrive.setImageResource(R.drawable.com_onedrivelogo);
        oneDrive.setOnClickListener((View widget) -> {
            onOneDriveClicked(layout, llDriveLogos, widget);});
        llDriveLogos.addView(oneDrive, reducedParams);

        ImageView dropbox = new ImageView(layout.getContext());
        dropbox.setImageResource(R.drawable.com_drop_box);
        dropbox.setOnClickListener((View widget) -> {
            onDropboxClicked(layout, llDriveLogos, widget);});
        llDriveLogos.addView(dropbox, reducedParams);
        layout.addView(llDriveLogos, params);

        SharedPreferences shareSettings = AppUtils.getPrefs(pickerDriveFile.this);
        // Last chosen charset, or UTF-8 on first use.
        selectedCharset = shareSettings.getString("connect_pre_charset", "UTF-8");
        charsetButton = new Button(layout.getContext());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the charset button in the bottom-right corner.
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        buttonParams.setMargins(10, 10, 10, 10);
        charsetButton.setBackgroundResource(R.drawable.bar_envy_c);
        if (selectedCharset != null) charsetButton.setText(selectedCharset);
        charsetButton.setOnClickListener((View widget) -> {
            showCharsetDialog(widget);
            });
        AppUtils.applyTypeface(this, false, charsetButton);
        layout.addView(charsetButton, buttonParams);
        try {
            // Unlike mission_activity, the ad is created here without a network check; failures
            // are only printed.
            adView = new AdView(this);
            LinearLayout lv = (LinearLayout) findViewById(R.id.linearLayoutAdmob);

            if (adView != null && lv != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                lv.addView(adView);

                AdRequest ar = new AdRequest.Builder().build();
                adView.loadAd(ar);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The ad is detached from its layout before it is destroyed, and the field is cleared.
        if (adView != null) {
            LinearLayout lv = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (lv != null) {
                lv.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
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
     * Each call adds a new determinate bar from 0 to 100, centered in the layout, and keeps it in
     * progressBar for the ready callbacks.
     */
    public void showProgressBar() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.user_group_id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        final int margin = 20;
        params.setMargins(margin, margin, margin, margin); // left, top, right, bottom
        progressBar = new ProgressBar(layout.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(progressBar, params);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setMax(100);
    }
}
