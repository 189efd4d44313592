// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks, not available here): the listener of a successful Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
