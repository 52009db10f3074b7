// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads), which is not
// available to this build. Only the callbacks MainActivity overrides are declared.
package com.google.android.gms.ads;

/**
 * Receives the outcome of {@link AdView#loadAd(AdRequest)}. Both callbacks do nothing by default,
 * so callers override only what they need and may call super.
 */
public abstract class AdListener {

    /** Called when an ad has been received. The stand-in AdView never calls it. */
    public void onAdLoaded() {
    }

    /** Called when a load ends without an ad; errorCode is one of the AdRequest.ERROR_CODE_* values. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
