// Stand-in for the Google Mobile Ads SDK's banner AdView (com.google.android.gms.ads), which is not
// available to this build. It talks to no ad service: every load ends in "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty banner container. It can be inflated from a layout (ad attributes such as adSize and
 * adUnitId are ignored) and never shows an ad: {@link #loadAd(AdRequest)} reports
 * {@link AdRequest#ERROR_CODE_NO_FILL} to the listener, posted to the main looper as a real,
 * asynchronous load would be.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Starts a load that fails with "no fill"; nothing happens after {@link #destroy()}. */
    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Drops the listener; later and pending loads report nothing. */
    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}
