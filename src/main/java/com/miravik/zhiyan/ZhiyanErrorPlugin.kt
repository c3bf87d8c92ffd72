/*
 * Plugin named "error" whose onInit stores the given core in a nullable field, as the custom track
 * plugin does.
 */
package com.miravik.zhiyan

/**
 * 错误监控插件
 */
class ZhiyanErrorPlugin(
    private val options: ZhiyanErrorPluginOptions = ZhiyanErrorPluginOptions(),
) : ZhiyanPlugin {

    override val name = "error"
    override val version = "0.1.0"

    private var core: ZhiyanCore? = null

    override fun onInit(core: ZhiyanCore) {
        this.core = core
    }
}
