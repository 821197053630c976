/*
 * Keeps an application Context from init and reads and writes boolean and string values in the
 * shared preferences file named after the package. init must run before any other call, or the
 * Context is null.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, in the file that SharedPreferencesManager uses; AppInitializer gives it the context.
 */
public class Prefs {
    private static Context context;

    public static void init(Context context) {
        // Keeping the application Context instead of the caller's means an Activity passed to init
        // is not held.
        Prefs.context = context.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        // The file name is the package name and mode 0 is private; the file is looked up again on
        // every call.
        return context.getSharedPreferences(context.getPackageName(), 0);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes in the background, but a getBoolean right after it already sees the new
        // value in memory.
        preferences().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
