/*
 * Floating card that shows a copied word with its saved meaning, plus buttons to speak it, open a
 * dictionary, add a note or classify it. refreshContent looks the clip up in the WordBook list. A
 * match fills in the star mark and the meaning; a miss hides both and, when online, asks
 * SearchRequester for a Google result. wordData holds the matched entry, or a minimal entry built
 * from the clip, for the action buttons. Speech uses a web SpeakTask when allowed, and otherwise
 * the local TextToSpeech engine prepared in onInit.
 */
package com.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.picker.WordActions;
import app.wordbook.AppState;
import app.wordbook.WordBook;

import com.jaldaren.R;
import com.valrivel.AppUtils;
import com.valrivel.SearchRequester;
import com.valrivel.SpeakTask;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OverlayView extends OverlayBase implements TextToSpeech.OnInitListener
{
	private TextToSpeech tts = null;
	private boolean networkAvailable = false;
	private int searchSource = 0;
	private TextView wordView;
	private TextView infoView;
	private ImageView starView;
	private WordActions actionHelper = null;
	/**
	 * Entry for the current clip: the matching word-list item, a minimal map built by an action or
	 * a Google result, or null. refreshContent resets it on every showing.
	 */
	private Map<String, String> wordData = null;
	private String clipText = "";

	public OverlayView(Service ctx)
	{
		super(ctx, R.layout.overlay, Gravity.CENTER_HORIZONTAL);

		networkAvailable = AppUtils.isNetworkAvailable(getService());
		searchSource = AppUtils.getLanguageIndex(getService());
		tts = new TextToSpeech(getService(), this);
		actionHelper = new WordActions(getService(), this);
	}

	@Override
	protected void bindViews()
	{
		wordView = (TextView)findViewById(R.id.tvWord);
		infoView = (TextView)findViewById(R.id.tvInfo);
		starView = (ImageView)findViewById(R.id.ivStar);

		findViewById(R.id.ivClose).setOnClickListener(v -> onCloseClick(v));
		wordView.setOnClickListener(v -> onWordClick(v));
		findViewById(R.id.ivSpeak).setOnClickListener(v -> onSpeakClick(v));
		findViewById(R.id.ivDictionary).setOnClickListener(v -> onDictionaryClick(v));
		findViewById(R.id.ivNote).setOnClickListener(v -> onNoteClick(v));
		findViewById(R.id.ivAddClassify).setOnClickListener(v -> onClassifyClick(v));
	}

	private void onCloseClick(View v)
	{
		hideOverlay();
	}

	private void onDictionaryClick(View v)
	{
		hideOverlay();
		// When the clip is not in the word book, a minimal entry is built with the clip as the
		// word and a placeholder meaning, so the helper gets a map. The note and classify buttons
		// reuse this entry until the next refresh.
		if (null==wordData)
		{
			wordData = new HashMap<>(5);
			wordData.put("Kr", clipText);
			wordData.put("Ch", getService().getString(R.string.no_explain));
            wordData.put("USER", "1");
		}
		actionHelper.openDictionary(wordData);
	}

	private void onNoteClick(View v)
	{
		hideOverlay();
		if (null==wordData)
		{
			wordData = new HashMap<>(5);
			wordData.put("Kr", clipText);
			wordData.put("Ch", getService().getString(R.string.no_explain));
			wordData.put("USER", "1");
		}
		actionHelper.openNoteChooser(wordData);
	}

	private void onClassifyClick(View v)
	{
        hideOverlay();
		if (null==wordData)
		{
			wordData = new HashMap<>(5);
			wordData.put("Kr", clipText);
			wordData.put("Ch", getService().getString(R.string.no_explain));
			wordData.put("USER", "1");
		}
		actionHelper.copyEntry(wordData);
	}

    private void onWordClick(View v)
    {
       hideOverlay();
    }

    private void onSpeakClick(View v)
    {
        speak(clipText);
    }

    private void showGoogleResult(String word, String explain)
	{
		// A late search reply is dropped if the overlay has since moved to a different clip.
		if (null!=clipText && clipText.equals(word))
		{
			// An entry that already exists is kept, so the action buttons use the first reply's
			// meaning.
			if (null==wordData)
			{
				wordData = new HashMap<>(5);
				wordData.put("Kr", word);
				wordData.put("Ch", explain);
				wordData.put("USER", "1");
			}
			// The first result replaces the hidden no-data text; each later result is appended
			// after a blank line.
			if (infoView.getVisibility()==View.GONE)
			{
				infoView.setText("");
				infoView.setVisibility(View.VISIBLE);
			}
			else
				infoView.append("\n\n");
			infoView.append(toSpanned("<font color=\"#797979\"><small>[Google]</small></font><br>"));
			infoView.append(explain);
		}
	}

	private void speak(String src)
	{
		String msg = AppUtils.stripTags(src);
		// Commas, periods, tildes, hyphens and ellipses become spaces before speaking; for
		// example, "a-b, c" becomes "a b  c".
		if (null!=msg)
			msg = msg.replaceAll("[,.~\\-…]", " ");

		SharedPreferences prefs = AppUtils.getPrefs(getService());
		// Web speech needs the network to have been up at construction and the preference to be
		// true or unset. Otherwise local TTS is used, and only if onInit found Korean usable.
		if (networkAvailable && prefs.getBoolean("UseWebSpeak", true))
		{
			SpeakTask task = new SpeakTask(getService(), 4, msg, false, null);
			task.execute();
		}
		else if (AppState.getInstance().ttsAvailable)
		{
			if (null!=tts)
				tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
		}
    }

    private Spanned toSpanned(String src)
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            return Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(src);
    }

    /**
     * Content is refreshed before the card becomes visible. The dictionary button also needs a
     * live network check, while note and classify need only the action helper.
     */
    protected void showOverlay()
	{
		refreshContent();

		// 사전
		findViewById(R.id.ivDictionary).setVisibility(null!=actionHelper && AppUtils.isNetworkAvailable(getService())? View.VISIBLE: View.GONE);

		// 추가
		findViewById(R.id.ivNote).setVisibility(null!=actionHelper? View.VISIBLE: View.GONE);

		// 분류
		findViewById(R.id.ivAddClassify).setVisibility(null!=actionHelper? View.VISIBLE: View.GONE);

		setVisibility(View.VISIBLE);
	}

	protected void hideOverlay()
	{
		setVisibility(View.GONE);
	}

	@Override
	public void release()
	{
		// Speech is stopped and the engine shut down before the base release; tts is nulled so
		// that speak skips it afterwards.
		if (null!=tts)
		{
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		super.release();
	}

	@Override
	public void onInit(int status)
	{
		// Sets the shared ttsAvailable flag. It is true only when the engine started and Korean is
		// neither missing data nor unsupported; any exception leaves it false.
		boolean enabled = false;
		if (TextToSpeech.SUCCESS==status && null!=tts)
		{
			try
			{
				int ret = tts.setLanguage(Locale.KOREAN);
				if (ret!=TextToSpeech.LANG_MISSING_DATA && ret!=TextToSpeech.LANG_NOT_SUPPORTED)
					enabled = true;
			}
			catch (Exception ignored)
			{}
		}
		AppState.getInstance().ttsAvailable = enabled;
	}

	@Override
	protected void onDismiss()
	{
		hideOverlay();
	}

	@Override
	protected void refreshContent()
	{
		if (null==clipText)
			return;

		WordBook wordbook = WordBook.getInstance();
		wordbook.setContext(getService());

		wordView.setText(clipText);
		List<Map<String, String>> word_list;
		// Cleared before the lookup so that the previous clip's entry is never reused.
		wordData = null;
		word_list = wordbook.getWordList();

		if (null!=word_list)
		{
			for (Map<String,String>item:word_list)
			{
				String kr = item.get("Kr");
				// Matching is exact on the stored word: the first item whose word equals the clip
				// text wins.
				if (null!=kr && kr.length()>0 && kr.equals(clipText))
				{
					wordData = item;
					break;
				}
			}

			//=== 데이터 없음
			if (null==wordData)
			{
				starView.setVisibility(View.GONE);
				infoView.setText(R.string.no_data);
				infoView.setVisibility(View.GONE);
				// The lookup is asynchronous. Its callback goes through showGoogleResult, which
				// checks that the clip has not changed.
				if (AppUtils.isNetworkAvailable(getService()))
				{
					SearchRequester.requestSearch(getService(), SearchRequester.SearchSource.eGoogle, searchSource, clipText,(word, explain) -> {
						//---------------------------------------------------
						//  구글 사전 결과 출력
						//---------------------------------------------------
						showGoogleResult(word, explain);
					});
				}
				return;
			}

			//=== 데이터 있음
			if (wordData.containsKey("Mk"))
			{
				// The mark is the first character read as a digit: "3" gives 3.
				int mark = wordData.get("Mk").charAt(0)-48;
				AppUtils.setStarSwatch(starView, mark, true);
				starView.setVisibility(View.VISIBLE);
			}
			else
				starView.setVisibility(View.GONE);

			String explain = AppState.getInstance().getMeaning(wordData);
			// A non-empty meaning is rendered as HTML; an empty or null meaning goes through
			// stripHtml instead.
			if (null!=explain && explain.length()>0)
				infoView.setText(toSpanned(explain));
			else
				infoView.setText(AppUtils.stripHtml(explain));
			infoView.setVisibility(View.VISIBLE);
		}
	}

    String getClipString()
    {
        return clipText;
    }

    void setClipString(String clip)
    {
        clipText = clip;
    }

	@Override
	public int getLayoutGravity()
	{
		return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	}
}
