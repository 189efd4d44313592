// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, not available here): reads the sign-in intent's result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String name = data == null ? null : data.getStringExtra(GoogleSignIn.KEY_PLAYER);
		return new GoogleSignInResult(name == null ? null : new GoogleSignInAccount(), new Status(null));
	}
}
