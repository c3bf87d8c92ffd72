/*
 * Serializable response envelope for the home config; an absent code decodes as -1.
 */
package com.miravik.kuikly.shared.pages.home

import kotlinx.serialization.Serializable

@Serializable
data class HomeConfigApiBody(
    val code: Int = -1,
    val message: String = "",
    val data: HomeConfigData = HomeConfigData(),
)
