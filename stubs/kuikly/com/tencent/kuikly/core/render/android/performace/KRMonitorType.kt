// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.performace

enum class KRMonitorType {
    /** Time from onAttach to the first frame. */
    LAUNCH,
}
