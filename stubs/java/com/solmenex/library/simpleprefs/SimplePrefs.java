/*
 * Stand-in for the SimplePrefs library (com.solmenex.library.simpleprefs), which no reachable
 * registry serves. It has only the members that the app calls: the Builder's name, context and
 * mode choose the SharedPreferences that the static getters and putters read and write.
 */
package com.solmenex.library.simpleprefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SimplePrefs {

    private static SharedPreferences prefs;

    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public static String getString(String key) {
        return prefs.getString(key, "");
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static class Builder {
        private String prefsName;
        private Context context;
        private int mode;

        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /** The app passes false: the named preferences above, not the default ones, are used. */
        public Builder setDefaultUse(boolean defaultUse) {
            return this;
        }

        public void build() {
            prefs = context.getSharedPreferences(prefsName, mode);
        }
    }
}
