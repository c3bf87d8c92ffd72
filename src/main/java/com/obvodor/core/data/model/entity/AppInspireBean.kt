/*
 * Holds a list of home banner entries with an optional title.
 */
package com.obvodor.core.data.model.entity

data class AppInspireBean(
    val data: MutableList<HomeBannerBean>,
    val title: String? = null,
)
