/*
 * Keeps one process-wide CustomDataEditor wired to the shared preference editor, so its changes
 * are written to storage. createFromParams builds a separate editor from saved preferences. Each
 * key is sorted into its field group and replayed through the normal put and add methods, so the
 * usual limits apply again on load. That editor has no preference editor, so restoring does not
 * write anything back.
 */
package com.tencent.bugly.proguard;

import com.tencent.rmonitor.custom.ICustomDataEditor;

import java.util.List;
import java.util.Set;

/**
 * 自定义数据存储，这个类需要持有自定义数据实例，并负责进行同步工作
 */
public abstract class CustomDataEditors {

    private static volatile CustomDataEditor instance = null;
    /**
     * 获取自定义字段
     */
    public static CustomDataEditor getInstance() {
        // Double-checked locking. The field is volatile and is assigned only after prefsEditor is
        // set, so no thread sees an editor without its storage.
        if (instance == null) {
            synchronized (CustomDataEditors.class) {
                if (instance == null) {
                    CustomDataEditor frontData = new CustomDataEditor();
                    frontData.prefsEditor = CustomDataStorage.INSTANCE.getPrefs().edit(); // 同步编辑器
                    instance = frontData;
                }
            }
        }
        return instance;
    }

    /**
     * 从参数提供器中创建数据编辑器
     * @param prefs 参数提供器
     * @return 数据编辑器对象，没有任何参数时为null
     */
    public static CustomDataEditor createFromParams(final PrefsReader prefs) {
        // Returns null for a missing reader or no stored keys; callers must handle that.
        if (prefs == null) {
            return null;
        }
        final Set keys = prefs.getKeys();
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        CustomDataEditor data = new CustomDataEditor();
        String key;
        for (final Object next : keys) {
            key = (String) next;
            // Key groups are tested in this order. A key that fits none and lacks the user_data_
            // prefix is ignored.
            if (StringUtils.contains(ICustomDataEditor.NUMBER_PARAM_KEYS, key)) {
                double d = prefs.getDouble(key);
                data.putNumberParam(key, d);
            } else if (StringUtils.contains(ICustomDataEditor.STRING_PARAM_KEYS, key)) {
                String value = prefs.getString(key, "");
                data.putStringParam(key, value);
            } else if (StringUtils.contains(ICustomDataEditor.STRING_ARRAY_PARAM_KEYS, key)) {
                final List list = prefs.getList(key);
                if (list != null && !list.isEmpty()) {
                    String item;
                    for (final Object o : list) {
                        item = (String) o;
                        // Items pass the add rules again, so duplicates, items past 30 and items
                        // over 1024 characters are dropped.
                        data.addStringToStringArrayParam(key, item);
                    }
                }
            } else if (StringUtils.contains(CustomDataEditor.ARRAY_PARAM_KEYS, key)) {
                final List list = prefs.getList(key);
                if (list != null && !list.isEmpty()) {
                    for (final Object o : list) {
                        final String item = (String) o;
                        data.addToArrayParam(key, item);
                    }
                }
            }
            else if (key.startsWith("user_data_")) {
                // 用户自定义数据
                final String value = prefs.getString(key, "");
                // For example, user_data_city is restored as putUserData("city", value).
                data.putUserData(key.substring(10), value);
            }
        }
        return data;
    }
}
