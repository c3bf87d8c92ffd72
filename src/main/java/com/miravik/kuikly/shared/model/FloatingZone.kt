package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The floating banner area of a ranking item; a missing list decodes to no items.
 */
@Serializable
data class FloatingZone(
    @SerialName("floating_zone_item_list")
    val floatingZoneItemList: List<FloatingZoneItem> = emptyList(),
)
