// Stand-in for the Google Mobile Ads SDK, which is not served here: the banner's load callback.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
