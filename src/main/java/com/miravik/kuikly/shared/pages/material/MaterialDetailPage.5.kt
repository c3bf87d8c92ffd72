package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.artwork.ArtworkSharePanelViewEvent
import com.miravik.kuikly.shared.components.material.MaterialCardSheetView
import com.miravik.kuikly.shared.components.material.MaterialCardSheetViewAttr
import com.miravik.kuikly.shared.components.material.MaterialCardSheetViewEvent
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageAttr
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

// This file holds part of MaterialDetailPage: the share and more panel bindings,
// the overlay with its top bar, and the rendering of a page item with its right-side actions.
// Members used here, declared in other parts:
//   private val pageItems: ObservableList<MaterialPageItemData>
//   val currentPageIndex: Int
//   private var sharePanelVisible: Boolean
//   var isMorePanelVisible: Boolean (private set)
//   private val cardDataMap: Map<String, List<...>>
//   private val isNormalUser: Boolean
//   private fun resolveMaterialCollectState(data: MaterialPageItemData): Boolean
//   private fun onMaterialCollectClick(data: MaterialPageItemData, z: Boolean)
//   private fun onShareWechat()
//   private fun onShareMoment()
//   private fun onCopyLink()
//   private fun collectIconAttr(attr: DivAttr)
//   private fun collectIconImage(page: MaterialDetailPage, data: MaterialPageItemData, image: ImageView)
//   private fun collectLabelText(text: TextView)
//   private fun shareButtonView(page: MaterialDetailPage, data: MaterialPageItemData, view: DivView)
//   private fun renderMediaArea(data: MaterialPageItemData, f: Float, f1: Float, z: Boolean): (ConditionView) -> Unit
//   private fun isFinderVideoMode(data: MaterialPageItemData): Boolean
//   private fun renderFinderChannelIntro(data: MaterialPageItemData): (ConditionView) -> Unit
//   private fun renderBottomArea(data: MaterialPageItemData, f: Float, f1: Float, z: Boolean): (DivView) -> Unit
//   private fun renderVideoProgressBar(data: MaterialPageItemData, f: Float): (ConditionView) -> Unit
class MaterialDetailPage : BasePager() {

    // ================================================================
    // 分享面板绑定
    // ================================================================

    private fun DivView.bindSharePanelEvents(panel: ArtworkSharePanelViewEvent) {
        // Closing only clears the flag. Each share action forwards to its handler without changing
        // visibility here.
        panel.onClose { sharePanelVisible = false }
        panel.onShareWechat { onShareWechat() }
        panel.onShareMoment { onShareMoment() }
        panel.onCopyLink { onCopyLink() }
    }

    // ================================================================
    // 更多面板绑定
    // ================================================================

    private fun DivView.bindMoreSheet(
        page: MaterialDetailPage,
        pageWidth: Float,
        cardW: Float,
        sheet: MaterialCardSheetView,
    ) {
        sheet.attr { sheet.bindMoreSheetAttr(page, pageWidth, cardW, this) }
        sheet.event { sheet.bindMoreSheetEvent(page, this) }
    }

    private fun MaterialCardSheetView.bindMoreSheetAttr(
        pg: MaterialDetailPage,
        pageWidth: Float,
        cardW: Float,
        a: MaterialCardSheetViewAttr,
    ) {
        a.title = "更多"
        // zIndex 150 keeps the sheet above the top overlay (100) and the right action column (3).
        a.zIndex = 150
        // A lambda rather than a value, so the visibility is read from isMorePanelVisible each
        // time the sheet evaluates it.
        a.showActionSheet = { pg.isMorePanelVisible }
        // getOrNull turns an out-of-range currentPageIndex, or an empty pageItems, into null
        // instead of throwing. The sheet then shows an empty prompt and no rows.
        val item = pg.pageItems.getOrNull(pg.currentPageIndex)
        a.promptText = item?.title ?: ""
        // Card rows come first from cardDataMap keyed by the item's rankingId, then from the
        // item's own cardRows, and otherwise stay empty. When there is no current item, the rows
        // are always empty.
        a.cardRows = if (item != null) pg.cardDataMap[item.rankingId] ?: item.cardRows ?: emptyList() else emptyList()
        a.pageVWidth = pageWidth
        a.cardWidth = cardW
    }

