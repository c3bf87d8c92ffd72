/*
 * Builds the home screen as a status-bar spacer above an inspiration tab pager whose scrolling
 * header holds a title bar, a row of banner-driven hero cards and a row of three smaller entry
 * cards. Hero cards come from an observable list that starts with an image entry and a video
 * entry. A successful config fetch replaces that list, and the row re-renders when it does. Every
 * entry click goes through requireLoginThen, which debounces the tap and checks login over the
 * bridge in a coroutine. Only after that check does it open a generation page or the redraw page
 * through the router.
 */
package com.miravik.kuikly.shared.pages.home

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.PreviewHighlightButtonBackgroundOverlay
import com.miravik.kuikly.shared.components.inspiration.inspirationList.InspirationTabPager
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json

/**
 * These are image names under the common assets, passed to ImageUri.commonAssets, followed by
 * layout sizes in page units and colors written as hex with the alpha byte first.
 */
private const val ASSET_BRAND_LOGO = "home_brand_logo.png"
private const val ASSET_BRAND_LOGO_TEXT = "home_brand_logo_text.png"
private const val ASSET_HERO_CREATE_ICON = "home_hero_create_icon.png"
private const val ASSET_SUB_LOCAL_EDIT_ICON = "home_entry_local_edit_icon.png"
private const val ASSET_SUB_NINE_GRID_ICON = "home_entry_nine_grid_icon.png"
private const val ASSET_SUB_POSTER_ICON = "home_entry_poster_icon.png"
/**
 * This is the number of title-bar taps that opens the demo page. The taps need not come quickly,
 * because demoTapCount is only reset when this count is reached.
 */
private const val DEMO_TAP_REQUIRED_COUNT = 6
private const val HOME_BACKGROUND = 0xFF111111L
private const val HOME_HERO_BG = 0xFF1A1A1AL
private const val HOME_HERO_CTA_FONT_SIZE = 12f
private const val HOME_HERO_CTA_HEIGHT = 28f
private const val HOME_HERO_CTA_ICON_PADDING = 8f
private const val HOME_HERO_CTA_ICON_SIZE = 14f
private const val HOME_HERO_CTA_RADIUS = 6f
private const val HOME_HERO_CTA_TEXT = 0xFF111111L
private const val HOME_HERO_CTA_WIDTH = 52f
private const val HOME_HERO_GAP = 8f
private const val HOME_HERO_HEIGHT = 180f
private const val HOME_HERO_INNER_PADDING_BOTTOM = 16f
private const val HOME_HERO_INNER_PADDING_LR = 20f
private const val HOME_HERO_INNER_PADDING_TB = 20f
private const val HOME_HERO_RADIUS = 16f
private const val HOME_HERO_SIDE_PADDING = 20f
private const val HOME_HERO_SUB_FONT_SIZE = 13f
private const val HOME_HERO_TEXT_PRIMARY = 0xFFFFFFFFL
private const val HOME_HERO_TEXT_SUB = 0xFFFFFFFFL
private const val HOME_HERO_TITLE_FONT_SIZE = 22f
private const val HOME_LOGO_SIZE = 40f
private const val HOME_PAGE = "home_page"
private const val HOME_SUB_FONT_SIZE = 13f
private const val HOME_SUB_HEIGHT = 82f
private const val HOME_SUB_ICON_SIZE = 18f
private const val HOME_SUB_INNER_PADDING_V = 16f
private const val HOME_SUB_RADIUS = 16f
private const val HOME_SUB_TEXT = 0xCCFFFFFFL
private const val HOME_TITLE_BAR_SIDE_PADDING = 16f
private const val HOME_TITLE_BAR_TOP_PADDING = 12f
private const val HOME_TITLE_FONT_SIZE = 17f
private const val HOME_TITLE_TEXT = 0xFFFFFFFFL

/**
 * HomePage 首页
 */
internal class HomePage : BasePager() {

