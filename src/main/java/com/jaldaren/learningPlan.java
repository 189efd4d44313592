/*
 * Edits a learning plan on one screen: where the words come from, the learning unit and type,
 * sorting, quality and minimum counts, start date, test count, time limits, wrong-answer reset and
 * a reminder alarm. onCreate wires the controls to handlers, then loadSettings fills fields and
 * views from the working preferences file named by PREFS_TEMP. Handlers update fields and labels
 * and set changed, and saveSettings writes the fields and view states back. Numbered slot files
 * can be loaded or saved through the options popup. The alarm fields year through minute are kept
 * in step with alarmSettings and applied through updateLabels.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.picker.ActionPopupMenu;

import app.wordbook.AppState;

import com.alarm.AlarmDays;
import com.alarm.AlarmSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.my_folder.SyncHelper;
import com.valrivel.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Keeps the plan being edited partly in fields and partly in view state. saveSettings reads both,
 * so radio groups and check boxes that have no field are read straight from their views when
 * saving.
 */
public class learningPlan extends Activity{
	// === Constants ===
	private static final int DIALOG_ALARM1 = 680;
	/**
	 * Request ids for showDialog: 680 opens the alarm date picker, 681 the alarm time picker and
	 * 682 the weekday chooser. onCreateDialog and onPrepareDialog switch on these values.
	 */
	private static final int DIALOG_ALARM2 = 681;
	private static final int DIALOG_ALARM3 = 682;
	/**
	 * Name of the preferences file that holds the working plan. loadSettings reads it at start-up,
	 * and OK or a confirmed Back writes it. Slot files named "jm_plan" plus an index are separate
	 * files.
	 */
	private static final String PREFS_TEMP = "koreanmemo";
	// === UI ===
	private Button dateButton;
	private Button timeButton;
	// === Alarm ===
	private AlarmSettings alarmSettings;
	private AlarmDays alarmDays;
	private GregorianCalendar calendar;

	/**
	 * Alarm date and time parts split out of alarmSettings in loadSettings. Each picker listener
	 * overwrites one group and rebuilds calendar from all five, so month is zero-based as Calendar
	 * counts it.
	 */
	private int year, month, day, hour, minute;

	private AdView adView = null;

	private List<Map<String, String>> words = null;

	/**
	 * Index into the built-in word lists, or -1 when a user book from userClassifies is selected.
	 * With -1, selectedClassify holds the book name, which saveSettings stores next to the index.
	 */
	private int objectIndex = 0;
	private String selectedClassify = null; // [User Classify] selected classify name
	private int sortingOrder = 0;
	private CheckBox testCountCheck = null;
	private CheckBox timeLimitCheck = null;
	private RadioGroup timeLimitGroup = null;
	private RadioButton byTotalButton = null;
	private RadioButton byEachButton = null;
	/**
	 * 0 means one limit for the whole test (totalTimeLimit) and 1 means a limit per question
	 * (eachTimeLimit). loadSettings defaults it to 1, and the range dialog and both labels switch
	 * on it.
	 */
	private int timeLimitStyle = 0;
	private int totalTimeLimit = 60;
	private int eachTimeLimit = 8;
	/**
	 * Set by the range and date setters. Once it is set, hasUnsavedChanges returns true without
	 * checking any view.
	 */
	private boolean changed = false;

	// ==== [User Classify] analyzer ======
	private ArrayList<String> userClassifies = null;
	// ====== pop up menu  =====
	private ActionPopupMenu popupMenu = null;

	// ==== setting ======
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this, newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which follows; the platform
		// throws if it is called after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(this);
		setContentView(R.layout.learning_plan);

		// Full screen and ads both hinge on AppUtils.isOptionOne. When it is false, the status bar
		// is hidden here and an ad banner is added at the end of onCreate.
		if (!AppUtils.isOptionOne(this)) {
			final Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		SharedPreferences prefs = AppUtils.getPrefs(this);
		// background gradient
		if (prefs != null) {
			// Any failure while building the two-colour vertical gradient is swallowed, so the
			// container keeps its layout background.
			try {
				View view = (View)findViewById(R.id.setcontainer);
				int colors[] = new int[2];
				colors[0] = 0xFFFFDB9D;
				colors[1] = 0xFFC6F89A;
				GradientDrawable backColor = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				backColor.setCornerRadius(0f);
				// setBackground needs API 16; older versions go through the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					// Jelly Bean
					view.setBackground(backColor);
				} else { 
					// pre Jelly Bean
					view.setBackgroundDrawable(backColor);
				}
			} catch (Exception e) {
			}
		}

		ImageView iv = (ImageView)findViewById(R.id.ivMenu);
		if (iv != null) {
			iv.setOnClickListener(v -> showOptionsMenu(v));
		}

		// === spinner 1: learning object ===
		//spinner
		Spinner objectSpinner = (Spinner) findViewById(R.id.learningobject_spinner);

		// [User Classify] search my folder
		final SyncHelper m_fileLib = new SyncHelper();
		// The book list is read once here. The spinner listener and loadSettings both translate
		// spinner positions using its size.
		userClassifies = m_fileLib.getBookNames();


