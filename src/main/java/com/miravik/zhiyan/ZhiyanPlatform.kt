package com.miravik.zhiyan

/**
 * 上报平台；value 为公共参数 _platform 的取值
 */
enum class ZhiyanPlatform(val value: String) {
    ANDROID("android"),
}
