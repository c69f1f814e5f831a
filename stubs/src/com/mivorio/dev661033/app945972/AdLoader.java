package com.mivorio.dev661033.app945972;

import android.app.Activity;

/**
 * Stand-in for the ad service (banners, interstitials): no ad is loaded or shown.
 */
public final class AdLoader
{
    public static void onActivityStop(Activity activity)
    {
    }
}
