package com.miravik.kuikly.module

import android.content.Context
import com.miravik.DemoListActivity

/** 打开 Demo 列表页 */
private fun KRBridgeModule.openDemoPage(ctx: Context) {
    // No callback is taken, so the caller receives no result for this action.
    DemoListActivity.start(ctx)
}
