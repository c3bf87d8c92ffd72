/*
 * Supplies the current wall-clock time in milliseconds from System.currentTimeMillis.
 */
package com.miravik.kuikly.shared.featureflag

fun currentTimeMillis(): Long {
    return System.currentTimeMillis()
}
