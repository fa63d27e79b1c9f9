/*
 * Wraps the default SharedPreferences, the same store App reads the account from, and saves
 * last_story_update with apply(), which writes to disk in the background.
 */
package com.lormezo.network.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLast_story_update(long last_story_update) {
        prefs.edit().putLong("last_story_update", last_story_update).apply();
    }
}
