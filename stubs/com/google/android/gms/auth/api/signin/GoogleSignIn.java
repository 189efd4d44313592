// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, not available here):
// one local player, kept signed in in the app's preferences (file "gms_standin", key "player").
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {
	static final String PREFS = "gms_standin";
	static final String KEY_PLAYER = "player";

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PLAYER, null);
		return name == null ? null : new GoogleSignInAccount();
	}

	public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
		return account != null;
	}
}
