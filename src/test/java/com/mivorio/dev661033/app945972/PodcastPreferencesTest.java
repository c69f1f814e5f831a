/*
 * Checks the podcast play-mode preference under Robolectric. With nothing saved,
 * PodcastPreferences.getDefaultPlayMode reports STREAM. Setting the list preference on the
 * preferences screen changes what that method returns, and the preference's summary label follows
 * the new choice.
 */
package com.mivorio.dev661033.app945972;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void unsetPlayModeIsStream()
    {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void choosingAPlayModeOnTheScreenChangesTheDefault()
    {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The key looked up here is the one the second test expects getDefaultPlayMode to read, so
        // a value set on this preference is what the method returns.
        ListPreference playMode = (ListPreference)fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary());

        // The stored value is the enum constant's name, and getDefaultPlayMode maps it back to
        // DOWNLOAD. The summary then shows the entry label "Download" instead of the raw name.
        playMode.setValue(PlayMode.DOWNLOAD.name());

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download", playMode.getSummary());
    }
}
