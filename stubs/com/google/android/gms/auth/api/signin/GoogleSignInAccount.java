// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, not available here): the signed-in local player.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	GoogleSignInAccount() { }
}
