/*
 * Builds the vertical action column beside an artwork: an avatar with a follow badge, a like
 * button with a pulse animation, an optional collect button and a share button. Attribute values
 * are copied into observable fields once in created, and after that the caller pushes changes
 * through the internal update and play methods, while body reads those fields so the views follow
 * them. The badge is a small state machine of ADD, CHECK and HIDDEN: a tap sets a loading flag and
 * raises the add event, and playAvatarAddSuccess or resetAvatarAddLoading later settle it.
 * Animations reach native views through refs captured in body, and counters discard completion
 * callbacks from animations a newer change has superseded.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.normalizeArtworkFollowType
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.global.GlobalFunctions
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.ViewContainer

/**
 * Keeps its own observable copies of the like, collect, share, follow and ownership values instead
 * of reading attr each time, so the update methods can change them without rebuilding the
 * attribute object.
 */
class ArtworkRightGroupView : ComposeView<ArtworkRightGroupViewAttr, ArtworkRightGroupViewEvent>() {

    /**
     * Badge state: ADD shows the plus icon, CHECK shows the tick after a successful add, and
     * HIDDEN stays until updateFollowType or a reset brings ADD back.
     */
    private var avatarAddButtonState by observable(ArtworkAvatarAddButtonState.ADD)
    /**
     * True between a tap on the plus icon and the next success, reset or eligible follow-type
     * update, and it blocks further taps.
     */
    private var avatarAddButtonLoading by observable(false)
    /**
     * Cached result of computeAvatarAddVisible; body binds the badge container's opacity to it.
     */
    private var avatarAddVisibleInternal by observable(false)
    /**
     * Native refs captured by the ref blocks in body; 0 means not captured yet, and the lookup
     * helpers then return null.
     */
    private var avatarBadgeContainerRef: Int = 0
    private var avatarAddIconRef: Int = 0
    private var avatarCheckIconRef: Int = 0
    /**
     * Id returned by setTimeout for the pending badge hide, or null when none is scheduled.
     */
    private var avatarBadgeHideTimeoutRef: String? = null
    /**
     * Incremented whenever a badge animation starts or is superseded; completion callbacks compare
     * against the value they captured and do nothing if it moved on.
     */
    private var avatarBadgeAnimationToken: Int = 0
    private var likeCountTextInternal by observable("")
    private var isLikeInternal by observable(false)
    private var isCollectInternal by observable(false)
    private var shareCountTextInternal by observable("")
    private var followTypeInternal by observable("FOLLOW_TYPE_UNKNOWN")
    private var isOwnArtworkInternal by observable(false)
    private var isOwnArtworkResolvedInternal by observable(false)
    /**
     * False until the first updateLikeState call, which only stores values so that initial data
     * never plays the like animation.
     */
    private var hasLikeStateHydrated = false
    private var likeIconNativeRef: Int = 0
    private var likePulseNativeRef: Int = 0
    /**
     * Same superseding counter as the badge one, but for the like icon and pulse.
     */
    private var likeAnimationToken: Int = 0

    override fun createEvent() = ArtworkRightGroupViewEvent()

    override fun createAttr() = ArtworkRightGroupViewAttr()

    /**
     * Seeds the internal state from attr before the first render, then derives badge visibility
     * from the seeded values.
     */
    override fun created() {
        super.created()
        likeCountTextInternal = attr.likeCountText
        isLikeInternal = attr.isLike
        isCollectInternal = attr.isCollect
        shareCountTextInternal = attr.shareCountText
        // Follow type is stored normalized so later comparisons see one spelling.
        followTypeInternal = normalizeArtworkFollowType(attr.followType)
        isOwnArtworkInternal = attr.isOwnArtwork
        isOwnArtworkResolvedInternal = attr.isOwnArtworkResolved
        refreshAvatarAddVisibility()
    }

