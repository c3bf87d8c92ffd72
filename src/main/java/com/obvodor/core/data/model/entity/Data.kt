/*
 * Immutable record for one content item; asset id, payload, type codes and URL are required.
 */
package com.obvodor.core.data.model.entity

data class Data(
    val asset_id: Int,
    val description: String? = null,
    val id: String? = null,
    val name: String? = null,
    val payload: PayloadInfo,
    val task_sub_type: Int,
    val task_type: Int,
    val url: String
)
