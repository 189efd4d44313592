/*
 * Runs a test session one word at a time. It loads the word book and settings, asks the shared
 * AppState for the next item and picks a question kind at random from the enabled kinds. It then
 * starts a question activity for result. Each OK result loops back to launchTest; any other
 * result, or running out of items, finishes this activity, and onDestroy saves the score record.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.valrivel.AppUtils;

import java.util.HashMap;

public class run_word_hdltest_activity extends Activity {

	private final int REQCODE_TESTRESULT = 961;
	private enum TestKind { eCSM, eMSH, eCSH };
	private boolean m_bTestKindCSM = true;
	private boolean m_bTestKindMSH = true;
	private boolean m_bTestKindCSH = true;
	private int testMethod = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		testMethod = getIntent().getIntExtra("TestMethod", 1);
		
		WordBook.getInstance().init(this, null);
		SharedPreferences pref = AppUtils.getPrefs(this);
		if ( pref != null ) {
			m_bTestKindCSM = pref.getBoolean("m_bTestKindCSM", true);
			m_bTestKindCSH = pref.getBoolean("m_bTestKindCSH", true);
			// MSH has no preference of its own and always follows the CSH setting.
			m_bTestKindMSH = m_bTestKindCSH;
		}
		
		if ( AppState.getInstance().isEmpty() ) {
			finish();
			return;
		}
		
		int nMinLearningCount = 2;
		if ( pref != null )
			nMinLearningCount = pref.getInt("m_nLearningAtleast", 2);
		
		// Items are prepared with the stored minimum learning count (default 2); if that leaves
		// the state finished, no question is ever launched.
		AppState.getInstance().prepareItems(nMinLearningCount);
		if ( AppState.getInstance().isFinished() ) {
			finish();
			return;
		}
		
		launchTest();
	}

	@Override
	public void onDestroy() {
		WordBook.getInstance().saveScoreRecord();
		super.onDestroy();
	}

	private void launchTest() {

		int nItemTotalCount = AppState.getInstance().getItemTotalCount();
		// When as many words have been asked as there are items, the session ends. The elapsed
		// milliseconds since the start time, cast to int, go into history with the pass and fail
		// counts.
		if ( AppState.getInstance().getAskedCount() >= nItemTotalCount ) {
			AppState.getInstance().endTest();
			
			long nTotalWorkingTime = System.currentTimeMillis() - AppState.getInstance().getStartTime();
			int nTotalRight = AppState.getInstance().passCount;
				
			WordBook.getInstance().addHistory(AppState.getInstance().getStartTime(), (int)nTotalWorkingTime, nItemTotalCount, nTotalRight, AppState.getInstance().failCount);
			finish();
			return;
		}

		HashMap<String, String> hash = AppState.getInstance().nextWord();
		// A null word leaves this activity open without starting another question.
		if ( hash == null )
			return;
		
		// Placeholder, kept as is when no kind is enabled; otherwise the loop below sets it.
		TestKind nCurrentTestKind = TestKind.eCSH;
		// Gives 1 to 3. The loop walks the enabled kinds in the order CSM, MSH, CSH, counting down
		// one per enabled kind until it reaches zero. With all kinds enabled and a value of 2, CSM
		// brings it to 1 and MSH to 0, so eMSH is chosen; with only CSM enabled, every value ends
		// on eCSM.
		int nRotateTestKind = (int)(Math.random() * 100) % TestKind.values().length + 1;
		while ( nRotateTestKind != 0 && ( m_bTestKindCSM || m_bTestKindMSH || m_bTestKindCSH ) ) {

			if ( m_bTestKindCSM == true ) {
				nCurrentTestKind = TestKind.eCSM;
				nRotateTestKind--;
			}
			
			if ( nRotateTestKind != 0 && m_bTestKindMSH == true ) {
				nCurrentTestKind = TestKind.eMSH;
				nRotateTestKind--;
			}
			
			if ( nRotateTestKind != 0 && m_bTestKindCSH == true ) {
				nCurrentTestKind = TestKind.eCSH;
				nRotateTestKind--;
			}
		}
		String strItemName = null, strItemInfo = null;
		
		switch ( nCurrentTestKind ) {
		case eCSM:
		case eCSH:
			strItemName = hash.get("Kr");
			strItemInfo = AppState.getInstance().getMeaning(hash);
			strItemInfo = AppUtils.truncateText(strItemInfo, 18);
			break;

		// The info is the tag-stripped name; if that is empty or identical to the name, the
		// meaning truncated to 18 is used instead.
		case eMSH:
			strItemName = hash.get("Kr");
			strItemInfo = AppUtils.stripTags(hash.get("Kr"));
			if ( strItemInfo == null || strItemInfo.length() == 0 || strItemName.equals(strItemInfo) ) {
				strItemInfo = AppState.getInstance().getMeaning(hash);
				strItemInfo = AppUtils.truncateText(strItemInfo, 18);
			}
			break;
		}
		Intent intent;
		if ( testMethod == 1 ) {
			intent = new Intent(this, run_word_test_activity.class);
		} else {
			intent = new Intent(this, exchange_word_test_activity.class);
		}
		intent.putExtra("TestKind", (String) getIntent().getStringExtra("TestKind"));
		intent.putExtra("Book", (String) getIntent().getStringExtra("Book"));
		intent.putExtra("ItemName", strItemName);
		intent.putExtra("ItemInfo", strItemInfo);
		intent.putExtra("ItemTotalCount", nItemTotalCount);

		intent.putExtra("HashObject", hash);
		startActivityForResult(intent, REQCODE_TESTRESULT);
		overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
	}
	
	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		if ( nRequestCode == REQCODE_TESTRESULT ) {
			// RESULT_OK continues with the next word; any other code ends the session.
			if ( nResultCode == RESULT_OK ) {
				launchTest();
			} else {
				finish();
			}
			return ;
		}
	}	
}
