/*
 * Runs a study-plan hub screen: onCreate wires its buttons and labels to handlers and may add a
 * banner ad, and onResume refreshes the background, the learning-unit title, the score and level,
 * then re-enables buttons that the launch handlers disabled. Most handlers start another activity,
 * and two of them first load data through AppState on a worker thread behind a progress dialog.
 * The review flow offers seven fixed time windows plus a custom dialog, and both pack a minimum, a
 * maximum and a day count into one integer sent to explain_activity as ItemInfo. Custom review
 * choices persist in shared preferences so the next dialog restores them. The score label opens a
 * mission list whose entries either start mission_activity with per-kind extras or show an
 * explanation dialog.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds only screen state in its fields; word data, scores and load state live in the WordBook and
 * AppState singletons.
 */
public class studyplan_activity extends Activity {
	
	/**
	 * Stays null when AppUtils.isOptionOne is true, and the lifecycle methods then skip pause,
	 * resume and destroy for it.
	 */
	private AdView adView = null;
	/**
	 * Built in onResume from the learning-unit preference and reused as ShowTitle when
	 * openCurrentLearningWord launches explain_activity.
	 */
	private String learningWordTitle;
	/**
	 * Shared by openCurrentLearningWord and openLearningProgress; each call replaces it, and the
	 * worker thread of that call dismisses it.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Kept so showReviewDialog can return early while an earlier review list is still on screen.
	 */
	private AlertDialog reviewDialog = null; 		//回忆测试的Dialog
	private ActionPopupMenu optionMenu = null;
	/**
	 * Starts at -1 so the first onResume applies a background unless the stored style is also -1;
	 * after that the background is redrawn only when the stored style changes.
	 */
	private int backgroundStyle = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(this);
		setContentView(R.layout.activity_studyplan);
		// Fullscreen is applied only when isOptionOne is false, the same case in which the ad view
		// is created below.
		if(!AppUtils.isOptionOne(this)) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
		// WordBook is initialised before any listener is attached, so every handler below can use
		// it.
		WordBook.getInstance().init(this, null);
		
		//初始化各按钮事件
		Button optionButton = (Button)findViewById(R.id.optionmenu_shortcut);
		// Each lookup is null-checked, so a layout lacking one of these views still loads and only
		// that handler is missing.
		if (optionButton != null) {
			optionButton.setOnClickListener(view -> showOptionMenu(view));
		}
		Button btnRanking = (Button)findViewById(R.id.btnRanking);
		if(btnRanking != null) {
			btnRanking.setOnClickListener(v -> openLeaderboard(v));
		}
		
		Button btnLearningPlan = (Button)findViewById(R.id.btnLearningPlan);
		if(btnLearningPlan != null) {
			btnLearningPlan.setOnClickListener(v -> openLearningPlan(v));
		}
		
		Button btnCurLearningWord = (Button)findViewById(R.id.btnCurLearningWord);
		if(btnCurLearningWord != null) {
			btnCurLearningWord.setOnClickListener(v -> openCurrentLearningWord(v));
		}
		
		Button btnLearningProgress = (Button)findViewById(R.id.btnLearningProgress);
		if(btnLearningProgress != null) {
			btnLearningProgress.setOnClickListener(v -> openLearningProgress(v));
		}
		
		Button btnLearningRecord = (Button)findViewById(R.id.btnLearningRecord);
		if(btnLearningRecord != null) {
			btnLearningRecord.setOnClickListener(v -> openLearningRecord(v));
		}
		
		Button btnReViewWord = (Button)findViewById(R.id.btnReviewWord);
		if(btnReViewWord != null) {
			btnReViewWord.setOnClickListener(v -> showReviewDialog(v));
		}

		//关闭按钮事件
		Button btnClose = (Button)findViewById(R.id.btnBack2Main);
		if(btnClose != null) {
			btnClose.setOnClickListener(v -> closeActivity(v));
		}
		
		//加入积分按钮事件
		TextView tvLevel = (TextView)findViewById(R.id.tvLevel);
		if(tvLevel != null) {
			tvLevel.setOnClickListener(v -> showLevelInfo(v));
		}
		TextView tvScore = (TextView)findViewById(R.id.tvScore);
		if(tvScore != null) {
			tvScore.setOnClickListener(v -> showMissionDialog(v));
		}
		
