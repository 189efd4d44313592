/*
 * Runs a test session by starting a question screen for result, optionally after a configurable
 * pause, and starting it again on each OK result until the shared AppState reports finished.
 * Preferences for the minimum learning count, time limit and transition delay are copied into
 * AppState before items are prepared. The score record is saved in onDestroy.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;

public class test_one_handle extends Activity {

	private int testMethod = 1;
	private final int REQCODE_TESTRESULT = 971;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hdltest_letter);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WordBook.getInstance().init(this, null);
		testMethod = getIntent().getIntExtra("TestMethod", 1);

		if ( AppState.getInstance().isEmpty() ) {
			finish();
			return;
		}
		
		int nMinLearningCount = 3;
		SharedPreferences pref = AppUtils.getPrefs(this);
		if ( pref != null ) {
			nMinLearningCount = pref.getInt("m_nLearningAtleast", 3);
			// The limit is read in seconds and stored in milliseconds with one extra second, so
			// the default 200 becomes 201000.
			int nLimitTime = pref.getInt("test_timelimit", 200);			// unit = second
			AppState.getInstance().setRemainingTime((nLimitTime + 1) * 1000);
			
			// A transDelay of 0 launches each question at once; any other value goes through the
			// timer in launchTest.
			AppState.getInstance().transDelay = pref.getInt("test_trans_delay", 0);
		}
		
		AppState.getInstance().prepareItems(nMinLearningCount);
		if ( AppState.getInstance().isFinished() ) {
			finish();
			return;
		}
		
		launchTest();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onStop() {
		super.onStop();
	}	
	
	@Override
	public void onDestroy() {
		WordBook.getInstance().saveScoreRecord();
		super.onDestroy();
	}
	
	
	private void launchTest() {

		if ( AppState.getInstance().isFinished() ) {

			// Finishing here ends the chain, since no further question is started.
			finish();
			
		} else {

			if ( AppState.getInstance().transDelay == 0 ) {
				
				Intent intent;
				if ( testMethod == 1 ) {
					intent = new Intent(this, test_activity.class);
				} else {
					intent = new Intent(this, spell_activity.class);
				}
				intent.putExtra("TestKind", (String) getIntent().getStringExtra("TestKind"));
				intent.putExtra("Book", (String) getIntent().getStringExtra("Book"));
				
				startActivityForResult(intent, REQCODE_TESTRESULT);
				overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
			} else {
				// A delay of 1 maps to 60 ms and any other value to value times 250 ms, so 4 gives
				// 1000 ms. The interval equals the whole duration, so only onFinish does any work.
				new CountDownTimer(AppState.getInstance().transDelay == 1 ? 60 : AppState.getInstance().transDelay * 250, AppState.getInstance().transDelay == 1 ? 60 : AppState.getInstance().transDelay * 250) {
					
					public void onTick(long millisUntilFinished) {
        				// At the end of delay interval, next word will be shown
        			}
        	
     				public void onFinish() {
     					Intent intent;
     					if ( testMethod == 1 ) {
     						// This uses test_one_handle.this because plain this is the timer; this
     						// path starts the question without the custom transition.
     						intent = new Intent(test_one_handle.this, test_activity.class);
     					} else {
     						intent = new Intent(test_one_handle.this, spell_activity.class);
     					}
     					intent.putExtra("TestKind", (String) getIntent().getStringExtra("TestKind"));
     					intent.putExtra("Book", (String) getIntent().getStringExtra("Book"));
     					
     					startActivityForResult(intent, REQCODE_TESTRESULT);
     				}
				}.start();
			}
		}
	}

	
	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		if ( nRequestCode == REQCODE_TESTRESULT ) {
			// RESULT_OK continues with launchTest; any other result closes the session.
			if ( nResultCode == RESULT_OK ) {
				launchTest();
			} else {
				finish();
			}
			return ;
		}
	}		
}
