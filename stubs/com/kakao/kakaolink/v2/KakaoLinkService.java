// Stand-in for the Kakao SDK (not served by any registry): hands a feed to the app that takes KakaoLinks.
package com.kakao.kakaolink.v2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.message.template.FeedTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.util.Map;

public class KakaoLinkService {
    public static final String LINK_URI = "kakaolink://send";
    public static final String EXTRA_TEMPLATE = "template_json";
    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    public boolean isKakaoLinkV2Available(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI)).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The SDK validates the template with Kakao's API before opening KakaoTalk; this stub makes no
     * request and builds the intent straight from the template's JSON.
     */
    public void sendDefault(Context context, FeedTemplate template, Map<String, String> serverCallbackArgs, ResponseCallback<KakaoLinkResponse> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI)).putExtra(EXTRA_TEMPLATE, template.toJson().toString());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            callback.onFailure(new ErrorResult("no app takes a KakaoLink"));
            return;
        }
        callback.onSuccess(new KakaoLinkResponse());
    }
}
