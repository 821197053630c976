/*
 * Calls the main screen's WebViewClient directly to check link handling, page events and
 * certificate errors. hear builds observers that append "name:arg" to heard, so the order and
 * arguments of notifications can be asserted. The first test runs intent, sms and https links with
 * and without installed takers; the second checks page finished and error observers; the third
 * answers the certificate dialog both ways and records what the handler was told.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.alrazo.AlrazoObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewClientTest extends OnMainScreen {
    /**
     * Filled with "name:arg" by each observer, or with "proceed" and "cancel" by the test's SSL
     * handler.
     */
    private final List<String> heard = new ArrayList<String>();

    private AlrazoObserver hear(final String name) {
        return new AlrazoObserver() {
            @Override
            public void update(Object arg) {
                heard.add(name + ":" + arg);
            }
        };
    }

    private MainWebViewClient client(MainActivity activity) {
        return (MainWebViewClient) webViewOf(activity).getWebViewClient();
    }

    @Test
    public void intentLinksStartTheirTargetOrTheStoreSmsOpensTheAppOthersStay() throws Exception {
        MainActivity activity = open(null);
        MainWebViewClient client = client(activity);
        WebView webView = webView(activity);
        // Drops any start recorded while opening the screen, so the next reads see only the link's
        // start.
        Device.nextStarted();

        // An intent link with a fragment is handled: it starts a VIEW whose data is the part
        // between "intent:" and "#", here //open/item.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://open/item#Intent;com.target.app;end;"));
        Intent target = Device.nextStarted();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("//open/item", target.getDataString());

        // From here on, a start that no installed app takes throws, as on a device.
        Device.onlyInstalledAppsStart();
        Device.install("com.android.vending", Intent.ACTION_VIEW, "market");
        // When the target cannot be started, the store page for the package named in the fragment
        // opens instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://open/item#Intent;com.target.app;end;"));
        assertEquals("market://details?id=com.target.app", Device.nextStarted().getDataString());
        // The package is found in the package= form too, and the missing ";" after end still
        // parses.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://open/item#Intent;scheme=https;package=com.target.app;end"));
        assertEquals("market://details?id=com.target.app", Device.nextStarted().getDataString());

        // An intent link with no fragment is not handled and is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "intent://open/item"));
        // An sms link is always reported as handled; with no messaging app it starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:010"));
        assertNull(Device.nextStarted());
        // Once an app takes SENDTO on sms, the link starts that action with the link as its data.
        Device.install("com.android.mms", Intent.ACTION_SENDTO, "sms");
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:010"));
        Intent sms = Device.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:010", sms.getDataString());
        // A plain https link is not handled here and is loaded by the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://a.example/next"));
        assertNull(Device.nextStarted());
    }

    @Test
    public void pageFinishedTellsItsObserversOnceAndAnErrorDropsThem() {
        MainActivity activity = open(null);
        MainWebViewClient client = client(activity);
        WebView webView = webView(activity);
        client.addPageFinishedObserver(hear("finished"));
        // Two finishes of the same page notify the observer once, with a null argument, so an
        // observer is dropped once it has been told.
        client.onPageFinished(webView, "https://a.example/");
        client.onPageFinished(webView, "https://a.example/");
        assertEquals(List.of("finished:null"), heard);

        client.addPageFinishedObserver(hear("finished"));
        client.setReceivedErrorObserver(hear("error"));
        // The error observer hears the error code -2 only once, for the first of two errors.
        client.onReceivedError(webView, -2, "host lookup", "https://a.example/");
        client.onReceivedError(webView, -2, "host lookup", "https://a.example/");
        // After the error, the page finished observer added at the start of this step is not told,
        // so an error drops it.
        client.onPageFinished(webView, "https://a.example/");
        assertEquals(List.of("finished:null", "error:-2"), heard);
    }

    @Test
    public void anSslErrorAsksWhetherToProceed() {
        MainActivity activity = open(null);
        // Records which way the client answers instead of touching a real connection.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                heard.add("proceed");
            }

            @Override
            public void cancel() {
                heard.add("cancel");
            }
        };
        // Built with no certificate; the client only needs the error to show its dialog.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://a.example/");
        client(activity).onReceivedSslError(webView(activity), handler, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button proceeds with the load.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        client(activity).onReceivedSslError(webView(activity), handler, error);
        // The negative button cancels the load.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the pending main looper work so the cancel that the dialog's click posts reaches
        // the handler before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("proceed", "cancel"), heard);
    }
}
