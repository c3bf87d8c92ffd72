/*
 * Groups a list of enum items under one key, both defaulting to empty.
 */
package com.obvodor.core.data.model.entity

data class EnumCategory(
    val key: String = "",
    val list: List<EnumItem> = emptyList()
)
