/*
 * Drives the WebView's chrome client on a live main screen to check full screen video. A callback
 * records its name in hidden whenever it is told its view was hidden, so the order of those calls
 * can be asserted. One test shows, replaces and hides a custom view and checks the decor, the
 * fullscreen flag and the orientation; the other checks that a page's window close finishes the
 * screen.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenChromeClientTest extends OnMainScreen {
    /**
     * Filled in the order the client calls each callback's onCustomViewHidden.
     */
    private final List<String> hidden = new ArrayList<String>();

    private WebChromeClient.CustomViewCallback callback(final String name) {
        return new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden.add(name);
            }
        };
    }

    @Test
    public void videoCoversTheWindowInFullscreenOnceAndHidingRestoresTheScreen() {
        MainActivity activity = open(null);
        WebChromeClient client = webViewOf(activity).getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Counted before showing, so the checks prove that exactly one view is added and then
        // removed.
        int children = decor.getChildCount();
        // Set to portrait before showing, so hiding can later be seen to restore this value.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View video = new View(activity);

        client.onShowCustomView(video, callback("first"));
        assertEquals(children + 1, decor.getChildCount());
        // The video is not added to the decor directly but as the first child of a container that
        // is.
        assertSame(video, ((ViewGroup) decor.getChildAt(children)).getChildAt(0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // A second show while one is already up is turned down: only the new view's callback is
        // called, and the first view stays.
        client.onShowCustomView(new View(activity), callback("second"));
        assertEquals(List.of("second"), hidden);

        // Changed while the video is up, to prove that hiding puts back the orientation saved at
        // show time, not the current one.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        client.onHideCustomView();
        assertEquals(children, decor.getChildCount());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hiding calls the callback of the view still shown, which is the first one, after the
        // earlier call for the second.
        assertEquals(List.of("second", "first"), hidden);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The video is still inside its container, but the container itself has left the decor.
        assertNull(video.getParent().getParent());
    }

    @Test
    public void windowCloseFinishesTheScreen() {
        MainActivity activity = open(null);
        webViewOf(activity).getWebChromeClient().onCloseWindow(webView(activity));
        assertTrue(activity.isFinishing());
    }
}
