// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android

import android.content.Context
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewPropExternalHandler
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule

/** What a render view offers to pages: modules by name, native views by name, extra prop handlers. */
interface IKuiklyRenderExport {
    fun moduleExport(moduleName: String, creator: () -> KuiklyRenderBaseModule)
    fun renderViewExport(viewName: String, creator: (Context) -> IKuiklyRenderViewExport)
    fun viewPropExternalHandlerExport(handler: IKuiklyRenderViewPropExternalHandler)
}
