/*
 * Failure payload carrying the source, elapsed milliseconds and error code.
 */
package com.miravik.kuikly.shared.components.common

data class NineGridImageLoadFailure internal constructor(
    val src: String = "",
    val elapsedMs: Long = 0L,
    val errorCode: Int = 0,
)
