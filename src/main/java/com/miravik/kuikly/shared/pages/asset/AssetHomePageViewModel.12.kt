package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.isAndroidPlatform
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.normalizeAssetFollowType
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.ScrollParams
import kotlin.math.abs

class AssetHomePageViewModel : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
  private var pageViewportHeightOverride: Float = 0f
  private lateinit var pager: Pager
  private lateinit var tabManager: AssetHomeTabManager
  private lateinit var channelTypes: List<Int>

  /**
   * Lists are compared by value, so the ids must match exactly and in this order. Any other list,
   * including the empty one, maps to "asset_all". This inverts channelTypesForSourceFilterKey,
   * where "asset_all" gives an empty list.
   */
  private fun assetSourceFilterKey(): String =
    when (channelTypes) {
      listOf(AssetDomainRepository.ChannelType.CHANNEL_TYPE_APP.value) -> "asset_app"
      listOf(
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_PLATFORM.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_API.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_CREATIVE_PLUS.value
      ) -> "asset_platform"
      else -> "asset_all"
    }

  /**
   * Unknown keys, "asset_all" among them, give an empty list.
   */
  private fun channelTypesForSourceFilterKey(key: String): List<Int> =
    when (key) {
      "asset_app" -> listOf(AssetDomainRepository.ChannelType.CHANNEL_TYPE_APP.value)
      "asset_platform" -> listOf(
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_PLATFORM.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_API.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_CREATIVE_PLUS.value
      )
      else -> emptyList()
    }

  fun requestExpandIntro() {
    introExpanded = true
  }

  fun requestCollapseIntro() {
    introExpanded = false
  }

  fun handlePublishSuccessPopupActionClick() = onPublishSuccessPopupActionClick()

  /**
   * Subtracts 32 and 8 from the page width, then splits the rest into three columns. With width
   * 375: (375 - 40) / 3 ≈ 111.7, and the height is ≈ 148.9.
   */
  fun cardWidth(): Float = (pager.pageData.pageViewWidth - 32f - 8f) / 3f

  fun cardHeight(): Float = cardWidth() * (4f / 3f)

  fun stickyTopBarHeight(): Float =
    topSafeAreaHeight() + if (_pageMode == AssetHomeMode.OTHER) 48f else 0f

  fun publishSuccessPopupTop(): Float = topSafeAreaHeight() + 16f

  fun headerBackgroundHeight(): Float =
    stickyTopBarHeight() + profileContentTopMargin + profileSectionHeight + 8f

  /**
   * Takes the taller value so the image still covers the header when the intro is expanded.
   */
  fun headerBackgroundImageHeight(): Float =
    maxOf(headerBackgroundHeight(), expandedHeaderBackgroundHeight())

  /**
   * The override is used only when it is positive. The result is never below 1, so heights derived
   * from it stay positive.
   */
  fun outerScrollerHeight(): Float =
    ((pageViewportHeightOverride.takeIf { it > 0f } ?: pager.pageData.pageViewHeight) -
      stickyTopBarHeight())
      .coerceAtLeast(1f)

  internal fun computeContentHeight(): Float = (outerScrollerHeight() - stickyTabsHeight).coerceAtLeast(1f)

  /**
   * Half the content height, capped at 240. For example, 400 gives 200 and 600 gives 240.
   */
  fun waterfallPreloadDistance(): Float = minOf(computeContentHeight() * 0.5f, 240f)

  fun scrollOverlayRatio(): Float {
    if (profileSectionHeight <= 0f) {
      return 0f
    }
    return (outerScrollOffset / profileSectionHeight).coerceIn(0f, 1f)
  }

  fun headerSurfaceOpacity(): Float = scrollOverlayRatio()

  /**
   * Bounce stays on while a refresh is running, while the header is not fully collapsed (0.5
   * allows for float error), or on Android while the active list is at its top.
   */
  fun shouldEnableOuterScrollerBounce(): Boolean =
    pagePullRefreshState != RefreshViewState.IDLE ||
      outerScrollOffset < profileSectionHeight - 0.5f ||
      (isAndroidPlatform() && activeState().lastScrollOffsetY <= 0.5f)

  fun shouldEnableItemBottomBounce(): Boolean = !isAndroidPlatform()

  fun compactFollowOpacity(): Float {
    if (_pageMode != AssetHomeMode.OTHER) {
      return 0f
    }
    // Fades in over the last 45% of the collapse. A ratio of 0.55 gives 0, 0.775 gives 0.5 and 1
    // gives 1.
    return ((scrollOverlayRatio() - 0.55f) / 0.45f).coerceIn(0f, 1f)
  }

  fun updateOuterScroll(value: Float) {
    // Keeps the offset within [0, profileSectionHeight]. The equality check skips writing an
    // unchanged value.
    val next = value.coerceIn(0f, profileSectionHeight.coerceAtLeast(0f))
    if (outerScrollOffset == next) {
      return
    }
    outerScrollOffset = next
  }

  fun updateProfileSectionHeight(value: Float) {
    // A non-positive measurement falls back to the mode default. Changes under 0.1 are ignored to
    // avoid churn. If the section shrinks, the scroll offset is pulled back inside it.
    val normalizedHeight = value.takeIf { it > 0f } ?: defaultProfileSectionHeight()
    if (abs(profileSectionHeight - normalizedHeight) >= 0.1f) {
      profileSectionHeight = normalizedHeight
      if (outerScrollOffset > profileSectionHeight) {
        outerScrollOffset = profileSectionHeight
      }
    }
    // The collapsed height is recorded only while the intro is collapsed, so expanded measurements
    // never overwrite it.
    if (!introExpanded) {
      if (abs(collapsedProfileSectionHeight - normalizedHeight) >= 0.1f) {
        collapsedProfileSectionHeight = normalizedHeight
      }
    }
  }

  fun updateExpandedIntroHeight(value: Float) {
    // 40 is the baseline that expandedIntroExtraHeight subtracts.
    val normalizedHeight = value.takeIf { it > 0f } ?: 40f
    if (abs(expandedIntroHeight - normalizedHeight) >= 0.1f) {
      expandedIntroHeight = normalizedHeight
    }
  }

  fun updateStickyTabsHeight(value: Float) {
    val normalizedHeight = value.takeIf { it > 0f } ?: defaultStickyTabsHeight()
    if (abs(stickyTabsHeight - normalizedHeight) >= 0.1f) {
      stickyTabsHeight = normalizedHeight
    }
  }

  fun updateContentPageScroll(params: ScrollParams) {
    pageListScrollParams = params
  }

  fun topTabsScrollParams(): ScrollParams = tabManager.topTabsScrollParams()

  fun mediaTabsScrollParams(): ScrollParams = tabManager.mediaTabsScrollParams()

  fun markIntroCanExpand(measuredText: String) {
    if (introExpanded) {
      return
    }
    if (introCanExpand) {
      return
    }
    // This is deferred. The text is compared again so that a measurement of an older intro text
    // cannot set the flag.
    runOnPagerStateUpdate {
      if (!introExpanded && !introCanExpand && introText() == measuredText) {
        introCanExpand = true
      }
    }
  }

  fun introContentWidth(): Float = (pager.pageData.pageViewWidth - 32f).coerceAtLeast(1f)

  fun stickyTabsWidth(): Float = (pager.pageData.pageViewWidth - 32f).coerceAtLeast(1f)

  /**
   * The divisor is at least 1, so an empty tab list does not divide by zero.
   */
  fun stickyTopTabWidth(): Float =
    stickyTabsWidth() / availableTopTabs.size.coerceAtLeast(1)

  fun profileName(): String =
    profile.nickName.takeIf { it.isNotBlank() } ?: if (_pageMode == AssetHomeMode.SELF) "我的资产" else "妙思用户"

  fun profileAvatarSource(): String = profile.avatar.trim()

  fun defaultProfileAvatarSource(): ImageUri = ImageUri.commonAssets("default_avatar.png")

  fun shouldShowRemoteProfileAvatar(): Boolean =
    profileAvatarSource().isNotBlank() && !profileAvatarLoadFailed

  fun shouldShowDefaultProfileAvatar(): Boolean {
    if (_pageMode != AssetHomeMode.OTHER) {
      return false
    }
    return profileAvatarSource().isBlank() || profileAvatarLoadFailed
  }

  /**
   * Only the first failure in OTHER mode with a non-blank source is recorded. SELF mode never
   * shows the default avatar.
   */
  fun onProfileAvatarLoadFailure(src: String, payload: Any?) {
    if (_pageMode != AssetHomeMode.OTHER) {
      return
    }
    if (profileAvatarSource().isBlank()) {
      return
    }
    if (profileAvatarLoadFailed) {
      return
    }
    profileAvatarLoadFailed = true
  }

  fun introText(): String =
    profile.intro.takeIf { it.isNotBlank() } ?: "来都来了，看看我的作品吧"

  /**
   * Trimming happens after the blank check. A blank profile background falls back to the current
   * user's background.
   */
  fun profileBackgroundSource(): String =
    profile.background.takeIf { it.isNotBlank() }?.trim() ?: currentUserInfo.background.trim()

  fun shouldRenderProfileBackground(): Boolean = profileBackgroundSource().isNotBlank()

  fun followActionText(): String =
    when (normalizeAssetFollowType(profile.followType)) {
      "FOLLOW_TYPE_FOLLOWING" -> "已关注"
      "FOLLOW_TYPE_FOLLOWED" -> "回关"
      "FOLLOW_TYPE_MUTUAL" -> "互相关注"
      else -> "立即关注"
    }

  fun shouldShowFollowAction(): Boolean =
    _pageMode == AssetHomeMode.OTHER && targetUserId.isNotBlank() && !isViewingSelfAsOther()

  /**
   * A missing index or a blank count shows as "0".
   */
  fun statCountAt(index: Int): String =
    profile.stats.getOrNull(index)?.count?.trim().orEmpty().ifBlank { "0" }

  fun statLabelAt(index: Int): String =
    profile.stats.getOrNull(index)?.label.orEmpty().ifBlank {
      when (index) {
        0 -> "关注"
        1 -> "粉丝"
        else -> "获赞"
      }
    }

  /**
   * At least 28 in SELF mode or 20 otherwise; else the larger of the bottom safe-area inset and
   * the native overlay.
   */
  fun bottomPadding(): Float =
    maxOf(
      if (_pageMode == AssetHomeMode.SELF) 28f else 20f,
      maxOf(pager.pageData.safeAreaInsets.bottom, nativeBottomOverlayHeight)
    )

  fun emptyStateConfig(): AssetEmptyStateConfig {
    if (_pageMode == AssetHomeMode.SELF && currentTopTab == AssetHomeTopTab.ASSETS) {
      return AssetEmptyStateConfig(text = "你还没有创作过～", showAction = true)
    }
    return AssetEmptyStateConfig(text = "暂无内容")
  }

  fun formatCount(count: String): String {
    return count.trim().ifBlank { "0" }
  }

  private fun defaultProfileSectionHeight(): Float {
    return if (_pageMode == AssetHomeMode.SELF) 236f else 188f
  }

  private fun defaultStickyTabsHeight(): Float {
    return if (_pageMode == AssetHomeMode.SELF) 89f else 97f
  }

  /**
   * The extra height beyond the 40 baseline. An expanded height of 100 gives 60, and anything at
   * or below 40 gives 0.
   */
  private fun expandedIntroExtraHeight(): Float = (expandedIntroHeight - 40f).coerceAtLeast(0f)

  /**
   * Built from the collapsed section height plus the intro's extra height, not from the current
   * profileSectionHeight.
   */
  private fun expandedHeaderBackgroundHeight(): Float =
    stickyTopBarHeight() +
      profileContentTopMargin +
      collapsedProfileSectionHeight +
      expandedIntroExtraHeight() +
      8f

  fun profileSectionContext(): AssetHomeProfileSectionContext =
    AssetHomeProfileSectionContext(
      pageMode = { _pageMode },
      profile = { profile },
      profileContentTopMargin = { profileContentTopMargin },
      profileName = ::profileName, profileAvatarSource = ::profileAvatarSource, defaultProfileAvatarSource = ::defaultProfileAvatarSource,
      profileBackgroundSource = ::profileBackgroundSource,
      shouldRenderProfileBackground = ::shouldRenderProfileBackground,
      shouldShowRemoteProfileAvatar = ::shouldShowRemoteProfileAvatar,
      shouldShowDefaultProfileAvatar = ::shouldShowDefaultProfileAvatar,
      introText = ::introText,
      followActionText = ::followActionText,
      shouldShowFollowAction = ::shouldShowFollowAction,
      statCountAt = ::statCountAt,
      statLabelAt = ::statLabelAt,
      formatCount = ::formatCount,
      introExpanded = { introExpanded },
      introCanExpand = { introCanExpand },
      requestExpandIntro = ::requestExpandIntro,
      requestCollapseIntro = ::requestCollapseIntro,
      markIntroCanExpand = ::markIntroCanExpand,
      handleOpenFansClick = ::handleOpenFansClick,
      handleFollowClick = ::handleFollowClick,
      handleEditProfileClick = ::handleEditProfileClick,
      handleShareClick = ::handleShareClick,
      handleOpenProfileMenu = ::handleOpenProfileMenu,
      handleOpenSettingsClick = ::handleOpenSettingsClick,
      handleReport = ::handleReport,
      closeProfileMenu = ::closeProfileMenu,
      onProfileAvatarLoadFailure = ::onProfileAvatarLoadFailure
    )

  /**
   * Values are passed as lambdas, so each read gets the current state rather than a snapshot.
   */
  fun stickyTabsSectionContext(): AssetHomeStickyTabsSectionContext = AssetHomeStickyTabsSectionContext(
      pageViewWidth = { pager.pageData.pageViewWidth },
      topTabLabel = ::topTabLabel, topTabSelector = ::topTabSelector, availableTopTabs = { availableTopTabs },
      currentTopTab = { currentTopTab }, setCurrentTopTabIndex = ::setCurrentTopTabIndex, switchTopTabImmediate = ::switchTopTabImmediate,
      mediaTabVisualState = ::mediaTabVisualState,
      mediaTabsFor = { mediaTabsFor(currentTopTab) }, currentMediaTab = { currentMediaTab }, setCurrentMediaTabIndex = ::setCurrentMediaTabIndex,
      renderMediaLabel = ::renderMediaLabel, switchMediaTabImmediate = ::switchMediaTabImmediate, stickyTopTabWidth = ::stickyTopTabWidth,
      isSourceFilterVisible = { isSourceFilterVisible() },
    )

  /**
   * A key renders only while the page is visible and the key is the active content key.
   */
  fun mediaSectionContext(): AssetHomeMediaSectionContext = AssetHomeMediaSectionContext(
      availableTopTabs = { availableTopTabs }, currentTopTab = { currentTopTab }, currentMediaTab = { currentMediaTab },
      pageViewWidth = { pager.pageData.pageViewWidth }, cardWidth = ::cardWidth, cardHeight = ::cardHeight,
      waterfallPreloadDistance = ::waterfallPreloadDistance, bottomPadding = ::bottomPadding, state = ::activeState,
      contentKey = ::activeContentKey, keyForIndex = ::contentKeyForIndex,
      waterfallColumnsItem = ::waterfallColumnsItem, cardItem = ::cardItem,
      emptyState = ::emptyStateConfig, contentPage = ::contentPage,
      updateContentPageScroll = ::updateContentPageScroll, shouldRenderKey = { pageVisible && activeContentKey() == it },
    )
}
