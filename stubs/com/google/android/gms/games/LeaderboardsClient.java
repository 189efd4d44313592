// Stand-in for Google Play Games leaderboards (com.google.android.gms.games, not available here):
// the local player's best submitted score per leaderboard, kept in the app's preferences (file "gms_games_standin").
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

public class LeaderboardsClient {
	private final Activity activity;

	LeaderboardsClient(Activity activity) { this.activity = activity; }

	static SharedPreferences scores(Context context) {
		return context.getSharedPreferences("gms_games_standin", Context.MODE_PRIVATE);
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return new Task<>(new Intent(activity, LeaderboardActivity.class).putExtra("leaderboardId", leaderboardId), true);
	}

	public void submitScore(String leaderboardId, long score) {
		SharedPreferences prefs = scores(activity);
		// Keeps only a larger score, though real Play Games boards may rank lower scores first.
		if (!prefs.contains(leaderboardId) || prefs.getLong(leaderboardId, 0) < score)
			prefs.edit().putLong(leaderboardId, score).apply();
	}

	public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		List<LeaderboardScore> list = new ArrayList<>();
		SharedPreferences prefs = scores(activity);
		// Span and collection are ignored, and at most the player's own score comes back.
		if (prefs.contains(leaderboardId) && maxResults > 0)
			list.add(new LeaderboardScore(prefs.getLong(leaderboardId, 0)));
		return new Task<>(new AnnotatedData<>(new LeaderboardScores(list)), true);
	}

	public static class LeaderboardScores {
		private final List<LeaderboardScore> scores;

		LeaderboardScores(List<LeaderboardScore> scores) { this.scores = scores; }

		public Iterable<LeaderboardScore> getScores() { return scores; }

		public void release() { }
	}
}
