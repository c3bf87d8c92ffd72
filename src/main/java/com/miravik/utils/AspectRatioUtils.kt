/*
 * Turns a target width and height into a ConstraintLayout dimensionRatio string by reducing them
 * with their greatest common divisor, with a fixed default for non-positive input.
 */
package com.miravik.utils

import com.obvodor.util.LogUtil

object AspectRatioUtils {

    private const val TAG = "AspectRatioUtils"

    /**
     * 计算ConstraintLayout的dimensionRatio比例
     * @return dimensionRatio格式的比例字符串
     */
    fun calculateDimensionRatio(targetWidth: Int = 0, targetHeight: Int = 0): String {
        LogUtil.d(TAG, "targetWidth: $targetWidth, targetHeight: $targetHeight")
        // Non-positive sizes skip reduction and get the default.
        if (targetWidth <= 0 || targetHeight <= 0) {
            return "w,9:16" // 默认比例
        }

        // 按最大公约数约分
        val gcd = gcd(targetWidth, targetHeight)
        val simplifiedWidth = targetWidth / gcd
        val simplifiedHeight = targetHeight / gcd

        // For example, 1080×1920 reduces by 120 to 9:16 and gets the w prefix, while 800×600
        // becomes plain 4:3.
        return when {
            simplifiedWidth == 9 && simplifiedHeight == 16 -> "w,9:16"
            simplifiedWidth == 16 && simplifiedHeight == 9 -> "h,16:9"
            simplifiedWidth == 1 && simplifiedHeight == 1 -> "w,1:1"
            else -> "${simplifiedWidth}:${simplifiedHeight}"
        }
    }

    /**
     * 计算最大公约数
     */
    private fun gcd(a: Int, b: Int): Int {
        return if (b == 0) a else gcd(b, a % b)
    }
}
