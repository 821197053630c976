/*
 * Runs MainActivity against a local VersionServer or with no network, and checks its start-up
 * version check. It shows a dialog when offline or when the server is unreachable, and finishes
 * the screen on a non-200 answer or a refused signature. It also covers the permission helper
 * routed through the screen, the shared preference store, version comparison, the test-keys check
 * and the storage guide. Tests set Config.baseUrl before start(), so the check started with the
 * screen uses it.
 */
package com.alrazo.channel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.alrazo.channel.AppStart;
import com.alrazo.channel.R;
import com.alrazo.channel.SharedPreferencesManager;
import com.alrazo.channel.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import common.Config;
import listener.PermissionListener;
import permission.PermissionRequest;
import prefs.Prefs;
import versionserver.VersionServer;

/** The screen of another version, started as its host starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by start(); every test here calls start() or startOffline(), so stop() destroys it
     * unconditionally.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Kept only when a test leaves a server running so stop() can shut it down; a server that a
     * test stops itself stays local.
     */
    private VersionServer server;

    @Before
    public void startHost() {
        AppStart.startHost();
    }

    @After
    public void stop() {
        controller.destroy();
        if (server != null) {
            server.stop();
        }
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity startOffline() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the version check takes its offline path and shows
        // update_no_network instead of making a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return start();
    }

    /** Waits for the version check's thread, running what it hands to the screen, until it has answered. */
    private static AlertDialog answerOf(MainActivity screen) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, running main-looper work posted by
        // the check's thread. It stops early once the screen is finishing or a dialog is up; null
        // means the screen finished without a dialog.
        for (int wait = 0; wait < 500 && !screen.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("0ju").stream().anyMatch(log -> log.msg.endsWith(">> " + message));
    }

    @Test
    public void startShowsTheScreenCreatesTheChannelAndInitializes() {
        MainActivity screen = startOffline();
        assertNotNull(screen.findViewById(R.id.webView));
        NotificationManager notifications = screen.getSystemService(NotificationManager.class);
        assertEquals(screen.getString(R.string.noti_desc),
                notifications.getNotificationChannel(screen.getString(R.string.notification_channel_id)).getDescription());
        // A value written through SharedPreferencesManager reads back through Prefs, so the two
        // share one store.
        new SharedPreferencesManager(screen).set("appVersion", "1.1.2");
        assertEquals("1.1.2", Prefs.getString("appVersion", ""));
    }

    @Test
    public void permissionRequestAsksTheScreenForWhatIsMissing() {
        MainActivity screen = startOffline();
        final List<String> answers = new ArrayList<String>();
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                answers.add("denied " + deniedPermissions);
            }
        };
        PermissionRequest.create().setListener(listener).setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS).check();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The first answer grants CAMERA and denies READ_CONTACTS, so onDenied receives only the
        // denied one.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // With both permissions granted, the second check reports onGranted, and the list holds
        // the two answers in order.
        shadowOf(screen).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        PermissionRequest.create().setListener(listener).setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS).check();
        assertEquals(List.of("denied [" + Manifest.permission.READ_CONTACTS + "]", "granted"), answers);
    }

    @Test
    public void withoutANetworkTheCheckSaysSoBackAsksFirstAndTheButtonClosesTheScreen() {
        MainActivity screen = startOffline();
        // The first back press only warns with a toast and keeps the screen.
        screen.onBackPressed();
        assertEquals("Press back button again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.update_no_network), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnreachableServerFailsTheCheck() throws Exception {
        VersionServer stopped = new VersionServer("1.1.3", false, "live");
        // Starting and then stopping the server leaves a loopback address that nothing listens on,
        // so the request fails, update_fail is shown and the screen stays.
        Config.baseUrl = stopped.start();
        stopped.stop();
        MainActivity screen = start();
        assertEquals(screen.getString(R.string.update_fail), shadowOf(answerOf(screen)).getMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anAnswerOtherThan200FinishesTheScreen() throws Exception {
        server = new VersionServer("1.1.3", false, "live");
        // VersionServer answers 200 only on the path /newAppVersions, so this prefix makes the
        // request get a 404.
        Config.baseUrl = server.start() + "/elsewhere";
        MainActivity screen = start();
        assertNull(answerOf(screen));
        assertTrue(screen.isFinishing());
        assertTrue(logged("version else finish"));
    }

    @Test
    public void theVersionServerRefusesTheSignatureAndTheScreenFinishes() throws Exception {
        // VersionServer always answers hashMatching false, here with a forced update to 1.2.0; the
        // screen finishes without a dialog.
        server = new VersionServer("1.2.0", true, "live");
        Config.baseUrl = server.start();
        MainActivity screen = start();
        assertNull(answerOf(screen));
        assertTrue(screen.isFinishing());
        assertTrue(logged("false"));
        // The request carries app version 1.1.3, appType Android and the key hash that UtilsTest
        // checks, whose = and trailing newline appear as %3D%0A.
        assertTrue(logged(Config.baseUrl + "/newAppVersions?appVersion=1.1.3&appType=Android&hashKey=MZD07XleNmMTr12xf7HkD28uwec%3D%0A&hashKeyType=default"));
    }

    @Test
    public void compareVersionsComparesEachNumber() {
        MainActivity screen = startOffline();
        assertEquals(1, screen.compareVersions("1.2.1", "1.2.0"));
        // Parts compare as numbers in order. 1.1.3 against 1.2 differs at the second part, where 1
        // < 2. 1.2 against 1.10 gives -1 because 2 < 10 as numbers, though not as text.
        assertEquals(-1, screen.compareVersions("1.1.3", "1.2"));
        assertEquals(0, screen.compareVersions("1.1.3", "1.1.3"));
        assertEquals(-1, screen.compareVersions("1.2", "1.10"));
        // A missing part counts as 0, so 1.0 equals 1.
        assertEquals(0, screen.compareVersions("1.0", "1"));
    }

    @Test
    public void aCompromisedDeviceClosesTheScreen() {
        // With Build.TAGS set to test-keys, the screen finishes during start.
        ShadowBuild.setTags("test-keys");
        assertTrue(startOffline().isFinishing());
    }

    @Test
    public void storageIsGrantedOnApi29UntilTheUserRefusedThenSettingsAreOffered() {
        MainActivity screen = startOffline();
        assertFalse(screen.isFinishing());
        // Before _isStoragePermission is set the check passes; once it is true, the check returns
        // false and shows the guide dialog.
        assertTrue(screen.checkStoragePermission());
        Prefs.putBoolean("_isStoragePermission", true);
        assertFalse(screen.checkStoragePermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.guide_storage_permission), shadowOf(dialog).getMessage());
        // The guide's positive button opens this app's details page in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.alrazo.channel", settings.getDataString());
    }
}
