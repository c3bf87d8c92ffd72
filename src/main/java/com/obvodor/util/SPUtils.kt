/*
 * Stores and reads string values in one private SharedPreferences file, which is opened on the
 * first call with whatever context is passed and then reused.
 */
package com.obvodor.util

import android.content.Context
import android.content.SharedPreferences

object SPUtils {
    private var sp: SharedPreferences? = null

    private fun init(context: Context) {
        if (sp == null) {
            sp = context.getSharedPreferences("MIRAVIK_SP", Context.MODE_PRIVATE)
        }
    }

    fun setSharedStringData(context: Context, key: String?, value: String?) {
        if (sp == null) {
            init(context)
        }
        // commit writes to disk synchronously on the calling thread.
        sp!!.edit().putString(key, value).commit()
    }

    fun getSharedStringData(context: Context, key: String?): String {
        if (sp == null) {
            init(context)
        }
        // A missing key returns an empty string.
        return sp!!.getString(key, "")!!
    }
}
