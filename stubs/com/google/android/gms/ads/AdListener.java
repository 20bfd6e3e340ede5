// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: only the members the app
// calls. No ad ever loads, so none of these is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
