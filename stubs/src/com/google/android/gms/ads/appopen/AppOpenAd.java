// Stand-in for Google Mobile Ads (play-services-ads), which is not served: an app-open ad. The app
// only holds a field of this type; no instance is ever created.
package com.google.android.gms.ads.appopen;

public abstract class AppOpenAd {
}
