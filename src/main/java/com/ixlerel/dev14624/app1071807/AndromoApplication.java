/*
 * Keeps a static reference to the Application object from onCreate, so code that has no Context
 * can reach one later; until onCreate has run, getAppContext() returns null.
 */
package com.ixlerel.dev14624.app1071807;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class, named in the manifest.
 */
public class AndromoApplication extends Application {
    /** Whether the user has agreed to personalized ads; until then ad requests ask for non-personalized ones. */
    public boolean personalizedAds;

    private static Context appContext;

    /** The application, for the helpers that are called without a Context (network checks, the cache directory). */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application lives as long as the process, so this static field holds no screen.
        appContext = this;
    }
}
