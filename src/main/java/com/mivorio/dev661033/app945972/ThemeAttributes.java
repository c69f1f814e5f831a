package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes, e.g. the colours of the theme named by R.attr.toolbar_theme.
 */
public final class ThemeAttributes
{
    /**
     * The resource an attribute of the context's theme points to, or 0 when it is unset.
     */
    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int style)
    {
        return new ContextThemeWrapper(context, style);
    }

    public static int getTextColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryColor(Context themed, int fallback)
    {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(Context context, int attr)
    {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getColor(0, fallback);
        }
        finally
        {
            values.recycle();
        }
    }
}
