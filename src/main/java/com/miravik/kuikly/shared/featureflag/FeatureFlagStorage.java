/*
 * Key-value string storage for feature flags, with read, write and delete by key.
 */
package com.miravik.kuikly.shared.featureflag;

public interface FeatureFlagStorage {
    String getString(String key);

    void putString(String key, String value);

    void remove(String key);
}
