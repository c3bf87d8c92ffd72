/*
 * Java-serializable record; url is optional and defaults to null when omitted.
 */
package com.obvodor.core.data.model.entity

import java.io.Serializable

data class ReferImage(
    val resource_id: String,
    val resource_type: String,
    val url: String? = null
) : Serializable
