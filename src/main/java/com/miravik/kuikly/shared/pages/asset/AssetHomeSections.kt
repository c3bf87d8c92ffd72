/*
 * Builds the declarative Kuikly view tree for the asset home page: a profile header, a sticky
 * two-level tab bar, and one media grid page for each pair of top tab and media tab. The render
 * functions keep no state of their own. They read everything through section context objects and
 * send user actions back through the contexts' request callbacks. Reactive directives
 * (vif/velseif/velse, vbind, vforIndex) take lambdas that are read again as observed state
 * changes, while plain Kotlin if/when/forEach is decided once, when the subtree is built. Layout
 * callbacks report measured heights back to the contexts. The waterfall scroll handler drives
 * paging and generating-animation playback on each AssetHomeTabState.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.asset.AssetHomeHeaderSettingsActionButton
import com.miravik.kuikly.shared.components.asset.AssetHomeHeaderTextActionButton
import com.miravik.kuikly.shared.components.common.InlineExpandableText
import com.miravik.kuikly.shared.components.common.NineGridImage
import com.miravik.kuikly.shared.components.common.PlayIcon
import com.miravik.kuikly.shared.components.common.SkeletonGrid
import com.miravik.kuikly.shared.model.AssetGeneratingAnimationPlaybackConfig
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.LoopDirectivesView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.Mask
import com.tencent.kuikly.core.views.PAG
import com.tencent.kuikly.core.views.PAGScaleMode
import com.tencent.kuikly.core.views.TabItem
import com.tencent.kuikly.core.views.Tabs
import com.tencent.kuikly.core.views.TabsView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.WaterfallList
import com.tencent.kuikly.core.views.WaterfallListAttr
import com.tencent.kuikly.core.views.WaterfallListEvent
import com.tencent.kuikly.core.views.WaterfallListView
import kotlin.ranges.coerceAtLeast

/**
 * Renders the profile header in this order: avatar row with name and ID, intro, then stats and
 * actions. The outer view reports its measured height to the context on every layout change. The
 * height the context holds therefore follows the real header, including growth and shrinkage when
 * the intro expands or collapses.
 */
fun ViewContainer<*, *>.renderProfileSection(
    ctx: AssetHomeProfileSectionContext,
) {
    View {
        attr {
            // The top offset comes from the context rather than a literal, so the spacing above
            // the header is decided there.
            marginTop(ctx.profileContentTopMargin())
        }
        event {
            layoutFrameDidChange { frame ->
                ctx.updateProfileSectionHeight(frame.height)
            }
        }
        // 个人信息
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            // 头像
            View {
                // An 80pt square with radius 40 and overflow clipping makes a circle, and every
                // avatar image is clipped to it. The faint white fill is all that shows when none
                // of the image branches below renders.
                attr {
                    width(80f)
                    height(80f)
                    borderRadius(40f)
                    overflow(true)
                    backgroundColor(Color.WHITE.opacity(0.05f))
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    // The click sits on the container rather than on an image, so it fires in
                    // every branch, including when no image is drawn at all.
                    click {
                        ctx.requestOpenAvatarPreview()
                    }
                }
                // Branch order matters. In OTHER mode the remote avatar wins over the default one,
                // and the profile's own avatar string is used only when neither of those applies,
                // which always includes SELF mode. If every condition is false, only the empty
                // translucent circle remains.
                vif({
                    ctx.pageMode() == AssetHomeMode.OTHER && ctx.shouldShowRemoteProfileAvatar()
                }) {
                    Image {
                        attr {
                            width(80f)
                            height(80f)
                            src(ctx.profileAvatarSource())
                            resizeCover()
                        }
                        event {
                            // Forwards the failed source and error code to the context. Because
                            // the branch conditions above are reactive lambdas, any state this
                            // handler changes can move the view to a different avatar branch.
                            loadFailure { failure ->
                                ctx.onProfileAvatarLoadFailure(failure.src, failure.errorCode)
                            }
                        }
                    }
                }
                velseif({
                    ctx.pageMode() == AssetHomeMode.OTHER && ctx.shouldShowDefaultProfileAvatar()
                }) {
                    Image {
                        attr {
                            width(80f)
                            height(80f)
                            src(ctx.defaultProfileAvatarSource())
                            resizeCover()
                        }
                    }
                }
                velseif({
                    // isNotBlank rejects both empty and whitespace-only avatar strings; in that
                    // case nothing is drawn inside the circle.
                    ctx.profile().avatar.isNotBlank()
                }) {
                    Image {
                        attr {
                            width(80f)
                            height(80f)
                            src(ctx.profile().avatar)
                            resizeCover()
                        }
                    }
                }
            }
            // 信息
            View {
                attr {
                    flex(1f)
                    marginLeft(16f)
                }
                Text {
                    attr {
                        text(ctx.profileName())
                        fontSize(20f)
                        lineHeight(28f)
                        fontWeightMedium()
                        color(Color(0xCCFFFFFFL))
                        // A single line keeps a long display name from pushing the ID row down.
                        lines(1)
                    }
                }
                View {
                    attr {
                        marginTop(8f)
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    event {
                        click {
                            // The whole ID row is tappable, but copying happens only in SELF mode.
                            // In OTHER mode the tap does nothing, and the copy icon below is not
                            // shown either.
                            if (ctx.pageMode() == AssetHomeMode.SELF) {
                                ctx.requestCopyUserId()
                            }
                        }
                    }
                    Text {
                        attr {
                            applyProfileIdText(ctx)
                        }
                    }
                    vif({ ctx.pageMode() == AssetHomeMode.SELF }) {
                        renderCopyIcon()
                    }
                }
            }
        }
        View {
            renderIntroSection(ctx)
        }
        View {
            renderProfileStatsAndActions(ctx)
        }
    }
}

/**
 * Configures one WaterfallListView for a tab. It stores the list's ref on the state, applies the
 * list attributes and scroll events, renders one cell per entry in state.items, and appends a
 * footer. The two footer branches are exclusive: while another page is loading, the loading row
 * wins over the end-of-list hint.
 */
