/*
 * Shows a dark, full-screen detail page for inspiration items. When the page is created, it copies
 * router parameters into observable fields. body() hands those fields, the page size, a lazily
 * built repository and a bridge module to an InspirationFeed that fills the screen. A share click
 * in the feed sets isSharePanelVisible, and vif then adds a dimmed overlay and a SharePanel;
 * tapping the overlay or closing the panel clears the flag again. An absolutely positioned top bar
 * lies over the feed, and its back action closes the page through RouterModule.
 */
package com.miravik.kuikly.shared.pages.inspiration

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationFeed
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationTopBar
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.SharePanel
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class InspirationDetailPage : BasePager() {

    /**
     * ignoreUnknownKeys lets decoding skip unexpected object keys; here it is used only to decode
     * the assetIds string array.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Built on first access, which happens when body() assigns it to the feed, so the API client
     * is created only once per page.
     */
    private val inspirationRepository by lazy {
        InspirationRepository(createApiClient())
    }

    private var initialIndex: Int by observable(0)
    private var tabType: String by observable("all")
    /**
     * Stays null when the assetIds parameter is missing, empty, or not a valid JSON array of
     * strings.
     */
    private var assetIds: List<String>? by observable<List<String>?>(null)
    /**
     * Null rather than an empty string when the parameter is absent, so the feed can tell there is
     * no preloaded data.
     */
    private var initialItemsJson: String? by observable<String?>(null)
    private var loadedPage: Int by observable(0)
    /** 是否还有更多服务端数据，初始值为 true */
    private var hasNext: Boolean by observable(true)

    // 分享面板显示控制
    private var isSharePanelVisible: Boolean by observable(false)

    override fun created() {
        super.created()
        initFromRouterParams()
    }

    private fun initFromRouterParams() {
        val data = pager.pageData
        val params = data.params

        // Missing keys fall back to the defaults given here: index 0, tab "all", loadedPage 0.
        val index = params.optInt("index", 0)
        val tab = params.optString("tabType", "all")
        val ids = parseAssetIds(params)
        // ifEmpty maps both a missing key (default "") and an explicit empty string to null.
        val itemsJson = params.optString("initialItemsJson", "").ifEmpty { null }
        val page = params.optInt("loadedPage", 0)

        // 修正无效的 index 值
        initialIndex = index.coerceAtLeast(0)
        tabType = tab
        assetIds = ids
        initialItemsJson = itemsJson
        // Negative values are clamped; for example, loadedPage -2 becomes 0, the same as having no
        // pages loaded.
        loadedPage = page.coerceAtLeast(0)
        // An absent hasNext counts as true, so the feed assumes more server data may follow.
        hasNext = params.optBoolean("hasNext", true)

        // 详情页启动日志
        val initStr = "[InspirationDetailPage] 初始化路由参数: initialIndex=$initialIndex, " +
            "tabType=$tabType, assetIds.size=${assetIds?.size ?: 0}, " +
            "initialItemsJson.len=${initialItemsJson?.length ?: 0}, " +
            "loadedPage=$loadedPage, hasNext=$hasNext"
        println(initStr)
    }

    /**
     * 解析assetIds参数
     * 参数格式：JSON 数组字符串，例如：["id1", "id2", ...]
     */
    private fun parseAssetIds(params: JSONObject): List<String>? {
        // Missing or empty input returns null before any decoding is attempted.
        val assetIdsStr = params.optString("assetIds", "").ifEmpty { null } ?: return null
        return try {
            // For example, ["id1","id2"] decodes to listOf("id1", "id2"); malformed text or
            // non-string elements throw and fall through to the catch.
            json.decodeFromString(ListSerializer(String.serializer()), assetIdsStr)
        } catch (e: Exception) {
            println("[InspirationDetailPage] 解析 assetIds 失败: ${e.message}")
            null
        }
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            attr {
                // Nearly black background that shows behind the feed and any gaps.
                backgroundColor(Color(0xFF111111))
            }

            // 流式 Feed（全屏）
            View {
                attr {
                    flex(1f)
                }

                InspirationFeed {
                    attr {
                        initialIndex = ctx.initialIndex
                        tabType = ctx.tabType
                        assetIds = ctx.assetIds
                        this.initialItemsJson = ctx.initialItemsJson
                        this.initialLoadedPage = ctx.loadedPage
                        this.initialHasNext = ctx.hasNext
                        // The feed receives the page's own viewport size rather than measuring its
                        // parent.
                        pageViewWidth = ctx.pager.pageData.pageViewWidth
                        pageViewHeight = ctx.pager.pageData.pageViewHeight
                        this.repository = ctx.inspirationRepository
                        // The bridge module is looked up by the name "HRBridgeModule" and passed
                        // through unchanged.
                        bridgeModule = ctx.pager.acquireModule<BridgeModule>("HRBridgeModule")
                    }
                    event {
                        onShareClick {
                            println("[InspirationDetailPage] 分享按钮点击，设置 isSharePanelVisible = true")
                            // The field is observable, so this assignment makes the vif block
                            // below add the overlay and the panel.
                            ctx.isSharePanelVisible = true
                            println("[InspirationDetailPage] 分享按钮点击后，isSharePanelVisible = ${ctx.isSharePanelVisible}")
                        }
                    }
                }
            }

            // 半透明遮罩层（点击关闭面板）
            vif({ ctx.isSharePanelVisible }) {
                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        // 50% black dims everything under it.
                        backgroundColor(Color(0, 0, 0, 0.5f))
                        zIndex(149) // 确保在分享面板下方，但在其他内容上方
                    }
                    event {
                        click {
                            // The overlay and the panel sit in the same vif, so clearing the flag
                            // here removes both together.
                            ctx.isSharePanelVisible = false
                        }
                    }
                }
                
                // 分享面板（底部抽屉）
                SharePanel {
                    attr {
                        title = "分享"
                        zIndex = 150 // 确保分享面板在最上层
                    }
                    event {
                        onClose {
                            println("[InspirationDetailPage] 分享面板关闭")
                            // Closing from inside the panel uses the same flag as tapping the
                            // overlay, so both paths leave the page in the same state.
                            ctx.isSharePanelVisible = false
                        }
                        onShareWechat {
                            println("[InspirationDetailPage] 分享到微信")
                        }
                        onShareMoment {
                            println("[InspirationDetailPage] 分享到朋友圈")
                        }
                        onCopyLink {
                            println("[InspirationDetailPage] 复制链接")
                        }
                    }
                }
            }

            // 顶部栏（固定定位）
            View {
                // With zIndex 100 the bar stays above the feed but below the overlay (149) and the
                // panel (150), so an open share panel also dims the bar.
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    // 提高层级，确保顶部栏在内容上方
                    zIndex(100)
                }

                InspirationTopBar {
                    attr {
                        statusBarHeight = ctx.pager.pageData.statusBarHeight
                    }
                    event {
                        // Going back closes the current page through the router module instead of
                        // changing any local state.
                        onBackClick = {
                            val router = ctx.pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
                            router.closePage()
                        }
                    }
                }
            }
        }
    }
}
