/*
 * Options for the custom track plugin; deduplicateExposure defaults to true.
 */
package com.miravik.zhiyan

data class ZhiyanCustomTrackPluginOptions(
    val deduplicateExposure: Boolean = true,
)
