// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads), which is not
// available to this build. It carries no targeting data; it only exists to be passed to loadAd.
package com.google.android.gms.ads;

/** An ad request built with {@link Builder}; it holds nothing. */
public final class AdRequest {

    /** Error code reported when the ad service had no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Builds an empty {@link AdRequest}. */
    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
