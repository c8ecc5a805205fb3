package com.ixlerel.dev14624.app1071807;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner network: AdManager.loadBanner asks each in turn to show a banner in a screen's container.
 */
public abstract class BannerHelperBase {
    /** Whether this network can serve a banner. */
    protected abstract boolean isAvailable();

    /** Shows a banner in the given ad view; false when none shows. */
    protected abstract boolean showInView(Activity activity, View view);

    /** Shows a banner of the given height in the container; false when none shows. */
    public abstract boolean showInContainer(Activity activity, ViewGroup container, int height);

    /** The height a banner takes. */
    protected abstract int getBannerHeight();
}
