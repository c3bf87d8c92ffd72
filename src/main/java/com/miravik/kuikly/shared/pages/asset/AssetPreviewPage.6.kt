package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.utils.ShareActionHelper
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.tencent.kuikly.core.base.toBoolean
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image

class AssetPreviewPage : BasePager() {

    // Body of one nine-grid thumbnail cell; tapping it switches the preview to that page.
    private fun DivView.renderNineGridThumbnailCell(
        model: AssetItemUiModel,
        index: Int,
        itemWidth: Float,
        entry: NineGridPreviewEntry
    ) {
        attr {
            width(48f)
            height(48f)
            marginRight(8f)
            borderRadius(5f)
            overflow(true)
            // Every thumbnail except the one currently shown is dimmed.
            opacity(if (nineGridDisplayIndex(model) == index) 1f else 0.48f)
        }
        event {
            click {
                changeNineGridPage(model, index, itemWidth)
            }
        }
        Image {
            attr {
                width(48f)
                height(48f)
                src(entry.url)
                resizeCover()
                borderRadius(4f)
            }
        }
    }

    // Estimates the prompt line count at 12px per character to size the drawer sheet.
    private fun drawerSheetHeight(model: AssetItemUiModel): Float {
        // Newlines are flattened so the estimate depends only on character count.
        val promptText = drawerPromptText(model).replace('\n', ' ')
        val referenceBlank = resolveItemReferImageUrl(model).isBlank()
        val contentWidth = if (!referenceBlank) 280f else 340f
        // Example: 280 / 12 = 23.33, truncated to 23 characters per line; coerceAtLeast(1) keeps
        // the next division from dividing by zero.
        val promptCharsPerLine = (contentWidth / 12f).toInt().coerceAtLeast(1)
        // Ceiling division clamped to 1..8 lines, so an empty prompt still takes one line. With
        // 100 characters at 23 per line, (100 + 22) / 23 gives 5 lines, which is 110px.
        val promptLines = ((promptText.length + promptCharsPerLine - 1) / promptCharsPerLine)
            .coerceAtLeast(1)
            .coerceAtMost(8)
        val referenceHeight = if (referenceBlank) 22f else 64f
        // The prompt block is never shorter than the reference thumbnail, which is 64px when
        // present.
        val promptBlockHeight = maxOf(22f * promptLines, referenceHeight)
        val actionHeight = 58f
        // Continuing the example: 110 + 58 + 12 = 180, plus 110 gives 290. Eight lines give 176 +
        // 70 = 246, so the result tops out at 356.
        return (promptBlockHeight + actionHeight + 12f).coerceAtMost(246f) + 110f
    }

    fun primaryActionText(model: AssetItemUiModel): String {
        // While an action is loading, this label replaces the status label and the button is
        // disabled.
        if (isActionLoading()) return "处理中"
        return when (model.status) {
            AssetItemStatus.GENERATING -> "刷新"
            AssetItemStatus.FAILED -> "保存"
            AssetItemStatus.SUCCESS -> "保存"
        }
    }

    fun primaryActionEnabled(model: AssetItemUiModel): Boolean {
        if (isActionLoading()) return false
        return when (model.status) {
            AssetItemStatus.GENERATING -> true
            AssetItemStatus.FAILED -> false
            // Saving needs either a media URL or an asset id to act on.
            AssetItemStatus.SUCCESS -> model.mediaUrl.isNotBlank() || !model.assetId.isNullOrBlank()
        }
    }

    fun publishActionEnabled(model: AssetItemUiModel): Boolean {
        if (isActionLoading()) return false
        if (model.status != AssetItemStatus.SUCCESS) return false
        // An item already marked isShare cannot be published again.
        return !model.assetId.isNullOrBlank() && !model.isShare.toBoolean()
    }

    private fun canShareCurrentItem(item: AssetItemUiModel? = currentItem()): Boolean {
        val target = item ?: return false
        return canShare && target.status == AssetItemStatus.SUCCESS
    }

