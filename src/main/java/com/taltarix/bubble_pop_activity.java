/*
 * Runs a letter-bubble word game in which the player selects bubble letters and confirms them, and
 * each confirmed string is checked against the word list. onCreate loads preferences, prepares the
 * word pool in the shared AppState, wires the title-bar buttons and starts the chronometer. On
 * each confirmation, WordSearchTask scans WordBook's list on a background thread, and onWordResult
 * scores the attempt and schedules the next batch of bubbles two seconds later. A round ends when
 * the recorded count reaches finishNum or the draw view reports game over; showResultDialog then
 * stores history and offers quit or replay. Game counters live in the AppState singleton and
 * scores in the WordBook singleton, so replay and size changes reset them from here.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionMenu;
import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;
import com.dorrorio.WebDictStorage;
import com.dorrorio.to_web_activity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements TextToSpeech.OnInitListener so the engine created in onCreate reports back through
 * onInit, which stores readiness in AppState.ttsReady for speakWord.
 */
public class bubble_pop_activity extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Static, so each new toast cancels the previous one instead of queuing behind it;
	 * showResourceToast and showTextToast both replace it.
	 */
	private static Toast lastToast;
	private Chronometer timer = null; 	//circle timer variable
	private bubble_pop_draw_word drawView = null; //draw text letter bubble 
	/**
	 * Whether a correctly found word is spoken; menu item 5 toggles it and saves it under
	 * "game_read_vocab".
	 */
	private boolean readVocab = true;
    /**
     * Caps the extra bubbles that spawnBubbles adds as correctCount grows; the menu limits it to
     * 4–8.
     */
    private int wordSize = 5;  
    /**
     * Truncated mean length of pool words with at least two characters, computed in onCreate; it
     * is the base bubble count of every spawn.
     */
    private int averageLength = 2;  
    private int finishNum = 30; //bubble game complete 
    private TextToSpeech tts = null;
    /**
     * Set from network availability at creation, and only then combined with useWebSpeak to pick
     * web speech over the local engine.
     */
    private boolean ttsAvailable = false;  
    private boolean useWebSpeak = true; 
    private AdView adView = null;
    /**
     * Kept in a field so setupResultDialogButtons can reach its negative button after the dialog
     * is shown.
     */
    private AlertDialog resultDialog;
    /**
     * Kept so showMenu can skip building a second popup while one is still showing.
     */
    private ActionPopupMenu menu = null; //for setup menu
	@SuppressLint("NewApi") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView; the platform throws if
		// it is requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bubble_pop_test);	
		// Fullscreen only when isOptionOne is false; updateLayoutForOrientation uses the same
		// check to hide the ad layout.
		if(!AppUtils.isOptionOne(this))
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		WordBook.getInstance().init(this, null);
		//setup the on voice or off
		SharedPreferences prefs = AppUtils.getPrefs(this);
		// Default of 3 is used when no preferences object is returned.
		int nLearnAtleast = 3;
		if (prefs != null) {
			readVocab = prefs.getBoolean("game_read_vocab", true);
			wordSize = prefs.getInt("game_word_bubble_pop_size", 5);
			finishNum = prefs.getInt("bubble_pop_finish_num", 30); 
			useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
			nLearnAtleast = prefs.getInt("m_nLearningAtleast", 3);
		}
		// If the prepared pool is empty, the activity finishes before any view is wired, so tts,
		// drawView and adView stay null for onDestroy.
		AppState.getInstance().prepareItems(nLearnAtleast);
		if(AppState.getInstance().isEmpty()) {
			finish();
			return; 
		}
		//average word character length
		int nLeng = AppState.getInstance().getWordCount(), nNum = 0;
		long nTotal = 0;
		for (int i = 0; i < nLeng; i++) {
			HashMap<String, String> m = AppState.getInstance().getWord(i); 
			String strWord = AppUtils.stripTags(m.get("Kr")); 
			if (strWord.length() >= 2) {
				nTotal += strWord.length();
				nNum++;
			}
		}
		// Guards the division below when every word is shorter than two characters.
		if (nNum == 0) {
			finish();
			return;
		}
		// Integer division truncates, so 7 characters over 2 words gives 3.
		averageLength = (int)(nTotal/nNum);
        ttsAvailable = AppUtils.isNetworkAvailable(this);
        // onInit is called later; until it runs, AppState.ttsReady keeps whatever value it already
        // had.
        tts = new TextToSpeech(getApplicationContext(), this);
        //the button click listener
        ImageView imageBack2Main = (ImageView)findViewById(R.id.ivBack2Main);
        imageBack2Main.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		onBackClicked(view);	
        	}
        });  
        TextView title = (TextView) findViewById(R.id.tvTestTitle); 
        Intent intent = getIntent();
        title.setText((CharSequence) intent.getStringExtra("TestKind")); 
        //setup menu button listener
        ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
        if (ivMenu != null) {
        	ivMenu.setVisibility(View.VISIBLE);
        	ivMenu.setOnClickListener(new OnClickListener() {
            	@Override
            	public void onClick(View view) {
            		bubble_pop_activity.this.showMenu(view);	
            	}
            });	
        }
        //for crow button, unused
        ImageView imageCrow = (ImageView)findViewById(R.id.ivCrow); 
        imageCrow.setVisibility(View.GONE);
        //hint menu
        ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
        ivHint.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		showHintMenu(view);	
        	}
        }); 
        ImageView ivQuizCount = (ImageView) findViewById(R.id.ivQuizCount);
        ivQuizCount.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		onQuizCountClick(view);
        	}
        });
        TextView tvQuizCount = (TextView)findViewById(R.id.tvQuizCount);
        // Tapping the count text rewrites it as recorded/finishNum, which restores it after hint
        // case 1 has put a word in the same view.
        tvQuizCount.setEnabled(true); 
        tvQuizCount.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		refreshQuizCount(v); 
        	} 
        });
        //draw letter handler, test typical ok click
        Button nextQuiz = (Button)findViewById(R.id.btnNextQuiz);
        nextQuiz.setText(R.string.sure);
        nextQuiz.setCompoundDrawablesWithIntrinsicBounds(R.drawable.correct, 0, 0, 0);
        // Stays hidden until the draw view's onSelectionChanged reports bSpawning as true.
        nextQuiz.setVisibility(View.INVISIBLE);
        nextQuiz.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		onNextQuizClick(view);
        	}
        });  
        drawView = (bubble_pop_draw_word)findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(Color.TRANSPARENT);  
        drawView.setWordSize(wordSize);
        //the filished event handler
        drawView.setBroadcaseListener(new bubble_pop_draw_word.BroadcastListener() {
			@Override
			public void onGameOver() {
				showResultDialog();
			} 
			
			@Override
			public void onSelectionChanged(boolean bSpawning) {
				findViewById(R.id.btnNextQuiz).setVisibility(bSpawning ? View.VISIBLE: View.INVISIBLE);	
			} 
        });  
        timer = (Chronometer)findViewById(R.id.crChronometer);
        timer.setFormat("%s");//init time
        // showResultDialog measures elapsed play time from this base.
        timer.setBase(SystemClock.elapsedRealtime());//trigger
        timer.start();//start
	}
	
	/**
	 * Switches the title bar between horizontal and vertical, then rebuilds the ad banner: any
	 * existing one is torn down and a new one is made only when isOptionOne is false and the
	 * network is up. Any exception is swallowed, so a layout or ad failure leaves the game
	 * running.
	 */
	private void updateLayoutForOrientation(int nOrientation) {
		if (Configuration.ORIENTATION_LANDSCAPE == nOrientation) { 
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);  
		} else if (Configuration.ORIENTATION_PORTRAIT == nOrientation) {
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE); 
		}  
		try {
		      LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
		      // The old banner is detached from the layout before it is destroyed.
		      if (adView != null) {
			      if (layout != null) 
			    	  layout.removeView(adView);
			      adView.removeAllViews(); 
		    	  adView.destroy();
		    	  adView = null;
		      }
		      if (AppUtils.isOptionOne(this)) {
	    		  if (layout != null)
	    			  layout.setVisibility(View.GONE);
	    	  } else if (AppUtils.isNetworkAvailable(this)) { 
		    	  adView = new AdView(this); 
	    	  } 
		      // Returns with no banner when isOptionOne is true, when offline, or when the layout
		      // is absent.
		      if (adView == null || layout == null)
		    	  return ;  
		      adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		      adView.setAdSize(AdSize.SMART_BANNER);
		      layout.addView(adView);
		      adView.loadAd((new AdRequest.Builder()).build());
			}catch(Exception e) {} 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int nOrientation = newConfig.orientation;
		// Only landscape and portrait reach the layout update; other orientation values are
		// ignored.
		if (Configuration.ORIENTATION_LANDSCAPE == nOrientation || Configuration.ORIENTATION_PORTRAIT == nOrientation) { 
			updateLayoutForOrientation(nOrientation);
		}
	} 
	
	/**
	 * Saves score records first, then releases the draw view, the speech engine and the banner.
	 * The null checks cover the early finish in onCreate, where these were never created.
	 */
	@Override
	public void onDestroy() { 
		WordBook.getInstance().saveScoreRecord();
		if (drawView != null) {
			drawView.release();
			drawView = null;
		}
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (adView != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (layout != null)
				layout.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onInit(int status) { 
		if (status == TextToSpeech.SUCCESS && tts != null) {
			try { 
				int result = tts.setLanguage(Locale.KOREAN);
				// With Korean data missing or unsupported, ttsReady is false and speakWord will
				// not use the local engine.
				if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) { 
					AppState.getInstance().ttsReady = false;	 
				} else
					AppState.getInstance().ttsReady = true;	 
			} catch(Exception e){ 
				AppState.getInstance().ttsReady = false;
			}
		} else 
			AppState.getInstance().ttsReady = false;
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The hardware back key ends the test and clears the round in AppState, while the
		// back-arrow image (onBackClicked) only sets the result and finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			AppState.getInstance().endTest();  
			AppState.getInstance().clearRound(); //reset state
			setResult(RESULT_CANCELED, null);
			finish();      
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) { 
	    // The menu key reuses the ivMenu click listener; callOnClick is used from API 15, with
	    // performClick as the older path.
	    if (keyCode == KeyEvent.KEYCODE_MENU) { 
	    	View v = findViewById(R.id.ivMenu);
	    	if (v != null) {
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		    		v.callOnClick();
		    	else v.performClick();
	    	}
        	return true;   
        } 
	    return super.onKeyUp(keyCode, event);
    } 
	
	@Override
	public void onPause() {
		if(adView != null) 
			adView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(adView != null) 
			adView.resume();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the orientation layout and the ad banner are rebuilt and the
		// scores redrawn whenever the activity becomes visible again.
		int nOrientation = getResources().getConfiguration().orientation;
		updateLayoutForOrientation(nOrientation);
		refreshScores();
		final int[] ids = { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross };
    	AppUtils.applyTypefaceToIds(this, false, ids);  
		AppUtils.applyTypeface(this, false, timer);
	}
	
	/**
	 * Looks up a confirmed letter string in the whole WordBook list on a background thread and
	 * hands the first matching entry to the callback on the main thread. The result stays null
	 * when the list is null, the pattern is invalid, nothing matches or an exception occurs.
	 */
	public class WordSearchTask extends AsyncTask<Void, Void, Void> {
		String searchKey;
		Map<String, String> result; 
		SearchCallback callback;      //callback

		WordSearchTask(String keyword, SearchCallback callback) {
			this.searchKey = keyword;
			this.result = null;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void...params) { 
			try {
				List<Map<String, String>> words = WordBook.getInstance().getWordList();	
				if (words == null)
					return null;
				int nLen = searchKey.length();
				Pattern p = null;
				boolean isRegularExp = false;

				// "=" marks any one character: "a=c" becomes "a.c", and matches() then requires
				// the whole word, so "abc" matches but "abcd" does not. Keys without "=" need an
				// exact equals.
				if (searchKey.contains("=")) {
					isRegularExp = true; //need convert to regular expression
					searchKey = searchKey.replaceAll("=", ".");
					try {
						p = Pattern.compile(searchKey);
					} catch (PatternSyntaxException exception) {    
						return null;
					}
				} 
				for (Map<String, String> item : words) { 
					String strWord = AppUtils.stripTags(item.get("Kr"));
					if (strWord == null) 
						continue;
					// Words shorter than the key are skipped; since each wildcard stands for
					// exactly one character, such words could not match anyway.
					if (nLen > strWord.length())
						continue;
					boolean isFound = false;
					if (!isRegularExp)
						isFound = strWord.equals(searchKey);
					else {
						if (p != null) {
							Matcher m = p.matcher(strWord);
							isFound = m.matches();
						} 
					}
					// The first matching entry in list order is kept and the scan stops.
					if (isFound) {  
						result = item;
						break; 
					} 
				}
			} catch (Exception e) {}
			return null; 
		}
		
		@Override
		protected void onPostExecute(Void param) { 
			// onPostExecute runs on the main thread, so the callback may update views.
			super.onPostExecute(param);
			try {
				if (callback != null)
					callback.onResult(result); //notify the result
			}catch(Exception e) {} 
		} 
	}

	public interface SearchCallback {
		public void onResult(Map<String, String> result);
	}

	/**
	 * Case 1 shows a word that can be formed from the current bubbles, both in a toast and in the
	 * count text. Case 2 opens the web dictionary with the selected letters. When either finds
	 * nothing, the break reaches the toast with the chosen message; unknown ids return silently.
	 */
	private void onHintMenuSelected(ActionMenu menu, int menuId) { 
		int nMessageId = 0;
		switch (menuId) {
		case 1:  {
			Map<String, String> word = pickRandomWord();
			if (word != null) { 
				String strHangul = AppUtils.stripTags(word.get("Kr"));
				String strMessage = String.format(getString(R.string.hint_word_message), strHangul);
				showTextToast(strMessage, 250, Gravity.TOP);
				((TextView)findViewById(R.id.tvQuizCount)).setText(strHangul); 
				
				return;
			}
			nMessageId = R.string.no_data;
			break;
		}   
		case 2: {
			String strKey = drawView.getText();
			if (strKey != null && strKey.length() > 0) {
		    	SharedPreferences prefs = AppUtils.getPrefs(this); //get the old status
		    	// On the first dictionary lookup from this game only, the dictionary choice is set
		    	// to WORD_GAME_DICT and the flag is cleared, so later choices are left alone.
		    	if (prefs.getBoolean("first_time_run_word_bubble_pop", true)) {
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putInt("m_nWebDictSelect", WebDictStorage.WORD_GAME_DICT);
		    		editor.putBoolean("first_time_run_word_bubble_pop", false);
		    		editor.apply();
		    	} 
		    	Intent intent = new Intent(this, to_web_activity.class);
	    		Bundle bundle = new Bundle();
	    		// "=" wildcards become "?" before the key is passed on as "searchkey".
	    		strKey = strKey.replaceAll("=", "?");
	    		bundle.putString("searchkey", strKey);
	    		intent.putExtras(bundle);
	    		startActivity(intent);
	    		return;
			}
			nMessageId = R.string.search_hint3;
			break;
		}
		default:
			return;
		}
		showResourceToast(nMessageId, 250, Gravity.TOP);
	}

	private void showHintMenu(View v) {
		ActionMenu hintMenu = new ActionMenu(this, 0);
		hintMenu.addItem(1, R.string.testingHintText2);
		// The dictionary item is offered only while the network is available.
		if (AppUtils.isNetworkAvailable(this))
			hintMenu.addItem(2, R.string.dictionary);
		hintMenu.setOnItemClickListener((menu, menuId) -> onHintMenuSelected(menu, menuId)); 
		hintMenu.showAt(v); //show the menu 
	}
	
	//tap count text
	private void onQuizCountClick(View view) {
		// The count icon opens the same used-words dialog as menu item 1.
		handleMenuAction(1);
	}
	
	//count current level
	private void refreshQuizCount(View v) {
		String strCount = String.valueOf(AppState.getInstance().getRecordedCount()) + "/" + finishNum;
		TextView textView = (TextView)v;
		textView.setText(strCount);
	}

	//create a new level bubbles
	private void spawnBubbles(boolean useGood) {
		// Extra bubbles grow with correct answers: with wordSize 5 and correctCount 21, 21*5/70
		// gives 1, so 1 + averageLength bubbles spawn. At 70 correct the extra reaches wordSize,
		// and the cap holds it there.
		int nGoodCount = AppState.getInstance().correctCount * wordSize / 70;
		if (nGoodCount > wordSize)
			nGoodCount = wordSize;
		if (drawView != null){
			drawView.addBubbles(nGoodCount + averageLength, useGood);
		}
	}

	/**
	 * Found: speaks the word if enabled, records it, counts it correct, adds one score point and
	 * pops the selection. Not found: counts it wrong, removes one score unit, shows a toast and
	 * releases the selection. Both paths clear the busy state set in onNextQuizClick.
	 */
	private void onWordResult(Map<String, String> result) {
		try {
			findViewById(R.id.marker_progress).setVisibility(View.GONE);
			drawView.setBusy(false);
			if (result != null) {
				String strHangul = AppUtils.stripTags(result.get("Kr"));
				if (readVocab)
					speakWord(strHangul);
				recordWord(result);
				AppState.getInstance().correctCount++;
				drawView.showMark(1); //Show Green Marking
				WordBook.getInstance().applyScore(result, 1, false);
				drawView.popSelected();

				// The check comes after recordWord, so this word counts; subScore = finishNum
				// makes showResultDialog award the bonus and show the finish text, and the return
				// skips the next spawn.
				if (finishNum <= AppState.getInstance().getRecordedCount()) {
					refreshScores();
					AppState.getInstance().subScore = finishNum;
					showResultDialog();
					return;
				}
			} else {
				AppState.getInstance().wrongCount++;
				drawView.showMark(-1); //red marker
				WordBook.getInstance().addScoreUnits(-1);
				showResourceToast(R.string.dictionary_unfound_word, -150, Gravity.CENTER);
				drawView.releaseSelected();
			}
			refreshScores();
			// Good bubbles are requested only on a correct answer that brings correctCount to a
			// multiple of 10, such as the 10th or 20th.
			final boolean bGood = result != null && (AppState.getInstance().correctCount % 10) == 0;
			// The delayed spawn can fire after onDestroy; spawnBubbles checks drawView, which
			// onDestroy sets to null.
			new Handler().postDelayed(new Runnable() { 
				public void run() {
					spawnBubbles(bGood);
				}
			}, 2000);
		} catch(Exception e) {}
	} 
	
	private void onNextQuizClick(View view) {  
		String strKey = drawView.getText();
		// At least two selected letters are required, matching the two-character minimum used for
		// pool words.
		final int nLen = strKey.length();
		if (nLen < 2) {
			showResourceToast(R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}
		// The key was read above, so clearing the letters here does not change what is searched.
		drawView.clearLetters(); //clear letters

		view.setVisibility(View.INVISIBLE);
        // The view stays busy and the progress marker visible until onWordResult undoes both.
        drawView.setBusy(true); //for block ui
		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		new WordSearchTask(strKey, new SearchCallback() {
			@Override
			public void onResult(Map<String, String> result) {
				onWordResult(result);  
			}
		}).execute();
	}  
	//found a random word
	private Map<String, String> pickRandomWord() { 
		int nLength = AppState.getInstance().getWordCount();
    	int nCount = (int)(Math.random()*(double)nLength);  
		SecureRandom sRandom = new SecureRandom(); 
		Map<String, String> found = null;
		int nMaxLen = -1;
		for (int i = 0; i < nLength; i++) { 
			HashMap<String, String> m = AppState.getInstance().getWord(sRandom.nextInt(nLength)); 
			String strWord = AppUtils.stripTags(m.get("Kr")); 
			if (strWord.length() < 2) continue; 
			final int nLen = drawView.matchWord(strWord); 
			if (nLen != -1) {
				if (nLen > nMaxLen) {
					found = m;
					nMaxLen = nLen;
				} 
				// nCount is random in 0..nLength-1: at 3 the loop stops at the third match, and at
				// 0 the first match already brings it to -1.
				if (--nCount <= 0) break;
				if (Math.random()*100 > /*stop here*/70 - 3) break; 
			}
    	}
		//use the dictionary 
		if (nMaxLen == -1) {
			List<Map<String, String>> words = WordBook.getInstance().getWordList();	
			if (words == null) 
				return null;
			sRandom = new SecureRandom();
			nLength = words.size();
			for (int i = 0; i < nLength; i++) {
				// Once a fallback match exists, each later iteration stops with about a 68%
				// chance, so searches of long lists stay short.
				if (nMaxLen != -1 && (Math.random()*100 <= /*stop here*/70-2)) {
					break; 
				}
				Map<String, String> m = words.get(sRandom.nextInt(words.size())); 
				if (m == null) continue;
				String strWord = AppUtils.stripTags(m.get("Kr")); 
				if (strWord.length() < 2) 
					continue; 
				final int nLen = drawView.matchWord(strWord); 
	    		if (nLen != -1) { 
	    			if (nLen > nMaxLen) {
	    				found = m;
	    				nMaxLen = nLen;
	    			} 		
	    		}  
			}
		} 
		return found; 
	}
	
	   /**
	    * Unlike the back key, this leaves the AppState round untouched.
	    */
	   private void onBackClicked(View v) {
	    	setResult(RESULT_CANCELED, null);
	    	finish();
	   }
	   
 	   private void onMenuItemSelected(ActionPopupMenu item, int iPos) { 
 		  handleMenuAction(iPos); 
 	   }
 	   
 	   /**
 	    * Maps menu ids 1, 2, 5, 6 and 7 to actions and returns false for any other id; the
 	    * preferences editor is written only by the voice toggle.
 	    */
 	   private boolean handleMenuAction(int iPos) {
 		   SharedPreferences.Editor prefsEdit = AppUtils.getPrefsEditor(this); 
 		   switch (iPos) {
 		   case 1:
 			   showStatsDialog(null);
 			   break;
 		   case 2: 
 	    		// Lets the player pick a target from 20 to 1000, starting at the current
 	    		// finishNum.
 	    		AppUtils.showRangeDialog(this, 20, 1000, finishNum, null, 
 	    				num -> applyFinishNum(num) );  
 				break; 
 		   case 5:
 			   readVocab = !readVocab;
 			   Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show(); 	           		    	 
 			   prefsEdit.putBoolean("game_read_vocab", readVocab); 
 			   prefsEdit.apply(); 
 			   break; 
 		   case 6:
 	    		// Bubble size range is 4 to 8, starting at the current wordSize.
 	    		AppUtils.showRangeDialog(this, 4, 8, wordSize, null, 
 	    				num -> applyWordSize(num) );  
 				break;  
 		   case 7:
 	    		String message = getString(R.string.bubble_pop_info);
 	    		new AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(message).setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
 				    	@Override
 				    	public void onClick(DialogInterface dialog, int which) {
 				    		dialog.cancel();
 				    	}
 				    }).show();
 				break;
 		   default:
 			  return false;
 		   } 
 		   return true;
 	    }
 	    
 	   /**
 	    * Builds a fresh popup on each open so the voice item's label shows the current on/off
 	    * state; the item ids match handleMenuAction's cases.
 	    */
 	   private boolean showMenu(View view) {
 		   if (menu != null && menu.isShowing())
 			   return true; 
 		   menu = new ActionPopupMenu(this, 1);
 		   menu.setOnItemClickListener((actionMenu, menuId) -> onMenuItemSelected(actionMenu, menuId)); 
 		   
 		   menu.addItem(0, 1, 0, getString(R.string.already_used));
 		   menu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));
 		   String strRead = getString(R.string.game_engvoice_switch) + ":" + getString(readVocab ? R.string.on : R.string.off);
 		   menu.addItem(0, 5, 0, strRead);
 		   menu.addItem(1, 6, 0, R.string.testingTurnUser);
 		   menu.addItem(2, 7, 0, R.string.readme);
 		   menu.showAt(view);
 		   menu.setAnimationStyle(4);
 		   return true;
 	    }
 	   
 	   	private void showStatsDialog(View v) {
	    	// The text lists the words already used, as AppState builds it.
	    	String message = AppState.getInstance().getUsedWordsText(true);
	    	new AlertDialog.Builder(this).setTitle(R.string.already_used).setMessage(message).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    	@Override
			    	public void onClick(DialogInterface dialog, int which) {
			    		dialog.cancel();
			    	}
			    }).show();
	    }
	    
	    // the negative button shows the statistics without closing the dialog
	    private void setupResultDialogButtons(DialogInterface dialog) {
	        // Has to run from the show listener, since AlertDialog buttons exist only once the
	        // dialog is shown.
	        Button statsButton = resultDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	        statsButton.setOnClickListener((view) -> showStatsDialog(view));
	    }
 
	    /**
	     * Stops the timer and stores the round in history with its elapsed milliseconds and
	     * counts. A positive subScore, set only when finishNum is reached, adds bonus units and
	     * the finish text; otherwise the game-over text is shown. The dialog cannot be cancelled,
	     * so the player must quit or replay.
	     */
	    private void showResultDialog() {
	        long timeElapsed = 0;
	        if (timer != null) {
	            timeElapsed = SystemClock.elapsedRealtime() - timer.getBase();
	            timer.stop();
	        }  
	        // Total attempts are correct plus wrong, so 12 correct and 3 wrong store 15.
	        WordBook.getInstance().addHistory(AppState.getInstance().getStartTime(), (int)timeElapsed, AppState.getInstance().correctCount + AppState.getInstance().wrongCount, AppState.getInstance().correctCount, AppState.getInstance().wrongCount); 
	        String strScore = ""; 
	        if (AppState.getInstance().subScore > 0) {
	        	WordBook.getInstance().addScoreUnits(AppState.getInstance().subScore);
	        	strScore = getString(R.string.test_finish) + " " + getString(R.string.subscore) + AppState.getInstance().subScore + " ";
	        } else strScore = getString(R.string.bubble_over_line) + " " + getString(R.string.game_over) + "\n";
	        String message = (strScore + getString(R.string.test_title6) + String.valueOf(WordBook.getInstance().getTotalScore())); 
	        resultDialog = new AlertDialog.Builder(this)
	                     .setMessage(message)
	                     .setCancelable(false)
	                     .setNeutralButton(R.string.quit, (dialog, id) -> onQuitClicked(dialog, id))
	                     .setNegativeButton(R.string.already_used, (dialog, id) -> {})
	                     .setPositiveButton(R.string.play_again, (dialog, id) -> onPlayAgainClicked(dialog, id))
	                     .create();
	        resultDialog.setOnShowListener(dialog -> setupResultDialogButtons(dialog));
	        Window dw = resultDialog.getWindow();
	    	if (dw != null) //Set to dialog drop down from top of window
	    		dw.setGravity(Gravity.TOP);
	        resultDialog.show();    		
			((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	    }
	    /**
	     * Records the word in AppState and rewrites the count text as recorded/finishNum.
	     */
	    private void recordWord(Map<String, String> item) { //for word record for save
	    	AppState.getInstance().recordWord(item);
			//the watch word right rate 
			TextView currentCount = (TextView)findViewById(R.id.tvQuizCount);
			String strCount = String.valueOf(AppState.getInstance().getRecordedCount()) + "/" + finishNum;
			currentCount.setText(strCount);
	    }
	    
	    private void onQuitClicked(DialogInterface dialog, int which) {
	    	dialog.cancel();
			timer = null;
			// Quitting from the result dialog returns RESULT_OK, while the back paths return
			// RESULT_CANCELED.
			setResult(RESULT_OK, null);
	        finish();
	    }
	    
	    /**
	     * Refills the word pool only once every word has been used, then zeroes the counters,
	     * including subScore so the next dialog grants no stale bonus. It also restarts the timer
	     * and sets a new start time for the next history entry.
	     */
	    private void onPlayAgainClicked(DialogInterface dialog, int which) {
	        dialog.dismiss();
	        //new game, reset all game stats
			if (AppState.getInstance().getUsedCount() >= AppState.getInstance().getWordCount())
				AppState.getInstance().resetWordPool();
			AppState.getInstance().clearRound();
			AppState.getInstance().correctCount = 0;
			AppState.getInstance().wrongCount = 0; //wrong count
			AppState.getInstance().subScore = 0;
	        drawView.reset();
	        drawView.setWordSize(wordSize);
			refreshScores(); 
	        if (timer != null) { //restart timer
				timer.setBase(SystemClock.elapsedRealtime());
				timer.start();
	        }
			AppState.getInstance().setStartTime(System.currentTimeMillis());
	    }
	    
	    private void showResourceToast(int nStrId, int yOffset, int gravity) {
	    	
	    	if (lastToast != null)
				lastToast.cancel();
			lastToast = Toast.makeText(getApplicationContext(), nStrId, Toast.LENGTH_SHORT);
			lastToast.setGravity(gravity, 0, yOffset);
			lastToast.show();
	    }
	    
	    private void showTextToast(String strMessage, int yOffset, int gravity) {
	    	if (lastToast != null)
				lastToast.cancel();
			lastToast = Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_SHORT);
			lastToast.setGravity(gravity, 0, yOffset);
			lastToast.show();
	    } 

		/**
		 * speak word
		 * 
		 * @param word the word to speak
		 */
		private void speakWord(String word) {
			// Strips tags and turns commas, periods, tildes, hyphens and ellipses into spaces. Web
			// speech is used when the network was up at creation and the preference allows it;
			// otherwise the local engine speaks if ready, and if neither applies nothing is
			// spoken.
			String strSpeakWord = AppUtils.stripTags(word);
			String str = strSpeakWord;
			if (str != null) {
				str = str.replaceAll("[,.~\\-\u2026]", " ");
			}
			if (ttsAvailable && useWebSpeak) {
				SpeakTask speak = new SpeakTask(this, 4, str, false, null);
				speak.execute();
			} else if (AppState.getInstance().ttsReady) { // local tts
				if (tts != null) {
					tts.speak(str, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		}
		//update refresh statictics
	    private void refreshScores() {
			// Redraws the count, correct, wrong and total score views from AppState and WordBook.
			TextView currentCount = (TextView)findViewById(R.id.tvQuizCount);
			currentCount.setText(String.valueOf(AppState.getInstance().getRecordedCount()) + "/" + finishNum);
			TextView tvHits = (TextView)findViewById(R.id.tvCorrect);
	    	tvHits.setText(String.valueOf(AppState.getInstance().correctCount));
	    	TextView tvErrors = (TextView)findViewById(R.id.tvAcross);
	    	tvErrors.setText(String.valueOf(AppState.getInstance().wrongCount));
			((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
	    }
	    //apply definite bubbles size
    	private void applyWordSize(int num) {
    		final SharedPreferences.Editor prefsEdit = AppUtils.getPrefsEditor(this);
    		wordSize = num;  
    		AppState.getInstance().resetWordPool();
			AppState.getInstance().clearRound(); //reset
			AppState.getInstance().correctCount = 0;
			AppState.getInstance().wrongCount = 0;
			AppState.getInstance().subScore = 0;
	        drawView.reset();
	        drawView.setWordSize(wordSize);
			refreshScores();
			prefsEdit.putInt("game_word_bubble_pop_size", wordSize);
			prefsEdit.apply(); 
    	}
    	
    	/**
    	 * Progress is kept. Lowering the target below the recorded count ends the game on the next
    	 * correct word: with 25 recorded and a new target of 20, the next correct word makes 26,
    	 * which is at least 20.
    	 */
    	private void applyFinishNum(int num) {
    		final SharedPreferences.Editor prefsEdit = AppUtils.getPrefsEditor(this);
    		finishNum = num;  
			refreshScores(); 
			prefsEdit.putInt("bubble_pop_finish_num", finishNum);
			prefsEdit.apply(); 
	    }
    	
}
