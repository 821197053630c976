/*
 * Runs the app start the way a launcher would under Robolectric and prints where it ends up.
 * startHost stands in for what the device does before the first screen; start then launches
 * SplashActivity, optionally with the link system property as a VIEW intent, lets its delayed work
 * run, follows the Activity it starts into MainActivity and prints that screen's WebView URL and
 * its JavaScript interface.
 */
package com.alrazo.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a device would: mvn -q test -Dtest=AppStart [-Dlink=alrazochannel://redirect?https://...]
 * It does the host's part only and prints what the app opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        startHost();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            // Without a link the launch intent is a plain start of SplashActivity with no action
            // and no data.
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the main looper by 1.5 seconds so the splash's delayed work runs and starts its
        // next screen.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The intent the splash started is replayed into a MainActivity built by hand, because
        // Robolectric records starts but does not carry them out.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        System.out.println("Splash opened: " + next.getComponent().getClassName());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        Object plugins = shadowOf(webView).getJavascriptInterface("AlrazoChannel");
        System.out.println("JavaScript interface: AlrazoChannel = " + plugins.getClass().getName());
    }

    /** What a device does before the first screen: the manifest's providers, and a signed package. */
    public static void startHost() {
        // Sets up the Firebase init provider under its manifest authority, as the platform does
        // before any Activity, so that Firebase is initialised for the app code.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.alrazo.channel.firebaseinitprovider");
        Application app = RuntimeEnvironment.getApplication();
        // Gives the installed package a fixed signature, because the package Robolectric makes has
        // none and code reading the signing info would find nothing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
    }
}
