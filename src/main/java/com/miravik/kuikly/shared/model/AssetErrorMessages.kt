/*
 * One Chinese message saying the server connection failed and to retry later.
 */
package com.miravik.kuikly.shared.model

internal const val ASSET_SERVER_FAILURE_MESSAGE: String = "服务器连接失败，请稍后重试"
