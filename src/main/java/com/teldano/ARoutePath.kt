/*
 * Groups route path strings by module; each path's first segment matches its group.
 */
package com.teldano

//全局路由管理
object ARoutePath {
    object Main {
        const val SYSTEM_PERMISSION = "/main/SystemPermission"
    }

    object Web{
        const val WEBVIEW = "/web/webview"
    }
}
