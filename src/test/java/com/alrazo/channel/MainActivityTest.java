/*
 * Opens the main screen through OnMainScreen and checks how it sets up and drives its WebView. One
 * test covers the settings, the clients and the JavaScript interface the screen installs, and the
 * permissions it asks for. Another checks which URL is loaded when the extra is missing or off the
 * server, and that granted storage means nothing is asked. The last two trace the back key:
 * WebView history first, then a toast, then exit on a second press within two seconds, with a back
 * key observer taking a single press.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alrazo.AlrazoObserver;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends OnMainScreen {
    @Test
    public void setsUpTheWebViewAndLoadsTheUrlExtra() {
        // The URL extra lies on the live server's host, so it is loaded as given.
        MainActivity activity = open("https://app-server.example/page");
        WebView webView = webView(activity);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The app's marker is appended to the platform user agent, so pages can tell they run
        // inside the app.
        assertTrue(settings.getUserAgentString().endsWith(" inApp_Android"));
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getJavascriptInterface("AlrazoChannel") instanceof MainWebViewPlugins);
        assertTrue(shadow.getWebViewClient() instanceof MainWebViewClient);
        assertTrue(shadow.getWebChromeClient() instanceof FullScreenChromeClient);
        assertEquals("https://app-server.example/page", shadow.getLastLoadedUrl());
        // With storage not granted, both storage and phone state are asked for in one request, in
        // this order.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void withoutAUrlLoadsTheLiveServerAndWithStorageAsksNothing() {
        // Granting storage alone is enough for the screen to ask for nothing, phone state
        // included.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = open(null);
        assertEquals(Consts.SERVER_HOST_API, webViewOf(activity).getLastLoadedUrl());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        closeScreen();
        // A URL on a different host is not loaded; the live server's address is loaded in its
        // place.
        assertEquals(Consts.SERVER_HOST_API, webViewOf(open("https://other.example/page")).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryThenAsksTwiceBeforeExit() {
        MainActivity activity = open(null);
        // While the WebView has history, back steps back in it and neither toasts nor finishes.
        webViewOf(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webViewOf(activity).getGoBackInvocations());

        webViewOf(activity).setCanGoBack(false);
        activity.onBackPressed();
        // The first press with no history only warns; the screen stays open until a second press.
        assertEquals("Press back button again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondPressAfterTwoSecondsAsksAgainAndABackKeyObserverTakesOnePress() throws Exception {
        MainActivity activity = open(null);
        activity.onBackPressed();
        // The press window is measured by the wall clock, so the looper cannot be advanced
        // instead, and two seconds is enough to leave it.
        Thread.sleep(2000); // the screen times the presses by the wall clock
        activity.onBackPressed();
        // The late second press counts as a first press again, so it shows a second toast instead
        // of exiting.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        AtomicInteger pressed = new AtomicInteger();
        // A back key observer takes the next press in place of the exit logic.
        activity.backKeyObserver = new AlrazoObserver() {
            @Override
            public void update(Object arg) {
                pressed.incrementAndGet();
            }
        };
        activity.onBackPressed();
        // The press went to the observer, and the screen kept running.
        assertEquals(1, pressed.get());
        assertFalse(activity.isFinishing());
        // The observer is not called a second time, and this press comes within two seconds of the
        // toast at the late press, so the screen finishes.
        activity.onBackPressed();
        assertEquals(1, pressed.get());
        assertTrue(activity.isFinishing());
    }
}
