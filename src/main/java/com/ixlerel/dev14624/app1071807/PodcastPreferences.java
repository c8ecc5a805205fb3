/*
 * Hosts the podcast preference screen and reads its one setting. getPlayMode turns the
 * download_to_play switch in the default shared preferences into a PlayMode, so callers need only
 * a Context. onCreate adds the Preferences fragment to the preferences container only on a fresh
 * start; after a recreation, the fragment manager restores the one already there.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast screens' preferences (res/xml/podcast_preferences.xml): whether an episode that is not downloaded
 * is streamed or downloaded before it plays.
 */
public class PodcastPreferences extends AndromoActivity {

    static final String KEY_DOWNLOAD_TO_PLAY = "download_to_play";

    public static PlayMode getPlayMode(Context context) {
        // An unset switch reads as false, so the mode stays STREAM until the user turns it on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DOWNLOAD_TO_PLAY, false)
                ? PlayMode.DOWNLOAD : PlayMode.STREAM;
    }

    /** The preferences, as the screen shows them. */
    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_preferences);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.podcast_preferences_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.preferences, new Preferences()).commit();
        }
    }
}
