/*
 * Saves the push-messaging token in a private preferences file, whose file name and key both come
 * from string resources.
 */
package com.obteza.smrtconnect.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import sg.com.smrt.smrtconnect.R;

/**
 * Class to help with shared preferences
 */
public abstract class SharedPreferencesHelper {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.SHARED_PREF_PREFERENCE_FILE_KEY),
                Context.MODE_PRIVATE);
    }

    public static void setFCMToken(Context context, String fcmToken) {
        // commit writes synchronously, so it blocks the calling thread until the write finishes.
        getSharedPreferences(context).edit().putString(context.getString(R.string.SHARED_PREF_FCM_TOKEN),
                fcmToken).commit();
    }
}