    /**
     * Modules are looked up by name on first access, and created() is the first to touch bridge
     * when it logs the page metrics.
     */
    internal val bridge: BridgeModule by lazy { acquireModule("HRBridgeModule") }
    private val router: RouterModule by lazy { acquireModule("KRRouterModule") }
    private val apiClient: ApiClient by lazy { createApiClient() }
    /**
     * The repository is built on first access around the lazily created ApiClient, and created()
     * is its first caller.
     */
    private val configRepo by lazy { HomeConfigRepository(apiClient) }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * This counts taps toward DEMO_TAP_REQUIRED_COUNT for the whole life of the page and wraps
     * back to 0 each time the demo page is opened.
     */
    private var demoTapCount = 0

    /**
     * GenerationPageData is encoded to a JSON string with kotlinx serialization and then re-parsed
     * into a Kuikly JSONObject, because that is the form router.openPage takes as page data.
     */
    private fun openGenerationPage(pageData: GenerationPageData) {
        router.openPage("creation_generation_page", JSONObject(json.encodeToString(GenerationPageData.serializer(), pageData)))
    }

    /**
     * The block runs only if the login check inside the launched coroutine returns true, and
     * otherwise it is dropped without any callback. The whole launch sits inside
     * withClickDebounce, so a second tap within the cooldown never starts a second login check.
     */
    private fun requireLoginThen(block: suspend () -> Unit) {
        withClickDebounce {
            lifecycleScope.launch {
                // The bridge is asked to make sure a user is logged in, with the fallback text
                // given for the case where login is needed; the call suspends, which is why it
                // runs inside lifecycleScope.launch.
                val loggedIn = UserInfoHelper.ensureLoggedIn(
                    bridge,
                    "",
                    needLoginFallback = "请先登录后再继续",
                )
                if (loggedIn) {
                    block()
                }
            }
        }
    }

    /**
     * This is true while a tap is being ignored, and it is shared by every handler that goes
     * through withClickDebounce.
     */
    private var clickCooldown = false
    /**
     * The block runs synchronously and the cooldown starts at the same moment. For a tap at t = 0,
     * further taps are ignored until the launched delay clears the flag at about t = 500 ms. When
     * the block only launches a coroutine, as in requireLoginThen, the cooldown does not wait for
     * that coroutine to finish.
     */
    private fun withClickDebounce(block: () -> Unit) {
        if (clickCooldown) return
        clickCooldown = true
        block()
        lifecycleScope.launch {
            delay(500)
            clickCooldown = false
        }
    }

    /**
     * 多 banner 配置列表（响应式，数据变化自动重新渲染）
     * 每个 banner 独立配置 url / description / type
     */
    private var multiBanners: ObservableList<HomeMultiBannerConfig> by observableList<HomeMultiBannerConfig>(
        ObservableThreadSafetyMode.NONE
    )

    /**
     * These two defaults make the hero row show an image card and a video card before the config
     * request answers, and they stay in place if the request fails.
     */
    init {
        multiBanners.add(HomeMultiBannerConfig(description = "全场景图片营销创意", type = "image"))
        multiBanners.add(HomeMultiBannerConfig(description = "全场景图片营销创意", type = "video"))
    }

    /**
     * The page metrics are printed to stdout and sent to the bridge log as one line, and then the
     * banner config is requested asynchronously.
     */
    override fun created() {
        super.created()
        val pageDataInfo = buildString {
            append("[HomePage] pageData: ")
            append("pageViewWidth=${pageData.pageViewWidth}, ")
            append("pageViewHeight=${pageData.pageViewHeight}, ")
            append("statusBarHeight=${pageData.statusBarHeight}, ")
            append("safeAreaInsets.top=${pageData.safeAreaInsets.top}, ")
            append("safeAreaInsets.bottom=${pageData.safeAreaInsets.bottom}, ")
            append("safeAreaInsets.left=${pageData.safeAreaInsets.left}, ")
            append("safeAreaInsets.right=${pageData.safeAreaInsets.right}, ")
            append("isIphoneX=${pageData.isIphoneX}, ")
            append("isAndroid=${pageData.isAndroid}")
        }
        println(pageDataInfo)
        bridge.log(pageDataInfo)

        // 从接口获取首页多 banner 配置，成功时覆盖默认配置
        configRepo.getMultiBanners { result ->
            if (result.errorMessage != null) {
                bridge.log("[HomePage] getMultiBanners error: ${result.errorMessage}")
            } else {
                bridge.log("[HomePage] getMultiBanners success: ${result.banners.size} banners")
                // clear followed by addAll replaces the whole list, so the vforIndex in
                // renderHeroEntries rebuilds the cards. A successful response with zero banners
                // leaves the hero row empty.
                multiBanners.clear()
                multiBanners.addAll(result.banners) // 覆盖
            }
        }
    }

