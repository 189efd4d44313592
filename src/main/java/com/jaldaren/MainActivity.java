/*
 * Runs the home screen of a word-study app that speaks Korean through text-to-speech. onCreate
 * wires each layout button to a handler that either opens another activity or shows a chooser
 * dialog, starts word-book loading with a score callback, schedules billing setup and asks for
 * storage permissions. Dialog choices arrive as list positions, which the handlers map to modes,
 * resource entries or Intent extras. Request codes tie the screens started here to
 * onActivityResult (4333 drive picker, 4410 backup file, 4411 restore file, 4335 overlay
 * settings), and 4334 ties permission requests to onRequestPermissionsResult. Many handlers
 * disable their button before launching, and onResume enables them all again.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import app.picker.TestPickerPopup;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.welraNix.DrawSvgMainActivity;
import com.my_folder.ItemStore;
import com.my_folder.myfolder_activity;
import com.my_folder.SyncHelper;
import com.valrivel.AppUtils;
import com.valrivel.BackupRestore;
import com.valrivel.DriveDownloader;
import com.valrivel.SpeakTask;
import com.valrivel.ZipHelper;
import com.service.ClipboardService;
import com.dorrorio.to_web_activity;

import jp.co.recruit_mp.android.floatingview.FloatingViewManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener
{
	/**
	 * Stays null until initBilling runs from the delayed post in onCreate, so onActivityResult,
	 * onDestroy and the purchase menu item each check it before use.
	 */
	private BillingProcessor billingProcessor = null;

	/**
	 * Start as the hidden layout views; onCreateOptionsMenu replaces both with new action-bar
	 * TextViews, so later score updates go to whichever pair is current.
	 */
	private TextView levelView = null, scoreView = null;
	/**
	 * Pixel size derived from the action bar height in onCreateOptionsMenu; -1 means not yet
	 * known, and refreshScoreViews and onResume skip loading the level icon until it is set.
	 */
	private int actionBarTextSize = -1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// systemLocale is an instance field, so a recreated activity starts with null here;
		// onLanguageSelected calls Locale.setDefault with the system locale before recreate, so
		// the new instance captures that restored default.
		if (systemLocale == null) systemLocale = Locale.getDefault();
		AppUtils.initLocale(this);
		setContentView(R.layout.activity_main);

		levelView = (TextView) findViewById(R.id.tvLevel);
		scoreView = (TextView) findViewById(R.id.tvScore);
		// The layout copies of the level and score views stay hidden because the action bar shows
		// its own copies built in onCreateOptionsMenu.
		levelView.setVisibility(View.GONE);
		scoreView.setVisibility(View.GONE);


		// 주요 페이지 열기

		((Button) findViewById(R.id.btnMainPage)).setOnClickListener(v -> openMainPage(v));
		((Button) findViewById(R.id.btnMyDrive)).setOnClickListener(v -> openMyDrive(v));
		((Button) findViewById(R.id.btnTranslate)).setOnClickListener(v -> openTranslate(v));
		((Button) findViewById(R.id.btnSysClassify)).setOnClickListener(v -> showKoreanClassifyDialog(v));
		((Button) findViewById(R.id.btnAlphabet)).setOnClickListener(v -> showAlphabetDialog(v));
		((Button) findViewById(R.id.btnOneThreeChar)).setOnClickListener(v -> showOneThreeDialog(v));
		// The three buttons fetched into locals are null-checked because the layout may not
		// contain them; the others are cast and used directly and would throw if absent.
		Button myClassifyButton = (Button) findViewById(R.id.btnMyClassify);
		if (myClassifyButton != null)
			myClassifyButton.setOnClickListener(v -> openMyClassify(v));
		((Button) findViewById(R.id.btnCollectPage)).setOnClickListener(v -> openCollectPage(v));
		((Button) findViewById(R.id.btnTesting)).setOnClickListener(v -> showTestingDialog(v));
		Button learningRecordButton = (Button) findViewById(R.id.btnLearningRecord);
		if (learningRecordButton != null)
			learningRecordButton.setOnClickListener(v -> openLearningRecord(v));
		Button wrongRecButton = (Button) findViewById(R.id.btnWrongRec);
		if (wrongRecButton != null)
			wrongRecButton.setOnClickListener(v -> openWrongRecord(v));
		((Button) this.findViewById(R.id.btnLearningPlan)).setOnClickListener(v -> openStudyPlan(v));
		((Button) this.findViewById(R.id.btnMyFolder)).setOnClickListener(v -> openMyFolder(v));

		// 注册积分更新回调
		this.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		// The progress bar shown just above stays visible until WordBook calls refreshScoreViews
		// back, which hides it and shows the loaded score.
		WordBook.getInstance().init(this, () -> refreshScoreViews());

		// 延迟初始化应用内购
		new Handler().postDelayed(() -> initBilling(), 300);

		// TextToSpeech

		tts = new TextToSpeech(MainActivity.this, this);
		new SpeakTask();

		// 抓取权限

		try
		{
			// From API 29 only read access is requested; API 23 to 28 asks for write and read
			// together, optionally after a rationale dialog; older versions grant at install time
			// and skip this block.
			if (Build.VERSION.SDK_INT >= 29)
			{
				boolean canRead = this.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				if (!canRead)
					this.requestPermissionsCompat(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
			}
			else if (Build.VERSION.SDK_INT >= 23)
			{
				boolean canWrite = this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				if (!canWrite)
				{
					// Request user to grant write permission
					if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						// The rationale dialog's OK button goes to requestStoragePermissions,
						// which dismisses it and issues the same two-permission request as the
						// else branch.
						new AlertDialog.Builder(MainActivity.this).setMessage(R.string.request_write_permission).setPositiveButton(R.string.ok, (d, w) -> requestStoragePermissions(d, w)).show();
					}
					else
					{
						this.requestPermissionsCompat(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE});
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Ignore runtime permission error
		}
	}

	private void requestStoragePermissions(DialogInterface d, int w)
	{
		d.dismiss();
		requestPermissionsCompat(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE});
	}

	/**
	 * All runtime permission requests share request code 4334, which onRequestPermissionsResult
	 * matches to decide between recreating the activity and offering a retry.
	 */
	protected void requestPermissionsCompat(final String[] permissions)
	{
		// Android 6.0（API 23）以上才有运行时权限，低版本直接返回
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		ActivityCompat.requestPermissions(this, permissions, 4334);
	}

	/**
	 * Negative button of the permission retry dialog: refusing storage access closes the home
	 * screen.
	 */
	private void exitApp(DialogInterface d, int w)
	{
		d.cancel();
		this.finish();
	}

	// 初始化应用内购

	private void initBilling()
	{
		// The handler below reacts to billing errors with a toast, and to a purchase or restored
		// history by storing purchase flags through AppUtils.setOptionOne and setOptionTwo.
		billingProcessor = new BillingProcessor(this, "YOUR_LICENSE_KEY",
				new BillingProcessor.IBillingHandler()
				{
					@Override
					public void onBillingInitialized()
					{

					}

					@Override
					public void onBillingError(int p1, Throwable p2)
					{
						try
						{
							// Codes 1, 3, 4 and 102 each get their own message; any other code is
							// shown as a number in a generic toast.
							switch (p1)
							{
								case 1:
									AppUtils.showCustomToast(MainActivity.this,
											"Billing is canceled!");
									break;
								case 4:
									AppUtils.showCustomToast(MainActivity.this,
											"The item is not available.");
									break;
								case 3:
									AppUtils.showCustomToast(MainActivity.this,
											"Billing is not supported.");
									break;
								case 102:
									AppUtils.showCustomToast(MainActivity.this,
											"Public key signature doesn't match!");
									break;
								default:
									AppUtils.showCustomToast(MainActivity.this,
											"Billing Error, Code:" + p1);
									break;
							}
						}
						catch (Exception ex)
						{

						}
					}

					@Override
					public void onProductPurchased(String p1, TransactionDetails p2)
					{
						try
						{
							// Only the ad-hiding product is handled; its flag is re-read from
							// billingProcessor rather than assumed true, and the toast asks for a
							// restart for it to take effect.
							if ("com.jaldaren.hide_advertis".equals(p1))
							{
								AppUtils.setOptionOne(getApplicationContext(),
										billingProcessor.isPurchased(
												"com.jaldaren.hide_advertis"));
								AppUtils.showToastRes(MainActivity.this, R.string.restartapp);
							}
						}
						catch (Exception ex)
						{

						}
					}

					@Override
					public void onPurchaseHistoryRestored()
					{
						try
						{
							// Restoring history refreshes both stored flags, so a reinstall picks
							// up earlier purchases of either product.
							AppUtils.setOptionOne(MainActivity.this,
									billingProcessor.isPurchased("com.jaldaren.hide_advertis"));
							AppUtils.setOptionTwo(MainActivity.this,
									billingProcessor.isPurchased("com.jaldaren.free_download"));
						}
						catch (Exception ex)
						{

						}
					}
				}
		);
	}

	/**
	 * Loads the chosen level on a worker thread behind the shared progressDialog, then opens
	 * explain_activity; the finally block means the page opens even if loading throws. For w = 0
	 * it loads level 4 and passes ItemInfo "1" with the first korean_array title.
	 */
	private void openKoreanLevel(DialogInterface d, final int w)
	{
		progressDialog = ProgressDialog.show(this, null, this.getString(R.string.load_data));
		new Thread()
		{
			public void run()
			{
				try
				{
					AppState.getInstance().loadLevel(w + 4);
				}
				catch (Exception ex)
				{

				}
				finally
				{
					progressDialog.dismiss();
					Intent intent = new Intent(MainActivity.this, explain_activity.class);
					HashMap<String, String> hashMap = new HashMap<>();
					hashMap.put("ItemName", "levelChar");
					hashMap.put("ItemInfo", String.valueOf(w + 1));
					String showTitle = getResources().getStringArray(R.array.korean_array)[w];
					hashMap.put("ShowTitle", showTitle);
					intent.putExtra("HashObject", hashMap);
					startActivity(intent);
				}

			}
		}.start();

	}

	/**
	 * Passes the chosen row as a 1-based ItemInfo under the "numChar" item name, so row 0 sends
	 * "1".
	 */
	private void onNumCharSelected(DialogInterface d, int w)
	{
		d.dismiss();
		Intent intent = new Intent(MainActivity.this, explain_activity.class);
		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("ItemName", "numChar");
		hashMap.put("ItemInfo", String.valueOf(w + 1));
		intent.putExtra("HashObject", hashMap);
		startActivity(intent);
	}

	/**
	 * Row 2 needs the voice directory; if it is missing, the voice data is downloaded instead of
	 * opening the page, and the user picks the row again afterwards.
	 */
	private void onAlphabetSelected(DialogInterface d, int w)
	{
		d.dismiss();
		if (w == 2 && AppUtils.getVoiceDir(this, false) == null)
		{
			if (!AppUtils.isNetworkAvailable(this))
			{
				Toast toast = Toast.makeText(this.getApplicationContext(), this.getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			else
			{
				Toast.makeText(this, R.string.download_data, Toast.LENGTH_LONG).show();

				MainActivity.this.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				// The callback reports success and the downloaded zip file; the progress bar shown
				// above is hidden again by onVoiceDataDownloaded.
				new DriveDownloader("0B2IVF8Wfy4JbREZwTk1vUi10RFE", 0, "temp_voice.zip", (p1, p2) -> onVoiceDataDownloaded(p1, p2));
			}

			return;
		}
		Intent intent;
		// Row 3 opens the drawing screen; every other row opens html_activity with its title from
		// alphabet_array and the row index as HtmlInfo.
		if (w == 3)
			intent = new Intent(MainActivity.this, DrawSvgMainActivity.class);
		else
		{
			// 打开网页文件
			intent = new Intent(MainActivity.this, html_activity.class);
			intent.putExtra("ShowTitle", getResources().getStringArray(R.array.alphabet_array)[w]);
			intent.putExtra("HtmlInfo", w);
		}
		startActivity(intent);
	}

	// 语音数据下载完成后解压

	private void onVoiceDataDownloaded(boolean p1, File tempZip)
	{
		if (p1)
		{
			new ZipHelper().unzipQuietly(tempZip.getAbsolutePath(), tempZip.getParent(), unzipped -> {
				this.hideProgress();
			});

			// Queues the same long toast twice, so the message stays on screen for two long toast
			// durations while unzipping runs.
			for (int i = 0; i < 2; i++)
				Toast.makeText(this, R.string.build_data, Toast.LENGTH_LONG).show();
		}
		else
			hideProgress();
	}

	/**
	 * Swallows any exception so a late callback after the view tree is gone does not crash.
	 */
	private void hideProgress()
	{
		try
		{
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
		}
		catch (Exception ex) {}
	}

	/**
	 * Callback passed to WordBook.init: hides the startup progress bar and writes the total score
	 * and its level name into whichever level and score views are current.
	 */
	private void refreshScoreViews()
	{
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
		if (scoreView != null)
			scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
		if (levelView != null)
		{
			levelView.setText(AppUtils.getLevelName(this, WordBook.getInstance().getTotalScore()));
			if (actionBarTextSize != -1)
				AppUtils.loadLevelIcon(this.getApplicationContext(),
						WordBook.getInstance().getTotalScore(), actionBarTextSize, levelView);
		}
	}

	/**
	 * Only when WordBook restores the backup successfully are the views rewritten; on failure the
	 * displayed score stays as it was.
	 */
	private void onRecoverConfirmed(DialogInterface d, int w)
	{
		d.dismiss();
		if (WordBook.getInstance().restoreScoreBackup())
		{
			if (scoreView != null)
				scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
			if (levelView != null)
				levelView.setText(AppUtils.getLevelName(this, WordBook.getInstance().getTotalScore()));
		}
	}

	/**
	 * Positions follow the order built in showMissionDialog: row 0 is the daily item, row 1 is the
	 * festival item only when hasChina is set, and later rows are matched by their text. The
	 * claimable entries open mission_activity with starting value, step and two special values
	 * that grow with the entry: 8/1/100/300, 16/2/200/400, or 40/5/500/1000.
	 */
	private void onMissionSelected(
			String[] missionArray, long elapsed, boolean hasChina, DialogInterface dialog, int w)
	{
		Intent intent;
		if (w == 0)
		{
			// Row 0 shows "get" text once a full day has passed since the stored claim time;
			// otherwise it shows the wait text and this branch reports the remaining time instead
			// of opening a mission.
			if (missionArray[w].equals(getString(R.string.mission_geteveryday)))
			{
				intent = new Intent(MainActivity.this, mission_activity.class);
				intent.putExtra("title", missionArray[w]);
				intent.putExtra("startval", 8);
				intent.putExtra("step", 1);
				intent.putExtra("special1", 100);
				intent.putExtra("special2", 300);
			}
			else
			{
				dialog.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.mission_expeveryday);
				builder.setIcon(R.drawable.cash);
				// elapsed holds milliseconds until the next claim; for 3,723,500 ms this gives sec
				// 3723, then min 62 and sec 3, then ho 1 and min 2, formatted as "01 hour, 02 min,
				// 03 sec".
				int sec = (int) (elapsed / 1000);
				int min = sec / 60;
				sec = sec % 60;
				int ho = min / 60;
				min = min % 60;
				String time;
				if (ho > 0)
					time = String.format(Locale.US, "%02d hour, %02d min, %02d sec", ho, min, sec);
				else if (min > 0)
					time = String.format(Locale.US, "%02d min, %02d sec", min, sec);
				else
					time = String.format(Locale.US, "%02d sec", sec);
				builder.setMessage(getString(R.string.mission_expeveryday_describe) + time +
						getString(R.string.mission_webscore_describe1) + WordBook.getInstance().mHighScore +
						getString(R.string.mission_webscore_describe2));
				builder.setNeutralButton(R.string.ok, (d, which) -> d.cancel());
				builder.show();
				return;
			}
		}
		else
		{
			if (hasChina && w == 1)
			{
				// When the festival row carries the plain festival title, an info dialog lists the
				// festivals instead of opening a mission.
				if (missionArray[w].equals(getString(R.string.mission_festivalday)))
				{
					dialog.cancel();
					String[] s = getResources().getStringArray(R.array.mission_festival_array);
					String s1 = null;
					// Keeps the text after the first '=' of each festival entry and joins those
					// pieces with commas; entries without '=' are skipped, so "a=X" and "b=Y" give
					// "X,Y".
					for (String l : s)
					{
						int i = l.indexOf('=');
						if (i != -1)
						{
							if (s1 == null)
								s1 = l.substring(i + 1);
							else
								s1 += ("," + l.substring(i + 1));
						}
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.mission_festivalday);
					builder.setIcon(R.drawable.cash);
					builder.setMessage(getString(R.string.mission_festivalday_describe) + "{" + s1 +
							"}" + getString(R.string.mission_webscore_describe1) + WordBook.getInstance().mHighScore +
							getString(R.string.mission_webscore_describe2));
					builder.setNeutralButton(R.string.ok, (d, which) -> d.cancel());
					builder.show();
					return;
				}
				else
				{
					intent = new Intent(MainActivity.this, mission_activity.class);
					intent.putExtra("title", missionArray[w]);
					intent.putExtra("startval", 16);
					intent.putExtra("step", 2);
					intent.putExtra("special1", 200);
					intent.putExtra("special2", 400);
				}
			}
			else if (missionArray[w].equals(getString(R.string.recoverscore)))
			{
				dialog.dismiss();
				// readScoreBackup fills this array; entries 1 to 3 go into the message and entry 4
				// holds a packed number.
				int[] param = new int[]{0, 0, 0, 0, 0};
				if (WordBook.getInstance().readScoreBackup(true, true, param))
				{
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					builder1.setTitle(R.string.recoverscore);
					// Splits the packed number into three fields by decimal digits: for 7654321 it
					// gives 765 (digits above the last four), 43 (the middle two) and 21 (the last
					// two), shown as "765/43/21".
					String date = String.format(Locale.getDefault(), "%d/%d/%d", param[4] / 10000 % 10000,
							param[4] / 100 % 100, param[4] % 100);
					builder1.setMessage(String.format(getString(R.string.recovermessage), date,
							param[1], param[2], param[3]));
					builder1.setPositiveButton(R.string.ok, (d, which) -> onRecoverConfirmed(d,
							which));
					builder1.setNegativeButton(R.string.cancel, (d, which) -> d.cancel());
					builder1.show();
				}
				return;
			}
			else if (missionArray[w].equals(getString(R.string.mission_finish_learn)))
			{
				dialog.cancel();
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.mission_finish_learn);
				builder.setIcon(R.drawable.cash);
				builder.setMessage(R.string.mission_finishlearn_describe);
				builder.setNeutralButton(R.string.ok, (d, which) -> d.cancel());
				builder.show();
				return;
			}
			else
			{
				intent = new Intent(MainActivity.this, mission_activity.class);
				intent.putExtra("title", missionArray[w]);
				intent.putExtra("startval", 40);
				intent.putExtra("step", 5);
				intent.putExtra("special1", 500);
				intent.putExtra("special2", 1000);
			}
		}
		startActivity(intent);
	}

	/**
	 * Saves the chosen index under "UseLanguage", resets the resources and the default locale to
	 * the locale captured at startup, clears AppUtils.appLocale and reloads the word list. The
	 * recreate then runs onCreate again, where AppUtils.initLocale is called with the new
	 * preference in place.
	 */
	private void onLanguageSelected(DialogInterface d, int w)
	{
		d.dismiss();
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
		editor.putInt("UseLanguage", w);
		editor.apply();
		Resources res = this.getResources();
		Configuration configuration = res.getConfiguration();
		configuration.locale = systemLocale; // 恢复为系统语言
		DisplayMetrics dm = res.getDisplayMetrics();
		Locale.setDefault(configuration.locale);
		res.updateConfiguration(configuration, dm);
		// 清除语言缓存
		AppUtils.appLocale = null;
		// 重新加载单词列表
		WordBook.getInstance().reset(this, true);
		// 重新创建当前页
		MainActivity.this.recreate();
	}

	/**
	 * On API 26 and up a minimum-importance notification channel is created first, as a foreground
	 * service must post a notification on one.
	 */
	private void startClipboardService(DialogInterface d, int which)
	{
		d.dismiss();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final String CHANNEL_ID = getString(R.string.default_floatingview_channel_id);
			final String CHANNEL_NAME = getString(R.string.copy_dict_service);

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
					NotificationManager.IMPORTANCE_MIN);

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.createNotificationChannel(channel);
			}
		}

		// 悬浮窗权限

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			// Without overlay permission the settings page is opened and the method returns, so
			// the service is not started and the user has to confirm again after granting.
			if (!Settings.canDrawOverlays(this))
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivity(intent);
				return;
			}
		}

		// From API 28 the service start refuses to continue if the window cutout mode is "never"
		// or the screen is landscape; both throw instead of starting the floating view.
		if (Build.VERSION.SDK_INT >= 28)
		{
			Window window = getWindow();
			if (window.getAttributes().layoutInDisplayCutoutMode ==
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER)
			{
				throw new RuntimeException("'windowLayoutInDisplayCutoutMode' do not be set to " + "'never'");
			}

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				throw new RuntimeException("Do not set Activity to landscape");
			}
		}

		// The cutout safe area is measured from this activity before it finishes and handed to
		// ClipboardService as an extra; the home screen closes once the service is started.
		Intent intent = new Intent(MainActivity.this, ClipboardService.class);
		intent.putExtra("cutout_safe_area", FloatingViewManager.findCutoutSafeArea(MainActivity.this));
		ContextCompat.startForegroundService(MainActivity.this, intent);
		MainActivity.this.finish();
	}

	/**
	 * Runs after the restore confirmation: a non-cancelable horizontal progress dialog (0 to 100)
	 * is driven by BackupRestore, and the dictionary is reset only when the restore reports
	 * success.
	 */
	private void restoreBackup(Intent data, DialogInterface dialog, int which)
	{
		dialog.dismiss();
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.restore_name);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
		new BackupRestore(this).restore(data.getData(), progressDialog,
				(b) -> {
					// The progress dialog is closed whether the restore succeeds or fails.
					if (b) WordBook.getInstance().resetDictionary();
					progressDialog.cancel();
				});

	}

	// 在系统中创建备份，或从备份恢复

	private void startBackupCreate(DialogInterface dialog, int which)
	{
		// The suggested name is the app name plus "-backup-" plus the formatted current date plus
		// ".zip"; onActivityResult for 4411 later offers restore only for names containing
		// "-backup-" and ending in ".zip".
		dialog.dismiss();
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
		SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String date = localDateFormat.format(new Date());
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + "-backup-" + date + ".zip");
		// Result arrives in onActivityResult as 4410, which writes the backup to the document the
		// user created.
		startActivityForResult(intent, 4410);
	}

	private void startRestorePicker(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
		// Result arrives in onActivityResult as 4411, which checks the picked file's display name
		// before asking to restore.
		startActivityForResult(intent, 4411);
	}

	// 系统词典页

	private void openMainPage(View v)
	{
		// Disabled so a second tap cannot start another copy of the page; onResume enables it
		// again.
		v.setEnabled(false);
		Intent intent = new Intent(MainActivity.this, dictionary_activity.class);
		startActivity(intent);
	}

	private void openMyDrive(View v)
	{
		// Opens the drive picker only with a network connection; the button stays enabled when
		// offline so the user can retry, and the picker result returns as 4333.
		if (AppUtils.isNetworkAvailable(this))
		{
			v.setEnabled(false);
			Intent intent = new Intent(MainActivity.this, pickerDriveFile.class);
			startActivityForResult(intent, 4333);
		}
		else
		{
			Toast toast = Toast.makeText(this.getApplicationContext(), this.getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	private void openTranslate(View v)
	{
		if (AppUtils.isNetworkAvailable(this))
		{
			v.setEnabled(false);
			Intent intent = new Intent(MainActivity.this, translate_activity.class);
			startActivity(intent);
		}
		else
		{
			Toast toast = Toast.makeText(this.getApplicationContext(), this.getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Needs mounted external storage; if SyncHelper is not ready and the base directory already
	 * holds user_classify.rc, its files are prepared before the folder screen opens on the
	 * "user_classify" folder.
	 */
	private void openMyClassify(View v)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			v.setEnabled(false);
			SyncHelper helper = new SyncHelper();

			if (!helper.isReady())
			{
				// A null path means no base directory is available, and the folder screen opens
				// without preparing files.
				String path = AppUtils.initBaseDir(this, true);
				if (path != null)
				{
					File file = new File(new File(path), "user_classify.rc");
					if (file.exists())
						helper.prepareFiles();
				}
			}
			Intent intent = new Intent(MainActivity.this, myfolder_activity.class);
			intent.putExtra("folder", "user_classify");
			intent.putExtra("wordfolder", true);
			intent.putExtra("title", getString(R.string.myclassify));
			startActivity(intent);
		}
		else
			Toast.makeText(getApplicationContext(), R.string.no_sd_card,
					Toast.LENGTH_SHORT).show();
	}

	private void openCollectPage(View v)
	{
		v.setEnabled(false);
		Intent intent = new Intent(MainActivity.this, explain_activity.class);
		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("ItemName", "Mark_Only");
		intent.putExtra("HashObject", hashMap);
		startActivity(intent);
	}

	private void openLearningRecord(View v)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			v.setEnabled(false);
			Intent intent = new Intent(MainActivity.this, learningRecord.class);
			startActivity(intent);
		}
		else
			Toast.makeText(getApplicationContext(), R.string.no_sd_card,
					Toast.LENGTH_SHORT).show();
	}

	private void openWrongRecord(View v)
	{
		v.setEnabled(false);
		Intent intent = new Intent(MainActivity.this, explain_activity.class);
		HashMap<String, String> hashMap = new HashMap<>();
		hashMap.put("ItemName", "WrongRecAnswer");
		intent.putExtra("HashObject", hashMap);
		startActivity(intent);
	}

	/**
	 * Dismisses the retry dialog and repeats the request with the same permissions, which returns
	 * to onRequestPermissionsResult under code 4334.
	 */
	private void onPermissionRetry(String[] perms, DialogInterface d, int w)
	{
		d.dismiss();
		if (Build.VERSION.SDK_INT >= 11)
			requestPermissionsCompat(perms);
	}

	private void openStudyPlan(View v)
	{
		v.setEnabled(false);
		Intent intent = new Intent(this, studyplan_activity.class);
		startActivity(intent);
	}

	// My Folder

	private void openMyFolder(View v)
	{
		// ItemStore is initialized only when it reports itself uninitialized, and the folder
		// screen then opens on "myfolder" as a non-word folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			v.setEnabled(false);
			ItemStore itemStore = new ItemStore();
			if (!itemStore.isInitialized())
				itemStore.initialize(this);
			Intent intent = new Intent(MainActivity.this, myfolder_activity.class);
			intent.putExtra("folder", "myfolder");
			intent.putExtra("wordfolder", false);
			intent.putExtra("title", getString(R.string.my_folder));
			startActivity(intent);
		}
		else
			Toast.makeText(getApplicationContext(), R.string.no_sd_card,
					Toast.LENGTH_SHORT).show();
	}

	private void showOneThreeDialog(final View v)
	{
		// Each chooser dialog is kept in a field so a second tap while it is showing returns
		// instead of stacking another dialog.
		if (oneThreeDialog != null && oneThreeDialog.isShowing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.oneThree_page);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setItems(R.array.numchar_array, (d, which) -> onNumCharSelected(d, which));
		oneThreeDialog = builder.create();
		oneThreeDialog.show();
	}

	private void showAlphabetDialog(final View v)
	{
		if (alphabetDialog != null && alphabetDialog.isShowing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alphabet_page);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setItems(R.array.alphabet_array, (d, which) -> onAlphabetSelected(d, which));
		alphabetDialog = builder.create();
		alphabetDialog.show();
	}

	private void showKoreanClassifyDialog(final View v)
	{
		if (classifyDialog != null && classifyDialog.isShowing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.korean_classify);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setItems(R.array.korean_array, (d, which) -> openKoreanLevel(d, which));
		classifyDialog = builder.create();
		classifyDialog.show();
	}

	// 测验项目

	private void startTest(final View v, DialogInterface d, final int w)
	{
		progressDialog = ProgressDialog.show(this, null, this.getString(R.string.load_data));

		new Thread()
		{
			private void showTestOptions(int p1, View v)
			{
				// An empty selection shows a toast instead of the popup: row 0 asks to mark words
				// first, rows 1 and 2 report no incorrect data, and other rows use the generic
				// no-data text.
				if (AppState.getInstance().isEmpty())
				{
					String msg = MainActivity.this.getString(R.string.no_data);
					if (p1 == 0)
					{
						msg = MainActivity.this.getString(R.string.pre_select_mark);
					}
					else if (p1 == 1 || p1 == 2)
					{
						msg = MainActivity.this.getString(R.string.unfound_incorrect_data);
					}
					Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					return;
				}

				TestPickerPopup popup = new TestPickerPopup(MainActivity.this,
						MainActivity.this.getString(R.string.test_method_title));
				// The popup supplies the activity class and test kinds; the session is cleared
				// just before starting it, and the source name comes from testing_array at the
				// same row.
				popup.setListener((cls, testKind, description) -> {
					Intent intent = new Intent(MainActivity.this, cls);
					intent.putExtra("TestMethod", testKind);
					intent.putExtra("TestKind", description);
					intent.putExtra("Book", getResources().getStringArray(R.array.testing_array)[p1]);
					AppState.getInstance().clearSession();
					MainActivity.this.startActivity(intent);
				});
				popup.showAt(v);
			}

			public void run()
			{
				try
				{
					AppState.getInstance().loadWords();
					AppState.getInstance().prepareData();
					AppState.ListMode listMode;
					// Rows 0 to 2 pick marked, wrong-answer or minus-score words; rows 3 to 5 pick
					// number mode with 1, 2 or 3; row 6 picks any word; later rows pick a level
					// whose kind character is '0' plus (w - 6), so row 7 gives '1' and row 8 gives
					// '2'.
					if (w == 0)
						listMode = AppState.ListMode.eMarkOnly;
					else if (w == 1)
						listMode = AppState.ListMode.eWrongRec;
					else if (w == 2)
						listMode = AppState.ListMode.eMinusScoreWord;
					else if (w == 3)
					{
						AppState.getInstance().setNumber(1);
						listMode = AppState.ListMode.eNumber;
					}
					else if (w == 4)
					{
						AppState.getInstance().setNumber(2);
						listMode = AppState.ListMode.eNumber;
					}
					else if (w == 5)
					{
						AppState.getInstance().setNumber(3);
						listMode = AppState.ListMode.eNumber;
					}
					else if (w == 6)
						listMode = AppState.ListMode.eAny;
					else
					{
						listMode = AppState.ListMode.eLevel;
						AppState.getInstance().setKind((char) ('0' + (w - 6)));
					}
					AppState.getInstance().setListMode(listMode);
				}
				catch (Exception ex)
				{

				}
				finally
				{
					progressDialog.dismiss();
					// showTestOptions touches views and toasts, so it is posted to the UI thread
					// rather than run on this worker.
					MainActivity.this.runOnUiThread(() -> showTestOptions(w, v));
				}
			}
		}.start();
	}

	private void showTestingDialog(final View v)
	{
		if (this.testingDialog != null && this.testingDialog.isShowing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.testing);
		builder.setIcon(R.drawable.testing);
		builder.setItems(R.array.testing_array,
				(d, which) -> startTest(v, d, which));
		this.testingDialog = builder.create();
		this.testingDialog.show();
	}

	/**
	 * Builds the mission list in a fixed order: the daily entry, a festival entry when the default
	 * language is Chinese, the stored finished-learning entries, and a score-recovery entry when
	 * WordBook finds a backup.
	 */
	private void showMissionDialog(final View v)
	{
		if (missionDialog != null && missionDialog.isShowing())
			return;

		long elapsed = 0;
		ArrayList<String> arrayList = new ArrayList<>();
		boolean addChina = false;

		SharedPreferences sp = AppUtils.getPrefs(this);
		if (sp != null)
		{
			long t = System.currentTimeMillis();
			// A missing claim time defaults to exactly one day ago, so on first use days equals 1
			// and the daily reward shows as available.
			long t2 = sp.getLong("mission_everyday", t - 86400000L);
			double days = (double) (t - t2) / 86400000L;
			int ref;
			if (days >= 1)
				ref = R.string.mission_geteveryday;
			else
			{
				ref = R.string.mission_expeveryday;
				// Milliseconds left until one day after the last claim; this is what
				// onMissionSelected formats into hours, minutes and seconds.
				elapsed = t2 + 86400000L - t;
			}
			arrayList.add(getString(ref));

			if (Locale.getDefault().getISO3Language().equals(Locale.CHINESE.getISO3Language()))
			{
				addChina = true;
				arrayList.add(AppUtils.getFestivalMessage(this));
			}

			Set<String> sets = new HashSet<String>();
			sets.add(getString(R.string.mission_finish_learn));
			// The stored set falls back to a set holding only the finished-learning title; being a
			// set, its entries come out in no guaranteed order.
			Set<String> missionSet = sp.getStringSet("mission_finish_learn", sets);
			arrayList.addAll(missionSet);
		}

		if (WordBook.getInstance().readScoreBackup(false, false, null))
		{
			arrayList.add(getString(R.string.recoverscore));
		}

		final String[] missionArray = arrayList.toArray(new String[arrayList.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mission_title);
		builder.setIcon(R.drawable.cash);
		// Copied into final locals so the item listener can pass them to onMissionSelected
		// together with the array the positions refer to.
		final long e2 = elapsed;
		final boolean b2 = addChina;
		builder.setItems(missionArray, (d, w) -> onMissionSelected(missionArray, e2, b2, d, w));
		missionDialog = builder.create();
		missionDialog.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing library gets the first look at every result, and a result it handles ends
		// the method before the request codes below are checked.
		if (billingProcessor != null)
		{
			if (billingProcessor.handleActivityResult(requestCode, resultCode, data))
				return;
		}

		// 处理google Drive操作结果
		if (requestCode == 4333)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A successful drive pick opens explain_activity on the "user_classify" item with
				// the drive title, with LoadWord and NoJumpPage both set to "1".
				final String googleFolderName = "user_classify";
				final String showTitle = this.getString(R.string.my_drive);
				Intent intent = new Intent(MainActivity.this, explain_activity.class);
				HashMap<String, String> hashMap = new HashMap<>();
				hashMap.put("ItemName", googleFolderName);
				hashMap.put("ItemInfo", showTitle);
				hashMap.put("LoadWord", "1");
				hashMap.put("NoJumpPage", "1");
				intent.putExtra("HashObject", hashMap);
				startActivity(intent);
				return;
			}
		}
		else if (requestCode == 4410)
		{
			if (resultCode == Activity.RESULT_OK && data != null &&
					data.getData() != null)
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(R.string.backup_name);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.show();
				new BackupRestore(this).backup(data.getData(), progressDialog, (b) -> progressDialog.cancel());
			}
		}
		else if (requestCode == 4411)
		{
			if (resultCode == Activity.RESULT_OK && data != null &&
					data.getData() != null)
			{
				// Reads the picked document's display name so only files named like the backups
				// made by startBackupCreate lead to the restore confirmation; other files are
				// ignored without a message.
				Cursor cursor = this.getContentResolver()
						.query(data.getData(), null, null, null, null, null);
				try
				{
					if (cursor != null && cursor.moveToFirst())
					{
						int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						String displayName = cursor.getString(displayNameIndex);
						// 恢复备份时，先显示确认窗口
						if (displayName.contains("-backup-") &&
								displayName.endsWith(".zip"))
						{
							new AlertDialog.Builder(this).setTitle(R.string.restore_name)
									.setMessage(String.format(
											getString(R.string.restore_info), displayName))
									.setPositiveButton(R.string.ok, (d, w) -> restoreBackup(
											data, d, w))
									.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel()).show();
						}
					}
				}
				finally
				{
					// Closed in finally so the cursor is released even if reading the name throws.
					if (cursor != null) cursor.close();
				}

			}
		}
		else if (requestCode == 4335)
		{
			// Returning from the overlay settings opened by menu item 6 only reports a missing
			// grant; the user must choose the menu item again to continue.
			if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this))
				Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reapplies the app's chosen locale, as a configuration change would otherwise bring back the
	 * system locale's resources.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this, newConfig);
	}

	@Override
	@SuppressLint("InlinedApi")
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		int resourceId;

		// 等级与积分

		levelView = new TextView(this);

		// The theme's action bar height sets the level icon size: a 112 px bar gives (int)(112 ×
		// 0.56) = 62. If the attribute does not resolve, actionBarTextSize stays -1.
		TypedValue typedValue = new TypedValue();
		if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			double actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, dm);
			actionBarTextSize = (int) (actionBarHeight * 0.56);
		}

		// 设置等级

		AppUtils.loadLevelIcon(this.getApplicationContext(), WordBook.getInstance().getTotalScore(), actionBarTextSize, levelView);
		levelView.setText(AppUtils.getLevelName(this, WordBook.getInstance().getTotalScore()));
		levelView.setTextColor(Color.WHITE);
		levelView.setOnClickListener(levelClickListener);
		levelView.setGravity(Gravity.CENTER_VERTICAL);
		levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.setting_button_size));
		// Item ids match the cases in onMenuItemSelected: 4 and 5 hold the level and score views,
		// 6 the clipboard service, 7 settings, 3 the purchase, 2 language, 8 backup, 0 readme and
		// 1 about.
		MenuItem item = menu.add(0, 4, 0, null);
		item.setActionView(levelView);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		{

			// 积分

			scoreView = new TextView(this);
			scoreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cash, 0, 0, 0);
			scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
			scoreView.setTextColor(Color.WHITE);
			scoreView.setOnClickListener(scoreClickListener);
			scoreView.setPadding(3, 0, 3, 0);
			scoreView.setGravity(Gravity.CENTER_VERTICAL);
			scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.setting_button_size));
			item = menu.add(0, 5, 0, null);
			item.setActionView(scoreView);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		resourceId = R.string.copy_dict_service;
		menu.add(0, 6, 0, resourceId).setIcon(R.drawable.media_manul).setShowAsAction((MenuItem.SHOW_AS_ACTION_IF_ROOM));

		resourceId = R.string.setting;
		menu.add(0, 7, 0, resourceId).setShowAsAction((MenuItem.SHOW_AS_ACTION_IF_ROOM));

		resourceId = R.string.buyAdvertis;
		// The purchase item is added only while the ad-hiding flag from billing is not set.
		if (!AppUtils.isOptionOne(this))
			menu.add(0, 3, 0, resourceId);

		resourceId = R.string.set_language;
		menu.add(0, 2, 0, resourceId);

		resourceId = R.string.backup_restore;
		menu.add(0, 8, 0, resourceId);

		resourceId = R.string.readme;
		menu.add(0, 0, 0, resourceId);

		resourceId = R.string.about;
		menu.add(0, 1, 0, resourceId);
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Stops speech and releases the engine, and nulls the field so a late onInit callback sees
		// no engine and marks TTS unavailable.
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		if (billingProcessor != null)
			billingProcessor.release();

		super.onDestroy();
	}

	@Override
	public void onInit(int status)
	{
		// setLanguage returns 0 or more when Korean is available and a negative code when its data
		// is missing or the language is unsupported, so ttsAvailable follows that sign.
		if ((status == TextToSpeech.SUCCESS) && tts != null)
		{
			try
			{
				int result = tts.setLanguage(Locale.KOREAN);
				AppState.getInstance().ttsAvailable = result >= 0;
			}
			catch (Exception ex)
			{
				AppState.getInstance().ttsAvailable = false;
			}
		}
		else
			AppState.getInstance().ttsAvailable = false;
	}

	@Override
	public boolean onMenuItemSelected(int j, MenuItem item)
	{
		int i = item.getItemId();
		switch (i)
		{
			case 0:
				Intent readme = new Intent(MainActivity.this, to_web_activity.class);
				Bundle b = new Bundle();
				b.putString("searchkey", "read_me");
				readme.putExtras(b);
				startActivity(readme);
				return true;
			case 1:
				AppUtils.showAboutDialog(this);
				return true;
			case 2:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.set_language);
				builder.setIcon(R.drawable.language);
				builder.setItems(R.array.language_array, (d, which) -> onLanguageSelected(d, which));
				builder.show();
				return true;
			case 3:
				// Purchasing needs the processor created by the delayed initBilling and already
				// initialized; otherwise only a toast is shown.
				if ((billingProcessor != null) && billingProcessor.isInitialized())
				{
					try {
						billingProcessor.purchase(this, "com.jaldaren.hide_advertis");
					} catch (Exception ex) {

					}
				}
				else
					AppUtils.showCustomToast(this, "Billing not initialized.");
				return true;
			case 6:
			{
				// 先申请悬浮窗权限

				if (android.os.Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this))
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 4335);
					return true;
				}

				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(R.string.copy_dict_service);
				builder1.setMessage(R.string.copy_dict_service_info);
				builder1.setPositiveButton(android.R.string.ok, (d, which) ->
						startClipboardService(d, which));
				builder1.setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel());
				builder1.show();
				return true;
			}
			case 7:
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent);
				return true;
			case 8:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(R.string.backup_restore);
				builder2.setMessage(R.string.backup_restore_info);
				// The positive button starts creating a backup file and the negative one picks a
				// file to restore; both continue in onActivityResult.
				builder2.setPositiveButton(R.string.backup_name, (d, w) -> startBackupCreate(
						d, w));
				builder2.setNegativeButton(R.string.restore_name, (d, w) -> startRestorePicker(
						d, w));
				builder2.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel()).show();
				return true;
		}
		return super.onMenuItemSelected(j, item);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 4334)
		{
			// Only the first result is checked, which is the write permission on API 23 to 28 and
			// the read permission on API 29 and up; a grant recreates the activity so it starts
			// again with access.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if (Build.VERSION.SDK_INT >= 11)
					recreate();
			}
			else
			{
				// A refusal offers a retry with the same permissions or, on cancel, closes the
				// activity through exitApp.
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(R.string.request2_write_permission)
						.setPositiveButton(android.R.string.ok, (d, w) -> onPermissionRetry(permissions, d, w))
						.setNegativeButton(android.R.string.cancel, (d, w) -> exitApp(d, w)).show();
			}
		}
	}

	@Override
	public void openOptionsMenu()
	{
		// 超大屏幕上临时按 LARGE 尺寸打开菜单
		Configuration config = getResources().getConfiguration();
		int originalScreenLayout = config.screenLayout;
		// On screens larger than LARGE the shared configuration is briefly set to LARGE while the
		// menu opens and then restored to its saved value.
		if ((originalScreenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
				Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		}
		else
		{
			super.openOptionsMenu();
		}
	}

	public void onResume()
	{
		super.onResume();
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Screen height in pixels becomes AppUtils.maxImageSize, refreshed on every resume.
			AppUtils.maxImageSize = dm.heightPixels;

			// 动态改变背景图
			int mode = AppUtils.getPrefs(this).getInt("background_style", 0);
			// backgroundStyle starts at -1, so the first resume applies a background; afterwards
			// it is reapplied only when the stored style changes or AppUtils.enabled asks for it,
			// and that flag is cleared here.
			if (backgroundStyle != mode || AppUtils.enabled)
			{
				AppUtils.enabled = false;
				backgroundStyle = mode;
				int[] iconArray = new int[]{R.drawable.def_bg1, R.drawable.def_bg4, R.drawable.def_bg5};
				AppUtils.applyRandomBackground(this, findViewById(R.id.maincontainer), iconArray, dm.widthPixels, dm.heightPixels);
			}

			// A text size of 16 is treated as not yet computed. The sample view is measured
			// against the shorter screen side and scaled to 27 units: d = 1080 with a measured
			// width of 540 gives 54; if measuring fails, 1080 / 21 gives 51.
			if (AppUtils.textSize == 16)
			{
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				int d = Math.min(width, height);
				try
				{
					TextView tvTmp = (TextView) findViewById(R.id.tvEvaluateSize);
					// width 27
					tvTmp.measure(d, d);
					AppUtils.textSize = (int) (d * 27f / tvTmp.getMeasuredWidth());
				}
				catch (Exception ex)
				{
					AppUtils.textSize = (int) (d / 21f);
				}
			}

			// Lists every home button so each one disabled by its click handler is enabled again;
			// buttons missing from the layout throw inside the loop and are skipped.
			int[] btnArray = new int[]{R.id.btnMyClassify, R.id.btnMainPage, R.id.btnMyDrive, R.id.btnTranslate, R.id.btnCollectPage, R.id.btnLearningRecord, R.id.btnWrongRec, R.id.btnLearningPlan, R.id.btnMyFolder, R.id.btnSysClassify, R.id.btnAlphabet, R.id.btnTesting, R.id.btnOneThreeChar};
			for (int btnId : btnArray)
			{
				try
				{
					Button button = (Button) findViewById(btnId);
					button.setEnabled(true);
				}
				catch (Exception ex)
				{

				}
			}

			AppUtils.applyTypefaceToIds(this, true, btnArray);
			AppUtils.applyTypeface(this, true, levelView, scoreView);

			// A zero total is left alone here; the views keep whatever refreshScoreViews or
			// onCreateOptionsMenu last wrote.
			if (WordBook.getInstance().getTotalScore() != 0)
			{
				if (scoreView != null)
					scoreView.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
				if (levelView != null)
				{
					levelView.setText(AppUtils.getLevelName(this, WordBook.getInstance().getTotalScore()));
					if (actionBarTextSize != -1)
						AppUtils.loadLevelIcon(this.getApplicationContext(), WordBook.getInstance().getTotalScore(), actionBarTextSize, levelView);
				}
			}
		}
		catch (Exception ex)
		{

		}
	}

	private TextToSpeech tts = null;
	/**
	 * Shared by openKoreanLevel and startTest; each assigns a new dialog and its worker thread
	 * dismisses whichever one the field holds at that time.
	 */
	private ProgressDialog progressDialog;
	private int backgroundStyle = -1;
	/** 启动时的系统语言 */
	private Locale systemLocale = null;
	/**
	 * Each field holds the last dialog of one kind so its show method can skip opening a second
	 * copy while one is visible.
	 */
	private AlertDialog classifyDialog = null, alphabetDialog = null, oneThreeDialog = null, testingDialog = null, levelDialog = null, missionDialog = null;

	/**
	 * Attached to the action-bar level view in onCreateOptionsMenu; the score view's listener
	 * opens the mission list.
	 */
	private View.OnClickListener levelClickListener = (v) -> showLevelDialog(v);

	private View.OnClickListener scoreClickListener = (v) -> showMissionDialog(v);

	/**
	 * Lists every entry of level_name_array with its threshold from AppUtils.getLevelThreshold,
	 * one line per level under the score description.
	 */
	private void showLevelDialog(final View v)
	{
		if (levelDialog != null && levelDialog.isShowing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.level_name_title);

		String msg = this.getString(R.string.score_describe);
		String[] levels = this.getResources().getStringArray(R.array.level_name_array);
		for (int i = 0; i < levels.length; i++)
		{
			msg += (levels[i] + getString(R.string.score_beyond) + AppUtils.getLevelThreshold(i) + "\n");
		}
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.ok, (d, which) -> d.cancel());
		levelDialog = builder.create();
		levelDialog.show();
	}

}
