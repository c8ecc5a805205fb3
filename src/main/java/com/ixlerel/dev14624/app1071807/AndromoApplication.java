package com.ixlerel.dev14624.app1071807;

import android.app.Application;

/**
 * The app's Application class, named in the manifest.
 */
public class AndromoApplication extends Application {
    /** Whether the user has agreed to personalized ads; until then ad requests ask for non-personalized ones. */
    public boolean personalizedAds;
}
