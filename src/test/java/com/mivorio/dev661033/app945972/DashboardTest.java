/*
 * Checks that the package's launcher intent resolves to Dashboard, then runs that activity through
 * its full setup lifecycle and checks the toolbar title, that no Up button is shown, and that the
 * list has one row per entry of the dashboard_classes array.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    @Test
    public void theLauncherOpensTheDashboardWithItsToolbarListAndNoUp()
    {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Dashboard.class.getName(), launch.getComponent().getClassName());

        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();

        assertEquals("Podcasts", ((Toolbar)dashboard.findViewById(R.id.toolbar)).getTitle());
        // Masking the display options with DISPLAY_HOME_AS_UP yields 0 only when Up is off.
        assertEquals(0, dashboard.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(app.getResources().getStringArray(R.array.dashboard_classes).length,
                ((ListView)dashboard.findViewById(R.id.dashboard_list)).getCount());
    }
}
