package com.mivorio.dev661033.app945972;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the layout from setContentView(), the layout's toolbar as the action bar,
 * and Up to the first of getParentClassNamesArray(). A detail screen's Up goes back to the list
 * that opened it. Analytics: nothing is sent.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Up is reachable when the first parent is another screen declared in the app. The style name
     * the screens pass does not change the answer.
     */
    public static class ParentReachabilityChecker
    {
        public boolean isReachable(Activity activity, String style)
        {
            String[] parents = ((MivorioActivity)activity).getParentClassNamesArray();
            return parents.length>0 && !parents[0].equals(activity.getClass().getName())
                    && activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, parents[0]), 0)!=null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * A screen whose toolbar takes its colours from artwork gets them here; -1 means none.
     */
    protected void onToolbarSwatchReady(int rgb, int text)
    {
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu. Only screens that handle the settings item keep it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences)
    {
        if (!showPreferences)
        {
            menu.removeItem(R.id.preferences);
        }
        return true;
    }

    /**
     * Runs once the screen is attached, after onCreate; screens load their banner here. No ad is shown.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId()!=android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity())
        {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }
}