    /** 图片生成 */
    internal fun onImageGenerateClick() {
        requireLoginThen {
            // The pair taskType and subTaskType selects the generation mode. The image, nine-grid
            // and poster entries share task type 48 and differ only in sub type, while video uses
            // 49 and 97.
            openGenerationPage(GenerationPageData("asset", taskType = 48, subTaskType = 95))
        }
    }

    /** 视频生成 */
    internal fun onVideoGenerateClick() {
        requireLoginThen {
            openGenerationPage(GenerationPageData("asset", taskType = 49, subTaskType = 97))
        }
    }

    /** 九图生成 */
    private fun onNineGridGenerateClick() {
        requireLoginThen {
            openGenerationPage(GenerationPageData("asset", taskType = 48, subTaskType = 119))
        }
    }

    /** 海报生成 */
    private fun onPosterGenerateClick() {
        requireLoginThen {
            openGenerationPage(GenerationPageData("asset", taskType = 48, subTaskType = 121))
        }
    }

    /** 局部修改 */
    private fun onLocalEditClick() {
        requireLoginThen {
            // The redraw page takes a hand-built JSONObject that carries only the source, rather
            // than a GenerationPageData.
            router.openPage("redraw_page", JSONObject().apply {
                put("source", "home")
            })
        }
    }

