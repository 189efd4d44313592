package com.jaldaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.wordbook.AppState;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valrivel.AppUtils;

import java.io.File;

/**
 * Shows an alphabet HTML page from the assets, chosen by the "HtmlInfo" extra. It plays .mp3 links
 * tapped in the page and offers the speech dictionary and the test screens.
 */
public class html_activity extends Activity
{
	private AdView adView = null;


	private void openSpeechDictionary(View view)
	{
		Intent intent = new Intent(this, speech_dictionary.class);
		startActivity(intent);
	}


	/**
	 * The dialog row index picks the test screen. Row 0 puts mode 1 under "TestMethod", while rows
	 * 1 and 2 put the memory test's modes 1 and 2 under the same key. Any other index starts nothing.
	 */
	private void onTestMethodSelected(DialogInterface dialog, int which)
	{
		Intent intent = null;
		switch (which)
		{
		case 0:
			intent = new Intent(this, run_word_hdltest_activity.class);
			intent.putExtra("TestMethod", 1);
			break;
		case 1:
			intent = new Intent(this, memory_test_activity.class);
			intent.putExtra("TestMethod", 1);
			break;
		case 2:
			intent = new Intent(this, memory_test_activity.class);
			intent.putExtra("TestMethod", 2);
			break;
		}
		if (intent != null) {
			// Test state is prepared only when a screen is actually launched.
			AppState.getInstance().clearSession();
			startActivity(intent);
		}
	}