private fun renderMediaPageWaterfall(
    state: AssetHomeTabState,
    context: AssetHomeMediaSectionContext,
    key: AssetHomeContentKey,
    it: WaterfallListView,
) {
    it.apply {
        // The ref is kept on the tab state, so any code holding that state can address this
        // particular list instance.
        ref { ref -> renderMediaPageTabRef(state, ref) }
    }
    it.attr {
        renderMediaPageListAttr(context, this)
    }
    it.event {
        renderMediaPageListEvent(state, context, key, this)
    }
    // Cells follow state.items reactively. The loop index is handed to the item renderer, which
    // receives it twice.
    it.vforIndex({
        state.items
    }) { item, index, _ ->
        renderMediaPageItems(context, state, key, this, item, index)
    }
    it.vif({
        state.isLoadingMore
    }) {
        renderMediaPageLoadingMore(context, this)
    }
    // 已加载完且列表非空时的底部提示
    it.velseif({
        // The hint needs a finished load, no next page and at least one item. A loaded but empty
        // list never reaches this point, because renderMediaPage shows its empty-state branch
        // instead of the waterfall.
        state.isLoaded && !state.hasNext && !state.items.isEmpty()
    }) {
        renderMediaPageEmptyHint(context, this)
    }
}

private fun renderMediaPageTabRef(state: AssetHomeTabState, ref: ViewRef<WaterfallListView>) {
    state.listRef = ref
}

/**
 * Three columns with 4pt gaps. The padding matches the SkeletonGrid in renderMediaPage (0 at the
 * top, 16 on each side, the context's bottom padding), so the skeleton and the real grid line up
 * when one replaces the other.
 */
private fun renderMediaPageListAttr(context: AssetHomeMediaSectionContext, attr: WaterfallListAttr) = with(attr) {
    width(context.pageViewWidth())
    height(context.contentHeight())
    listWidth(context.pageViewWidth())
    columnCount(3)
    lineSpacing(4f)
    itemSpacing(4f)
    contentPadding(0f, 16f, context.bottomPadding(), 16f)
    // With three columns, a maximum index of 8 covers the first three full rows of the grid.
    firstContentLoadMaxIndex(8)
    preloadViewDistance(context.waterfallPreloadDistance())
    // The two-argument bounce setting is used only when the context allows bottom bounce on items;
    // otherwise bouncing is switched off.
    if (context.shouldEnableItemBottomBounce()) {
        bouncesEnable(true, true)
    } else {
        bouncesEnable(false)
    }
    showScrollerIndicator(false)
    // Forward scrolling goes to the enclosing scroller first, and backward scrolling goes to this
    // list first, so the parent and the grid take turns consuming a drag.
    nestedScroll(KRNestedScrollMode.PARENT_FIRST, KRNestedScrollMode.SELF_FIRST)
}

/**
 * Both callbacks pass the current viewport to updateGeneratingAnimationPlayback, so the state can
 * decide which generating cards should animate. The layout callback has no scroll offset of its
 * own. It reuses lastScrollOffsetY saved by the scroll handler, so a resize before any scroll uses
 * whatever initial offset the state holds.
 */
private fun renderMediaPageListEvent(
    state: AssetHomeTabState,
    context: AssetHomeMediaSectionContext,
    key: AssetHomeContentKey,
    event: WaterfallListEvent,
) = with(event) {
    layoutFrameDidChange { frame ->
        state.updateGeneratingAnimationPlayback(
            state.lastScrollOffsetY,
            frame.height,
            generatingAnimationPlaybackConfig(context)
        )
    }
    scroll { params ->
        state.lastScrollOffsetY = params.offsetY
        // Saved for other readers of the state; only the offset is reused inside this file, by the
        // layout callback above.
        state.lastContentHeight = params.contentHeight
        state.updateGeneratingAnimationPlayback(
            params.offsetY,
            params.viewHeight,
            generatingAnimationPlaybackConfig(context)
        )
        // visibleBottom is the bottom edge of the viewport, measured in content coordinates.
        val visibleBottom = params.offsetY + params.viewHeight
        // Request the next page once per content height when close to the bottom;
        // re-arm after scrolling back far enough.
        if (params.contentHeight > 0f && visibleBottom >= params.contentHeight - 240f) {
            // Example: contentHeight 3000 and viewHeight 800. At offsetY 1960, visibleBottom is
            // 2760, which is within 240 of 3000, so one page is requested and 3000 is remembered.
            // Further scrolling at the same height requests nothing more. If new items raise
            // contentHeight to 4200, the check fires again. Scrolling back above 2680 (3000 − 320)
            // clears the remembered height. Between 2680 and 2760 nothing changes, which keeps the
            // trigger from flickering. A contentHeight of 0 never triggers a request.
            if (state.reachBottomContentHeight != params.contentHeight) {
                state.reachBottomContentHeight = params.contentHeight
                context.requestLoadNextPage.invoke(key)
            }
        } else if (visibleBottom < params.contentHeight - 320f) {
            // -1 can never equal a content height that passed the check above, since that height
            // was above 0. The next approach to the bottom therefore requests again.
            state.reachBottomContentHeight = -1f
        }
    }
}

/**
 * A new AssetHomeMediaPageItemRenderer is built for every cell. The loop index is passed for both
 * of its index parameters.
 */
private fun renderMediaPageItems(
    context: AssetHomeMediaSectionContext,
    state: AssetHomeTabState,
    key: AssetHomeContentKey,
    view: LoopDirectivesView,
    item: AssetItemUiModel,
    index: Int,
) = AssetHomeMediaPageItemRenderer(context, state, key).invoke(view, item, index, index)

/**
 * Footer row shown while the next page is loading. It uses the same width rule as the end-of-list
 * hint.
 */
private fun renderMediaPageLoadingMore(context: AssetHomeMediaSectionContext, branch: ConditionView) {
    branch.View {
        attr { loadingContainerAttr(context, this) }
        Text { loadingTextView(this) }
    }
}

/**
 * A blank ID, whether empty or whitespace only, shows "ID: --". Any other ID is appended after
 * "ID: " unchanged and kept to one line.
 */
internal fun TextAttr.applyProfileIdText(context: AssetHomeProfileSectionContext) {
    val userId = context.profile().userId
    text(if (userId.isBlank()) "ID: --" else "ID: " + userId)
    fontSize(12f)
    lineHeight(18f)
    color(Color(255, 255, 255, 0.5f))
    lines(1)
}

