/*
 * A thread-safe string-to-string map with a limit on key length and a limit on the number of
 * distinct keys. It backs both the preset string fields and the free-form user data. Writes are
 * truncated and checked under a lock. toJson exports only non-empty values and returns null for an
 * empty map.
 */
package com.tencent.bugly.proguard;

import android.text.TextUtils;

import com.tencent.rmonitor.custom.IDataEditor;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义字段对象, 这是一个线程安全的
 *
 */
public final class UserDataStore implements IDataEditor {

    public final ConcurrentHashMap values;
    private final int maxKeyLength;
    private final int maxSize;

    public UserDataStore(int maxKeyLength, int maxSize) {
        this.maxKeyLength = maxKeyLength;
        this.maxSize = maxSize;
        this.values = new ConcurrentHashMap(10);
    }

    public final void copyFrom(UserDataStore other) {
        // Merges rather than replaces; keys already present here but absent in other are kept.
        if (other != null && other != this) {
            values.putAll(other.values);
        }
    }

    public final JSONObject toJson() throws JSONException {
        if (values.isEmpty()) {
            return null;
        }
        JSONObject obj = new JSONObject();
        Set entries = this.values.entrySet();
        Iterator it = entries.iterator();

        while (true) {
            Map.Entry entry;
            do {
                if (!it.hasNext()) {
                    return obj;
                }

                entry = (Map.Entry) it.next();
            } while (entry == null);

            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // Empty values, such as a stored null turned into "", are left out of the JSON.
            if (!TextUtils.isEmpty(value)) {
                obj.put(key, value);
            }
        }
    }

    public final synchronized boolean putUserData(String key, String value) {
        if (this.isInvalidKey(key)) {
            return false;
        }
        // An existing key can always be updated. A new key needs room: with maxSize 100 and 100
        // keys stored, a new key is refused. The method is synchronized so the size check and the
        // put cannot interleave with another put.
        if (this.values.containsKey(key) || this.values.size() < this.maxSize) {
            value = StringUtils.truncate(value);
            this.values.put(key, value);
            return true;
        }

        return false;
    }

    public final boolean isInvalidKey(String key) {
        return key == null || key.isEmpty() || key.length() > this.maxKeyLength;
    }
}
