/*
 * Runs a card's make-same tap: it stops unless the login check passes, then opens creation through
 * ArtworkJumpHelper with the source inspiration_list. A non-empty task type that is not a gen type
 * first fetches the asset detail and, inside that callback, launches on the pager's lifecycle
 * scope to merge the detail into the artwork data before jumping; every other case jumps at once.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.utils.ArtworkJumpHelper
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.RouterModule

/**
 * 卡片「做同款」点击：校验后跳转创作
 */
internal class CardMakeSameClickFlow(
    private val bridge: BridgeModule,
    private val asset: InspirationAsset,
    private val view: InspirationTabPagerView
) {
    suspend fun run() {
        if (!UserInfoHelper.ensureLoggedIn(bridge, "")) return
        val data = asset.toArtworkInfoData()
        val assetId = asset.assetId
        // A blank task type falls back to the extra's; if both are blank the result is empty and
        // the direct-jump branch runs.
        val taskType = asset.taskType.ifBlank { asset.extra?.taskType.orEmpty() }
        if (taskType.isNotEmpty() && !TaskTypeMapping.isGenTaskType(taskType)) {
            val repository = view.artworkRepository
            repository.getAssetDetail(asset.assetId) { detail ->
                view.pager.lifecycleScope.launch {
                    val module = view.pager.acquireModule(RouterModule.MODULE_NAME) as RouterModule
                    val enriched = view.enrichArtworkFromDetail(data, detail)
                    ArtworkJumpHelper.jumpToCreationFromArtwork(enriched, "inspiration_list", module, assetId, bridge)
                }
            }
        } else {
            val module = view.pager.acquireModule(RouterModule.MODULE_NAME) as RouterModule
            ArtworkJumpHelper.jumpToCreationFromArtwork(data, "inspiration_list", module, assetId, bridge)
        }
    }
}