    /**
     * Drops a pending hide timer so its callback cannot touch the badge after the view is gone.
     */
    override fun viewDestroyed() {
        super.viewDestroyed()
        cancelAvatarBadgeHideTimeout()
    }

    /**
     * A CHECK badge is always visible, even if the viewer no longer qualifies, so the tick can
     * finish. Otherwise it shows only when the viewer qualifies and the state is not HIDDEN.
     * Example: resolved, not own, FOLLOW_TYPE_NONE and ADD gives true; the same with HIDDEN gives
     * false.
     */
    private fun computeAvatarAddVisible(): Boolean {
        val shouldShowButton = shouldShowAvatarAddButton(followTypeInternal)
        return avatarAddButtonState == ArtworkAvatarAddButtonState.CHECK ||
            (shouldShowButton && avatarAddButtonState != ArtworkAvatarAddButtonState.HIDDEN)
    }

    /**
     * Assigns only on change, so an unchanged result writes nothing to the observable.
     */
    private fun refreshAvatarAddVisibility() {
        val nextVisible = computeAvatarAddVisible()
        if (avatarAddVisibleInternal != nextVisible) {
            avatarAddVisibleInternal = nextVisible
        }
    }

    /**
     * Resolves the badge container from its stored native ref; null when the ref is unset or the
     * pager returns no view of the declarative type.
     */
    private fun avatarBadgeContainerView(): com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>? {
        if (avatarBadgeContainerRef == 0) {
            return null
        }
        return pager.getViewWithNativeRef(avatarBadgeContainerRef) as? com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>
    }

    private fun avatarAddIconView(): com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>? {
        if (avatarAddIconRef == 0) {
            return null
        }
        return pager.getViewWithNativeRef(avatarAddIconRef) as? com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>
    }

    private fun avatarCheckIconView(): com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>? {
        if (avatarCheckIconRef == 0) {
            return null
        }
        return pager.getViewWithNativeRef(avatarCheckIconRef) as? com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>
    }

    /**
     * Unregisters the stored timeout callback by its id and clears the field, so calling it with
     * nothing pending does nothing.
     */
    private fun cancelAvatarBadgeHideTimeout() {
        avatarBadgeHideTimeoutRef?.let {
            GlobalFunctions.destroyGlobalFunction(pagerId, it)
        }
        avatarBadgeHideTimeoutRef = null
    }

    /**
     * The first call only hydrates. Later calls always store both values but animate only when the
     * liked flag flips, so a count-only change is silent.
     */
    internal fun updateLikeState(
        like: Boolean,
        likeCountText: String,
    ) {
        if (!hasLikeStateHydrated) {
            isLikeInternal = like
            likeCountTextInternal = likeCountText
            hasLikeStateHydrated = true
            return
        }

        val likeChanged = isLikeInternal != like
        isLikeInternal = like
        likeCountTextInternal = likeCountText
        if (!likeChanged) {
            return
        }

        playLikeStateAnimation(like)
    }

    /**
     * Stores the count; the share button reads it through its count provider, and a blank value
     * shows the label instead.
     */
    internal fun updateShareCount(text: String) {
        shareCountTextInternal = text
    }

    internal fun updateCollectState(isCollect: Boolean) {
        isCollectInternal = isCollect
    }

    /**
     * When the new type makes the viewer eligible, any pending hide and in-flight badge animation
     * are cancelled and the badge returns to ADD with loading cleared. Visibility is refreshed
     * before the visual sync because resetAvatarBadgeToAddState reads avatarAddVisibleInternal for
     * the container opacity. An ineligible type leaves the state alone, so only the visibility
     * changes.
     */
    internal fun updateFollowType(followType: String) {
        val normalizedFollowType = normalizeArtworkFollowType(followType)
        followTypeInternal = normalizedFollowType
        val shouldShowButton = shouldShowAvatarAddButton(normalizedFollowType)
        if (shouldShowButton) {
            cancelAvatarBadgeHideTimeout()
            avatarBadgeAnimationToken += 1
            avatarAddButtonLoading = false
            avatarAddButtonState = ArtworkAvatarAddButtonState.ADD
        }
        refreshAvatarAddVisibility()
        if (shouldShowButton) {
            syncAvatarBadgeVisualImmediately()
        }
    }

