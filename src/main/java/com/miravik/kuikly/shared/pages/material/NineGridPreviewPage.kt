/*
 * Builds a full-screen preview that pages horizontally through a list of images, each of which can
 * be zoomed and panned. created() parses the image URLs and the starting index from the page
 * params into observable state. body() stacks a status-bar spacer, a back-button bar, a PageList
 * with one ZoomableImage per URL, and a page counter overlay. Zoom events from the images write
 * three shared observable fields. isActiveImageZoomLocked() combines those fields to drive the
 * PageList's scrollEnable, so paging stops while an image is zoomed or pinched. A page change
 * updates currentIndex, which the counter reads, and clears the zoom fields.
 */
package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.ZoomableImage
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 大图预览页
 * - 全页水平滑动切图
 * - 可缩放 / 平移
 * - 缩放时禁止 PageList 翻页
 */
class NineGridPreviewPage : BasePager() {

    /**
     * Filled once in created(); vforIndex builds one page per entry, so an empty list renders no
     * pages.
     */
    private val imageUrls by observableList<String>()

    /**
     * Zero-based index of the visible page: seeded from params in created(), then set by
     * pageIndexDidChanged; the counter shows it plus one.
     */
    internal var currentIndex by observable(0)

    /**
     * These three fields are shared by every page: whichever ZoomableImage last fired
     * onZoomStateChanged overwrites them.
     */
    private var activeImageScale by observable(1f)
    private var activeImageInteracting by observable(false)
    private var activeImagePointerCount by observable(0)
    /**
     * Set by the PageList ref callback in body().
     */
    private var pageListRef: ViewRef<PageListView<*, *>>? = null

    /**
     * The 1.01 threshold tolerates a float scale that settles just above 1 after zooming out. The
     * pointer check locks paging as soon as a pinch starts, before the scale changes. Example:
     * scale 1.0, interacting, 2 pointers gives true; scale 1.0 with 1 pointer gives false, so a
     * one-finger swipe still pages.
     */
    internal fun isActiveImageZoomLocked(): Boolean =
        activeImageScale > 1.01f ||
            (activeImageInteracting && activeImagePointerCount >= 2)

    /**
     * Restores the unzoomed values; without this, stale values from the previous image would keep
     * scrollEnable false on the new page until its image reports.
     */
    private fun resetActiveImageZoomState() {
        activeImageScale = 1f
        activeImageInteracting = false
        activeImagePointerCount = 0
    }

