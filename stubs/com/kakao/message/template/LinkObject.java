// Stand-in for the Kakao SDK: where a feed or a button leads.
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkObject {
    private final String androidExecutionParams;
    private final String iosExecutionParams;
    private final String mobileWebUrl;

    private LinkObject(Builder builder) {
        androidExecutionParams = builder.androidExecutionParams;
        iosExecutionParams = builder.iosExecutionParams;
        mobileWebUrl = builder.mobileWebUrl;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().putOpt("android_execution_params", androidExecutionParams)
                .putOpt("ios_execution_params", iosExecutionParams).putOpt("mobile_web_url", mobileWebUrl);
    }

    /**
     * This builder has no setter for a desktop web URL, which the SDK's LinkObject.Builder offers
     * as setWebUrl.
     */
    public static class Builder {
        private String androidExecutionParams;
        private String iosExecutionParams;
        private String mobileWebUrl;

        public Builder setAndroidExecutionParams(String params) {
            androidExecutionParams = params;
            return this;
        }

        public Builder setIosExecutionParams(String params) {
            iosExecutionParams = params;
            return this;
        }

        public Builder setMobileWebUrl(String url) {
            mobileWebUrl = url;
            return this;
        }

        public LinkObject build() {
            return new LinkObject(this);
        }
    }
}
