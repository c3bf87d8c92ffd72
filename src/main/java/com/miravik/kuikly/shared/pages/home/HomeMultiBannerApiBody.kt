/*
 * Decoding target for the banner config response; defaults let missing code, message or data still
 * decode.
 */
package com.miravik.kuikly.shared.pages.home

import kotlinx.serialization.Serializable

@Serializable
internal data class HomeMultiBannerApiBody(
    val code: Int = -1,
    val message: String = "",
    val data: HomeMultiBannerData = HomeMultiBannerData(),
)
