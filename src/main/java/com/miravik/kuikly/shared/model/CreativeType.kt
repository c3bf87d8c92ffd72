/*
 * String constants naming the video and image creative types.
 */
package com.miravik.kuikly.shared.model

/** Creative type constants. */
object CreativeType {
    const val VIDEO = "CREATIVE_TYPE_VIDEO"
    const val IMAGE = "CREATIVE_TYPE_IMAGE"
}
