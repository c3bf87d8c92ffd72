package com.tencent.bugly.common.reporter.upload

import java.net.URL

abstract class BaseUpload {

    /**
     * 获取协议号
     *
     * @param url 目标 URL
     * @return 协议号：http 为 0，其他为 1
     */
    fun getProtocol(url: URL?): Int {
        // Case-sensitive match, so null, "HTTP" or https give 1.
        return if (url != null && "http" == url.protocol) {
            0
        } else 1
    }

    companion object
}
