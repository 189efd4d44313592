// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks, not available here):
// a finished result; listeners are called at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
	private final TResult result;
	private final boolean successful;

	public Task(TResult result, boolean successful) {
		this.result = result;
		this.successful = successful;
	}

	public boolean isSuccessful() { return successful; }

	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (successful) listener.onSuccess(result);
		return this;
	}
}
