/*
 * Runs one word of a spelling quiz: it shows a word's meaning, the user types the answer, and the
 * typed text is compared with the stored answer ignoring case. Shared quiz progress lives in the
 * AppState and WordBook singletons: counters, the wrong-word list, remaining time and score. Each
 * instance handles a single word. A correct answer that is not the last one finishes with
 * RESULT_OK after a delay; other outcomes show a result dialog whose button ends the activity.
 * Either a CountDownTimer or a once-a-second ticker thread drives the on-screen clock, and
 * checkAnswer is guarded so each word is scored at most once.
 */
package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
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
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;

import java.util.Locale;
import java.util.Map;

/**
 * Implements OnInitListener so the TextToSpeech engine created in onCreate reports back through
 * onInit, which records in AppState whether local speech can be used.
 */
public class spell_activity extends Activity implements OnInitListener {
	/**
	 * Text size used for the definition and the answer field, which both get 2 added; it is
	 * reloaded from preferences on every onResume.
	 */
	private float m_nFontSize = 3f;
	/**
	 * Expected answer: the map's "Kr" entry with the characters , . ~ … - removed. It is set by
	 * showWord and read by the answer check, the hints and the score.
	 */
	private String m_View_Vocab_Find = null;
    /**
     * Text given to speech: the same entry as the answer, but with those punctuation characters
     * turned into spaces so the words stay apart.
     */
    private String m_speechWord = null;
    private AdView m_AdView = null;
	private boolean m_bAvailabilitySpeak = false;
	/**
	 * When true and the network was reachable at creation, speakWord uses SpeakTask instead of the
	 * local TextToSpeech engine.
	 */
	private boolean m_bUseWebSpeak = true; 
	private TextToSpeech m_tts = null;
	private EditText m_etSpellWord = null;
	
	private boolean m_bTimeUp = false;
	private boolean m_bTimeLimit = true;
	/**
	 * Timer mode: 0 makes the remaining time run across the whole test, while any other value
	 * resets it for each word in loadNextWord. With 1 the clock also drops the minutes field.
	 */
	private int m_nTimeLimitKind = 1;
	/**
	 * Per-word time unit read from preferences; loadNextWord turns it into milliseconds as
	 * value*3*1000+1000.
	 */
	private int m_nEachTimeLimit = 20;
	
	/**
	 * Set once the current word has been judged. It makes further checkAnswer calls do nothing and
	 * stops onResume from restarting the timer.
	 */
	private boolean m_bCheckFin = false;
	private AlertDialog.Builder m_alertBuilder = null;	//Result
	
	private SoundPool m_Sound = null;		// 사운드 풀 
	private int m_nCorrectSound = 0;
	private int m_nWrongSound = 0;
	private float m_volume = 1.0f;
	private long m_tmQuizStart = 0;
	
	private boolean m_bPronounce = true;
	private boolean m_bSoundEffect = true;	
	private boolean m_bIfWrongReset = true;
	/**
	 * Delays in seconds before leaving after a correct answer, or before showing the dialog after
	 * a wrong one; both can be edited through the delay menu.
	 */
	private int m_nCorrectDelay = 1;
	private int m_nWrongDelay = 2;
	/**
	 * The hint flags are static, so a hint choice carries over to the next word's instance within
	 * the same process.
	 */
	private static boolean m_bHintSound = false;
	private static boolean m_bHintText = false;
	private static boolean m_bHintAnswer = false;
	
	private AlertDialog m_dlgMsg = null;
	private ActionPopupMenu m_popupMenu = null;
	Map<String, String> m_transInfo = null;
	
	private CountDownTimer m_countDownTimer = null;
	/**
	 * Used only when the time limit is off; it runs ClockTicker, which shows the elapsed test
	 * time.
	 */
	private Thread m_tickerThread = null;
	
	/**
	 * Setup order matters: preferences are read before initViews, which uses the font size. A word
	 * is loaded before showWord, which needs m_transInfo. The start time is taken just before the
	 * timer starts. An empty AppState or a word that fails to load cancels the activity before any
	 * timer starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.spell_letter);
		boolean bOption1 = AppUtils.isOptionOne(this);
		if(!bOption1)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		WordBook.getInstance().init(this, null);
		
		SharedPreferences prefs = AppUtils.getPrefs(this);
		if(prefs!=null) {
			m_nFontSize = (float)prefs.getInt("font_size", AppUtils.textSize); 
			m_bSoundEffect = prefs.getBoolean("game_sound_effect", true);
			m_bUseWebSpeak = prefs.getBoolean("UseWebSpeak", true);
			m_bPronounce = prefs.getBoolean("game_read_vocab", true );
			m_bIfWrongReset = prefs.getBoolean("m_bWrongReset", true);
			m_bTimeLimit = prefs.getBoolean("m_bTimeLimit", true);
			m_nTimeLimitKind = prefs.getInt("timelimit_style", 1);
			m_nEachTimeLimit = prefs.getInt("test_eachtimelimit", 8);
			m_bTimeUp = false;
			m_nCorrectDelay = prefs.getInt("test_nCorrectDelay", 1);
			m_nWrongDelay = prefs.getInt("test_nWrongDelay", 2);
		}
		
		m_bAvailabilitySpeak = AppUtils.isNetworkAvailable(this);
		if(AppState.getInstance().isEmpty()) {
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
		
		// The engine reports asynchronously to onInit; until then AppState.ttsReady decides
		// whether speakWord may use it.
		m_tts = new TextToSpeech(getApplicationContext(), this);
		if(m_Sound==null) {	//사운드 미비
			m_Sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			m_nCorrectSound = m_Sound.load(getApplicationContext(), R.raw.wee_ok, 1);	//correct sound
			m_nWrongSound = m_Sound.load(getApplicationContext(), R.raw.dwdw_err, 1);	//wrong sound
		}
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	//sound level
		// Volume is the music stream's share of its maximum. For example, a level of 7 out of 15
		// plays effects at about 0.47 on both channels.
		m_volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		initViews();
		
		if(!loadNextWord()) {
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
		showWord();
		m_tmQuizStart = System.currentTimeMillis();
		restartTimer();
	}

	/**
	 * Reapplies typefaces and the font size, which may have changed in the settings screen. It
	 * restarts the clock unless this word is already judged, so a judged word's clock stays
	 * stopped.
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	if(m_AdView!=null)
    		m_AdView.resume();
		AppUtils.applyTypefaceToIds(this, false, new int[] { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvWordLength,
				R.id.tvAcross, R.id.tvQuiz, R.id.tvQuizArrow,R.id.tvExplainArrow,R.id.tvExplain});

        SharedPreferences prefs = AppUtils.getPrefs(this);
        if(prefs!=null)
        	m_nFontSize = (float)prefs.getInt("font_size", AppUtils.textSize);
        try{
    		TextView tvAmerican = (TextView) findViewById(R.id.tvQuiz);
    		tvAmerican.setTextSize(m_nFontSize+2f);
    		m_etSpellWord.setTextSize(m_nFontSize+2f);
        } catch(Exception e) {}
        
        if(!m_bCheckFin)
        	restartTimer();
    }
	
	/**
	 * Stopping the timer here keeps a countdown from firing while the screen is hidden. The
	 * remaining time survives because onTick stores it in AppState.
	 */
	@Override
	public void onPause() {
		stopTimer();
		if (m_AdView!=null)		m_AdView.pause();
		super.onPause();
	}
	