    /**
     * Only recomputes visibility: the badge state and its native visuals stay as they were until
     * another update syncs them.
     */
    internal fun updateViewerOwnership(
        isOwnArtwork: Boolean,
        isResolved: Boolean,
    ) {
        isOwnArtworkInternal = isOwnArtwork
        isOwnArtworkResolvedInternal = isResolved
        refreshAvatarAddVisibility()
    }

    /**
     * A non-blank likeIconUrl always wins; otherwise the active or normal icon is picked from the
     * current liked flag.
     */
    private fun resolveLikeIconUrlInternal(): String {
        if (attr.likeIconUrl.isNotBlank()) {
            return attr.likeIconUrl
        }
        return if (isLikeInternal) attr.likeIconActiveUrl else attr.likeIconNormalUrl
    }

    /**
     * Same precedence as the like icon: a non-blank fixed collect URL overrides the state-based
     * pair.
     */
    private fun resolveCollectIconUrlInternal(): String {
        if (attr.collectIconUrl.isNotBlank()) {
            return attr.collectIconUrl
        }
        return if (isCollectInternal) attr.collectIconActiveUrl else attr.collectIconNormalUrl
    }

    /**
     * Liked flips use the larger liked spec and unlikes use the smaller one; see the two constants
     * below.
     */
    private fun resolveLikeAnimationSpec(liked: Boolean) =
        if (liked) {
            ARTWORK_LIKE_ANIMATION_SPEC_LIKED
        } else {
            ARTWORK_LIKE_ANIMATION_SPEC_UNLIKED
        }

    /**
     * Like icon and pulse lookups follow the same rule as the badge helpers: ref 0 or a failed
     * lookup gives null.
     */
    private fun likeIconView(): com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>? {
        if (likeIconNativeRef == 0) {
            return null
        }
        return pager.getViewWithNativeRef(likeIconNativeRef) as? com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>
    }

    private fun likePulseView(): com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>? {
        if (likePulseNativeRef == 0) {
            return null
        }
        return pager.getViewWithNativeRef(likePulseNativeRef) as? com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>
    }

    /**
     * Zero-duration linear animations set values at once. Container opacity follows the current
     * visibility, the plus icon is shown at full size, and the tick is hidden at 0.72 scale,
     * matching the initial attrs in body.
     */
    private fun resetAvatarBadgeToAddState(
        badgeContainerView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
        addIconView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
        checkIconView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
    ) {
        badgeContainerView.animateToAttr(Animation.linear(0f)) {
            opacity(if (avatarAddVisibleInternal) 1f else 0f)
            transform(Scale(1f, 1f))
        }
        addIconView.animateToAttr(Animation.linear(0f)) {
            opacity(1f)
            transform(Scale(1f, 1f))
        }
        checkIconView.animateToAttr(Animation.linear(0f)) {
            opacity(0f)
            transform(Scale(0.72f, 0.72f))
        }
    }

    /**
     * Tick state: container fully visible, plus icon hidden and shrunk to 0.82, tick at full
     * opacity and size. It is also the final frame of the success animation.
     */
    private fun resetAvatarBadgeToCheckState(
        badgeContainerView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
        addIconView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
        checkIconView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
    ) {
        badgeContainerView.animateToAttr(Animation.linear(0f)) {
            opacity(1f)
            transform(Scale(1f, 1f))
        }
        addIconView.animateToAttr(Animation.linear(0f)) {
            opacity(0f)
            transform(Scale(0.82f, 0.82f))
        }
        checkIconView.animateToAttr(Animation.linear(0f)) {
            opacity(1f)
            transform(Scale(1f, 1f))
        }
    }

