/*
 * Holds the custom fields attached to reports: numbers, preset strings, free-form user strings,
 * and two groups of string lists. Every put or add checks the key against a fixed key set and the
 * value against size rules. It then writes the change through prefsEditor when one is attached and
 * calls notifyListeners, which bumps modifyCount. toJson, toUserDataJson and the build methods
 * turn the in-memory maps into JSON for upload. They return null rather than an empty object when
 * there is nothing to send. copy makes an independent snapshot with its own lists and no editor.
 */
package com.tencent.bugly.proguard;

import android.text.TextUtils;

import com.tencent.rmonitor.custom.ICustomDataEditor;
import com.tencent.rmonitor.custom.IDataEditor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义字段修改.
 *
 */
public final class CustomDataEditor implements ICustomDataEditor, IDataEditor {

    /**
     * Incremented by notifyListeners, so it goes up once per successful change that reaches
     * saveString, saveList or putNumberParam.
     */
    public long modifyCount = 0L;
    /**
     * 持久化编辑器，字段修改时同步写入
     */
    PrefsEditor prefsEditor = null;
    /**
     * 数字类型自定义字段
     */
    private final ConcurrentHashMap numberParams;
    /**
     * 字符串类型自定义字段
     */
    private final UserDataStore stringParams;
    /**
     * 用户自定义字段，字符串类型
     */
    public final UserDataStore userData;
    /**
     * 字符串数组类型的自定义字段 String[]
     */
    private final ConcurrentHashMap stringArrayParams;
   /**
    * 通用自定义字段 List&lt;String&gt;
    */
    private final ConcurrentHashMap arrayParams;

    // 预设数组字段的键
    public static final String[] ARRAY_PARAM_KEYS = new String[]{"a11", "a12", "a13"};
    /**
     * 监听者
     */
    private final CopyOnWriteArraySet listeners;

    /**
     * Delegates to copy() instead of super.clone(), so the result owns fresh list instances and
     * has no prefsEditor.
     */
    @Override
    public final Object clone() {
        return copy();
    }

    /**
     * prefsEditor is left null here, so an instance built this way keeps changes in memory only
     * until an editor is assigned.
     */
    protected CustomDataEditor() {
        numberParams = new ConcurrentHashMap<String, Double>(10);
        int maxKey = 0;
        for (String keyword : ICustomDataEditor.STRING_PARAM_KEYS) {
            maxKey = Math.max(keyword.length(), maxKey);
        }
        // The key limit is the longest preset key plus one and the entry limit is the number of
        // preset keys, so every preset key fits. With keys of length 2 and 3, for example, the
        // limit is 4.
        stringParams = new UserDataStore(maxKey + 1, ICustomDataEditor.STRING_PARAM_KEYS.length);
        // Free-form user data allows keys up to 200 characters and at most 100 distinct keys.
        userData = new UserDataStore(200, 100);
        stringArrayParams = new ConcurrentHashMap<String, CopyOnWriteArrayList<String>>(10);
        arrayParams = new ConcurrentHashMap<String, CopyOnWriteArrayList<String>>(ARRAY_PARAM_KEYS.length);
        listeners = new CopyOnWriteArraySet();
    }

    /**
     * Values are shared by reference, but the lists are rebuilt through copyListMap, so adding to
     * a copy's list never changes this instance.
     */
    public final CustomDataEditor copy() {
        CustomDataEditor newObj = new CustomDataEditor();
        newObj.numberParams.putAll(numberParams);
        newObj.stringParams.copyFrom(stringParams);
        newObj.userData.copyFrom(userData);
        // stringArray
        copyListMap(stringArrayParams, newObj.stringArrayParams);
        copyListMap(arrayParams, newObj.arrayParams);
        return newObj;
    }

