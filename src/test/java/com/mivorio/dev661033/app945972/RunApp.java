package com.mivorio.dev661033.app945972;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users would here (README): the dashboard, or the screen whose title
 * -Dscreen names, opened from it; then prints what the screen shows. Not a test: surefire runs it
 * only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        AppHost host = new AppHost();
        String screen = System.getProperty("screen", "");
        Activity shown = screen.isEmpty() ? host.start(new Intent(host.app, Dashboard.class)) : host.open(screen);
        System.out.println(String.join("\n", AppHost.shown(shown)));
        host.close();
    }
}