/**
 * A 10.5pt copy glyph centred in a 14pt box, 4pt to the right of the ID text.
 */
internal fun ConditionView.renderCopyIcon() {
    View {
        attr {
            width(14f)
            height(14f)
            marginLeft(4f)
            alignItemsCenter()
            justifyContentCenter()
        }
        Image {
            attr {
                width(10.5f)
                height(10.5f)
                src(ImageUri.commonAssets("asset_home_copy_icon.png"))
            }
        }
    }
}

/**
 * Shows the intro collapsed or expanded. Two invisible Text copies sit absolutely at the top left.
 * The unlimited copy reports the full height. The copy clipped to two lines calls
 * markIntroCanExpand once the text needs more room. Collapsed, the text is drawn through a Mask
 * that fades the end of line two under an expand action. Expanded, the full text shows with a
 * collapse label and a tap target covering the whole block. positionRelative anchors all these
 * absolute children to this container.
 */
internal fun ViewContainer<*, *>.renderIntroSection(context: AssetHomeProfileSectionContext) {
    View {
        attr {
            marginTop(16f)
            width(context.introContentWidth())
            // 40pt is two 20pt lines, so the block keeps its collapsed height even when the intro
            // is empty or a single line.
            minHeight(40f)
            positionRelative()
        }

        // Invisible full-length copy, used only to measure the expanded height
        Text {
            attr {
                positionAbsolute()
                left(0f); top(0f)
                width(context.introContentWidth())
                text(context.introText())
                fontSize(13f)
                lineHeight(20f)
                // Alpha 0 keeps this copy invisible while it still lays out. touchEnable(false)
                // lets taps reach the views above and below it.
                color(Color(255, 255, 255, 0f))
                touchEnable(false)
            }
            event {
                // Reports the height the full text takes at this width. For example, five wrapped
                // lines at a 20pt line height report 100.
                layoutFrameDidChange { measuredFrame ->
                    context.updateExpandedIntroHeight(measuredFrame.height)
                }
            }
        }

        // Invisible two-line copy that reports when the intro overflows
        Text {
            attr {
                positionAbsolute()
                left(0f); top(0f)
                width(context.introContentWidth())
                // A fixed 40pt box limited to two lines is the overflow probe. Its content width
                // is identical to the visible text, so both break lines in the same places.
                height(40f)
                text(context.introText())
                fontSize(13f)
                lineHeight(20f)
                color(Color(255, 255, 255, 0f))
                lines(2)
                lineBreakMargin(1f)
                textOverFlowClip()
            }
            event {
                onLineBreakMargin {
                    // The current text is passed along with the mark, so the context is told which
                    // intro text overflowed.
                    context.markIntroCanExpand(context.introText())
                }
            }
        }

        // Expanded state. The full text sits in normal flow, so the container grows to its height.
        // The 收起 label is pinned to the bottom right at zIndex 11. A transparent overlay at zIndex
        // 12 covers the whole block, so a tap anywhere collapses the intro and the label needs no
        // handler of its own.
        vif({ context.introExpanded() }) {
            Text {
                attr {
                    width(context.introContentWidth())
                    text(context.introText())
                    fontSize(13f)
                    lineHeight(20f)
                    color(Color(0x99FFFFFFL))
                }
            }
            Text {
                attr {
                    text("收起")
                    color(Color(0x99FFFFFFL))
                    fontSize(13f)
                    lineHeight(20f)
                    lines(1)
                    textOverFlowClip()
                    positionAbsolute()
                    right(0f)
                    bottom(0f)
                    zIndex(11)
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f); top(0f)
                    right(0f); bottom(0f)
                    zIndex(12)
                }
                event {
                    click { context.requestCollapseIntro() }
                }
            }
        }
        velse {
            // The first lambda supplies the mask shapes and the second supplies the masked
            // content. The collapsed text shows where the mask is white and disappears where it
            // turns transparent.
            Mask({ renderExpandMaskContent(context) }, { renderIntroText(context) })
        }

        // Shown only while collapsed, and only after one of the two measuring paths has marked the
        // intro expandable. An intro of two lines or fewer never gets the action.
        vif({ !context.introExpanded() && context.introCanExpand() }) {
            renderIntroExpandAction(context)
        }
    }
}

/**
 * Builds a 40pt-tall alpha mask matching the two collapsed lines. Line one is fully white. Line
 * two is white up to 106pt from the right edge. The last 106pt strip fades from white to
 * transparent by 65.8% of its width and stays clear after that. Example: for width 343, line two
 * is opaque for 237pt, fades over about 70pt and leaves about 36pt clear at the right. The expand
 * label is drawn there, at top 20 and right 0.
 */
private fun ViewContainer<*, *>.renderExpandMaskContent(context: AssetHomeProfileSectionContext) {
    View {
        attr {
            positionAbsolute()
            left(0f); top(0f)
            width(context.introContentWidth())
            height(20f)
            backgroundColor(Color.WHITE)
        }
    }
    View {
        attr {
            positionAbsolute()
            left(0f); top(20f)
            // An intro narrower than 106pt gets a zero width here instead of a negative one.
            width((context.introContentWidth() - 106f).coerceAtLeast(0f))
            height(20f)
            backgroundColor(Color.WHITE)
        }
    }

    View {
        attr {
            positionAbsolute()
            right(0f)
            top(20f)
            width(106f)
            height(20f)
            backgroundLinearGradient(
                Direction.TO_RIGHT,
                ColorStop(Color.WHITE, 0f),
                ColorStop(Color(255, 255, 255, 0f), 0.658f),
                ColorStop(Color(255, 255, 255, 0f), 1f),
            )
        }
    }
}

/**
 * Collapsed rendering through InlineExpandableText: two lines, never expanded from here, and no
 * ellipsis, so the mask fade marks the cut. Its own action is painted fully transparent, and the
 * visible 展开 comes from renderIntroExpandAction. onExpandableChange(true) is a second path that
 * marks the intro expandable, alongside the hidden two-line measuring copy.
 */
