// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not available here): shows nothing, never loads an ad.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
