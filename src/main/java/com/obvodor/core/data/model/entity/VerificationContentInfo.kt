/*
 * Gson-mapped pair of an id and resource type, both kept as strings.
 */
package com.obvodor.core.data.model.entity

import com.google.gson.annotations.SerializedName

data class VerificationContentInfo(
    @SerializedName("id") val id: String,
    @SerializedName("resource_type") val resourceType: String
)
