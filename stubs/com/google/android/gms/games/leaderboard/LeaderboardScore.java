// Stand-in for Google Play Games leaderboards (com.google.android.gms.games, not available here): one score.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
	private final long rawScore;

	public LeaderboardScore(long rawScore) { this.rawScore = rawScore; }

	public long getRawScore() { return rawScore; }
}