private fun ViewContainer<*, *>.renderIntroText(context: AssetHomeProfileSectionContext) {
    InlineExpandableText {
        attr {
            zIndex(0)
            width(context.introContentWidth().toFloat())
            minHeight(40f)
            text(context.introText())
            collapsedLines(2)
            expanded(false)
            expandText("展开")
            collapseText("")
            alwaysShowAction(false)
            showEllipsis(false)
            fontSize(13f)
            lineHeight(20f)
            actionSpacing(0f)
            textColor(Color(0x99FFFFFF))
            actionColor(Color(255, 255, 255, 0f))
        }
        event {
            onExpandableChange { expanded ->
                if (expanded) {
                    context.markIntroCanExpand(context.introText())
                }
            }
        }
    }
}

/**
 * Places the 展开 label at the right end of the second line (top 20), above the text at zIndex 11.
 * The overlay below sits higher at zIndex 12 and spans the whole intro, so it takes every tap,
 * whether on the label or on the text.
 */
private fun ConditionView.renderIntroExpandAction(context: AssetHomeProfileSectionContext) {
    Text {
        attr {
            text("展开")
            color(Color(0x99FFFFFF))
            fontSize(13f)
            lineHeight(20f)
            lines(1)
            textOverFlowClip()
            positionAbsolute()
            right(0f)
            top(20f)
            zIndex(11)
        }
    }
    // Transparent overlay that expands the intro when tapped
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            right(0f)
            bottom(0f)
            zIndex(12)
        }
        event {
            click {
                context.requestExpandIntro()
            }
        }
    }
}

/**
 * Bottom-aligned row: three stat columns on the left take the free width, and an action area sits
 * on the right. SELF mode shows edit-profile and settings buttons. In any other mode, and only
 * when the context allows, a follow button is shown whose style depends on the follow state.
 */
