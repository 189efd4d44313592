// Stand-in for Google Sign-In's entry point (com.google.android.gms.auth.api.Auth, not available here).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
