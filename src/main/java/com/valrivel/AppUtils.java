/*
 * Static helpers for a word-study Android app: storage folder paths, preferences, locale and
 * typeface setup, level thresholds and icons, star filter masks, HTML text cleanup, share and
 * email intents, and several small dialogs. Most methods are independent, but they share
 * process-wide static state: the base storage folder, the cached typeface, the chosen locale, the
 * test count, the two cached option values and the lock that blocks changing them. Almost every
 * setting is read through getPrefs, so one preferences file backs the whole class. initBaseDir
 * must run with a Context before the directory helpers can answer without one, and initLocale
 * fills appLocale before applyLocale has any effect.
 */
package com.valrivel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.picker.LegacyNumberPicker;
import app.rate.dialog.RateDialog;
import app.wordbook.AppState;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.jaldaren.R;
import com.starpicker.StarPickerPopup;
import com.starpicker.StarPickerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils 
{

	/**
	 * Root storage folder, set only by initBaseDir; directory helpers and resolvePath fall back to
	 * it when they get no Context, and return null or leave the path unchanged while it is null.
	 */
	private static String baseDir;
	/**
	 * Lazily loaded font from the path in the "m_fontTypeFace" preference; stays null when no font
	 * is set or loading fails, and clearCustomTypeface forces the next call to reload it.
	 */
	private static Typeface customTypeface;
	/**
	 * Locale forced on the app; null means follow the system language, which is the state when
	 * "UseLanguage" is 0.
	 */
	public static Locale appLocale;
	/**
	 * Number of questions for the next test, written by chooseTestCount before it calls its
	 * DoneCallback.
	 */
	public static int testCount=10;
	/**
	 * Shared by the colour dialog's listener and its OK button, so two colour dialogs open at once
	 * would overwrite each other's choice.
	 */
	private static int pickedColor;
	public static boolean enabled;
	public static int textSize = 16;
	/**
	 * Tint base colours as RGB without an alpha byte; getTintColor indexes it modulo its 19
	 * entries, and getStarCount uses its length as the star count when either option is on.
	 */
	public static int[] colorPalette = 
	{
		0xFEFEFE,0xEA0000,0xEC6600,0xEFEF00,0x00DA00,0x0000EA,0x8000EF,0xFA8C83,
		0xFDA930,0xF3FF7F,0x85FA5D,0x6969FA,0xFF80FF,0xEF0060,0x800000,0x9A9A1B,0x008000,0x0080FF,0xFF00FF
	};
	public static int maxImageSize=480;
	/**
	 * Computed once when the class loads, while both cached options still hold their initial 0, so
	 * getStarCount returns 6 here and the mask is (1 << 6) - 1 = 63, whatever the options are
	 * later set to.
	 */
	public static final int fullStarMask = (1 << getStarCount()) - 1;

	/**
	 * Cached option values; 0 means not yet read from preferences, 99 means on, and the setters
	 * store 2 or 3 for off.
	 */
	private static int optionOne=0;
	private static int optionTwo=0;
	/**
	 * When true, setOptionOne and setOptionTwo return without changing the cache or preferences.
	 */
	private static boolean locked;
	/**
	 * Name of the icon file whose download was last requested in this process, so repeated calls
	 * for the same level start only one download.
	 */
	private static String lastIconName=null;

	/**
	 * With a Context the folder is resolved and optionally created; without one the path is only
	 * built from baseDir, not checked, and is null until initBaseDir has run.
	 */
	public static String getWebDictPath(Context context, boolean bCreate)
	{
		if (context != null)
			return AppUtils.getStorageDir(context, "webdict", bCreate);
		if (AppUtils.baseDir == null) return null;
		return (AppUtils.baseDir + java.io.File.separator + "webdict");
	}

	public static SharedPreferences.Editor getPrefsEditor(Context context) {
		return getPrefs(context).edit();
	}

	/**
	 * Converts 32 dp to pixels from the display density, e.g. density 2.0 gives 64 px; 36 px is
	 * used when no WindowManager is available.
	 */
	private static int getIconSizePx(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
		    wm.getDefaultDisplay().getMetrics(metrics);
		    return (int)(metrics.density * 32.0);
		} else {
			return 36;
		}
	}

	/**
	 * Shows the icon for the level reached by exp as the left compound drawable of the view. A
	 * size of -1 asks for the 32 dp default, and a size of 0 or a null view only updates the files
	 * on disk. Nothing happens unless external storage is mounted, and every failure is swallowed.
	 */
	public static void loadLevelIcon(final Context context, int exp, int size, final TextView view) {
		if (!Environment.getExternalStorageState().equals("mounted"))
			return;
		
		String fileId = "0B2IVF8Wfy4JbbElsc2l5X1NnQ3c";
		String level = "01";
		// Level indices 0 to 2 match no case and keep the "01" defaults set above.
		switch (getLevelIndex(exp)) {
			case 3:
				fileId = "0B2IVF8Wfy4JbWTJ5Y2dSbFBSNGM";
				level = "03";
				break;
			case 4:
				fileId = "0B2IVF8Wfy4JbOHlMcVh2OWVHVXc";
				level = "04";
				break;
			case 5:
				fileId = "0B2IVF8Wfy4JbV2NHYzdBNzZDQWc";
				level = "05";
				break;
			case 6:
				fileId = "0B2IVF8Wfy4JbVFJocWczZXA1T1E";
				level = "06";
				break;
			case 7:
				fileId = "0B2IVF8Wfy4JbeWg1T21WSjVyVU0";
				level = "07";
				break;
			case 8:
				fileId = "0B2IVF8Wfy4JbWkxScHFsOFdpdGc";
				level = "08";
				break;
			case 9:
				fileId = "0B2IVF8Wfy4JbbDN6bUdVVlk0YlU";
				level = "09";
				break;
			case 10:
				fileId = "0B2IVF8Wfy4JbTVhySjZlWXZObEE";
				level = "10";
				break;
			case 11:
				fileId = "0B2IVF8Wfy4JbVFFTdGNMVUwyVFk";
				level = "11";
				break;
			case 12:
				fileId = "0B2IVF8Wfy4JbdTRxNnViUjBRS1E";
				level = "12";
				break;
			case 13:
				fileId = "0B2IVF8Wfy4JbSEtNdEM0QmNQNzA";
				level = "13";
				break;
			case 14:
				fileId = "0B2IVF8Wfy4JbZHJyWVJhUUFYSmM";
				level = "14";
				break;
			case 15:
				fileId = "0B2IVF8Wfy4JbeWNBM3lnZkNRbWs";
				level = "15";
				break;
			case 16:
				fileId = "0B2IVF8Wfy4JbcVFpM3k5N1pCTzg";
				level = "16";
				break;
			case 17:
				fileId = "0B2IVF8Wfy4Jba0FBNFdvU1Z1aXM";
				level = "17";
				break;
			case 18:
				fileId = "0B2IVF8Wfy4JbcXVadVpibGdqM28";
				level = "18";
				break;
			case 19:
				fileId = "0B2IVF8Wfy4JbS3VEdm1nOXJvVjQ";
				level = "19";
				break;
			case 20:
				fileId = "0B2IVF8Wfy4JbRHFmeVEyOUw4c0U";
				level = "20";
				break;
			case 21:
				fileId = "0B2IVF8Wfy4JbM2tzel9sOHVjNjQ";
				level = "21";
				break;
			case 22:
				fileId = "0B2IVF8Wfy4JbaGhSdUVyZkQtQjQ";
				level = "22";
				break;
			case 23:
				fileId = "0B2IVF8Wfy4JbdHN0OWNZcGpnRmc";
				level = "23";
				break;
			case 24:
				fileId = "0B2IVF8Wfy4JbTEdOUjdJR2ZUZ0U";
				level = "24";
				break;
			case 25:
				fileId = "0B2IVF8Wfy4JbQjlpRGFLSnlJVkk";
				level = "25";
				break;
			case 26:
				fileId = "0B2IVF8Wfy4JbWmxnYkdZcDBaaUk";
				level = "26";
				break;
			case 27:
				fileId = "0B2IVF8Wfy4Jbdlp6d2pVaWloTFE";
				level = "27";
				break;
			case 28:
				fileId = "0B2IVF8Wfy4JbNTB5TmlXbFNmakU";
				level = "28";
				break;
			case 29:
				fileId = "0B2IVF8Wfy4JbcnRvT2ZaOEVpakU";
				level = "29";
				break;
		}
		
		try {
			String parentPath = AppUtils.getIconDir(context, true);
			// The icon name carries the level, so a level change means this file is missing and
			// the download branch below runs.
			File imgFile = new  File(parentPath,"icon" + level + "._png");

			if (imgFile.exists()) {
				if (size == -1)
					size = getIconSizePx(context);
				// The star drawable is shown while loading and on failure, and the CustomTarget is
				// sized to size x size pixels.
				if (size > 0 && view != null)
				{
					com.bumptech.glide.Glide.with(view.getContext())
						.load(imgFile)
						.error(R.drawable.star1)
						.placeholder(R.drawable.star1)
						.into(new CustomTarget<Drawable>(size, size)
					{
						@Override
						public void onLoadFailed(Drawable errorDrawable)
						{
							view.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
						}

						@Override
						public void onResourceReady(Drawable resource, Transition<? super Drawable> transition)
						{
							view.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
						}

						@Override
						public void onLoadCleared(Drawable placeholder)
						{
						}
					});
				}
				// The icon for the current level is already on disk, so no cleanup or download is
				// needed.
				return; 
			} else {
				// remove icons of other levels
				try {
					File targetDir = new File(parentPath);
					if (targetDir.exists()) {
						File[] dirFiles = targetDir.listFiles();   	
						for (File f : dirFiles) {
							String name = f.getName();
							if (name.startsWith("icon") && name.endsWith("png")) {
								if (!name.equals(imgFile.getName()))
									f.delete();
							} else if (name.equals("current_level.png")) {
								f.delete();
							}
						}
					}
				} catch (Exception e) {				
				}

				if (lastIconName == null || !imgFile.getName().equals(lastIconName)) {
					// The callback copies the finished download to "current_level.png_"; if the
					// copy fails the partial file is deleted so a broken image is not shown.
					new DriveDownloader(fileId, 1, imgFile.getName(), (bSuccess, fout) -> {
						if (bSuccess) {
							try {
								File file = new File(fout.getParent(), "current_level.png_");
								try (FileChannel source = new FileInputStream(fout).getChannel();
										FileChannel destination = new FileOutputStream(file).getChannel()) {
									source.transferTo(0, source.size(), destination);
								} catch (Exception e) {
									file.delete();
								}
							} catch(Exception e)  {

							}
						}
					});
					// Recorded right after the request is made, not after success, so a failed
					// download is not retried for the same name in this process.
					lastIconName = imgFile.getName();
				}

				// While the icon for the new level is missing, the last copied
				// "current_level.png_" is what gets shown, if one exists.
				imgFile = new File(parentPath, "current_level.png_");
				if (imgFile.exists()) {
					if (size == -1)
					size = getIconSizePx(context);

					if (size > 0 && view != null) {
						com.bumptech.glide.Glide.with(view.getContext()).load(imgFile).error(R.drawable.star1).placeholder(R.drawable.star1).into(new CustomTarget<Drawable>(size, size) {
							@Override
							public void onLoadFailed(Drawable errorDrawable) {
								view.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null);
							}

							@Override
							public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
								view.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
							}

							@Override
							public void onLoadCleared(Drawable placeholder) {
							}
						});
					}
				}				
			}
		} catch (Exception e) {
		}			
	}
	
	/**
	 * Single private preferences file named "koreanmemo" behind every setting this class reads or
	 * writes.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns 19, the palette length, when either cached option equals 99, else 6; it reads only
	 * the cached fields, so it gives 6 until isOptionOne or isOptionTwo has loaded a stored 99.
	 */
	public static int getStarCount() {
		return (optionOne == 99 || optionTwo == 99) ? AppUtils.colorPalette.length : 6;
	}

	/**
	 * UseLanguage: 0=as system, 1=simplified, 2=traditional, 3=japanese, other=English
	 */
	public static int getLanguageIndex(Context context) {
		// A stored non-zero choice is returned as is; only 0 is mapped from the system locale:
		// "zh" with country "CN" gives 1, other "zh" gives 2, "ja" gives 3, anything else 4.
		int languageIndex = getPrefs(context).getInt("UseLanguage", 0); 
		if (languageIndex == 0) {
			Locale locale = context.getResources().getConfiguration().locale;
			String strLanguage = locale.getLanguage();
			if (strLanguage.equals("zh")) {
				if (context.getResources().getConfiguration().locale.getCountry().equals("CN")) {
					languageIndex = 1;
				} else {
					languageIndex = 2;
				}
			} else if (strLanguage.equals("ja")) {
				languageIndex = 3;
			} else {
				languageIndex = 4;
			}
		}

		return languageIndex;
	}
	
	/**
	 * Reads the preference only while the cache is 0; the default of 2 means off, so the first
	 * call on a fresh install caches 2 and returns false.
	 */
	public static boolean isOptionOne(Context context) {
		if (optionOne == 0) {
			SharedPreferences prefs = AppUtils.getPrefs(context);
			optionOne = prefs.getInt("sitrverda", 2);
		}
		return (optionOne == 99);
	}

	/**
	 * Same caching as isOptionOne, with its own key and a default of 3.
	 */
	public static boolean isOptionTwo(Context context) {
		if (optionTwo == 0) {
			SharedPreferences prefs = AppUtils.getPrefs(context);
			optionTwo = prefs.getInt("daolnwodeerf", 3);
		}
		return (optionTwo == 99);
	}	

	public static boolean isMarketAvailable(Context context) {
		boolean marketAvailable = false;
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy"));
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> activities = manager.queryIntentActivities(marketIntent, 0);
		for (ResolveInfo resolveInfo : activities) {
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			String packageName = activityInfo.applicationInfo.packageName;
			if (packageName.contains("android")) {
				ComponentName compoName = new ComponentName(packageName, activityInfo.name);
				marketAvailable = compoName != null;
				break;
			}
		}
		return marketAvailable;
	}

	//decode and resize to save memory
	private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		Bitmap rtn = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			if (Build.VERSION.SDK_INT >= 11) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			} else {
				// Very old platforms skip the bounds pass and always decode at 1/6 of each
				// dimension.
				options.inSampleSize = 6;
			}
			
			// Must be reset, or the second decode would again return only bounds and a null
			// bitmap.
			options.inJustDecodeBounds = false;

			rtn = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return rtn;
	}
	
	/**
	 * Maps experience points to a level index 0 to 29 using the same bounds as getLevelThreshold;
	 * each bound is the lowest exp of the next level, e.g. exp 1200 is below 1500 and above 1000,
	 * so index 4.
	 */
	private static int getLevelIndex(int exp) {
		int index = exp < 100 ? 0
				: exp < 250 ? 1
				: exp < 500 ? 2
				: exp < 1000 ? 3
				: exp < 1500 ? 4
				: exp < 2000 ? 5
				: exp < 3000 ? 6
				: exp < 4000 ? 7
				: exp < 5000 ? 8
				: exp < 6000 ? 9
				: exp < 7000 ? 10
				: exp < 8000 ? 11
				: exp < 9000 ? 12
				: exp < 10000 ? 13
				: exp < 12000 ? 14
				: exp < 15000 ? 15
				: exp < 20000 ? 16
				: exp < 25000 ? 17
				: exp < 30000 ? 18
				: exp < 40000 ? 19
				: exp < 50000 ? 20
				: exp < 75000 ? 21
				: exp < 100000 ? 22
				: exp < 150000 ? 23
				: exp < 200000 ? 24
				: exp < 300000 ? 25
				: exp < 500000 ? 26
				: exp < 750000 ? 27
				: exp < 1000000 ? 28 : 29;

		return index;
	}

	/**
	 * Lowest exp for a level index, the inverse of getLevelIndex: getLevelThreshold(4) is 1000 and
	 * getLevelIndex(1000) is 4. Indices outside 0 to 29 give 0.
	 */
	public static int getLevelThreshold(int level) {
		switch (level) {
		case 0: return 0;
		case 1: return 100;
		case 2: return 250;
		case 3: return 500;
		case 4: return 1000;
		case 5: return 1500;
		case 6: return 2000;
		case 7: return 3000;
		case 8: return 4000;
		case 9: return 5000;
		case 10: return 6000;
		case 11: return 7000;
		case 12: return 8000;
		case 13: return 9000;
		case 14: return 10000;
		case 15: return 12000;
		case 16: return 15000;
		case 17: return 20000;
		case 18: return 25000;
		case 19: return 30000;
		case 20: return 40000;
		case 21: return 50000;
		case 22: return 75000;
		case 23: return 100000; 
		case 24: return 150000;
		case 25: return 200000;
		case 26: return 300000;
		case 27: return 500000;
		case 28: return 750000;
		case 29: return 1000000;
		default: return 0;
		}
	}
	
	public static String getLevelName(Context context, int exp) {
		String name;
		int index = getLevelIndex(exp);
		String[] fullnames = context.getResources().getStringArray(com.jaldaren.R.array.level_name_array);
		// Clamps to the last name, so a string array shorter than 30 entries names every higher
		// level after its final entry.
		if (index >= fullnames.length) 
			index = fullnames.length - 1;
		name = fullnames[index];

		return name;		
	}
	
	/**
	 * Opens a colour wheel with opacity, saturation and value bars, starting from color, and hands
	 * the choice to callback only when OK is pressed; Cancel closes the dialog without calling it.
	 */
	public static void showColorPicker(final Context context, int color, final ColorCallback callback) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.pickcolor);
		Button btn = (Button) dialog.findViewById(R.id.btnOK);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				callback.onColorPicked(pickedColor);
			}
		});
		
		btn = (Button) dialog.findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		
		OpacityBar opacityBar;
		SaturationBar saturationBar;
		ValueBar valueBar;
		ColorPicker picker = (ColorPicker)dialog.findViewById(R.id.picker);
		opacityBar = (OpacityBar) dialog.findViewById(R.id.opacitybar);
	    saturationBar = (SaturationBar) dialog.findViewById(R.id.saturationbar);
	    valueBar = (ValueBar) dialog.findViewById(R.id.valuebar);	
		picker.addOpacityBar(opacityBar);
		picker.addSaturationBar(saturationBar);
		picker.addValueBar(valueBar);
		picker.getColor();
		picker.setOldCenterColor(color);
		// The OK button reports this static field, which holds the last colour the listener
		// received, or the given colour when the wheel was not moved.
		pickedColor = color;
		picker.setOnColorChangedListener(selectedColor -> pickedColor = selectedColor);
		picker.setShowOldCenterColor(true);
		dialog.show();
	}
	
	/**
	 * Picks the smaller of the two rounded ratios so neither side falls below the requested size
	 * by much, e.g. a 2000 x 1500 image for 480 x 480 gives round(4.17) = 4 and round(3.125) = 3,
	 * so 3. Images already within bounds keep 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}
	
	/**
	 * Prepares plain text for HTML display: both '=' and the full-width '＝' become '≈', newlines
	 * become <br>, other control characters are dropped. Then any <...> whose contents hold no
	 * lowercase letter or '/' is turned into full-width brackets, so "<br>" and "</b>" remain tags
	 * while "<12>" shows as "＜12＞".
	 */
	public static String escapeHtml(String html) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < html.length(); i ++) {
	        if (html.charAt(i) == '=' || html.charAt(i) == '＝')
	            sb.append('≈');
	        else if (html.charAt(i) == '\n')
	            sb.append("<br>");
	        else if (!Character.isISOControl(html.charAt(i)))
	            sb.append(html.charAt(i));
	    }
	    String strHTML = sb.toString();
	    strHTML = strHTML.replaceAll("<([^a-z/]*?)>", "＜$1＞");
	    return strHTML;
	}

	/**
	 * Rebases a path stored under the legacy "kor_memo.rc" folder onto baseDir, e.g.
	 * "/sdcard/kor_memo.rc/notes/a.txt" with baseDir "/x/files" becomes "/x/files/notes/a.txt".
	 * Paths without the marker, or any path while baseDir is null, come back unchanged.
	 */
	public static String resolvePath(String path)
	{
		if(baseDir != null) {
			int pos = path.indexOf("kor_memo.rc");
			if(pos != -1)
				path =  baseDir + path.substring(pos + "kor_memo.rc".length());
		}
		return path;
	}
	
	public static Typeface getCustomTypeface(Context context) {
		// A failed load leaves the field null, so the file is tried again on the next call.
		if (customTypeface == null) {
			try {
				SharedPreferences prefs = getPrefs(context);
				String sFontName = prefs.getString("m_fontTypeFace", null);
				if (sFontName != null)
					customTypeface = Typeface.createFromFile(new File(sFontName));
			} catch (Exception e) { };
		}
		return customTypeface;
	}	
	
	/**
	 * Returns a festival message for today, or the generic festival-day string when nothing
	 * matches or today was already handled. Entries of mission_festival_array are "key=name",
	 * where the key is "C" plus month/day, like "C1/1", or "L" plus the lunar calendar's date key.
	 */
	public static String getFestivalMessage(Context context) {
		Date today = new Date(System.currentTimeMillis());
		int year = Integer.valueOf((new SimpleDateFormat("yyyy", Locale.US)).format(today));
		// Compares the year parsed from a US-locale format, so the check does not depend on the
		// device's digits or calendar.
		if (2014 < year) {
			SharedPreferences prefs = AppUtils.getPrefs(context);
			// When "mission_everyday" was never stored the default is now, so the check passes.
			long endTime = prefs.getLong("mission_everyday", today.getTime());
			if (today.getTime() >= endTime) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy_M_d", Locale.US);
				// One flag per calendar day, such as "mission_festival_2024_2_10" style keys built
				// from the date; once set to true the generic message is returned for the rest of
				// that day.
				String key = "mission_festival_" + format.format(today);
				if (!prefs.getBoolean(key, false)) {
					LunarCalendar calendar = new LunarCalendar(today);
					String lunar; 
					if (calendar.isLeapMonth())
						lunar = "L";
					else
						lunar = "L" + calendar.getDateKey();
					
					SimpleDateFormat format2 = new SimpleDateFormat("M/d", Locale.US);
					String twCal = "C" + format2.format(today);
					String[] datum = context.getResources().getStringArray(R.array.mission_festival_array);
					for (String s : datum) {
						int i = s.indexOf('=');
						if (i != -1) {
							String date = s.substring(0, i);
							if (date.equals(twCal) || date.equals(lunar)) {
								return context.getResources().getString(R.string.mission_festival1) 
										+ s.substring(i + 1) + context.getResources().getString(R.string.mission_flearn2);
							}
						}
					}			
				}
			}
		}

		return context.getResources().getString(R.string.mission_festivalday);		
	}
	
	/**
	 * Forces the saved locale onto a configuration, typically one passed to
	 * onConfigurationChanged; it does nothing until initLocale has set appLocale, and failures are
	 * ignored.
	 */
	public static void applyLocale(Activity activity, Configuration config) {
		if (appLocale != null) {
			try {
				config.locale = appLocale;
				Locale.setDefault(appLocale);
				Resources res = activity.getResources();
				res.updateConfiguration(config, res.getDisplayMetrics());
			} catch (Exception e) { }
		};
	}
	
	public static void showToastRes(Context context, int resId) {
		try {
			showCustomToast(context, context.getString(resId));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Loads the language choice once per process: 1 China, 2 Taiwan, 3 Japan, any other non-zero
	 * value English, while 0 leaves appLocale null so the system language is kept.
	 */
	public static void initLocale(Activity activity) {
		int index;
		
		if (appLocale == null) {
			SharedPreferences prefs = getPrefs(activity);
			index = prefs.getInt("UseLanguage", 0); 
			if (index != 0) {
				switch (index) {
				case 1: appLocale = Locale.CHINA; break; 
				case 2: appLocale = Locale.TAIWAN; break; 
				case 3: appLocale = Locale.JAPAN; break; 
				default:
					appLocale = Locale.ENGLISH;
				}
			}
		}
		
		if (appLocale != null) {
			try {
				Resources res = activity.getResources();
				Configuration conf = res.getConfiguration();
				// Reference comparison, so an equal but separate Locale instance still triggers an
				// update; the update only rewrites the same locale.
				if (conf.locale != appLocale) {
					Locale.setDefault(appLocale);
					conf.locale = appLocale;
					res.updateConfiguration(conf, res.getDisplayMetrics());
				}
			} catch (Exception e) { }
		};
		
	}
	
	public static void showCustomToast(Context context, String text) {
		try {
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			// Centred on screen and shifted 50 pixels up.
			toast.setGravity(Gravity.CENTER, 0, -50);
			toast.show();
			// The icon is added when the toast has a LinearLayout view. Text toasts of newer
			// Android versions have none, and the failure is swallowed after the toast is shown.
			LinearLayout linearLayout = (LinearLayout) toast.getView();
			ImageView imageCodeProject = new ImageView(context);
			imageCodeProject.setImageResource(R.mipmap.ic_launcher);
			linearLayout.addView(imageCodeProject, 0);
		} catch (Exception e) { }
	}

	public static void clearCustomTypeface() {
		customTypeface = null;
	}

	/**
	 * Asks for an integer between min and max in a non-cancelable dialog and passes it to callback
	 * on OK; Cancel closes without calling it.
	 */
	public static void showRangeDialog(Context context, int min, int max, int value, String caption, final RangeCallback callback)
	{
		RelativeLayout lin = new RelativeLayout(context);
		RelativeLayout.LayoutParams linParams = new RelativeLayout.LayoutParams(150, 150);
		RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lin.setLayoutParams(linParams);

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener listener = null;

		// The platform NumberPicker rejects a negative minimum, so negative ranges and very old
		// platforms use LegacyNumberPicker instead.
		if ((min >= 0) && (Build.VERSION.SDK_INT >= 11)) {
			if (Build.VERSION.SDK_INT >= 11) {
				NumberPicker picker = new NumberPicker(context);
				
				picker.setMaxValue(max);
				picker.setMinValue(min);
				picker.setValue(value);
				lin.addView(picker, numPickerParams);
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing focus commits a value typed into the picker's text field before
						// it is read.
						picker.clearFocus();
						if (callback != null)
							callback.onValueSelected(picker.getValue());
						dialog.dismiss();
					}
				};
				alert.setPositiveButton(R.string.ok, listener);
			}
		} else {
			LegacyNumberPicker picker = new LegacyNumberPicker(context);
			picker.setMinValue(min);
			picker.setMaxValue(max);
			picker.setValue(value);
			lin.addView(picker, numPickerParams);
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (callback != null)
						callback.onValueSelected(picker.getValue());
					dialog.dismiss();
				}
			};
			alert.setPositiveButton(R.string.ok, listener);
		}

		alert.setTitle("Range: " + min + " ~ " + max + (caption != null ? "(" + caption + ")" : ""));
		alert.setView(lin);
		alert.setCancelable(false).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alert.create();		
		alertDialog.show();
	}

	/**
	 * Receives the colour chosen in showColorPicker when OK is pressed.
	 */
	public interface ColorCallback {
		void onColorPicked(int color); 
	}
	/**
	 * Called by chooseTestCount once testCount holds the number of questions.
	 */
	public interface DoneCallback {
		void onDone(); 
	}
	/**
	 * Receives the value chosen in showRangeDialog when OK is pressed.
	 */
	public interface RangeCallback {
		void onValueSelected(int value);
	}


	/**
	 * A colorId of 0 shows the plain swatch; other ids tint it through getTintColor, with
	 * unchecked stars drawn paler.
	 */
	public static void setStarSwatch(ImageView star, int colorId, boolean checked) {
		if (checked) {
			star.setImageResource(R.drawable.star_check_swatch);
			if (colorId == 0)
				star.clearColorFilter();
			else
				star.setColorFilter(getTintColor(colorId, true));
		} else {
			star.setImageResource(R.drawable.star_uncheck_swatch);
			if (colorId == 0)
				star.clearColorFilter();
			else
				star.setColorFilter(getTintColor(colorId, false));
		}
		star.setBackgroundResource(R.drawable.iv_bg_oval);
	}

	/**
	 * The store button of this dialog reports storage state and the size and date of the mark and
	 * score files; the update button is offered only while a network connection is active.
	 */
	public static void showAboutDialog(final Activity parent) {
		// The rate dialog is considered only when a store app can open market links, and
		// RateDialog itself decides whether it appears.
		if (isMarketAvailable(parent)) 
			new RateDialog(parent).setMode(1).showIfNeeded();

		PackageInfo pInfo = null;
		String version="version:";
		try {
			pInfo = parent.getPackageManager().getPackageInfo(parent.getPackageName(), 0);
			version += pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version += "Unknown";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(parent.getString(R.string.about_content) + version);
		builder.setPositiveButton(R.string.store_place, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();

				String info = "";
				if (Environment.getExternalStorageState().equals("mounted")) {
					info += "\nStorage info:";
					info += "\n*.external storage writable";
					String path = AppUtils.getStorageDir(parent, null, true);
					if (path != null) {
						info += "\n*.save path:" + path;
						File f = new File(path, "marks15.rc");
						if (f.exists()) 
							info += "\n*.mark file:" + f.getName() + ", size:" + f.length() + ", date:" + (SimpleDateFormat.getDateInstance().format(new Date(f.lastModified())));
						f = new File(path, "marks15.bak");
						if (f.exists()) 
							info += "\n*.backup mark file:" + f.getName() + ", size:" + f.length() + ", date:" + (SimpleDateFormat.getDateInstance().format(new Date(f.lastModified())));

						f = new File(path, "test_score.rc");
						if (f.exists()) 
							info += "\n*.score file:" + f.getName() + ", size:" + f.length() + ", date:" + (SimpleDateFormat.getDateInstance().format(new Date(f.lastModified())));
						f = new File(path, "test_score.bak");
						if (f.exists()) 
							info += "\n*.backup score file:" + f.getName() + ", size:" + f.length() + ", date:" + (SimpleDateFormat.getDateInstance().format(new Date(f.lastModified())));
					} else {
						info += "\n*.can not create dictdata_rm";
					}
				} else {
					if (Environment.getExternalStorageState().equals("mounted_ro")) {
						info += "\nStorage info:";
						info += "\n*.external storage readonly";
					} else {
						info += "\nStorage info:";
						info += "\n*.no external storage";
					}
					File file = parent.getExternalFilesDir(null);
					if (file != null) {
						info += "\n*.external file dir";
						info += "\n*.file dir = " + file.getAbsolutePath();
					} else {
						info += "\n*.no external file dir";
					}
				}

				new AlertDialog.Builder(parent).setMessage(info)
						.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).show();
			}
		});

		if (isNetworkAvailable(parent)) {
			builder.setNegativeButton(R.string.updateversion, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					openStorePage(parent);
					dialog.dismiss();
				}
			});
		}

		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * With bDefault the default typeface is applied when no custom font is loaded; without it
	 * nothing changes in that case. An id that is missing or not a TextView is skipped.
	 */
	public static void applyTypefaceToIds(Activity parent, boolean bDefault, int[] ids) {
		Typeface typeFace = AppUtils.getCustomTypeface(parent.getApplicationContext());
		if (bDefault && (typeFace == null))
			typeFace = Typeface.DEFAULT;
		if (typeFace == null) return;

		for (int id : ids) {
			try {
				TextView tv = (TextView) parent.findViewById(id);
				tv.setTypeface(typeFace);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Sets testCount and calls doneCallback, either at once or after the user picks from a list;
	 * with no words loaded it only shows a toast and never calls back. Any exception aborts
	 * silently without the callback.
	 */
	public static void chooseTestCount(final Activity context, boolean bAll, final DoneCallback doneCallback) {
		try {
			if (AppState.getInstance().isEmpty()) {
				showToastRes(context, R.string.no_data);
				return;
			}
			final int total = AppState.getInstance().getWordList().size();
			
			if (bAll) {
				testCount = total;
				doneCallback.onDone();
				return;
			}

			SharedPreferences prefs = getPrefs(context);
			// When the user turned on a fixed count, the stored "test_count" is used without
			// asking.
			if (prefs.getBoolean("m_bBtnTestCount", false)) {
				testCount = prefs.getInt("test_count", 10);
				doneCallback.onDone();
				return;
			}

			// One choice per started block of ten words, at most nine: 35 words give (34 / 10) + 1
			// = 4 choices, 95 or more give 9. With a single choice the list is skipped and 10 is
			// used.
			int itemCount = Math.min(9, ((total - 1) / 10) + 1);
			if (itemCount <= 1) {
				testCount = 10;
				doneCallback.onDone();
				return;
			}

			String[] str = new String[itemCount];
			System.arraycopy(context.getResources().getTextArray(R.array.test_num_array), 0, str, 0, itemCount);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.test_items);
			builder.setIcon(R.drawable.quiz_item1);
			builder.setItems(str, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					// Choice i means (i + 1) * 10 questions, except the ninth choice (index 8),
					// which means every word.
					testCount = item == 8 ? total : (item + 1) * 10;
					doneCallback.onDone();
				}
			});

			builder.show();
		} catch (Exception e) { }
	}

	/**
	 * Same rule as applyTypefaceToIds for bDefault; null views in the list are skipped.
	 */
	public static void applyTypeface(Activity context, boolean bDefault, TextView... views) {
		Typeface typeFace = AppUtils.getCustomTypeface(context.getApplicationContext());
		if (bDefault && (typeFace == null))
			typeFace = Typeface.DEFAULT;
		if (typeFace == null) return;
		try {
			for (TextView tv : views) {
				if (tv != null)
					tv.setTypeface(typeFace);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the star filter from the named preferences file, or from the app's own file when
	 * prefsName is null.
	 */
	public static int getStarMask(Context context, String prefsName, boolean bOption) {
		SharedPreferences prefs = prefsName != null ?
				context.getSharedPreferences(prefsName, Context.MODE_PRIVATE) : getPrefs(context); 
		int filterMask = readStarMask(prefs, bOption);
		return filterMask;
	}
	
	public static void showStarPicker(Context context, SharedPreferences prefs, View anchor, boolean bMulti, int mask, boolean bColor, StarPickerView.OnChangeListener listener) {
		// The popup is always built with 6 stars, and the multi-select flag is passed negated.
		StarPickerPopup picker = new StarPickerPopup(context, prefs, 6, mask, !bMulti, bColor);
		picker.setOnChangeListener(listener);
		picker.showAt(anchor);
	}
	
	/**
	 * Star i from 1 to count - 1 sets bit i - 1 when its "btnStar" flag is on (default on), and
	 * star 0 takes the top bit only when bOption is set. With 6 stars and all flags on that is
	 * bits 0 to 5, i.e. 63.
	 */
	private static int readStarMask(SharedPreferences prefs, boolean bOption) {
		int filterMask = 0;
		for (int i = 1; i < getStarCount(); ++i) {
			if (prefs.getBoolean("btnStar" + i, true))
				filterMask |= (1 << (i - 1));
		}
		
		// star 0 takes the highest bit
		if (bOption && prefs.getBoolean("btnStar0", true))
			filterMask |= (1 << (getStarCount() - 1));	
		return filterMask;
	}	

	/**
	 * Style 1 paints a random vertical gradient, style 2 a user image scaled for reqWidth x
	 * reqHeight; any other style, a missing or undecodable image falls back to a random resource
	 * from imageArr. Exceptions, including an empty imageArr, leave the background unchanged.
	 */
	public static void applyRandomBackground(Context context, View footer, int[] imageArr, int reqWidth, int reqHeight) {
		try {
			Drawable bkgndDrawable = null;
			SharedPreferences prefs = getPrefs(context);
			int bkndStyle = prefs.getInt("background_style", 0);
			if (bkndStyle == 1) {
				// The top colour's red lies in 64 to 127 and its green and blue in 55 to 254.
				int c1 =((int)(Math.random() * 1024)) % 64 + 64;
				int c2 =((int) (Math.random() * 1024)) % 200 + 55;
				int c3 =((int) (Math.random() * 1024)) % 200 + 55;
				int topColor = Color.rgb(c1, c2, c3);
				// The bottom colour mirrors the top, e.g. c2 = 100 and c3 = 200 give rgb(38, 33,
				// 93).
				int bottomColor = Color.rgb(38, (int)((256 - c3)*0.6), (int)((256 - c2)*0.6));

				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
						new int[]{ topColor , bottomColor });
				gd.setCornerRadius(0f);
				bkgndDrawable = (Drawable) gd;
			} else if (bkndStyle == 2) {
				String fileName = prefs.getString("m_sBackground", null);
				if (fileName != null && !fileName.equals("") && (new File(fileName)).exists())
				{
					Bitmap bitmap = AppUtils.decodeSampledBitmap(fileName, reqWidth, reqHeight);
					if (bitmap != null)
						bkgndDrawable = new BitmapDrawable(context.getResources(), bitmap);
				}
			}

			if (bkgndDrawable != null) {
				if (Build.VERSION.SDK_INT >= 16)
					footer.setBackground(bkgndDrawable);
				else
					footer.setBackgroundDrawable(bkgndDrawable);		
			} else {
				// The random number lies in 0 to 8 before the modulo, so only the first nine
				// entries of imageArr can be picked.
				int r = (int)(Math.random() * 9) % imageArr.length;
				footer.setBackgroundResource((imageArr[r]));
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Only text containing a closing tag "</" goes through the HTML parser; anything else,
	 * including text with only "<br>", is returned untouched.
	 */
	public static String stripHtml(String text) 
	{
		if (text == null)
			return null;
		else if (text.indexOf("</") == -1)
			return text;
		return fromHtml(text).toString().trim();
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Drops every <...> segment without parsing entities, e.g. "a<b>c" gives "ac"; a '<' with no
	 * later '>' drops the rest of the string, so "a<b" gives "a".
	 */
	public static String stripTags(String source) {
	    if (source == null) {
	        return null;
	    }
	    if (-1 == source.indexOf('<')) {
	        return source;
	    }
	    int length = source.length();
	    StringBuilder result = new StringBuilder(length);
	    for (int i = 0; i < length; ++i) {
	        char ch = source.charAt(i);
	        switch (ch) {
	        case '<':

	        	// The loop's ++i then steps past the '>' itself.
	        	i = source.indexOf('>', i);
	        	if (i == -1) {
	                return result.toString();
	            }
	        	break;
	        default:
	        	result.append(ch);
	        }
	    }
	    return result.toString();
	}
	
	/**
	 * Prefers a direct "mailto:" intent with encoded recipient, subject and body when some app can
	 * handle it.
	 */
	public static Intent createEmailIntent(Context context, String targetAddr, String subject, String content) {
		final Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setData(Uri.parse("mailto:" + Uri.encode(targetAddr) + 
				"?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(content)));
		List<ResolveInfo> mailServices = context.getPackageManager().queryIntentActivities(mailIntent, 0);
		if (!mailServices.isEmpty()) { return mailIntent; }

		// no mail app for mailto, fall back to a chooser
		final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {targetAddr});  
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, content); 
		return Intent.createChooser(sendIntent, subject); 
	}
	
	/**
	 * Produces a short plain summary: HTML is stripped, bracketed parts are skipped, and copying
	 * stops at the first ',' or ';' reached after more than reqSize characters. For "apple
	 * (fruit), pear" with reqSize 3, "apple " is copied, "(fruit)" skipped, and the comma stops
	 * it, giving "apple".
	 */
	public static String truncateText(String text, int reqSize) {
		String strPlain = AppUtils.stripHtml(text);
		if (strPlain == null) return text;
		StringBuilder sb = new StringBuilder(strPlain.length());
		for (int i = 0; i < strPlain.length(); ++i) {
			char ch = strPlain.charAt(i);
			if (ch == ',' || ch == ';') {
				// Separators met before the limit is exceeded are kept and copying goes on.
				if (sb.length() > reqSize)
					break;
			} else if (ch == '{' || ch == '(' || ch == '[' || ch == '<' || ch == '【') {
				// skip the bracketed part
				int j = -1;
				switch (ch) {
				case '(': 
					j = strPlain.indexOf(')', i); 
					break;
				case '[': 
					j = strPlain.indexOf(']', i);
					break;
				case '{':
					j = strPlain.indexOf('}', i);	
					break;
				case '<':
					j = strPlain.indexOf('>', i);
					break;	
				case '【':
					j = strPlain.indexOf('】', i);	
					break;
				}
				// An opener with no matching closer ends the summary at that point.
				if (j == -1)
					break;
				i = j;
				continue;
			}

			sb.append(ch);
		}
		return sb.toString().trim();
	}
	
	/**
	 * Content over 50000 characters is sent as an attached text file instead of in the message
	 * body; if writing or attaching fails, or content is shorter, the text is sent inline through
	 * createEmailIntent.
	 */
	public static Intent createShareIntent(Context context, String targetAddr, String subject, String extra, String content) {
		try {
			if (content.length() > 50000) {
				File cacheFile = File.createTempFile("word_list", ".txt", context.getExternalCacheDir());
				try (FileWriter writer = new FileWriter(cacheFile)) {
					writer.write(content);
				} catch (Exception e) {
					cacheFile.delete();
					// Rethrown after removing the partial file so the outer catch switches to the
					// inline email.
					throw e;
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {targetAddr});  
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra); 
				Uri contentUri = null;
				// Newer platforms need a content URI from the FileProvider with this authority to
				// share a file with other apps; older ones accept a plain file URI.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
					contentUri = Uri.fromFile(cacheFile);
				else
					contentUri = FileProvider.getUriForFile(context, "com.jaldaren.provider", cacheFile);
				sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				return Intent.createChooser(sendIntent, subject); 
			}
		} catch (Exception e) { }
		
		return createEmailIntent(context, targetAddr, subject, extra + content);
	}

	/**
	 * Writes the cache and preferences together so isOptionTwo and getStarCount agree; off is
	 * stored as 3, the same as the read default. Ignored while locked.
	 */
	public static void setOptionTwo(Context context, boolean bOn) {
		if (locked) return;

		optionTwo = bOn ? 99 : 3;
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
		editor.putInt("daolnwodeerf", optionTwo);
		editor.apply();		
	}

	public static void scrollToPosition(ListView listView, int position) {
        if (listView == null) {
            return;
        }
        // Positions outside the adapter's range are ignored.
        if (position < 0 || position >= listView.getCount()) {
            return;
        }
 
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        // Rows above the visible range or at or below the last visible row are scrolled to the
        // top; rows strictly inside the range leave the list still.
        if (position < firstVisiblePosition) {
            listView.setSelection(position);
        } else if (position < lastVisiblePosition) {
            ;
        } else {
            listView.setSelection(position);
        }	
	}

	/**
	 * Same as setOptionTwo for the other option; off is stored as 2.
	 */
	public static void setOptionOne(Context context, boolean bOn) {
		if (locked) return;

		optionOne = bOn ? 99 : 2;
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(context);
		editor.putInt("sitrverda", optionOne);
		editor.apply();		
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		// Legacy mode keeps block elements separated the way the older single-argument call did.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return (Spanned) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return (Spanned) Html.fromHtml(html);
		}
	}
	
	public static void setLocked(boolean locked) {
		AppUtils.locked = locked;
	}

	/**
	 * External cache when storage is mounted, otherwise internal cache; null if the lookup throws.
	 */
	public static File getCacheDirectory(Context context) {
		File cacheDirectory = null;
		
		try {
			if (Environment.getExternalStorageState().equals("mounted"))
				cacheDirectory = context.getExternalCacheDir();
			else
				cacheDirectory = context.getCacheDir();
		} catch (Exception e) { }
		
		return cacheDirectory;
	}

	private static void openStorePage(Context c) {
		// Uses the store's own link scheme when a store app is present, else the web page.
		String strAddress = isMarketAvailable(c) ? "market://details?id=com.jaldaren"
				: "https://play.google.com/store/apps/details?id=com.jaldaren";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(strAddress));
		// NEW_TASK is required when c is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		c.startActivity(intent);
	}

	/**
	 * Palette colours are read modulo the palette size, e.g. id 20 uses entry 1. Checked stars
	 * keep the full hue; unchecked ones get 40% saturation and 80% brightness. Both use alpha
	 * 0x9F.
	 */
	private static int getTintColor(int color, boolean bChecked) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorPalette[color % colorPalette.length], hsv);
        final int alpha = 0x9F;
        if (!bChecked) {
        	hsv[1] *= 0.4f;
        	hsv[2] *= 0.8f;
        }
        return Color.HSVToColor(alpha, hsv);
	}

	/**
	 * The directory helpers below follow one rule: with a Context the subfolder is resolved and
	 * optionally created; without one a path is built from baseDir unchecked, or null before
	 * initBaseDir.
	 */
	public static String getUserClassifyDir(Context c, boolean bCreate) {
		if (c != null)
			return AppUtils.getStorageDir(c, "user_classify", bCreate);
		else if (AppUtils.baseDir != null)
			return (AppUtils.baseDir + java.io.File.separator + "user_classify");
		return null;
	}
	
	public static String getFontDir(Context c, boolean bCreate) {
		if (c != null)
			return AppUtils.getStorageDir(c, "font", bCreate);
		else if (AppUtils.baseDir != null)
			return (AppUtils.baseDir + java.io.File.separator + "font");
		return null;
	}

	public static String getGrammarDir(Context c, boolean bCreate) {
		if (c != null)
			return AppUtils.getStorageDir(c, "grammar", bCreate);
		else if (AppUtils.baseDir != null)
			return (AppUtils.baseDir + java.io.File.separator + "grammar");
		return null;
	}
	
	public static String getIconDir(Context c, boolean bCreate) {
		if (c != null)
			return AppUtils.getStorageDir(c, "icon", bCreate);
		else if (AppUtils.baseDir != null)
			return (AppUtils.baseDir + java.io.File.separator + "icon");
		return null;
	}
	
	public static String getNotesDir(Context c, boolean bCreate) {
		if (c != null)
			return AppUtils.getStorageDir(c, "notes", bCreate);
		else if (AppUtils.baseDir != null)
			return (AppUtils.baseDir + java.io.File.separator + "notes");
		return null;
	}
	
	/**
	 * Must be called with a Context before the other helpers can work without one; with a null
	 * Context it only returns the current value.
	 */
	public static String initBaseDir(Context c, boolean bCreate) {
		if (c != null)
			AppUtils.baseDir = AppUtils.getStorageDir(c, null, bCreate);
		
		return AppUtils.baseDir;
	}
	
	public static String getVoiceDir(Context c, boolean bCreate) {
		if (c != null)
			return AppUtils.getStorageDir(c, "voice", bCreate);
		else if (AppUtils.baseDir != null)
			return (AppUtils.baseDir + java.io.File.separator + "voice");
		return null;
	}

	/**
	 * Returns the absolute path of the app's storage folder, or of a named subfolder inside it, or
	 * null when external storage is not mounted, the folder is missing and bCreate is false,
	 * creation fails, or anything throws.
	 */
	private static String getStorageDir(Context context, String pathName, boolean bCreate) {
		String path = null;
		try {
			if (Environment.getExternalStorageState().equals("mounted")) {
				// Android Q and newer use the app-specific external directory
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// getExternalFilesDir(name) would make the folder, so only the root is asked for.
					File file = context.getExternalFilesDir(null);
					path = pathName == null ? file.getPath() : new File(file, pathName).getPath();
				} else {
					// Older platforms keep data in a shared "kor_memo.rc" folder at the root of
					// external storage, the same marker resolvePath rewrites.
					path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "kor_memo.rc";
					if (pathName != null)
						path += File.separator + pathName;
				}

				File file = new File(path);
				if (!file.exists()) {
					// Callers that must not create folders get null, so they can tell a missing
					// folder apart from an empty one.
					if (!bCreate) return null;
					if (!file.mkdirs()) {
						return null;
					}
				}
				return file.getAbsolutePath();
			}
		} catch (Exception e) { }

		return null;
	}
}
