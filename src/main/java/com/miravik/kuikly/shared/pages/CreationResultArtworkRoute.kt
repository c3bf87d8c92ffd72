/*
 * Wraps one ArtworkDetailPageData value as routeData in a single-field data class.
 */
package com.miravik.kuikly.shared.pages

import com.miravik.kuikly.shared.model.ArtworkDetailPageData

internal data class CreationResultArtworkRoute(
    val routeData: ArtworkDetailPageData,
)
