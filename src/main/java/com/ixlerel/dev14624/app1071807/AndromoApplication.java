package com.ixlerel.dev14624.app1071807;

import android.app.Application;

/**
 * The app's Application class, named in the manifest.
 */
public class AndromoApplication extends Application {
}
