/*
 * One home banner: description, id, type codes and URL are required, while payload, size, cover
 * and asset id may be null.
 */
package com.obvodor.core.data.model.entity

data class HomeBannerBean(
    val description: String,
    val id: String,
    val name: String? = null,
    val account_id: String? = null,
    val payload: PayloadInfo? = null,
    val task_sub_type: Int,
    val task_type: Int,
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val asset_id: String? = null,
    val cover_url: String? = null
)
