/*
 * Shows the word book as a filterable list and falls back to a web lookup when a search finds
 * nothing. Each edit of the search field runs searchWords over the full word list, puts the result
 * into the DictionaryAdapter, scrolls to an exact match and passes the text to
 * updateResultVisibility. When no rows match, updateResultVisibility hides the list and schedules
 * webSearchTask, which asks for a Google result and appends it to a text view only if the query
 * has not changed since. Display settings are read from shared preferences in onCreate and
 * onResume and written back whenever the user changes them, and the first visible row is saved in
 * onPause and restored on the next create.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.valrivel.DictionaryAdapter;
import com.valrivel.SearchRequester;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class dictionary_activity extends Activity {

	private DictionaryAdapter wordAdapter = null;
	private ListView wordList = null;
	private AdView adView = null;
	/**
	 * Overwritten from the "font_size" preference in both onCreate and onResume before the adapter
	 * is built or refreshed.
	 */
	private float fontSize = 3;
	/**
	 * Holds the item id picked from the display menu, 0, 1 or 2 as added in onCreate; 2 is also
	 * the preference default.
	 */
	private int dispMethod = 2;
	private int previousPos = 0;
	/**
	 * Index into the latest filtered list of a row whose "Kr" word equals the query ignoring case,
	 * or -1 when there is none; searchWords sets it and the text watcher scrolls to it.
	 */
	private int matchPosition = -1;
	private boolean fastScrollEnabled = true;
	private boolean networkConnected = false;
    private int sourceLang = 0;
	EditText searchInput = null;
	/**
	 * Trimmed query that has a pending or shown web result; null whenever the list has rows, so
	 * late responses for older queries are dropped.
	 */
	private String searchQuery;
	private ActionPopupMenu popupMenu = null;
	/**
	 * Created during construction, so its runnables run on the activity's main thread and may
	 * touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Posted by updateResultVisibility two seconds after the last keystroke that left the list
	 * empty.
	 */
	Runnable webSearchTask = new Runnable() {
		private void showGoogleResult(String query, String res) {
			// Drops a response whose query differs, ignoring case, from the current searchQuery,
			// e.g. one for "hous" arriving after the user typed "house".
			if (searchQuery==null || !searchQuery.equalsIgnoreCase(query))
				return;
			try {
				View result_view = findViewById(R.id.list5);
				// Appends only while list5 is hidden, that is while the local search still has no
				// rows.
				if (result_view != null && result_view.getVisibility() == View.GONE) {
					TextView view = (TextView) findViewById(R.id.show_content);
					if (view != null) {
						// The first result replaces the text view's contents; any later one goes
						// below it after a blank line.
						if (view.getVisibility() == View.GONE) {
							view.setText("");
							view.setVisibility(View.VISIBLE);
						} else {
							view.append("\n\n");
						}
						view.append(toSpanned("<font color=\"#797979\"><small>[Google]</small></font><br>"));
						view.append(res);
						// setTextIsSelectable needs API 11.
						if (Build.VERSION.SDK_INT >= 11) {
							view.setTextIsSelectable(true);
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
		@Override
		public void run() {
			try {
				// Checks again because the list may have gained rows during the two-second delay.
				if (searchQuery!=null && wordAdapter.getCount()<=0) {
					TextView view = (TextView) findViewById(R.id.show_content);
					if (view != null) {
						// Clears old text before the request so only the new answer is shown.
						view.setText("");
						SearchRequester.requestSearch(getApplicationContext(), SearchRequester.SearchSource.eGoogle,
								sourceLang, searchQuery, (query, res) -> showGoogleResult(query, res));
					}
				}
			}
			catch (Exception e) {
			}
		}
	};

	private void onBackClick(View btnNext) {
		finish();
	}

	/**
	 * Saves the chosen mode as "disp_method", the same key onCreate and onResume read, then hands
	 * it to the adapter with true, unlike the batched calls that pass false.
	 */
	private void setDispMethod(ActionMenu sender, int which) {
    	dispMethod = which;
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
		editor.putInt("disp_method", dispMethod);
		editor.apply();
		wordAdapter.setMode(dispMethod, true);
	}

	/**
	 * Registered through startReview in onCreate; only events with bit 2 set are saved, using the
	 * new map or, when that is null, the old one.
	 */
	private void onDataChanged(int event, Map oldMap, Map newMap) {
		if ((event & 2) != 0) {
			WordBook.getInstance().saveDictionaryEntry(newMap != null ? newMap : oldMap);
			if (wordAdapter != null)
				wordAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Ids match the second argument of the addItem calls in showPopupMenu; returns false for any
	 * other id.
	 */
	private boolean handleMenuItem(int id) {
		switch (id) {
			case 1: {
				startActivity(new Intent(this, SettingActivity.class));
				return true;
			}
			case 2: {
				SharedPreferences pre = AppUtils.getPrefs(this);
				if (pre != null) {
					// Flips the stored value, whose default is true, so the first toggle stores
					// false and turns fast scrolling off.
					fastScrollEnabled = !pre.getBoolean("fastscrolld", true);
					SharedPreferences.Editor editor = pre.edit();
					editor.putBoolean("fastscrolld", fastScrollEnabled);
					editor.apply();
				}
				return true;
			}
			case 3: {
				// networkConnected is refreshed in onResume, so it can lag behind a connection
				// change made while the activity is showing.
				if (networkConnected) {
					startActivity(new Intent(this, translate_activity.class));
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				return true;
			}
			case 4: {
				AlertDialog.Builder ad = new AlertDialog.Builder(dictionary_activity.this);
				ad.setTitle(R.string.setbackgroudcolor);
				ad.setIcon(R.drawable.rowcolor);
				ad.setItems(R.array.bgcolor_ary, (dlg, which) -> onColorSelected(dlg, which));
				ad.show();
				return true;
			}
			case 5: {
				// Request code 9288 is handled in onActivityResult, which refilters the list on
				// RESULT_OK.
				startActivityForResult(new Intent(this, editDictionary.class), 9288);
				return true;
			}
			case 6: {
				AlertDialog.Builder ad2 = new AlertDialog.Builder(dictionary_activity.this);
				ad2.setTitle(R.string.priority_user_classify);
				// Preselects index 1 when userPriority is true, matching how onPrioritySelected
				// maps index 1 back to true.
				ad2.setSingleChoiceItems(R.array.priority_classify_array, (AppState.getInstance().userPriority ? 1 : 0), (dlg, which) -> onPrioritySelected(dlg, which));
				ad2.show();
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * A null query returns the whole list without a toast and without resetting matchPosition.
	 */
	private List<Map<String,String>> searchWords(String search_for) {
		List<Map<String,String>> list = WordBook.getInstance().getWordList();
		if (search_for == null)
			return list;
		int len = search_for.length();
		matchPosition = -1;
		AppState appState = AppState.getInstance();
		List<Map<String,String>> s = new ArrayList<>();
		for (Iterator<Map<String,String>> it = list.iterator();it.hasNext();) {
			Map<String,String> item = it.next();
			try {
				String word = item.get("Kr");
				boolean bFound = false;
				if (word != null) {
					// Same length: case-insensitive equality, and the row's future index is
					// recorded, so with several such rows the last one wins. Longer word:
					// case-sensitive substring. Shorter word: no match. E.g. query "ab" matches
					// "AB" and "cabd" but not "CABD".
					if (len == word.length()) {
						bFound = word.equalsIgnoreCase(search_for);
						if (bFound)
							matchPosition = s.size();
					} else if (len <= word.length()) {
						bFound = word.contains(search_for);
					}
				}
				// Rows whose word does not match are tried again against AppState's search text
				// for the row with a case-sensitive substring test.
				if (!bFound) {
					String meanings = appState.getSearchText(item);
					if (meanings != null) {
						if (len <= meanings.length()) {
							bFound = meanings.contains(search_for);
						}
					}
				}
				if (bFound)
					s.add(item);
			} catch (Exception e) {
			}
		}
		// Toast text is the head string, the match count and the tail string joined with no
		// separators.
		String str[] = new String[3];
		str[0] = getString(R.string.match_head);
		str[1] = String.valueOf(s.size());
		str[2] = getString(R.string.match_tail);
		String message = str[0] + str[1] + str[2];
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
		return s;
	}

	private boolean showPopupMenu(View view) {
		// A popup that is already showing is left as it is; otherwise a new one is built on every
		// call.
		if(null != popupMenu && popupMenu.isShowing()) {
			return true;
		}
		popupMenu = new ActionPopupMenu(this, 1);
		popupMenu.setOnItemClickListener((pum, id) -> onPopupItemClick(pum, id));
		// The order of these calls sets the order shown, while the second argument is the id
		// passed to handleMenuItem.
		popupMenu.addItem(0, 3, 0, getString(R.string.translateKC));
		popupMenu.addItem(0, 5, 0, getString(R.string.edit_dictionary));
		popupMenu.addItem(0, 1, 0, getString(R.string.setting));
		popupMenu.addItem(0, 6, 0, getString(R.string.priority_user_classify));
		popupMenu.addItem(0, 2, 0, getString(R.string.speedscroll));
		popupMenu.addItem(0, 4, 0, getString(R.string.setbackgroudcolor));
		popupMenu.showAt(view);
		popupMenu.setAnimationStyle(4);
		return true;
	}

	private Spanned toSpanned(String html) {
		// FROM_HTML_MODE_LEGACY on API 24 and above; older releases only have the one-argument
		// form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	private void saveRowColor(int index, int value) {
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(dictionary_activity.this);
		// Key "rowcolor" plus the slot index, e.g. "rowcolor2", the same keys onResume reads.
		editor.putInt("rowcolor" + index, value);
		editor.apply();
		wordAdapter.setColor(index, value, true);
	}

	private void onColorSelected(DialogInterface dialog, int item) {
		dialog.dismiss();
		SharedPreferences pre = AppUtils.getPrefs(dictionary_activity.this);
		// These defaults are the same values onResume uses when no colour is stored.
		int[] defcolor = {0XFF000000, 0XFF1C3C1C, 0XFFFFFFFF, 0XE0F7F7E3};
		// Item 4 resets all four slots; only the last setColor call passes true.
		if (item == 4) {
			SharedPreferences.Editor editor = pre.edit();
			editor.remove("rowcolor0");
			editor.remove("rowcolor1");
			editor.remove("rowcolor2");
			editor.remove("rowcolor3");
			editor.apply();
			wordAdapter.setColor(0, defcolor[0], false);
			wordAdapter.setColor(1, defcolor[1], false);
			wordAdapter.setColor(2, defcolor[2], false);
			wordAdapter.setColor(3, defcolor[3], true);
		} else {
			// Items 0 to 3 open a picker that starts from the stored colour or the slot's default
			// and saves the pick through saveRowColor.
			AppUtils.showColorPicker(dictionary_activity.this, pre.getInt("rowcolor" + item, defcolor[item]),
					(color) -> saveRowColor(item, color));
		}
	}

	/**
	 * Saves the choice as "user_priority", the key onCreate reads into AppState.
	 */
	private void onPrioritySelected(DialogInterface dialog, int item) {
		AppState appState = AppState.getInstance();
		appState.userPriority = (item == 1);
		SharedPreferences.Editor editor = AppUtils.getPrefs(dictionary_activity.this).edit();
		editor.putBoolean("user_priority", (item == 1));
		editor.apply();
		if (wordAdapter != null) {
			wordAdapter.setUsage((item == 1), false);

			String search_for = null;
			if (searchInput != null) {
				search_for = searchInput.getText().toString();
			}
			// With empty search text the rows stay as they are and are only redrawn; otherwise the
			// search runs again with the current text and its result replaces the rows.
			if (search_for == null || search_for.length() == 0) {
				wordAdapter.notifyDataSetChanged();
			} else {
				List<Map<String, String>> list = searchWords(search_for);
				wordAdapter.setItems(list);
			}
		}
		dialog.dismiss();
	}

	private void onPopupItemClick(ActionPopupMenu sender, int index) {
		int id = index;
		handleMenuItem(id);
	}

	private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
		// Only Enter on key-down is consumed; every other key returns false and goes to the
		// EditText.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

				// Reports the adapter's current row count, since typing has already filtered the
				// list.
				String message[] = new String [3];
				message[0] = getString(R.string.match_head);
				message[1] = String.valueOf(wordAdapter.getCount());
				message[2] = getString(R.string.match_tail);
				String message2 = message[0] + message[1] + message[2];
				Toast toast = Toast.makeText(getApplicationContext(), message2, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				return true;
			}
		}
		return false;
	}

	private void clearSearch(View v) {
		// setText("") triggers the text watcher, which resets the list too; the explicit reset
		// below also runs if that path did nothing.
		searchInput.setText("");
		if (wordAdapter != null) {
			wordAdapter.setItems(WordBook.getInstance().getWordList());

			findViewById(R.id.list5).setVisibility(View.VISIBLE);
			findViewById(R.id.show_content).setVisibility(View.GONE);
		}
		// Shows the keyboard so the user can type again at once.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchInput, 0);
	}

	private void openWebSearch(View v) {
		// Sends the untrimmed text under "searchkey"; empty text opens nothing.
		String urlstr = searchInput.getText().toString();
		if (urlstr.length() != 0) {
			Intent web = new Intent(this, to_web_activity.class);
			Bundle bun = new Bundle();
			bun.putString("searchkey", urlstr);
			web.putExtras(bun);
			startActivity(web);
		}
	}

	void updateResultVisibility(String query) {
		// Rows found, or no query: show the list, cancel any pending lookup and forget
		// searchQuery.
		if (wordAdapter.getCount() > 0 || query == null) {
			findViewById(R.id.list5).setVisibility(View.VISIBLE);
			findViewById(R.id.show_content).setVisibility(View.GONE);
			handler.removeCallbacks(webSearchTask);
			searchQuery = null;
			return;
		}
		findViewById(R.id.list5).setVisibility(View.GONE);
		// The same trimmed query as the pending one, e.g. "xyz " after "xyz", only reshows the
		// text view and keeps the timer running.
		if (searchQuery!=null && searchQuery.equals(query.trim())) {
			findViewById(R.id.show_content).setVisibility(View.VISIBLE);
			return;
		}
		TextView view = (TextView) findViewById(R.id.show_content);
		if (view != null) {
			view.setText("");
			view.setVisibility(View.GONE);
		}
		searchQuery = query.trim();
		if (AppUtils.isNetworkAvailable(this)) {
			// Reposting on every keystroke means only a two-second pause after typing sends a
			// request.
			handler.removeCallbacks(webSearchTask);
			handler.postDelayed(webSearchTask, 2000);
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 9288 returns early; every other result falls through to
		// super.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				switch (requestCode) {
					case 9288: {
						if (wordAdapter != null) {
							try {
								findViewById(R.id.list5).setVisibility(View.VISIBLE);
								findViewById(R.id.show_content).setVisibility(View.GONE);
								String search_for = null;
								if (searchInput != null) {
									search_for = searchInput.getText().toString();
								}
								// Re-applies the current search because the edit screen may have
								// changed entries; if that throws, the full list is shown instead.
								if (search_for == null || search_for.length() == 0) {
									wordAdapter.setItems(WordBook.getInstance().getWordList());
								} else {
									List<Map<String, String>> s = searchWords(search_for);
									wordAdapter.setItems(s);
								}
								return;
							} catch (Exception e) {
							}
							wordAdapter.setItems(WordBook.getInstance().getWordList());
						}
					}
					return;
				}
			}
			break;
		}
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app locale, since a configuration change can reset it.
		AppUtils.applyLocale(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, which is why the window feature is requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.initLocale(this);
		setContentView(R.layout.activity_dict_list);
		boolean hideAD = AppUtils.isOptionOne(this);
		// Full-screen mode is used only when ads are shown.
		if (!hideAD) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		String strWord = null;
		// Initialises the word book before any call to getWordList below.
		WordBook.getInstance().init(this, null);
		boolean bSearch = false;
		Intent intent = getIntent();
		String action = intent.getAction();
		// A share intent is accepted only with type "text/plain" and non-null text; anything else
		// closes the activity.
		if (Intent.ACTION_SEND.equals(action)) {
			String type = intent.getType();
			if (type!=null && "text/plain".equals(type)) {
				bSearch = true;
				strWord = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (strWord==null) {
					finish();
					return;
				}
			} else {
				finish();
				return;
			}
		}
		SharedPreferences pre = AppUtils.getPrefs(this);
		if (pre != null) {
			// Every value has a default, so a missing preference still gives a usable state.
			fontSize = pre.getInt("font_size", AppUtils.textSize);
			dispMethod = pre.getInt("disp_method", 2);
			fastScrollEnabled = pre.getBoolean("fastscrolld", true);
			previousPos = pre.getInt("m_previousPos", 0);
			if (previousPos < 0) previousPos = 0;
			AppState.getInstance().userPriority = pre.getBoolean("user_priority", true);
		}
		networkConnected = AppUtils.isNetworkAvailable(this);
		sourceLang = AppUtils.getLanguageIndex(this);
		/* menu */
		ImageView view = (ImageView) findViewById(R.id.ivMenu);
		if (view != null) {
			view.setOnClickListener(v -> showPopupMenu(v));
		}
		searchInput = (EditText) findViewById(R.id.search_keyword);
		if (bSearch) {
			// The text is set before the watcher is attached, so it does not filter here; the
			// searchWords call below does that, and no web lookup is scheduled for shared text.
			searchInput.setText(strWord);
		}
		searchInput.clearFocus();
		searchInput.setOnKeyListener((v, k, e) -> onSearchKey(v, k, e));
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Non-empty text filters the list, scrolls to an exact match and shows the erase
				// button and, when online, the web button; empty text restores the full list and
				// hides both buttons.
				String search_for = searchInput.getText().toString();
				if (search_for.length() != 0) {
					if (wordAdapter != null) {
						List<Map<String, String>> s2 = searchWords(search_for);
						wordAdapter.setItems(s2);
						if (matchPosition!=-1) {
							AppUtils.scrollToPosition(wordList, matchPosition);
						}
						updateResultVisibility(search_for);
						findViewById(R.id.btnErase).setVisibility(View.VISIBLE);
						if (networkConnected)
							findViewById(R.id.btnWebCloud).setVisibility(View.VISIBLE);
					}
				} else {
					findViewById(R.id.btnErase).setVisibility(View.GONE);
					findViewById(R.id.btnWebCloud).setVisibility(View.GONE);
					if (wordAdapter != null) {
						wordAdapter.setItems(WordBook.getInstance().getWordList());
						findViewById(R.id.list5).setVisibility(View.VISIBLE);
						findViewById(R.id.show_content).setVisibility(View.GONE);
					}
				}
			}
		});
		Button btn = (Button) findViewById(R.id.btnErase);
		// The erase button starts visible only for shared text, matching the prefilled field.
		if (bSearch)
			btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(v -> clearSearch(v));
		btn = (Button) findViewById(R.id.btnWebCloud);
		if(btn != null) {
			if (networkConnected)
				findViewById(R.id.btnWebCloud).setVisibility(searchInput.getText().toString().length() != 0 ? View.VISIBLE : View.GONE);
			btn.setOnClickListener(v -> openWebSearch(v));
		}
		ImageView imgView = (ImageView)findViewById(R.id.ivBack2Main);
		imgView.setOnClickListener(v -> onBackClick(v));
		// Items 0, 1 and 2 become dispMethod through setDispMethod.
		ActionMenu disp_method_menu = new ActionMenu(this, 0);
		disp_method_menu.addItem(0, R.string.dispShowEn);
		disp_method_menu.addItem(1, R.string.dispShowCh);
		disp_method_menu.addItem(2, R.string.dispShowBoth);
		disp_method_menu.setOnItemClickListener((pum, which) -> setDispMethod(pum, which));
		Button btnDispM = (Button) findViewById(R.id.btnDispMethod);
		if (btnDispM != null) {
			btnDispM.setOnClickListener(v -> disp_method_menu.showAt(v));
		}
		// Shared text starts the adapter on the filtered rows; otherwise it starts on the full
		// word list.
		if (bSearch) {
			List<Map<String, String>> s2 = searchWords(strWord);
			wordAdapter = new DictionaryAdapter(this, s2, fontSize);
		} else {
			wordAdapter = new DictionaryAdapter(this, WordBook.getInstance().getWordList(), fontSize);
		}
		wordAdapter.setMode(dispMethod, false);
		wordAdapter.setUsage(AppState.getInstance().userPriority, false);
		if (pre != null) {
			wordAdapter.setScoreEditable(pre.getBoolean("m_bModifyNumber", false), false);
			wordAdapter.setShowScore(pre.getBoolean("m_bDispNumber", true), false);
			wordAdapter.setShowDate(pre.getBoolean("m_bDispLastday", true), false);
			wordAdapter.setShowStar(pre.getBoolean("m_bDispStar", true), false);
		}
		// Wires data-change events to onDataChanged after all display settings are applied.
		wordAdapter.startReview(true,false, (event_, oldMap, newMap) -> onDataChanged(event_, oldMap, newMap));
		wordList = (ListView)findViewById(R.id.list5);
		wordList.setAdapter(wordAdapter);
		// Restores the row saved by onPause, already clamped to 0 or more.
		AppUtils.scrollToPosition(wordList, previousPos);
		wordList.setOnScrollListener(new AbsListView.OnScrollListener() {
			private Handler scrollHandler = new Handler();
			private Runnable scrollRunnable = () -> hideFastScroll();
			private void hideFastScroll() {
				if (wordList != null)
					wordList.setFastScrollEnabled(false);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scrolling hides the keyboard and, if enabled, shows the fast-scroll thumb
				// and cancels a pending hide; going idle hides the thumb after 400 ms.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
					if (fastScrollEnabled) {
						view.setFastScrollEnabled(true);
						scrollHandler.removeCallbacks(scrollRunnable);
					}
				} else if (fastScrollEnabled) {
					scrollHandler.postDelayed(scrollRunnable, 400);
				}
			}
		});
		// Ad setup errors are swallowed so they cannot stop the activity from opening.
		try {
			LinearLayout layout_AD = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (hideAD) {
				layout_AD.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}
			if (adView != null && layout_AD != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				layout_AD.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		// Releases the ad view and the adapter's speech engine before the activity goes away.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (wordAdapter != null) {
			wordAdapter.shutdownSpeech();
			wordAdapter = null;
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same popup as the menu icon and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View view = findViewById(R.id.ivMenu);
			if (view != null) {
				// callOnClick needs API 15; older releases use performClick.
				if (Build.VERSION.SDK_INT >= 15)
					view.callOnClick();
				else
					view.performClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
		// Saved here and read back as the scroll position in the next onCreate.
		editor.putInt("m_previousPos", wordList.getFirstVisiblePosition());
		editor.apply();
		/* AD */
		if(adView != null)
			adView.pause();
		super.onPause();
	}
	@Override
	public void onResume() {
		// Re-reads settings that SettingActivity or other screens may have changed, then applies
		// them with false and refreshes once through setTextSize(..., true).
		super.onResume();
		if(adView != null)
			adView.resume();
		// Points the word book at this activity again each time it returns to the front.
		WordBook.getInstance().setContext(this);
		SharedPreferences pre = AppUtils.getPrefs(this);
		fontSize = pre.getInt("font_size", AppUtils.textSize);
		dispMethod = pre.getInt("disp_method", 2);
		wordAdapter.setMode(dispMethod, false);
		networkConnected = AppUtils.isNetworkAvailable(this);
		wordAdapter.setFlags(pre.getBoolean("UseWebSpeak", true),
				pre.getBoolean("web_chinese_snd", true), networkConnected);
		wordAdapter.setScoreEditable(pre.getBoolean("m_bModifyNumber", false), false);
		wordAdapter.setShowScore(pre.getBoolean("m_bDispNumber", true), false);
		wordAdapter.setShowDate(pre.getBoolean("m_bDispLastday", true), false);
		wordAdapter.setShowStar(pre.getBoolean("m_bDispStar", true), false);
		wordAdapter.setColor(0, pre.getInt("rowcolor0", 0XFF000000), false);
		wordAdapter.setColor(1, pre.getInt("rowcolor1", 0XFF1C3C1C), false);
		wordAdapter.setColor(2, pre.getInt("rowcolor2", 0XFFFFFFFF), false);
		wordAdapter.setColor(3, pre.getInt("rowcolor3", 0XE0F7F7E3), false);
		wordAdapter.setTextSize(fontSize, true);
		AppUtils.applyTypeface(this, false, searchInput);
	}
	@Override
	public void onStop() {
		// Saves marks and any unsaved word book changes whenever the activity leaves the screen.
		WordBook.getInstance().saveMarks(false);
		WordBook.getInstance().saveIfDirty();
		super.onStop();
	}
}
