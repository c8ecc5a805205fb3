package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads the app theme's settings.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /** Whether grids choose their column count from their width (theme attribute autoColumns, off when absent). */
    public static boolean isAutoColumnsEnabled(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.autoColumns});
        boolean enabled = a.getBoolean(0, false);
        a.recycle();
        return enabled;
    }

    /** The preferred width of a grid, in pixels (theme attribute preferredGridWidth). */
    public static int getPreferredGridWidth(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.preferredGridWidth});
        int width = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return width;
    }
}
