// Stand-in for Google Mobile Ads (play-services-ads), which is not served: the error every load
// reports, since no ad is ever available.
package com.google.android.gms.ads;

public class LoadAdError {
    /** The SDK's code for "the request succeeded but no ad was returned". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}
