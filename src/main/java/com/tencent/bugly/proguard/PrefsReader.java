/*
 * Reads back the stored keys and their string, double and list values.
 */
package com.tencent.bugly.proguard;

import java.util.List;
import java.util.Set;

public interface PrefsReader {
    Set getKeys();

    String getString(String key, String defaultValue);

    double getDouble(String key);

    List getList(String key);
}
