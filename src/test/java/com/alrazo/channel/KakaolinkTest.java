/*
 * Checks how the Kakaolink helpers share to other apps on a simulated device. Device.install
 * registers apps that take given intents, and Device.onlyInstalledAppsStart makes a start that no
 * app takes throw, as on a phone. sentFeed reads the next started intent and parses the feed
 * template it carries. The tests cover the buttons a feed gets, the store or a log line when no
 * app takes the link, and a story share with and without its app.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.kakao.kakaolink.v2.KakaoLinkService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KakaolinkTest {
    /** The app opens other apps from its screen. */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Asserts the intent targets the KakaoLink URI and returns the template JSON stored in its
     * extra.
     */
    private static JSONObject sentFeed() throws Exception {
        Intent sent = Device.nextStarted();
        assertEquals(KakaoLinkService.LINK_URI, sent.getDataString());
        return new JSONObject(sent.getStringExtra(KakaoLinkService.EXTRA_TEMPLATE));
    }

    @Test
    public void aFeedCarriesAButtonForEachTargetItHas() throws Exception {
        // Only needed so that a chooser-free view of the kakaolink scheme has a taker.
        Device.install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
        Kakaolink.feed(activity, "Title", "About", "https://a.example/i.png", "key=1", "https://a.example/", null);
        JSONObject feed = sentFeed();
        assertEquals("About", feed.getJSONObject("content").getString("description"));
        assertEquals("key=1", feed.getJSONObject("content").getJSONObject("link").getString("android_execution_params"));
        JSONArray buttons = feed.getJSONArray("buttons");
        // With both an execution parameter and a web URL there are two buttons: the first runs the
        // app with the parameters, the second opens the web URL.
        assertEquals(2, buttons.length());
        assertEquals("key=1", buttons.getJSONObject(0).getJSONObject("link").getString("android_execution_params"));
        assertEquals("https://a.example/", buttons.getJSONObject(1).getJSONObject("link").getString("mobile_web_url"));

        // An empty parameter string and a null web URL give a feed with no buttons at all.
        Kakaolink.feed(activity, "Title", "About", "https://a.example/i.png", "", null, null);
        assertEquals(0, sentFeed().getJSONArray("buttons").length());
    }

    @Test
    public void withoutKakaoTheStoreOpensOrTheFailureIsLogged() throws Exception {
        // From here on, the KakaoLink start throws because no installed app takes the kakaolink
        // scheme.
        Device.onlyInstalledAppsStart();
        Device.install("com.android.vending", Intent.ACTION_VIEW, "market");
        // When the start fails and a package is given as the last argument, the store page for it
        // is opened instead.
        Kakaolink.feed(activity, "Title", "About", "https://a.example/i.png", "key=1", null, "com.kakao.talk");
        assertEquals("market://details?id=com.kakao.talk", Device.nextStarted().getDataString());

        // With no package to fall back to, the failure only goes to the log under Utils.TAG.
        Kakaolink.feed(activity, "Title", "About", "https://a.example/i.png", "key=1", null, null);
        assertTrue(ShadowLog.getLogsForTag(Utils.TAG).stream().anyMatch(log -> log.msg.contains("no app takes a KakaoLink")));
    }

    @Test
    public void aStoryIsSharedToItsAppOrItsStorePageOpens() throws Exception {
        Device.onlyInstalledAppsStart();
        Device.install("com.android.vending", Intent.ACTION_VIEW, "market");
        // The story app is not installed, so a toast is shown and its store page opens.
        Kakaolink.storyFeed(activity, "Look", "com.kakao.story");
        assertEquals("앱 설치가 필요합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.kakao.story", Device.nextStarted().getDataString());

        // Once an app takes plain text sends, the share goes to that package with the text as
        // EXTRA_TEXT.
        Device.install("com.kakao.story", Intent.ACTION_SEND, "text/plain");
        Kakaolink.storyFeed(activity, "Look", "com.kakao.story");
        Intent shared = Device.nextStarted();
        assertEquals("com.kakao.story", shared.getPackage());
        assertEquals("Look", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
