/*
 * Failure detail; ApiClient fills details with a stack trace and leaves code null.
 */
package com.miravik.kuikly.shared.api

public data class ApiError(
    public val code: Int?,
    public val message: String?,
    private val details: String?
)