    /**
     * Container hidden and shrunk to 0.88, the same end values as playAvatarBadgeHideAnimation, so
     * a jump here matches the end of the animated hide.
     */
    private fun hideAvatarBadgeImmediately(
        badgeContainerView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
        addIconView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
        checkIconView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
    ) {
        badgeContainerView.animateToAttr(Animation.linear(0f)) {
            opacity(0f)
            transform(Scale(0.88f, 0.88f))
        }
        addIconView.animateToAttr(Animation.linear(0f)) {
            opacity(0f)
            transform(Scale(0.82f, 0.82f))
        }
        checkIconView.animateToAttr(Animation.linear(0f)) {
            opacity(1f)
            transform(Scale(1f, 1f))
        }
    }

    /**
     * Needs all three badge views and returns quietly if any is missing, for example when
     * hideAvatar kept the badge subtree from being built.
     */
    private fun syncAvatarBadgeVisualImmediately() {
        val badgeContainerView = avatarBadgeContainerView() ?: return
        val addIconView = avatarAddIconView() ?: return
        val checkIconView = avatarCheckIconView() ?: return
        when (avatarAddButtonState) {
            ArtworkAvatarAddButtonState.ADD -> resetAvatarBadgeToAddState(badgeContainerView, addIconView, checkIconView)
            ArtworkAvatarAddButtonState.CHECK -> resetAvatarBadgeToCheckState(badgeContainerView, addIconView, checkIconView)
            ArtworkAvatarAddButtonState.HIDDEN -> hideAvatarBadgeImmediately(badgeContainerView, addIconView, checkIconView)
        }
    }

    /**
     * Falls back to an immediate sync if any badge view is missing. Otherwise the container snaps
     * visible, the plus icon fades and shrinks over 0.1 s, and the tick snaps to hidden, pops to
     * 1.1 over 0.14 s, then settles to 1.0 over 0.1 s, about 0.24 s in all. Each step runs only
     * while the token still matches, so a reset or follow-type update mid-animation is not
     * overwritten.
     */
    private fun playAvatarAddSuccessAnimation() {
        val badgeContainerView = avatarBadgeContainerView()
        if (badgeContainerView == null) {
            syncAvatarBadgeVisualImmediately()
            return
        }
        val addIconView = avatarAddIconView()
        if (addIconView == null) {
            syncAvatarBadgeVisualImmediately()
            return
        }
        val checkIconView = avatarCheckIconView()
        if (checkIconView == null) {
            syncAvatarBadgeVisualImmediately()
            return
        }
        val animationToken = ++avatarBadgeAnimationToken
        badgeContainerView.animateToAttr(Animation.linear(0f)) {
            opacity(1f)
            transform(Scale(1f, 1f))
        }
        addIconView.animateToAttr(Animation.easeInOut(0.1f)) {
            opacity(0f)
            transform(Scale(0.82f, 0.82f))
        }
        checkIconView.animateToAttr(Animation.linear(0f)) {
            opacity(0f)
            transform(Scale(0.72f, 0.72f))
        }
        // Here the last argument is the target attribute block and the middle one runs on
        // completion, which chains the settle step.
        checkIconView.animateToAttr(Animation.easeInOut(0.14f), {
            if (avatarBadgeAnimationToken == animationToken) {
                checkIconView.animateToAttr(Animation.easeInOut(0.1f), {
                    if (avatarBadgeAnimationToken == animationToken) {
                        resetAvatarBadgeToCheckState(badgeContainerView, addIconView, checkIconView)
                    }
                }, {
                    transform(Scale(1f, 1f))
                })
            }
        }, {
            opacity(1f)
            transform(Scale(1.1f, 1.1f))
        })
    }

