package com.lormezo.network.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application. Sign-in is not part of this app: it saves the signed-in account in the
 * default SharedPreferences under "accountId" (long) and "accessToken" (String), read from here.
 */
public class App extends Application {

    private static App mInstance;
    // What Image_Dailog chose: 0 nothing, 1 gallery, 2 camera. Read in AddStoryActivity.onResume.
    private static int check_from = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

    public long getId() {
        return getPrefs().getLong("accountId", 0);
    }

    public String getAccessToken() {
        return getPrefs().getString("accessToken", "");
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static int getCheck_from() {
        return check_from;
    }

    public static void setCheck_from(int check_from) {
        App.check_from = check_from;
    }
}
