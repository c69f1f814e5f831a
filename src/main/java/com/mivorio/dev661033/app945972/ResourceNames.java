package com.mivorio.dev661033.app945972;

import android.content.Context;

/**
 * Names shown in share texts and episode labels, by string resource.
 */
public final class ResourceNames
{
    /**
     * The app name's string resource id.
     */
    public static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId)
    {
        return context.getString(resId);
    }

    /**
     * The "&lt;Screen&gt;_activity_title" string of a screen class, or 0 if there is none.
     */
    public static int getId(Context context, String activityClass)
    {
        String screen = activityClass.substring(activityClass.lastIndexOf('.')+1);
        return context.getResources().getIdentifier(screen+"_activity_title", "string", context.getPackageName());
    }
}
