/*
 * It forwards to InterstitialAd's request field and its fill and close methods, reaching them by
 * sharing the ads package. Tests in the app package call these methods instead.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

/** The tests' hand on the Google Mobile Ads stand-in: what a request asked for, and a fill or a close. */
public final class AdStandIn {
    private AdStandIn() {
    }

    public static Bundle networkExtras(InterstitialAd ad, Class<?> adapterClass) {
        return ad.request.networkExtras.get(adapterClass);
    }

    public static void fill(InterstitialAd ad) {
        ad.fill();
    }

    public static void close(InterstitialAd ad) {
        ad.close();
    }
}
