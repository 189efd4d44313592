package com.valrivel;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jaldaren.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Speaks a text through web speech: the sound for the text and language is fetched from the web speech URL
 * into the cache, played with MediaPlayer, and the callback is called on the main thread when it ends. A
 * failure also calls the callback (after a toast when showError), so a chain of tasks goes on; stopAll ends
 * every task without calling back. Language codes: 0 English (US), 2 Chinese (Taiwan), 3 Chinese (China),
 * 4 Korean, 5 Japanese.
 */
public class SpeakTask extends AsyncTask<Void, Void, File>
{
	public interface Callback
	{
		void onSpeakFinished();
	}

	private static final String[] LANGUAGES = {"en-US", "en-US", "zh-TW", "zh-CN", "ko", "ja"};
	// Tasks started and not yet finished; used on the main thread only.
	private static final Set<SpeakTask> active = new HashSet<>();

	private final Context context;
	private final int langCode;
	private final String text;
	private final boolean showError;
	private final Callback callback;
	private MediaPlayer player;
	// The fetched sound file being played; null until playing starts.
	private File sound;

	/**
	 * MainActivity makes one on the main thread at start, so this class and AsyncTask's handler are
	 * loaded there; it speaks nothing.
	 */
	public SpeakTask()
	{
		this(null, 4, null, false, null);
	}

	public SpeakTask(Context context, int langCode, String text, boolean showError, Callback callback)
	{
		this.context = context;
		this.langCode = langCode;
		this.text = text;
		this.showError = showError;
		this.callback = callback;
	}

	/** Stops the sound playing and the tasks still fetching; their callbacks are not called. */
	public static void stopAll()
	{
		for (SpeakTask task : new ArrayList<>(active))
		{
			active.remove(task);
			task.cancel(true);
			task.release();
			if (task.sound != null) task.sound.delete();
		}
	}

	@Override protected void onPreExecute()
	{
		active.add(this);
	}

	@Override protected File doInBackground(Void... params)
	{
		if (context == null || text == null || text.trim().length() == 0) return null;
		File file = null;
		try
		{
			String lang = LANGUAGES[langCode >= 0 && langCode < LANGUAGES.length ? langCode : 0];
			HttpURLConnection conn = (HttpURLConnection) new URL("https://translate.google.com/translate_tts?ie=UTF-8&client=tw-ob&tl="
					+ lang + "&q=" + URLEncoder.encode(text.trim(), "UTF-8")).openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			file = File.createTempFile("speak", ".mp3", context.getCacheDir());
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buf = new byte[4096];
				for (int len; (len = in.read(buf)) != -1; ) out.write(buf, 0, len);
			}
			return file;
		}
		catch (Exception e)
		{
			if (file != null) file.delete();
			return null;
		}
	}

	@Override protected void onCancelled(File file)
	{
		if (file != null) file.delete();
	}

	@Override protected void onPostExecute(File file)
	{
		if (file == null)
		{
			finish(null, true);
			return;
		}
		try
		{
			sound = file;
			player = new MediaPlayer();
			player.setOnCompletionListener(mp -> finish(file, false));
			player.setOnErrorListener((mp, what, extra) -> finish(file, true));
			player.setDataSource(file.getPath());
			player.prepare();
			player.start();
		}
		catch (Exception e)
		{
			finish(file, true);
		}
	}

	private boolean finish(File file, boolean failed)
	{
		// A task stopped by stopAll, or one already finished, calls back no more.
		if (!active.remove(this)) return true;
		release();
		if (file != null) file.delete();
		if (failed && showError && context != null)
			Toast.makeText(context, R.string.web_speech_error, Toast.LENGTH_SHORT).show();
		if (callback != null) callback.onSpeakFinished();
		return true;
	}

	private void release()
	{
		if (player != null) player.release();
		player = null;
	}
}
