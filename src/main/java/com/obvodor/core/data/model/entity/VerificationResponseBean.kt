/*
 * Gson-mapped audit result with a code and message, plus an optional detail string and a
 * sensitivity flag that default to null and false.
 */
package com.obvodor.core.data.model.entity

import com.google.gson.annotations.SerializedName

data class VerificationResponseBean(
    @SerializedName("auditCode") val auditCode: Int,
    @SerializedName("auditMsg") val auditMsg: String,
    @SerializedName("amsAuditDetail") val amsAuditDetail: String? = null,
    @SerializedName("is_politically_sensitive") val isPoliticallySensitive: Boolean = false
)
