// Stand-in for MMKV (com.tencent:mmkv is served, but its store is native code that this host cannot
// load): the members the app calls, each MMKV id kept in Android SharedPreferences ("mmkv_<id>").
// The preferences are looked up through the context of the latest initialize call.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapID: String) {

    private val prefs: SharedPreferences
        get() = checkNotNull(context) { "MMKV.initialize(context) must be called first" }
            .getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? =
        runCatching { prefs.getString(key, defaultValue) }.getOrDefault(defaultValue)

    fun decodeLong(key: String, defaultValue: Long): Long =
        runCatching { prefs.getLong(key, defaultValue) }.getOrDefault(defaultValue)

    fun allKeys(): Array<String>? = prefs.all.keys.toTypedArray().takeIf { it.isNotEmpty() }

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun remove(key: String): MMKV {
        removeValueForKey(key)
        return this
    }

    companion object {
        @Volatile
        private var context: Context? = null

        /** Returns the root directory, as MMKV does; the values live in SharedPreferences. */
        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext ?: context
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = MMKV(mmapID)
    }
}
