/*
 * Holds process-wide network settings used by ApiClient: the default headers merged into every
 * request and the pretty-log switch.
 */
package com.miravik.kuikly.shared.api

import com.miravik.kuikly.shared.base.isNetworkPrettyLogEnabledByDefault

public object ApiConfig {
    public var baseUrl: String = ""
    public val defaultHeaders: Map<String, String> = emptyMap()
    public val networkPrettyLogEnabled: Boolean = isNetworkPrettyLogEnabledByDefault()
}
