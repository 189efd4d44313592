/*
 * Runs a screen that translates between Korean and one chosen language, picked by
 * AppUtils.getLanguageIndex: 1 is simplified Chinese, 2 traditional Chinese, 3 Japanese, and
 * anything else English. A button press goes through translate(), which on the third press and
 * every fifth press after that first offers Google or Baidu web pages; otherwise it calls
 * translateToKorean or translateFromKorean. Those two methods disable both buttons for five
 * seconds, pick language codes and start lookups in parallel: SearchRequester fills the first
 * output box, Youdao fills the second (Chinese targets only), and the Microsoft or Babylon task
 * fills the third. The shared useBabylon flag sends every later third-box lookup to Babylon once a
 * Microsoft lookup fails. Each output box has a speak label that uses SpeakTask when online, or
 * else the local text-to-speech engine.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;
import com.valrivel.SearchRequester;
import com.valrivel.SpeakTask;
import com.dorrorio.to_web_activity;

import app.wordbook.AppState;
import app.wordbook.WordBook;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class translate_activity extends Activity implements TextToSpeech.OnInitListener
{
    /**
     * Created only when AppUtils.isOptionOne is false and stays null otherwise, so onPause,
     * onResume and onDestroy each check it before use.
     */
    private AdView adView = null;
    private EditText inputField = null;
    
    /**
     * Read from the "UseWebSpeak" preference in onCreate and defaulting to true; when it is true
     * and the network is up, the speak labels use SpeakTask rather than the local engine.
     */
    private boolean useWebSpeak = true;
    private TextToSpeech tts = null;
    /**
     * Value handed to SpeakTask by all three speak handlers; each translate method sets it for its
     * target (4 when going to Korean, 2 for Chinese, 5 for Japanese, 0 for English), so the
     * initial 4 matches a to-Korean lookup.
     */
    private int langCode = 4;
    
    // Timer that re-enables the translate buttons
    private CountDownTimer enableTimer = null;
    private int translateCount = 0; // every fifth translation offers a translation website instead
	/**
	 * Starts false and is set to true only in MicrosoftTranslateTask.onPostExecute on a failed
	 * lookup; nothing in this class sets it back, so from then on both translate methods start the
	 * Babylon task.
	 */
	private boolean useBabylon = false;
	
    /**
     * Enumeration helps to make decisions based on the chosen language.
     *
     */
    private enum Language
    {
        ENGLISH(0),
        JAPANESE(8),
        CHINESE_TRADITIONAL(9),
        CHINESE_SIMPLIFIED(10),
        KOREAN(12);

        /**
         * Number placed into the Babylon langpair query; the Microsoft task instead maps the
         * constants themselves to language tags, so these values matter only for Babylon.
         */
        int code;

        private Language(int code)
        {
            this.code = code;
        }
    }
    
    /**
     * Translation through the Babylon service, used once the Microsoft translator has failed.
     *
     */
	class BabylonTranslateTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Stays null if the request, the read or the parse fails; onPostExecute hides the third
         * output frame when it is null or empty.
         */
        String result = null;
        String langPair;
        private ProgressDialog progressDialog = null;

        BabylonTranslateTask(Language fromLanguage, Language toLanguage)
        {
            // Joins the two codes with "%7C", the URL-encoded form of '|', so English to Korean
            // gives "0%7C12".
            this.langPair = String.valueOf(fromLanguage.code) + "%7C" + String.valueOf(toLanguage.code);
        }

        @Override
        protected Void doInBackground(String... params)
        {
        	String response = null;
			URLConnection conn = null;
        	InputStream instream = null;

	    	try
	    	{
	    		// The query asks for a callback-wrapped reply, so the body is searched as text for
	    		// the translatedText object rather than parsed as JSON.
	    		conn = new URL("https://translation.babylon-software.com/"
	    				+ "translate/babylon.php?callback=formtrans.trans_ba_callback" 
	    				+ "&langpair=" + langPair 
	    				+ "&q=" + URLEncoder.encode(params[0], "UTF-8")
	    				).openConnection();

	    		conn.setRequestProperty("User-Agent", "Something Else");

	        	instream = conn.getInputStream();
	        	try
	        	{
	        		// The "\A" delimiter matches only at the start of input, so next() returns the
	        		// whole body as one token; an empty body gives null.
	        		java.util.Scanner s = new java.util.Scanner(instream).useDelimiter("\\A");
	        		response = s.hasNext() ? s.next() : null;
	        	}
	        	catch(Exception e)
	        	{
	        		response = null;
	        	}
		    	instream.close();

		        if(response != null)
		        {
		        	int startIdx = response.indexOf("{\"translatedText\":\"");
			        if(startIdx != -1)
			        {
			        	startIdx += "{\"translatedText\":\"".length();
			        	int endIdx = response.indexOf("\"}", startIdx);
				        // Without a closing quote-brace the method returns with result still null,
				        // and the frame is hidden.
				        if(endIdx != -1)
				        	result = response.substring(startIdx, endIdx);
				        else
				        	return null;

			        	// The Java literal "\\n" is a backslash followed by n, i.e. a newline
			        	// still escaped in the raw reply; only the text before the first one is
			        	// kept.
			        	startIdx = result.indexOf("\\n");
			        	if(startIdx != -1) // cut off everything from the first escaped newline
			        		result = result.substring(0, startIdx);
			        	
			        	Pattern pattern = Pattern.compile("\\\\u(\\p{XDigit}{4})");
			        	
			            Matcher matcher = pattern.matcher(result);
			            StringBuffer buf = new StringBuffer(result.length());
			            
			            while (matcher.find()) 
			            {
			                // replace the 4 hexdigits group with the resulting character
			                matcher.appendReplacement(buf, Character.toString(
			                        (char) Integer.parseInt(matcher.group(1), 16)
			                )
			                );
			            }
			            // Copies the text after the last escape; without it, anything past the
			            // final match would be lost.
			            matcher.appendTail(buf);

			        	// Restore the character from unicode representation
			        	result = buf.toString();
			        }
		        }
	    	}
	    	catch(Exception e)
	    	{
	    	}

    		return null;
        }
        
        @Override
        protected void onPostExecute(Void param)
        {
            super.onPostExecute(param);

            // Any exception from dismiss is ignored, and the field is cleared so a second
            // onPostExecute path cannot dismiss the dialog again.
            if (progressDialog != null)
            {
                try
				{
					progressDialog.dismiss();
				}
                catch (Exception exception){}
                progressDialog = null;
            }
            
            // onPostExecute already runs on the main thread, so this block runs right away.
            runOnUiThread(
					()->
					{
						EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
						// The result is read as HTML through AppUtils.fromHtml, and the hint and
						// speech label are changed to "Babylon" so the user can tell which service
						// filled the box.
						if(result != null && result.length() != 0)
						{
							findViewById(R.id.frame_edoutput3).setVisibility(View.VISIBLE);
							edOutput3.setText(AppUtils.fromHtml(result));
							edOutput3.setEnabled(true);
							((EditText) findViewById(R.id.edoutput3)).setHint("Babylon"); // overwrite hint message
							((TextView) findViewById(R.id.speech_edoutput3)).setText("Babylon");
							findViewById(R.id.speech_edoutput3).setVisibility(View.VISIBLE);
						}
						else 
						{
							findViewById(R.id.frame_edoutput3).setVisibility(View.GONE);
						}
					}
					);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // Clears and disables the third box and hides its speech label before the request
            // starts, so text from an earlier lookup is never shown with the new one.
            EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
            edOutput3.setText("");
            edOutput3.setEnabled(false);
            findViewById(R.id.speech_edoutput3).setVisibility(View.INVISIBLE);

            // Indeterminate dialog with no title; it stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(
            		translate_activity.this, 
            		"", 
            		"Translating. Please Wait..", 
            		true);
        }
    }

	/**
	 * Translation through the Microsoft translator; when it fails, later requests use the Babylon service.
	 *
	 */
    class MicrosoftTranslateTask extends AsyncTask<String, Void, Void>
    {
        String result;
        Language fromLanguage = null;
        Language toLanguage = null;
        private ProgressDialog progressDialog = null;

        MicrosoftTranslateTask(Language fromLanguage, Language toLanguage)
        {
            this.fromLanguage = fromLanguage;
            this.toLanguage = toLanguage;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
            	// Once Babylon is in use, an empty result is returned without a request;
            	// onPostExecute treats an empty result as "hide the frame" and leaves useBabylon
            	// unchanged.
            	if(useBabylon)
            	{
            		result = "";
            		return null;
            	}
            	
                URL url = null;

                String languageString;
                // Maps the source constant to a language tag; any constant not listed, including
                // ENGLISH, falls through to "en".
                if (fromLanguage == Language.JAPANESE)
                    languageString = "ja";
                else if (fromLanguage == Language.CHINESE_TRADITIONAL)
                    languageString = "zh-TW";
                else if (fromLanguage == Language.CHINESE_SIMPLIFIED)
                    languageString = "zh-CN";
                else if (fromLanguage == Language.KOREAN)
                    languageString = "ko";
                else
                    languageString = "en";

                // Appends the target as "&to=…", so Japanese to Korean yields from=ja&to=ko in the
                // URL built below.
                if (toLanguage == Language.JAPANESE)
                    languageString += "&to=ja";
                else if (toLanguage == Language.CHINESE_TRADITIONAL)
                    languageString += "&to=zh-TW";
                else if (toLanguage == Language.CHINESE_SIMPLIFIED)
                    languageString += "&to=zh-CN";
                else if (toLanguage == Language.KOREAN)
                    languageString += "&to=ko";
                else languageString += "&to=en";

                url = new URL("https://api.microsofttranslator.com/V2/Ajax.svc/Translate?from=" + languageString
					+ "&appId=YOUR_MICROSOFT_APP_ID&text=" 
					+ URLEncoder.encode(params[0], "UTF-8"));

                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("User-Agent", "Something Else");
                InputStream instream = urlConnection.getInputStream();
                try
                {
    		        java.util.Scanner s = new java.util.Scanner(instream).useDelimiter("\\A");
    		        // The reply is a quoted string; an empty body leaves result as "", which later
    		        // hides the frame.
    		        result = s.hasNext() ? s.next() : "";
    		        int idx = result.indexOf("\"");
    		        // Drops everything up to and including the first quote and the last character,
    		        // so a body of "hello" in quotes becomes hello.
    		        if(idx != -1) // strip the surrounding quotes from the server response
    		        {
    		        	idx++;
    		        	result = result.substring(idx, result.length()-1);
    		        }
                }
                catch(Exception e)
                {
                	// A read failure sets null, which onPostExecute treats like an error reply and
                	// switches to Babylon.
                	result = null;
                }
    	        instream.close();
            }
            catch (Exception e)
            {
            	result = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            super.onPostExecute(param);

            if (progressDialog != null)
            {
                try
				{
					progressDialog.dismiss();
				}
                catch (Exception exception){}
                progressDialog = null;
            }
            
            runOnUiThread(()->
            	{
            		EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
   					// Three outcomes: empty hides the frame; a reply without an error prefix is
   					// shown; null or an error prefix falls through to the busy message below.
   					if(result != null)
   					{
   						if(result.length() == 0)
   						{
   							findViewById(R.id.frame_edoutput3).setVisibility(View.GONE);
   							return;
   						}
   						if(!result.startsWith("TranslateApiException") && !result.startsWith("ArgumentException"))
   						{
   							findViewById(R.id.frame_edoutput3).setVisibility(View.VISIBLE);
   							edOutput3.setText(result);
   							edOutput3.setEnabled(true);
   							findViewById(R.id.speech_edoutput3).setVisibility(View.VISIBLE);
   							return;
   						}
   					}
   			        // Reached for null or for replies starting with TranslateApiException or
   			        // ArgumentException; the busy text goes into a box whose frame is hidden at
   			        // once, and the flag routes later lookups to Babylon.
   			        edOutput3.setText(R.string.translate_busy);
   					findViewById(R.id.frame_edoutput3).setVisibility(View.GONE);
   			        useBabylon = true;
        		}
                );
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // Clears and disables the third box and hides its speech label so nothing stale stays
            // visible while the request runs.
            EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
            edOutput3.setText("");
            edOutput3.setEnabled(false);
            findViewById(R.id.speech_edoutput3).setVisibility(View.INVISIBLE);

            progressDialog = ProgressDialog.show(
            		translate_activity.this, 
            		"", 
            		"Translating. Please Wait..", 
            		true);
        }
    }

    /**
     * Class used to translate using Youdao Api for traditional and simplified Chinese.
     *
     */
    class YoudaoTranslateTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Raw JSON body after doInBackground; onPostExecute replaces it with the joined
         * translation lines.
         */
        String result;
        private ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(String... params)
        {
            String strUrl = null;
            String[] keyfroms = null;
            try
            {
            	keyfroms = new String[]{
            			"keyfrom=YOUR_KEYFROM_01&key=YOUR_KEY_01", 
            			"keyfrom=YOUR_KEYFROM_02&key=YOUR_KEY_02", 
        	            "keyfrom=YOUR_KEYFROM_03&key=YOUR_KEY_03", 
        	            "keyfrom=YOUR_KEYFROM_04&key=YOUR_KEY_04", 
        	            "keyfrom=YOUR_KEYFROM_05&key=YOUR_KEY_05", 
        	            "keyfrom=YOUR_KEYFROM_06&key=YOUR_KEY_06", 
        	            "keyfrom=YOUR_KEYFROM_07&key=YOUR_KEY_07", 
        	            "keyfrom=YOUR_KEYFROM_08&key=YOUR_KEY_08", 
        	            "keyfrom=YOUR_KEYFROM_09&key=YOUR_KEY_09", 
        	            "keyfrom=YOUR_KEYFROM_10&key=YOUR_KEY_10", 
        	            "keyfrom=YOUR_KEYFROM_11&key=YOUR_KEY_11", 
        	            "keyfrom=YOUR_KEYFROM_12&key=YOUR_KEY_12", 
        	            "keyfrom=YOUR_KEYFROM_13&key=YOUR_KEY_13", 
        	            "keyfrom=YOUR_KEYFROM_14&key=YOUR_KEY_14", 
        	            "keyfrom=YOUR_KEYFROM_15&key=YOUR_KEY_15", 
        	            "keyfrom=YOUR_KEYFROM_16&key=YOUR_KEY_16", 
        	            "keyfrom=YOUR_KEYFROM_17&key=YOUR_KEY_17", 
        	            "keyfrom=YOUR_KEYFROM_18&key=YOUR_KEY_18", 
        	            "keyfrom=YOUR_KEYFROM_19&key=YOUR_KEY_19", 
        	            "keyfrom=YOUR_KEYFROM_20&key=YOUR_KEY_20", 
        	            "keyfrom=YOUR_KEYFROM_21&key=YOUR_KEY_21", 
        	            "keyfrom=YOUR_KEYFROM_22&key=YOUR_KEY_22", 
        	            "keyfrom=YOUR_KEYFROM_23&key=YOUR_KEY_23", 
        	            "keyfrom=YOUR_KEYFROM_24&key=YOUR_KEY_24"
        	            };
            	// 64*random() truncates to 0..63 and the modulo brings it into 0..23, a valid
            	// index into the 24 entries; for example 0.8 gives 51 and 51 % 24 = 3.
            	int mul = (int)(64*Math.random()) % keyfroms.length; // pick a random key
            	// Builds a JSON request for plain translation, with the chosen key pair and the
            	// URL-encoded input.
            	strUrl = "https://fanyi.youdao.com/openapi.do?" + "doctype=json&version=1.1&type=data&only=translate&" + keyfroms[mul] + "&q=" + URLEncoder.encode(params[0], "UTF-8");
                URL url = new URL(strUrl);
                URLConnection conn = url.openConnection();
                conn.setRequestProperty("User-Agent", "Something Else");
                InputStream instream = conn.getInputStream();
                try{
    		        java.util.Scanner s = new java.util.Scanner(instream).useDelimiter("\\A");
    		        result = s.hasNext() ? s.next() : "";
                } catch(Exception e){}
    	        try{
    		        instream.close();
    	        } catch(Exception e) {e.printStackTrace();}
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            super.onPostExecute(param);

            if (progressDialog != null)
            {
                try
				{
					progressDialog.dismiss();
				}
                catch (Exception exception){}
                progressDialog = null;
            }
            
            try{
            	// Parsing happens here on the main thread; any failure sets result to null, which
            	// hides the second frame.
            	JSONObject jsonObject = new JSONObject(result);
            	result = "";
            	// Lines are joined only when errorCode is present and equal to 0 and a translation
            	// array exists; otherwise result stays "" and the frame is hidden.
            	if(jsonObject.has("errorCode") && jsonObject.getInt("errorCode") == 0 && jsonObject.has("translation"))
            	{
	            	JSONArray jsonArray = jsonObject.getJSONArray("translation");
	            	for(int i = 0; i < jsonArray.length(); i++)
	            	{
	            		// Puts a newline between entries but not before the first, so ["a","b"]
	            		// becomes "a\nb".
	            		if(result.length() >= 1)
		            		result += "\n";
	            		result += jsonArray.optString(i);
	            	}
            	}
            } catch(Exception e){result = null;}

            // Unlike the other two boxes, the second box is not cleared in onPreExecute; the
            // callers hide its frame instead when Youdao is not used.
            runOnUiThread(() ->
            {
                if (result != null && result.length() != 0)
                {
                	findViewById(R.id.frame_edoutput2).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.edoutput2)).setText(result);
                    findViewById(R.id.speech_edoutput2).setVisibility(View.VISIBLE);
                }
                else
                    findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
            }
            );
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(
            		translate_activity.this, 
            		"", 
            		"Translating. Please Wait..", 
            		true);
        }
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's own locale whenever the configuration changes, so a system locale or
        // orientation change does not undo it.
        AppUtils.applyLocale(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs before the layout is inflated, so whatever it changes is in place for the inflated
        // views.
        AppUtils.initLocale(this);

		setContentView(R.layout.translate);

		// Full screen is used only when AppUtils.isOptionOne is false, the same condition under
		// which an ad banner is created below.
		if (!AppUtils.isOptionOne(this)) 
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Keeps the soft keyboard from opening on its own when the window gains focus; the eraser
		// button opens it on demand.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		WordBook.getInstance().init(this, null);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llayout);
		Configuration configuration = getResources().getConfiguration();
		// Landscape places the layout's children side by side; this is checked only at creation.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}

		((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(view -> onBackClick(view));

		SharedPreferences prefs = AppUtils.getPrefs(this);
        if(prefs != null)
            this.useWebSpeak = prefs.getBoolean("UseWebSpeak", true);

		this.inputField = (EditText) findViewById(R.id.edinput);
		
        // The first and third boxes start disabled and are enabled when a result arrives; the
        // second starts enabled and is controlled only through its frame's visibility.
        EditText edOutput1 = (EditText) findViewById(R.id.edoutput1);
        edOutput1.setTextIsSelectable(true);
        edOutput1.setEnabled(false);
        EditText edOutput2 = (EditText) findViewById(R.id.edoutput2);
        edOutput2.setTextIsSelectable(true);
        edOutput2.setEnabled(true);
        EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
        edOutput3.setTextIsSelectable(true);
        edOutput3.setEnabled(false);
		
		((Button) findViewById(R.id.btnEraser)).setOnClickListener(view -> onEraserClick(view));
		
		((Button) findViewById(R.id.btnTrans2C)).setOnClickListener(view -> onBtnTrans2CClick(view));
		
		((Button) findViewById(R.id.btnTrans2K)).setOnClickListener(view -> onBtnTrans2KClick(view));
		
        // Engine setup is asynchronous; onInit is called later with the status, and only then is
        // the shared ready flag set.
        tts = new TextToSpeech(getApplicationContext(), this);
		
		// All three speech labels start invisible and are shown only after their box receives a
		// result.
		TextView tvSpeech1 = (TextView) findViewById(R.id.speech_edoutput1);
        tvSpeech1.setOnClickListener(view -> onSpeakOutput1Click(view));
        tvSpeech1.setVisibility(View.INVISIBLE);
		
		TextView tvSpeech2 = (TextView) findViewById(R.id.speech_edoutput2);
        tvSpeech2.setOnClickListener(view -> onSpeakOutput2Click(view));
        tvSpeech2.setVisibility(View.INVISIBLE);

        TextView tvSpeech3 = (TextView) findViewById(R.id.speech_edoutput3);
        tvSpeech3.setOnClickListener(view -> onSpeakOutput3Click(view));
        tvSpeech3.setVisibility(View.INVISIBLE);

        // Any exception while setting up the ad is swallowed so the screen still opens without a
        // banner.
        try
		{
            LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            
			if(AppUtils.isOptionOne(this))
			{
				linearLayoutAdmob.setVisibility(View.GONE);
			}
			else
			{
				this.adView = new AdView(this);
			}

            // adView is non-null only in the branch that created it, so this block runs exactly
            // when a banner is wanted and the container exists.
            if (adView != null && linearLayoutAdmob != null)
            {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
                linearLayoutAdmob.addView(adView);

                AdRequest adReq = new AdRequest.Builder().build();
                adView.loadAd(adReq);
            }
		}
        catch (Exception e)
		{
		}
    }

    @Override
    public void onDestroy()
    {
        // The banner is detached from its container and destroyed before the activity goes away.
        if (adView != null)
        {
            LinearLayout linearLayoutAdmob = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (linearLayoutAdmob != null)
                linearLayoutAdmob.removeView(adView);

            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }

        // Cancelling stops onFinish from touching the buttons after the activity is destroyed.
        if(enableTimer != null)
        	enableTimer.cancel();
        
        // stop ends any speech in progress and shutdown releases the engine; the field is nulled
        // so later speak handlers skip it.
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }
    
	/**
	 * The engine is set to Korean whatever the chosen language; b_use is true only on successful
	 * init and a setLanguage result of LANG_AVAILABLE or better, and any exception leaves it
	 * false.
	 */
	public void onInit(int status)
	{
		boolean b_use = false;
		if(status == TextToSpeech.SUCCESS)
		{
			if (tts != null)
			{
				try
				{
	                int result = tts.setLanguage(Locale.KOREAN);
	                b_use = result >= TextToSpeech.LANG_AVAILABLE;
				}
				catch (Exception exception){}
			}
		}
		// Stored in the shared AppState, where the speak handlers read it to decide between
		// speaking and showing the error toast.
		AppState.getInstance().ttsReady = b_use;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        switch (keyCode)
		{
            // Back closes the screen directly and reports the key as handled.
            case KeyEvent.KEYCODE_BACK:
            	finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
        if (adView != null)
            adView.pause();
            
        super.onPause();
    }

	@Override
	public void onResume()
	{
        super.onResume();
		
        if (adView != null)
            adView.resume();

        // The typeface is reapplied on every resume to the input, both buttons and all three
        // output boxes.
        Button talk2ko = (Button) findViewById(R.id.btnTrans2C);
        Button talk2en = (Button) findViewById(R.id.btnTrans2K);
        EditText edOutput1 = (EditText) findViewById(R.id.edoutput1);
        EditText edOutput2 = (EditText) findViewById(R.id.edoutput2);
        EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
        AppUtils.applyTypeface(this, false,
				inputField, talk2ko, talk2en, edOutput1, edOutput2, edOutput3);
    }
    
    /**
     * Sends the user to a Google Translate page in to_web_activity; 1 means from Korean, so source
     * is auto and target is the chosen language (e.g. index 1 gives "#auto/zh-CN/" plus the text),
     * otherwise the target is ko.
     */
    private void openGoogleTranslate(int tr2c_or_2k, DialogInterface dialog, int which)
    {
    	dialog.dismiss();
    	// google translations
        Intent intent = new Intent(this, to_web_activity.class);
		Bundle b = new Bundle(); 

		// Maps index 1, 2 and 3 to zh-CN, zh-TW and ja, with en for anything else, the same
		// mapping the translate methods use.
		int language_index = AppUtils.getLanguageIndex(this);
		String codeLanguage = "en";
		if(language_index == 1)
			codeLanguage = "zh-CN";
		else if(language_index == 2)
			codeLanguage = "zh-TW";
		else if(language_index == 3)
			codeLanguage = "ja";
		
		if(tr2c_or_2k == 1) // from Korean
			// https://translate.google.com/m/translate?#auto/zh-CN/...
			b.putString("searchkey", "https://translate.google.com/m/translate?#auto/" + codeLanguage + "/" + inputField.getText().toString());
		else
			// https://translate.google.com/m/translate?#auto/ko/...
			b.putString("searchkey", "https://translate.google.com/m/translate?#auto/ko/" + inputField.getText().toString());
		intent.putExtras(b); 
		startActivity(intent);
    }

    /**
     * Same as the Google variant but using Baidu's codes: zh, cht, jp and en for the chosen
     * language and kor for Korean.
     */
    private void openBaiduTranslate(int tr2c_or_2k, DialogInterface dialog, int which)
    {
    	dialog.dismiss();
    	// baidu translations
        Intent intent = new Intent(this, to_web_activity.class);
		Bundle b = new Bundle(); 

		int language_index = AppUtils.getLanguageIndex(this);
		String codeLanguage = "en";
		if(language_index == 1)
			codeLanguage = "zh";
		else if(language_index == 2)
			codeLanguage = "cht";
		else if(language_index == 3)
			codeLanguage = "jp";
		
		if(tr2c_or_2k == 1) // from Korean
			b.putString("searchkey", "https://fanyi.baidu.com/#auto/" + codeLanguage + "/" + inputField.getText().toString());
		else
			b.putString("searchkey", "https://fanyi.baidu.com/#auto/kor/" + inputField.getText().toString());
        	
		intent.putExtras(b); 
		startActivity(intent);
    }

    /**
     * Declining the dialog calls the translate method directly rather than translate(), so
     * translateCount is not advanced again and no second dialog appears.
     */
    private void onTranslateDeclined(int tr2c_or_2k, DialogInterface dialog, int which)
    {
    	dialog.cancel();

		if(tr2c_or_2k == 1)
		{
			translateFromKorean();
		}
		else
		{
			translateToKorean();
		}
    }

    private void requestTranslation(final String langCodeFrom, final String langCodeTo, String word, final String supportGdev)
    {
    	// For a Chinese-simplified to Korean lookup this builds "from=zh&to=kor"; the last
    	// argument is passed through only for the fallback request.
    	final String RequestParams = "from=" + langCodeFrom + "&to=" + langCodeTo;
		new SearchRequester().fetchTranslation(RequestParams, word, (w, r)->
				{
					onTranslationResult(supportGdev, w, r);
				}
			);
    }
	
	/**
	 * Fills the first box, enables it and shows its speech label; any exception is ignored.
	 */
	private void showOutput1(final String word1)
	{
		try
		{
			EditText edOutput1 = (EditText) findViewById(R.id.edoutput1);
			edOutput1.setText(word1);
			edOutput1.setEnabled(true);
			findViewById(R.id.speech_edoutput1).setVisibility(View.VISIBLE);
		}
		catch(Exception e)
		{}
	}

    private void showFallbackResult(final String supportGdev, String word1)
    {
    	// Only the word argument is shown; supportGdev is not used. The UI update is posted to the
    	// main thread.
    	runOnUiThread(() -> showOutput1(word1));
    }
    
    /**
     * A non-null r is shown in the first box directly; a null r starts the fallback request, whose
     * callback passes its first value as supportGdev and its second as the text to display.
     */
    private void onTranslationResult(String supportGdev, String word1, String r)
	{
		try
		{
	    	if(r != null)
			{
				EditText edOutput1 = (EditText) findViewById(R.id.edoutput1);
				edOutput1.setText(r);
				edOutput1.setEnabled(true);
				findViewById(R.id.speech_edoutput1).setVisibility(View.VISIBLE);
			}
	    	else
	    	{
	    		new SearchRequester().fetchFallbackTranslation(supportGdev, word1, (w, r2)->
    					{
    						showFallbackResult(w, r2);
    					}
    					);
	    	}
			
    	}
    	catch(Exception e)
    	{
    	}
	}

	private void onBackClick(View btn)
	{
        finish();
    }
    
	/**
	 * Clears the input and opens the soft keyboard on it, since the window keeps the keyboard
	 * hidden otherwise.
	 */
	private void onEraserClick(View btn)
	{
        inputField.setText("");
		
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	mgr.showSoftInput(inputField, 0);
	}
	
    /**
     * 1 selects translation from Korean into the chosen language.
     */
    private void onBtnTrans2CClick(View btn)
	{
        translate(1);
    }
    
    /**
     * 2 selects translation from the chosen language into Korean.
     */
    private void onBtnTrans2KClick(View btn)
	{
        translate(2);
    }
    
    /**
     * Uses SpeakTask when the network is available and web speech is on; otherwise it shows an
     * error toast unless the local engine reported ready, and speaks locally only while tts
     * exists.
     */
    private void onSpeakOutput1Click(View btn)
	{
        String text = ((EditText) findViewById(R.id.edoutput1)).getText().toString();
        if (AppUtils.isNetworkAvailable(this) && useWebSpeak) 
            new SpeakTask(translate_activity.this, langCode, text, true, null).execute();
        else if(!AppState.getInstance().ttsReady)
        	Toast.makeText(translate_activity.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        else if(tts != null)
	        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Same choice of speech path as the first box, applied to the second box's text.
     */
    private void onSpeakOutput2Click(View btn)
	{
        String text = ((EditText) findViewById(R.id.edoutput2)).getText().toString();
        if (AppUtils.isNetworkAvailable(this) && useWebSpeak) 
            new SpeakTask(translate_activity.this, langCode, text, true, null).execute();
        else if(!AppState.getInstance().ttsReady)
        	Toast.makeText(translate_activity.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        else if(tts != null)
	        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

    /**
     * Same choice of speech path as the first box, applied to the third box's text.
     */
    private void onSpeakOutput3Click(View btn)
	{
        String text = ((EditText) findViewById(R.id.edoutput3)).getText().toString();
        if (AppUtils.isNetworkAvailable(this) && useWebSpeak) 
            new SpeakTask(translate_activity.this, langCode, text, true, null).execute();
        else if(!AppState.getInstance().ttsReady)
        	Toast.makeText(translate_activity.this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        else if(tts != null)
	        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

    /**
     * Translates the input text.
     * @param tr2c_or_2k 1 to translate from Korean, 2 to translate into Korean
     */

    public void translate(int tr2c_or_2k)
    {
        // Input that is empty or only whitespace returns early without advancing translateCount.
        if(inputField.getText().toString().trim().length() == 0)
            return;

        // The old count is compared before increment, so counts 0, 1, 2 give the dialog on the
        // third press, then again at counts 7, 12 and so on.
        if((translateCount++) % 5 == 2) // show dialogue
		{
			new AlertDialog.Builder(this)
			.setMessage(R.string.translate_website)
			.setPositiveButton(
					"Google", 
					(dialogInterface, i) -> openGoogleTranslate(tr2c_or_2k, dialogInterface, i)
			).setNeutralButton(
					"Baidu", 
					(dialogInterface, i) -> openBaiduTranslate(tr2c_or_2k, dialogInterface, i)
			).setNegativeButton(
	                "NO",
					(dialogInterface, i) -> onTranslateDeclined(tr2c_or_2k, dialogInterface, i)
            ).show();
		}
		else
		{
			if(tr2c_or_2k == 1)
			{
				translateFromKorean();
			}
			else
			{
				translateToKorean();
			}
		}
    }

    public void translateToKorean()
    {
    	// disable buttons to prevent massive requests
    	View btn = findViewById(R.id.btnTrans2K);
    	if(btn != null)
			btn.setEnabled(false);
    	btn = findViewById(R.id.btnTrans2C);
    	if(btn != null)
			btn.setEnabled(false);
        // One five-second timer with no ticks; its onFinish re-enables both buttons and clears the
        // field so onDestroy has nothing left to cancel.
        enableTimer = new CountDownTimer(5000, 5000)
            {
                @Override
                public void onTick(long millisLeft){}

                @Override
                public void onFinish()
                {
                	View btn;
                	btn = findViewById(R.id.btnTrans2C);
                	if(btn != null)
                		btn.setEnabled(true);
	            	btn = findViewById(R.id.btnTrans2K);
	            	if(btn != null) 
	            		btn.setEnabled(true);
                    enableTimer = null;
                }
            }.start();

		InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the output boxes are visible while results arrive.
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        String supportGdev = null;
        String langCodeFrom = null;
        String langCodeTo = "&tl=ko";
        Language fromLanguage = null, toLanguage = null;
        // Every branch sets the target to KOREAN and langCode to 4; only the source tag and
        // Baidu-style code change.
        int laguage_index = AppUtils.getLanguageIndex(this);
        
        if(laguage_index == 1)
        {
            fromLanguage = Language.CHINESE_SIMPLIFIED;
            toLanguage = Language.KOREAN;
            langCode = 4;
            supportGdev = "zh";
            langCodeFrom = "&sl=zh-CN";
        }
        else if(laguage_index == 2)
        {
            fromLanguage = Language.CHINESE_TRADITIONAL;
            toLanguage = Language.KOREAN;
            langCode = 4;
            supportGdev = "cht";
            langCodeFrom = "&sl=zh-TW";
        }
        else if(laguage_index == 3)
        {
            fromLanguage = Language.JAPANESE;
            toLanguage = Language.KOREAN;
            langCode = 4;
            supportGdev = "jp";
            langCodeFrom = "&sl=ja";
        }
        else
        {
            fromLanguage = Language.ENGLISH;
            toLanguage = Language.KOREAN;
            langCode = 4;
            supportGdev = "en";
            langCodeFrom = "&sl=en";
        }
        // Builds target first, so index 1 gives "&tl=ko&sl=zh-CN"; this string becomes the
        // fallback argument to requestTranslation.
        langCodeFrom = langCodeTo + langCodeFrom;

        // The Microsoft or Babylon task fills the third box while requestTranslation fills the
        // first; both run at the same time.
        if(useBabylon)
			new BabylonTranslateTask(fromLanguage, toLanguage).execute(inputField.getText().toString());
        else
			new MicrosoftTranslateTask(fromLanguage, toLanguage).execute(inputField.getText().toString());
		requestTranslation(supportGdev, "kor", inputField.getText().toString(), langCodeFrom);

        // Youdao is never used toward Korean, so the second frame is always hidden here.
        findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
    }

    /**
     * Translates the input from Korean into the chosen language.
     */

    public void translateFromKorean()
    {
    	// disable buttons to prevent massive requests
    	View btn = findViewById(R.id.btnTrans2C);
    	if(btn != null)
    		btn.setEnabled(false);
    	btn =  findViewById(R.id.btnTrans2K);
    	if(btn != null)
    		btn.setEnabled(false);
        // Same five-second lockout as translateToKorean, started before any request so repeated
        // taps cannot queue more lookups.
        enableTimer = new CountDownTimer(5000, 5000)
            {
                @Override
                public void onTick(long millisLeft){}

                @Override
                public void onFinish()
                {
                	View btn;
                	btn = findViewById(R.id.btnTrans2C);
                	if(btn != null)
                		btn.setEnabled(true);
	            	btn = findViewById(R.id.btnTrans2K);
	            	if(btn != null)
	            	btn.setEnabled(true);
                    enableTimer = null;
                }
            }.start();
		InputMethodManager imm = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        String supportGdev = null;
        String langCodeFrom = "&sl=ko";
        String langCodeTo = null;
        // toLanguage starts as KOREAN but every branch below overwrites it with the chosen target.
        Language fromLanguage = Language.KOREAN, toLanguage = Language.KOREAN;
        // Set only for the two Chinese targets; it decides below whether the Youdao task runs.
        boolean bChineseLanguage = false;
        int laguage_index = AppUtils.getLanguageIndex(this);
        
        if(laguage_index == 1)
        {
            langCodeTo = "&tl=zh-CN";
            toLanguage = Language.CHINESE_SIMPLIFIED;
            langCode = 2;
            supportGdev = "zh";
            bChineseLanguage = true;
        }
        else if(laguage_index == 2)
        {
            langCodeTo = "&tl=zh-TW";
            toLanguage = Language.CHINESE_TRADITIONAL;
            langCode = 2;
            supportGdev = "cht";
            bChineseLanguage = true;
        }
        else if(laguage_index == 3)
        {
            langCodeTo = "&tl=ja";
            toLanguage = Language.JAPANESE;
            langCode = 5;
            supportGdev = "jp";
        }
        else
        {
            langCodeTo = "&tl=en";
            toLanguage = Language.ENGLISH;
            langCode = 0;
            supportGdev = "en";
        }
        // Source first here, so index 2 gives "&sl=ko&tl=zh-TW".
        langCodeFrom += langCodeTo;
		if(useBabylon)
			new BabylonTranslateTask(fromLanguage, toLanguage).execute(inputField.getText().toString());
        else

        	new MicrosoftTranslateTask(fromLanguage, toLanguage).execute(inputField.getText().toString());
		// Argument order is the reverse of translateToKorean, so index 1 sends "from=kor&to=zh".
		requestTranslation("kor", supportGdev, inputField.getText().toString(), langCodeFrom);

        // Youdao fills the second box only for a Chinese target when either option flag is set; in
        // every other case its frame is hidden.
        if(bChineseLanguage && (AppUtils.isOptionOne(this) || AppUtils.isOptionTwo(this)))
        	new YoudaoTranslateTask().execute(inputField.getText().toString());
        else
        	findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
    }

}