    /**
     * Puts a new CopyOnWriteArrayList per key into dst, copying the elements of the source list.
     */
    private static void copyListMap(ConcurrentHashMap src,
                                    ConcurrentHashMap dst) {
        Iterator keys = src.keySet()
                .iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            CopyOnWriteArrayList thisList = (CopyOnWriteArrayList) src
                    .get(key);
            // Null or empty lists are skipped, so the copy holds only keys that have content.
            if (thisList != null
                    && !thisList.isEmpty()) {
                CopyOnWriteArrayList newList = new CopyOnWriteArrayList(thisList);
                dst.put(key, newList);
            }
        }
    }

    /**
     * 判定各种自定义字段是否为空
     */
    public final boolean isEmpty() {
        // A list emptied by clearArrayParam stays in arrayParams, so this returns false after such
        // a clear even if nothing else is set.
        return numberParams.isEmpty()
                && stringParams.values.isEmpty()
                && userData.values.isEmpty()
                && stringArrayParams.isEmpty()
                && arrayParams.isEmpty();
    }

    /**
     * 生成预设值中的大数组列表
     */
    public final JSONObject buildPresetArrayJson() {
        JSONObject obj = null;
        try {
            // Only a11 and a12 are exported here; a13 is left out even when filled. toJsonArray
            // yields null for a missing or empty list.
            JSONArray a11 = toJsonArray((List) arrayParams.get("a11"));
            JSONArray a12 = toJsonArray((List) arrayParams.get("a12"));
            if (a11 != null || a12 != null) {
                obj = new JSONObject();
                if (a11 != null) {
                    obj.put("a11", a11);
                }
                if (a12 != null) {
                    obj.put("a12", a12);
                }
            }
        } catch (Throwable e) {
        }

        return obj;
    }

    /**
     * 获取所有的数组型自定义字段的json
     */
    public final JSONObject buildArrayParamsJson() {
        JSONObject obj = null;
        try {
            // When the map holds only emptied lists, this still returns an empty JSONObject rather
            // than null.
            if (!arrayParams.isEmpty()) {
                obj = new JSONObject();
                putArraysInto(obj, arrayParams);
            }
        } catch (Throwable e) {
        }

        return obj;
    }

    public final JSONObject toJson() {
        JSONObject obj = null;
        try {
            // UserDataStore.toJson returns null on an empty map, so the check keeps obj null until
            // something is present.
            if (!stringParams.values.isEmpty()) {
                // 包含字符串类型自定义字段
                obj = stringParams.toJson();
            }
            if (!numberParams.isEmpty()) {
                if (obj == null) {
                    obj = new JSONObject();
                }
                putNumbersInto(obj);
            }

            // Groups are written in order: strings, numbers, string arrays, preset arrays. A key
            // present in two groups ends with the value from the later group.
            if (!stringArrayParams.isEmpty()) {
                if (obj == null) {
                    obj = new JSONObject();
                }
                putArraysInto(obj, stringArrayParams);
            }

            if (!arrayParams.isEmpty()) {
                if (obj == null) {
                    obj = new JSONObject();
                }
                putArraysInto(obj, arrayParams);
            }
        } catch (Throwable e) {
        }

        return obj;
    }

    /**
     * Yields null both when no user data is set and when serialization throws.
     */
    public final JSONObject toUserDataJson() {
        try {
            return userData.toJson();
        } catch (Throwable e) {
            return null;
        }
    }

    public final boolean clearArrayParam(String key) {
        boolean result = false;
        List list = null;

        // Only a11, a12 and a13 are accepted. A list that is absent or already empty reports false
        // and is not persisted again.
        if (StringUtils.contains(ARRAY_PARAM_KEYS, key)) {
            list = (List) arrayParams.get(key);
            if (list != null && !list.isEmpty()) {
                list.clear();
                result = true;
            }
        }

        if (result) {
            // The emptied list is stored so the persisted copy also becomes empty.
            saveList(key, list);
        }
        return result;
    }

    public final boolean addToArrayParam(String key, String value) {
        boolean changed = false;
        // The value must be 1 to 1024 characters. Longer values are rejected rather than
        // truncated.
        if (!TextUtils.isEmpty(value) && value.length() <= 1024) {
            List list = null;
            if (StringUtils.contains(ARRAY_PARAM_KEYS, key)) {
                list = getOrCreateList(key);
                // Lists reject duplicates and stop at 30 entries. With 30 distinct values stored,
                // a 31st new value returns false and nothing is saved.
                if ((!list.contains(value) && list.size() < 30)) {
                    list.add(value);
                    changed = true;
                }
            }
            if (changed) {
                saveList(key, list);
            }
        }
        return changed;
    }

    public final List getArrayParam(String key) {
        List list = null;
        if (StringUtils.contains(ARRAY_PARAM_KEYS, key)) {
            list = (List) arrayParams.get(key);
        }
        // The wrapper is read-only but views the stored CopyOnWriteArrayList, so later additions
        // show through it.
        return Collections.unmodifiableList(list != null ? list
                : IDataEditor.DEFAULT_STRING_ARRAY_VALUE);
    }

    public final boolean putNumberParam(String key, double value) {
        boolean success = false;
        // Any double is accepted for a known key, and repeated puts overwrite. The value is
        // persisted with the numeric put before notifyListeners runs.
        if (StringUtils.contains(NUMBER_PARAM_KEYS, key)) {
            numberParams.put(key, Double.valueOf(value));
            success = true;
        }
        if (success) {
            PrefsEditor editor = prefsEditor;
            if (editor != null) {
                editor.put(key, value);
                editor.apply();
            }
            notifyListeners();
        }
        return success;
    }

    public final boolean putStringParam(String key, String value) {
        boolean changed = false;
        if (StringUtils.contains(STRING_PARAM_KEYS, key)) {
            // A null value becomes "" and anything over 1024 characters is cut, so a known key
            // always reports a change.
            value = StringUtils.truncate(value);
            stringParams.putUserData(key, value);
            changed = true;
        }
        if (changed) {
            saveString(key, value);
        }
        return changed;
    }


    public final boolean addStringToStringArrayParam(String key,
                                                     String value) {
        // Same value rules as addToArrayParam: null, empty or longer than 1024 characters returns
        // false immediately.
        if (isInvalidString(value)) {
            return false;
        }
        boolean changed = false;
        List stringArray = null;
        if (StringUtils.contains(STRING_ARRAY_PARAM_KEYS, key)) {
            stringArray = getOrCreateList(key);
            // Same duplicate and 30-entry rules as the preset arrays.
            if (!stringArray.contains(value)
                    && stringArray.size() < 30) {
                stringArray.add(value);
                changed = true;
            }
        }
        if (changed) {
            saveList(key, stringArray);
        }
        return changed;
    }

    /**
     * String-array keys are checked before preset-array keys. A key in neither set gets a fresh
     * list that is not stored anywhere.
     */
    private List getOrCreateList(String key) {
        List list = null;
        ConcurrentHashMap map = null;
        if (StringUtils.contains(STRING_ARRAY_PARAM_KEYS, key)) {
            map = stringArrayParams;
        } else  if (StringUtils.contains(ARRAY_PARAM_KEYS, key)) {
            map = arrayParams;
        }
        if (map != null) {
            list = (List) map.get(key);
        }
        // The new list is registered in the map before anything is added, so it remains even when
        // the caller then rejects the value.
        if (list == null) {
            list = new CopyOnWriteArrayList();
            if (map != null) {
                map.put(key, list);
            }
        }
        return list;
    }

    private static boolean isInvalidString(String str) {
        return str == null
                || str.isEmpty()
                || str.length() > 1024;
    }


    public final boolean putUserData(String key, String value) {
        boolean result = userData.putUserData(key, value);
        if (result) {
            // The persisted key gets the user_data_ prefix so CustomDataEditors.createFromParams
            // can recognise it and strip the 10-character prefix.
            saveString("user_data_".concat(String.valueOf(key)), value);
        }
        return result;
    }

    /**
     * Only writes the persisted copy and counts the change. Callers must already have updated the
     * in-memory map.
     */
    public final void saveString(String key, String str) {
        PrefsEditor editor = prefsEditor;
        if (editor != null) {
            editor.put(key, str);
            editor.apply();
        }
        notifyListeners();
    }


    private void saveList(String key, List list) {
        PrefsEditor editor = prefsEditor;
        if (editor != null) {
            // apply follows each single put, so every field change is committed on its own.
            editor.putList(key, list);
            editor.apply();
        }
        notifyListeners();
    }

    private void notifyListeners() {
        // Counted before the listener loop, so the count rises even if iteration throws.
        modifyCount++;
        try {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                Object listener = it.next();
            }
        } catch (Throwable e) {
        }
    }

    private void putNumbersInto(JSONObject obj)
            throws JSONException {
        Set entries = numberParams.entrySet();
        Iterator it = entries.iterator();

        while (true) {
            Map.Entry entry;
            // The inner loop skips null entries; the method returns once the iterator is
            // exhausted.
            do {
                if (!it.hasNext()) {
                    return;
                }

                entry = (Map.Entry) it.next();
            } while (entry == null);

            String key = (String) entry.getKey();
            Double value = (Double) entry.getValue();
            // Null values are skipped, so a partly filled map still yields a valid object.
            if (value != null) {
                obj.put(key, value);
            }
        }
    }

    private static void putArraysInto(JSONObject obj, ConcurrentHashMap arrays)
            throws JSONException {
        Set entries = arrays.entrySet();
        Iterator it = entries.iterator();

        while (true) {
            Map.Entry entry;
            do {
                if (!it.hasNext()) {
                    return;
                }

                entry = (Map.Entry) it.next();
            } while (entry == null);

            String key = (String) entry.getKey();
            List value = (List) entry.getValue();
            // Empty lists give a null array and are left out of the JSON.
            JSONArray array = toJsonArray(value);
            if (array != null) {
                obj.put(key, array);
            }
        }
    }

    /**
     * Each element is cast to String, and the result is null for a null or empty list.
     */
    private static JSONArray toJsonArray(List list) {
        if (list != null && !list.isEmpty()) {
            JSONArray array = new JSONArray();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                array.put(s);
            }
            return array;
        } else {
            return null;
        }
    }

}