		//广告
		try {
			// The whole ad setup sits in one try; any exception leaves the screen without an ad
			// and onCreate still completes.
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			// When this returns true the ad container is hidden and adView stays null, so the
			// block below is skipped.
			if(AppUtils.isOptionOne(this) == true) {
				layout.setVisibility(LinearLayout.GONE); 
			} else {
				adView = new AdView(this);
			}
			if(adView != null && layout != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				layout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);

			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this, newConfig);
	}
	
	//关闭窗口
	private void closeActivity(View v) {
		finish();
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		
		//画面初始化
		try {
			// All refresh steps share one try, so an exception in any step skips every step after
			// it for this resume.
			SharedPreferences prefs = AppUtils.getPrefs(this);
			//背景
			int curBgStyle = prefs.getInt("background_style", 0);
			// The stored style value serves only to detect a change; applyRandomBackground
			// receives the fixed list of drawables and the screen size, not the style number.
			if(backgroundStyle != curBgStyle) {
				backgroundStyle = curBgStyle;
				View main_container = (View)findViewById(R.id.leadbgcontainer);
				DisplayMetrics dm = new DisplayMetrics();       
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				AppUtils.applyRandomBackground(this, main_container, 
						new int[]{R.drawable.def_bg1, R.drawable.def_bg2, R.drawable.def_bg4, R.drawable.def_bg5}, 
						dm.widthPixels, dm.heightPixels);
			}
			
			//当前学习计划更新
			Button btnCurLearningWord = (Button)findViewById(R.id.btnCurLearningWord);
			if(btnCurLearningWord != null) {
				// 1 selects the weekly unit, 2 the monthly unit, and 0 or any other value keeps
				// the daily unit; for 1 the title becomes learningword_head + learnunit_byweek +
				// learningword_tail.
				int nDict = prefs.getInt("m_nLearningUnit", 0);
				String strLearnUnit = getString(R.string.learnunit_byday);
				if (nDict == 1) {
					strLearnUnit = getString(R.string.learnunit_byweek);
				}
				if (nDict == 2) {
					strLearnUnit = getString(R.string.learnunit_bymonth);
				}
				learningWordTitle = getString(R.string.learningword_head) + strLearnUnit + getString(R.string.learningword_tail);
				btnCurLearningWord.setText(learningWordTitle);
			}
			TextView tvScore = (TextView)findViewById(R.id.tvScore);
			if(tvScore != null) {
				tvScore.setText(String.valueOf(WordBook.getInstance().getTotalScore()));
			}
			
			//当前积分等级设置
			TextView tvLevel = (TextView)findViewById(R.id.tvLevel);
			if(tvLevel != null) {
				tvLevel.setText(AppUtils.getLevelName(this, WordBook.getInstance().getTotalScore()));
				AppUtils.loadLevelIcon(getApplicationContext(), WordBook.getInstance().getTotalScore(), -1, tvLevel);
			}
		
			//重新启用各按钮
			int[] tvIdArray = {
				R.id.btnLearningPlan, 
				R.id.btnCurLearningWord, 
				R.id.btnLearningProgress, 
				R.id.btnLearningRecord, 
				R.id.btnRanking, 
				R.id.btnReviewWord
			};
			for (int tvId = 0; tvId < tvIdArray.length; tvId++) {
				try {
					// Each view gets its own try so one missing id does not stop the rest from
					// being re-enabled.
					findViewById(tvIdArray[tvId]).setEnabled(true);
				}
				catch (Exception e) {
				}
			}
			AppUtils.applyTypefaceToIds(this, true, tvIdArray);
			AppUtils.applyTypeface(this, true, tvLevel, tvScore);
		} catch (Exception e1) {
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Points WordBook at this activity on every start, after the init call in onCreate.
		WordBook.getInstance().setContext(this);
	}
	
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		} 
		super.onPause();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is consumed and returns true even when the shortcut button is absent.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			View menuButton = findViewById(R.id.optionmenu_shortcut);
	    	if(menuButton != null) {
	    		try {
		    		// callOnClick exists only from API 15, so older releases fall back to
		    		// performClick.
		    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		    			menuButton.callOnClick();
		    		}
		    		else {
		    			menuButton.performClick();
		    		}
				} catch (Exception e) {
				}
	    	} 
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	//显示更多菜单
	private boolean showOptionMenu(View v) {
		// Only a menu that is still showing is reused; a dismissed one is replaced by a new
		// instance on the next tap.
		if(optionMenu != null && optionMenu.isShowing()) {
			return true;
		}
		optionMenu = new ActionPopupMenu(this, 1);
		optionMenu.setOnItemClickListener((menu, itemId) -> onOptionMenuItemClick(menu, itemId));
		// Item ids 0 and 1 must match the branches in handleOptionMenuItem.
		optionMenu.addItem(0, 0, 0, getString(R.string.setting));
		optionMenu.addItem(0, 1, 0, getString(R.string.readme));
		optionMenu.showAt(v);
		optionMenu.setAnimationStyle(4);
		return true;
	}
	
	private void onOptionMenuItemClick(ActionPopupMenu menu, int itemId) {
		handleOptionMenuItem(itemId);
	}
	
	/**
	 * Returns false for any id other than 0 or 1 without starting an activity.
	 */
	private boolean handleOptionMenuItem(int itemId) {
		Intent intent;
		if(itemId == 0) {
			//设定
			intent = new Intent(this, SettingActivity.class);
		}
		else if(itemId == 1) {
			intent = new Intent(this, to_web_activity.class);
			Bundle bundle = new Bundle(); 
			bundle.putString("searchkey", "read_me");
			intent.putExtras(bundle);
		}
		else {
			return false;
		}
		this.startActivity(intent);
		return true;
	}
	
	//-----------------------------以下为页面事件处理-----------------------------//
	//根据词典等级查看等级信息
	private void showLevelInfo(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.level_name_title);
		String strMsg = getString(R.string.score_describe);
		// Line i pairs the i-th level name with AppUtils.getLevelThreshold(i), so the order of the
		// string array has to follow the threshold order.
		String[] levelArray = getResources().getStringArray(R.array.level_name_array);
		for (int i = 0; i < levelArray.length; i++) {
			strMsg += levelArray[i] + getString(R.string.score_beyond) + AppUtils.getLevelThreshold(i) + "\n";
		}
		builder.setMessage(strMsg);
		builder.setNeutralButton(R.string.ok, (dialog, which) -> {
			dialog.cancel();
		});
		builder.show();
		
	}
	
	
	//根据学习进度情况，显示任务
	private void showMissionDialog(View v) {
		// Entries are added in a fixed order the click handler depends on: the daily entry at
		// index 0, the festival message at index 1 only for a Chinese locale, then the
		// finish-learn entries.
		final List<String> missionList = new ArrayList<String>();
		final boolean isFestivalShow;
		long remainTime = 0;
		final SharedPreferences prefs = AppUtils.getPrefs(this);
		if(prefs != null) {
			long curTime = System.currentTimeMillis();
			// With no stored time the default is exactly one day ago, so diffDay becomes 1 and a
			// first-time user sees the daily entry as available.
			long lastDate = prefs.getLong("mission_everyday", curTime - 24 * 60 * 60 * 1000);   //1d=24*60*60*1000
			// Integer division gives whole days: a lastDate 30 hours ago yields 1, while 10 hours
			// ago yields 0 and a remainTime of 14 hours.
			long diffDay = (curTime - lastDate) / (24 * 60 * 60 * 1000);
			if(diffDay >= 1) {
				missionList.add(getString(R.string.mission_geteveryday));
			}
			else {
				remainTime = lastDate + 24 * 60 * 60 * 1000 - curTime;
				missionList.add(getString(R.string.mission_expeveryday));
			}
			if(getResources().getConfiguration().locale.getLanguage().equals("zh")) {
				missionList.add(AppUtils.getFestivalMessage(this));
				isFestivalShow = true;
			}
			else {
				isFestivalShow = false;
			}
			// getStringSet needs API 11; when the key is missing, the default set with the single
			// mission_finish_learn string is added.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Set<String> defSet = new HashSet<String>();  
				defSet.add(getString(R.string.mission_finish_learn));
				Set<String> finishLearn = prefs.getStringSet("mission_finish_learn", defSet);
				missionList.addAll(finishLearn);
			}
		}
		else {
			// With no preferences the list stays empty, so the dialog shows no items.
			isFestivalShow = false;
		}
		final String[] missionArray = missionList.toArray(new String[missionList.size()]);
		// A final copy of remainTime is needed for capture by the click lambda.
		final long remainTimeFinal = remainTime;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mission_title);
		builder.setIcon(R.drawable.cash);
		builder.setItems(missionArray, (dialog, which) -> {
			// Index 0 is the daily entry; unless its text equals the available-daily string, a
			// countdown is shown, otherwise mission_activity starts with startval 8, step 1 and
			// specials 100 and 300.
			if(which == 0) {
				int score01ForWeb = 100; 
				int score02ForWeb = 300; 
				if(!missionArray[which].equals(getString(R.string.mission_geteveryday))) {
					dialog.cancel();
					AlertDialog.Builder temp = new AlertDialog.Builder(this);
					temp.setTitle(R.string.mission_expeveryday);
					temp.setIcon(R.drawable.cash);	
					
					// For remainTimeFinal 50,400,000 ms: 50400 s, then 840 min and 0 s, then 14 h
					// and 0 min, which formats as "14 hour, 00 min, 00 sec".
					int remainS = (int)(remainTimeFinal / 1000);
					int remainM = remainS / 60;
					remainS = remainS % 60;
					int remainH = remainM / 60;
					remainM = remainM % 60;
					String strRemainTime;
					if(remainH > 0) {
						strRemainTime = String.format(Locale.US, "%02d hour, %02d min, %02d sec", remainH, remainM, remainS);
					}
					else if(remainM > 0) {
						strRemainTime = String.format(Locale.US, "%02d min, %02d sec", remainM, remainS);
					}
					else {
						strRemainTime = String.format(Locale.US, "%02d sec", remainS);
					}
					
					temp.setMessage(getString(R.string.mission_expeveryday_describe) + strRemainTime + 
							  getString(R.string.mission_webscore_describe1) + WordBook.getInstance().mHighScore + getString(R.string.mission_webscore_describe2));
					temp.setNeutralButton(R.string.ok, (tempdlg, tempwhich) -> {
						tempdlg.dismiss();
					});
					temp.show();
				}
				else {
					Intent intent = new Intent(this, mission_activity.class);
					intent.putExtra("title", missionArray[which]);
					intent.putExtra("startval", 8);
					intent.putExtra("step", 1);
					intent.putExtra("special1", score01ForWeb);
					intent.putExtra("special2", score02ForWeb);
					this.startActivity(intent);
				}
			}
			else if(isFestivalShow==true && which==1) {
				int score01ForWeb = 200; 
				int score02ForWeb = 400; 
				// Any festival text other than mission_festivalday starts mission_activity with
				// startval 16, step 2 and specials 200 and 400; the plain title shows the festival
				// list instead.
				if(!missionArray[which].equals(getString(R.string.mission_festivalday))) {
					Intent intent = new Intent(this, mission_activity.class);
					intent.putExtra("title", missionArray[which]);
					intent.putExtra("startval", 16);
					intent.putExtra("step", 2);
					intent.putExtra("special1", score01ForWeb);
					intent.putExtra("special2", score02ForWeb);
					this.startActivity(intent);
				}
				else {
					dialog.cancel();
					String[] holidayArray = getResources().getStringArray(R.array.mission_festival_array);
					String festivalDay = null;
					for(String holidayDes : holidayArray) {
						// Each array entry contributes the text after its first '='; entries
						// without '=' are skipped, and the rest are joined with commas inside
						// braces.
						int pos = holidayDes.indexOf('=');
						if(pos != -1) {
							if(festivalDay == null) {
								festivalDay = holidayDes.substring(pos+1);
							}
							else {
								festivalDay += "," + holidayDes.substring(pos+1);
							}
						}
					}
					//节日
					AlertDialog.Builder temp = new AlertDialog.Builder(this);
					temp.setTitle(R.string.mission_festivalday);
					temp.setIcon(R.drawable.cash);	
					temp.setMessage(getString(R.string.mission_festivalday_describe) + "{" + festivalDay + "}" +  
					  getString(R.string.mission_webscore_describe1) + WordBook.getInstance().mHighScore + getString(R.string.mission_webscore_describe2));
					temp.setNeutralButton(R.string.ok, (tempdlg, tempwhich) -> {
						tempdlg.dismiss();
					});
					temp.show();
				}
			}
			else {
				//完成学习词典任务
				int score01ForWeb = 500; 
				// Reached for the finish-learn entries and for index 1 when no festival entry
				// exists; custom entries launch with startval 40, step 5 and specials 500 and
				// 1000.
				int score02ForWeb = 1000; 
				if(!missionArray[which].equals(getString(R.string.mission_finish_learn))) {
					// Below API 11 tapping such an entry does nothing.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Intent intent = new Intent(this, mission_activity.class);
						intent.putExtra("title", missionArray[which]);
						intent.putExtra("startval", 40);
						intent.putExtra("step", 5);
						intent.putExtra("special1", score01ForWeb);
						intent.putExtra("special2", score02ForWeb);
						this.startActivity(intent);
					}
				}
				else {
					dialog.cancel();
					AlertDialog.Builder temp = new AlertDialog.Builder(this);
					temp.setTitle(R.string.mission_finish_learn);
					temp.setIcon(R.drawable.cash);	
					temp.setMessage(R.string.mission_finishlearn_describe);
					temp.setNeutralButton(R.string.ok, (tempdlg, tempwhich) -> {
						tempdlg.dismiss();
					});
					temp.show();
				}
			}
		});
		builder.show();
	}
	
	//打开排行榜
	private void openLeaderboard(View v) {
		// The button stays disabled until onResume re-enables it on return.
		v.setEnabled(false);
		Intent intent = new Intent(this, leaderboard.class);
		this.startActivity(intent);
	}
	
	private void openLearningPlan(View v) {
		v.setEnabled(false);
		Intent intent = new Intent(this, learningPlan.class);
		this.startActivity(intent);
	}
	

	//当前学习状态
	private void openCurrentLearningWord(View v) {
		// The button is disabled and a progress dialog shown before the load starts on a worker
		// thread.
		v.setEnabled(false);
		loadingDialog = ProgressDialog.show(studyplan_activity.this, 
        		null,getString(R.string.load_data));
		new Thread() {
			public void run() {
				try {
					AppState.getInstance().setLoadMode(-5);
					AppState.getInstance().loadData(studyplan_activity.this);
				} catch (Exception e) {
				} finally {
					// In finally, so the dialog is dismissed and explain_activity starts even when
					// loading throws.
					loadingDialog.dismiss();
					Intent intent = new Intent(studyplan_activity.this, explain_activity.class);
					HashMap<String, String> hash1 = new HashMap<String, String>();
					hash1.put("ItemName", "userdefined");
					// ItemName "userdefined" with ItemInfo "0" and the unit title from onResume
					// selects the current-plan list in explain_activity.
					hash1.put("ItemInfo", "0");
					hash1.put("ShowTitle", learningWordTitle);
					intent.putExtra("HashObject", hash1);
					studyplan_activity.this.startActivity(intent);
				}
			}
		}.start();
	}
	

	//当前学习进度
	private void openLearningProgress(View v) {
		v.setEnabled(false);
		loadingDialog = ProgressDialog.show(studyplan_activity.this, 
        		null,getString(R.string.load_data));
		new Thread() {
			public void run() {
				try {
					AppState.getInstance().setLoadMode(-5);
					AppState.getInstance().loadData(studyplan_activity.this);
				} catch (Exception e) {
				} finally {
					// Same pattern as openCurrentLearningWord: learningProgress opens whether or
					// not the load succeeded.
					loadingDialog.dismiss();
					Intent intent = new Intent(studyplan_activity.this, learningProgress.class);
					studyplan_activity.this.startActivity(intent);
				}
			}
		}.start();
	}
	
	//当前学习记录
	private void openLearningRecord(View v) {
		String storageState = Environment.getExternalStorageState();
        // The record screen opens only when external storage is mounted; otherwise a toast is
        // shown and the button stays enabled.
        if(storageState.equals(Environment.MEDIA_MOUNTED)){
        	v.setEnabled(false);
        	Intent intent1 = new Intent(this, learningRecord.class);
			this.startActivity(intent1);
        }
        else {
    		Toast.makeText(this.getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
    	}
	}
	
	//回忆测试
	private void showReviewDialog(View v) {
		if(reviewDialog != null && reviewDialog.isShowing()) {
			return;
		}
		// Each row is {days, within flag, minimum, maximum}, read by selectReviewTime; row 2 {7,
		// 0, 3, 5} means 7 days, no within flag, bounds 3 and 5.
		int[][] dateArray = {{3, 1, -20, 1}, {3, 0, -3, 2}, {7, 0, 3, 5}, {14, 0, 6, 10}, {30, 0, 11, 15}, {60, 0, 16, 20}, {180, 0, 21, 30}};
		// One zero per dateArray row, handed to fillReviewCounts; whatever it holds afterwards is
		// shown in parentheses beside each window.
		int[] rightRate = {0, 0, 0, 0, 0, 0, 0};
		AppState.getInstance().fillReviewCounts(dateArray, rightRate);
		
		List<String> divList = new ArrayList<String>();
		final String[] reviewDivArray = getResources().getStringArray(R.array.review_day_array);  //回忆测试的回忆时间段名称
		try {
			// Data is loaded synchronously here before the list is built, unlike the threaded
			// loaders above.
			AppState.getInstance().setLoadMode(-5);
			AppState.getInstance().loadData(this);
			// Every entry except the last gets the count at the same index; the last entry opens
			// the custom dialog and has no count.
			for (int i = 0; i < reviewDivArray.length - 1; i++) {
				divList.add(reviewDivArray[i] + " \t(" + rightRate[i] + ")");
			}
			divList.add(reviewDivArray[reviewDivArray.length - 1]);
		} catch (Exception e) {
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.review_word);
		builder.setIcon(R.mipmap.ic_launcher);
		final String[] divArray = divList.toArray(new String[divList.size()]);
		builder.setItems(divArray, (dialog, which) -> selectReviewTime(dateArray, reviewDivArray, dialog, which));
		
		reviewDialog = builder.create();
		reviewDialog.show();
	}
	//回忆测试查找出出题的(时间--最小得分--最大得分)
	private void selectReviewTime(int[][] dateArray, String[] reviewDivArray, DialogInterface dialog, int which) {
		dialog.dismiss();
		
		int nDateAllow, nDiffDay, nMinRight, nMaxRight;
		Intent intent;
		// Indexes 0 to 6 map to the dateArray rows; any other index, which is the custom entry,
		// builds the settings dialog.
		switch (which) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			{
				nDateAllow = dateArray[which][0];
				nDiffDay = dateArray[which][1];
				// Adding 50 keeps each bound non-negative: row 0's minimum -20 becomes 30 and its
				// maximum 1 becomes 51.
				nMinRight = dateArray[which][2] + 50;
				nMaxRight = dateArray[which][3] + 50;
				// Row 2 packs as 53<<16 + 55<<8 + 7 = 3,473,408 + 14,080 + 7 = 3,487,495.
				int nReviewTime = (nMinRight << 16) + (nMaxRight << 8) + nDateAllow;
				intent = new Intent(this, explain_activity.class);
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("ItemName", "reviewWord");
				// Only row 0 has a non-zero flag, so only it adds ItemDateBy "Within".
				if (nDiffDay > 0) {
					hash.put("ItemDateBy", "Within");
				}
				hash.put("ItemInfo", String.valueOf(nReviewTime));
				hash.put("ShowTitle", reviewDivArray[which]);
				intent.putExtra("HashObject", hash);
				studyplan_activity.this.startActivity(intent);
				break;
			}
			default: {
				//回忆天数自定义范围
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.review_word);
				builder.setIcon(R.mipmap.ic_launcher);
				
				LinearLayout dlgLine = new LinearLayout(this);
				dlgLine.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout oneLine = new LinearLayout(this);
				oneLine.setOrientation(LinearLayout.HORIZONTAL);
				// The three radio buttons sit in separate LinearLayouts rather than a RadioGroup,
				// so the click listeners below uncheck the other two by hand.
				final RadioButton alldayRadioBtn = new RadioButton(this);
				alldayRadioBtn.setText(R.string.review_day_day);
				oneLine.addView(alldayRadioBtn);
				final Button dayCountBtn = new Button(this);
				SharedPreferences prefs = AppUtils.getPrefs(this);
				// Every control starts from saved preferences: 3 days, 3 recent days, empty dates,
				// and bounds -5 and 50.
				dayCountBtn.setText(String.valueOf(prefs.getInt("review_word_day", 3)));
				dayCountBtn.setOnClickListener(v -> showReviewDayPicker(dayCountBtn, v));
				oneLine.addView(dayCountBtn);
				dlgLine.addView(oneLine);
				
				LinearLayout twoLine = new LinearLayout(this);
				twoLine.setOrientation(LinearLayout.HORIZONTAL);
				final RadioButton nearRadioBtn = new RadioButton(this);
				nearRadioBtn.setText(R.string.review_day_near);
				twoLine.addView(nearRadioBtn);
				final Button nearCountBtn = new Button(this);
				nearCountBtn.setText(String.valueOf(prefs.getInt("review_word_day_in", 3)));
				nearCountBtn.setOnClickListener(v -> showInReviewDayPicker(nearCountBtn, v));
				twoLine.addView(nearCountBtn);
				dlgLine.addView(twoLine);
				
				LinearLayout threeLine = new LinearLayout(this);
				threeLine.setOrientation(LinearLayout.HORIZONTAL);
				final RadioButton rangeRadioBtn = new RadioButton(this);
				rangeRadioBtn.setText(R.string.review_day_range);
				threeLine.addView(rangeRadioBtn);
				final Button date1CountBtn = new Button(this);
				//获取已记忆的前次选择的日期设定
				date1CountBtn.setText(prefs.getString("review_word_date1", ""));
				date1CountBtn.setOnClickListener(v -> showStartDatePicker(date1CountBtn, v));
				threeLine.addView(date1CountBtn);
				TextView lineTextView = new TextView(this);
				lineTextView.setText("~");
				threeLine.addView(lineTextView);
				final Button date2CountBtn = new Button(this);
				//获取已记忆的前次选择的日期设定
				date2CountBtn.setText(prefs.getString("review_word_date2", ""));
				date2CountBtn.setOnClickListener(v -> showEndDatePicker(date2CountBtn, v));
				threeLine.addView(date2CountBtn);
				dlgLine.addView(threeLine);
				
				//获取已记忆的前次选择的回忆测试天数选项type: 1-day 2-in 3-range
				int nReviewType = prefs.getInt("review_word_by", 1);
				switch (nReviewType) {
					case 1: {
						//按天数时
						alldayRadioBtn.setChecked(true);
						break;
					}
					case 2: {
						//按最近天数时
						nearRadioBtn.setChecked(true);
						break;
					}
					case 3: {
						//按日期区间时
						rangeRadioBtn.setChecked(true);
						break;
					}
				}
				alldayRadioBtn.setOnClickListener(v -> {
					nearRadioBtn.setChecked(false);
					rangeRadioBtn.setChecked(false);
				});
				nearRadioBtn.setOnClickListener(v -> {
					alldayRadioBtn.setChecked(false);
					rangeRadioBtn.setChecked(false);
				});
				rangeRadioBtn.setOnClickListener(v -> {
					alldayRadioBtn.setChecked(false);
					nearRadioBtn.setChecked(false);
				});
				
				//回忆测试多少才合格的选项
				LinearLayout fourLine = new LinearLayout(this);
				fourLine.setOrientation(LinearLayout.HORIZONTAL);
				final CheckBox passResultBtn = new CheckBox(this);
				passResultBtn.setText(R.string.review_day_answer_range);
				// The checkbox decides whether the two bound buttons are used or replaced by fixed
				// defaults when saving.
				boolean isCheckRight = prefs.getBoolean("review_word_min_max", true);
				passResultBtn.setChecked(isCheckRight);
				fourLine.addView(passResultBtn);
				final Button resultCountBtn1 = new Button(this);
				resultCountBtn1.setText(String.valueOf(prefs.getInt("review_word_min", -5)));
				resultCountBtn1.setOnClickListener(v -> showMinAnswerPicker(resultCountBtn1, v));
				fourLine.addView(resultCountBtn1);
				TextView textSign = new TextView(this);
				textSign.setText("~");
				fourLine.addView(textSign);
				final Button resultCountBtn2 = new Button(this);
				resultCountBtn2.setText(String.valueOf(prefs.getInt("review_word_max", 50)));
				resultCountBtn2.setOnClickListener(v -> showMaxAnswerPicker(resultCountBtn2, v));
				fourLine.addView(resultCountBtn2);
				dlgLine.addView(fourLine);
				
				
				builder.setView(dlgLine);
				
				// The positive button hands every control to confirmReviewSettings, which reads
				// their current texts.
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmReviewSettings(nearRadioBtn, nearCountBtn, rangeRadioBtn, date1CountBtn, date2CountBtn, 
					  dayCountBtn, resultCountBtn1, resultCountBtn2, passResultBtn, dialog, which);
					}
				});
				
				builder.setNegativeButton(R.string.cancel, (dialog2, which2) -> {
					dialog2.cancel();
				});
				builder.show();
			}
		}
	}
	
	/*
	 *时间框的单击事件 
	 */
	private void showReviewDayPicker(final Button dayCountBtn, View v) {
		SharedPreferences prefs = AppUtils.getPrefs(this);
		// The picker starts from the saved value, not the button text, so a value chosen but not
		// yet confirmed is not the starting point when the picker is reopened.
		int defFresh = prefs.getInt("review_word_day", 3); 
		AppUtils.showRangeDialog(this, 0, 180, defFresh, "days", value -> {
			dayCountBtn.setText(String.valueOf(value));
		});
	}
	
	//最近天数框的单击事件
	private void showInReviewDayPicker(final Button nearCountBtn, View v) {
		SharedPreferences prefs = AppUtils.getPrefs(this);
		int defDayIn = prefs.getInt("review_word_day_in", 3); 
		// Recent days range from 1 to 180, while the plain day count allows 0.
		AppUtils.showRangeDialog(this, 1, 180, defDayIn, "days", value -> {
			nearCountBtn.setText(String.valueOf(value));
		});
	}
	
	//开始日期框的单击事件
	private void showStartDatePicker(final Button date1CountBtn, View v) {
		try {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			//早于9个月前的日期显示为∞
			int minMonths = year * 12 + month - 9;
			DatePickerDialog.OnDateSetListener listener = (DatePicker picker, int selYear, int selMonth, int selDay) -> {
				// Calendar months are 0-based, hence selMonth + 1 in the MM/dd text.
				String strDate = selYear * 12 + selMonth < minMonths ? "\u221e"
						: String.format(Locale.getDefault(), "%02d/%02d", selMonth + 1, selDay);
				date1CountBtn.setText(strDate);
			};
			new DatePickerDialog(this, listener, year, month, day).show();
		} catch (Exception e) {
		}
	}
	
	//结束日期框的单击事件
	private void showEndDatePicker(final Button date2CountBtn, View v) {
		try {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			//早于9个月前的日期显示为∞
			int minMonths = year * 12 + month - 9;
			DatePickerDialog.OnDateSetListener listener = (DatePicker picker, int selYear, int selMonth, int selDay) -> {
				String strDate = selYear * 12 + selMonth < minMonths ? "\u221e"
						: String.format(Locale.getDefault(), "%02d/%02d", selMonth + 1, selDay);
				date2CountBtn.setText(strDate);
			};
			new DatePickerDialog(this, listener, year, month, day).show();
		} catch (Exception e) {
		}
	}
	
	//最小回答次数框的单击事件
	private void showMinAnswerPicker(final Button resultCountBtn1, View v) {
		SharedPreferences prefs = AppUtils.getPrefs(this);
		int defMin = prefs.getInt("review_word_min", -5); 
		// Bounds range from -20 to 200; after the +50 offset applied on save they span 30 to 250
		// and fit in the 8 bits each field gets in the packed value.
		AppUtils.showRangeDialog(this, -20, 200, defMin, "times", value -> {
			resultCountBtn1.setText(String.valueOf(value));
		});
	}
	
	//最大回答次数框的单击事件
	private void showMaxAnswerPicker(final Button resultCountBtn2, View v) {
		SharedPreferences prefs = AppUtils.getPrefs(this);
		int defMax = prefs.getInt("review_word_max", 50); 
		AppUtils.showRangeDialog(this, -20, 200, defMax, "times", value -> {
			resultCountBtn2.setText(String.valueOf(value));
		});
	}
	
	public void confirmReviewSettings(final RadioButton nearRadioBtn, 
									  final Button nearCountBtn, 
								      final RadioButton rangeRadioBtn, 
								      final Button date1CountBtn, 
								      final Button date2CountBtn, 
								      final Button dayCountBtn, 
								      final Button resultCountBtn1, 
								      final Button resultCountBtn2, 
								      final CheckBox passResultBtn, 
								      DialogInterface dialog, 
								      int which) {		
    	// Forwards unchanged to saveReviewSettings.
    	saveReviewSettings(nearRadioBtn, nearCountBtn, rangeRadioBtn, date1CountBtn, date2CountBtn,
    							dayCountBtn, resultCountBtn1, resultCountBtn2, passResultBtn, dialog, which);
    }

	//保存用户设定的设定值
	private void saveReviewSettings(final RadioButton nearRadioBtn, 
									final Button nearCountBtn, 
									final RadioButton rangeRadioBtn, 
									final Button date1CountBtn, 
									final Button date2CountBtn, 
									final Button dayCountBtn, 
									final Button resultCountBtn1, 
									final Button resultCountBtn2, 
									final CheckBox passResultBtn, 
									final DialogInterface dialog, 
									final int which) {
		dialog.dismiss();
		SharedPreferences.Editor shared = AppUtils.getPrefsEditor(this);
		int nReviewPlan = 0;
		int nReviewType = 0;
		int nMinRight = 0;
		int nMaxRight = 0;
		int nDateAllow = 0;
		String strShowTitle = "";
		HashMap<String, String> itemHash = new HashMap<String, String>();
		itemHash.put("ItemName", "reviewWord");
		
		//设定总共回忆的天数
		if(nearRadioBtn.isChecked() == true) {
			nReviewType = 2;
			// Integer.valueOf throws on non-numeric text, which stops the method before anything
			// is applied or launched; the texts normally come from the pickers or preferences.
			nDateAllow = Integer.valueOf(nearCountBtn.getText().toString().trim());
			shared.putInt("review_word_day_in", nDateAllow);
			itemHash.put("ItemDateBy", "Within");
		}
		else if(rangeRadioBtn.isChecked() == true) {
			nReviewType = 3;
			String strDate1 = date1CountBtn.getText().toString().trim();
			// Empty dates are not stored, so the earlier saved date survives, yet the empty text
			// is still passed in the hash.
			if(!strDate1.equals("")) {
				shared.putString("review_word_date1", strDate1);
			}
			String strDate2 = date2CountBtn.getText().toString().trim();
			if(!strDate2.equals("")) {
				shared.putString("review_word_date2", strDate2);
			}
			itemHash.put("ItemDate1", strDate1);
			itemHash.put("ItemDate2", strDate2);
			// Range mode sets its title here, and the title branches below skip type 3, so it is
			// not overwritten; nDateAllow stays 0 in this mode.
			strShowTitle = getString(R.string.review_day_range);
			itemHash.put("ShowTitle", strShowTitle);
		}
		else {
			nReviewType = 1;
			nDateAllow = Integer.valueOf(dayCountBtn.getText().toString().trim());
			shared.putInt("review_word_day", nDateAllow);
		}
		shared.putInt("review_word_by", nReviewType);
		
		//设定每个回合记忆以后通过的回答率
		String minResult = resultCountBtn1.getText().toString().trim();
		String maxResult = resultCountBtn2.getText().toString().trim();
		nMinRight = Integer.valueOf(minResult);
		nMaxRight = Integer.valueOf(maxResult);
		
		//设定回合记忆是否默认还是用户自行定义
		boolean bCheckRight = passResultBtn.isChecked();
		shared.putBoolean("review_word_min_max", bCheckRight);
		// When checked, the chosen bounds are saved and shown in the title next to the day count.
		if(bCheckRight == true) {
			//用户自行定义
			shared.putInt("review_word_min", nMinRight);
			shared.putInt("review_word_max", nMaxRight);
			
			if(nReviewType != 3) {
				strShowTitle = String.format(getString(R.string.review_day_user2), nDateAllow, nMinRight, nMaxRight);
				itemHash.put("ShowTitle", strShowTitle);
			}
		}
		else {
			//系统默认值
			nMinRight = -50;
			nMaxRight = 202;

			if(nReviewType != 3) {
				strShowTitle = String.format(getString(R.string.review_day_user1), nDateAllow);
				itemHash.put("ShowTitle", strShowTitle);
			}
		}
		// Preferences are written before the launch so the next custom dialog shows these choices.
		shared.apply();
		
		//达成率加50，天数放入指定位置
		nMinRight += 50;
		nMaxRight += 50;
		// Day mode with 3 days and bounds -5 and 50 packs as 45<<16 + 100<<8 + 3 = 2,949,120 +
		// 25,600 + 3 = 2,974,723.
		nReviewPlan = (nMinRight << 16) + (nMaxRight << 8) + nDateAllow;
		itemHash.put("ItemInfo", String.valueOf(nReviewPlan));
		
		Intent intent = new Intent(this, explain_activity.class);
		intent.putExtra("HashObject", itemHash);
		studyplan_activity.this.startActivity(intent);
	}
}
