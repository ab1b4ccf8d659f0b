/*
 * Static helpers over the app's default SharedPreferences, shared by every screen and the job
 * service. Writes use commit(), so they finish before returning and report success as a boolean.
 * Reads fall back to null, or to the given default, when a key is missing.
 */
package com.cytelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefUtils {

    /**
     * Returns null for a key that was never written or was removed by clear.
     */
    public static String getStringPreference(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (null != settings) {
            return settings.getString(key, null);
        } else {
            return null;
        }
    }

    public static boolean setStringPreference(Context context, String key,
                                              String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // A null or empty key is rejected with false, and nothing is written.
        if ((null == settings) || (TextUtils.isEmpty(key))) {
            return false;
        }

        Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean getBooleanPreference(Context context, String key,
                                               boolean defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (null != settings) {
            return settings.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public static boolean setBooleanPreference(Context context, String key,
                                               boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (null != settings) {
            Editor editor = settings.edit();
            editor.putBoolean(key, value);
            return editor.commit();
        }

        return false;
    }

    /**
     * Removes every key in the default preferences at once and returns commit's result.
     */
    public static boolean clear(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (null != settings) {
            Editor editor = settings.edit();
            editor.clear();
            return editor.commit();
        }

        return false;
    }
}
