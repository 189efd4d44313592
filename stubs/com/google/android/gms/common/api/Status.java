// Stand-in for Google Play services (com.google.android.gms.common, not available here): the status of a call.
package com.google.android.gms.common.api;

public final class Status {
	private final String message;

	public Status(String message) { this.message = message; }

	public String getStatusMessage() { return message; }
}
