// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not available here): shows nothing, never loads an ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
	public void onAdLoaded(InterstitialAd interstitialAd) { }
	public void onAdFailedToLoad(LoadAdError error) { }
}
