// Stand-in for the ads SDK (an ad service, not rebuilt here): a full-screen ad that is served
// no ad, so show() shows nothing.
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}
