package com.mivorio.dev661033.app945972;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    // Inflates the preference screen, posts a bind request if it changed, then looks up the play mode preference
    @Override
    public final void a()
    {
        if (this.a_4==null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager preferenceManager = this.a_4;
        boolean screenChanged;
        if (screen!=preferenceManager.c)
        {
            if (preferenceManager.c!=null)
            {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        }
        else
        {
            screenChanged = false;
        }
        if (screenChanged && screen!=null)
        {
            b = true;
            if (c && !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // This key must match the one read by PodcastPreferences.getDefaultPlayMode. onResume
        // relies on the lookup finding it.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    /**
     * Unregistering here matches the registration in onResume, so changes are heard only while the
     * screen is in front.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs!=null)
        {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This needs playModePreference to be set already, which happens in a().
        playModePreference.a((CharSequence)playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs!=null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only list preferences are refreshed. Changes to other keys are ignored.
        Preference pref = a(key);
        if (pref instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)pref;
            pref.a(listPreference.f());
        }
    }
}
