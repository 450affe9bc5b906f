package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes: the toolbar theme named by an attribute gives the colour of the text
 * and icons drawn on the toolbar.
 */
public class ThemeUtils {
    /** White with alpha 0xDF, the tint used when a theme gives no colour. */
    private static final int DEFAULT_TINT = 0xDFFFFFFF;

    /** The resource id an attribute of the context's theme points at, or 0 when it is not set. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context loadTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getAccentColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary, DEFAULT_TINT);
    }

    /** The icon colour (colorControlNormal) of a themed context, or the fallback. */
    public static int getIconColor(Context themed, int fallbackColor) {
        return getAttributeColor(themed, R.attr.colorControlNormal, fallbackColor);
    }

    public static int getThemeColor(Context context, int themeRes) {
        return getAccentColor(loadTheme(context, themeRes));
    }

    /** The colour with the icons' alpha of 0xDF. */
    public static int toIconColor(int color) {
        return (color & 0x00FFFFFF) | (DEFAULT_TINT & 0xFF000000);
    }

    /** The colour an attribute of the context's own theme gives, e.g. colorPrimary. */
    public static int getAttributeColor(Context context, int attr) {
        return getAttributeColor(context, attr, DEFAULT_TINT);
    }

    private static int getAttributeColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
