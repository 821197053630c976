// Stand-in for the Kakao SDK: the answer to a KakaoLink sent, holding the template that was handed on.
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
    private final String templateJson;

    public KakaoLinkResponse(String templateJson) {
        this.templateJson = templateJson;
    }

    public String getTemplateJson() {
        return templateJson;
    }
}
