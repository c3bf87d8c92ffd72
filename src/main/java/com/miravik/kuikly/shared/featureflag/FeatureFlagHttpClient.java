/*
 * Posts a string body to a URL and hands the response to a callback.
 */
package com.miravik.kuikly.shared.featureflag;

public interface FeatureFlagHttpClient {
    void post(String url, String body, FeatureFlagHttpCallback callback);
}
