/*
 * Base for plugins: init stores the CoreApi that pager later reads from.
 */
package com.tencent.aegiskmm.bean

import com.tencent.kuikly.core.pager.IPager

abstract class Plugin : PluginLifeCycle {
    lateinit var core: CoreApi
    internal val pager: IPager get() = core.pager

    fun init(core: CoreApi) {
        this.core = core
    }
}
