/*
 * Looks names up in resources: the app's label from its ApplicationInfo, and a screen's title from
 * two parallel arrays, where the class name's position in activity_000_entries picks the title
 * resource in activity_000_titles.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.Arrays;

/**
 * Names the screens show for the app and its screens, as string resource ids and their texts.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The app's name (its label in the manifest). */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The title of the app's screen of the class, as the main screen lists it. */
    public static int getTitleResId(Context context, String className) {
        // The two arrays must line up index for index; the entries array holds full class names,
        // compared exactly.
        int index = Arrays.asList(context.getResources().getStringArray(R.array.activity_000_entries)).indexOf(className);
        TypedArray titles = context.getResources().obtainTypedArray(R.array.activity_000_titles);
        int resId = titles.getResourceId(index, 0);
        // recycle() hands the TypedArray back once its one value has been read.
        titles.recycle();
        return resId;
    }

    /** The text of a name that getNameResId or getTitleResId gave. */
    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
