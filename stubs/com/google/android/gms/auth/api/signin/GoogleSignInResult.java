// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, not available here): the result of the sign-in intent.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
	private final GoogleSignInAccount account;
	private final Status status;

	public GoogleSignInResult(GoogleSignInAccount account, Status status) {
		this.account = account;
		this.status = status;
	}

	public boolean isSuccess() { return account != null; }

	public Status getStatus() { return status; }
}
