// Stand-in for Google Play Games leaderboards (com.google.android.gms.games, not available here):
// the leaderboard screen: shows the local player's kept score.
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LeaderboardActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String id = getIntent().getStringExtra("leaderboardId");
		TextView tv = new TextView(this);
		tv.setTextSize(20);
		tv.setPadding(40, 40, 40, 40);
		tv.setText(LeaderboardsClient.scores(this).contains(id) ? "1. Local player: " + LeaderboardsClient.scores(this).getLong(id, 0) : "-");
		setContentView(tv);
	}
}
