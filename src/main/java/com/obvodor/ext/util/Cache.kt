/*
 * Lazily opens one MMKV instance, named after the package, on first access.
 */
package com.obvodor.ext.util

import com.obvodor.core.appContext
import com.tencent.mmkv.MMKV
import kotlin.LazyThreadSafetyMode

/**
 * MMKV全局单例
 */
val mmkv: MMKV by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    MMKV.mmkvWithID(appContext.packageName)
}