    private fun MaterialCardSheetView.bindMoreSheetEvent(pg: MaterialDetailPage, event: MaterialCardSheetViewEvent) {
        // Closing only clears isMorePanelVisible, which the sheet's showActionSheet lambda reads.
        event.onClose { pg.isMorePanelVisible = false }
    }

    // ================================================================
    // 顶部覆盖层绑定
    // ================================================================

    private fun DivView.bindOverlayView(topInset: Float, overlay: DivView) {
        overlay.attr { bindOverlayAttr(topInset, a = this) }
        // A transparent block of the inset's height pushes the top bar below the status area.
        overlay.View { bindBackdropView(topInset, this) }
        overlay.View { bindTopBarView(this) }
    }

    private fun DivAttr.bindOverlayAttr(topInset: Float, a: DivAttr) {
        a.positionAbsolute()
        a.top(0f)
        a.left(0f)
        a.right(0f)
        // Covers the inset plus the 48-high top bar, fading from 0.4 alpha to fully transparent
        // downward.
        a.height(topInset + 48f)
        a.zIndex(100)
        a.backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(Color(17, 17, 17, 0.4f), 0f),
            ColorStop(Color(17, 17, 17, 0f), 1f),
        )
    }

    private fun DivView.bindBackdropView(topInset: Float, backdrop: DivView) {
        backdrop.attr { bindBackdropAttr(topInset, this) }
    }

    private fun DivAttr.bindBackdropAttr(topInset: Float, attr: DivAttr) {
        attr.height(topInset)
        attr.backgroundColor(Color.TRANSPARENT)
    }

    private fun DivView.bindTopBarView(topBar: DivView) {
        topBar.attr { bindTopBarAttr(this) }
        topBar.View { bindBackButtonView(this) }
        topBar.Text { bindTitleTextView(this) }
        // Same 24x24 size as the back button, so the flex(1) title stays centred across the bar.
        topBar.View { bindSpacerView(this) }
    }

    private fun DivAttr.bindTopBarAttr(attr: DivAttr) {
        attr.height(48f)
        attr.flexDirectionRow()
        attr.alignItemsCenter()
        attr.paddingLeft(16f)
        attr.paddingRight(16f)
        attr.backgroundColor(Color.TRANSPARENT)
    }

    private fun DivView.bindBackButtonView(backBtn: DivView) {
        backBtn.attr { bindBackButtonAttr(this) }
        backBtn.event { bindBackButtonEvent(this) }
        backBtn.Image { bindBackImageView(this) }
    }

    private fun DivAttr.bindBackButtonAttr(attr: DivAttr) {
        attr.width(24f)
        attr.height(24f)
        attr.justifyContentCenter()
        attr.alignItemsCenter()
    }

    private fun DivEvent.bindBackButtonEvent(event: DivEvent) {
        event.click { bindBackButtonClick(event, it) }
    }

    private fun bindBackButtonClick(event: DivEvent, it: ClickParams) {
        // The back button closes the whole page through the router module instead of only hiding
        // the overlay.
        val router = event.pager.acquireModule<RouterModule>("KRRouterModule")
        router.closePage()
    }

    private fun ImageView.bindBackImageView(backIcon: ImageView) {
        backIcon.attr { bindBackImageAttr(this) }
    }

    private fun ImageAttr.bindBackImageAttr(attr: ImageAttr) {
        attr.width(10f)
        attr.height(16f)
        attr.src(ImageUri.commonAssets("artwork_detail_back.png"))
        attr.resizeContain()
    }

    private fun TextView.bindTitleTextView(titleText: TextView) {
        titleText.attr { bindTitleTextAttr(this) }
    }

    private fun TextAttr.bindTitleTextAttr(titleText: TextAttr) {
        titleText.flex(1f)
        titleText.text("")
        titleText.fontSize(17f)
        titleText.fontWeightMedium()
        titleText.color(Color(255, 255, 255, 0.8f))
        titleText.textAlignCenter()
    }

    private fun DivView.bindSpacerView(backBtnSpacer: DivView) {
        backBtnSpacer.attr { bindSpacerAttr(this) }
    }

    private fun DivAttr.bindSpacerAttr(attr: DivAttr) {
        attr.width(24f)
        attr.height(24f)
    }

    // ================================================================
    // 页面条目渲染
    // ================================================================

    internal fun renderPageItem(
        data: MaterialPageItemData,
        screenWidth: Float,
        mediaHeight: Float,
        screenHeight: Float,
        bottomPadding: Float,
    ): (ViewContainer<*, *>.() -> Unit) = {
        val is9x16 = data.ratioType == "9:16"
        println("[MaterialDetailPage][renderPageItem] rankingId=${data.rankingId} ratioType=${data.ratioType} is9x16=$is9x16 screenH=$screenHeight")
        View {
            attr {
                width(screenWidth)
                height(screenHeight)
                backgroundColor(Color(0xFF111111))
            }
            // The two media branches are exclusive on isNineGrid. An item whose nine-grid list is
            // empty or whose mediaUrl is blank gets no media area.
            vif({ data.isNineGrid && data.nineGridImageUrls.isNotEmpty() }) {
                // The last argument is true for every ratio other than "9:16".
                renderMediaArea(data, screenWidth, screenHeight, !is9x16).invoke(this)
            }
            vif({ !data.isNineGrid && data.mediaUrl.isNotBlank() }) {
                renderMediaArea(data, screenWidth, screenHeight, !is9x16).invoke(this)
            }
            renderRightActionArea(data).invoke(this)
            renderBottomArea(data, screenWidth, mediaHeight, is9x16).invoke(this)
            // Only video items get a progress bar, matching the taller 56 used for video in the
            // right action offset.
            vif({ data.assetType == "video" }) {
                renderVideoProgressBar(data, screenWidth).invoke(this)
            }
            vif({ isFinderVideoMode(data) }) {
                renderFinderChannelIntro(data).invoke(this)
            }
        }
    }

    /**
     * The bottom offset stacks the progress area, its offset, the author block and two fixed gaps.
     * For video this is 56 + 12 + 84 + 32 + 48 = 232. Otherwise it is 42 + 12 + 84 + 32 + 48 =
     * 218.
     */
    private fun renderRightActionArea(
        item: MaterialPageItemData,
    ): (ViewContainer<*, *>.() -> Unit) = {
        val videoProgressHeight = if (item.assetType == "video") 56f else 42f
        val videoProgressBottomOffset = 12f
        val authorBlockHeight = 84f
        val actionTailHeight = videoProgressHeight + videoProgressBottomOffset + authorBlockHeight
        val rightActionBottom = actionTailHeight + 32f + 48f
        View {
            attr {
                positionAbsolute()
                right(16f)
                bottom(rightActionBottom)
                width(44f)
                height(156f)
                zIndex(3)
                alignItemsCenter()
            }
            // The collect button appears only for normal users. The share button below is always
            // shown.
            vif({ isNormalUser }) {
                View {
                    attr {
                        width(44f)
                        height(70f)
                        alignItemsCenter()
                        marginBottom(16f)
                    }
                    event {
                        click {
                            // The collected state is read at click time and passed in, so the
                            // handler acts on the current state rather than the one captured at
                            // render.
                            val currentCollected = resolveMaterialCollectState(item)
                            onMaterialCollectClick(item, currentCollected)
                        }
                    }
                    View {
                        attr { collectIconAttr(this) }
                        Image { collectIconImage(this@MaterialDetailPage, item, this) }
                    }
                    Text { collectLabelText(this) }
                }
            }
            View { shareButtonView(this@MaterialDetailPage, item, this) }
        }
    }

}