    override fun created() {
        super.created()
        println("[NineGridPreviewPage] ========== created() 开始 ==========")

        // If the params are null or not a JSONObject, created() returns early, leaving imageUrls
        // empty and currentIndex at 0.
        val rawParams = pager.pageData.params
        println("[NineGridPreviewPage] pageData.params 类型: ${rawParams?.let { it::class.simpleName } ?: "null"}")
        println("[NineGridPreviewPage] pageData.params 原始值: $rawParams")

        val params = rawParams as? JSONObject
        if (params == null) {
            println("[NineGridPreviewPage] ❌ params 无法转换为 JSONObject，rawParams=${rawParams}")
            println("[NineGridPreviewPage] ========== created() 异常结束（无参数）==========")
            return
        }

        println("[NineGridPreviewPage] params keys: ${params.keys()}")

        // The -1 default for a missing key is clamped to 0 below.
        val initialIndex = params.optInt("initialIndex", -1)
        println("[NineGridPreviewPage] initialIndex (原始): $initialIndex")

        // Two input formats are accepted: a "|||"-separated string, checked first, or a JSON array
        // under the same key. A string without the separator skips the first branch.
        val imageUrlsStr = params.optString("imageUrls", "")
        val imageUrlsArray = params.optJSONArray("imageUrls")

        val urlList = mutableListOf<String>()

        if (imageUrlsStr.isNotBlank() && imageUrlsStr.contains("|||")) {
            // Blank pieces are dropped, so "a|||b|||" yields ["a", "b"] rather than three entries.
            val separatorUrls = imageUrlsStr.split("|||").filter { it.isNotBlank() }
            println("[NineGridPreviewPage] 使用分隔符解析: 发现 ${separatorUrls.size} 个 URL")
            separatorUrls.forEachIndexed { index, url ->
                val safeUrl = url.take(80) + if (url.length > 80) "..." else ""
                println("[NineGridPreviewPage] ✅ 图片[$index]: $safeUrl")
                urlList.add(url)
            }
        } else if (imageUrlsArray != null) {
            val len = imageUrlsArray.length()
            println("[NineGridPreviewPage] 使用 JSONArray 解析: 长度=$len")
            for (i in 0 until len) {
                // Blank array entries are skipped so they never become empty pages.
                val url = imageUrlsArray.optString(i, "") ?: ""
                if (url.isNotBlank()) urlList.add(url)
            }
        } else {
            println("[NineGridPreviewPage] ❌ imageUrls 字段不存在或为空")
            println("[NineGridPreviewPage] ========== created() 异常结束（无 imageUrls）==========")
            return
        }

        println("[NineGridPreviewPage] 有效图片数量: ${urlList.size}")
        imageUrls.addAll(urlList)
        // The upper bound is floored at 0 so that an empty list still gives a valid 0..0 range;
        // coerceIn throws when max < min. Example: with 5 URLs, an initialIndex of -1 becomes 0
        // and 9 becomes 4.
        currentIndex = initialIndex.coerceIn(0, (imageUrls.size - 1).coerceAtLeast(0))
        println("[NineGridPreviewPage] 设置 currentIndex=$currentIndex (imageUrls.size=${imageUrls.size})")
        println("[NineGridPreviewPage] ========== created() 完成 ==========")
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            val statusBarHeight = pager.pageData.statusBarHeight
            val pageWidth = pager.pageData.pageViewWidth
            val pageHeight = pager.pageData.pageViewHeight
            // Captured when the builder runs, so the counter and log texts use the count at build
            // time.
            val totalCount = ctx.imageUrls.size

            println("[NineGridPreviewPage] ========== body() 渲染开始 ==========")
            println("[NineGridPreviewPage] 页面尺寸: pageWidth=$pageWidth, pageHeight=$pageHeight, statusBarHeight=$statusBarHeight")

            // The nav bar height is fixed; contentHeight is the remaining area, e.g. 800 - 44 - 48
            // = 708, and sizes both the PageList and each page.
            val navBarHeight = 48f
            val availableHeight = pageHeight - statusBarHeight
            val contentHeight = availableHeight - navBarHeight

            println("[NineGridPreviewPage] 有效内容区: width=$pageWidth, height=$availableHeight")
            println("[NineGridPreviewPage] 图片总数: $totalCount, 初始页: ${ctx.currentIndex}")
            println("[NineGridPreviewPage] 背景色: 0x${0xFF000000.toString(16).uppercase()} (纯黑)")

            attr {
                backgroundColor(Color(0xFF000000))
                flexDirectionColumn()
            }
            println("[NineGridPreviewPage] 根容器: flexDirectionColumn, backgroundColor=${Color(0xFF000000)}")

            // Transparent spacer that pushes the nav bar below the status bar.
            View {
                attr {
                    height(statusBarHeight)
                    backgroundColor(Color.TRANSPARENT)
                }
            }
            println("[NineGridPreviewPage] ✅ 状态栏占位 View 已添加 (height=$statusBarHeight)")

            View {
                attr {
                    height(navBarHeight)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                }

                View {
                    attr {
                        width(24f)
                        height(24f)
                        justifyContentCenter()
                        alignItemsCenter()
                    }
                    event {
                        // The back button closes this page through the RouterModule.
                        click {
                            (getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME)).closePage()
                        }
                    }

                    Image {
                        attr {
                            width(10f)
                            height(16f)
                            src(ImageUri.commonAssets("artwork_detail_back.png"))
                            resizeContain()
                        }
                    }
                }
            }
            println("[NineGridPreviewPage] ✅ 导航栏已渲染: height=48, 关闭按钮 24x24, 图标 10x16")