    /**
     * Fades and shrinks the container over 0.16 s, then calls onFinished only if no newer badge
     * animation started. Without a container view, onFinished runs at once.
     */
    private fun playAvatarBadgeHideAnimation(onFinished: () -> Unit) {
        val badgeContainerView = avatarBadgeContainerView()
        if (badgeContainerView == null) {
            onFinished()
            return
        }
        val animationToken = ++avatarBadgeAnimationToken
        badgeContainerView.animateToAttr(Animation.easeInOut(0.16f), {
            if (avatarBadgeAnimationToken == animationToken) {
                onFinished()
            }
        }, {
            opacity(0f)
            transform(Scale(0.88f, 0.88f))
        })
    }

    /**
     * Zero-duration resets used before a like animation and after its last step, so every run
     * starts and ends at scale 1 with the pulse hidden.
     */
    private fun resetLikeIconView(likeIconView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>) {
        likeIconView.animateToAttr(Animation.linear(0f)) {
            transform(Scale(1f, 1f))
        }
    }

    private fun hideLikePulseView(likePulseView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>) {
        likePulseView.animateToAttr(Animation.linear(0f)) {
            opacity(0f)
            transform(Scale(1f, 1f))
        }
    }

    /**
     * Snaps the pulse to the spec's start opacity and scale so each run starts from the same frame
     * even if a previous run was cut off.
     */
    private fun prepareLikePulseView(
        likePulseView: com.tencent.kuikly.core.base.DeclarativeBaseView<*, *>,
        animationSpec: ArtworkLikeAnimationSpec,
    ) {
        likePulseView.animateToAttr(Animation.linear(0f)) {
            opacity(animationSpec.pulseStartOpacity)
            transform(Scale(animationSpec.pulseStartScale, animationSpec.pulseStartScale))
        }
    }

    // 点赞状态变化时播放脉冲扩散，并让图标放大后回弹
    private fun playLikeStateAnimation(liked: Boolean) {
        // Both views are required; without either the state still updates, but nothing animates.
        val likeIconView = likeIconView() ?: return
        val likePulseView = likePulseView() ?: return
        val animationSpec = resolveLikeAnimationSpec(liked)
        // The pulse and icon run in parallel. The pulse grows to its end scale while fading out,
        // and the icon grows to its peak and then settles back to 1. Each completion step checks
        // this token, so a quick second tap restarts from the reset values and the earlier chain
        // stops.
        val animationToken = ++likeAnimationToken

        resetLikeIconView(likeIconView)
        prepareLikePulseView(likePulseView, animationSpec)
        likePulseView.animateToAttr(Animation.easeInOut(animationSpec.pulseDurationSec), {
            if (likeAnimationToken == animationToken) {
                hideLikePulseView(likePulseView)
            }
        }, {
            opacity(0f)
            transform(Scale(animationSpec.pulseEndScale, animationSpec.pulseEndScale))
        })
        likeIconView.animateToAttr(Animation.easeInOut(animationSpec.iconExpandDurationSec), {
            if (likeAnimationToken == animationToken) {
                likeIconView.animateToAttr(Animation.easeInOut(animationSpec.iconSettleDurationSec), {
                    if (likeAnimationToken == animationToken) {
                        resetLikeIconView(likeIconView)
                    }
                }, {
                    transform(Scale(1f, 1f))
                })
            }
        }, {
            transform(Scale(animationSpec.iconPeakScale, animationSpec.iconPeakScale))
        })
    }

    /**
     * Hidden until ownership is resolved and for the author's own artwork. Otherwise it shows only
     * for the normalized types FOLLOW_TYPE_NONE and FOLLOW_TYPE_FOLLOWED.
     */
    private fun shouldShowAvatarAddButton(followType: String): Boolean {
        if (!isOwnArtworkResolvedInternal || isOwnArtworkInternal) {
            return false
        }
        val normalizedFollowType = normalizeArtworkFollowType(followType)
        return normalizedFollowType == "FOLLOW_TYPE_NONE" || normalizedFollowType == "FOLLOW_TYPE_FOLLOWED"
    }