	private void showTestMethodDialog(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.test_method_title);
		builder.setIcon(R.drawable.learnning_plan);
		builder.setItems(R.array.test_alphabet_array,
			(dialog, which) -> onTestMethodSelected(dialog, which));
		builder.show();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		AppUtils.applyLocale(this, newConfig);
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		AppUtils.initLocale(this);
		setContentView(R.layout.activity_titleweb);
		// Full screen only when isOptionOne is false. The same check hides the ad area further
		// down.
		if (!AppUtils.isOptionOne(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(v -> finish());


		// These preferences are read again below for "UseWebSpeak".
		SharedPreferences prefs = AppUtils.getPrefs(this);
		prefs.getInt("font_size", AppUtils.textSize);

		String showtitle = getIntent().getStringExtra("ShowTitle");
		if (showtitle != null) {
			TextView tvText = (TextView) findViewById(R.id.tvText);
			tvText.setOnClickListener(v -> finish());
			tvText.setText(showtitle);
		}

		int iLanguage = AppUtils.getLanguageIndex(this);
		String mp3_url = null;
		// With no extra the default 0 opens the vowel page. An index outside 0 to 2 leaves mp3_url
		// null.
		int iMenuItem = getIntent().getIntExtra("HtmlInfo", 0);
		switch (iMenuItem) {
			case 0: // 元音
				mp3_url = "file:///android_asset/alphabet_vowels_en.html";
				// Language index 0, or any index not listed, keeps the English page.
				if (iLanguage == 1) {
					mp3_url = "file:///android_asset/alphabet_vowels_cn.html";
				} else if (iLanguage == 2) {
					mp3_url = "file:///android_asset/alphabet_vowels_tw.html";
				} else if (iLanguage == 3) {
					mp3_url = "file:///android_asset/alphabet_vowels_ja.html";
				}
				AppState.getInstance().setAlphabetType('V');
				break;

			case 1: // 辅音
				mp3_url = "file:///android_asset/alphabet_cons_en.html";
				if (iLanguage == 1) {
					mp3_url = "file:///android_asset/alphabet_cons_cn.html";
				} else if (iLanguage == 2) {
					mp3_url = "file:///android_asset/alphabet_cons_tw.html";
				} else if (iLanguage == 3) {
					mp3_url = "file:///android_asset/alphabet_cons_ja.html";
				}
				AppState.getInstance().setAlphabetType('C');
				break;

			// Combined letters have only an English page, whatever the language.
			case 2: // 合成字母
				mp3_url = "file:///android_asset/alphabet_comb_en.html";
				AppState.getInstance().setAlphabetType('A');
				break;

		}


		WebView webView1 = (WebView) findViewById(R.id.webView1);
		if (webView1 != null) {
			try {
				WebSettings webSettings = webView1.getSettings();
				webSettings.setJavaScriptEnabled(true);

				webView1.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Every URL returns true, so the WebView never navigates away from the
						// loaded page. Only .mp3 links are played.
						if (url.endsWith(".mp3")) {
							MediaPlayer player = null;
							try {
								player = new MediaPlayer();
								// Playback starts only once the player is prepared. Completion and
								// error both release it, so each tap's player is freed.
								player.setOnPreparedListener(mpl -> mpl.start());
								player.setOnErrorListener((mpl, what, extra) -> {
									mpl.stop();
									mpl.release();
									return true;
								});
								player.setOnCompletionListener(mpl -> {
									mpl.stop();
									mpl.release();
								});

								// 优先查找外部语音数据。如果不存在，再采用内部的基础语音数据。
								int idx;
								boolean hasvoice_file = false;
								// The file name after the last separator is looked up in the voice
								// directory first. Only if it is absent does playback fall back to
								// the http URL or the bundled asset.
								if ((idx = url.lastIndexOf(File.separator)) != -1) {
									String strfile = url.substring(idx + 1);
									// 查找MP3
									File fm = new File(AppUtils.getVoiceDir(getApplicationContext(), false), strfile);
									if (fm.exists()) {
										player.setDataSource(fm.getPath());
										player.prepare();
										hasvoice_file = true;
									}
								}

								if (!hasvoice_file) {
									// 再查找基础语音数据
									if (url.startsWith("http:")) {
										player.setDataSource(getApplicationContext(), Uri.parse(url));
									} else {
										url = url.replace("file:///android_asset/", "");
										AssetFileDescriptor afd = getAssets().openFd(url);
										player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
										afd.close();
									}
									player.prepare();
								}
							} catch (Exception e) {
								// Any failure while setting the source or preparing resets and
								// releases the player, so no instance is left behind.
								if (player != null) {
									player.reset();
									player.release();
								}
							}

							return true;
						}
						return true;
					}
				});
				webView1.loadUrl(mp3_url);


				webView1.getSettings().setBuiltInZoomControls(true);
			}catch (Exception e){
				e.printStackTrace();
			}
		}


		// Word state is switched to alphabet mode and cleared before loading at level mode. The
		// test and dictionary screens opened from here rely on this list.
		AppState.getInstance().alphabetMode = true;

		AppState.getInstance().clear();
		AppState.getInstance().resetSelection();

		AppState.getInstance().setListMode(AppState.ListMode.eLevel);
		AppState.getInstance().reload();


		// 发音按钮
		boolean bUseWebSpeak = prefs.getBoolean("UseWebSpeak", true);
		boolean bNetAvail = AppUtils.isNetworkAvailable(this);

		Button btnPlaySpeech = (Button) findViewById(R.id.btnPlaySpeech);
		if (btnPlaySpeech != null) {
			// The speech button shows for web speech with a network connection, or for local
			// speech when local voice data exists.
			if ((!bUseWebSpeak && AppState.getInstance().ttsReady)
					|| (bUseWebSpeak && bNetAvail)) {
				btnPlaySpeech.setVisibility(View.VISIBLE);
				btnPlaySpeech.setOnClickListener(v -> openSpeechDictionary(v));
            } else {
				btnPlaySpeech.setVisibility(View.GONE);
            }
        }

		Button btnTest = (Button) findViewById(R.id.btnTest);
		if (btnTest != null) {
			btnTest.setVisibility(View.VISIBLE);
			btnTest.setOnClickListener(v -> showTestMethodDialog(v));
        }


		// 广告区
		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			// With isOptionOne the ad area is hidden and adView stays null, so the lifecycle
			// methods skip it.
			if (AppUtils.isOptionOne(this)){
				layout.setVisibility(View.GONE);
            } else {
				adView = new AdView(this);
            }
			if (adView != null && layout != null){
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

				adView.setAdSize(AdSize.SMART_BANNER);

				layout.addView(adView);

				adView.loadAd(new AdRequest.Builder().build());
			}
		}catch (Exception ee){
		}
	}


	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}


	@Override
	public void onPause(){
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}


	@Override          
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
