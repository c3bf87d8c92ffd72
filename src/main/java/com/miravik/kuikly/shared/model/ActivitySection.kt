/*
 * Groups activity configs under a title for kotlinx.serialization; a missing data key decodes as
 * an empty list.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivitySection(
    val title: String,
    val data: List<ActivityConfig> = emptyList(),
)
