/*
 * Checks the launch screen. On start it hides navigation, creates the notification channel and
 * logs the push token. After 1.5 seconds it finishes and starts MainActivity, passing a url extra
 * taken from the live server host or from a deep link.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void startHost() {
        AppStart.startHost();
    }

    private Intent openedAfterSplash(String link) {
        Intent launch = new Intent(Device.app(), SplashActivity.class);
        if (link != null) {
            // A deep link arrives as an ACTION_VIEW intent with the link as its data.
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Nothing may start before the delay has run.
        assertNull(Device.nextStarted());
        // Moving the main looper 1500 ms forward fires the splash's delayed start, and the splash
        // is expected to be finishing afterwards.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        Intent opened = Device.nextStarted();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void launchSetsUpPushAndOpensTheLiveServerAfterASecondAndAHalf() {
        Intent launch = new Intent(Device.app(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        int flags = splash.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        NotificationManager notifications = (NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(splash.getString(R.string.notification_channel_id)));
        // No push token exists under the test, so the logged line ends with token:null.
        assertTrue(ShadowLog.getLogsForTag(Utils.TAG).stream().anyMatch(log -> log.msg.endsWith("token:null")));

        // A second, plain launch with no link is expected to pass the live server host as the url.
        assertEquals(Consts.SERVER_HOST_API, openedAfterSplash(null).getStringExtra("url"));
    }

    @Test
    public void deepLinksOnKnownHostsOpenTheirQuery() {
        String scheme = Device.app().getString(R.string.app_name);
        // Everything after the first ? becomes the url, keeping its own ?x=1. Only the redirect
        // and kakaolink hosts are honored; any other host gives no url extra.
        assertEquals("https://a.example/p?x=1", openedAfterSplash(scheme + "://redirect?https://a.example/p?x=1").getStringExtra("url"));
        assertEquals("https://a.example/k", openedAfterSplash(scheme + "://kakaolink?https://a.example/k").getStringExtra("url"));
        assertFalse(openedAfterSplash(scheme + "://elsewhere?https://a.example/").hasExtra("url"));
    }
}
