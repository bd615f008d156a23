/*
 * Static helpers that resolve theme attributes against a context. Each lookup obtains a
 * one-attribute TypedArray, reads index 0 and recycles it in a finally block, so the array is
 * returned to the pool even if reading throws.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the colour the theme gives the attribute, or 0 if it gives none
     */
    public static int getColor(Context context, int attr) {
        // The array holds only the requested attribute, which is why the value is read at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return the style resource the theme attribute names, or 0 for none
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // getResourceId gives the default 0 when the theme does not set the attribute.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return the context with the style resId laid over its theme
     */
    public static Context getThemedContext(Context context, int resId) {
        // The wrapper lays resId over the base context's theme; attributes the style leaves unset
        // still come from the base theme.
        return new ContextThemeWrapper(context, resId);
    }

    /**
     * @return the colour of primary text and icons in the context's theme
     */
    public static int getPrimaryColor(Context themedContext) {
        // Uses getColor's default, so a theme without textColorPrimary yields 0, which is fully
        // transparent.
        return getColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * @return the colour of secondary (inactive) text and icons in the context's theme, or the
     * fallback if it has none
     */
    public static int getSecondaryColor(Context themedContext, int fallback) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // The caller's fallback replaces the 0 default because transparent text would not be
            // visible.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
