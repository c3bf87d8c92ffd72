package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.asset.AssetPreviewShareSheet
import com.miravik.kuikly.shared.components.common.ConfirmAlertDialog
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class AssetPreviewPage : BasePager() {
    private var pageListRef: ViewRef<PageListView<*, *>>? = null

    /**
     * Guard order: a missing item, an action already in progress or a non-SUCCESS status returns
     * before the loading flag is set.
     */
    private suspend fun handleSave() {
        val model = currentItem() ?: return
        if (isActionLoading) return
        if (model.status != AssetItemStatus.SUCCESS) return
        isActionLoading = true
        // The download event is reported before the media source is checked, so it is sent even
        // when the save stops with the "not savable" toast.
        AppEventTracker.reportAssetDownload(
            bridge = bridge,
            assetId = model.assetId.orEmpty(),
            taskId = model.taskId,
            assetType = saveMediaType(model),
            surface = source,
        )
        val mediaSource = resolveSaveMediaSource(model)?.takeIf { it.isNotBlank() }
        if (mediaSource == null) {
            // The loading flag is cleared on this early return as well, otherwise later save and
            // delete actions would stay blocked.
            isActionLoading = false
            bridge.toast("当前资源暂不可保存")
            return
        }
        val mediaType = saveMediaType(model)
        val response = bridge.saveMediaToAlbum(mediaSource, mediaType)
        // Cleared before the response is handled, so a failure result never leaves the page
        // locked.
        isActionLoading = false
        // A true result from handleActionFailure is what triggers the success toast.
        if (UserInfoHelper.handleActionFailure(
                bridge = bridge,
                response = response,
                fallbackMessage = "服务器连接失败，请稍后重试",
                cancelMessage = "已取消保存",
            )
        ) {
            bridge.toast("已保存到系统相册")
        }
    }

    /**
     * Deleting only records the pending id and opens the confirmation dialog. The request is sent
     * from the dialog's onConfirm.
     */
    private fun handleDelete() {
        val currentItem = currentItem() ?: return
        if (!canDelete || isActionLoading) return
        pendingDeleteItemId = currentItem.id
        isDeleteConfirmVisible = true
    }

    /**
     * Both cancel and close clear the pending id, so a dismissed dialog leaves no delete queued.
     */
    private fun handleDeleteCancel() {
        isDeleteConfirmVisible = false
        pendingDeleteItemId = null
    }

    internal fun changePage(index: Int) {
        val previousIndex = currentIndex
        // coerceAtLeast(0) keeps the upper bound from going below the lower one, so an empty list
        // clamps to 0 instead of throwing. With 3 items, index 5 becomes 2 and -1 becomes 0.
        val safeIndex = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        previewDebugLog(
            "changePage requestIndex=$index safeIndex=$safeIndex previousIndex=$previousIndex items=${items.size}"
        )
        // The index is stored before syncActiveItem, and zoom, nine-grid, drawer and share-panel
        // state are reset, so nothing from the previous page carries over.
        currentIndex = safeIndex
        syncActiveItem()
        resetActiveImageZoomState()
        resetNineGridState()
        // Closed without animation so the drawer is already gone when the new page shows.
        closeInfoDrawer(animated = false)
        isSharePanelVisible = false
        logPreviewState("changePage")
        restartPollingIfNeeded()
    }

    override fun body(): ViewBuilder {
        // Keeps a reference to the page, because `this` inside the builder lambdas is the view
        // being built.
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color(0xFF111111))
                }
                // Branch order matters. The error screen shows only when nothing is loaded, so an
                // error with items already present still shows the list.
                vif({ isLoading }) {
                    View {
                        attr {
                            flex(1f)
                            justifyContentCenter()
                            alignItemsCenter()
                        }
                        Text {
                            attr {
                                text("资源加载中...")
                                fontSize(16f)
                                color(Color(0x99FFFFFF))
                            }
                        }
                    }
                }
                velseif({ errorMessage != null && items.isEmpty() }) {
                    View {
                        attr {
                            flex(1f)
                            justifyContentCenter()
                            alignItemsCenter()
                            padding(left = 24f, right = 24f)
                        }
                        Text {
                            attr {
                                text("服务器连接失败，请稍后重试")
                                fontSize(15f)
                                color(Color(0xCCFFFFFF))
                            }
                        }
                        View {
                            attr {
                                marginTop(16f)
                                padding(10f, 16f, 10f, 16f)
                                borderRadius(14f)
                                backgroundColor(Color(0xFF17181B))
                                border(Border(1f, BorderStyle.SOLID, Color(0x1FFFFFFF)))
                            }
                            event {
                                click {
                                    lifecycleScope.launch { retryLoad(page) }
                                }
                            }
                            Text {
                                attr {
                                    text("重试")
                                    fontSize(14f)
                                    color(Color.WHITE)
                                }
                            }
                        }
                    }
                }
                velse {
                    val pageViewWidth = pager.pageData.pageViewWidth
                    val pageViewHeight = pager.pageData.pageViewHeight
                    PageList {
                        bindPageList(
                            page = page,
                            viewWidth = pageViewWidth,
                            viewHeight = pageViewHeight,
                            pageList = this,
                        )
                    }
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            // The gradient covers the status bar plus 92 of extra height, so it
                            // extends below the top bar area.
                            height(pager.pageData.statusBarHeight + 92f)
                            zIndex(8)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(Color(17, 17, 17, 0.4f), 0f),
                                ColorStop(Color(17, 17, 17, 0f), 1f),
                            )
                        }
                    }
                    View {
                        attr { topBarAttr(this) }
                        PreviewTopIconButton("asset_preview_back.png") {
                            router.closePage()
                        }
                        vif({ shouldShowNineGridTitle(currentItem()) }) {
                            nineGridTitle(pageViewWidth, this)
                        }
                    }
                    View {
                        bottomBarView(page, this)
                    }
                }
                AssetPreviewShareSheet(
                    visible = { isSharePanelVisible },
                    canDelete = canDelete,
                    canShareCurrentItem = canShareCurrentItem(),
                    onClose = { isSharePanelVisible = false },
                    onShareWechat = { onShareWechat() },
                    onShareMoment = { onShareMoment() },
                    onCopyLink = { onCopyLink() },
                    onDelete = {
                        isSharePanelVisible = false
                        lifecycleScope.launch {
                            handleDelete()
                        }
                    },
                )
                ConfirmAlertDialog(
                    visible = { isDeleteConfirmVisible },
                    title = "删除资产",
                    message = "删除后无法恢复，确定删除？",
                    cancelText = "取消",
                    confirmText = "确定",
                    horizontalPadding = 24f,
                    dialogWidth = 320f,
                    backgroundColor = Color(0xFF1E1E1E),
                    messageColor = Color(255, 255, 255, 0.72f),
                    onCancel = { handleDeleteCancel() },
                    onClose = { handleDeleteCancel() },
                    onConfirm = {
                        lifecycleScope.launch {
                            val model = currentItem()
                            // canDelete and the loading flag are checked again because either may
                            // have changed while the dialog was open.
                            if (model != null && canDelete && !isActionLoading) {
                                isActionLoading = true
                                val response = bridge.deleteAsset(model.id)
                                isActionLoading = false
                                if (UserInfoHelper.handleActionFailure(
                                        bridge = bridge,
                                        response = response,
                                        fallbackMessage = "服务器连接失败，请稍后重试",
                                        cancelMessage = "删除失败",
                                    )
                                ) {
                                    // The item is removed from the preview only when
                                    // handleActionFailure returns true.
                                    router.removePreviewItem(model.id)
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
