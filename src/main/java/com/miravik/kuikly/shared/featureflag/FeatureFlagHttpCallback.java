/*
 * Receives the response of a feature flag HTTP request as a JSON string.
 */
package com.miravik.kuikly.shared.featureflag;

public interface FeatureFlagHttpCallback {
    void onResponse(String responseJson);
}
