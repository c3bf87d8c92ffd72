/*
 * Request outcome; ApiClient's exception path sets success false, status 0 and a null body.
 */
package com.miravik.kuikly.shared.api

public data class ApiResponse(
    public val success: Boolean,
    public val statusCode: Int,
    public val body: Any?,
    public val error: ApiError?
)
