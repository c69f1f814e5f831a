package com.mivorio.dev661033.app945972;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The device around the app in Robolectric: the feeds served on localhost:8089, mounted storage,
 * every track 2 s long (100 ms to prepare), AudioService and AudioCacheService answering the
 * screens' binds, and each started service run as the system would.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** The actions of the services run, in order. */
    final List<String> ran = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    AppHost() throws Exception
    {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // The cache registry is static: no map of an earlier run is left in it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast36443_cache.dat", null);
        audio = bind(AudioService.class, "com.mivorio.dev661033.app945972.audio.action.START");
        cache = bind(AudioCacheService.class, "com.mivorio.dev661033.app945972.AudioCache.action.START");
    }

    private <T extends Service> T bind(Class<T> type, String action)
    {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        return controller.get();
    }

    /** Runs the started services and the main looper until both are idle, then lets millis pass. */
    void run(int millis) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService())!=null; shadowOf(Looper.getMainLooper()).idle())
        {
            ran.add(intent.getAction());
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName()))
            {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (type.equals(AudioCacheService.class.getName()))
            {
                cache.onStartCommand(intent, 0, 1);
            }
            else
            {
                Robolectric.buildIntentService(Class.forName(type).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the screen of this intent and runs what it starts. */
    Activity start(Intent intent) throws Exception
    {
        ActivityController<?> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        run(300);
        return controller.get();
    }

    /** Starts the dashboard, taps the entry with this title and returns the screen it opens. */
    Activity open(String title) throws Exception
    {
        Activity dashboard = start(new Intent(app, Dashboard.class));
        ListView list = (ListView)dashboard.findViewById(R.id.dashboard_list);
        for (int i = 0; i<list.getCount(); i++)
        {
            if (title.equals(list.getItemAtPosition(i)))
            {
                list.performItemClick(null, i, i);
                return start(shadowOf(dashboard).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("no screen " + title);
    }

    /** What the screen shows: its toolbar title, then the texts of each visible row of its list. */
    static List<String> shown(Activity screen)
    {
        List<String> lines = new ArrayList<>();
        lines.add(String.valueOf(((Toolbar)screen.findViewById(R.id.toolbar)).getTitle()));
        ViewGroup list = (ViewGroup)screen.findViewById(R.id.recycler);
        list = list!=null ? list : (ViewGroup)screen.findViewById(R.id.dashboard_list);
        for (int i = 0; i<list.getChildCount(); i++)
        {
            lines.add(texts(list.getChildAt(i)));
        }
        return lines;
    }

    private static String texts(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView)view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i<((ViewGroup)view).getChildCount(); i++)
        {
            String text = texts(((ViewGroup)view).getChildAt(i));
            texts.append(texts.length()>0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return texts.toString();
    }

    /** Closes the screens and services, whose local receivers would outlive the test. */
    void close()
    {
        for (ActivityController<?> screen : screens)
        {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services)
        {
            service.destroy();
        }
    }
}
