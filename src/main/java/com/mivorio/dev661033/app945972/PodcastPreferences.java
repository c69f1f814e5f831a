/*
 * Shows PodcastPreferencesFragment inside podcast_pref_content below a toolbar with up navigation.
 * The static getDefaultPlayMode reads the play mode that the fragment's list preference stores
 * under "DEFAULT_PLAY_MODE", and returns STREAM when none is saved.
 */
package com.mivorio.dev661033.app945972;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * The stored string must be the name of a PlayMode constant, or valueOf throws
     * IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
        PlayMode defaultPlayMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs!=null)
        {
            defaultPlayMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }
        return defaultPlayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace keeps a single fragment in the container even when onCreate runs again after the
        // activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        this.toolbar = (Toolbar)findViewById(R.id.toolbar);

        // The support action bar is set up only if the layout contains a toolbar, and the title
        // and up button are applied only if an action bar exists.
        if (this.toolbar!=null)
        {
            setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home closes the screen, and the item is still passed on to super.
        if (item.getItemId()==android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AdLoader.onActivityStop(this);
    }
}
