/*
 * Shares content through KakaoLink or through another app's send intent. feed builds a feed
 * template whose main link carries both execution params and the web URL, adds app and web
 * buttons, and either sends it or opens the store when KakaoLink is unavailable. storyFeed sends
 * plain text straight to a given package.
 */
package com.alrazo.channel;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

public class Kakaolink {
    public static void feed(Context context, String title, String description, String imageUrl, String params, String url, String googlePlayUrl) {
        FeedTemplate.Builder feedTemplateBuilder = FeedTemplate.newBuilder(ContentObject.newBuilder(title,
                imageUrl,
                LinkObject.newBuilder()
                        .setAndroidExecutionParams(params)
                        .setIosExecutionParams(params)
                        .setMobileWebUrl(url)
                        .build())
                .setDescrption(description)
                .build());

        // Each button appears only for a non-empty value, so a feed may have zero, one or two
        // buttons.
        if(params != null && !params.isEmpty()) {
            feedTemplateBuilder.addButton(new ButtonObject("앱에서 보기", LinkObject.newBuilder()
                    .setAndroidExecutionParams(params)
                    .setIosExecutionParams(params)
                    .build()));
        }
        if(url != null && !url.isEmpty()) {
            feedTemplateBuilder.addButton(new ButtonObject("웹에서 보기", LinkObject.newBuilder()
                    .setMobileWebUrl(url)
                    .build()));
        }
        FeedTemplate template = feedTemplateBuilder.build();

        KakaoLinkService kakaoLinkService = KakaoLinkService.getInstance();
        // When googlePlayUrl is null, sending is still attempted even if KakaoLink v2 is
        // unavailable.
        if(!kakaoLinkService.isKakaoLinkV2Available(context) && googlePlayUrl != null) {
            Utils.openMarket(context, googlePlayUrl);
            return;
        }
        // Results arrive through this callback; failures are only logged and success triggers
        // nothing.
        kakaoLinkService.sendDefault(context, template, null, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Utils.e(errorResult.toString());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {

            }
        });
    }

    public static void storyFeed(Context context, String postText, String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage(packageName);
        share.putExtra(Intent.EXTRA_TEXT, postText);
        // If the target package cannot handle the intent, startActivity throws, so the user gets a
        // toast and the store page for that package.
        try {
            context.startActivity(share);
        } catch(Exception e) {
            Toast.makeText(context, "앱 설치가 필요합니다.", Toast.LENGTH_SHORT).show();
            Utils.openMarket(context, packageName);
        }
    }
}
