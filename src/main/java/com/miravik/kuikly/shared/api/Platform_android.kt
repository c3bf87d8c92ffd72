/*
 * Reports the Android platform: the function here always returns true.
 */
package com.miravik.kuikly.shared.api

fun isAndroidPlatform(): Boolean {
    return true
}
