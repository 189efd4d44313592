// Stand-in for Google Play services (com.google.android.gms.common, not available here): an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
	public Scope(String uri) { }
}
