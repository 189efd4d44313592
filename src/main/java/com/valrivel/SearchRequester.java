package com.valrivel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Web word lookup and translation: fetchTranslation asks Baidu's translate API ("from=kor&to=jp" style
 * parameters), fetchFallbackTranslation and the word lookup ask Google translate ("&sl=ko&tl=ja" style).
 * Results come back on the main thread; a failed translation gives null, a failed lookup no answer.
 */
public class SearchRequester
{
	public enum SearchSource { eGoogle }

	public interface Callback
	{
		void onResult(String word, String result);
	}

	private static final String GOOGLE = "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t";
	private static final String BAIDU = "https://fanyi-api.baidu.com/api/trans/vip/translate?appid=YOUR_BAIDU_APP_ID&salt=1&sign=YOUR_SIGN&";

	/** Looks a Korean word up in the language of langIndex (1 zh-CN, 2 zh-TW, 3 ja, else en). */
	public static void requestSearch(Context context, SearchSource source, int langIndex, String word, Callback cb)
	{
		String tl = langIndex == 1 ? "zh-CN" : langIndex == 2 ? "zh-TW" : langIndex == 3 ? "ja" : "en";
		fetch(GOOGLE + "&sl=ko&tl=" + tl, word, false, true, cb);
	}

	public void fetchTranslation(String params, String word, Callback cb)
	{
		fetch(BAIDU + params, word, true, false, cb);
	}

	public void fetchFallbackTranslation(String params, String word, Callback cb)
	{
		fetch(GOOGLE + params, word, false, false, cb);
	}

	private static void fetch(String url, String word, boolean baidu, boolean onlyFound, Callback cb)
	{
		Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			String result = null;
			try
			{
				HttpURLConnection conn = (HttpURLConnection) new URL(url + "&q=" + URLEncoder.encode(word, "UTF-8")).openConnection();
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");
				try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A"))
				{
					String body = s.hasNext() ? s.next() : "";
					StringBuilder b = new StringBuilder();
					if (baidu)
					{
						JSONArray parts = new JSONObject(body).getJSONArray("trans_result");
						for (int i = 0; i < parts.length(); i++)
							b.append(i > 0 ? "\n" : "").append(parts.getJSONObject(i).getString("dst"));
					}
					else
					{
						JSONArray parts = new JSONArray(body).getJSONArray(0);
						for (int i = 0; i < parts.length(); i++) b.append(parts.getJSONArray(i).getString(0));
					}
					result = b.toString();
				}
			}
			catch (Exception e) { }
			final String r = result;
			if (r != null || !onlyFound) main.post(() -> cb.onResult(word, r));
		}).start();
	}
}
