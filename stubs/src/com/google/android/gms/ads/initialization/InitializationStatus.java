// Stand-in for Google Mobile Ads (play-services-ads), which is not served: the status of an
// initialization that has no ad adapters.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
