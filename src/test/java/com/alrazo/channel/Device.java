package com.alrazo.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Test helper: the apps installed beside this one, and what they take. */
class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** From now on a start that no installed app takes throws ActivityNotFoundException, as on a device. */
    static void onlyInstalledAppsStart() {
        // Without this call Robolectric records any started intent, even one that nothing
        // resolves.
        shadowOf(app()).checkActivities(true);
    }

    /** Installs an app whose activity takes the action on data of that scheme, or of that type when it has a '/'. */
    static void install(String packageName, String action, String schemeOrType) throws Exception {
        // The activity name is arbitrary; only resolving the intent matters.
        ComponentName component = new ComponentName(packageName, packageName + ".Handler");
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        // IfNotPresent lets a test install the same package more than once with different filters.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // A filter must list every category an intent carries; implicit starts carry DEFAULT and
        // web links can carry BROWSABLE.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // A MIME type such as text/plain has a slash, and a scheme such as market does not.
        if (schemeOrType.contains("/")) {
            filter.addDataType(schemeOrType);
        } else {
            filter.addDataScheme(schemeOrType);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    static Intent nextStarted() {
        // This takes one recorded start off the list and returns null once none is left.
        return shadowOf(app()).getNextStartedActivity();
    }
}