	/**
	 * Wires every control of the quiz screen to its handler. The Next button is hidden because
	 * moving on happens only through the result dialog or the delayed finish.
	 */
	private void initViews() {
		randomizeBackground();		//setBackGround Color
		
		ImageView ibtMenu = (ImageView) findViewById(R.id.ivMenu);
		if(ibtMenu!=null) {
			ibtMenu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showMainMenu(v);
				}
			});
		}
		
        //Back TO Main
        ImageView btnBack2Main = (ImageView)findViewById(R.id.ivBack2Main);
        btnBack2Main.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackClicked(v);
			}
		});
        
		//Title
		TextView tvTitle = (TextView) findViewById(R.id.tvTestTitle);
		tvTitle.setText(getIntent().getStringExtra("TestKind"));
		
		//greenLight -- TOP LEFT Time
		ImageView btnGreenLight = (ImageView)findViewById(R.id.ivChronometer);
		btnGreenLight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleTimeLimit(v);
			}
		});
		
		//Hint
        ImageView ibtHint = (ImageView)findViewById(R.id.ivHint);
        // The lamp icon is lit when any of the three hint flags is set; the hint menu refreshes it
        // after a choice.
        ibtHint.setImageResource( m_bHintSound ||m_bHintAnswer||m_bHintText ? R.drawable.lighter_on : R.drawable.lighter_off);
        ibtHint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHintMenu(v);
			}
		});
		
        //definition
		TextView tvTemp = (TextView) findViewById(R.id.tvQuiz);
		tvTemp.setTextSize(m_nFontSize+2f);
		View tqabInputFrame = findViewById(R.id.tqab_input_frame);
		tqabInputFrame.setVisibility(View.VISIBLE);
		
		m_etSpellWord = (EditText) findViewById(R.id.etSpellWord);
		m_etSpellWord.setSingleLine();
		m_etSpellWord.setInputType(InputType.TYPE_CLASS_TEXT);
		m_etSpellWord.setTextSize( m_nFontSize+2f );
		m_etSpellWord.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return onAnswerKey(v, keyCode, event);
			}
		});
		ImageView ibtAnswerClear = (ImageView) findViewById(R.id.ivEraser);
		ibtAnswerClear.setVisibility(View.VISIBLE);
		ibtAnswerClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearAnswer(v);
			}
		});
		
		ImageView ibtSkip = (ImageView) findViewById(R.id.ivCrow);
		ibtSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSkipClicked(v);
			}
		});
			
		Button btnNext= (Button) findViewById(R.id.btnNextQuiz);
		btnNext.setVisibility(View.GONE);
	}
	
	/**
	 * Back handling: with no wrong words so far the test ends and the activity is cancelled at
	 * once. Otherwise a dialog lists the wrong words, and its Quit button ends the test. A dialog
	 * that is already showing is not opened a second time.
	 */
	private void onBackClicked(View v) {
		stopTimer();
		
		//hide input keyboard
		try {
			InputMethodManager imm = (InputMethodManager) 
									 getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_etSpellWord.getWindowToken(),0);
		} catch(Exception e) {}
		
		if (AppState.getInstance().isWrongListEmpty()) {
			AppState.getInstance().endTest();
            setResult(RESULT_CANCELED, null);
            finish();
        } else {
        	if(m_dlgMsg!=null && m_dlgMsg.isShowing())
        		return;
        	
        	String strMsg = getString(R.string.incorrect_sum)+":\n" + AppState.getInstance().getWrongSummary(true);
        	m_dlgMsg = new AlertDialog.Builder(this)
        					.setMessage(strMsg)
        					.setNeutralButton( R.string.quit, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									quitQuiz(dlg, which);
								}
							})
        					.create();
        	m_dlgMsg.show();
        }
	}
    
	/**
	 * stopTimer must run before the flag flips, because it picks which timer to stop from the
	 * current flag. The timer of the new mode is then started and the choice is saved.
	 */
	private void toggleTimeLimit(View v) {
		stopTimer();
		m_bTimeLimit = !m_bTimeLimit;
		Toast toast = Toast.makeText(getApplication(), m_bTimeLimit ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff,Toast.LENGTH_SHORT );
		toast.show();
		restartTimer();
		
		Editor editor = AppUtils.getPrefsEditor(this);
		editor.putBoolean("m_bTimeLimit", m_bTimeLimit);
		editor.apply();
	}
    
	/**
	 * The timer is stopped while the hint menu is open. Choosing an item redraws the word with the
	 * new hints and restarts the timer; dismissing without a choice does not restart it.
	 */
	private void showHintMenu( View v ) {
    	ActionMenu pMore = new ActionMenu(this, 0 );
		// 1,2,3,4: Hint
		pMore.addItem(0, R.string.testingHintOff);
		pMore.addItem(1, R.string.testingHintSound );
		pMore.addItem(2, R.string.testingHintText2 );
		pMore.addItem(3, R.string.testingHintBoth );
		pMore.addItem(4, R.string.testingHintAnswer );
		
		pMore.setOnItemClickListener(new ActionMenu.OnItemClickListener() {
			@Override
			public void onItemClick(ActionMenu menu, int actionId) {
				//0 "OFF" 1 "Sound" 2 "Text" 3 "Both" 4 "Answer"
				m_bHintSound = actionId==1 || actionId==3 || actionId==4;
				// Item to flags: 1 gives sound, 2 gives text, 3 gives sound and text, 4 gives
				// sound and answer, 0 clears all three.
				m_bHintText = actionId==2 || actionId==3;
				m_bHintAnswer = actionId==4;
				
				showWord();
				ImageView ibtHint = (ImageView)findViewById(R.id.ivHint);
				ibtHint.setImageResource( m_bHintSound ||m_bHintAnswer||m_bHintText ? R.drawable.lighter_on : R.drawable.lighter_off);
				restartTimer();
			}
		});
		pMore.showAt(v);
    	stopTimer();
    }
	
	/**
	 * Only a key-down Enter is taken, and it is consumed even when the field is empty. An empty
	 * trimmed answer does nothing, so the user can keep typing.
	 */
	private boolean onAnswerKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_etSpellWord.getWindowToken(), 0);
			
			String strUserAnswer = m_etSpellWord.getText().toString().trim(); 
			if(strUserAnswer.length()!=0) {
				// Comparison is case-insensitive against the punctuation-free answer. For example,
				// "Ice Cream" matches "ice cream", but it does not match a stored "ice-cream",
				// which was reduced to "icecream".
				boolean b_correct = strUserAnswer.equalsIgnoreCase(m_View_Vocab_Find);
				checkAnswer(b_correct,true);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Empties the field and brings the soft keyboard back so the user can retype right away.
	 */
	private void clearAnswer(View v) {
		m_etSpellWord.setText("");
		
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(m_etSpellWord,0);
	}
	
    /**
     * Skipping counts as an unanswered wrong answer: no error sound, and the dialog title says
     * unanswered.
     */
    private void onSkipClicked(View v) {
		checkAnswer(false, false);
    }
    
    /**
     * Runs from the result dialog's button. The test is completed and ended when the asked count
     * reaches the test size or the word count, or when whole-test time has run out; in every case
     * the activity then finishes at once with RESULT_OK.
     */
    private void onNextClicked(DialogInterface dlg, int which) {
		dlg.cancel();
		if (AppState.getInstance().getAskedCount()>= AppUtils.testCount
				|| AppState.getInstance().getAskedCount()>=AppState.getInstance().getWordCount()
				|| (m_bTimeUp && m_nTimeLimitKind==0) ) {
            AppState.getInstance().completeTest();
            AppState.getInstance().endTest();
        }
		finishOK(0);
    }
    
	/**
	 * Ends the test and cancels the activity; used by the wrong-word summary shown on back.
	 */
	private void quitQuiz(DialogInterface dlg, int which) {
		dlg.cancel();
		AppState.getInstance().endTest();
        setResult(RESULT_CANCELED, null);
        finish();
	}
	
	/**
	 * Type 0 is the correct-answer delay, 1 the wrong-answer delay and 2 the AppState transDelay.
	 * Each is saved under its own key, and the clock is then restarted because opening the delay
	 * menu stopped it.
	 */
	private void SaveDelaySeconds(int type, int nSeconds) {
		Editor editor = AppUtils.getPrefsEditor(this);
		if(type==0) {
			m_nCorrectDelay = nSeconds;
			editor.putInt("test_nCorrectDelay", m_nCorrectDelay);
		}
		else if(type==1) {
			m_nWrongDelay = nSeconds;
			editor.putInt("test_nWrongDelay", m_nWrongDelay);
		}
		else if (type==2) {
			// Only this value goes into AppState, where code outside this activity can read it;
			// the other two delays are fields of this activity.
			AppState.getInstance().transDelay = nSeconds;
			editor.putInt("test_trans_delay", nSeconds);
		}
		editor.apply();
		
		restartTimer();
	}
	
	/**
	 * The list position picks which delay to edit. A range dialog from 0 to 10 opens at the
	 * current value, labelled in quarter seconds for position 2 and in seconds otherwise, and the
	 * chosen value is passed to SaveDelaySeconds.
	 */
	private void onDelayChosen(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		// Position 0 edits the correct delay and any other position starts from the wrong delay;
		// position 2 is replaced by transDelay just below.
		int nCurrentDelay = which==0 ? m_nCorrectDelay : m_nWrongDelay;
		AppUtils.showRangeDialog
		(this, 0, 10, which==2 ? AppState.getInstance().transDelay : nCurrentDelay,
			which == 2 ? "quarter sec" : "sec",new AppUtils.RangeCallback() {
				public void onValueSelected(int index) {
					SaveDelaySeconds(which, index);
				}
			}
		);
	}
	
    /**
     * Opens the overflow menu unless it is already showing. Item ids 5, 2, 1, 3 and 0 are handled
     * in onMenuItem through onPopupItem.
     */
    private void showMainMenu(View v) {
		if(m_popupMenu!=null && m_popupMenu.isShowing()) {
			return;
		}
    	m_popupMenu = new ActionPopupMenu(this, 1 );
    	
		m_popupMenu.setOnItemClickListener(new ActionPopupMenu.OnItemClickListener() {
			public void onItemClick(ActionPopupMenu menu, int actionId) {
				onPopupItem(menu, actionId);
			}});
		
		// The label names the state the toggle switches to, so with the limit on it reads as the
		// off action.
		m_popupMenu.addItem(0, 5, 0, m_bTimeLimit ? R.string.testingTimeLimitOff : R.string.testingTimeLimitOn);
		m_popupMenu.addItem(0, 2, 0, getString(R.string.game_sound_switch));
		m_popupMenu.addItem(0, 1, 0, getString(R.string.game_engvoice_switch));
		m_popupMenu.addItem(0, 3, 0, getString(R.string.settestingdelay));
		m_popupMenu.addItem(0, 0, 0, getString(R.string.setting));
		
	    m_popupMenu.showAt(v);
		m_popupMenu.setAnimationStyle(4);
    }
	
    /**
     * Returns true for the five known ids and false for any other. Each toggle saves its new value
     * right away so later words read it from preferences.
     */
    private boolean onMenuItem(int nWhich) {
    	 switch(nWhich) {
	         case 5: {
				 // Same sequence as toggleTimeLimit: stop the current timer before flipping the
				 // flag, then start the timer of the new mode.
				 stopTimer();
				 m_bTimeLimit = !m_bTimeLimit;
				 Toast toast = Toast.makeText(getApplication(), m_bTimeLimit ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff,Toast.LENGTH_SHORT );
				 toast.show();
				 restartTimer();
				 
				 Editor editor = AppUtils.getPrefsEditor(this);
				 editor.putBoolean("m_bTimeLimit", m_bTimeLimit);
				 editor.apply();
	         } return true;
	         
	         case 2: {	// toggle Sound
				m_bSoundEffect = !m_bSoundEffect;
				Toast.makeText(getApplication(), m_bSoundEffect ? R.string.on : R.string.off,Toast.LENGTH_SHORT ).show();
				
				Editor editor = AppUtils.getPrefsEditor(this);
				editor.putBoolean("game_sound_effect", m_bSoundEffect);
				editor.apply();
				} return true;
			case 1: {	//toggle Eng Voice
				m_bPronounce = !m_bPronounce;
				Toast.makeText(getApplication(), m_bPronounce ? R.string.on : R.string.off,Toast.LENGTH_SHORT ).show();
				
				Editor editor = AppUtils.getPrefsEditor(this);
				editor.putBoolean("game_read_vocab", m_bPronounce);
				editor.apply();
				} return true;
	         case 0: //setting
	        	 startActivity( new Intent(this, SettingActivity.class) );
	        	 return true;
	         case 3: {	//Time Delay
	        	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	     		builder1.setTitle(R.string.settestingdelay);
	     		builder1.setIcon(R.drawable.stopwatch);
	     		builder1.setItems(R.array.testingdelay_ary, new DialogInterface.OnClickListener() {
	     			public void onClick(DialogInterface dialog, int which) {
	     				onDelayChosen(dialog, which);
	     			}
	     		});
	     		builder1.show();
	     		// The timer stays stopped while the delay dialogs are open; saving a value in
	     		// SaveDelaySeconds restarts it.
	     		stopTimer();
	     		return true;
	         }
		 }
    	return false;
    }
    
    /**
     * The hardware back key clicks the on-screen back control so both paths share onBackClicked.
     * The event is consumed even when that view is missing.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bUsedToSave = false;
		switch ( keyCode ) {
	        case KeyEvent.KEYCODE_BACK:
	        	bUsedToSave = true;
	        	View vBack2Main = (View)findViewById(R.id.ivBack2Main);
	        	if(vBack2Main!=null) {
		        	if (Build.VERSION.SDK_INT >= 15)
		        		vBack2Main.callOnClick();
		            else
		            	vBack2Main.performClick();
	        	}
	        	break;
	      }
		if(bUsedToSave) 
			return true;
		return  super.onKeyDown(keyCode, event);
	}
    
    /**
     * The menu key is handled on key-up by clicking the menu icon. Back on key-up falls through to
     * the default handling.
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean bUsedToSave = false;
		switch ( keyCode ) {
	        case KeyEvent.KEYCODE_BACK:
	        	;break;
	        case KeyEvent.KEYCODE_MENU:
	        	bUsedToSave = true;
	        	View vMenu = (View)findViewById(R.id.ivMenu);
	        	if(vMenu!=null) {
		        	if (Build.VERSION.SDK_INT >= 15)
		        		vMenu.callOnClick();
		            else
		            	vMenu.performClick();
	        	}
	        	return true;
	      }
		if(bUsedToSave) 
			return true;
		return  super.onKeyUp(keyCode, event);
	}
    
    private void onPopupItem(ActionPopupMenu menu, int actionId) {
		 onMenuItem(actionId);
	}
    
    // starts the countdown or the elapsed-time ticker if it is not running yet
    private void restartTimer() {
    	// Each branch starts a timer only when none is held, so repeated calls, for example from
    	// onResume and a menu, do not stack timers.
    	if(m_bTimeLimit) {
    		if(m_countDownTimer==null)
    			startCountDown();
    	} else {
    		if(m_tickerThread==null) {
    			m_tickerThread = new Thread(new ClockTicker());
    			m_tickerThread.start();
    		}
    	}
    }
    /**
     * Counts down from the time stored in AppState, saving it on every tick so a stop and restart
     * resumes where it left off. When it reaches zero it marks the time up and judges the word as
     * unanswered.
     */
    private void startCountDown() {
		m_countDownTimer = new CountDownTimer(AppState.getInstance().getRemainingTime(), 1000) {
			public void onFinish() {
				m_bTimeUp = true;
				AppState.getInstance().setRemainingTime(0);
				updateClock(0);
				checkAnswer(false, false);
		    }

			public void onTick(long millisUntilFinished) {
				AppState.getInstance().setRemainingTime(millisUntilFinished);
				updateClock(millisUntilFinished);
		    }
		 }.start();
	}
	/**
	 * The flag must still match the running timer when this is called, which is why the toggles
	 * call it before flipping. Clearing the reference lets restartTimer create a new timer.
	 */
	private void stopTimer() {
		if(m_bTimeLimit) {
			if(m_countDownTimer!=null)
				m_countDownTimer.cancel();
			m_countDownTimer = null;
		} else {
			if(m_tickerThread!=null)
				m_tickerThread.interrupt();
			m_tickerThread = null;
		}
	}
	
    /**
     * Runs on a background thread and posts a clock refresh to the UI thread once a second until
     * the thread is interrupted.
     */
    class ClockTicker implements Runnable {
	      public void run() {    
	            while ( !Thread.currentThread().isInterrupted()) {
	                try 
	                {
	                	postClockUpdate();
	                    Thread.sleep( 1000 );
	                } catch ( InterruptedException e ) {
	                    // Catching InterruptedException clears the interrupt flag, so it is set
	                    // again to make the loop condition end the thread.
	                    Thread.currentThread().interrupt();
	                } catch ( Exception e ) {}
	            }
	      }
	 }
    
    /**
     * Builds a light random colour and paints the quiz container with a white-to-colour vertical
     * gradient. Before API 16 it uses the older setter.
     */
    @SuppressLint("NewApi")
	private void randomizeBackground() {
    	try {
			// Ranges: r is 190 to 255, g is 240 to 255 and b is 190 to 205. For example, a random
			// index of 700 gives 700 % 66 = 40, so r = 230.
			int r = (( (int) (Math.random() * 1024) ) % 66)+190;
			int g = (( (int) (Math.random() * 1024) ) % 16)+240;
			int b = (( (int) (Math.random() * 1024) ) % 16)+190;
			// exchange R\G\B
			int i_tmp; 
			// Three random swaps move the high green range to other channels, so the tint is not
			// always green.
			if( Math.random() > 0.5 ) { i_tmp = r; r = g; g = i_tmp; }
			if( Math.random() > 0.5 ) { i_tmp = r; r = b; b = i_tmp; }
			if( Math.random() > 0.5 ) { i_tmp = b; b = g; g = i_tmp; }
			int nColor = Color.rgb(r, g, b);
	
			View inner = findViewById(R.id.testcontainer);
			GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {  Color.WHITE,nColor });
			drawable.setCornerRadius(0);
			if (Build.VERSION.SDK_INT >= 16) {
				inner.setBackground(drawable);
			} else {
				inner.setBackgroundDrawable(drawable);
			}
    	} catch(Exception e) {}
	}
    
    /**
     * Formats milliseconds as mm:ss, or as seconds alone in mode 1 under a minute. For example,
     * 25000 shows "25" in mode 1 and "00:25" otherwise, and 125000 shows "02:05".
     */
    private void updateClock(long mtm) {
		try{
			Chronometer textviewClock = (Chronometer) findViewById(R.id.crChronometer);
			int nSecond = (int)(mtm/1000);
			int nMin = nSecond/60;
			int nSec = nSecond%60;
			String strTime;
			
			if( m_nTimeLimitKind==1
				&& nMin==0 ) {
				strTime = String.format(Locale.getDefault(), "%02d", nSec);
			} else
	        	strTime = String.format(Locale.getDefault(), "%02d:%02d", nMin, nSec);
			textviewClock.setText(strTime);
		} catch(Exception e) {}
	}
    
    /**
     * From API 24 the mode argument is required; FROM_HTML_MODE_LEGACY keeps the old
     * single-argument behaviour.
     */
    @SuppressWarnings("deprecation")
	private Spanned toSpannedHtml(String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(text);
	}
    
  //--- SPEAK
  	private void onSpeakClicked(View view) {
  		// Passing true makes speakWord show an error toast when no speech route is available.
  		speakWord(true);
  	}
  	
  	/**
  	 * Elapsed time is measured from the test's start time in AppState, so it spans all the words
  	 * and not only this one.
  	 */
  	private void updateElapsedClock() {
  		long mtm = System.currentTimeMillis()-AppState.getInstance().getStartTime();
  		updateClock(mtm);
  	}
  	
  //get the next word and get ready to test
  	public boolean loadNextWord() {
  		// The test size is the smaller of AppUtils.testCount and the word count. For example, 20
  		// and 12 give 12. Reaching it, or running out of words, ends the test and returns false.
  		int nTest = AppState.getInstance().getWordCount();
  		int nRealTestSize = AppUtils.testCount<nTest ? AppUtils.testCount : nTest; 
  		if( AppState.getInstance().getAskedCount()>= nRealTestSize) {
  			AppState.getInstance().endTest();
  			return false;
  		}

  		m_transInfo = AppState.getInstance().nextWord();
  		
  		if( m_transInfo==null ) {
  			AppState.getInstance().endTest();
  			return false;
  		}
  		
  		// The meaning, with HTML removed and cut at the first comma, must not be empty. For
  		// example, "run, sprint" gives "run". An empty result returns false without ending the
  		// test.
  		String strFind = AppUtils.stripHtml( AppState.getInstance().getMeaning(m_transInfo) );
  		
  		//keep only the part before the first comma
  		int ndx = strFind.indexOf(',');
  		if(ndx!=-1)
  			strFind = strFind.substring(0, ndx);
  		
  		if(strFind.length()==0)
  			return false;
  		
  		m_etSpellWord.setText("");
  		m_etSpellWord.requestFocus();
  		// Resize mode keeps the input field visible above the soft keyboard.
  		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  		
  		//Reset Timer
  		if(m_bTimeLimit  && m_nTimeLimitKind!=0)
  			AppState.getInstance().setRemainingTime( m_nEachTimeLimit*3*1000+1000);
  		// The per-word reset above makes, for example, a unit of 8 give 8*3*1000+1000 = 25000 ms,
  		// shown as "25". Clearing the judged flag lets checkAnswer score this word.
  		m_bCheckFin = false;
  		return true;
      }
  	
  	/**
  	 * Tries SpeakTask first when the network was up at creation and web speech is enabled.
  	 * Otherwise it uses the local engine if onInit marked it ready, and shows an error toast only
  	 * when asked to.
  	 */
  	@SuppressWarnings("deprecation")
  	public void speakWord(boolean bError) {
    	if( m_bAvailabilitySpeak && m_bUseWebSpeak )
    		new SpeakTask(this, 4, m_speechWord, bError, null).execute();
    	else if (AppState.getInstance().ttsReady && m_tts!=null)
    		m_tts.speak(m_speechWord, TextToSpeech.QUEUE_FLUSH, null);
    	else if(bError)
    		Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
    }
  	
  	//show result
  	public void checkAnswer(boolean bCorrect, boolean bAnswered) {
		// The guard makes judging happen once per word even if Enter, skip and the countdown's
		// onFinish all fire.
		if(m_bCheckFin)
			return;
		m_bCheckFin = true;
		// The timer stops first so a countdown cannot finish while the result is being shown.
		stopTimer();
		
		//hide input keyboard
		InputMethodManager imm = (InputMethodManager) 
								 getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_etSpellWord.getWindowToken(),0);
		
		String strMsg = null;
		String strTitle = null;
		int nType = -1;
		
		int nTest = AppState.getInstance().getWordCount();	//totCount
		int nRealTestSize = AppUtils.testCount<nTest ? AppUtils.testCount : nTest;
		if(m_bPronounce) {
			speakWord(false);
		}
		
		// Time-up is checked before correctness, so an expired word is never scored as correct. In
		// per-word mode it counts as wrong and joins the wrong list; in whole-test mode nType 0
		// skips applyScore and the dialog ends the test.
		if(m_bTimeUp) {
			strTitle = getString(R.string.test_time_up);
			if(m_nTimeLimitKind==1) {
				AppState.getInstance().wrongCount++;
				strMsg = getString(R.string.test_incor_right) + AppUtils.stripTags(m_View_Vocab_Find);
				AppState.getInstance().addWrongWord( m_transInfo );
			} else nType = 0;
		} else if ( bCorrect ) {
			// A correct answer adds 1 to the correct count and plays the effect with a 30 ms
			// vibration when effects are on.
			AppState.getInstance().correctCount++;
			if (m_bSoundEffect) {
				m_Sound.play(m_nCorrectSound, m_volume, m_volume, 1, 0, 1f);
				Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(30);
			}
			
			strTitle = getString(R.string.test_correct);
			long mSpendTime = System.currentTimeMillis()-m_tmQuizStart;
			
			// Longer words earn a bonus of length/3, and the time spent is divided by bonus+1
			// before the speed bonus is rated. For example, a 7-letter word gives 2 bonus points,
			// and 7500 ms becomes 2500 ms.
			int nExScore = m_View_Vocab_Find.length()/3;
			if( nExScore>0 ) {
				WordBook.getInstance().addScoreUnits(nExScore);	
				AppState.getInstance().extraScore+=nExScore;	//add to correct sub
				mSpendTime = mSpendTime/(nExScore+1);
				strTitle += "\n"+ getString(R.string.spellExtra) + nExScore;
			}
			
			//time spent to write the word
			int nSc = 0;
			// Speed bonus: under 2 s gives 4, under 3 s 3, under 4 s 2, under 5 s 1, otherwise 0.
			// The 2500 ms example earns 3, so the word adds 2+3 = 5 extra units.
			if(mSpendTime<2000)
				nSc = 4;
			else if(mSpendTime<3000)
				nSc = 3;
			else if(mSpendTime<4000)
				nSc = 2;
			else if(mSpendTime<5000)
				nSc = 1;
			
			if(nSc!=0) {
				WordBook.getInstance().addScoreUnits(nSc);
				AppState.getInstance().extraScore+=nSc;	//add to correct sub
				strTitle += "\n"+ getString(R.string.speedMatch) + nSc;
			}
			
			// Before the last word, a correct answer applies the score, shows the title as a toast
			// and leaves after the delay without a dialog. The last word goes on to the summary
			// dialog with nType 1.
			if( AppState.getInstance().getAskedCount() < nRealTestSize ){
				WordBook.getInstance().applyScore(m_transInfo, 1, m_bIfWrongReset);
				Toast.makeText(getApplicationContext(), strTitle, Toast.LENGTH_SHORT).show();
				finishOK(m_nCorrectDelay);
				return;
			}
			nType = 1;
		} else {
			// Wrong or skipped: the error sound and 80 ms vibration play only for a typed answer,
			// and the word joins the wrong list in both cases.
			nType = -1;
			AppState.getInstance().wrongCount++;
			if (m_bSoundEffect && bAnswered) {
				m_Sound.play(m_nWrongSound, m_volume, m_volume, 1, 0, 1f);
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(80);
			}
			strTitle = getString(R.string.test_incorrect);
			strMsg = getString(R.string.test_incor_right) + AppUtils.stripTags(m_View_Vocab_Find);
			AppState.getInstance().addWrongWord( m_transInfo );
			// A typed answer shows the user's text above the right answer; a skip keeps the
			// message and retitles the dialog as unanswered.
			if(bAnswered) {
				String str = getString(R.string.test_youranswer) + m_etSpellWord.getText().toString()
					+"\n"+ strMsg;
				strMsg = str;
			} else
				strTitle = getString(R.string.test_unanswer);
		}
		
		// nType -1 applies the wrong-answer score and 1 the correct one; 0, for whole-test
		// time-up, leaves the word's score alone.
		if(nType!=0)
			WordBook.getInstance().applyScore(m_transInfo, nType, m_bIfWrongReset);
		
		// The summary line holds the test size, the correct and wrong counts and the total score,
		// and adds the bonus score only when it is not zero.
		String strSum = getString(R.string.match_head)+String.valueOf(nRealTestSize)
						+getString(R.string.test_title3)+String.valueOf(AppState.getInstance().correctCount)
						+getString(R.string.test_title4)+String.valueOf(AppState.getInstance().wrongCount)
						+getString(R.string.test_title5)+String.valueOf(WordBook.getInstance().getTotalScore());	//score
		if(AppState.getInstance().extraScore!=0)
			strSum += ","+getString(R.string.subscore)+AppState.getInstance().extraScore;
		
		TextView tv = (TextView)findViewById(R.id.tvQuizCount);
		tv.setText(String.valueOf(AppState.getInstance().getAskedCount())+"/"+nRealTestSize);
		tv = (TextView)findViewById(R.id.tvCorrect);
		tv.setText(String.valueOf(AppState.getInstance().correctCount));
		tv = (TextView)findViewById(R.id.tvAcross);
		tv.setText( String.valueOf(AppState.getInstance().wrongCount) );
		tv = (TextView)findViewById(R.id.tvScore);
		tv.setText(""+WordBook.getInstance().getTotalScore());
		
		String strBtnText = null;
		m_alertBuilder = new AlertDialog.Builder(this);
		// The final dialog appears after the last word or when whole-test time runs out. It adds
		// the wrong-word list and records a history entry.
		if(AppState.getInstance().getAskedCount() >= nRealTestSize || (m_bTimeUp && m_nTimeLimitKind==0)){
			//pass here after the test finished
			if(strMsg != null)
				strSum = strMsg + "\n" + strSum;	//result + sum
			
			if(!AppState.getInstance().isWrongListEmpty())	//wrong vector
				strSum = strSum + "\n\n" + getString(R.string.incorrect_sum) + ":\n" + AppState.getInstance().getWrongSummary(true);
			
			//timeTot, totCount, nWellDone, nErrorC
			long tTmDiff=System.currentTimeMillis()-AppState.getInstance().getStartTime();
			// History receives the start time, elapsed milliseconds, the test size, correct count
			// plus bonus, and wrong count.
			WordBook.getInstance().addHistory( AppState.getInstance().getStartTime(), (int)tTmDiff, nRealTestSize, AppState.getInstance().correctCount+AppState.getInstance().extraScore, AppState.getInstance().wrongCount);
			
			strMsg = strSum;
			strBtnText = "Finish";
		} else {
			// Between words the icon reflects whether the user typed an answer or skipped.
			m_alertBuilder.setIcon(bAnswered?R.drawable.sm5:R.drawable.crow);
			strBtnText = "Next";
		}

		m_alertBuilder.setTitle(strTitle);
		// The dialog cannot be cancelled, so the only way on is its button, which calls
		// onNextClicked.
		m_alertBuilder.setCancelable(false);
		if(strMsg != null)
			m_alertBuilder.setMessage(strMsg);
		m_alertBuilder.setNeutralButton(strBtnText, new DialogInterface.OnClickListener() {
	    	    	public void onClick(DialogInterface dlg, int which) {
	    	    		onNextClicked(dlg, which);
	    	    	}
	   		});
		
		// After a typed answer the dialog waits the correct or wrong delay, turned into
		// milliseconds, so the sound and spoken word can play first. Skips and time-ups show it at
		// once.
		if(bAnswered ) {
			int nSpeakDelay = bCorrect ? m_nCorrectDelay : m_nWrongDelay;
			nSpeakDelay*=1000;
			
			new Handler().postDelayed(new Runnable() {
                public void run() {
	                showResultDialog();
	            }
	        }, nSpeakDelay);
		} else
			m_alertBuilder.show();
	}
  	
	/**
	 * Exceptions from showing the delayed dialog are swallowed.
	 */
	private void showResultDialog() {
		try {
			m_alertBuilder.show();
		} catch(Exception e) {}
	}
  	
  //show the word  
  	public void showWord() {
  		// Shows the current word's meaning and hints and refreshes the counters. A missing or
  		// empty "Kr" entry cancels the activity.
  		if(m_transInfo==null)
  			return;
  		
  		//correct answer
        m_View_Vocab_Find = m_transInfo.get("Kr");
        // Derives both strings from the same entry. For example, "ice-cream" gives speech text
        // "ice cream" and answer "icecream", and the length shown is 8.
        if( m_View_Vocab_Find==null || m_View_Vocab_Find.length()==0 ) {
			setResult(RESULT_CANCELED, null);
			finish();
			return;
        } else { 
	        m_speechWord = m_View_Vocab_Find.replaceAll("[,.~…-]"," ");
	        m_View_Vocab_Find = m_View_Vocab_Find.replaceAll("[,.~…-]","");
	        
	        //show definition
	        String strDefinition = AppState.getInstance().getMeaning(m_transInfo);
	         
	        //Word Count
	        findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
	        TextView tvLength = (TextView)findViewById(R.id.tvWordLength);
	        tvLength.setVisibility(View.VISIBLE);
	        tvLength.setText(String.valueOf(m_View_Vocab_Find.length()));
	        
	        //show definition
	        TextView tvWord = (TextView)findViewById(R.id.tvQuiz);
	        tvWord.setText( toSpannedHtml(strDefinition));
	        tvWord.setMovementMethod(new ScrollingMovementMethod());
	        // The definition scrolls and is first limited to 15 lines. A one-shot layout listener
	        // then shrinks it if it is taller than 35% of AppUtils.maxImageSize.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tvWord.setMaxLines(15);
				//listen to its space change
				tvWord.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						try {
							TextView titleView = (TextView) v;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								titleView.removeOnLayoutChangeListener(this);
							float fLimit = AppUtils.maxImageSize*0.35f;
							int nLines = titleView.getLineCount();
							float fHeight = titleView.getHeight();
							// Lines are scaled by the allowed share of the height. For example, 20
							// lines at 1000 px with a 350 px limit become 7 lines.
							if(fHeight > fLimit)
								titleView.setMaxLines((int)(nLines*fLimit/fHeight));
						}  catch(Exception e) {}
					}
				} );
	        }

	        LinearLayout tvMore = (LinearLayout) findViewById(R.id.ThreeFrame);
	        // The answer hint wins over the text hint when both are set, which happens only
	        // through menu item 4.
	        if(m_bHintAnswer || m_bHintText) {
	        	tvMore.setVisibility(View.VISIBLE);
	        	
	        	TextView tvQuizArrow = (TextView) findViewById(R.id.tvExplainArrow);
	        	TextView tvHintSpell = (TextView) findViewById(R.id.tvExplain);
	    		if(m_bHintAnswer) {
	    			tvQuizArrow.setText(R.string.testingHintAnswer);
	    			strDefinition = "<code>" +m_View_Vocab_Find+ "</code>";
	    			tvHintSpell.setText(toSpannedHtml(strDefinition));
	    		} else if (m_bHintText) {
	    			tvQuizArrow.setText(R.string.testingHintText2);
	    			// Text hint keeps the first letter, and the last letter when the word is
	    			// longer than 3, with underscores between. For example, "apple" gives "a___e",
	    			// "cat" gives "c__", "an" gives "a_" and a single letter gives "_".
	    			String strHint = "_";
	    			if(m_View_Vocab_Find.length()>1)
	    				strHint = ""+m_View_Vocab_Find.charAt(0);
	    			for(int i=1;i<m_View_Vocab_Find.length()-1; ++i)
	    				strHint +="_";
	    			if(m_View_Vocab_Find.length()>3)
	    				strHint +=m_View_Vocab_Find.charAt(m_View_Vocab_Find.length()-1);
	    			else if(m_View_Vocab_Find.length()>1)
	    				strHint +="_";
	    			tvHintSpell.setText(strHint);
	    		}
	        } else
	        	tvMore.setVisibility(View.GONE);
	        
	        ImageView ivSpeaker = (ImageView) findViewById(R.id.ivSpeech);
	        // The speaker icon is shown and wired only when the sound hint is on.
	        if( m_bHintSound ) {
	        	ivSpeaker.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onSpeakClicked(v);
					}
				});
	        	ivSpeaker.setVisibility(View.VISIBLE);
	        } else
	        	ivSpeaker.setVisibility(View.GONE);
	        
	        // Same test-size rule as loadNextWord, so the counter reads as asked/size, for example
	        // 3/12.
	        int nTest = AppState.getInstance().getWordCount();
	        int nRealQuizSize = AppUtils.testCount<nTest ? AppUtils.testCount : nTest;
			TextView tv = (TextView)findViewById(R.id.tvQuizCount);
			tv.setText(String.valueOf(AppState.getInstance().getAskedCount())+"/"+nRealQuizSize);
			tv = (TextView)findViewById(R.id.tvCorrect);
			tv.setText(String.valueOf(AppState.getInstance().correctCount));
			tv = (TextView)findViewById(R.id.tvAcross);
			tv.setText(String.valueOf(AppState.getInstance().wrongCount));
			
			tv = (TextView)findViewById(R.id.tvScore);
			tv.setText(""+WordBook.getInstance().getTotalScore());
        }
    }
  	
  	/**
  	 * Called from the ticker thread; view updates must run on the UI thread, so the refresh is
  	 * posted there.
  	 */
  	public void postClockUpdate() {
  		runOnUiThread(new Runnable() {
  			public void run() {
  				updateElapsedClock();
  			}
  		});
  	}
    
	/**
	 * A positive delay is in seconds and is stretched by 1.2 when pronunciation is on. For
	 * example, 1 becomes 1200 ms, giving the spoken word time to play. Zero or less finishes at
	 * once.
	 */
	public void finishOK(int delayMS) {
		if(delayMS>0) {
			new Handler().postDelayed(new Runnable() {
	            public void run() {
	                finishOK2();
	            }
	        }, delayMS * (m_bPronounce ? 1200 : 1000));
		} else {
			setResult(RESULT_OK, null);
	        finish();
		}
	}

	/**
	 * Runs from the delayed handler; exceptions raised while finishing are swallowed.
	 */
	private void finishOK2() {
        try {
        	setResult(RESULT_OK, null);
	        finish();
        } catch(Exception e) {}
	}
	
	/**
	 * Only landscape and portrait change the layout; other orientation values leave it as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE  || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT  ) {
	        applyOrientationLayout(newConfig.orientation);
	    }
	}
		
	
	/**
	 * The layout follows the current orientation each time the activity starts, not only when the
	 * configuration changes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		applyOrientationLayout(getResources().getConfiguration().orientation);
	}
	
	@Override public void onStop() {
		super.onStop();
	}
	
	/**
	 * The timer stops before anything is released. The ad view, speech engine and sound pool are
	 * each freed and their fields cleared.
	 */
	@Override
	public void onDestroy() {
		stopTimer();
		
		if(m_AdView!=null) {
			LinearLayout layoutAdv = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if(layoutAdv!=null)
				layoutAdv.removeView(m_AdView);
			m_AdView.removeAllViews();
			m_AdView.destroy();
			m_AdView = null;
		}
		
		if (m_tts != null) {
			m_tts.stop();
			m_tts.shutdown();
			m_tts = null;
		}
		if (m_Sound != null) {
			try{
				m_Sound.release();
			} catch(Exception e) {}
			m_Sound = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * setLanguage returns a negative code when the language is missing or unsupported, so any
	 * value of 0 or more marks local speech as ready.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && m_tts!=null) {
			try{
				int result = m_tts.setLanguage(java.util.Locale.KOREAN);
				AppState.getInstance().ttsReady = result >= 0;
			} catch(Exception e) {	AppState.getInstance().ttsReady = false;	}
		} else {
			AppState.getInstance().ttsReady = false;
		}
	}

	/**
	 * Switches the top and answer bars between horizontal and vertical with orientation. It then
	 * rebuilds the banner ad view and refreshes the clock.
	 */
	private void applyOrientationLayout(int orientation) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout topBar= (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			topBar.setOrientation(LinearLayout.HORIZONTAL);
			View horizontal_hide = (View) findViewById(R.id.horizontal_hide);
			horizontal_hide.setVisibility(View.GONE);
			
			LinearLayout quiz_answer_bar_ctrl = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			quiz_answer_bar_ctrl.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout tqab_top_frame = (LinearLayout)findViewById(R.id.tqab_top_frame);
			View tqab_answer_frame = (View) findViewById(R.id.tqab_answer_frame);
			tqab_answer_frame.setVisibility(View.GONE);
			tqab_top_frame.setLayoutParams(params);
		} else if(Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout topBar= (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
			topBar.setOrientation(LinearLayout.VERTICAL);
			View horizontal_hide = (View) findViewById(R.id.horizontal_hide);
			horizontal_hide.setVisibility(View.VISIBLE);
			LinearLayout quiz_answer_bar_ctrl = (LinearLayout)findViewById(R.id.quiz_answer_bar_ctrl_hv);
			quiz_answer_bar_ctrl.setOrientation(LinearLayout.VERTICAL);
			LinearLayout tqab_top_frame = (LinearLayout)findViewById(R.id.tqab_top_frame);
			tqab_top_frame.setLayoutParams(params);
			View tqab_answer_frame = (View) findViewById(R.id.tqab_answer_frame);
			tqab_answer_frame.setVisibility(View.GONE);
		}
		
		// Any existing ad view is removed and destroyed first, so each layout change leaves at
		// most one banner. When AppUtils.isOptionOne is true, the ad area is hidden; otherwise a
		// new banner is created only when the network is reachable.
		LinearLayout layoutAdv=null;
		try{
			layoutAdv = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if(m_AdView!=null) {
				if(layoutAdv!=null)
					layoutAdv.removeView(m_AdView);
				 m_AdView.removeAllViews();
				 m_AdView.destroy();
				 m_AdView=null;
			 }
			 
			 boolean bOption1 = AppUtils.isOptionOne(this);
			 if( bOption1 ) {
				 if(layoutAdv!=null)
					 layoutAdv.setVisibility(View.GONE);
			 } else if ( AppUtils.isNetworkAvailable(this) ) {
				m_AdView = new AdView(this);
			}
			
			if(m_AdView!=null && layoutAdv!=null) {
				m_AdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		        m_AdView.setAdSize(AdSize.SMART_BANNER);
		        layoutAdv.addView(m_AdView); // Add the AdView to the view hierarchy.
		        AdRequest adRequest = new AdRequest.Builder().build();
		        m_AdView.loadAd(adRequest);
			}
		}catch(Exception e) {}
	
		// The clock is redrawn right away: remaining time when limited, otherwise elapsed time
		// posted through the UI thread.
		if(m_bTimeLimit)
			updateClock(AppState.getInstance().getRemainingTime());
		else
			postClockUpdate();
	}
}
