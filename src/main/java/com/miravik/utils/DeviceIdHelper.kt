/*
 * Returns a device identifier that stays the same across launches: a random UUID created on first
 * use and saved in shared preferences under a fixed key.
 */
package com.miravik.utils

import android.content.Context
import com.obvodor.util.SPUtils
import java.util.UUID

/**
 * 设备唯一标识工具类
 * 使用 UUID 生成并持久化存储，用于 Bugly 等场景的设备标识
 */
object DeviceIdHelper {

  // 持久化存储设备唯一ID的键
  private const val UNIQUE_ID_KEY = "bugly_unique_id"

  /**
   * 获取或创建设备唯一标识
   *
   * @param context 应用上下文
   * @return 设备唯一ID（UUID格式）
   */
  @JvmStatic
  fun getOrCreateDeviceId(context: Context): String {

    val storedId = SPUtils.getSharedStringData(context, UNIQUE_ID_KEY)
    // A blank or whitespace-only stored value counts as absent and is replaced with a fresh UUID.
    if (storedId.isNotBlank()) {
      return storedId
    }

    val newId = generateDeviceId(context)
    SPUtils.setSharedStringData(context, UNIQUE_ID_KEY, newId)

    return newId
  }

  private fun generateDeviceId(context: Context): String {
    return UUID.randomUUID().toString()
  }


}
