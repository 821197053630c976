/*
 * Drives the JavaScript bridge that MainActivity registers on its web view as AlrazoChannel,
 * calling its methods as page script would. Each test opens the screen through OnMainScreen and
 * fetches the bridge with plugins(). It then reads started intents one at a time from
 * Device.nextStarted(), so the assertions follow the order of the plugin calls.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.kakao.kakaolink.v2.KakaoLinkService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewPluginsTest extends OnMainScreen {
    private MainWebViewPlugins plugins(MainActivity activity) {
        // Takes and drops whatever Device.nextStarted() holds once the screen is open, so the
        // first check in a test sees only what the bridge itself started.
        Device.nextStarted();
        return (MainWebViewPlugins) webViewOf(activity).getJavascriptInterface("AlrazoChannel");
    }

    @Test
    public void linksCallsAndMessagesLeaveForTheirApps() throws Exception {
        MainWebViewPlugins plugins = plugins(open(null));
        // com.other.app is not installed yet, so this link is expected to start nothing.
        plugins.externalLink("intent://show#Intent;scheme=https;package=com.other.app;end");
        assertNull(Device.nextStarted());
        Device.install("com.other.app", Intent.ACTION_VIEW, "https");
        plugins.externalLink("intent://show#Intent;scheme=https;package=com.other.app;end");
        Intent link = Device.nextStarted();
        assertEquals("https://show", link.getDataString());
        assertEquals("com.other.app", link.getPackage());
        // A link naming this app's own MainActivity component is expected to be refused.
        plugins.externalLink("intent:#Intent;component=com.alrazo.channel/.MainActivity;end");
        assertNull(Device.nextStarted());

        plugins.setCall("0101234");
        Intent dial = Device.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0101234", dial.getDataString());
        plugins.setSms("hello");
        Intent sms = Device.nextStarted();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        plugins.setSms(null);
        assertEquals("smsto:", Device.nextStarted().getDataString());
    }

    @Test
    public void deviceInfoGoesToThePagesCallback() throws Exception {
        MainActivity activity = open(null);
        plugins(activity).getDeviceInfo("onDeviceInfo");
        // The bridge answers by evaluating callbackName(json) in the web view, so the test strips
        // the name and parentheses to parse the JSON.
        String script = webViewOf(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onDeviceInfo(") && script.endsWith(")"));
        JSONObject info = new JSONObject(script.substring("onDeviceInfo(".length(), script.length() - 1));
        assertEquals("1.1.3", info.getString("appVersion"));
        // READ_PHONE_STATE is not granted here, and the id is expected empty, as UtilsTest shows
        // for Utils.getDeviceID.
        assertEquals("", info.getString("deviceId"));
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
    }

    @Test
    public void kakaoFeedsAreShared() throws Exception {
        Device.install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
        MainWebViewPlugins plugins = plugins(open(null));
        plugins.kakaolinkFeed("Title", "About", "https://a.example/img.png", "key=1", "https://a.example/", "com.kakao.talk");
        Intent feed = Device.nextStarted();
        assertEquals(KakaoLinkService.LINK_URI, feed.getDataString());
        assertEquals("Title", new JSONObject(feed.getStringExtra(KakaoLinkService.EXTRA_TEMPLATE)).getJSONObject("content").getString("title"));

        // The story feed is an ACTION_SEND carrying the URL as text and aimed at the given
        // package; no story app is installed first.
        plugins.kakaostoryFeed("https://a.example/post", "com.kakao.story");
        Intent story = Device.nextStarted();
        assertEquals(Intent.ACTION_SEND, story.getAction());
        assertEquals("com.kakao.story", story.getPackage());
        assertEquals("https://a.example/post", story.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadNeedsStorageThenQueuesTheDecodedUrl() {
        MainActivity activity = open(null);
        MainWebViewPlugins plugins = plugins(activity);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Opening the screen may already have asked for permissions, so the request on record now
        // is kept to prove that download() makes a new one.
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        plugins.download("https%3A%2F%2Fa.example%2Ff.pdf", "f.pdf");
        // Without WRITE_EXTERNAL_STORAGE nothing is queued, and the download only asks for that
        // permission.
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        plugins.download("blob%3Ahttps%3A%2F%2Fa.example%2Ff.pdf", "it%3CC%3Es.pdf");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("https://a.example/f.pdf", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("Download/it's.pdf"));
        assertEquals("Downloading File..", ShadowToast.getTextOfLatestToast());
    }
}
