/*
 * Only fields are declared here, with no methods, so nothing in this class loads or shows an ad;
 * each new instance starts with no ad, both flags false and a zero load time.
 */
package beltavel.main.main;

import com.google.android.gms.ads.appopen.AppOpenAd;

/** Holds the state of app open ads. */
public class AppOpenAdManager {

    private final String tag = AppOpenAdManager.class.getSimpleName();
    private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private AppOpenAd appOpenAd = null;
    private boolean loadingAd = false;
    private boolean showingAd = false;
    private long loadTime = 0;
}
