// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.expand

import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.context.KuiklyRenderCoreExecuteModeBase
import com.tencent.kuikly.core.render.android.performace.KRMonitorType
import com.tencent.kuikly.core.render.android.performace.launch.KRLaunchData

/** The app's part of a render view: what it exports to pages, and what it wants measured. */
interface KuiklyRenderViewBaseDelegatorDelegate {
    fun coreExecuteModeX(): KuiklyRenderCoreExecuteModeBase = KuiklyRenderCoreExecuteModeBase.JVM

    fun performanceMonitorTypes(): List<KRMonitorType> = emptyList()

    /** Called after the first frame when performanceMonitorTypes() holds LAUNCH. */
    fun onGetLaunchData(launchData: KRLaunchData) {}

    fun registerExternalModule(kuiklyRenderExport: IKuiklyRenderExport) {}

    fun registerExternalRenderView(kuiklyRenderExport: IKuiklyRenderExport) {}

    fun registerViewExternalPropHandler(kuiklyRenderExport: IKuiklyRenderExport) {}

    fun registerTDFModule(export: IKuiklyRenderExport) {}
}