    /**
     * Switches to CHECK, which forces visibility, plays the tick and schedules the hide after 1000
     * ms. With the 0.16 s fade, the badge is gone about 1.16 s after the call, unless a reset or
     * eligible follow-type update cancels the timer first.
     */
    internal fun playAvatarAddSuccess() {
        cancelAvatarBadgeHideTimeout()
        avatarAddButtonLoading = false
        avatarAddButtonState = ArtworkAvatarAddButtonState.CHECK
        refreshAvatarAddVisibility()
        playAvatarAddSuccessAnimation()
        avatarBadgeHideTimeoutRef = setTimeout(pagerId, 1000) {
            // Cleared first so a later cancel does not try to destroy an id whose timer has
            // already fired.
            avatarBadgeHideTimeoutRef = null
            playAvatarBadgeHideAnimation {
                // Runs only if the hide animation was not superseded; the HIDDEN state then turns
                // visibility off, and the sync applies the hidden visuals without animation.
                avatarAddButtonState = ArtworkAvatarAddButtonState.HIDDEN
                println("[ArtworkRightGroup] 对勾展示结束，隐藏按钮")
                refreshAvatarAddVisibility()
                syncAvatarBadgeVisualImmediately()
            }
        }
    }

    /**
     * Bumps the token so pending success or hide callbacks do nothing, and returns to ADD unless
     * the badge is already HIDDEN. A reset during the tick display therefore brings back the plus
     * icon, since the hide timer is cancelled too.
     */
    internal fun resetAvatarAddLoading() {
        cancelAvatarBadgeHideTimeout()
        avatarBadgeAnimationToken += 1
        avatarAddButtonLoading = false
        if (avatarAddButtonState != ArtworkAvatarAddButtonState.HIDDEN) {
            avatarAddButtonState = ArtworkAvatarAddButtonState.ADD
        }
        refreshAvatarAddVisibility()
        syncAvatarBadgeVisualImmediately()
    }

    /**
     * Ignores taps unless the viewer qualifies, no request is pending and the badge shows the plus
     * icon. Loading is set before the handler runs, so repeated taps do nothing until a success, a
     * reset or an eligible follow-type update clears it.
     */
    private fun onAvatarAddClick() {
        if (!shouldShowAvatarAddButton(followTypeInternal)) {
            return
        }
        if (avatarAddButtonLoading || avatarAddButtonState != ArtworkAvatarAddButtonState.ADD) {
            return
        }
        avatarAddButtonLoading = true
        println("[ArtworkRightGroup] 点击添加按钮，通知页面发起关注请求")
        refreshAvatarAddVisibility()
        event.onAvatarAddClickHandler?.invoke()
    }

