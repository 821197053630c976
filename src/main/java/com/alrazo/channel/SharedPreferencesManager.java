/*
 * Reads and writes string values in the app's private preferences file, which is named after the
 * package, with shortcuts for the "deviceToken" entry.
 */
package com.alrazo.channel;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager
{
    private Context context;

    public SharedPreferencesManager(Context context)
    {
        this.context = context;
    }

    public String get(String key, String defaultValue)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public void set(String key, String value)
    {
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
        // apply queues an asynchronous write, and the commit that follows writes synchronously, so
        // set returns only once the value is stored.
        editor.commit();
    }

    public String getDeviceToken()
    {
        // Returns the empty string when no token has been stored yet.
        return get("deviceToken", "");
    }

    public void setDeviceToken(String token)
    {
        set("deviceToken", token);
    }
}
