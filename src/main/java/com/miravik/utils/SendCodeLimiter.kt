/*
 * Removes the local send-code rate-limit entries from mmkv storage.
 */
package com.miravik.utils

import com.obvodor.ext.util.mmkv

/**
 * 发送验证码本地限流
 */
object SendCodeLimiter {

    /**
     * 清除发送验证码的限流记录（全局及所有以 send_code_time_ 开头的记录）
     */
    fun clearAll() {
        // Removed before the allKeys null check, so the global entry is cleared even when no key
        // list is returned.
        mmkv.removeValueForKey("send_code_time_global")
        val allKeys = mmkv.allKeys() ?: return
        allKeys.filter { key -> key.startsWith("send_code_time_") }
            .forEach { key -> mmkv.removeValueForKey(key) }
    }

}
