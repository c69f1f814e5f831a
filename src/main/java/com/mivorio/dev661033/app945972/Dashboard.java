/*
 * Launcher list built once in onCreate. classNames and titles are parallel arrays, and onItemClick
 * maps the tapped row's position back into classNames, so the two must keep the same order. Up
 * shows only when the first entry of activity_000_classes is another screen declared in the app.
 */
package com.mivorio.dev661033.app945972;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Activity 000, the launcher: lists the screens of R.array.dashboard_classes by their
 * "&lt;Screen&gt;_activity_title" and opens the one tapped.
 */
public class Dashboard extends MivorioActivity implements AdapterView.OnItemClickListener
{
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which has already installed the toolbar as the action bar, so
        // the title lands on the toolbar.
        setToolbarTitle(R.string.app_name);
        classNames = getResources().getStringArray(R.array.dashboard_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i<titles.length; i++)
        {
            // titles[i] must stay at the same index as classNames[i], because the list rows are
            // numbered by this array.
            titles[i] = ResourceNames.getName(this, ResourceNames.getId(this, classNames[i]));
        }
        ListView list = (ListView)findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes classNames because the adapter holds the titles in the same order.
        AdLoader.launch(this, new ActivityLauncher(this, new Intent().setClassName(this, classNames[position])));
    }

    @Override
    protected void setContentView()
    {
        // MivorioActivity.onCreate calls this before it looks up R.id.toolbar. Because
        // isToolbarEnabled returns true, this layout has to supply that view.
        setContentView(R.layout.dashboard);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Not being a detail screen makes Up start the parent with CLEAR_TOP before finishing,
        // rather than only finishing.
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
