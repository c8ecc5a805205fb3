/*
 * Switched-off banner helper: it never reports availability, refuses every request to show in a
 * view or a container, ignoring the height given, and gives a height of 0.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledBannerHelper extends BannerHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean showInView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showInContainer(Activity activity, ViewGroup container, int height) {
        return false;
    }

    @Override
    protected final int getBannerHeight() {
        return 0;
    }
}
