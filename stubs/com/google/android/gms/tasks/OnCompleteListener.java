// Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks, not available here): the listener of a finished Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
