/*
 * Describes a reference image by resource id, type, untyped raw type and URL, each defaulted.
 */
package com.miravik.kuikly.shared.model

data class GenerationReferImage(
    val resourceId: String = "",
    val resourceType: String = "",
    val rawResourceType: Any? = null,
    val url: String = "",
)
