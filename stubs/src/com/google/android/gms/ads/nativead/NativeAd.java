// Stand-in for Google Mobile Ads (play-services-ads), which is not served: a loaded native ad.
// No instance is ever created, because AdLoader never delivers an ad.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract void destroy();

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
