// Stand-in for Google Mobile Ads (com.google.android.gms.ads, not available here): shows nothing, never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) { super(context); }
	public void setAdUnitId(String adUnitId) { }
	public void setAdSize(AdSize adSize) { }
	public void loadAd(AdRequest request) { }
	public void pause() { }
	public void resume() { }
	public void destroy() { }
}
