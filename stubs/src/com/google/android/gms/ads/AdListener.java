// Stand-in for Google Mobile Ads (play-services-ads), which is not served: ad events; only the
// load failure ever happens.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