		// User books come first in the spinner, followed by the built-in learning objects. A
		// position below userClassifies.size() is therefore a user book, and higher positions are
		// offset by that size.
		ArrayList<String> classifyNames = new ArrayList<String>(userClassifies);
		classifyNames.addAll(Arrays.asList(this.getResources().getStringArray(R.array.learningobject_array)));
		// adapt
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, classifyNames);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		objectSpinner.setAdapter(adapter);
		objectSpinner.setPromptId(R.string.selectlearningobject);
		objectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int id_s, long arg3) {
				// [User Classify] spinnerIndex = -1 : user classified, normal classify, over x than the user classified size
				int spinnerIndex = id_s; // spinner selected index
				// With three user books, position 1 picks the second book, stores its name and
				// sets the index to -1. Position 4 clears selectedClassify and gives built-in
				// index 4 - 3 = 1.
				if (userClassifies != null) {
					if (userClassifies.size() > spinnerIndex) {
						selectedClassify = userClassifies.get(spinnerIndex);
						spinnerIndex = -1; // user classified selected
					} else {
						spinnerIndex = spinnerIndex - userClassifies.size();
						selectedClassify = null; // selected classify normal classify
					}
				} 

				if (objectIndex != spinnerIndex) {
					objectIndex = spinnerIndex;
				} 
				String str = getString(R.string.selectlearningobject);
				// Only built-in lists are counted here. When a user book is selected, the label
				// shows just the prompt text and words is left as it was.
				if (objectIndex != -1) {
					words = AppState.getInstance().getWordList(objectIndex);
					str = str+","+getString(R.string.match_head)+words.size()+getString(R.string.unit_words);
				}
				TextView text1 = (TextView)findViewById(R.id.textView1);
				text1.setText(str);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// === button 1: quality === 
		Button qualityButton = (Button) findViewById(R.id.btnLearningquality);
		qualityButton.setOnClickListener(v -> onQualityClick(v));


		// === spinner 2: sorting ===
		//spinner
		Spinner sortingSpinner = (Spinner) findViewById(R.id.spnBookSorting);
		// Sorting choices come from a fixed resource array. The selected position is kept as is in
		// sortingOrder and saved under "m_nLearningSorting".
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.plan_sorting_array, R.layout.spinner_item);
		adapter2.setDropDownViewResource(R.layout.spinner_item);
		sortingSpinner.setAdapter(adapter2);
		sortingSpinner.setPromptId(R.string.sorting_word);
		sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int id_s, long arg3) {
				sortingOrder = id_s;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// === button 1: at least === 
		Button atLeastButton = (Button) findViewById(R.id.btnLearningAtleast);
		atLeastButton.setOnClickListener(v -> onAtLeastClick(v));

		// === button 2: date picker === 
		Button datePickerButton = (Button) findViewById(R.id.btnDatePicker);
		datePickerButton.setOnClickListener(v -> onDateButtonClick(v));


		// === Alarm setting start ===
		alarmSettings = new AlarmSettings(this);
		// Loads the alarm from the app-wide preferences first. loadSettings loads it again from
		// the plan file, and those later values are the ones shown.
		alarmSettings.load(prefs);
		// Get current calendar
		alarmDays = new AlarmDays(this);
		calendar = new GregorianCalendar();

		// Alarm checkbox
		CheckBox checkbox = (CheckBox) findViewById(R.id.alarm_checkbox);
		checkbox.setChecked(alarmSettings.isEnabled());
		// Toggling goes through onAlarmToggled, which can undo the change when the overlay
		// permission is missing.
		checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> onAlarmToggled(buttonView, isChecked));

		// Frequency spinner
		occurrenceSpinner = (Spinner) findViewById(R.id.occurence_spinner);
		occurrenceSpinner.setSelection(alarmSettings.getOccurrence());
		occurrenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				// The comparison stops a callback that reports the stored position from
				// rescheduling. Only a real change stores the new occurrence and refreshes labels
				// and the schedule.
				if (position != alarmSettings.getOccurrence()) {
					alarmSettings.setOccurrence(position);
					updateLabels();
				}
			}

			public void onNothingSelected(AdapterView parent) {
			}
		});

		// Schedule button
		dateButton = (Button) findViewById(R.id.date_button);
		// The schedule button opens a date picker or a weekday chooser, depending on the current
		// occurrence.
		dateButton.setOnClickListener(v -> onScheduleClick(v));

		// Time button
		timeButton = (Button) findViewById(R.id.time_button);
		timeButton.setOnClickListener(v -> onTimeButtonClick(v));
		// === Alarm setting end ===

		// === button  test count === 
		Button testCountButton = (Button) findViewById(R.id.btnTestCount);
		testCountButton.setOnClickListener(v -> onTestCountClick(v));

		// === button  time limit === 
		Button timeLimitButton = (Button) findViewById(R.id.btnTimeLimit);
		timeLimitButton.setOnClickListener(v -> onTimeLimitClick(v));


		// The two radio buttons get separate click handlers instead of a group listener. Each
		// handler switches timeLimitStyle and moves the number into its own label.
		byTotalButton = (RadioButton)findViewById(R.id.RBByTotal);
		byTotalButton.setOnClickListener(v -> onByTotalClick(v));

		byEachButton = (RadioButton)findViewById(R.id.RBByEach);
		byEachButton.setOnClickListener(v -> onByEachClick(v));

		// === check box time limit ===
		timeLimitCheck = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
		// The check box only shows or hides the time limit options. Its checked state is read from
		// the view by saveSettings and hasUnsavedChanges.
		timeLimitCheck.setOnClickListener(v -> onTimeLimitCheckClick(v));


		// === OK / Cancel buttons ===
		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(v -> onOkClick(v));

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(v -> onCancelClick(v));

		// load the current plan settings
		loadSettings(PREFS_TEMP);

		// loadSettings, called just above, uses userClassifies, alarmSettings, calendar,
		// occurrenceSpinner, dateButton, timeButton, byTotalButton, byEachButton and
		// timeLimitCheck, so all of them must be assigned earlier in this method. Clearing the
		// flag afterwards makes the loaded state count as unchanged.
		changed = false;

		// ad view
		try {
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.linearLayoutAdmob);
			// When isOptionOne is true, the ad area is hidden and adView stays null. The lifecycle
			// methods below check for that before forwarding.
			if (AppUtils.isOptionOne(this) ) { 
				layout.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}

			// set ad unit id and ad size
			if (adView != null && layout != null) {
				// The unit id and size are set before the banner is added and loaded, since loadAd
				// needs both.
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);

				layout.addView(adView);
		   		// generate ad request
				AdRequest adrequest = new AdRequest.Builder().build();

				// load advertisement
				adView.loadAd(adrequest);
			}
		} catch (Exception ex) {

		}
	}



	@Override
	public void onDestroy() {
		// Destroys the banner before the activity goes and drops the reference, so pause and
		// resume can no longer reach it.
		if (adView != null) {
			adView.destroy();
		}
		adView = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The banner is resumed after the superclass call here and paused before it in onPause, so
		// it runs only while the activity is in the foreground.
		if (adView != null) {
			adView.resume();
		}
	}



	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}


	/**
	 * <pre>
	 * Save Settings
	 * </pre>
	 */
	protected void saveSettings(final String FILENAME) {
		// Writes every plan value into the named file: PREFS_TEMP for the working plan or a
		// "jm_plan" slot. Each radio group maps its checked id to a small integer. A group with
		// nothing checked returns -1, matches no case and stores 0.
		SharedPreferences prefs = getSharedPreferences(FILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("m_nLearningObjectSelect", objectIndex);

		// The book name is written only while a user book is selected; otherwise any earlier name
		// in the file stays. loadSettings reads it only when the stored index is -1.
		if(selectedClassify != null) { // [User Classify]
			editor.putString("m_sUserClassifyObjective", selectedClassify);
		}

		// learning unit
		int value = 0;
		RadioGroup rdg = (RadioGroup)findViewById(R.id.radioLearnUnitGroup);
		if (rdg != null) {
			switch(rdg.getCheckedRadioButtonId()) {
			case R.id.RBbyDay:
				value = 0;
				break;
			case R.id.RBbyWeek:
				value = 1;
				break;
			case R.id.RBbyMonth:
				value = 2;
				break;
			}
		}
		editor.putInt("m_nLearningUnit", value);


		// learning type
		value = 0;
		rdg = (RadioGroup)findViewById(R.id.radioLearnTypeGroup);
		if (rdg != null) {
			switch(rdg.getCheckedRadioButtonId()) {
			case R.id.RBbyOrder:
				value = 0;
				break;
			case R.id.RBbyInterval:
				value = 1;
				break;
			}
		}
		editor.putInt("m_nLearningCType", value);

		editor.putInt("m_nLearningSorting", sortingOrder);

		value = 0;
		rdg = (RadioGroup)findViewById(R.id.rdg_ascend_descend_sorting);
		if (rdg != null) {
			switch(rdg.getCheckedRadioButtonId()) {
			case R.id.RBbyAscend_Sort:
				value = 0;
				break;
			case R.id.RBbyDescend_Sort:
				value = 1;
				break;
			}
		}
		editor.putInt("m_nLearningAscendDescend", value);


		editor.putInt("m_nLearningQuality", this.quality);

		editor.putInt("m_nLearningAtleast", this.atLeast);

		editor.putLong("m_beginningDate", beginningDate);

		// These locals shadow the fields of the same name but look up the same view ids, so both
		// refer to the same check boxes.
		CheckBox testCountCheck = (CheckBox) findViewById(R.id.chkBtnTestCount);
		editor.putBoolean("m_bBtnTestCount", testCountCheck.isChecked());
		editor.putInt("test_count", testCount);

		editor.putInt("test_timelimit", totalTimeLimit);
		editor.putInt("test_eachtimelimit", eachTimeLimit);
		editor.putInt("timelimit_style", timeLimitStyle);

		CheckBox timeLimitCheck = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
		editor.putBoolean("m_bTimeLimit", timeLimitCheck.isChecked());

		CheckBox wrongResetCheck = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		editor.putBoolean("m_bWrongReset", wrongResetCheck.isChecked());

		// alarmSettings writes its own keys into this editor, so the alarm is stored with the plan
		// and committed by the apply that follows.
		alarmSettings.save(editor);

		// Commit the edits!
		editor.apply();
	}


	// Load settings
	protected void loadSettings(final String FILENAME) {
		// Reads the named file and pushes each value into both fields and views. Missing keys fall
		// back to defaults: quality 25, at least 2, test count 10, total limit 60 and per-question
		// limit 8.
		SharedPreferences prefs = getSharedPreferences(FILENAME, MODE_PRIVATE);

		// learning object 
		final Spinner objectSpinner = (Spinner) findViewById(R.id.learningobject_spinner);
		// A stored -1 means a user book. Its saved name is searched in userClassifies and the
		// spinner moves there, or to 0 when the name is missing or gone. A built-in index is
		// shifted past the user books: index 2 with three books gives position 5, or 0 if the
		// spinner has no such row.
		objectIndex = prefs.getInt("m_nLearningObjectSelect", 0);
		if (userClassifies != null) {
			if (objectIndex == -1) { // userClassified latest
				int i = 0;
				int spinnerIndex = 0;

				selectedClassify = prefs.getString("m_sUserClassifyObjective", null);
				if (selectedClassify != null) {
					boolean find = false;
					for (String classify : userClassifies) {
						if (classify.equals(selectedClassify)) {
							spinnerIndex = i;
							find = true;
							break;
						}
						i++;
					}
					if (!find) {
						spinnerIndex = 0;
					}
				}
				// setSelection only moves the spinner. The selection listener recomputes
				// objectIndex and selectedClassify from the final position when it fires.
				objectSpinner.setSelection(spinnerIndex);
			} else { 
				int spinnerIndex = objectIndex+userClassifies.size(); // over than the user classified
				if (objectSpinner.getCount() <= spinnerIndex) {
					spinnerIndex = 0;
				}

				objectSpinner.setSelection(spinnerIndex);
			}
		} else {
			// Without a user book list, -1 or an index past the spinner's rows resets to the first
			// built-in list.
			if (objectIndex == -1 || objectSpinner.getCount() <= objectIndex) {
				objectIndex = 0;
			}
			objectSpinner.setSelection(objectIndex);
		}


		// learning unit
		int objectdata = prefs.getInt("m_nLearningUnit", 0);
		RadioGroup rdg = (RadioGroup)findViewById(R.id.radioLearnUnitGroup);
		if (rdg != null) {
			if (objectdata == 0) {
				rdg.check(R.id.RBbyDay);
			} else if (objectdata == 1) {
				rdg.check(R.id.RBbyWeek);
			} else if (objectdata == 2) {
				rdg.check(R.id.RBbyMonth);
			}
		}

		// quality
		this.quality = prefs.getInt("m_nLearningQuality", 25);
		this.qualityText = (TextView) findViewById(R.id.learningquality);
		qualityText.setText(this.getString(R.string.learningquality1)+quality+this.getString(R.string.learningquality2));

		// learning type
		objectdata = prefs.getInt("m_nLearningCType", 0);
		rdg = (RadioGroup)findViewById(R.id.radioLearnTypeGroup);
		if (rdg != null) {
			if (objectdata == 0) {
				rdg.check(R.id.RBbyOrder);
			} else if (objectdata == 1) {
				rdg.check(R.id.RBbyInterval);
			}
		}


		// The stored sorting position is used only if the adapter has that many rows. Otherwise,
		// or on any exception, sortingOrder becomes 0 and the spinner keeps its current row.
		try {
			this.sortingOrder = prefs.getInt("m_nLearningSorting", 0);
			Spinner sortingSpinner = (Spinner) findViewById(R.id.spnBookSorting);
			int example = sortingSpinner.getAdapter().getCount();
			if (example > this.sortingOrder) {
				sortingSpinner.setSelection(sortingOrder);
			} else {
				this.sortingOrder = 0;
			}
		} catch (Exception exr) {
			this.sortingOrder = 0;
		}

		objectdata = prefs.getInt("m_nLearningAscendDescend", 0);
		rdg = (RadioGroup)findViewById(R.id.rdg_ascend_descend_sorting);
		if (rdg != null) {
			if (objectdata == 0) {
				rdg.check(R.id.RBbyAscend_Sort);
			} else if (objectdata == 1) {
				rdg.check(R.id.RBbyDescend_Sort);
			} 
		}


		// learning atleast
		this.atLeast = prefs.getInt("m_nLearningAtleast", 2);
		this.atLeastText = (TextView) findViewById(R.id.learningAtleast);
		atLeastText.setText(this.getString(R.string.learningatleast)+atLeast+this.getString(R.string.unit_times));


		// learning wrong test reset select
		CheckBox wrongResetCheck = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		wrongResetCheck.setChecked(prefs.getBoolean("m_bWrongReset", true));


		// learning date
		beginningDate = prefs.getLong("m_beginningDate", 0);
		String s = "";
		if (beginningDate == 0) {
			try {
				Calendar beginningCal = new GregorianCalendar();
				beginningCal.set(Calendar.HOUR_OF_DAY, 0);
				beginningCal.set(Calendar.MINUTE, 0);
				beginningCal.set(Calendar.SECOND, 0);
				beginningCal.set(Calendar.MILLISECOND, 0);
				Date dateVal = beginningCal.getTime();
				beginningDate = dateVal.getTime();
			} catch (Exception ex) {
				// get milli seconds;
				long milliSeconds = System.currentTimeMillis();
				long oneDayMillisecondValue = 1000*60*60*24;
				long todayMillis = (milliSeconds/oneDayMillisecondValue)*oneDayMillisecondValue;
				beginningDate = todayMillis;
			}
		}

		Date date = new Date(beginningDate);
		// SimpleDateFormat uses the device's default locale and time zone, so the button shows the
		// stored instant as that zone's calendar date.
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
		s = (df2.format(date));
		Button datePickerButton = (Button) findViewById(R.id.btnDatePicker);
		datePickerButton.setText(s);

		// learning testcount check
		testCountCheck = (CheckBox) findViewById(R.id.chkBtnTestCount);
		testCountCheck.setChecked(prefs.getBoolean("m_bBtnTestCount", false));
		testCount = prefs.getInt("test_count", 10);
		testCountCheck.setText(getString(R.string.testingCount)+testCount+getString(R.string.testingCountUni));

		timeLimitStyle = prefs.getInt("timelimit_style", 1);
		totalTimeLimit = prefs.getInt("test_timelimit", 60);
		eachTimeLimit = prefs.getInt("test_eachtimelimit", 8);

		// Only the selected style's label carries its number; the other shows the bare prefix. A
		// style other than 0 or 1 leaves the group and both labels as they were.
		timeLimitGroup = (RadioGroup)findViewById(R.id.radioTimeLimit);
		if (timeLimitGroup != null) {
			if (timeLimitStyle == 0) {
				timeLimitGroup.check(R.id.RBByTotal);
				byTotalButton.setText(getString(R.string.testingByTotal)+totalTimeLimit+getString(R.string.testingTimeLimitUnit));
				byEachButton.setText(getString(R.string.testingByEach));
			} else if (timeLimitStyle == 1) {
				timeLimitGroup.check(R.id.RBByEach);
				byTotalButton.setText(getString(R.string.testingByTotal));
				byEachButton.setText(getString(R.string.testingByEach)+eachTimeLimit+getString(R.string.testingTimeLimitUnit));
			}
		}

		// The time limit options are visible only while the box is ticked. onTimeLimitCheckClick
		// applies the same rule on each click.
		timeLimitCheck.setChecked(prefs.getBoolean("m_bTimeLimit", true));
		findViewById(R.id.llTimeLimit).setVisibility((timeLimitCheck.isChecked() ? View.VISIBLE : View.GONE));

		// Load and set alarm settings
		alarmSettings.load(prefs);
		// Set the _button_ labels/ checkbox
		calendar.setTimeInMillis(alarmSettings.getAlarmTime());

		// The stored alarm time in milliseconds is split into the five picker fields, so the date
		// and time dialogs open on the saved alarm.
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		// updateLabels also schedules or unschedules the alarm, so loading a plan applies its
		// alarm at once.
		occurrenceSpinner.setSelection(alarmSettings.getOccurrence());
		updateLabels();
	}


	/**
	 * <pre>
	 * Occurrence spinner
	 * 0 = date option
	 * 1 = weekdays option
	 * </pre>
	 */
	private Spinner occurrenceSpinner;


	/**
	 * <pre>
	 * Dialog create
	 * </pre>
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and then reused. onPrepareDialog refreshes the
		// date and time pickers before each later showing.
		switch(id) {
		case DIALOG_ALARM1:
			return (new DatePickerDialog(this,dateSetListener,year, month, day));
		case DIALOG_ALARM2:
			return (new TimePickerDialog(this,timeSetListener,hour, minute,
					alarmDays.is24HourFormat()));
		case DIALOG_ALARM3:
			return (createWeekdayDialog());
		}
		return null;
	}


	/**
	 * <pre>
	 * Prepare dialog
	 * </pre>
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// A reused picker keeps whatever the user last chose, so the current fields are pushed
		// into it each time it is shown.
		if (DIALOG_ALARM1 == id) {
			((DatePickerDialog)dialog).updateDate(year, month, day);
		} else if (DIALOG_ALARM2 == id) {
			((TimePickerDialog)dialog).updateTime(hour, minute);
		}
	}


	/**
	 * <pre>
	 * Update labels
	 * </pre>
	 */
	private void updateLabels() {

		// Update the buttons
		if (0 == alarmSettings.getOccurrence()) {
			// Use date option
			dateButton.setText(alarmDays.formatDate(alarmSettings));

		} else if (1 == alarmSettings.getOccurrence()) {
			// Use weekdays option
			dateButton.setText(alarmDays.formatWeekdays(alarmSettings));
		}

		// update time
		timeButton.setText((alarmDays.formatTime(alarmSettings)));

		// Every label refresh also re-applies the schedule. Code that changes the alarm only needs
		// to call this method afterwards.
		if (alarmSettings.isEnabled()) {
			// Update the schedule
			alarmSettings.schedule();
		} else {
			// Unset the alarm
			alarmSettings.unschedule();
		}
	}


	/**
	 * <pre>
	 * DatePickerDialog.OnDateSetListener
	 * </pre>
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(
				DatePicker datePicker,
				int selectedYear,
				int selectedMonth,
				int selectedDay) {

			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			// Combines the chosen date with the current hour and minute in the default time zone
			// and stores the result as the alarm time in milliseconds.
			calendar = new GregorianCalendar(year, month, day,
					hour, minute);
			alarmSettings.setAlarmTime(calendar.getTimeInMillis());
			updateLabels();
		}
	};



	/**
	 * <pre>
	 * TimePickerDialog.OnTimeSetListener
	 * </pre>
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(
				TimePicker timePicker,
				int selectedHour,
				int selectedMinute) {

			hour = selectedHour;
			minute = selectedMinute;
			// Same steps as onDateSet, but only hour and minute change; the date parts stay as
			// last set.
			calendar = new GregorianCalendar(year, month, day,
					hour, minute);
			alarmSettings.setAlarmTime(calendar.getTimeInMillis());
			updateLabels();
		}
	};



	/**
	 * <pre>
	 * Create weekday dialog
	 * </pre>
	 */
	private Dialog createWeekdayDialog() {
		// The dialog toggles entries of this array as the user taps. OK passes the same array to
		// onWeekdaysConfirmed, while Cancel only closes and leaves alarmSettings untouched.
		final boolean[] checked = alarmDays.getCheckedDays(alarmSettings);
		String[] days = alarmDays.getDayNames();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Week days");
		builder.setMultiChoiceItems(days, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// the dialog updates the checked array itself
			}
		});
		builder.setPositiveButton("OK", (dialog, which) -> onWeekdaysConfirmed(checked, dialog, which));
		builder.setNegativeButton("Cancel", null);

		final AlertDialog dialog = builder.create();
		return (dialog);
	}

	//
	// ==== buttons ===
	private void onScheduleClick(View v) {
		// Occurrence 0 opens the date picker and 1 opens the weekday chooser; any other value
		// opens nothing.
		if (0 == alarmSettings.getOccurrence()) {
			// Use date option
			showDialog(DIALOG_ALARM1);

		} else if (1 == alarmSettings.getOccurrence()) {
			// Use weekdays option
			showDialog(DIALOG_ALARM3);
		}
	}

	private void onWeekdaysConfirmed(boolean[] checked, DialogInterface dialog, int which) {
		// Stores the weekday choice, then refreshes the labels, which also reschedules the alarm.
		alarmDays.setCheckedDays(alarmSettings, checked);
		updateLabels();
	}

	private void onTimeButtonClick(View v) {
		showDialog(DIALOG_ALARM2);
	}

	private void onAlarmToggled(CompoundButton v, boolean checked) {
		// The setting is enabled first and undone when, from Android M on, the app may not draw
		// overlays. In that case the system permission screen opens and the box is unticked.
		// Unticking calls this method again with false, which only disables.
		alarmSettings.setEnabled(checked);

		// check overlay permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				checked && !android.provider.Settings.canDrawOverlays(this)) {

			Intent intent = new Intent(
					android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));

			startActivity(intent);

			// revert UI + setting
			alarmSettings.setEnabled(false);
			v.setChecked(false);
		}
	}



	/**
	 * Opens a picker on the plan start date. loadSettings has already replaced a stored 0 with
	 * today, so the picker starts on a real date.
	 */
	private void onDateButtonClick(View view) {
		// Get the date from the stored beginning date
		final Date date = new Date(beginningDate);

		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH);
		final int day = cal.get(Calendar.DATE);

		DatePickerDialog pickerDialog = new DatePickerDialog(this,
				(view1, y, m, d) -> { applyDate(view1, y, m, d); }
				, year, month, day);
		pickerDialog.show();
	}

	/**
	 * Plan start date in milliseconds at local midnight; it stays 0 only until loadSettings fills
	 * it in.
	 */
	private long beginningDate = 0;


	private void applyDate(DatePicker view, int y, int m, int d) {
		// Calendar get from date picker start
		final Calendar cal = Calendar.getInstance();

		// Calendar.getInstance starts at the current moment, so every field is overwritten here to
		// leave exactly midnight of the picked day.
		cal.set(Calendar.YEAR, y);
		cal.set(Calendar.MONTH, m);
		cal.set(Calendar.DATE, d);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Get the date in ms
		Date dateVal = cal.getTime();
		beginningDate = dateVal.getTime();

		// show date
		String s = "";
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
		s = (df2.format(dateVal));
		Button datePickerButton = (Button) findViewById(R.id.btnDatePicker);
		datePickerButton.setText(s);

		// set changed
		changed = true;
	}

	private int quality = 25;
	/**
	 * qualityText is assigned in loadSettings, so this setter depends on loadSettings having run
	 * first.
	 */
	private void setQuality(int qualityValue) { 
		quality = qualityValue;
		qualityText.setText(this.getString(R.string.learningquality1)+quality+this.getString(R.string.learningquality2));
		// set changed
		changed = true;
	}

	private void onQualityClick(View v) {

		// Passes bounds 5 and 500, the current value and a unit label to AppUtils.showRangeDialog.
		// The chosen value comes back through setQuality, which also marks the plan changed.
		AppUtils.showRangeDialog(this, 5, 500, quality, "words",
				(value) -> setQuality(value));
	}

	private TextView qualityText = null;

	private int atLeast = 2;
	private TextView atLeastText = null;

	private void setAtLeast(int atLeastValue) {
		atLeast = atLeastValue;
		atLeastText.setText(this.getString(R.string.learningatleast)+atLeast+this.getString(R.string.unit_times));
		// set changed
		changed = true;
	}

	private void onAtLeastClick(View v) {

		// Same pattern as onQualityClick, with bounds 2 and 80 and the result going to setAtLeast.
		AppUtils.showRangeDialog(this, 2, 80, atLeast, "times",
				(value) -> setAtLeast(value));
	}

	private int testCount = 10;
	private void setTestCount(int testCountValue) { 
		testCount = testCountValue;
		// testCountCheck is set in loadSettings; the count appears inside the check box label.
		testCountCheck.setText(getString(R.string.testingCount)+testCount+getString(R.string.testingCountUni));
		changed = true;
	}

	private void onTestCountClick(View v) {

		// Bounds are 5 and 100, with no unit label. The result goes through setTestCount.
		AppUtils.showRangeDialog(this, 5, 100, testCount, null,
				(value) -> setTestCount(value));
	}

	// [start] time limit button
	private void setTimeLimit(int value) {
		// The value goes to whichever limit the current style selects. With any other style, only
		// changed is set.
		if (timeLimitStyle == 0) {
			totalTimeLimit = value;
			byTotalButton.setText(getString(R.string.testingByTotal)+totalTimeLimit+getString(R.string.testingTimeLimitUnit));
		} else if (timeLimitStyle == 1) {
			eachTimeLimit = value;
			byEachButton.setText(getString(R.string.testingByEach)+eachTimeLimit+getString(R.string.testingTimeLimitUnit));
		}
		// set changed
		changed = true;
	}


	private void onTimeLimitClick(View v) {
		// Whole-test limits offer 10 to 1000 seconds starting from totalTimeLimit. Per-question
		// limits offer 3 to 30 starting from eachTimeLimit.
		int min = (timeLimitStyle == 0 ? 10 : 3);
		int max = (timeLimitStyle == 0 ? 1000 : 30);
		int def = (timeLimitStyle == 0 ? totalTimeLimit : eachTimeLimit);

		AppUtils.showRangeDialog(this, min, max, def, 
				"sec",
				(value) -> setTimeLimit(value));
	}

	/**
	 * Style 0 moves the number into the total label and removes it from the per-question label;
	 * onByEachClick does the reverse for style 1.
	 */
	private void onByTotalClick(View v) {
		timeLimitStyle = 0;
		byTotalButton.setText(getString(R.string.testingByTotal)+totalTimeLimit+getString(R.string.testingTimeLimitUnit));
		byEachButton.setText(getString(R.string.testingByEach));
	}

	private void onByEachClick(View v) {
		timeLimitStyle = 1;
		byTotalButton.setText(getString(R.string.testingByTotal));
		byEachButton.setText(getString(R.string.testingByEach)+eachTimeLimit+getString(R.string.testingTimeLimitUnit));
	}

	// [User Classify plan file function]
	// ==== pop up menu ===
	private boolean showPlanMenu(int which) {

		final SharedPreferences prefs = AppUtils.getPrefs(this);
		// ========= file name ============
		final String []fileName = this.getResources().getStringArray(R.array.multi_plans);
		// Slot names start from the multi_plans resource array and are replaced by any name saved
		// under "jm_disp_plan" plus the slot index. Slot i maps to the file "jm_plan" plus i.
		final ArrayList<String> planOrder = new ArrayList<String>(Arrays.asList(fileName));

		// replace with the saved display names
		for (int i=0;i<planOrder.size();i++) {
			final String text2 = prefs.getString("jm_disp_plan"+i, null);
			if (text2 != null) {
				planOrder.set(i, text2);
			}
		}

		final String []arr = planOrder.toArray(new String[planOrder.size()]);

		Bitmap srcBmp;
		BitmapDrawable drwIcon;
		switch(which) {
		case 0: // load plan

			AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
			builder0.setTitle(R.string.load_file);
			// The icon is decoded, scaled to 36 by 36 pixels, and the full-size source is recycled
			// once the scaled copy exists.
			srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.file);
			drwIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(srcBmp, 36, 36, true));
			srcBmp.recycle();
			builder0.setIcon(drwIcon);
			builder0.setItems(arr, (d1, index) -> loadPlanItem(arr, d1, index));
			builder0.show();
			return true;
		case 1: // save plan

			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setTitle(R.string.save_file);
			srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.filesave);
			drwIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(srcBmp, 36, 36, true));
			srcBmp.recycle();
			builder1.setIcon(drwIcon);
			builder1.setItems(arr, (d1, index) -> savePlanAndRename(planOrder, d1, index));
			builder1.show();
			return true;
		}
		// Only 0 (load) and 1 (save) are handled; any other value shows nothing and returns false.
		return false;
	}

	private void loadPlanItem(final String[] arr, DialogInterface d1, int index) {
		// Loading only changes fields and views. The working file PREFS_TEMP is written only on OK
		// or a confirmed Back.
		loadSettings("jm_plan"+index);
		Toast.makeText(this, this.getString(R.string.load_file)+" \""+arr[index]+"\"", Toast.LENGTH_SHORT).show();
	}
	private void savePlanAndRename(final ArrayList<String> planOrder, DialogInterface d1, final int index) {
		// The plan is saved to the slot before the rename dialog appears, so cancelling the rename
		// still keeps the saved plan under its old name.
		saveSettings("jm_plan"+index);
		d1.dismiss();

		// dialog create
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_file);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView text1 = new TextView(this);
		text1.setText(R.string.rename_user_classify);
		if(Build.VERSION.SDK_INT < 11) { 
			text1.setTextColor(0xFFFFFFFF);
		}
		layout.addView(text1);

		final EditText text = new EditText(this);
		text.setText(planOrder.get(index));
		layout.addView(text);

		builder.setView(layout);

		builder.setPositiveButton(R.string.ok, (d, dashNum) -> renamePlan(text, index, d, dashNum));

		builder.setNegativeButton(R.string.cancel, (d, dashNum) -> d.cancel());

		builder.show();
	}
	private void renamePlan(final EditText text, final int index, DialogInterface d, int dashNum) {
		// An empty name after trimming shows an error and keeps the old name. A non-empty name
		// goes into the app-wide preferences, where showPlanMenu reads it next time.
		String fn = text.getText().toString().trim();
		if (fn != null && fn.length() != 0) {
			SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
			editor.putString("jm_disp_plan"+index, fn);
			editor.apply();
		} else {
			Toast.makeText(this, R.string.err, Toast.LENGTH_SHORT).show();
		}
		d.dismiss();
	}

	private boolean showOptionsMenu(View v) {
		// A second tap while the popup is open is ignored instead of stacking another popup.
		if (popupMenu != null && popupMenu.isShowing()) {
			return true; // menu show already
		} 
		popupMenu = new ActionPopupMenu(this, 1);
		popupMenu.setOnItemClickListener((menu, btnId) -> onPopupItemClicked(menu, btnId));
		// The second argument, 0 or 1, is the btnId that onPopupItemClicked maps to load and save.
		popupMenu.addItem(1, 0, 0,this.getString(R.string.load_file));
		popupMenu.addItem(1, 1, 0,this.getString(R.string.save_file));
		popupMenu.showAt(v);
		popupMenu.setAnimationStyle(4);

		return true;
	}

	// pop up menu listner
	private void onPopupItemClicked(ActionPopupMenu popItem, int btnId) {
		if(btnId == 0) { // load plan
			showPlanMenu(0);
		} else if(btnId == 1) { // save plan
			showPlanMenu(1);
		}
	}

	private void onOkClick(View v) {
		// OK always writes the working plan file, even when nothing changed, then closes.
		saveSettings(PREFS_TEMP);
		finish();
	}
	private void onCancelClick(View v) {
		finish();
	}

	private void onTimeLimitCheckClick(View v) {
		findViewById(R.id.llTimeLimit).setVisibility((timeLimitCheck.isChecked() ? View.VISIBLE : View.GONE));
	}

	// === key functions 
	protected boolean hasUnsavedChanges() {
		// Besides changed, three check boxes are compared with values from AppUtils.getPrefs, and
		// the first difference returns true. Missing keys default to true, true and false, the
		// same defaults loadSettings uses.
		if (changed) {
			return true;
		}
		SharedPreferences prefs = AppUtils.getPrefs(this);
		CheckBox timeLimitCheck = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
		boolean bViewTimeLimit = timeLimitCheck.isChecked();
		boolean bLoadViewTimeLimit = prefs.getBoolean("m_bTimeLimit", true);
		if (bViewTimeLimit != bLoadViewTimeLimit) {
			return true;
		}
		CheckBox wrongResetCheck = (CheckBox) findViewById(R.id.chkBtnWrongReset);
		boolean bWrongReset = wrongResetCheck.isChecked();
		boolean bLoadWrongReset = prefs.getBoolean("m_bWrongReset", true);
		if (bWrongReset != bLoadWrongReset) {
			return true;
		}
		CheckBox testCountCheck = (CheckBox) findViewById(R.id.chkBtnTestCount);
		boolean bChecked = testCountCheck.isChecked();
		boolean bLoadChecked = prefs.getBoolean("m_bBtnTestCount", false);
		if (bChecked != bLoadChecked) {
			return true;
		}
		return false;
	}

	private void cancelAndExit(DialogInterface d, int which) {
		d.cancel();
		// Closes without saving; values already applied, such as the alarm schedule, stay in
		// effect.
		finish();
	}
	private void saveAndExit(DialogInterface d, int which) {
		// Saves the working plan and closes, the same as the OK button.
		saveSettings(PREFS_TEMP);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// When something differs, Back asks whether to save: OK saves to PREFS_TEMP and
			// closes, Cancel closes without saving. Either way the key is consumed.
			if (hasUnsavedChanges()) {
				// ask whether save
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settingDataChanged);
				builder.setPositiveButton(R.string.ok, (d, which) -> saveAndExit(d, which));
				builder.setNegativeButton(R.string.cancel, (d, which) -> cancelAndExit(d, which));
				builder.show();
			} else {
				finish();
			}
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The hardware menu key is routed to the menu icon's click listener, which opens the
			// load and save popup. callOnClick exists only from API 15, so older devices use
			// performClick.
			View iv = findViewById(R.id.ivMenu);
			if (iv != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					iv.callOnClick();
				} else {
					iv.performClick();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
