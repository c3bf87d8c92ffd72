/*
 * Holds a poster style's id, display title and thumbnail image URL.
 */
package com.miravik.kuikly.shared.model

data class GenerationPosterStyle(val id: String, val title: String, val thumbnailUrl: String)
