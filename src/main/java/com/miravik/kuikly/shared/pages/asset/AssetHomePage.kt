/*
 * Builds an asset home screen in layers: a header background, an outer scroller holding
 * pull-to-refresh, a profile section, sticky tabs and a horizontally paged media list, then a top
 * bar, a publish-success popup, an unfollow confirmation dialog and a source filter sheet drawn
 * over it. Every value and callback goes through one lazily created AssetHomePageViewModel, read
 * inside lambdas so views rebind when model fields change. Lifecycle and pager events are
 * forwarded to the model. Appear and disappear go through one selected flag, so the model gets a
 * single onPageDidAppear or onPageDidDisappear per real change, and subclasses can take over that
 * switching.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.asset.AssetHomeCompactFollowActionButton
import com.miravik.kuikly.shared.components.asset.AssetPublishSuccessPopup
import com.miravik.kuikly.shared.components.common.ConfirmAlertDialog
import com.miravik.kuikly.shared.components.common.PullRefreshHeader
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Hover
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TransitionType
import com.tencent.kuikly.core.views.TransitionView
import com.tencent.kuikly.core.views.View

/**
 * Open so subclasses can reuse the layout and drive selection, scrolling, refresh and sizing
 * through the protected helpers below.
 */
open class AssetHomePage : BasePager() {

    /**
     * Built on first access with the page itself as argument, so created() and body() share the
     * same instance.
     */
    protected val vm by lazy { AssetHomePageViewModel(this) }
    /**
     * Starts false, so the first setAssetContentSelected(true) reaches the model and a matching
     * false later undoes it.
     */
    private var assetContentSelected = false

    override fun created() {
        super.created()
        // The base pager is set up before the model starts its own creation work.
        vm.onCreated()
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Subclasses that return false from the hook skip this and must call
        // setAssetContentSelected themselves.
        if (assetContentFollowsPagerLifecycle()) {
            setAssetContentSelected(true)
        }
    }

    override fun pageDidDisappear() {
        // The model is told about the disappearance before the base pager runs its own handling,
        // the reverse of the appear path.
        if (assetContentFollowsPagerLifecycle()) {
            setAssetContentSelected(false)
        }
        super.pageDidDisappear()
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        // The base teardown runs first, then the model releases its resources.
        vm.onPageWillDestroy()
    }

    override fun onReceivePagerEvent(pagerEvent: String, eventData: JSONObject) {
        super.onReceivePagerEvent(pagerEvent, eventData)
        // Base handling comes first, then every event with its data goes to the model unfiltered.
        vm.onReceivePagerEvent(pagerEvent, eventData)
    }

