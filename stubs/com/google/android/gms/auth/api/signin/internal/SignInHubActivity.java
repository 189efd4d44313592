// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, not available here):
// the sign-in screen: signs in the local player and hands the result back at once.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = "Local player";
		getSharedPreferences("gms_standin", MODE_PRIVATE).edit().putString("player", name).apply();
		setResult(RESULT_OK, new Intent().putExtra("player", name));
		finish();
	}
}
