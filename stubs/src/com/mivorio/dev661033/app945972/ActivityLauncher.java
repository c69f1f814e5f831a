package com.mivorio.dev661033.app945972;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ad service's launcher, which starts an activity once an interstitial closes:
 * it starts the intent when run.
 */
public final class ActivityLauncher implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