    /**
     * The three section contexts are fetched once per body() call, outside the builder lambda, and
     * the same objects are handed to every later rebuild of the sections.
     */
    override fun body(): ViewBuilder {
        val model = vm
        val profileSectionContext = model.profileSectionContext()
        val stickyTabsSectionContext = model.stickyTabsSectionContext()
        val mediaSectionContext = model.mediaSectionContext()
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color(0xFF111111))
                }

                // Header background layer behind the scroller, clipped to the model's header
                // height so a taller background image is cut at its bottom edge.
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        right(0f)
                        height(model.headerBackgroundHeight())
                        overflow(true)
                    }
                    // The profile-supplied background and the bundled fallback share the same
                    // geometry, so switching between them does not shift the layout.
                    vif({ model.shouldRenderProfileBackground() }) {
                        Image {
                            attr {
                                positionAbsolute()
                                left(0f)
                                top(0f)
                                right(0f)
                                height(model.headerBackgroundImageHeight())
                                src(model.profileBackgroundSource())
                                resizeCover()
                            }
                        }
                    }
                    velse {
                        Image {
                            attr {
                                positionAbsolute()
                                left(0f)
                                top(0f)
                                right(0f)
                                height(model.headerBackgroundImageHeight())
                                src(ImageUri.commonAssets("asset_home_background.png"))
                                resizeCover()
                            }
                        }
                    }
                    // Darkens from 16% alpha at the top to 56% at 70% of the height and full
                    // opacity at the bottom, so the header fades into the page's 0xFF111111
                    // background.
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            right(0f)
                            bottom(0f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(Color(0x11, 0x11, 0x11, 0.16f), 0f),
                                ColorStop(Color(0x11, 0x11, 0x11, 0.56f), 0.7f),
                                ColorStop(Color(0x11, 0x11, 0x11, 1.0f), 1.0f),
                            )
                        }
                    }
                    // Extra 18% dim applied only over a profile-supplied background, not over the
                    // bundled image.
                    vif({ model.shouldRenderProfileBackground() }) {
                        View {
                            attr {
                                positionAbsolute()
                                left(0f)
                                top(0f)
                                right(0f)
                                bottom(0f)
                                backgroundColor(Color(0xFF111111))
                                opacity(0.18f)
                            }
                        }
                    }
                    // Drawn last, so it covers every layer above; at opacity 1 the header becomes
                    // a solid page-colored surface, at 0 it has no effect.
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            right(0f)
                            bottom(0f)
                            backgroundColor(Color(0xFF111111))
                            opacity(model.headerSurfaceOpacity())
                        }
                    }
                }

                // Placed directly under the top bar: its top equals stickyTopBarHeight, the same
                // height as the bar overlay drawn later.
                Scroller {
                    ref {
                        // Stored so the model can scroll this scroller itself, as
                        // scrollAssetContentToTop relies on.
                        model.outerScrollerRef = it
                    }
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(model.stickyTopBarHeight())
                        width(pager.pageData.pageViewWidth)
                        height(model.outerScrollerHeight())
                        flexDirectionColumn()
                        testTag("asset_home_outer_scroller")
                        bouncesEnable(model.shouldEnableOuterScrollerBounce())
                        showScrollerIndicator(false)
                    }
                    event {
                        // Every vertical offset is reported to the model; isAssetContentAtTop
                        // later reads the stored value back.
                        scroll { params ->
                            model.updateOuterScroll(params.offsetY)
                        }
                    }

                    // The 56-point refresh area; its ref lets the model start a refresh with
                    // animation, as refreshAssetContentWithPullAnimation relies on.
                    Refresh {
                        ref {
                            model.pageRefreshRef = it
                        }
                        attr {
                            height(56f)
                            alignItemsCenter()
                            justifyContentCenter()
                        }
                        event {
                            refreshStateDidChange { state ->
                                model.onPagePullRefreshStateChanged(state)
                            }
                            pullingPercentageChanged { progress ->
                                model.onPagePullRefreshProgressChanged(progress)
                            }
                        }
                        // The header reads state, text and arrow rotation through lambdas, so it
                        // updates as the model changes those fields in the two handlers above.
                        PullRefreshHeader(
                            state = { model.pagePullRefreshState },
                            text = { model.pagePullRefreshText },
                            arrowRotation = { model.pagePullRefreshArrowRotation },
                            textColor = Color(0x99FFFFFF),
                        )
                    }

                    // Full page width with 16 points of side padding.
                    View {
                        attr {
                            width(pager.pageData.pageViewWidth)
                            padding(
                                left = 16f,
                                right = 16f,
                            )
                        }
                        renderProfileSection(profileSectionContext)
                    }

                    // With a zero hover margin the tabs stick at the scroller's top edge once
                    // scrolled past.
                    Hover {
                        attr {
                            hoverMarginTop(0f)
                        }
                        renderStickyTabsSection(stickyTabsSectionContext)
                    }

                    View {
                        attr {
                            flex(1f)
                        }
                        // The whole media pager is rebuilt whenever availableTopTabs changes.
                        vbind(
                            { model.availableTopTabs },
                            {
                                buildMediaPagePager(
                                    container = this,
                                    model = model,
                                    context = mediaSectionContext,
                                )
                            },
                        )
                    }
                }

                // Overlay bar laid over the scroller's top offset: a safe-area spacer followed by
                // an optional 48-point action row.
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        right(0f)
                        height(model.stickyTopBarHeight())
                    }
                    View {
                        attr {
                            height(model.topSafeAreaHeight())
                        }
                    }
                    // The back and follow row appears only when the page mode is OTHER.
                    vif({ model._pageMode == AssetHomeMode.OTHER }) {
                        View {
                            attr {
                                height(48f)
                                padding(left = 16f, right = 16f)
                                flexDirectionRow()
                                alignItemsCenter()
                                justifyContentSpaceBetween()
                            }
                            View {
                                attr {
                                    width(24f)
                                    height(24f)
                                }
                                event {
                                    click {
                                        model.router.closePage()
                                    }
                                }
                                Image {
                                    attr {
                                        width(24f)
                                        height(24f)
                                        src(ImageUri.commonAssets("asset_preview_back.png"))
                                    }
                                }
                            }
                            // Opacity comes from the model, so the compact follow button can fade
                            // in and out with scrolling or other state.
                            vif({ model.shouldShowFollowAction() }) {
                                View {
                                    attr {
                                        opacity(model.compactFollowOpacity())
                                    }
                                    // Rebuilt when followType changes, so the filled style and the
                                    // label color follow the current follow state.
                                    vbind({ model.profile.followType }) {
                                        val currentUserFollowing = isCurrentUserFollowing(model.profile.followType)
                                        AssetHomeCompactFollowActionButton(
                                            filled = currentUserFollowing,
                                            onClick = {
                                                model.openFollowAction()
                                            },
                                        ) {
                                            View {
                                                attr {
                                                    width(28f)
                                                    height(28f)
                                                    borderRadius(14f)
                                                    overflow(true)
                                                    backgroundColor(Color(0x12000000))
                                                    alignItemsCenter()
                                                    justifyContentCenter()
                                                }
                                                // Avatar fallback order: remote avatar, then default
                                                // avatar, then a non-blank profile.avatar, and last
                                                // the first character of the profile name.
                                                vif({ model.shouldShowRemoteProfileAvatar() }) {
                                                    Image {
                                                        attr {
                                                            width(28f)
                                                            height(28f)
                                                            src(model.profileAvatarSource())
                                                            resizeCover()
                                                        }
                                                        event {
                                                            // The failing source and error code go to the model,
                                                            // which can then change which avatar branch is
                                                            // chosen.
                                                            loadFailure { params ->
                                                                model.onProfileAvatarLoadFailure(
                                                                    src = params.src,
                                                                    payload = params.errorCode,
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                                velseif({ model.shouldShowDefaultProfileAvatar() }) {
                                                    Image {
                                                        attr {
                                                            width(28f)
                                                            height(28f)
                                                            src(model.defaultProfileAvatarSource())
                                                            resizeCover()
                                                        }
                                                    }
                                                }
                                                velseif({ model.profile.avatar.isNotBlank() }) {
                                                    Image {
                                                        attr {
                                                            width(28f)
                                                            height(28f)
                                                            src(model.profile.avatar)
                                                            resizeCover()
                                                        }
                                                    }
                                                }
                                                velse {
                                                    Text {
                                                        attr {
                                                            // take(1) yields an empty string for an empty name
                                                            // rather than throwing.
                                                            text(model.profileName().take(1))
                                                            fontSize(12f)
                                                            lineHeight(18f)
                                                            color(Color(0xFF111111))
                                                        }
                                                    }
                                                }
                                            }
                                            Text {
                                                attr {
                                                    marginLeft(8f)
                                                    text(model.followActionText())
                                                    fontSize(13f)
                                                    lineHeight(18f)
                                                    fontWeightMedium()
                                                    color(
                                                        if (currentUserFollowing) {
                                                            Color(255, 255, 255, 0.8f)
                                                        } else {
                                                            Color(0xFF111111)
                                                        },
                                                    )
                                                    lines(1)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Stays in the tree while either flag is true; when visible turns false, mounted
                // keeps the view alive until transitionFinish reports otherwise, so the exit
                // animation can play.
                vif({ model.publishSuccessPopupMounted || model.publishSuccessPopupVisible }) {
                    // The popup subtree is rebuilt whenever its data object changes.
                    vbind({ model.publishSuccessPopupData }) {
                        TransitionView(TransitionType.CUSTOM) {
                            attr {
                                positionAbsolute()
                                left(16f)
                                right(16f)
                                top(model.publishSuccessPopupTop())
                                zIndex(48)
                                // Touch is turned off as soon as visible turns false, so a popup
                                // still animating out does not take taps.
                                touchEnable(model.publishSuccessPopupVisible)
                                // Switching this flag runs the appear or the disappear transition
                                // between the two attribute sets below.
                                transitionAppear(model.publishSuccessPopupVisible)
                                customBeginAnimationAttr {
                                    opacity(0f)
                                    // Moves up by its own height plus its top plus 8; for a top of
                                    // 100 the popup's bottom edge starts 8 points above the page's
                                    // top edge.
                                    transform(
                                        Translate(
                                            0f,
                                            -1f,
                                            offsetY = -(model.publishSuccessPopupTop() + 8f),
                                        ),
                                    )
                                }
                                customEndAnimationAttr {
                                    opacity(1f)
                                    transform(Translate(0f, 0f))
                                }
                                // Both directions use the same 0.25-second ease-in-out timing.
                                customAnimation(Animation.easeInOut(0.25f))
                            }
                            event {
                                transitionFinish { mounted ->
                                    model.publishSuccessPopupMounted = mounted
                                }
                            }
                            AssetPublishSuccessPopup {
                                attr {
                                    this.popupData = model.publishSuccessPopupData
                                }
                                event {
                                    onActionClick {
                                        model.handlePublishSuccessPopupActionClick()
                                    }
                                }
                            }
                        }
                    }
                }

                // Cancel and outside dismiss both just close the dialog; only confirm calls
                // confirmUnfollowAction.
                ConfirmAlertDialog(
                    visible = { model.unfollowConfirmVisible },
                    title = "\u786e\u8ba4\u4e0d\u518d\u5173\u6ce8\u8be5\u521b\u4f5c\u8005",
                    message = "",
                    cancelText = "\u53d6\u6d88",
                    confirmText = "\u4e0d\u518d\u5173\u6ce8",
                    onCancel = {
                        model.dismissUnfollowConfirm()
                    },
                    onDismiss = {
                        model.dismissUnfollowConfirm()
                    },
                    onConfirm = {
                        model.confirmUnfollowAction()
                    },
                )

                // Visibility, options and selected key are read through lambdas, so the sheet
                // follows model state; selecting passes both key and label to the model.
                AssetHomeChannelTypePanel {
                    attr {
                        showActionSheet = { model.isSourceFilterVisible }
                        options = { model.sourceFilterOptions() }
                        selectedKey = { model.selectedSourceFilterKey() }
                    }
                    event {
                        onClose {
                            model.dismissSourceFilter()
                        }
                        onSelect { key, label ->
                            model.applySourceFilter(key, label)
                        }
                    }
                }
            }
        }
    }

    /**
     * The guard makes repeated calls with the same value no-ops, so the model never gets two
     * appears or two disappears in a row.
     */
    protected fun setAssetContentSelected(isSelected: Boolean) {
        if (assetContentSelected == isSelected) {
            return
        }
        assetContentSelected = isSelected
        if (isSelected) {
            vm.onPageDidAppear()
        } else {
            vm.onPageDidDisappear()
        }
    }

    /**
     * True only when both the outer scroller and the active content's last inner scroll are at or
     * under the threshold; for example, an outer 0.5 with an inner 3 gives false at the default of
     * 1.
     */
    protected fun isAssetContentAtTop(threshold: Float = 1f): Boolean {
        return vm.outerScrollOffset <= threshold &&
            vm.activeState().lastScrollOffsetY <= threshold
    }

    protected fun scrollAssetContentToTop(animated: Boolean) {
        // Delegates to the model, which scrolls through the refs stored during body().
        vm.scrollContentToTop(animated = animated)
    }

    protected fun refreshAssetContentWithPullAnimation() {
        // Runs through the Refresh ref the model stored, so it only has an effect after body() has
        // built that view.
        vm.beginPagePullRefreshWithAnimation()
    }

    protected fun setAssetBottomOverlayHeight(height: Float) {
        // Negative heights are clamped to zero; for example, -20 becomes 0.
        vm.nativeBottomOverlayHeight = height.coerceAtLeast(0f)
    }

    protected fun setAssetViewportHeight(height: Float) {
        // Stored as an override on the model and clamped the same way, so a negative height
        // becomes 0.
        vm.pageViewportHeightOverride = height.coerceAtLeast(0f)
    }

    private fun buildMediaPagePager(
        container: ViewContainer<*, *>,
        model: AssetHomePageViewModel,
        context: AssetHomeMediaSectionContext,
    ) {
        // Keyed on mediaPageListKey: a new key builds a new PageList, which makes defaultPageIndex
        // be read again for the new content.
        container.vbind({ model.mediaPageListKey() }) {
            // Horizontal pager with full-width pages of contentHeight; one page is kept on each
            // side of the current one, and pages outside that range are not kept alive.
            PageList {
                ref {
                    // Stored so the model can move between pages.
                    model.pageListRef = it
                }
                attr {
                    width(pager.pageData.pageViewWidth)
                    height(model.contentHeight())
                    pageDirection(true)
                    pageItemWidth(pager.pageData.pageViewWidth)
                    pageItemHeight(model.contentHeight())
                    // Opens on the page of the currently active content key.
                    defaultPageIndex(model.contentPageIndexOf(model.activeContentKey()))
                    keepItemAlive(false)
                    showScrollerIndicator(false)
                    offscreenPageLimit(1)
                }
                event {
                    scroll { params ->
                        model.updateContentPageScroll(params)
                    }
                    pageIndexDidChanged { data ->
                        val pageDataJson = data as? JSONObject
                        model.onContentPageIndexChanged(
                            pageDataJson?.optInt("index", model.contentPageIndexOf(model.activeContentKey()))
                                ?: model.contentPageIndexOf(model.activeContentKey()),
                        )
                    }
                }
                // Pages are filled from the media section context fetched once in body().
                renderMediaPageList(context)
            }
        }
    }

    /**
     * Default true ties content selection to page appear and disappear; an override that returns
     * false must call setAssetContentSelected itself.
     */
    protected open fun assetContentFollowsPagerLifecycle(): Boolean = true
}
