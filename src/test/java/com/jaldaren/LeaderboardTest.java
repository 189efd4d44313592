/*
 * Tests the leaderboard screen's sign-in, score submission, read-back, sync and sign-out against
 * the book's total score, with the Play Games sign-in screen built from its captured intent and
 * the leaderboard screen's start captured. setUp reloads the book from the application context.
 * kept reads the submitted score stored under the leaderboard id in a shared preferences file,
 * giving -1 when nothing was stored.
 */
package com.jaldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.wordbook.WordBook;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.games.LeaderboardActivity;
import com.valrivel.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest
{
	@Before
	public void setUp()
	{
		TestHost.start();
		WordBook.getInstance().reset(null, false);
		WordBook.getInstance().init(RuntimeEnvironment.getApplication(), null);
	}

	/**
	 * Idles after each click because sign-in results and screen updates are posted.
	 */
	static void click(Activity a, int id) { a.findViewById(id).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

	static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

	static long kept(Activity a)
	{
		return a.getSharedPreferences("gms_games_standin", 0).getLong(a.getString(R.string.leaderboard_learning_score), -1);
	}

	@Test
	public void signInSubmitReadBackSyncAndSignOutUnderTheScoreRules()
	{
		WordBook book = WordBook.getInstance();
		book.setTotalScore(950, true);
		ActivityController<leaderboard> controller = Robolectric.buildActivity(leaderboard.class).setup();
		leaderboard board = controller.get();
		assertTrue(shown(board, R.id.btnSignIn));

		// sign in: the sign-in screen's result comes back
		click(board, R.id.btnSignIn);
		ShadowActivity.IntentForResult signIn = shadowOf(board).getNextStartedActivityForResult();
		// The sign-in hub is built from the captured intent and its result intent is delivered
		// back as a successful sign-in.
		Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
		shadowOf(board).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(hub).getResultIntent());
		assertTrue(shown(board, R.id.btnSignOut));

		// the score is submitted, read back into the summary, and the leaderboard opens
		click(board, R.id.btnRanking);
		// Ranking submits 950, stores it as mHighScore, writes both summary lines and starts
		// LeaderboardActivity, and sync stays hidden while the current score equals it.
		assertEquals(950, kept(board));
		assertEquals(950, book.mHighScore);
		assertEquals(board.getString(R.string.leaderboard_score) + 950 + "\n" + board.getString(R.string.leaderboard_curscore) + 950,
				((TextView) board.findViewById(R.id.SummaryScore)).getText().toString());
		assertEquals(LeaderboardActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!shown(board, R.id.btnSyncScore));

		// sync: a current score of 800 or less takes the ranking score above 800
		book.setTotalScore(600, true);
		// Pausing and resuming makes the screen check the scores again, so sync appears once the
		// current score drops to 600.
		controller.pause().resume();
		assertTrue(shown(board, R.id.btnSyncScore));
		click(board, R.id.btnSyncScore);
		assertEquals(950, book.getTotalScore());

		// caps: a current score above 1,000,000 is not submitted
		book.setTotalScore(1200000, true);
		click(board, R.id.btnRanking);
		assertEquals(950, kept(board));
		// the two copies of the ranking score must agree
		ReflectionHelpers.setField(board, "scoreTriple", 3 * 951);
		assertEquals(0, board.getScore());

		click(board, R.id.btnSignOut);
		assertTrue(shown(board, R.id.btnSignIn));
		// After sign-out, Ranking only shows the signin_message toast.
		click(board, R.id.btnRanking);
		assertEquals(board.getString(R.string.signin_message), ShadowToast.getTextOfLatestToast());
	}
}
