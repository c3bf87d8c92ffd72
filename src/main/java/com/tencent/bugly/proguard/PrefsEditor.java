/*
 * Writes doubles, strings and lists under string keys, and then saves them with apply or commit.
 */
package com.tencent.bugly.proguard;

import java.util.List;

public interface PrefsEditor {
    void put(String key, double value);

    void put(String key, String value);

    void putList(String key, List value);

    void apply();

    void commit();
}
