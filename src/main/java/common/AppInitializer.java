package common;

import android.app.Activity;

import com.alrazo.channel.FirebaseMessagingServiceManager;

import permission.PermissionRequest;

import prefs.Prefs;

public class AppInitializer {
    /**
     * Gives Prefs and PermissionRequest the screen before its first call, and subscribes to pushes.
     */
    public static void init(Activity activity) {
        // Must run before any Prefs or PermissionRequest call, since both read the static this
        // sets.
        Prefs.init(activity);
        PermissionRequest.init(activity);
        FirebaseMessagingServiceManager.subscribe(true);
    }
}
