// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.context

/** Where pages run; this stand-in runs them in the app's JVM only. */
enum class KuiklyRenderCoreExecuteModeBase {
    JVM,
}