            PageList {
                ref { ref -> ctx.pageListRef = ref }

                attr {
                    width(pageWidth)
                    height(contentHeight)
                    // pageDirection(false) with full-width items gives horizontal,
                    // one-image-per-screen paging.
                    pageDirection(false)
                    pageItemWidth(pageWidth)
                    pageItemHeight(contentHeight)
                    // Reads the index already clamped in created(), so the list opens on the
                    // tapped image.
                    defaultPageIndex(ctx.currentIndex)
                    keepItemAlive(false)
                    offscreenPageLimit(1)
                    showScrollerIndicator(false)
                    // 缩放时禁用翻页
                    scrollEnable(!ctx.isActiveImageZoomLocked())
                }
                println(
                    "[NineGridPreviewPage] ✅ PageList 配置: " +
                        "width=$pageWidth, height=$contentHeight, " +
                        "pageItemWidth=$pageWidth, pageItemHeight=$contentHeight, " +
                        "defaultIndex=${ctx.currentIndex}, offscreenLimit=1, " +
                        "zoomLock=${ctx.isActiveImageZoomLocked()}",
                )

                event {
                    pageIndexDidChanged { data ->
                        val idx = (data as? JSONObject)?.optInt("index", 0) ?: 0
                        ctx.currentIndex = idx
                        // Zoom state belongs to the page just left, so it is cleared to unlock
                        // scrolling on the new page.
                        ctx.resetActiveImageZoomState()
                        println("[NineGridPreviewPage] 📄 PageList 翻页: 当前第 ${idx + 1}/$totalCount 张 (缩放已重置)")
                    }
                }

                // Only the URL is used; safeUrl is shortened to keep log lines short.
                vforIndex({ ctx.imageUrls }) { url, _, _ ->
                    val safeUrl = url.take(60) + if (url.length > 60) "..." else ""
                    println("[NineGridPreviewPage] 🔲 渲染 PageList item: $safeUrl")
                    View {
                        attr {
                            width(pageWidth)
                            height(contentHeight)
                            backgroundColor(Color(0xFF000000))
                        }

                        // Pinned to all four edges so the zoomable area fills the page; minScale
                        // of 1 matches the value that the reset restores.
                        ZoomableImage {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                imageUrl = url
                                // The placeholder uses the same URL as the image.
                                placeholderSrc = url
                                resizeContain = true
                                minScale = 1f
                                maxScale = 4f
                                doubleTapScale = 2f
                                enableLoadEvents = true
                            }
                            println("[NineGridPreviewPage] 🖼️ ZoomableImage 配置: url=$safeUrl, minScale=1, maxScale=4, doubleTapScale=2, resizeContain=true")

                            event {
                                // Because these fields are observable, writing them re-evaluates
                                // scrollEnable through isActiveImageZoomLocked().
                                onZoomStateChanged { e ->
                                    ctx.activeImageScale = e.scale
                                    ctx.activeImageInteracting = e.isInteracting
                                    ctx.activeImagePointerCount = e.pointerCount
                                }
                                // The three load callbacks only log; they fire because
                                // enableLoadEvents is set above.
                                onImageLoadResolution { e ->
                                    println("[NineGridPreviewPage] 📐 图片分辨率: ${e.width}x${e.height}, src=${e.src.take(60)}...")
                                }
                                onImageLoadSuccess { e ->
                                    println("[NineGridPreviewPage] ✅ 图片加载成功: elapsed=${e.elapsedMs}ms, size=${e.width}x${e.height}, src=${e.src.take(60)}...")
                                }
                                onImageLoadFailure { e ->
                                    println("[NineGridPreviewPage] ❌ 图片加载失败: src=${e.src.take(60)}..., errorCode=${e.errorCode}, elapsed=${e.elapsedMs}ms")
                                }
                            }
                        }
                    }
                }
            }
            println("[NineGridPreviewPage] ✅ PageList 区域完成 (共 $totalCount 页)")

            // The counter is shown only for two or more images; its text reads currentIndex, so
            // page 3 of 5 shows "3/5".
            if (totalCount > 1) {
                View {
                    attr {
                        positionAbsolute()
                        // Floats over the PageList 40 from the bottom, with zIndex 10 keeping it
                        // above the images.
                        bottom(40f)
                        left(0f)
                        right(0f)
                        zIndex(10)
                        allCenter()
                    }

                    View {
                        attr {
                            paddingLeft(16f)
                            paddingRight(16f)
                            paddingTop(6f)
                            paddingBottom(6f)
                            borderRadius(12f)
                            // The 0x66 alpha makes a translucent dark pill behind the white
                            // counter text.
                            backgroundColor(Color(0x66000000))
                        }

                        Text {
                            attr {
                                text("${ctx.currentIndex + 1}/$totalCount")
                                fontSize(13f)
                                color(Color(255, 255, 255, 0.9f))
                            }
                        }
                    }
                }
                println("[NineGridPreviewPage] ✅ 页面指示器已渲染: 初始值 ${ctx.currentIndex + 1}/$totalCount, 位置bottom=40f, bgColor=0x66000000")
            } else {
                println("[NineGridPreviewPage] ⚠️ 页面指示器未渲染（totalCount=$totalCount ≤ 1）")
            }
            println("[NineGridPreviewPage] ========== body() 渲染完成 ==========")
        }
    }
}