    /**
     * This reads currentItem() again, so an item that stopped being SUCCESS, or a FAILED one
     * opened only for delete, gets a toast here.
     */
    private fun ensureShareableItemOrToast(item: AssetItemUiModel? = currentItem()): AssetItemUiModel? {
        val target = item ?: return null
        if (canShareCurrentItem(target)) return target
        bridge.toast("当前任务暂不可分享")
        return null
    }

    private fun canEditItem(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        if (!canEdit) return false
        if (!TaskTypeMapping.isMakeSameAllowedTaskType(target.taskType)) return false
        return when (target.status) {
            AssetItemStatus.FAILED -> true
            AssetItemStatus.SUCCESS -> {
                // With forced image-to-image, a SUCCESS item is editable only if it is an image
                // and has a redraw URL.
                if (shouldForceImageToImageEdit(target)) {
                    !isVideoItem(target) && redrawImageUrl(target).isNotBlank()
                } else {
                    true
                }
            }

            AssetItemStatus.GENERATING -> false
        }
    }

    fun canRedrawItem(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        return canEdit &&
                target.status == AssetItemStatus.SUCCESS &&
                !isVideoItem(target) &&
                redrawAssetReference(target) != null
    }

    fun canReferenceGenerateItem(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        return canEdit &&
                target.status == AssetItemStatus.SUCCESS &&
                !isVideoItem(target) &&
                referenceGenerationImage(target) != null
    }

    fun canShowEditAction(item: AssetItemUiModel?): Boolean = canEditItem(item)

    fun canOpenSharePanel(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        return when (target.status) {
            AssetItemStatus.SUCCESS -> canShare
            // A FAILED item can open the panel for delete even when sharing is off; the share
            // actions then reject it.
            AssetItemStatus.FAILED -> canShare || canDelete
            AssetItemStatus.GENERATING -> false
        }
    }

    fun openSharePanel() {
        val item = currentItem() ?: return
        if (!canOpenSharePanel(item)) return
        previewDebugLog(
            "openSharePanel itemId=${item.id} assetId=${item.assetId.orEmpty()} status=${item.status}",
        )
        closeInfoDrawer(false)
        setSharePanelVisible(true)
    }

    private fun onShareWechat() {
        previewDebugLog("shareSheet action=wechat")
        setSharePanelVisible(false)
        // The panel is hidden before the coroutine runs, and the item is fetched inside it, so the
        // share uses whatever item is current by then.
        lifecycleScope.launch {
            val item = ensureShareableItemOrToast() ?: return@launch
            val shareText = item.prompt.ifBlank { "我在腾讯妙思给你分享了一个创意" }
            val coverUrl = item.thumbnailUrl.ifBlank { item.mediaUrl }
            ShareActionHelper.onShareWechat(
                bridge = bridge,
                repository = repository,
                accountId = item.accountId,
                taskId = item.assetId ?: item.id,
                shareText = shareText,
                coverUrl = coverUrl,
                loginRequiredText = "服务器连接失败，请稍后重试",
                debugLog = ::previewDebugLog
            )
        }
    }

    private fun onShareMoment() {
        previewDebugLog("shareSheet action=timeline")
        setSharePanelVisible(false)
        lifecycleScope.launch {
            val item = ensureShareableItemOrToast() ?: return@launch
            val shareText = item.prompt.ifBlank { "我在腾讯妙思给你分享了一个创意" }
            val coverUrl = item.thumbnailUrl.ifBlank { item.mediaUrl }
            ShareActionHelper.onShareMoment(
                bridge = bridge,
                repository = repository,
                accountId = item.accountId,
                taskId = item.assetId ?: item.id,
                shareText = shareText,
                coverUrl = coverUrl,
                loginRequiredText = "服务器连接失败，请稍后重试",
                debugLog = ::previewDebugLog
            )
        }
    }

    private fun onCopyLink() {
        previewDebugLog("shareSheet action=copyLink")
        setSharePanelVisible(false)
        lifecycleScope.launch {
            val item = ensureShareableItemOrToast() ?: return@launch
            ShareActionHelper.onCopyLink(
                bridge = bridge,
                repository = repository,
                accountId = item.accountId,
                taskId = item.assetId ?: item.id,
                loginRequiredText = "服务器连接失败，请稍后重试",
                debugLog = ::previewDebugLog
            )
        }
    }

}
