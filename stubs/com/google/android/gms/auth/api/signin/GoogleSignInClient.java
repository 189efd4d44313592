// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, not available here):
// silent sign-in succeeds when the local player is signed in; the sign-in intent opens SignInHubActivity.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	private final Activity activity;

	GoogleSignInClient(Activity activity) { this.activity = activity; }

	public Task<GoogleSignInAccount> silentSignIn() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		return new Task<>(account, account != null);
	}

	public Task<Void> signOut() {
		activity.getSharedPreferences(GoogleSignIn.PREFS, Context.MODE_PRIVATE).edit().remove(GoogleSignIn.KEY_PLAYER).apply();
		return new Task<>(null, true);
	}

	public Intent getSignInIntent() {
		return new Intent(activity, SignInHubActivity.class);
	}
}
