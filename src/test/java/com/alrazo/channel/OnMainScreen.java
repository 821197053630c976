/*
 * Base for screen tests. Before each test it starts the host through AppStart; open() builds
 * MainActivity with an optional url extra and runs it to resumed. The static helpers reach the
 * screen's WebView and its Robolectric shadow.
 */
package com.alrazo.channel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test base: the main screen opened as the splash opens it, destroyed after each test as the screen stack needs. */
abstract class OnMainScreen {
    private ActivityController<MainActivity> controller;

    @Before
    public void startHost() {
        AppStart.startHost();
    }

    @After
    public void closeScreen() {
        // A test that never called open() has no controller to destroy.
        if (controller != null) {
            controller.destroy();
        }
    }

    MainActivity open(String url) {
        Intent intent = new Intent(Device.app(), MainActivity.class);
        // With no url, the intent carries no url extra at all.
        if (url != null) {
            intent.putExtra("url", url);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static ShadowWebView webViewOf(MainActivity activity) {
        return shadowOf(webView(activity));
    }
}
