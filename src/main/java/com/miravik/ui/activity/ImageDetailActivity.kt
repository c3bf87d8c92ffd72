/*
 * Trampoline screen with no content view: it styles the bars, reads the extras, forwards to
 * another page in onCreate and finishes at once with no transition. fromType 1 goes to the
 * inspiration detail page with assetId, tabType and index; any other value opens the asset preview
 * with the task, subtask and resource ids plus the index. currentInstance tracks the live instance
 * and is cleared on destroy.
 */
package com.miravik.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.miravik.R
import com.miravik.kuikly.asset.AssetKuiklyNavigator
import com.teldano.NavigationManager
import com.gyf.immersionbar.ImmersionBar

class ImageDetailActivity : AppCompatActivity() {
    private var index = 0
    private var assetId = ""
    private var tabType = ""
    private var fromType = 0
    private var taskSubId: String = ""
    private var taskId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentInstance = this
        ImmersionBar.with(this)
            .transparentNavigationBar()
            .statusBarDarkFont(false) 
            .init()
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color._111111))

        readExtras()

        if(fromType == 1){
            NavigationManager.navigateToInspirationDetail(
                context = this,
                assetId = assetId,
                tabType = tabType,
                index = index.toString(),
                source = "unknown"
            )
            finish()
            // Zero animations hide the hop, so the caller appears to move straight to the next
            // page.
            overridePendingTransition(0,0)
        }else {
            // 图片预览由 Kuikly 页面承载
            AssetKuiklyNavigator.openAssetPreview(
                context = this,
                pageData = AssetKuiklyNavigator.buildAssetPreviewPageData(
                    source = "native_detail",
                    taskId = taskId.takeIf { it.isNotBlank() },
                    subTaskId = taskSubId.takeIf { it.isNotBlank() },
                    resourceId = assetId.takeIf { it.isNotBlank() },
                    initialIndex = index
                )
            )
            finish()
            overridePendingTransition(0,0)
        }
    }

    private fun readExtras() {
        assetId = intent.getStringExtra("asset_id") ?: ""
        tabType = intent.getStringExtra("tab_type") ?: ""
        index = intent.getIntExtra("index", 0)
        fromType = intent.getIntExtra("fromType", 0)
        taskSubId = intent.getStringExtra("taskSubId") ?: ""    
        taskId = intent.getStringExtra("taskId") ?: ""
    }

    override fun onDestroy() {
        // The identity check stops a newer instance, created before this one is destroyed, from
        // being cleared.
        if (currentInstance === this) currentInstance = null
        super.onDestroy()
    }

    companion object {
        private var currentInstance: ImageDetailActivity? = null

    }
}
