/*
 * Records which push messages were already shown, as a string set in the default shared
 * preferences; isNewMessage reads the set and saveMessage writes it back.
 */
package com.garvotec.feiyu.weather;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Keys of the push messages already shown, kept in the default shared preferences under
 * "messages".
 */
public class AppUtils {
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(FeiYuWeatherApp.GetInstance());
    }

    public static boolean isNewMessage(String key) {
        // With no set stored yet, the empty default makes every key new.
        return !preferences().getStringSet("messages", new HashSet<String>()).contains(key);
    }

    public static void saveMessage(String key) {
        // The stored set is copied before the add, because Android forbids changing the set that
        // getStringSet returns.
        Set<String> keys = new HashSet<String>(preferences().getStringSet("messages", new HashSet<String>()));
        keys.add(key);
        preferences().edit().putStringSet("messages", keys).commit();
    }
}
