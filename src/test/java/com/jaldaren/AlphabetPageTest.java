/*
 * Tests the vowels alphabet page. It downloads and unzips the voice data the way the main screen
 * does, then opens html_activity on the vowels page. It follows an mp3 link from that page's HTML
 * and checks that the matching voice file was played. Finally it starts two letter tests from the
 * menu of the test button.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import app.wordbook.AppState;

import com.valrivel.AppUtils;
import com.valrivel.DriveDownloader;
import com.valrivel.TestHost;
import com.valrivel.ZipHelper;

import java.io.File;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlphabetPageTest
{
	/**
	 * The data sources handed to the media player, in order, as recorded by the test host.
	 */
	private List<Object> played;

	@Before public void setUp()
	{
		played = TestHost.startWithDictionary();
	}

	@After public void tearDown()
	{
		ShadowPausedAsyncTask.reset();
	}

	@Test public void vowelPagePlaysTheDownloadedVoiceAndStartsTheLetterTests() throws Exception
	{
		// the main screen's voice download and unzip (MainActivity.onAlphabetSelected, onVoiceDataDownloaded)
		boolean[] unzipped = {false};
		new DriveDownloader("0B2IVF8Wfy4JbREZwTk1vUi10RFE", 0, "temp_voice.zip",
				(ok, zip) -> new ZipHelper().unzipQuietly(zip.getAbsolutePath(), zip.getParent(), done -> unzipped[0] = true));
		// Waits until the unzip callback has run, so the voice files exist before the page plays
		// one.
		TestHost.await(() -> unzipped[0]);

		// HtmlInfo 0 selects the vowels page, which here loads the English asset.
		Intent start = new Intent().putExtra("ShowTitle", "Vowels").putExtra("HtmlInfo", 0);
		html_activity page = Robolectric.buildActivity(html_activity.class, start).setup().get();
		assertEquals("Vowels", ((TextView) page.findViewById(R.id.tvText)).getText().toString());
		WebView web = page.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/alphabet_vowels_en.html", url);

		// With \A as the delimiter, the whole asset is read as a single token.
		String html = new Scanner(page.getAssets().open("alphabet_vowels_en.html"), "UTF-8").useDelimiter("\\A").next();
		Matcher link = Pattern.compile("href=\"([^\"]+\\.mp3)\"").matcher(html);
		assertTrue(link.find());
		// The WebView client handles the mp3 link itself and returns true instead of loading it as
		// a page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/" + link.group(1)));
		File voice = new File(AppUtils.getVoiceDir(page, false), "a.mp3");
		// The first mp3 link on the page is expected to play a.mp3 from the unzipped voice
		// directory.
		assertEquals(DataSource.toDataSource(voice.getPath()), played.get(0));

		// Once the page is open, the app state counts 10 words for the tests.
		assertEquals(10, AppState.getInstance().getWordCount());
		page.findViewById(R.id.btnTest).performClick();
		// Item 0 starts run_word_hdltest_activity with TestMethod 1, and item 2 below starts
		// memory_test_activity with TestMethod 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent test = shadowOf(page).getNextStartedActivity();
		assertEquals(run_word_hdltest_activity.class.getName(), test.getComponent().getClassName());
		assertEquals(1, test.getIntExtra("TestMethod", 0));
		page.findViewById(R.id.btnTest).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		test = shadowOf(page).getNextStartedActivity();
		assertEquals(memory_test_activity.class.getName(), test.getComponent().getClassName());
		assertEquals(2, test.getIntExtra("TestMethod", 0));
	}
}
