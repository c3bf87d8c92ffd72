package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.artwork.ArtworkSharePanel
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.components.material.MaterialCardSheet
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 素材详情页（Page）
 */
class MaterialDetailPage : BasePager() {

    // ====== 私有变量 ======

    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private var rankingItem: RankingItem? = null

    // ====== 分享操作 ======

    private fun onShareWechat() {
        println("[MaterialDetailPage] 分享到微信")
        // The panel is hidden before the null checks, so it closes even when there is no current
        // item or ranking to share.
        isSharePanelVisible = false

        val item = currentPageItem ?: return
        val ranking = rankingItem ?: return

        // 主图：多图取主图(index=4)，其他为 mediaUrl
        val shareImageUrl = if (item.isNineGrid && item.nineGridImageUrls.size >= 5) {
            // Nine-grid items use the image at index 4 as the main picture; the size check keeps
            // that index in range, and a blank entry falls back to mediaUrl.
            item.nineGridImageUrls[4].ifBlank { null } ?: item.mediaUrl
        } else {
            item.mediaUrl
        }

        lifecycleScope.launch {
            // 1. 获取转发链接
            val forwardUrl = repository.createForwardLink(
                shareType = "wechat", rankingId = ranking.rankingId,
                creativeId = ranking.creativeId, contentType = ranking.creativeType,
                rankingDate = ranking.rankingDate
            )

            // 2. 调用微信分享
            if (forwardUrl.isNullOrBlank()) {
                bridge.toast("分享链接生成失败")
                return@launch
            }
            val shareParams = JSONObject().apply {
                put("type", "webpage")
                put("url", forwardUrl)
                put("title", "我在灵感工坊给你分享了一个创意素材，快来看看")
                put("description", item.title.ifBlank { "我在灵感工坊给你分享了一个创意素材，快来看看" })
                put("thumbImage", shareImageUrl)
                // "session" targets a chat, while onShareMoment uses "timeline"; the link request
                // uses "wechat"/"moments" but tracking uses the scene names.
                put("scene", "session")
            }
            val shareResult = bridge.shareToWeChat(shareParams)

            println("onShareWechat: $shareResult")
            // The share event is reported after every attempt that reached WeChat, with the result
            // of handleActionFailure passed as shared.
            val shared = UserInfoHelper.handleActionFailure(bridge, shareResult,
                "服务器连接失败，请稍后重试", "已取消分享")
            InspirationTracker.reportShare(bridge, contentId = ranking.creativeId,
                shareType = "session", shared = shared, pageCode = "ranking")
        }
    }

    private fun onShareMoment() {
        println("[MaterialDetailPage] 分享到朋友圈")
        isSharePanelVisible = false

        val item = currentPageItem ?: return
        val ranking = rankingItem ?: return

        val shareImageUrl = if (item.isNineGrid && item.nineGridImageUrls.size >= 5) {
            item.nineGridImageUrls[4].ifBlank { null } ?: item.mediaUrl
        } else {
            item.mediaUrl
        }

        lifecycleScope.launch {
            val forwardUrl = repository.createForwardLink(
                shareType = "moments", rankingId = ranking.rankingId,
                creativeId = ranking.creativeId, contentType = ranking.creativeType,
                rankingDate = ranking.rankingDate
            )

            if (forwardUrl.isNullOrBlank()) {
                bridge.toast("分享链接生成失败")
                return@launch
            }
            val shareParams = JSONObject().apply {
                put("type", "webpage")
                put("url", forwardUrl)
                put("title", "我在灵感工坊给你分享了一个创意素材，快来看看")
                put("description", item.title.ifBlank { "我在灵感工坊给你分享了一个创意素材，快来看看" })
                put("thumbImage", shareImageUrl)
                put("scene", "timeline")
            }
            val shareResult = bridge.shareToWeChat(shareParams)

            println("onShareMoment: $shareResult")
            val shared = UserInfoHelper.handleActionFailure(bridge, shareResult,
                "服务器连接失败，请稍后重试", "已取消分享")
            InspirationTracker.reportShare(bridge, contentId = ranking.creativeId,
                shareType = "timeline", shared = shared, pageCode = "ranking")
        }
    }

    private fun onCopyLink() {
        println("[MaterialDetailPage] 复制链接")
        isSharePanelVisible = false
        // Copying a link needs only the ranking, not the current page item.
        val ranking = rankingItem ?: return

        lifecycleScope.launch {
            val forwardUrl = repository.createForwardLink(
                shareType = "share_link", rankingId = ranking.rankingId,
                creativeId = ranking.creativeId, contentType = ranking.creativeType,
                rankingDate = ranking.rankingDate
            )

            if (forwardUrl.isNullOrBlank()) {
                bridge.toast("复制链接失败")
            } else {
                bridge.copyToPasteboard("我在灵感工坊给你分享了一个创意素材，快来看看：${forwardUrl}")
                bridge.toast("已复制分享内容")
            }
        }
    }

    // ====== 页面构建 ======

    override fun body(): ViewBuilder {
        return {
            attr { backgroundColor(Color.BLACK) }

            val statusBarHeight = pager.pageData.statusBarHeight
            val pageWidth = pager.pageData.pageViewWidth
            // Splits the width left after 32 and 16 of spacing into thirds; a 375 wide page gives
            // (375 - 48) / 3 = 109.
            val sideWidth = (pageWidth - 32 - 16) / 3f
            val pageHeight = pager.pageData.pageViewHeight

            vif({ pageItems.isEmpty() }) {
                View {
                    attr {
                        flex(1f)
                        allCenter()
                        backgroundColor(Color(0xFF111111))
                    }
                    Text { attr { text("加载中..."); fontSize(15f); color(Color(255, 255, 255, 0.5f)) } }
                }
            }
            velse {
                // contentHeight currently prints the same value as pageHeight.
                println("[MaterialDetailPage][body] 渲染模式=${if (pageItems.size <= 1) "单页" else "多页 PageList"}, pageItems.size=${pageItems.size}, pageHeight=$pageHeight, contentHeight=${pageHeight}")
                // 单页或多页
                vif({ pageItems.size <= 1 }) {
                    // pageItems is non-empty here because the empty case shows the loading view,
                    // so size <= 1 means exactly one item.
                    renderPageItem(pageItems.first(), pageWidth, sideWidth, pageHeight, statusBarHeight)()
                }
                velse {
                    PageList {
                        ref { pageListRef = it }
                        buildPageList(pageWidth, pageHeight, sideWidth, statusBarHeight, this)
                    }
                }
            }

            // 分享面板（复用统一组件 ArtworkSharePanel，通过 visible 绑定控制显隐）
            ArtworkSharePanel {
                attr {
                    title = "分享"
                    // Raised above the page content so the sheet covers the pages when shown.
                    zIndex = 150
                    // Given as a lambda so the panel shows or hides whenever isSharePanelVisible
                    // changes.
                    showActionSheet = { isSharePanelVisible }
                }
                event { handleSharePanelEvent(this) }
            }

            // 卡片选择面板
            MaterialCardSheet {
                buildCardSheet(pageWidth, sideWidth, this)
            }

            // 顶部状态栏
            View { buildStatusBar(statusBarHeight, this) }
        }
    }
}
