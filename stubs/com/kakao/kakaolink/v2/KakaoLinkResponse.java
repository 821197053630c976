// Stand-in for the Kakao SDK: the answer to a KakaoLink sent.
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
