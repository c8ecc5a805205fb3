/*
 * Each method reads one value from the context's theme through a one-element attribute array, so
 * index 0 of the TypedArray is that attribute. Every array is recycled before returning, except
 * the one from resolveTypedValue, which extractColor recycles.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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
        // The dimension is converted to whole pixels for the screen's density. The value is 0 when
        // the theme does not set it.
        int width = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return width;
    }

    /** The resource a theme attribute names (e.g. the toolbar's theme), or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. The id is 0 when the
        // attribute ends in a plain value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colour attribute of a style, for extractColor. */
    public static TypedArray resolveTypedValue(Context context, int styleRes) {
        // The caller owns the returned array and must hand it to extractColor exactly once, which
        // recycles it. It must not be used after that.
        return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
    }

    /** The text colour of the style, white when it sets none. */
    public static int extractColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }
}
