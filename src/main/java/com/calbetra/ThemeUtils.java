/*
 * Applies one of three fixed themes to a context and its application context, and turns a theme
 * attribute into the resource id it points to.
 */
package com.calbetra;

import android.content.Context;
import android.util.TypedValue;

public class ThemeUtils {

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_NAVY_BLUE = 1;
    public static final int THEME_BROWN = 2;

    /**
     * Remembers the last theme code passed in; within this class it is only read by the switch
     * right after it is set.
     */
    private static int sTheme = 0;

    /**
     * Sets the same style on the given context and on its application context, so resources
     * resolved through either one follow the chosen theme. A code other than 0, 1 or 2 is still
     * stored, but it leaves both themes unchanged.
     */
    public static void onActivityCreateSetTheme(Context context, int theme) {
        sTheme = theme;
        switch (sTheme) {
            case THEME_DEFAULT:
                context.setTheme(R.style.Theme_Default);
                context.getApplicationContext().setTheme(R.style.Theme_Default);
                break;
            case THEME_NAVY_BLUE:
                context.setTheme(R.style.Theme_NavyBlue);
                context.getApplicationContext().setTheme(R.style.Theme_NavyBlue);
                break;
            case THEME_BROWN:
                context.setTheme(R.style.Theme_Brown);
                context.getApplicationContext().setTheme(R.style.Theme_Brown);
                break;
        }

    }

    /**
     * Resolves a theme attribute to its resource id, or 0 if it cannot be resolved.
     */
    public static int resolveAttribute(Context context, int id) {
        TypedValue typedvalueattr = new TypedValue();
        // Passing true follows references, so an attribute that points to another resource gives
        // that final resource id.
        if (context.getTheme().resolveAttribute(id, typedvalueattr, true))
            return typedvalueattr.resourceId;
        else
            return 0;
    }

}