private fun DivView.renderProfileStatsAndActions(context: AssetHomeProfileSectionContext) {
    attr {
        marginTop(16f)
        padding(bottom = 8f)
        flexDirectionRow()
        alignItemsFlexEnd()
        justifyContentSpaceBetween()
    }
    View {
        attr {
            flexDirectionRow()
            flex(1f)
        }
        // The context must answer statCountAt, statLabelAt and canOpenFollowList for indexes 0, 1
        // and 2. Columns after the first are 32pt apart.
        repeat(3) { index ->
            View {
                attr {
                    if (index > 0) {
                        marginLeft(32f)
                    }
                }
                // This is a plain if, so whether a column is tappable is fixed when the subtree is
                // built. It is not checked again if the context's answer changes later.
                if (context.canOpenFollowList(index)) {
                    event {
                        click {
                            context.requestOpenFollowList(index)
                        }
                    }
                }
                Text {
                    attr {
                        text(context.formatCount(context.statCountAt(index)))
                        fontSize(15f)
                        lineHeight(22f)
                        fontWeightMedium()
                        color(Color(0xCCFFFFFF))
                    }
                }
                Text {
                    attr {
                        text(context.statLabelAt(index))
                        fontSize(13f)
                        lineHeight(18f)
                        color(Color(0x99FFFFFF))
                    }
                }
            }
        }
    }
    // The mode check is reactive. Switching between SELF and other modes swaps the whole action
    // area.
    vif({ context.pageMode() == AssetHomeMode.SELF }) {
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            AssetHomeHeaderTextActionButton(
                text = "编辑资料",
                marginRight = 8f,
            ) {
                context.requestOpenEditProfile()
            }
            AssetHomeHeaderSettingsActionButton {
                context.requestOpenSettingsPage()
            }
        }
    }
    velse {
        vif({ context.shouldShowFollowAction() }) {
            // vbind rebuilds this block whenever followType changes, and that rebuild is what lets
            // the plain if below switch styles. When isCurrentUserFollowing is true, a header text
            // button is shown; otherwise a white filled pill with dark text. Both call
            // requestOpenFollowAction.
            vbind({ context.profile().followType }) {
                if (isCurrentUserFollowing(context.profile().followType)) {
                    AssetHomeHeaderTextActionButton(
                        text = context.followActionText(),
                        onClick = {
                            context.requestOpenFollowAction()
                        },
                    )
                } else {
                    View {
                        attr {
                            profileContainerAttr()
                        }
                        event {
                            profileContainerEvent(context)
                        }
                        Text {
                            profileFollowText(context)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Style of the white filled follow pill: 7pt vertical and 10pt horizontal padding, with 6pt
 * corners.
 */
private fun DivAttr.profileContainerAttr() {
    padding(top = 7f, right = 10f, bottom = 7f, left = 10f)
    borderRadius(6f)
    backgroundColor(Color.WHITE)
}

private fun DivEvent.profileContainerEvent(context: AssetHomeProfileSectionContext) {
    click {
        context.requestOpenFollowAction()
    }
}

private fun TextView.profileFollowText(context: AssetHomeProfileSectionContext) {
    attr {
        text(context.followActionText())
        fontSize(13f)
        lineHeight(18f)
        fontWeightMedium()
        color(Color(0xFF111111L))
    }
}

/**
 * Renders the sticky tab area. The first row holds the 39pt top tabs, with a 1pt divider and a 1pt
 * indicator on the selected tab. Below it is an 18pt row of media sub-tabs, with a source-filter
 * button on the right for some top tabs. The measured height is reported through
 * updateStickyTabsHeight. Both tab rows live inside vbind blocks, so each Tabs view is rebuilt,
 * with a freshly computed default index, whenever what it binds to changes.
 */
fun ViewContainer<*, *>.renderStickyTabsSection(
    ctx: AssetHomeStickyTabsSectionContext,
) {
    View {
        attr {
            width(ctx.pageViewWidth().toFloat())
            backgroundColor(Color(0xFF111111L))
            padding(bottom = 16f)
        }
        event {
            layoutFrameDidChange { frame ->
                ctx.updateStickyTabsHeight(frame.height)
            }
        }
        View {
            attr {
                padding(left = 16f, right = 16f)
            }

            View {
                attr {
                    width(ctx.stickyTabsWidth().toFloat())
                    height(39f)
                }
                // The divider spans the full row at the bottom. Each tab's indicator is drawn at
                // the same bottom 1pt, so the selected tab's brighter line covers the divider
                // there.
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        bottom(0f)
                        height(1f)
                        backgroundColor(Color(0x1AFFFFFFL))
                    }
                }

                vbind({ ctx.availableTopTabs() }) {
                    Tabs {
                        attr {
                            width(ctx.stickyTabsWidth().toFloat())
                            height(39f)
                            // indexOf returns -1 when the current top tab is not in the list.
                            // Coercing that to 0 selects the first tab instead of passing an
                            // invalid index.
                            defaultInitIndex(
                                ctx.availableTopTabs()
                                    .indexOf(ctx.currentTopTab())
                                    .coerceAtLeast(0),
                            )
                            scrollParams(ctx.topTabsScrollParams())
                            indicatorInTabItem {
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(0f)
                                        right(0f)
                                        bottom(0f)
                                        height(1f)
                                        backgroundColor(Color(0xCCFFFFFFL))
                                    }
                                }
                            }
                        }
                        // A plain forEach inside the vbind block. The set of TabItems is rebuilt
                        // only when availableTopTabs changes. Each tab has the width the context
                        // gives it, and tapping a tab asks the context to select it.
                        ctx.availableTopTabs().forEach { tab ->
                            TabItem { state ->
                                attr {
                                    width(ctx.stickyTopTabWidth().toFloat())
                                    height(39f)
                                    alignItemsCenter()
                                    justifyContentCenter()
                                }
                                event {
                                    click {
                                        ctx.requestSelectTopTab(tab)
                                    }
                                }
                                Text {
                                    attr {
                                        text(tab.label)
                                        fontSize(15f)
                                        lineHeight(22f)
                                        if (state.selected) {
                                            fontWeightMedium()
                                        }
                                        // Tabs supplies the selected flag. The selected label is
                                        // medium weight with the brighter of the two white tints.
                                        color(if (state.selected) Color(0xCCFFFFFF) else Color(0x99FFFFFF))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 子分类切换：随当前一级 Tab 和来源筛选重新绑定
            View {
                attr {
                    width(ctx.stickyTabsWidth().toFloat())
                    height(18f)
                    marginTop(16f)
                }
                vbind({
                    // Joining the tab key and the filter label into one string gives vbind a
                    // single value to compare. For example, a key of "a" with label "b" binds
                    // "a:b", and a change on either side rebuilds the block.
                    ctx.currentTopTab().key + ":" + ctx.sourceFilterLabel()
                }) {
                    // The list is read inside the block, so the rebuilt Tabs always gets the media
                    // tabs for the new top tab.
                    val list = ctx.currentMediaTabs()
                    Tabs {
                        stickyTabsContent(list, ctx)
                    }
                }
                // 仅 ASSETS 和 COLLECTION Tab 显示来源切换按钮
                vif({
                    ctx.currentTopTab() == AssetHomeTopTab.ASSETS ||
                        ctx.currentTopTab() == AssetHomeTopTab.COLLECTION
                }) {
                    sourceFilterVif(ctx)
                }
            }
        }
    }
}

// Builds the media grid page with its loading, failure, empty and waterfall states,
// and wires the waterfall scroll and layout callbacks.

private fun ViewContainer<*, *>.renderMediaPage(
    context: AssetHomeMediaSectionContext,
    key: AssetHomeContentKey
) {
    // The state is looked up once when the page is built, and every reactive condition below reads
    // that same object. Branch priority: first-load skeleton, then the full-page error (only with
    // no items), then the empty state once loaded with no items, and otherwise the grid. An error
    // that arrives while items exist keeps the grid and adds an inline 加载失败 row.
    val state = context.stateFor.invoke(key)
    View {
        attr {
            width(context.pageViewWidth())
            height(context.contentHeight())
            backgroundColor(Color(0xFF111111))
        }
        // The skeleton copies the grid's column count, card size, gaps and padding, so the real
        // cards appear where the placeholders were.
        vif({ state.showFirstLoadSkeleton }) {
            SkeletonGrid {
                attr {
                    containerWidth = context.pageViewWidth()
                    containerHeight = context.contentHeight()
                    columnCount = 3
                    itemWidth = context.cardWidth()
                    itemHeight = context.cardHeight()
                    columnGap = 4f
                    rowGap = 4f
                    paddingLeft = 16f
                    paddingRight = 16f
                    paddingTop = 0f
                    paddingBottom = context.bottomPadding()
                    cornerRadius = 2f
                }
            }
        }
        // Full-page error only when nothing has been loaded for this tab. Items already present
        // keep the grid visible.
        velseif({ state.errorMessage != null && state.items.isEmpty() }) {
            View {
                attr {
                    width(context.pageViewWidth())
                    flexDirectionColumn()
                    alignItemsCenter()
                    padding(top = 80f, left = 24f, right = 24f)
                }
                Image {
                    attr {
                        size(80f, 80f)
                        src(ImageUri.commonAssets("asset_home_failed.png"))
                    }
                }
                Text {
                    attr {
                        marginTop(12f)
                        text("服务器连接失败，请稍后重试")
                        fontSize(13f)
                        lineHeight(18f)
                        color(Color(0x99FFFFFF))
                        textAlignCenter()
                    }
                }
                View {
                    attr {
                        marginTop(24f)
                        padding(11f, 16f, 11f, 16f)
                        borderRadius(12f)
                        backgroundColor(Color.WHITE)
                    }
                    event {
                        // Retry is scoped to this page's key, so only this tab reloads.
                        click { context.requestRetryTab.invoke(key) }
                    }
                    Text {
                        attr {
                            text("重试")
                            fontSize(15f)
                            lineHeight(22f)
                            fontWeightMedium()
                            color(Color(0xFF111111))
                            textAlignCenter()
                        }
                    }
                }
            }
        }
        velseif({ state.isLoaded && state.items.isEmpty() }) {
            // The config is fetched when this branch renders, so every page shares whatever the
            // context returns at that moment.
            renderEmptyState(context, context.emptyStateConfig.invoke())
        }
        velse {
            WaterfallList {
                renderMediaPageWaterfall(state, context, key, this)
                // This check is independent of the footer branches inside the waterfall. The
                // failure row is appended after whichever footer is showing.
                vif({ state.errorMessage != null }) {
                    View {
                        attr {
                            width(context.pageViewWidth())
                            allCenter()
                        }
                        Text {
                            attr {
                                text("加载失败")
                                fontSize(13f)
                                lineHeight(18f)
                                color(Color(0x99FFFFFF))
                                textAlignCenter()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The width is the page width minus 16pt on each side. For example, 375 gives 343. The floor of 1
 * keeps a zero or very narrow page width from producing a non-positive width.
 */
internal fun DivView.loadingContainerAttr(
    context: AssetHomeMediaSectionContext,
    attr: DivAttr
) {
    attr.width((context.pageViewWidth() - 32f).coerceAtLeast(1f))
    attr.padding(
        top = 12f,
        bottom = 24f
    )
    attr.alignItemsCenter()
    attr.justifyContentCenter()
}

internal fun DivView.loadingTextView(view: TextView) {
    view.attr {
        text("加载中...")
        fontSize(12f)
        color(Color(0x66FFFFFF)) // 40%
    }
}

/**
 * End-of-list hint. It uses the same width rule as the loading row, with more bottom padding.
 */
private fun renderMediaPageEmptyHint(
    context: AssetHomeMediaSectionContext,
    branch: ConditionView
) {
    branch.View {
        attr {
            width((context.pageViewWidth() - 32f).coerceAtLeast(1f))
            padding(
                top = 20f,
                bottom = 40f
            )
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text("- 没有更多内容了 -")
                fontSize(12f)
                color(Color(0x66FFFFFF)) // 40%
                textAlignCenter()
            }
        }
    }
}

/**
 * Draws one card chosen by model.status. GENERATING shows the generating overlay with the item
 * label. FAILED shows an icon with the label. SUCCESS draws a preview, adds a play badge for
 * videos, and may keep a generating overlay on top. The when is plain Kotlin, so a status change
 * needs this card to be built again. The autoplay decision, by contrast, is a lambda read
 * reactively.
 */
internal fun ViewContainer<*, *>.renderMediaCard(
    context: AssetHomeMediaSectionContext,
    state: AssetHomeTabState,
    model: AssetItemUiModel,
    width: Float,
    height: Float,
    autoPlayEnabled: () -> Boolean
) {
    View {
        attr {
            // Successful nine-grid items use the page background colour, so the bands above and
            // below their centred square blend into the page. All other cards use a slightly
            // lighter grey.
            val keepBrandBlack = model.status == AssetItemStatus.SUCCESS && isNineGridItem(model)
            width(width)
            height(height)
            borderRadius(2f)
            overflow(true)
            backgroundColor(
                if (keepBrandBlack) {
                    Color(0xFF111111)
                } else {
                    Color(0xFF1D1D1D)
                }
            )
        }
        event {
            click {
                // Taps are forwarded for every status. The context decides what a tap on a
                // generating or failed item does.
                context.handleItemTap(model)
            }
        }
        when (model.status) {
            AssetItemStatus.GENERATING -> {
                // Animation needs both the caller's autoPlayEnabled flag and the state's per-item
                // check. Either one alone is not enough.
                renderGeneratingMediaOverlay(
                    width = width,
                    height = height,
                    copy = context.itemLabel(model),
                    shouldAutoPlay = {
                        autoPlayEnabled() && state.shouldAutoPlayGeneratingAnimation(model, 9)
                    }
                )
            }
            AssetItemStatus.FAILED -> {
                View {
                    attr {
                        width(width)
                        height(height)
                        backgroundColor(Color(0xFF1D1D1D))
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    Image {
                        attr {
                            width(40f)
                            height(40f)
                            src(ImageUri.commonAssets("asset_home_failed.png"))
                        }
                    }
                    Text {
                        attr {
                            marginTop(8f)
                            // The label is inset 8pt on each side. The floor of 1 keeps very small
                            // cards from getting a non-positive width.
                            width((width - 16f).coerceAtLeast(1f))
                            text(context.itemLabel(model))
                            fontSize(12f)
                            lineHeight(18f)
                            color(Color(0x66FFFFFF)) // 40%
                            textAlignCenter()
                        }
                    }
                }
            }
            AssetItemStatus.SUCCESS -> {
                val isNineGridItem = isNineGridItem(model)
                val nineGridComposedThumbnailUrl = nineGridComposedImageUrl(model)
                val nineGridSourceImageUrls = nineGridSourceImageUrls(model)
                // A non-blank composed nine-grid URL takes priority over the item's own
                // thumbnailUrl.
                val displayThumbnailUrl = if (nineGridComposedThumbnailUrl.isBlank()) {
                    model.thumbnailUrl
                } else {
                    nineGridComposedThumbnailUrl
                }
                // Order of preview choices: a nine-grid item with source images but no composed
                // URL gets the mosaic; otherwise any display URL gets an image; otherwise a video
                // gets a black block; otherwise the 暂无预览 box is shown.
                if (
                    isNineGridItem &&
                    nineGridComposedThumbnailUrl.isBlank() &&
                    nineGridSourceImageUrls.isNotEmpty()
                ) {
                    // 尚无合成图时，在卡片内垂直居中的正方形区域里按九宫格展示源图
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            // Centres a width-sized square vertically. Example: width 120 and
                            // height 160 give top 20. If height is less than width, top becomes
                            // negative and the card's overflow clipping cuts the square.
                            top((height - width) / 2f)
                            width(width)
                            height(width)
                            borderRadius(2f)
                            overflow(true)
                            backgroundColor(Color(0xFF111111)) // 未返回图片前兜底背景
                        }
                        NineGridImage {
                            attr {
                                width(width)
                                height(width)
                                imageUrls = nineGridSourceImageUrls
                                targetEdge = width
                                cornerRadius = 2f
                                cellGap = 1f
                                backgroundColor = 0xFF111111
                                enableLoadEvents = true
                            }
                            event {
                                onLoadSuccess { params ->
                                    val successImageUrl = model.thumbnailUrl.ifBlank { params.src }
                                    state.markSuccessThumbnailLoaded(model, successImageUrl)
                                }
                                onLoadFailure { params ->
                                    val failedImageUrl = model.thumbnailUrl.ifBlank { params.src }
                                    state.markSuccessThumbnailLoadFailed(model, failedImageUrl)
                                }
                            }
                        }
                    }
                } else if (displayThumbnailUrl.isNotBlank()) {
                    if (isNineGridItem) {
                        View {
                            attr {
                                positionAbsolute()
                                left(0f)
                                top((height - width) / 2f)
                                width(width)
                                height(width)
                                borderRadius(2f)
                                overflow(true)
                                backgroundColor(Color(0xFF111111)) // 未返回图片前兜底背景
                            }
                            // Nine-grid items are shown whole inside the square with contain
                            // scaling, not cropped to the card.
                            thumbnailFit(width, displayThumbnailUrl, state, model)
                        }
                    } else {
                        // Ordinary thumbnails fill the full card with cover scaling, which crops
                        // to the card's aspect ratio.
                        thumbnailCover(width, height, displayThumbnailUrl, state, model)
                    }
                } else if (model.type == "video") {
                    renderPendingPreviewPlaceholder(
                        width = width,
                        height = height
                    )
                } else {
                    placeholder(width, height)
                }
                // Added after the preview, so the badge is drawn above whichever preview branch
                // ran.
                if (model.type == "video") {
                    playIconOverlay()
                }
                // Reactive, so the overlay can sit over a successful preview and be removed later
                // without rebuilding the card.
                vif({
                    state.shouldKeepGeneratingOverlay(model)
                }) {
                    generatingOverlayVif(
                        width,
                        height,
                        autoPlayEnabled,
                        state,
                        model
                    )
                }
            }
        }
    }
}

/**
 * Fills the sub-tab Tabs view. A current tab that is not in the list falls back to index 0. Items
 * have no fixed width and sit 32pt apart. The selected label is pure white and medium weight; the
 * others are dimmer.
 */
private fun TabsView.stickyTabsContent(
    list: List<AssetHomeMediaTab>,
    ctx: AssetHomeStickyTabsSectionContext,
) {
    attr {
        width(ctx.stickyTabsWidth())
        height(18f)
        defaultInitIndex(maxOf(list.indexOf(ctx.currentMediaTab()), 0))
        scrollParams(ctx.mediaTabsScrollParams())
    }
    list.forEachIndexed { index, tab ->
        TabItem { state ->
            attr {
                if (index > 0) marginLeft(32f)
                height(18f)
            }
            event {
                click {
                    ctx.requestSelectMediaTab(tab)
                }
            }
            Text {
                attr {
                    text(tab.label)
                    fontSize(13f)
                    lineHeight(18f)
                    if (state.selected) {
                        fontWeightMedium()
                    }
                    color(if (state.selected) Color.WHITE else Color(0x99FFFFFFL))
                }
            }
        }
    }
}

/**
 * A button absolutely positioned over the right end of the sub-tab row, spanning its full height.
 * It shows the current source label, followed by an arrow that points down while
 * isSourceFilterVisible is true and up otherwise. Tapping it asks the context to open the filter.
 */
private fun ConditionView.sourceFilterVif(
    ctx: AssetHomeStickyTabsSectionContext,
) {
    View {
        attr {
            positionAbsolute()
            right(0f)
            top(0f)
            bottom(0f)
            flexDirectionRow()
            alignItemsCenter()
        }
        event {
            click {
                ctx.requestOpenSourceFilter()
            }
        }
        Text {
            attr {
                text("来源: ${ctx.sourceFilterLabel()}")
                fontSize(13f)
                lineHeight(18f)
                color(Color(0xCCFFFFFFL))
            }
        }
        Image {
            attr {
                marginLeft(5f)
                marginRight(5f)
                width(8f)
                height(4f)
                src(
                    ImageUri.commonAssets(
                        if (ctx.isSourceFilterVisible()) "asset_home_source_filter_arrow_down.png"
                        else "asset_home_source_filter_arrow_up.png"
                    )
                )
            }
        }
    }
}

/**
 * Builds one page for every media tab of every available top tab, in list order. For example, top
 * tabs with 3 and 2 media tabs give 5 pages. These are plain loops, so the set of pages is fixed
 * when this is built.
 */
internal fun ViewContainer<*, *>.renderMediaPageList(
    ctx: AssetHomeMediaSectionContext,
) {
    ctx.availableTopTabs().forEach { topTab ->
        ctx.mediaTabsFor(topTab).forEach { tab ->
            renderMediaPage(ctx, AssetHomeContentKey(topTab, tab))
        }
    }
}

/**
 * Empty-state page: icon, the config's title, and a 去创作 button when showCreateAction is set. That
 * flag is read with a plain if, so it applies when the branch is built.
 */
private fun ViewContainer<*, *>.renderEmptyState(
    context: AssetHomeMediaSectionContext,
    config: AssetEmptyStateConfig,
) {
    View {
        attr {
            width(context.pageViewWidth())
            flexDirectionColumn()
            alignItemsCenter()
            padding(top = 80f, left = 24f, right = 24f)
        }
        Image {
            attr {
                width(80f)
                height(80f)
                src(ImageUri.commonAssets("asset_home_empty.png"))
            }
        }
        Text {
            attr {
                marginTop(12f)
                text(config.title)
                fontSize(13f)
                lineHeight(18f)
                color(Color(0x99FFFFFFL))
                textAlignCenter()
            }
        }
        if (config.showCreateAction) {
            View {
                attr {
                    marginTop(24f)
                    paddingTop(11f)
                    paddingBottom(11f)
                    paddingLeft(16f)
                    paddingRight(16f)
                    borderRadius(12f)
                    backgroundColor(Color.WHITE)
                }
                event {
                    click {
                        context.requestOpenCreatePage()
                    }
                }
                Text {
                    renderEmptyStateActionLabel(this)
                }
            }
        }
    }
}

private fun renderEmptyStateActionLabel(view: TextView) {
    view.attr {
        text("去创作")
        fontSize(15f)
        lineHeight(22f)
        fontWeightMedium()
        color(Color(0xFF111111))
        textAlignCenter()
    }
}

// Prefers the trimmed CDN url, falls back to the plain url, and keeps at most nine.
private fun nineGridSourceImageUrls(model: AssetItemUiModel): List<String> {
    // Example: sources (cdn " ", url "a"), (cdn "b", url "c") and (cdn "", url "") give ["a",
    // "b"]. A null relation or a null list gives an empty list, which makes the caller skip the
    // mosaic.
    return model.nineGridRelation?.sourceAssets
        ?.map { asset -> asset.cdnUrl.trim().ifBlank { asset.url.trim() } }
        ?.filter { it.isNotBlank() }
        ?.take(9)
        .orEmpty()
}

/**
 * Square image with contain scaling for nine-grid thumbnails. It reports load results keyed the
 * same way as the mosaic.
 */
private fun ViewContainer<*, *>.thumbnailFit(
    size: Float,
    url: String,
    state: AssetHomeTabState,
    model: AssetItemUiModel
) {
    Image {
        attr {
            width(size)
            height(size)
            src(url)
            resizeContain()
        }
        event {
            loadSuccess {
                state.markSuccessThumbnailLoaded(model, model.thumbnailUrl.ifBlank { it.src })
            }
            loadFailure {
                state.markSuccessThumbnailLoadFailed(model, model.thumbnailUrl.ifBlank { it.src })
            }
        }
    }
}

/**
 * Full-card image with cover scaling. Load results go to the state under model.thumbnailUrl, or
 * under the loaded src when that is blank.
 */
private fun ViewContainer<*, *>.thumbnailCover(
    width: Float,
    height: Float,
    url: String,
    state: AssetHomeTabState,
    model: AssetItemUiModel
) {
    Image {
        attr {
            width(width)
            height(height)
            src(url)
            resizeCover()
        }
        event {
            loadSuccess {
                state.markSuccessThumbnailLoaded(model, model.thumbnailUrl.ifBlank { it.src })
            }
            loadFailure {
                state.markSuccessThumbnailLoadFailed(model, model.thumbnailUrl.ifBlank { it.src })
            }
        }
    }
}

/**
 * Shown for successful non-video items that have no usable preview URL.
 */
private fun ViewContainer<*, *>.placeholder(width: Float, height: Float) {
    View {
        attr {
            width(width)
            height(height)
            backgroundColor(Color(0x0DFFFFFF))
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text("暂无预览")
                fontSize(11f)
                color(Color(0x66FFFFFF))
            }
        }
    }
}

/**
 * A 15pt play badge, inset 8pt from the top and right. It relies on the card's own bounds for
 * absolute positioning.
 */
private fun ViewContainer<*, *>.playIconOverlay() {
    View {
        attr {
            positionAbsolute()
            top(8f)
            right(8f)
            width(15f)
            height(15f)
        }
        PlayIcon {}
    }
}

/**
 * Overlay variant for successful items. It uses the same autoplay rule as the GENERATING branch,
 * but shows no label text.
 */
private fun ConditionView.generatingOverlayVif(
    width: Float,
    height: Float,
    shouldShowGeneratingAnimation: () -> Boolean,
    state: AssetHomeTabState,
    model: AssetItemUiModel
) {
    renderGeneratingMediaOverlay(width, height) {
        shouldShowGeneratingAnimation() && state.shouldAutoPlayGeneratingAnimation(model, 9)
    }
}

/**
 * An item counts as nine-grid if it has a composed asset or a non-empty list of source assets. A
 * null relation gives false.
 */
private fun isNineGridItem(model: AssetItemUiModel): Boolean {
    return model.nineGridRelation?.composedAsset != null ||
        !model.nineGridRelation?.sourceAssets.isNullOrEmpty()
}

/**
 * Prefers the trimmed CDN URL, then the trimmed plain URL. It returns an empty string when there
 * is no relation, no composed asset, or both URLs are blank.
 */
private fun nineGridComposedImageUrl(model: AssetItemUiModel): String {
    return model.nineGridRelation
        ?.composedAsset
        ?.let { it.cdnUrl.trim().ifBlank { it.url.trim() } }
        .orEmpty()
}

/**
 * Full-area overlay. A background image covers the card, and a centred column holds the animation,
 * or a blank box of the same size, with an optional label below it. shouldAutoPlay is read inside
 * vif, so playback can start and stop without rebuilding the card. A blank copy string adds no
 * label.
 */
private fun ViewContainer<*, *>.renderGeneratingMediaOverlay(
    width: Float,
    height: Float,
    copy: String = "",
    shouldAutoPlay: () -> Boolean
) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(width)
            height(height)
        }
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(width)
                height(height)
                src(ImageUri.commonAssets(GENERATING_OVERLAY_BG_ASSET))
                resizeCover()
            }
        }
        View {
            attr {
                width(width)
                height(height)
                alignItemsCenter()
                justifyContentCenter()
            }
            vif({ shouldAutoPlay() }) {
                PAG {
                    attr {
                        width(GENERATING_OVERLAY_ICON_SIZE)
                        height(GENERATING_OVERLAY_ICON_SIZE)
                        src(ImageUri.commonAssets(GENERATING_OVERLAY_ASSET))
                        // A PAG repeat count of 0 loops the animation for as long as this branch
                        // is shown.
                        repeatCount(0)
                        scaleMode(PAGScaleMode.LETTER_BOX)
                    }
                }
            }
            // Keeps the same footprint as the animation while it is not playing.
            velse {
                View {
                    attr {
                        width(GENERATING_OVERLAY_ICON_SIZE)
                        height(GENERATING_OVERLAY_ICON_SIZE)
                    }
                }
            }
            if (copy.isNotBlank()) {
                Text {
                    attr {
                        marginTop(8f)
                        width((width - 16f).coerceAtLeast(1f))
                        text(copy)
                        fontSize(12f)
                        lineHeight(18f)
                        color(Color(0x99FFFFFF))
                        textAlignCenter()
                    }
                }
            }
        }
    }
}

/**
 * Black block filling the card, used for successful videos that have no preview URL yet.
 */
private fun ViewContainer<*, *>.renderPendingPreviewPlaceholder(width: Float, height: Float) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(width)
            height(height)
            backgroundColor(Color.BLACK)
        }
    }
}

/**
 * Builds a new config on every layout and scroll callback. Only cardHeight is read from the
 * context; the other arguments are fixed literals.
 */
private fun generatingAnimationPlaybackConfig(context: AssetHomeMediaSectionContext): AssetGeneratingAnimationPlaybackConfig {
    return AssetGeneratingAnimationPlaybackConfig(
        3,
        context.cardHeight(),
        4f,
        9,
        1
    )
}

private const val GENERATING_OVERLAY_ASSET = "staring.pag"
private const val GENERATING_OVERLAY_BG_ASSET = "asset_home_loading_background.png"
private const val GENERATING_OVERLAY_ICON_SIZE = 24f
