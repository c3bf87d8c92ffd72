package com.miravik.kuikly

import android.widget.FrameLayout
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.robolectric.RuntimeEnvironment

/**
 * Opens a test page (a container for first-commit components and modules) in a render view, as
 * the app's screens do: the render delegator loads the project's KuiklyCoreEntry by name and
 * serves the page's calls with the Android-side [renderModules].
 */
class KuiklyTestHost(private val renderModules: Map<String, () -> KuiklyRenderBaseModule> = emptyMap()) {
    val container = FrameLayout(RuntimeEnvironment.getApplication())
    val delegator = KuiklyRenderViewBaseDelegator(object : KuiklyRenderViewBaseDelegatorDelegate {
        override fun registerExternalModule(kuiklyRenderExport: IKuiklyRenderExport) {
            renderModules.forEach { (name, creator) -> kuiklyRenderExport.moduleExport(name, creator) }
        }
    })

    /** Opens the page registered as [pageName] (by the project's KuiklyCoreEntry) with [params]. */
    fun open(pageName: String, params: Map<String, Any> = emptyMap()): Pager {
        delegator.onAttach(container, "", pageName, params)
        return PagerManager.livePagers().last()
    }

    /** A page whose body is [content], with the project's core [modules] and [params] as page data. */
    fun openContent(modules: Map<String, Module> = emptyMap(), params: Map<String, Any> = emptyMap(), content: ViewBuilder): Pager {
        val name = "test_content_${++opened}"
        var page: Pager? = null
        BridgeManager.registerPageRouter(name) { ContentPage(modules, content).also { page = it } }
        delegator.onAttach(container, "", name, params)
        return page!!
    }

    private class ContentPage(private val modules: Map<String, Module>, private val content: ViewBuilder) : Pager() {
        override fun createExternalModules(): Map<String, Any> = modules
        override fun body(): ViewBuilder = content
    }

    companion object {
        private var opened = 0
    }
}
