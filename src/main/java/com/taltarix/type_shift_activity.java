/*
 * Runs a word quiz screen around a type_shift_draw_word view that holds a set number of words.
 * When the view reports a submitted word, solveWord looks it up; a match is counted, scored in
 * WordBook, optionally spoken and marked seen in the list adapter below the view. Round counters
 * live in the shared AppState singleton and the running total in WordBook. restartGame and the
 * quiz-count menu option both reset the counters and rebuild the view and adapter. Once the
 * correct count reaches the view's word count, gameover_dialog records history and offers quit or
 * replay. Options persist in shared preferences, and a banner ad is rebuilt whenever the
 * orientation is applied.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.ActionPopupMenu;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.SpeakTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class type_shift_activity extends Activity implements TextToSpeech.OnInitListener{
	/**
	 * Words per round: loaded from preferences, and the menu limits it to 2..8.
	 */
	private int mQuizCount = 4;
	private AlertDialog mAlertDialog;   
 
 	private  Chronometer mChronometer = null;
   	private  type_shift_draw_word mQuizView = null;


    private boolean mReadGameVoice = true;

    private TextToSpeech mTts = null;
  	/**
  	 * Sampled once in onCreate; together with mUseWebSpeak it picks SpeakTask over the local
  	 * engine.
  	 */
  	private boolean mOnline = false;
   private boolean mUseWebSpeak = true;
 	
 	private AdView mAdView = null;

    private Typeface m_font = null;
 	/**
 	 * Text size for list rows, read from the "font_size" preference.
 	 */
 	private float m_fontSize = 12;


    /**
     * Strips tags and then speaks through SpeakTask when online with web speech on, or else
     * through the TTS engine only once onInit marked it ready; otherwise nothing is heard.
     */
    private void speakText(String message) {
         message = com.valrivel.AppUtils.stripTags(message);

         // Each of , . ~ … and - becomes a space, e.g. "a-b." turns into "a b ".
         if (message != null) message = message.replaceAll("[,.~…-]", " ");
         if (mOnline && mUseWebSpeak)
             new SpeakTask(type_shift_activity.this, 4, message, false, null).execute();
         else if (AppState.getInstance().ttsReady && mTts!=null)
             mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
     }

	private void restartGame(){
		// Once every word has been asked, the pool is refilled so the next round has words to
		// draw.
		if ( AppState.getInstance().getAskedCount() >= AppState.getInstance().getWordCount() ) {
			AppState.getInstance().resetWordPool();
		}
    	
 		AppState.getInstance().clearRound();

		AppState.getInstance().correctCount = 0;
		AppState.getInstance().wrongCount = 0; 
		AppState.getInstance().subScore = 0 ;
	    if(mQuizView != null){
		  mQuizView.clearTiles();
          mQuizView.setWordCount(mQuizCount);


			// The view builds a new word list, so the adapter must be pointed at it; setWords also
			// clears its seen set.
			if(mAdapter != null) mAdapter.setWords(mQuizView.getWordList());

		updateSubScores();
		    ((TextView)findViewById(R.id.tvQuizCount)).setText("");
     		
		  }
		
		// Restarts the round timer; gameover_dialog measures against this base.
		if(mChronometer != null)
   	       {
 		    mChronometer.setBase(SystemClock.elapsedRealtime());
		    mChronometer.start();
	       }	
		AppState.getInstance().setStartTime(System.currentTimeMillis());
  	}
	
    private WordListAdapter mAdapter = null;
	 
 	 
	/**
	 * Shows the view's guess count, correct answers over the round size (e.g. "2/4") and the
	 * WordBook total.
	 */
	private void updateSubScores(){
        ((TextView)findViewById(R.id.tvWordLength)).setText(mQuizView != null? ""+mQuizView.getGuessCount():"");


      ((TextView)findViewById(R.id.tvCorrect)).setText(String.format(Locale.US, "%d/%d", AppState.getInstance().correctCount, mQuizCount));

      ((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));

    }

	private void gameover_dialog()
	{

  		long record_time  = 0;
		if (mChronometer != null)
		{
			// Elapsed milliseconds since the base set at round start; 0 when the chronometer is
			// null.
			record_time =  SystemClock.elapsedRealtime() - mChronometer.getBase();
			mChronometer.stop();
		}

  		// The answered total passed here is correct plus wrong.
  		WordBook.getInstance().addHistory(AppState.getInstance().getStartTime(), (int)record_time, AppState.getInstance().correctCount + AppState.getInstance().wrongCount, AppState.getInstance().correctCount, AppState.getInstance().wrongCount );

        // Round points are added to the total only when positive, so a round with no subScore adds
        // nothing.
        if(AppState.getInstance().subScore > 0 ){
            WordBook.getInstance().addScoreUnits(AppState.getInstance().subScore);
          }

         // A positive subScore shows the finish text with the points, otherwise the game-over
         // text; both end with the total score.
         String msg = ((AppState.getInstance().subScore > 0)? getString(R.string.test_finish) + " " + getString(R.string.subscore) + AppState.getInstance().subScore + " ":getString(R.string.game_over) + "\n")
                 + getString(R.string.test_title6)
                 +  WordBook.getInstance().getTotalScore();
 		mAlertDialog  = new	 AlertDialog.Builder(this)         
		    .setMessage(msg)
			.setCancelable(false)
 			.setNegativeButton(R.string.quit, (dialog, id) -> {

 				dialog.cancel(); 

                mChronometer = null;
 			 	setResult(RESULT_OK, null);
			 	finish(); 

                })
 			.setPositiveButton(R.string.play_again, (dialog, id) -> {
								
				dialog.dismiss();   
				 	
 				restartGame(); 
		 		 							
				}).create();
 		Window window = mAlertDialog.getWindow();
 		if (window != null)
 		{
 			mAlertDialog.getWindow().setGravity(Gravity.TOP );
 		}		  
 		mAlertDialog.show(); 
   		((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(WordBook.getInstance().getTotalScore()));
  	}
	private ActionPopupMenu mPopup = null;
 
 	
 	/**
 	 * Action codes 2, 6 and 9 match the items built in showPopupMenu; returns true when one was
 	 * handled.
 	 */
 	private boolean doSelection(int action){
		
 		boolean ret = false;
 		 
		SharedPreferences.Editor editor = com.valrivel.AppUtils.getPrefsEditor(this);
     	switch(action) {

             case 2:  {
                           // Flips voice playback and saves it under "game_read_vocab" so onCreate
                           // restores it.
                           mReadGameVoice = !mReadGameVoice;
                                 
                    Toast.makeText(getApplication(), mReadGameVoice ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
 
                    editor.putBoolean("game_read_vocab", mReadGameVoice);
                    editor.apply();
                    ret = true;
						}
                break;

			case 6:{
					// Offers 2..8 with the current count preselected; the callback repeats
					// restartGame's reset but leaves the chronometer and start time running.
					AppUtils.showRangeDialog(this, 2, 8, mQuizCount, null, value -> {
                            mQuizCount = value;
    					  	editor.putInt("game_type_shift_number_quiz", mQuizCount);
                            editor.apply();
                            if ( AppState.getInstance().getAskedCount() >= AppState.getInstance().getWordCount() ) {
                                AppState.getInstance().resetWordPool();
                            }

                            AppState.getInstance().clearRound();

                            AppState.getInstance().correctCount = 0;
                            AppState.getInstance().wrongCount = 0;
                            AppState.getInstance().subScore = 0 ;
                            if(mQuizView != null){
                                mQuizView.clearTiles();
                                mQuizView.setWordCount(mQuizCount);
                                if(mAdapter != null) mAdapter.setWords(mQuizView.getWordList());
                                updateSubScores();
                                ((TextView)findViewById(R.id.tvQuizCount)).setText("");


                             }

					});
                    ret = true;
												

				}
				break;

   		case 9: {

                     // Shows the game's help text in a dialog with a single quit button.
                     String message = getString(R.string.type_shift_info);


                     new  AlertDialog.Builder(this)
                         .setTitle(R.string.readme)
                         .setMessage(message)
                         .setNeutralButton(R.string.quit, (dialog, id) -> dialog.cancel()).show();
                     ret = true;
                 }
                 break;

 		default:
 			break;
 		
 		}
 		 
 		return ret;
		
	}
 	

 	/**
 	 * Returns at once if a popup is already open; the menu is rebuilt on every call so the voice
 	 * item label shows its current state.
 	 */
 	private boolean showPopupMenu(View v){
 		if(mPopup != null && mPopup.isShowing()) return true;
 		mPopup = new ActionPopupMenu(this, 1 );

 		mPopup.setOnItemClickListener((popupMenu, action) -> {
             doSelection(action);

         });

 		// The action values 2, 6 and 9 given here are the cases doSelection handles.
 		mPopup.addItem(0, 2, 0, getString(R.string.game_engvoice_switch)
				+ ":" + getString(mReadGameVoice?R.string.on:R.string.off));

      	mPopup.addItem(1, 6, 0, R.string.test_items );
 
 		mPopup.addItem(2, 9, 0, R.string.readme );

 		mPopup.showAt(v);	
 		mPopup.setAnimationStyle(4);
  		return true; 		
	}

 	// Shows the Korean word of the first word not yet solved
 	private void showHint(TextView tvQuizCount, View v) {
 		if (mQuizView != null) {
 			// Uses the adapter's first unseen index; nothing changes when every word has been
 			// seen.
 			int index = mAdapter.findUnseenIndex();
 			if (index != -1) {
 				tvQuizCount.setText(AppUtils.stripTags(mQuizView.getWordList().get(index).get("Kr")));
 			}
 		}
 	}

  	@Override   
 
    public void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState);      
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.type_shift_test);

         WordBook.getInstance().init(this, null);

        SharedPreferences key_value_pairs = AppUtils.getPrefs(this);
        int learning_abtl = 2;
        if (key_value_pairs != null) {
            mReadGameVoice = key_value_pairs.getBoolean("game_read_vocab", true);
            // The preference value, or 2 by default, goes to prepareItems to choose the word pool.
            learning_abtl = key_value_pairs.getInt("m_nLearningAtleast", 2);
             m_fontSize = key_value_pairs.getInt("font_size", AppUtils.textSize);

             m_font = AppUtils.getCustomTypeface(getApplicationContext());

            mQuizCount = key_value_pairs.getInt("game_type_shift_number_quiz", 4);
            mUseWebSpeak = key_value_pairs.getBoolean("UseWebSpeak", true);
        }


        AppState.getInstance().prepareItems(learning_abtl);
        // With no items, the screen closes before TTS, views or listeners are set up.
        if ( AppState.getInstance().isEmpty()) {
            finish();

            return;
        }

        AppState.getInstance().setRange( 2, 10);

        mOnline = AppUtils.isNetworkAvailable(this);
        // Initialisation is asynchronous; onInit sets ttsReady, and until then speakText stays
        // silent unless web speech is used.
        mTts = new TextToSpeech(getApplicationContext(), this);

 		ImageView image = findViewById(R.id.ivBack2Main);
	 	image.setOnClickListener((v) -> {
 			setResult(RESULT_CANCELED, null);
		 	finish(); 
		});

 
 		TextView tv = findViewById(R.id.tvTestTitle);
		
 		Intent intent = getIntent();
 		String label = intent.getStringExtra("TestKind");
        

        tv.setText(label);


  		image = findViewById(R.id.ivMenu);

	 	if(image != null) {
 	 		image.setVisibility(View.VISIBLE);
	 	 	image.setOnClickListener((v) -> {
	 			 showPopupMenu(v);});
			}
 		
 		 
         // Hides the shared layout's controls that this game does not use and shows the
         // guess-count pair.
         findViewById(R.id.ivQuizCount).setVisibility(View.GONE);
 
         findViewById(R.id.ivAcross).setVisibility(View.GONE);
         findViewById(R.id.tvAcross).setVisibility(View.GONE);

         findViewById(R.id.ivCrow).setVisibility(View.GONE);
         
         findViewById(R.id.btnNextQuiz).setVisibility(View.GONE);
 
         findViewById(R.id.ivWordLength).setVisibility(View.VISIBLE);
         findViewById(R.id.tvWordLength).setVisibility(View.VISIBLE);

		
		
	 	TextView tvQuizCount = (TextView)findViewById(R.id.tvQuizCount);
	 	tvQuizCount.setText("");
		
		image = findViewById(R.id.ivHint);
		image.setOnClickListener((v) -> {
			 
 		 	    showHint(tvQuizCount, v);		
	 	  		
		});

        mQuizView = findViewById(R.id.surfaceView1);
        mQuizView.setBackgroundColor(0);
 		  
         mQuizView.setWordCount(mQuizCount);


        mQuizView.setBroadcaseListener(new type_shift_draw_word.BroadcastListener() {
             @Override
             public void onSubmit(String word) {

                 try {
                    // solveWord returns null when the word does not match; then only the labels
                    // are refreshed.
                    Map<String, String> map =  mQuizView.solveWord(word);
                    if (map != null) {
                        String w = com.valrivel.AppUtils.stripTags(map.get("Kr"));

                        if (mReadGameVoice) speakText(w);

                        AppState.getInstance().correctCount++;
                        mQuizView.showEffect(1);
                        WordBook.getInstance().applyScore( map, 1, false );
                        if(mAdapter != null) mAdapter.markSeen(map);
						// The round ends when correct answers reach the view's word count, and
						// subScore becomes that count, e.g. a 4-word round earns 4 units.
						if(mQuizView.getWords() <= AppState.getInstance().correctCount ){
                            updateSubScores();
 							AppState.getInstance().subScore = mQuizView.getWords();
							gameover_dialog();
							return;
						}
						else {

                            ((TextView) findViewById(R.id.tvQuizCount)).setText("");

                        }
                    }
                    updateSubScores();
                 }
                 catch(Exception e){}

             }
         });



		final ListView mStructureListView =  findViewById(R.id.lv_mystic_word);
		  // The adapter shares the view's list object, so the indices from findUnseenIndex match
		  // getWordList.
		  mAdapter = new WordListAdapter(this, mQuizView.getWordList());
		  mStructureListView.setAdapter(mAdapter);



	 	mChronometer = findViewById(R.id.crChronometer);
		mChronometer.setFormat("%s");
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();

   }
 	 
	/**
	 * Landscape lays the title bar out horizontally and hides the extra section, while portrait
	 * restores both; the ad banner is then rebuilt.
	 */
	private void  applyOrientation(int orientation){

 		if(Configuration.ORIENTATION_LANDSCAPE == orientation){
 			LinearLayout layout = findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation(LinearLayout.HORIZONTAL);
 			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
 		}
		else if (Configuration.ORIENTATION_PORTRAIT ==  orientation){
			LinearLayout layout = findViewById(R.id.title_bar_ctrl_hv);
			layout.setOrientation( LinearLayout.VERTICAL);
	 		findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
 		}


        try {

             if ( AppUtils.isNetworkAvailable(this) ) {
                 LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
                 // The old banner is removed and destroyed first, so at most one stays in the
                 // layout.
                 if (mAdView != null) {

                     if (layout != null)
                         layout.removeView(mAdView);
                     mAdView.removeAllViews();
                     mAdView.destroy();
                     mAdView = null;
                 }
                 // With option one set, the ad area is hidden and no banner is created.
                 if (AppUtils.isOptionOne(this)) {
                     if (layout != null)
                         layout.setVisibility(View.GONE);
                 } else if ( AppUtils.isNetworkAvailable(this) ) {
                     mAdView = new AdView(this);
                 }
                 if (mAdView != null  && layout != null) {
                     mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                     mAdView.setAdSize(AdSize.SMART_BANNER);
                     layout.addView(mAdView);
                     AdRequest adRequest = new AdRequest.Builder().build();
                     mAdView.loadAd(adRequest);
                 }
             }
         }
         catch (Exception e) {

         }



    }

	 
 	 
 	/**
 	 * Only landscape and portrait trigger a relayout; other orientation values are ignored.
 	 */
 	@Override   
     public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        
          if ((Configuration.ORIENTATION_LANDSCAPE == orientation)
          		||(Configuration.ORIENTATION_PORTRAIT == orientation)){  
        	  
        	  applyOrientation(orientation);
        	 
          }

      } 
   /**
    * Saves the score record before tearing down the quiz view, the TTS engine and the ad.
    */
   @Override
   public void onDestroy() {    
      WordBook.getInstance().saveScoreRecord();

       if (mQuizView != null) {
           mQuizView.release();
           mQuizView = null;
       }
 	  if(mTts != null){
	     mTts.stop();
	     mTts.shutdown();
	     mTts = null;
		}
 	  if(mAdView != null) {
          LinearLayout layout = findViewById(R.id.linearLayoutAdmob);
          if (layout != null)
               layout.removeView(mAdView);
          mAdView.removeAllViews();
          mAdView.destroy();
          mAdView = null;
       }        

      super.onDestroy();
   }

    /**
     * ttsReady turns true only when Korean is available; a failed init or an exception leaves it
     * false.
     */
    public void onInit(int status) {

    	if (status == TextToSpeech.SUCCESS && mTts != null) {
            try {
            	int result = mTts.setLanguage(Locale.KOREAN);
            	AppState.getInstance().ttsReady = !(result == TextToSpeech.LANG_MISSING_DATA
	    			|| result == TextToSpeech.LANG_NOT_SUPPORTED);
            	return;
    	 	}
         	catch(Exception e){

            }
      	}
		AppState.getInstance().ttsReady = false;
    }
     
   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back ends the test and clears the round in AppState before closing with RESULT_CANCELED.
       if(keyCode == KeyEvent.KEYCODE_BACK){
            AppState.getInstance().endTest();
    		AppState.getInstance().clearRound();
    	 	setResult(RESULT_CANCELED, null);
    	 	finish();


            return true;
    	}
    	 
    	return super.onKeyDown(keyCode, event);
     }
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // The menu key reuses the ivMenu click handler, so it opens the same popup.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        View button =  findViewById(R.id.ivMenu);
	    	if(button != null)
	        button.callOnClick();

	       	return true;
	    }

	    return super.onKeyUp(keyCode, event);
    }
    @Override
    public void onPause() {
        if(mAdView != null) {
            mAdView.pause();
       }
  		super.onPause();
  	}

  	@Override
    public void onResume() {
   		super.onResume();
  		if(mAdView != null) {
            mAdView.resume();
   		}
 
     }

    @Override
    public void onStart() {
       super.onStart();   
        // Runs on every start, so the banner is rebuilt and the labels refreshed each time the
        // screen returns.
        applyOrientation( getResources().getConfiguration().orientation);
        updateSubScores();
		

        AppUtils.applyTypefaceToIds(this, false, new int[]{
                R.id.tvTestTitle,
                R.id.tvScore,
                R.id.tvQuizCount,
                R.id.tvWordLength,
                R.id.tvCorrect
        });

        AppUtils.applyTypeface(this, false, mChronometer);
	 
    }

	 
	/**
	 * Each row shows a word's meaning on the left; the right side shows the word itself in blue
	 * once solved, or only its length while unsolved.
	 */
	private class WordListAdapter extends BaseAdapter {

		private List<Map<String, String>> words;
		/**
		 * Map keys compare by content, so any map with equal entries counts as seen.
		 */
		private HashSet<Map<String, String>> seen;
 		private LayoutInflater inflater;
		/**
		 * Per-row single-line flag, true for every row at first; toggleListener flips it.
		 */
		private ArrayList<Boolean> mWrap = null;
		private RowHolder m_holder;
		private int [] colors = new int[] {
				0xffffffff,0xe0e3f7f7 
		};
	 	

        /**
         * Scans in list order, so the hint always goes to the earliest unsolved word.
         */
        public int findUnseenIndex() {
            if (words != null) {
                for (int i = 0; i < words.size(); i++) {
                    Map <String,String>item = words.get(i);
                    if (!seen.contains(item)) {
                        return i; // first unseen word
                    }
                }
            }
            return -1; // all are seen
        }



        /**
         * Returns null for an out-of-range position, since getItem does.
         */
        HashMap<String, String> getWordMap(int position) {
 		  return (HashMap<String, String>) getItem(position);
	   }
 		


 		WordListAdapter(Context context, List<Map<String, String>> words) {
 		 		inflater = LayoutInflater.from(context);
                this.words = words;
                this.seen = new HashSet<>();
      			mWrap = new ArrayList<>();
      			mWrap.addAll(Collections.nCopies(words.size(), true));
 
	 	}
 		/**
 		 * Refreshes the list so the solved row switches to showing the word.
 		 */
 		void markSeen(Map<String, String> word) {
            this.seen.add(word);
            notifyDataSetChanged();

         }


        /**
         * Replaces the list and resets the seen set and wrap flags to match the new size.
         */
        public void setWords(List<Map<String, String>> words) {
            this.words = words;
            this.seen = new HashSet<>();
             mWrap = new ArrayList<>();
            mWrap.addAll(Collections.nCopies(words.size(), true));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return words == null ? 0 : words.size();
        }

        @Override
        public Object getItem(int position) {
            return (words != null && position >= 0 && position < words.size()) ? words.get(position) : null;
       }
 		
 		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
 	 	   
			 	// Rows reuse their holder through the view tag; the custom font is applied only
			 	// when a row is first inflated.
			 	View col;
		 			if (convertView == null) {
		 				col = inflater.inflate(R.layout.left_right_tv_list_row, parent, false);
		 				m_holder = new RowHolder();
		 				
		 				m_holder.leftText = col.findViewById(R.id.tv_left_text_view);
		 				
		 				m_holder.rightText = col.findViewById(R.id.tv_right_text_view);


                        if (m_font != null) {
                            m_holder.rightText.setTypeface(m_font);
                            m_holder.leftText.setTypeface(m_font);
                        }
 		 				col.setTag(m_holder);
		 			} else {
		 				col = convertView;		 				
		 				m_holder = (RowHolder) col.getTag();

		 			}
		 		 	 
	 			 
            if (words == null) return col;
 			HashMap<String, String> item = getWordMap(position);
			if (item != null) {

                String wordData = AppState.getInstance().getMeaning(item);
                m_holder.leftText.setText(com.valrivel.AppUtils.stripHtml(wordData));
                m_holder.leftText.setTextSize(m_fontSize);
                // Each tap on the left text flips this row's flag through toggleListener.
                m_holder.leftText.setSingleLine(mWrap.get(position));
                m_holder.leftText.setTag(R.id.tag_show_content, position);
                m_holder.leftText.setOnClickListener(toggleListener);
                String wd = com.valrivel.AppUtils.stripTags(item.get("Kr"));
                if (seen.contains(item)) {
                    m_holder.rightText.setTextColor(Color.BLUE);
                    m_holder.rightText.setText(wd);
                } else {
                    m_holder.rightText.setTextColor(Color.DKGRAY);
                    // An unsolved row shows the length plus a unit string, e.g. a 3-character word
                    // shows "3" followed by that unit.
                    String aword = wd.length() + getString(R.string.unit_aword);
                    m_holder.rightText.setText(aword);
 		 	 	}
				m_holder.rightText.setTextSize(m_fontSize);

 			   }
             // Rows alternate between the two colours, with even positions taking the first one.
             col.setBackgroundColor(colors[position % colors.length]);

 		  	return col;
		}
 		 
 		/**
 		 * Reads the row position from the tag, flips that row's flag, applies it at once and
 		 * refreshes; any exception is ignored.
 		 */
 		private View.OnClickListener toggleListener = new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {    
 		         
	 			try {
					int selected = (int) v.getTag(R.id.tag_show_content) ;
	 	 			boolean b = !mWrap.get(selected);
	 	 		
	 	 			mWrap.set(selected, b);
	 	 			TextView text = (TextView)v;
	 	 			text.setSingleLine(b);
	 	 			notifyDataSetChanged();
	 			 }
	 	 		 
	 			catch( Exception e ){}
				 
 			 }
 		 };
 		/**
 		 * Caches the two text views of a row so getView avoids repeated lookups.
 		 */
 		private class RowHolder {
			TextView leftText,rightText;
			 
		}
	 	
 
	}

 }
