/*
 * Checks three Utils helpers against Robolectric's device: opening the store, reading the device
 * id and computing the key hash of the app's signature.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /** The app opens other apps from its screen. */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void theStoreOpensByMarketLinkElseByWebPage() throws Exception {
        Device.onlyInstalledAppsStart();
        Device.install("com.android.browser", Intent.ACTION_VIEW, "https");
        // With only a browser handling https, a null package name opens the web store page for
        // this app's own package.
        Utils.openMarket(activity, null);
        assertEquals("https://play.google.com/store/apps/details?id=com.alrazo.channel", Device.nextStarted().getDataString());
        Device.install("com.android.vending", Intent.ACTION_VIEW, "market");
        // Once an app handles market:, the market link wins.
        Utils.openMarket(activity, "com.other.app");
        assertEquals("market://details?id=com.other.app", Device.nextStarted().getDataString());
    }

    @Test
    public void theDeviceIdNeedsPhoneStatePermission() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // The id is set, yet it reads as empty until READ_PHONE_STATE is granted.
        assertEquals("", Utils.getDeviceID(activity));
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("a1b2", Utils.getDeviceID(activity));
    }

    @Test
    public void theHashKeyIsTheSignaturesSha1() {
        AppStart.startHost();
        // SHA-1 of the signature bytes AppStart gives the package, in Base64, as logged
        assertEquals("MZD07XleNmMTr12xf7HkD28uwec=\n", Utils.getHashKey(Device.app()));
        // The value keeps a trailing newline, which MainActivityTest sees percent-encoded as %0A
        // in the version request.
        assertTrue(ShadowLog.getLogsForTag(Utils.TAG).stream().anyMatch(log -> log.msg.endsWith("keyHash : MZD07XleNmMTr12xf7HkD28uwec=\n")));
    }
}
