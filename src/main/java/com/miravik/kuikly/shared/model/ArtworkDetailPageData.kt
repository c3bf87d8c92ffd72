/*
 * Holds the serializable state for opening an artwork detail page; every field has a default, so
 * any field may be omitted when decoding.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

/**
 * Default values: nothing loaded yet (loadedPage 0), more pages assumed (hasNext true), owner
 * actions allowed.
 */
@Serializable
data class ArtworkDetailPageData(
    val source: String = "",
    val enterSource: String = ArtworkDetailEnterSource.ARTWORK_LIST.value,
    val shareKey: String = "",
    val accountId: String = "",
    val mediaTab: String = "all",
    val index: Int = 0,
    val initialItemsJson: String? = null,
    val loadedPage: Int = 0,
    val hasNext: Boolean = true,
    val allowOwnerActions: Boolean = true,
)