    /**
     * ctx keeps the outer component reachable, because inside the nested builder lambdas this
     * refers to the child view being built. Attr blocks that read observable fields are re-run by
     * Kuikly when those fields change.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flexDirectionColumn()
                    alignItemsCenter()
                    justifyContentCenter()
                }

                // When hideAvatar is true this subtree is not built, the badge refs are never
                // captured, and every badge helper falls back or returns early.
                vif({ !ctx.attr.hideAvatar }) {
                    // The 62 pt box holds the 42 pt avatar centered with 10 pt above and below, so
                    // the 20 pt badge at bottom 0 overlaps the avatar's lower edge by 10 pt.
                    View {
                        attr {
                            width(44f)
                            height(62f)
                            positionRelative()
                            alignItemsCenter()
                            justifyContentCenter()
                            marginBottom(16f)
                        }

                        View {
                            attr {
                                width(42f)
                                height(42f)
                                // A radius of half the 42 pt side makes the avatar a circle, and
                                // overflow clipping keeps the image inside it.
                                borderRadius(21f)
                                border(Border(1f, BorderStyle.SOLID, Color.WHITE))
                                overflow(true)
                            }

                            event {
                                click {
                                    println("[ArtworkRightGroup] 点击头像")
                                    ctx.event.onAvatarClickHandler?.invoke()
                                }
                            }
                            Image {
                                attr {
                                    src(ctx.attr.resolveAvatarUrl())
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    resizeCover()
                                }
                            }
                        }

                        // Badge container: left 12 + width 20 + 12 = 44 centers it horizontally,
                        // and zIndex 2 keeps it above the avatar image so it gets the taps.
                        View {
                            ref {
                                ctx.avatarBadgeContainerRef = it.nativeRef
                            }
                            attr {
                                positionAbsolute()
                                bottom(0f)
                                left(12f)
                                width(20f)
                                height(20f)
                                zIndex(2)
                                // Initial opacity and scale match resetAvatarBadgeToAddState, so
                                // the first frame agrees with the ADD state before any animation
                                // runs.
                                opacity(if (ctx.avatarAddVisibleInternal) 1f else 0f)
                                transform(Scale(1f, 1f))
                            }
                            event {
                                click {
                                    ctx.onAvatarAddClick()
                                }
                            }

                            Image {
                                ref {
                                    ctx.avatarAddIconRef = it.nativeRef
                                }
                                attr {
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    width(20f)
                                    height(20f)
                                    src(ImageUri.commonAssets(ctx.attr.avatarAddIconUrl))
                                    opacity(1f)
                                    transform(Scale(1f, 1f))
                                    resizeContain()
                                }
                            }

                            // The tick starts hidden at 0.72 scale, the same values the ADD reset
                            // and the start of the success animation use.
                            Image {
                                ref {
                                    ctx.avatarCheckIconRef = it.nativeRef
                                }
                                attr {
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    width(20f)
                                    height(20f)
                                    src(ImageUri.commonAssets(ctx.attr.avatarAddCheckIconUrl))
                                    opacity(0f)
                                    transform(Scale(0.72f, 0.72f))
                                    resizeContain()
                                }
                            }
                        }
                    }
                }

                View {
                    attr {
                        flexDirectionColumn()
                        alignItemsCenter()
                        justifyContentCenter()
                        marginBottom(16f)
                    }

                    // The whole like column is the tap target; the liked flag changes only when
                    // the caller calls updateLikeState.
                    event {
                        click {
                            println("[ArtworkRightGroup] 点击点赞")
                            ctx.event.onLikeClickHandler?.invoke()
                        }
                    }

                    View {
                        attr {
                            width(44f)
                            height(44f)
                            positionRelative()
                            alignItemsCenter()
                            justifyContentCenter()
                            marginBottom(4f)
                        }

                        // Pulse ring: offset 8 + size 28 + 8 = 44 centers it behind the icon, and
                        // radius 14 makes it round. It stays invisible except during a like
                        // animation.
                        View {
                            ref {
                                ctx.likePulseNativeRef = it.nativeRef
                            }
                            attr {
                                positionAbsolute()
                                left(8f)
                                top(8f)
                                width(28f)
                                height(28f)
                                borderRadius(14f)
                                backgroundColor(Color(255, 255, 255, 0.12f))
                                border(Border(1f, BorderStyle.SOLID, Color(255, 255, 255, 0.28f)))
                                opacity(0f)
                                transform(Scale(1f, 1f))
                            }
                        }

                        // The scale transform is on this wrapper rather than the Image, so the
                        // like animations scale the icon around its center.
                        View {
                            ref {
                                ctx.likeIconNativeRef = it.nativeRef
                            }
                            attr {
                                width(44f)
                                height(44f)
                                alignItemsCenter()
                                justifyContentCenter()
                                transform(Scale(1f, 1f))
                            }

                            Image {
                                attr {
                                    src(ImageUri.commonAssets(ctx.resolveLikeIconUrlInternal()))
                                    width(40f)
                                    height(40f)
                                }
                            }
                        }
                    }

                    Text {
                        attr {
                            // Shows the count when it is non-blank, otherwise the fixed label.
                            text(if (ctx.likeCountTextInternal.isNotBlank()) ctx.likeCountTextInternal else "点赞")
                            fontSize(15f)
                            lineHeight(22f)
                            fontFamily("OD-number")
                            color(Color.WHITE)
                            textAlignCenter()
                        }
                    }
                }

                // The collect count provider always returns an empty string, so this button always
                // shows its label.
                vif({ ctx.attr.showCollectButton }) {
                    ArtworkActionButton(
                        iconUrlProvider = { ctx.resolveCollectIconUrlInternal() },
                        imageWidth = 36f,
                        imageHeight = 36f,
                        labelText = "收藏",
                        countTextProvider = { "" },
                        onClick = {
                            println("[ArtworkRightGroup] 点击收藏")
                            ctx.event.onCollectClickHandler?.invoke()
                        },
                    )
                }

                // isLast drops the bottom margin on the final button.
                ArtworkActionButton(
                    iconUrlProvider = { ctx.attr.shareIconUrl },
                    imageWidth = 30f,
                    imageHeight = 27f,
                    labelText = "分享",
                    countTextProvider = { ctx.shareCountTextInternal },
                    onClick = {
                        println("[ArtworkRightGroup] 点击分享")
                        ctx.event.onShareClickHandler?.invoke()
                    },
                    isLast = true,
                )
            }
        }
    }
}

// 点赞 / 取消点赞时的动画参数
internal val ARTWORK_LIKE_ANIMATION_SPEC_LIKED =
    ArtworkLikeAnimationSpec(1.18f, 0.1f, 0.16f, 0.72f, 0.32f, 1.55f, 0.26f)
/**
 * Seven positional values read back through the named spec fields in playLikeStateAnimation; the
 * liked variant is chosen on a flip to liked and differs from this unliked one in every position.
 */
internal val ARTWORK_LIKE_ANIMATION_SPEC_UNLIKED =
    ArtworkLikeAnimationSpec(0.92f, 0.08f, 0.14f, 0.84f, 0.18f, 1.22f, 0.18f)

/**
 * 作品详情右侧操作组。
 */
fun ViewContainer<*, *>.ArtworkRightGroup(init: ArtworkRightGroupView.() -> Unit) {
    // Adds a new right-group view to the container and applies init to it, which is where the
    // caller sets attrs and event handlers.
    addChild(ArtworkRightGroupView(), init)
}

/**
 * Icon and count are passed as providers rather than values, so reading them inside the attr
 * blocks lets observable sources, such as the share count, update the button after the first
 * render.
 */
internal fun ViewContainer<*, *>.ArtworkActionButton(
    iconUrlProvider: () -> String,
    imageWidth: Float,
    imageHeight: Float,
    labelText: String,
    countTextProvider: () -> String,
    onClick: () -> Unit,
    isLast: Boolean = false,
) {
    View {
        attr {
            flexDirectionColumn()
            alignItemsCenter()
            justifyContentCenter()
            if (!isLast) {
                marginBottom(16f)
            }
        }
        event {
            click {
                onClick()
            }
        }
        // A fixed 44 pt slot centers icons of different sizes, so labels line up across buttons.
        View {
            attr {
                width(44f)
                height(44f)
                alignItemsCenter()
                justifyContentCenter()
                marginBottom(4f)
            }
            Image {
                attr {
                    src(ImageUri.commonAssets(iconUrlProvider()))
                    width(imageWidth)
                    height(imageHeight)
                }
            }
        }
        Text {
            attr {
                // A blank count shows the label, so an empty share count displays the share label.
                text(countTextProvider().ifBlank { labelText })
                fontSize(15f)
                lineHeight(22f)
                fontFamily("OD-number")
                color(Color.WHITE)
                textAlignCenter()
            }
        }
    }
}
