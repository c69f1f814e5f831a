package com.mivorio.dev661033.app945972;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (banners, interstitials): no ad is loaded or shown.
 */
public final class AdLoader
{
    public static void loadAd(Activity activity, LinearLayout container)
    {
    }

    /**
     * No interstitial comes first: the launcher runs at once.
     */
    public static void launch(Activity activity, ActivityLauncher launcher)
    {
        if (launcher!=null)
        {
            launcher.run();
        }
    }

    public static void reset()
    {
    }

    public static void onActivityStop(Activity activity)
    {
    }
}
