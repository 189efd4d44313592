package com.valrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<Object> played = new ArrayList<>();
	private final List<Thread> calledBack = new ArrayList<>();

	@Before public void setUp()
	{
		TestHost.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(300, 0); });
	}

	@Test public void wordIsSpokenThroughWebSpeechAndCallsBackOnMainThread()
	{
		new SpeakTask(ctx, 4, "사과", true, () -> calledBack.add(Thread.currentThread())).execute();
		TestHost.await(() -> !calledBack.isEmpty());
		assertEquals(1, played.size());
		assertEquals(Looper.getMainLooper().getThread(), calledBack.get(0));
	}

	@Test public void webLookupOfWordReturnsServersAnswer()
	{
		String[] answer = new String[2];
		SearchRequester.requestSearch(ctx, SearchRequester.SearchSource.eGoogle, 3, "가나다라", (w, r) -> { answer[0] = w; answer[1] = r; });
		TestHost.await(() -> answer[0] != null);
		assertEquals("[ko>ja] 가나다라", answer[1]);
	}

	@Test public void offlineTranslationGivesNullAndSpeechStillCallsBack()
	{
		StandInServer.setOffline(true);
		String[] answer = {null, "unset"};
		new SearchRequester().fetchTranslation("from=kor&to=en", "사과", (w, r) -> { answer[0] = w; answer[1] = r; });
		new SpeakTask(ctx, 4, "사과", false, () -> calledBack.add(Thread.currentThread())).execute();
		TestHost.await(() -> answer[0] != null && !calledBack.isEmpty());
		assertNull(answer[1]);
		assertEquals(0, played.size());
	}
}
