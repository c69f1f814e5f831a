/*
 * Shows the preferences from podcast_preferences and keeps the summary of each list preference
 * equal to its selected entry. The change listener on default shared preferences is registered in
 * onResume and removed in onPause, so summaries update only while the screen is visible. onResume
 * also refreshes the play-mode summary to cover changes made while the screen was paused.
 */
package com.mivorio.dev661033.app945972;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Holds the "DEFAULT_PLAY_MODE" preference, the same key PodcastPreferences.getDefaultPlayMode
     * reads.
     */
    private ListPreference playModePreference;

    // Inflates the preference screen, then looks up the play mode preference
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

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
        // This needs playModePreference to be set already, which happens in onCreatePreferences().
        playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs!=null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so those changes and changes to non-list preferences leave all summaries
        // unchanged.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)pref;
            pref.setSummary(listPreference.getEntry());
        }
    }
}
