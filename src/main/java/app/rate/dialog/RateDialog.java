package app.rate.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jaldaren.R;

/**
 * Asks the user to rate the app in the store. showIfNeeded counts its calls and asks on every
 * fifth one, until the user has either rated or said never.
 */
public class RateDialog {

    private static final int ASK_EVERY = 5;
    private final Activity activity;
    private int mode;

    public RateDialog(Activity activity) {
        this.activity = activity;
    }

    /** Mode 0 never asks; any other mode asks as described above. */
    public RateDialog setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public void showIfNeeded() {
        final SharedPreferences prefs = activity.getSharedPreferences("rate_dialog", Activity.MODE_PRIVATE);
        int count = prefs.getInt("count", 0) + 1;
        prefs.edit().putInt("count", count).apply();
        if (mode == 0 || prefs.getBoolean("done", false) || count % ASK_EVERY != 0)
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (d, w) -> {
                    prefs.edit().putBoolean("done", true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No store app is installed to open the link.
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, (d, w) -> prefs.edit().putBoolean("done", true).apply())
                .show();
    }
}