    /**
     * ctx holds the page, because inside the nested view builders this refers to the view being
     * built, while pageData, bridge and the render helpers belong to the page.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            attr {
                backgroundColor(Color(HOME_BACKGROUND))
                flexDirectionColumn()
            }

            // 内容区：状态栏占位 + 灵感列表，TabBar 吸顶时悬浮 padding = statusBarHeight，
            // 标题栏与入口卡片作为列表顶部内容随页面滚动
            View {
                attr {
                    flex(1f)
                    flexDirectionColumn()
                }

                View {
                    attr {
                        // The spacer pushes content below the status bar, and its height comes
                        // from the page data at render time.
                        height(ctx.pageData.statusBarHeight )
                    }
                }

                InspirationTabPager {
                    attr {
                        flex(1f)
                        contentTopPadding = 0f
                        // When the pager's tab bar pins to the top, it is padded down by the
                        // status bar height so that it is not drawn under the status bar.
                        hoverPaddingTop = ctx.pageData.statusBarHeight
                        showHotAssetsTab = false
                        pageSource = "inspiration_list"
                        bridgeModule = ctx.bridge
                        // The header views are built inside the pager's own container, so the
                        // title bar and both entry rows scroll away with the list instead of
                        // staying fixed.
                        inspirationTopView = {
                            ctx.renderTitleBar(this)
                            ctx.renderHeroEntries(this)
                            ctx.renderSubEntries(this)
                        }
                    }
                }

            }
        }
    }

    /**
     * The whole title-bar row is the tap target for the demo gesture, and not just the logo image.
     */
    private fun renderTitleBar(container: ViewContainer<*, *>) {
        container.View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                paddingLeft(HOME_TITLE_BAR_SIDE_PADDING)
                paddingRight(HOME_TITLE_BAR_SIDE_PADDING)
                paddingBottom(12f)
            }
            event {
                click {
                    // After the sixth tap the counter returns to 0 before the demo page opens, so
                    // another six taps are needed for the next opening.
                    demoTapCount++
                    if (demoTapCount >= DEMO_TAP_REQUIRED_COUNT) {
                        demoTapCount = 0
                        bridge.openDemoPage()
                    }
                }
            }
            Image {
                attr {
                    size(120f, 48f)
                    src(ImageUri.commonAssets("home_brand_logo_text.png"))
                }
            }
        }
    }

    /**
     * With space-between and 20-unit side padding, two cards whose width comes from renderHeroCard
     * leave exactly HOME_HERO_GAP between them.
     */
    private fun renderHeroEntries(container: ViewContainer<*, *>) {
        container.View {
            attr {
                flexDirectionRow()
                justifyContentSpaceBetween()

                paddingLeft(HOME_HERO_SIDE_PADDING)
                paddingRight(HOME_HERO_SIDE_PADDING)
            }
            // vforIndex reads multiBanners reactively, so the row re-renders whenever created()
            // replaces the list.
            vforIndex({ multiBanners }) { config, _, _ ->
                // 标题：type=='image' → 图片生成，其余 → 视频生成
                val cardTitle = if (config.type == "image") "图片生成" else "视频生成"
                // Only the exact type "image" maps to the image title and handler, and any other
                // value, including an empty or unknown type, becomes a video card.
                renderHeroCard(
                    this,
                    title = cardTitle,
                    subtitle = config.description,
                    onClick = if (config.type == "image") ::onImageGenerateClick else ::onVideoGenerateClick,
                    backgroundUrl = config.url
                )
            }
        }
    }

    internal fun renderHeroCard(
        container: ViewContainer<*, *>,
        title: String,
        subtitle: String,
        onClick: () -> Unit,
        backgroundUrl: String = "",
    ) {
        // The 40 matches the two 20-unit side paddings of the hero row. For a page width of 375
        // the result is (375 − 40 − 8) / 2 = 163.5, and two cards then use 327 of the 335 inner
        // width, leaving the 8-unit gap.
        val cardWidth = (pageData.pageViewWidth - 40f - HOME_HERO_GAP) / 2f
        val cardHeight = HOME_HERO_HEIGHT
        container.View {
            attr {
                width(cardWidth)
                height(cardHeight)
                borderRadius(HOME_HERO_RADIUS)
                overflow(true)
            }
            event {
                click { onClick() }
            }

            // The background image layer is added only for a non-empty URL and is cover-scaled to
            // the full card size.
            if (backgroundUrl.isNotEmpty()) {
                View {
                    attr {
                        positionAbsolute()
                        width(cardWidth)
                        height(cardHeight)
                        backgroundImage(backgroundUrl) {
                            resizeCover()
                        }
                    }
                }
            }

            // This overlay sits above the background image or color. It takes the solid
            // HOME_HERO_BG color only when there is no background URL, and it always carries a
            // gradient from 50% black at the top to transparent at the middle of the card, behind
            // the white title.
            View {
                attr {
                    positionAbsolute()
                    width(cardWidth)
                    height(cardHeight)
                    borderRadius(HOME_HERO_RADIUS)
                    if (backgroundUrl.isEmpty()) {
                        backgroundColor(Color(HOME_HERO_BG))
                    }
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(Color(0, 0, 0, 0.5f), 0f),
                        ColorStop(Color(0, 0, 0, 0f), 0.5f)
                    )
                }
            }

            // This layer fills the card above both background layers. Column direction with
            // space-between pins the title block to the top and the CTA pill to the bottom, inside
            // 20/5/20/16 padding.
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    top(0f)
                    bottom(0f)
                    paddingLeft(20f)
                    paddingRight(5f)
                    paddingTop(20f)
                    paddingBottom(16f)
                    flexDirectionColumn()
                    justifyContentSpaceBetween()
                }

                View {
                    attr {
                        flexDirectionColumn()
                    }
                    Text {
                        attr {
                            text(title)
                            fontSize(HOME_HERO_TITLE_FONT_SIZE)
                            fontWeightMedium()
                            color(Color(HOME_HERO_TEXT_PRIMARY))
                        }
                    }
                    Text {
                        attr {
                            text(subtitle)
                            fontSize(HOME_HERO_SUB_FONT_SIZE)
                            fontWeightMedium()
                            color(Color(0xCCFFFFFF))
                            marginTop(6f)
                        }
                    }
                }
                // The CTA pill is a fixed 52 × 28 white box with its text in HOME_HERO_CTA_TEXT.
                // It has no click handler of its own, so a tap on it reaches the card's onClick.
                View {
                    attr {
                        width(HOME_HERO_CTA_WIDTH)
                        height(HOME_HERO_CTA_HEIGHT)
                        borderRadius(HOME_HERO_CTA_RADIUS)
                        backgroundColor(Color(0xFFFFFFFF))
                        flexDirectionRow()
                        alignItemsCenter()
                        paddingLeft(8f)
                        paddingRight(8f)
                    }
                    Text {
                        attr {
                            text("去创作")
                            fontSize(HOME_HERO_CTA_FONT_SIZE)
                            fontWeightMedium()
                            marginLeft(1f)
                            color(Color(HOME_HERO_CTA_TEXT))
                        }
                    }
                }
            }
        }
    }

    /**
     * The three cards share the row with space-between inside 20-unit side padding, and their
     * order here is the on-screen order from left to right.
     */
    private fun renderSubEntries(container: ViewContainer<*, *>) {
        container.View {
            attr {
                flexDirectionRow()
                justifyContentSpaceBetween()
                paddingLeft(20f)
                paddingRight(20f)
                marginTop(8f)
                marginBottom(24f)
            }
            renderSubCard(
                this,
                title = "九图生成",
                iconAsset = "home_entry_nine_grid_icon.png",
                onClick = ::onNineGridGenerateClick,
            )
            renderSubCard(
                this,
                title = "海报生成",
                iconAsset = "home_entry_poster_icon.png",
                onClick = ::onPosterGenerateClick,
            )
            renderSubCard(
                this,
                title = "局部修改",
                iconAsset = "home_entry_local_edit_icon.png",
                onClick = ::onLocalEditClick,
            )
        }
    }

    private fun renderSubCard(
        container: ViewContainer<*, *>,
        title: String,
        iconAsset: String,
        onClick: () -> Unit,
    ) {
        // The 40 matches the row's side padding and the 16 covers the two gaps between cards. For
        // a page width of 375 the result is (375 − 40 − 16) / 3 ≈ 106.33, which leaves 8 units
        // between neighbouring cards.
        val cardWidth = (pageData.pageViewWidth - 40f - 16f) / 3f
        container.View {
            attr {
                width(cardWidth)
                height(HOME_SUB_HEIGHT)
                borderRadius(HOME_SUB_RADIUS)
                flexDirectionColumn()
                alignItemsCenter()
                justifyContentCenter()
                paddingTop(HOME_SUB_INNER_PADDING_V)
                paddingBottom(HOME_SUB_INNER_PADDING_V)
            }
            event {
                click { onClick() }
            }

            // The overlay receives the card's size, its radius and white at 7% alpha. It is added
            // before the icon and the title, so they appear after it in the card's children.
            PreviewHighlightButtonBackgroundOverlay(
                cardWidth,
                HOME_SUB_HEIGHT,
                HOME_SUB_RADIUS,
                Color(0xFFFFFF, 0.07f),
            )

            Image {
                attr {
                    size(HOME_SUB_ICON_SIZE, HOME_SUB_ICON_SIZE)
                    src(ImageUri.commonAssets(iconAsset))
                }
            }
            Text {
                attr {
                    text(title)
                    fontSize(HOME_SUB_FONT_SIZE)
                    color(Color(HOME_SUB_TEXT))
                    marginTop(8f)
                }
            }
        }
    }

}
