package com.valrivel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

/** The host's part for tests: the stand-in web server up (online), storage mounted, sounds that play. */
public final class TestHost
{
	/** Call in @Before: web server up and reachable, external storage mounted, MediaPlayer plays any sound for 300 ms. */
	public static void start()
	{
		StandInServer.start();
		StandInServer.setOffline(false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Runs the main looper (50 ms steps of its clock) while background work goes on, until done holds; fails after 10 s. */
	public static void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}
}
