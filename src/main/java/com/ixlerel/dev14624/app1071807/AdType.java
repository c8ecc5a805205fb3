/*
 * Plain int codes for an interstitial helper's network, compared with ==; NONE marks no network.
 */
package com.ixlerel.dev14624.app1071807;

/**
 * The ad network of an interstitial helper, as its getAdType() reports it.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
