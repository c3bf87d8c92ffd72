/*
 * Shows a swipeable artwork detail feed. It reads router params into observable state, seeds the
 * current artwork from cached item JSON, and keeps the author's statistics, follow type and viewer
 * ownership in step whenever the feed reports a new current item. Feed events for avatar, follow,
 * like, collect and share go to handlers that call repositories inside lifecycleScope. Those
 * handlers push results back into ArtworkFeedView through artworkFeedRef and broadcast them
 * through NotifyModule. Per-asset in-flight sets block repeated taps, and increasing request
 * serials drop responses that a newer request has superseded. In single-share mode an overlay
 * reports the feed's load failure and offers a retry; owners entering from the artwork list get a
 * top-bar menu for edit and delete.
 */
package com.miravik.kuikly.shared.pages.artwork

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.artwork.ArtworkFeed
import com.miravik.kuikly.shared.components.artwork.ArtworkFeedView
import com.miravik.kuikly.shared.components.artwork.ArtworkOperatePanel
import com.miravik.kuikly.shared.components.artwork.ArtworkSharePanel
import com.miravik.kuikly.shared.components.artwork.ArtworkSingleShareLoadStage
import com.miravik.kuikly.shared.components.artwork.ArtworkTopBar
import com.miravik.kuikly.shared.components.artwork.ArtworkTopBarView
import com.miravik.kuikly.shared.components.common.ConfirmAlertDialog
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkDetailPageData
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkUserStatisticUiModel
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetPublishPageData
import com.miravik.kuikly.shared.model.normalizeArtworkFollowType
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.miravik.kuikly.shared.repository.RankingCollectRequest
import com.miravik.kuikly.shared.utils.ArtworkFollowActionHelper
import com.miravik.kuikly.shared.utils.ArtworkLikeActionHelper
import com.miravik.kuikly.shared.utils.RankingCollectActionStateHelper
import com.miravik.kuikly.shared.utils.RankingCollectRequestState
import com.miravik.kuikly.shared.utils.ShareActionHelper
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.buildAssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.buildInspirationDetailCollectChangedPayload
import com.miravik.kuikly.shared.utils.buildInspirationDetailLikeChangedPayload
import com.miravik.kuikly.shared.utils.parseArtworkFollowChangedPayload
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json

internal class ArtworkDetailPage : BasePager() {
    /**
     * ignoreUnknownKeys lets router params carry keys that ArtworkDetailPageData does not declare.
     * encodeDefaults makes default-valued fields appear in the item JSON sent to the publish page.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Both conditions are needed. A SHARE entry with a blank share key behaves as a normal feed:
     * its singleSharePageState starts as SUCCESS and every single-share load-state callback and
     * retry is ignored.
     */
    private fun isSingleShareMode(): Boolean =
        enterSource == ArtworkDetailEnterSource.SHARE.value && shareKey.isNotBlank()
    /**
     * Each repository is created on first use and builds its own client through createApiClient.
     */
    private val artworkRepository by lazy { ArtworkRepository(createApiClient()) }
    private val shareRepository by lazy { AssetDomainRepository(createApiClient()) }
    private val collectRepository by lazy { InspirationRepository(createApiClient()) }
    /**
     * The bridge module is looked up by name. It serves toasts, login checks, user info and share
     * actions throughout the page.
     */
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify by lazy { acquireModule<NotifyModule>(NotifyModule.MODULE_NAME) }
    /**
     * Stays null until the ArtworkFeed ref callback in body runs. Every feed update goes through a
     * safe cast of this ref, so an update issued before then is silently skipped.
     */
    private var artworkFeedRef: ViewRef<*>? = null
    /**
     * Holds the handle returned by addNotify. Non-null means the listener is registered, which
     * blocks double registration and supplies the handle removeNotify needs.
     */
    private var followChangedNotifyRef: String? = null

    /**
     * These values come from router params and are assigned once in initFromRouterParams. The
     * ArtworkFeed attr block in body reads them.
     */
    private var initialIndex by observable(0)
    private var mediaTab by observable("all")
    private var accountId by observable("")
    private var shareKey by observable("")
    private var initialItemsJson by observable<String?>(null)
    private var loadedPage by observable(0)
    private var hasNext by observable(true)
    private var enterSource by observable(ArtworkDetailEnterSource.ARTWORK_LIST.value)
    private var pageSource by observable("")
    private var allowOwnerActions by observable(true)

    /**
     * Observable so that the panels' showActionSheet lambdas, the vif overlay and the feed attrs
     * pick up each assignment.
     */
    private var isSharePanelVisible by observable(false)
    private var isOperatePanelVisible by observable(false)
    private var isOwnArtwork by observable(false)
    private var isOwnArtworkResolved by observable(false)
    /**
     * Counts are kept as the strings the statistic returns. "0" is both the initial value and the
     * fallback when a load fails with no cached statistic.
     */
    private var followingCount by observable("0")
    private var fansCount by observable("0")
    private var likedCount by observable("0")
    /**
     * Normalized follow type of the current artwork's author. Apart from this initial value,
     * updateFollowTypeState is its only writer.
     */
    private var followType by observable("FOLLOW_TYPE_UNKNOWN")
    private var isNormalUser by observable(false)
    /**
     * Maps account id to normalized follow type. updateFollowTypeState and the prefetch write it;
     * page switches read it, and a failed statistic load falls back to it.
     */
    private val followTypeCache = linkedMapOf<String, String>()
    /**
     * Holds the full statistic per account, written by successful loads and prefetches.
     * updateFollowTypeState rewrites the followType inside an existing entry so the two caches
     * agree.
     */
    private val userStatisticCache = linkedMapOf<String, ArtworkUserStatisticUiModel>()
    /**
     * Accounts with a prefetch in flight. add returns false for a duplicate, so each account has
     * at most one prefetch running at a time.
     */
    private val prefetchingStatisticAccountIds = linkedSetOf<String>()
    /**
     * Memo for the local user id. It stays empty until a non-blank id is read, so while logged out
     * every call asks the bridge again.
     */
    private var resolvedLocalUserId: String = ""
    /**
     * Maps asset id to the account id reported by a detail response. Follow and like use it when
     * the tapped artwork carries no accountId.
     */
    private val resolvedAccountIdCache = linkedMapOf<String, String>()
    private var isDeleteConfirmVisible by observable(false)
    /**
     * Set by the external follow notification and consumed by pageDidAppear, which then forces a
     * fresh statistic load.
     */
    private var pendingFollowRefreshOnAppear = false

    private var currentArtwork by observable<ArtworkInfoData?>(null)
    /**
     * Each of these three counters is incremented per request and the new value is captured. A
     * response is applied only if its value still equals the counter, so a newer request always
     * wins.
     */
    private var statisticRequestSerial = 0L
    private var detailRequestSerial = 0L
    private var ownershipResolveSerial = 0L
    /**
     * Per-asset in-flight guards for like and follow. An id is added before the coroutine starts
     * and removed in its finally block, so a failed or abandoned request still frees the asset.
     */
    private val likeRequestingAssetIds = linkedSetOf<String>()
    private val collectRequestState = RankingCollectRequestState()
    private val followRequestingAssetIds = linkedSetOf<String>()
    /**
     * Asset ids whose detail has been requested; refreshArtworkDetail explains when an id is
     * removed again.
     */
    private val requestedDetailAssetIds = linkedSetOf<String>()
    /**
     * Set in the top bar's ref callback, which also calls syncTopBarMoreButton once the view
     * exists.
     */
    private var topBarRef: ViewRef<*>? = null
    /**
     * Drives the single-share overlay, which shows only in EXCEPTION. initFromRouterParams
     * overwrites this initial value based on the entry mode.
     */
    private var singleSharePageState by observable(ArtworkSingleSharePageState.LOADING)
    private var singleSharePageMessage by observable("")

    /**
     * The order matters. Router params come first because every later step reads them. The local
     * user id is memoized before any statistic request so a logged-in user is not treated as
     * logged out. Inspiration entries take the detail path, which forces a statistic load once the
     * current asset's detail returns; every other entry forces one right away.
     */
    override fun created() {
        super.created()
        initFromRouterParams()
        resolveLocalUserId()
        refreshCollectionEligibility()
        initCurrentArtworkFromCache()
        registerFollowChangedNotifyIfNeeded()
        if (isEffectiveInspirationEntry(currentArtwork)) {
            refreshArtworkDetail(currentArtwork)
        } else {
            requestUserStatistic(artwork = currentArtwork, force = true)
        }
    }

    /**
     * Reacts only after an external follow change. The flag is cleared before the reload, so
     * several notifications trigger one reload. force skips userStatisticCache, whose follow type
     * the notification already edited, so the counts come fresh from the server.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        if (!pendingFollowRefreshOnAppear) return
        pendingFollowRefreshOnAppear = false
        println("[ArtworkDetailPage] pageDidAppear refresh external follow change")
        requestUserStatistic(artwork = currentArtwork, force = true)
    }

    /**
     * The follow listener is removed here, so a destroyed page no longer receives or handles
     * follow changes.
     */
    override fun pageWillDestroy() {
        super.pageWillDestroy()
        unregisterFollowChangedNotify()
    }

    /**
     * Registers the follow-change listener at most once. A payload counts only when its account id
     * and the current author's id are both non-blank and equal. Example: the current followType is
     * FOLLOW_TYPE_FOLLOWED and the payload says isFollowing=true, so the next type is
     * FOLLOW_TYPE_MUTUAL.
     */
    private fun registerFollowChangedNotifyIfNeeded() {
        if (followChangedNotifyRef != null) return
        followChangedNotifyRef = notify.addNotify("miravik_artwork_follow_changed") { data ->
            val payload = parseArtworkFollowChangedPayload(data)
            // resolveStatisticAccountId falls back to the page accountId and to the first cached
            // item. A notification can therefore match even when the current artwork carries no
            // accountId.
            val currentAccountId = resolveStatisticAccountId(currentArtwork)
                .trim()
            if (
                payload.accountId.isNotBlank() &&
                currentAccountId.isNotBlank() &&
                payload.accountId == currentAccountId
            ) {
                val nextType = nextFollowTypeAfterExternalChange(followType, payload.isFollowing)
                // The local follow type changes at once so the feed shows it now. The flag defers
                // the server reload of counts until the page is visible again.
                pendingFollowRefreshOnAppear = true
                updateFollowTypeState(
                    rawFollowType = nextType,
                    accountId = currentAccountId,
                    source = "external-follow-change",
                )
                println(
                    "[ArtworkDetailPage] handle external follow change " +
                        "accountId=${payload.accountId} isFollowing=${payload.isFollowing} next=$nextType",
                )
            }
        }
    }

    /**
     * The ref is cleared after removal so registerFollowChangedNotifyIfNeeded could register
     * again.
     */
    private fun unregisterFollowChangedNotify() {
        followChangedNotifyRef?.let { ref ->
            notify.removeNotify("miravik_artwork_follow_changed", ref)
        }
        followChangedNotifyRef = null
    }

    /**
     * Params are turned back into a JSON string and decoded. runCatching returns default
     * ArtworkDetailPageData on any decode failure, so malformed params open a page with defaults
     * instead of throwing.
     */
    private fun initFromRouterParams() {
        val raw = pager.pageData.params
        val routerParams = runCatching {
            if (raw == null) {
                ArtworkDetailPageData()
            } else {
                json.decodeFromString(ArtworkDetailPageData.serializer(), raw.toString())
            }
        }.getOrDefault(ArtworkDetailPageData())

        // A negative index becomes 0 here. initCurrentArtworkFromCache applies the upper bound
        // later, against the decoded list.
        initialIndex = routerParams.index.coerceAtLeast(0)
        pageSource = routerParams.source.trim()
        enterSource = ArtworkDetailEnterSource.from(routerParams.enterSource).value
        // A blank media tab falls back to "all".
        mediaTab = routerParams.mediaTab.ifBlank { "all" }
        shareKey = routerParams.shareKey.trim()
        accountId = routerParams.accountId
        // A null or blank string becomes null, so nothing is decoded when there are no cached
        // items.
        initialItemsJson = routerParams.initialItemsJson.takeIf { !it.isNullOrBlank() }
        loadedPage = routerParams.loadedPage.coerceAtLeast(0)
        hasNext = routerParams.hasNext
        allowOwnerActions = routerParams.allowOwnerActions
        // Non-share pages start in SUCCESS, so the exception overlay can never show for them.
        singleSharePageState =
            if (isSingleShareMode()) ArtworkSingleSharePageState.LOADING else ArtworkSingleSharePageState.SUCCESS
        singleSharePageMessage = ""

        println(
            "[ArtworkDetailPage] 初始化路由参数: " +
                "initialIndex=$initialIndex, mediaTab=$mediaTab, accountId=$accountId, " +
                "shareKey=${shareKey.take(8)}loadedPage=$loadedPage, hasNext=$hasNext, " +
                "enterSource=$enterSource, allowOwnerActions=$allowOwnerActions, initialItemsJson=$initialItemsJson",
        )
    }

    /**
     * Picks the starting artwork from the cached items. Example: 3 items and initialIndex 7 give
     * safeIndex 2. An empty or undecodable list leaves currentArtwork null, and the feed's later
     * callback supplies it.
     */
    private fun initCurrentArtworkFromCache() {
        val list = artworkRepository.decodeArtworks(initialItemsJson)
        if (list.isEmpty()) return
        val safeIndex = initialIndex.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        currentArtwork = list.getOrNull(safeIndex)
    }

    /**
     * Returns the trimmed id, blank when no user is logged in. Only a non-blank id is memoized.
     */
    private fun resolveLocalUserId(): String {
        if (resolvedLocalUserId.isNotBlank()) return resolvedLocalUserId
        val id = UserInfoHelper.getLocalUserId(bridge).trim()
        if (id.isNotBlank()) {
            resolvedLocalUserId = id
        }
        return id
    }

    /**
     * isNormalUser gates both the collect button and onCollectClick. It is first set from the
     * synchronous local info so the first render has a value, then overwritten once the
     * asynchronous getUserInfo returns.
     */
    private fun refreshCollectionEligibility() {
        val info = UserInfoHelper.getLocalUserInfoSync(bridge)
        isNormalUser = info.isNormalUser
        lifecycleScope.launch {
            val userInfo = UserInfoHelper.getUserInfo(bridge, info)
            isNormalUser = userInfo.isNormalUser
        }
    }

    /**
     * Decides whether the viewer owns the artwork: the author id, trimmed, must equal the local
     * user id, and both must be non-blank. Ownership counts as resolved only when a local user id
     * exists, so a logged-out viewer stays unresolved and onCurrentArtworkChange keeps retrying.
     */
    private suspend fun resolveIsOwnArtwork(artwork: ArtworkInfoData?) {
        val serial = ownershipResolveSerial + 1
        ownershipResolveSerial = serial
        val targetAssetId = artwork?.assetId.orEmpty()
        val targetAccountId = artwork?.accountId.orEmpty().trim()
        val localUserId = resolveLocalUserId()
        // Leaves state untouched when the artwork is no longer currentArtwork. The comparison is
        // by assetId, and a null current artwork counts as an empty id.
        if (serial != ownershipResolveSerial || targetAssetId != (currentArtwork?.assetId ?: "")) {
            println(
                "[ArtworkDetailPage] resolveIsOwnArtwork stale ignored serial=$serial " +
                    "latest=$ownershipResolveSerial targetAssetId=$targetAssetId latestAssetId=${currentArtwork?.assetId.orEmpty()}",
            )
            return
        }
        // Example: accountId " u1 " trims to "u1". With local id "u1" isOwnArtwork is true; with
        // no local id it is false and unresolved.
        isOwnArtwork = targetAccountId.isNotBlank() && localUserId.isNotBlank() && targetAccountId == localUserId
        isOwnArtworkResolved = localUserId.isNotBlank()
        (artworkFeedRef?.view as? ArtworkFeedView)?.updateViewerOwnership(
            isOwnArtwork = isOwnArtwork,
            isOwnArtworkResolved = isOwnArtworkResolved,
        )
        // The more button depends on isOwnArtwork, so the top bar is re-synced after every
        // ownership change.
        syncTopBarMoreButton()
    }

    /**
     * A blank author id is ignored. Otherwise the method ensures login first, and a cancelled or
     * failed login stops here without navigating. It then opens asset_home in OTHER mode on the
     * author's works tab with all media.
     */
    private fun onAvatarClick(artwork: ArtworkInfoData) {
        val targetAccountId = artwork.accountId.trim()
        if (targetAccountId.isBlank()) {
            return
        }
        lifecycleScope.launch {
            val loginSuccess = UserInfoHelper.ensureLoggedIn(bridge, "")
            if (!loginSuccess) {
                return@launch
            }

            val router = pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
            val params = JSONObject().apply {
                put("source", "artwork_detail_page")
                put("pageMode", AssetHomeMode.OTHER.key)
                put("targetUserId", targetAccountId)
                put("initialTopTab", AssetHomeTopTab.WORKS.key)
                put("initialMediaTab", AssetHomeMediaTab.ALL.key)
                put("needResumeRefresh", false)
            }
            router.openPage("asset_home", params)
        }
    }

    /**
     * Returns true only when three things hold: the task type is non-empty, taking
     * artwork.taskType first and extra.taskType when blank; TaskTypeMapping does not class it as a
     * gen type; and the entry source is INSPIRATION_LIST. Only such entries fetch asset detail.
     */
    private fun isEffectiveInspirationEntry(artwork: ArtworkInfoData?): Boolean {
        val taskType = artwork?.taskType.orEmpty().ifBlank { artwork?.extra?.taskType.orEmpty() }
        val isInspirationSource = ArtworkDetailEnterSource.from(enterSource) == ArtworkDetailEnterSource.INSPIRATION_LIST
        return taskType.isNotEmpty() && !TaskTypeMapping.isGenTaskType(taskType) && isInspirationSource
    }

    /**
     * The collect button needs an inspiration origin, from either the page source or the entry
     * source, and a normal user.
     */
    private fun shouldShowInspirationCollectButton(): Boolean =
        (pageSource == "inspiration_list" ||
            ArtworkDetailEnterSource.from(enterSource) == ArtworkDetailEnterSource.INSPIRATION_LIST) &&
            isNormalUser

    /**
     * Resolves the author id by falling back from the artwork's accountId to the page accountId,
     * then to the first decoded initial item. The result is not trimmed here; some callers trim
     * it. Each fallback to the last step decodes initialItemsJson again.
     */
    private fun resolveStatisticAccountId(artwork: ArtworkInfoData?): String {
        return artwork?.accountId.orEmpty().ifBlank {
            accountId.ifBlank {
                artworkRepository.decodeArtworks(initialItemsJson).firstOrNull()?.accountId.orEmpty()
            }
        }
    }

    /**
     * Normalizes the type and, for a non-blank account, writes followTypeCache and patches any
     * existing userStatisticCache entry. The observable and the feed are updated only when the
     * value changes. A blank accountId updates the display without touching either cache.
     */
    private fun updateFollowTypeState(
        rawFollowType: String?,
        accountId: String,
        source: String,
        syncAssetItemWhenUnchanged: Boolean = false,
    ) {
        val normalized = normalizeArtworkFollowType(rawFollowType)
        if (accountId.isNotBlank()) {
            followTypeCache[accountId] = normalized
            userStatisticCache[accountId]?.let { cached ->
                userStatisticCache[accountId] = cached.copy(followType = normalized)
            }
        }
        // When the value is unchanged only the optional sync runs. The cache-hit path sets
        // syncAssetItemWhenUnchanged so the newly current feed item still receives the value when
        // the page-level followType already matches it.
        if (followType == normalized) {
            if (syncAssetItemWhenUnchanged) {
                (artworkFeedRef?.view as? ArtworkFeedView)?.syncCurrentItemFollowType(normalized)
                println(
                    "[ArtworkDetailPage] updateFollowTypeState source=$source accountId=$accountId " +
                        "followType=$normalized syncCurrentItemWhenUnchanged=true",
                )
            }
            return
        }
        followType = normalized
        (artworkFeedRef?.view as? ArtworkFeedView)?.updateFollowType(normalized)
        println(
            "[ArtworkDetailPage] updateFollowTypeState source=$source " +
                "accountId=$accountId followType=$normalized",
        )
    }

    /**
     * Returns true on a cache hit. The page-switch caller uses this to decide whether the
     * statistic request must bypass the cache.
     */
    private fun applyCachedFollowType(artwork: ArtworkInfoData?): Boolean {
        val accountId = resolveStatisticAccountId(artwork).trim()
        if (accountId.isBlank()) {
            return false
        }
        val cachedFollowType = followTypeCache[accountId] ?: return false
        updateFollowTypeState(
            rawFollowType = cachedFollowType,
            accountId = accountId,
            source = "cache-hit",
            syncAssetItemWhenUnchanged = true,
        )
        return true
    }

    /**
     * Resolves ownership synchronously from the memoized local id, with no bridge call. It returns
     * false when either id is blank, so the caller falls back to resolveIsOwnArtwork. It returns
     * true even when nothing changed, and then skips the feed and top-bar updates.
     */
    private fun applyCachedOwnership(artwork: ArtworkInfoData?): Boolean {
        val localUserId = resolvedLocalUserId.trim()
        val targetAccountId = artwork?.accountId.orEmpty().trim()
        if (localUserId.isBlank() || targetAccountId.isBlank()) {
            return false
        }
        val nextOwnArtwork = targetAccountId == localUserId
        val nextOwnershipResolved = true
        if (isOwnArtwork == nextOwnArtwork && isOwnArtworkResolved == nextOwnershipResolved) {
            return true
        }
        isOwnArtwork = nextOwnArtwork
        isOwnArtworkResolved = nextOwnershipResolved
        (artworkFeedRef?.view as? ArtworkFeedView)?.updateViewerOwnership(
            isOwnArtwork = isOwnArtwork,
            isOwnArtworkResolved = isOwnArtworkResolved,
        )
        syncTopBarMoreButton()
        println(
            "[ArtworkDetailPage] applyCachedOwnership targetAccountId=$targetAccountId localUserId=$localUserId isOwnArtwork=$nextOwnArtwork",
        )
        return true
    }

    /**
     * Resolves the author id first. A non-forced call answers from userStatisticCache when it can.
     * A logged-out viewer gets FOLLOW_TYPE_NONE with no request. Otherwise the method loads the
     * statistic in a coroutine guarded by statisticRequestSerial.
     */
    private fun requestUserStatistic(artwork: ArtworkInfoData?, force: Boolean) {
        val accountId = resolveStatisticAccountId(artwork)

        if (accountId.isBlank()) {
            println("[ArtworkDetailPage] requestUserStatistic skip: empty accountId")
            return
        }

        if (!force) {
            userStatisticCache[accountId]?.let { cached ->
                followingCount = cached.followingCount
                fansCount = cached.fansCount
                likedCount = cached.likedCount
                updateFollowTypeState(
                    rawFollowType = cached.followType,
                    accountId = accountId,
                    source = "requestUserStatistic-cache",
                )
                println("[ArtworkDetailPage] requestUserStatistic cache hit accountId=$accountId")
                return
            }
        }

        val loggedInUserId = resolveLocalUserId()
        if (loggedInUserId.isBlank()) {
            println("[ArtworkDetailPage] requestUserStatistic skip: user not logged in accountId=$accountId")
            // The NONE type is also written to followTypeCache under this account, so a later
            // cache hit shows NONE until a forced load replaces it.
            updateFollowTypeState(
                rawFollowType = "FOLLOW_TYPE_NONE",
                accountId = accountId,
                source = "requestUserStatistic-unauthenticated",
            )
            return
        }

        val requestSerial = statisticRequestSerial + 1
        // Bumping the serial here makes every earlier statistic request stale, even one for the
        // same account.
        statisticRequestSerial = requestSerial
        val assetId = artwork?.assetId.orEmpty()
        println(
            "[ArtworkDetailPage] requestUserStatistic start serial=$requestSerial accountId=$accountId assetId=$assetId force=$force",
        )

        lifecycleScope.launch {
            try {
                val statistic = artworkRepository.loadUserStatistic(accountId)
                // A stale response is dropped entirely, including the cache write, so only the
                // latest request populates state.
                if (requestSerial != statisticRequestSerial) {
                    println(
                        "[ArtworkDetailPage] requestUserStatistic stale response ignored " +
                            "serial=$requestSerial latest=$statisticRequestSerial",
                    )
                    return@launch
                }
                userStatisticCache[accountId] = statistic
                followingCount = statistic.followingCount
                fansCount = statistic.fansCount
                likedCount = statistic.likedCount
                updateFollowTypeState(
                    rawFollowType = statistic.followType,
                    accountId = accountId,
                    source = "requestUserStatistic",
                )
                println(
                    "[ArtworkDetailPage] requestUserStatistic success serial=$requestSerial " +
                        "accountId=$accountId following=$followingCount fans=$fansCount " +
                        "liked=$likedCount followType=$followType",
                )
            } catch (t: Throwable) {
                println(
                    "[ArtworkDetailPage] requestUserStatistic failed serial=$requestSerial " +
                        "accountId=$accountId error=${t.message}",
                )
                // Only the latest request resets the display. Counts come from the cached
                // statistic or fall back to "0". The follow type comes from the statistic cache,
                // then followTypeCache, then UNKNOWN. The empty accountId leaves both caches
                // untouched.
                if (requestSerial == statisticRequestSerial) {
                    val cached = userStatisticCache[accountId]
                    followingCount = cached?.followingCount ?: "0"
                    fansCount = cached?.fansCount ?: "0"
                    likedCount = cached?.likedCount ?: "0"
                    updateFollowTypeState(
                        rawFollowType = cached?.followType ?: followTypeCache[accountId] ?: "FOLLOW_TYPE_UNKNOWN",
                        accountId = "",
                        source = "requestUserStatistic-failed",
                    )
                }
            }
        }
    }

    /**
     * For each nearby item: a cached statistic is pushed straight into the feed, with ownership
     * and login computed from the memoized id. Otherwise one fetch per account starts, unless one
     * is already running or no user is logged in. Results fill both caches and the feed.
     */
    private fun prefetchNearbyUserStatistic(items: List<ArtworkInfoData>) {
        items.forEach { artwork ->
            val accountId = resolveStatisticAccountId(artwork).trim()
            if (accountId.isBlank()) {
                return@forEach
            }
            userStatisticCache[accountId]?.let { cached ->
                val localUserId = resolvedLocalUserId.trim()
                val targetOwnApi = artwork.accountId.trim()
                val isOwn = localUserId.isNotBlank() && targetOwnApi.isNotBlank() && targetOwnApi == localUserId
                val isLogin = localUserId.isNotBlank()
                (artworkFeedRef?.view as? ArtworkFeedView)?.cachePrefetchedInteraction(
                    assetId = artwork.assetId,
                    followType = cached.followType,
                    isOwnArtwork = isOwn,
                    isLoginUser = isLogin,
                )
                return@forEach
            }
            // add also reserves the account. Every path after this point either removes it again
            // or launches a fetch that removes it when done.
            if (!prefetchingStatisticAccountIds.add(accountId)) {
                return@forEach
            }
            val localUserId = resolveLocalUserId()
            // Logged out: the reservation is released at once, because no request is made.
            if (localUserId.isBlank()) {
                prefetchingStatisticAccountIds.remove(accountId)
                return@forEach
            }
            lifecycleScope.launch {
                // Prefetch failures are ignored; the current item requests its own statistic.
                runCatching {
                    val statistic = artworkRepository.loadUserStatistic(accountId)
                    userStatisticCache[accountId] = statistic
                    val cachedFollowType = normalizeArtworkFollowType(statistic.followType)
                    followTypeCache[accountId] = cachedFollowType
                    // Ownership uses the same rule as resolveIsOwnArtwork. It is computed after
                    // the await against the local id at that moment.
                    val currentUserId = resolveLocalUserId().trim()
                    val targetOwnApi = artwork.accountId.trim()
                    val isOwn = currentUserId.isNotBlank() && targetOwnApi.isNotBlank() && targetOwnApi == currentUserId
                    val isLogin = currentUserId.isNotBlank()
                    (artworkFeedRef?.view as? ArtworkFeedView)?.cachePrefetchedInteraction(
                        assetId = artwork.assetId,
                        followType = cachedFollowType,
                        isOwnArtwork = isOwn,
                        isLoginUser = isLogin,
                    )
                }
                // The guard is released on success and on failure alike. After a failure the
                // account can be prefetched again when it next appears, since the cache is still
                // empty.
                prefetchingStatisticAccountIds.remove(accountId)
            }
        }
    }

    /**
     * Fetches asset detail only for effective inspiration entries with a non-blank asset id. The
     * response backfills currentArtwork when the asset is still current and updates the feed
     * either way.
     */
    private fun refreshArtworkDetail(artwork: ArtworkInfoData?) {
        if (!isEffectiveInspirationEntry(artwork)) {
            return
        }
        val assetId = artwork?.assetId?.trim().orEmpty()
        if (assetId.isBlank()) {
            return
        }
        // Ids are removed from this set only when their response is dropped. Each asset's detail is
        // otherwise requested at most once per page instance.
        if (!requestedDetailAssetIds.add(assetId)) {
            println("[ArtworkDetailPage] asset detail already requested/cached: assetId=$assetId")
            return
        }
        val requestSerial = detailRequestSerial + 1
        detailRequestSerial = requestSerial
        println("[ArtworkDetailPage] requesting asset detail: assetId=$assetId serial=$requestSerial")
        // Each call bumps detailRequestSerial, so a response is dropped whenever a newer detail
        // request has started. A drop skips the feed updates too, and the asset id is removed from
        // requestedDetailAssetIds, so the detail is requested again when the asset is revisited,
        // or at once when the user is already back on it.
        artworkRepository.getAssetDetail(assetId) { detail ->
            if (requestSerial != detailRequestSerial) {
                println("[ArtworkDetailPage] stale detail response ignored serial=$requestSerial")
                requestedDetailAssetIds.remove(assetId)
                if (currentArtwork?.assetId?.trim() == assetId) refreshArtworkDetail(currentArtwork)
                return@getAssetDetail
            }
            // The account id is cached even when the asset is no longer current, so a later follow
            // or like on that item can resolve its author.
            if (detail.accountId.isNotBlank()) {
                resolvedAccountIdCache[assetId] = detail.accountId
            }
            // Like state and like count from the detail are applied only when the page was opened
            // from the inspiration list. Otherwise the like values already held locally are kept.
            val shouldBackfillDetailState = pageSource == "inspiration_list"
            val artwork = currentArtwork
            if (artwork?.assetId == assetId) {
                // Merges extra fields: detail values win unless blank or an UNKNOWN marker.
                // taskSubType additionally rejects the artwork's "0", and falls back to
                // TASK_SUB_TYPE_UNKNOWN. Example: detail taskType TASK_TYPE_UNKNOWN with artwork
                // taskType "A" gives "A". Without an artwork extra, the detail extra is copied.
                // Without a detail extra, the artwork extra is kept, with isLike backfilled for
                // inspiration-list pages.
                val originalExtra = detail.extra
                val followedExtra = originalExtra?.let { sourceExtra ->
                    val taskType = sourceExtra.taskType
                        .takeUnless { it.isBlank() || it == "TASK_TYPE_UNKNOWN" }
                        ?: artwork.taskType
                    val taskSubType = sourceExtra.taskSubType
                        .takeUnless { it.isBlank() || it == "TASK_SUB_TYPE_UNKNOWN" }
                        ?: artwork.extra?.taskSubType
                            ?.takeUnless { it.isBlank() || it == "0" || it == "TASK_SUB_TYPE_UNKNOWN" }
                        ?: "TASK_SUB_TYPE_UNKNOWN"
                    artwork.extra?.copy(
                        taskId = sourceExtra.taskId.ifBlank { artwork.extra?.taskId.orEmpty() },
                        subTaskId = sourceExtra.subTaskId.ifBlank { artwork.extra?.subTaskId.orEmpty() },
                        taskType = taskType,
                        taskSubType = taskSubType,
                        isLike = if (shouldBackfillDetailState) detail.isLiked else artwork.extra?.isLike ?: false,
                        payloadInfo = sourceExtra.payloadInfo ?: artwork.extra?.payloadInfo,
                    ) ?: sourceExtra.copy(
                        taskType = taskType,
                        taskSubType = taskSubType,
                        isLike = if (shouldBackfillDetailState) detail.isLiked else false,
                    )
                } ?: if (shouldBackfillDetailState) {
                    artwork.extra?.copy(isLike = detail.isLiked)
                } else {
                    artwork.extra
                }
                // forwardCount always comes from the detail. collect comes from the detail unless
                // it is null, and accountId unless it is blank.
                currentArtwork = artwork.copy(
                    accountId = detail.accountId.ifBlank { artwork.accountId },
                    likeCount = if (shouldBackfillDetailState) detail.likeCount else artwork.likeCount,
                    forwardCount = detail.forwardCount,
                    isLiked = if (shouldBackfillDetailState) detail.isLiked else artwork.isLiked,
                    collect = detail.collect ?: artwork.collect,
                    extra = followedExtra,
                )
                followedExtra?.let { feedExtra ->
                    (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkExtra(assetId, feedExtra)
                }
                if (detail.accountId.isNotBlank()) {
                    (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkAccountId(assetId, detail.accountId)
                }
                if (shouldBackfillDetailState) {
                    (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkLikeState(assetId, detail.isLiked, detail.likeCount)
                }
                // Collect state is broadcast whenever the detail carries it, whatever the page
                // source.
                detail.collect?.let { collect ->
                    (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkCollectState(assetId, collect)
                    notifyInspirationCollectMutation(assetId, collect)
                }
                (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkForwardCount(assetId, detail.forwardCount)
                // Forced because the detail may have supplied an account id the earlier request
                // lacked. It also replaces any statistic request still in flight.
                requestUserStatistic(artwork = currentArtwork, force = true)
                println(
                    "[ArtworkDetailPage] asset detail backfilled: assetId=$assetId accountId=${currentArtwork?.accountId}" +
                        " likeCount=${currentArtwork?.likeCount} isLiked=${currentArtwork?.isLiked} forwardCount=${currentArtwork?.forwardCount}" +
                        " shouldBackfillLike=$shouldBackfillDetailState prompt=${followedExtra?.payloadData()?.prompt?.take(80).orEmpty()}",
                )
                return@getAssetDetail
            }
            // The asset is no longer current, so only the feed item is updated. currentArtwork
            // stays as it is and no statistic is requested.
            if (detail.accountId.isNotBlank()) {
                (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkAccountId(assetId, detail.accountId)
            }
            if (shouldBackfillDetailState) {
                (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkLikeState(assetId, detail.isLiked, detail.likeCount)
            }
            detail.collect?.let { collect ->
                (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkCollectState(assetId, collect)
                notifyInspirationCollectMutation(assetId, collect)
            }
            (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkForwardCount(assetId, detail.forwardCount)
            println("[ArtworkDetailPage] asset detail target no longer current, still updated feed: assetId=$assetId")
        }
    }

    /**
     * When the button must hide, the operate panel and delete confirm are closed too, so an open
     * menu cannot act on an artwork that is not owned.
     */
    private fun syncTopBarMoreButton() {
        val showMoreButton = shouldShowMoreButton()
        if (!showMoreButton) {
            isOperatePanelVisible = false
            isDeleteConfirmVisible = false
        }
        (topBarRef?.view as? ArtworkTopBarView)?.updateShowMoreButton(showMoreButton)
    }

    /**
     * Returns null after a toast when no artwork is current, so share actions can stop early.
     */
    private fun currentArtworkOrToast(): ArtworkInfoData? {
        val artwork = currentArtwork
        if (artwork == null) {
            bridge.toast("暂无可分享内容")
        }
        return artwork
    }

    /**
     * A non-numeric count counts as 0. Example: "12" becomes "13" and "abc" becomes "1".
     * currentArtwork changes only if the shared asset is still current; the feed item always
     * changes.
     */
    private fun incrementArtworkShareCount(artwork: ArtworkInfoData) {
        val nextForwardCount = ((artwork.forwardCount.toLongOrNull() ?: 0L) + 1L).toString()
        if (currentArtwork?.assetId == artwork.assetId) {
            currentArtwork = (currentArtwork ?: artwork).copy(forwardCount = nextForwardCount)
        }
        (artworkFeedRef?.view as? ArtworkFeedView)
            ?.updateArtworkForwardCount(artwork.assetId, nextForwardCount)
    }

    /**
     * isLiked is the state before the tap. Example: "5" with true gives "4"; "0" with true stays
     * "0"; "" with false gives "1".
     */
    private fun calculateNextLikeCount(likeCount: String, isLiked: Boolean): String {
        val current = likeCount.toLongOrNull() ?: 0L
        return (if (isLiked) (current - 1L).coerceAtLeast(0L) else current + 1L).toString()
    }

    /**
     * Only the LIKE_LIST entry maps to the likes tab; every other entry maps to works.
     */
    private fun currentAssetHomeTopTab(): AssetHomeTopTab {
        return when (ArtworkDetailEnterSource.from(enterSource)) {
            ArtworkDetailEnterSource.LIKE_LIST -> AssetHomeTopTab.LIKES
            else -> AssetHomeTopTab.WORKS
        }
    }

    /**
     * The unliked item should leave the list only when the viewer is looking at their own like
     * list: the entry is LIKE_LIST and the page accountId equals the local user id.
     */
    private suspend fun shouldRemoveFromAssetHomeCurrentTabAfterUnlike(): Boolean {
        if (ArtworkDetailEnterSource.from(enterSource) != ArtworkDetailEnterSource.LIKE_LIST) {
            return false
        }
        val localUserId = resolveLocalUserId().trim()
        val targetAccountId = accountId.trim()
        return targetAccountId.isNotBlank() && localUserId.isNotBlank() && localUserId == targetAccountId
    }

    /**
     * SHARE entries broadcast nothing. For an unlike, a failure while deciding on removal is
     * logged and treated as "do not remove".
     */
    private suspend fun notifyAssetHomeLikeMutation(artwork: ArtworkInfoData, isLiked: Boolean) {
        if (ArtworkDetailEnterSource.from(enterSource) == ArtworkDetailEnterSource.SHARE) {
            return
        }
        notify.postNotify(
            "miravik_asset_home_navigate",
            buildAssetHomeNavigatePayload(
                action = if (isLiked) "liked" else "unliked",
                assetId = artwork.assetId,
                topTab = currentAssetHomeTopTab().key,
                mediaTab = mediaTab,
                removeFromCurrentTab = !isLiked &&
                    runCatching { shouldRemoveFromAssetHomeCurrentTabAfterUnlike() }
                        .onFailure { error ->
                            println("[ArtworkDetailPage] resolve unlike membership failed: ${error.message}")
                        }
                        .getOrDefault(false),
            ),
        )
    }

    /**
     * Following someone who already follows the viewer gives MUTUAL; any other type gives
     * FOLLOWING.
     */
    private fun nextFollowTypeAfterFollow(rawFollowType: String?): String {
        return if (normalizeArtworkFollowType(rawFollowType) == "FOLLOW_TYPE_FOLLOWED") {
            "FOLLOW_TYPE_MUTUAL"
        } else {
            "FOLLOW_TYPE_FOLLOWING"
        }
    }

    /**
     * Mirrors an external change. FOLLOWED plus a follow gives MUTUAL, MUTUAL plus an unfollow
     * gives FOLLOWED, any other follow gives FOLLOWING and any other unfollow gives NONE.
     */
    private fun nextFollowTypeAfterExternalChange(rawFollowType: String?, isFollowing: Boolean): String {
        return when {
            isFollowing && normalizeArtworkFollowType(rawFollowType) == "FOLLOW_TYPE_FOLLOWED" -> "FOLLOW_TYPE_MUTUAL"
            !isFollowing && normalizeArtworkFollowType(rawFollowType) == "FOLLOW_TYPE_MUTUAL" -> "FOLLOW_TYPE_FOLLOWED"
            isFollowing -> "FOLLOW_TYPE_FOLLOWING"
            else -> "FOLLOW_TYPE_NONE"
        }
    }

    /**
     * Rejects a blank asset id, and an author id that neither the artwork nor
     * resolvedAccountIdCache supplies, with a toast. Repeated taps while a request runs are
     * ignored. After login the helper performs the follow; the feed then resets its loading state
     * on failure, or animates and updates the follow type on success.
     */
    private fun onAvatarAddClick(artwork: ArtworkInfoData, currentFollowType: String) {
        val assetId = artwork.assetId
        if (assetId.isBlank()) {
            bridge.toast("关注失败")
            return
        }

        val resolvedAccountId = artwork.accountId.ifBlank {
            resolvedAccountIdCache[assetId].orEmpty()
        }
        if (resolvedAccountId.isBlank()) {
            println("[ArtworkDetailPage] 关注失败: accountId 为空, assetId=$assetId (详情数据尚未返回)")
            bridge.toast("信息加载中，请稍后重试")
            return
        }

        if (!followRequestingAssetIds.add(assetId)) {
            println("[ArtworkDetailPage] 关注请求进行中，忽略重复点击 assetId=$assetId")
            return
        }

        lifecycleScope.launch {
            try {
                val loginSuccess = UserInfoHelper.ensureLoggedIn(bridge, "")
                if (!loginSuccess) {
                    return@launch
                }

                val success = ArtworkFollowActionHelper.onFollow(
                    module = bridge,
                    repository = shareRepository,
                    accountId = resolvedAccountId,
                    log = { message ->
                        println("[ArtworkDetailPage] $message")
                    },
                )
                if (!success) {
                    (artworkFeedRef?.view as? ArtworkFeedView)?.resetAvatarAddLoading(assetId)
                } else {
                    (artworkFeedRef?.view as? ArtworkFeedView)?.playAvatarAddSuccess(assetId)
                    // The next type is derived from the type the feed reported for the tapped
                    // item, not from the page-level followType.
                    val nextFollowType = nextFollowTypeAfterFollow(currentFollowType)
                    updateFollowTypeState(nextFollowType, resolvedAccountId.trim(), "follow-action")
                }
            } finally {
                followRequestingAssetIds.remove(assetId)
            }
        }
    }

    /**
     * newIsLiked is treated as the state before the tap: true calls onUnlike, and the resulting
     * state is its negation. The guards on the asset id, author id and in-flight requests match
     * onAvatarAddClick.
     */
    private fun onLikeClick(artwork: ArtworkInfoData, newIsLiked: Boolean) {
        val assetId = artwork.assetId
        if (assetId.isBlank()) {
            bridge.toast("操作失败，请稍后重试")
            return
        }

        val resolvedAccountId = artwork.accountId.ifBlank {
            resolvedAccountIdCache[assetId].orEmpty()
        }
        if (resolvedAccountId.isBlank()) {
            println("[ArtworkDetailPage] 点赞失败: accountId 为空, assetId=$assetId (详情数据尚未返回)")
            bridge.toast("信息加载中，请稍后重试")
            return
        }

        if (!likeRequestingAssetIds.add(assetId)) {
            println("[ArtworkDetailPage] 点赞请求进行中，忽略重复点击 assetId=$assetId")
            return
        }

        lifecycleScope.launch {
            try {
                val loginSuccess = UserInfoHelper.ensureLoggedIn(bridge, "")
                if (!loginSuccess) {
                    return@launch
                }

                val success = if (newIsLiked) {
                    ArtworkLikeActionHelper.onUnlike(
                        module = bridge,
                        repository = artworkRepository,
                        accountId = resolvedAccountId,
                        assetId = assetId,
                        log = { message ->
                            println("[ArtworkDetailPage] $message")
                        },
                    )
                } else {
                    ArtworkLikeActionHelper.onLike(
                        module = bridge,
                        repository = artworkRepository,
                        accountId = resolvedAccountId,
                        assetId = assetId,
                        log = { message ->
                            println("[ArtworkDetailPage] $message")
                        },
                    )
                }

                if (success) {
                    val nextIsLiked = !newIsLiked
                    // The count is derived from the artwork the feed passed in, not from
                    // currentArtwork.
                    val nextLikeCount = calculateNextLikeCount(artwork.likeCount, newIsLiked)
                    // currentArtwork changes only if the tapped asset is still current. The feed
                    // item and both broadcasts are updated regardless.
                    if (currentArtwork?.assetId == assetId) {
                        val source = currentArtwork ?: artwork
                        currentArtwork = source.copy(
                            likeCount = nextLikeCount,
                            isLiked = nextIsLiked,
                            extra = source.extra?.copy(isLike = nextIsLiked),
                        )
                    }
                    (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkLikeState(assetId, nextIsLiked, nextLikeCount)
                    notifyInspirationLikeMutation(assetId, nextIsLiked, nextLikeCount)
                    notifyAssetHomeLikeMutation(artwork = artwork, isLiked = nextIsLiked)
                }
            } finally {
                likeRequestingAssetIds.remove(assetId)
            }
        }
    }

    /**
     * Like onLikeClick, newIsCollected carries the state before the tap, and isCollected below is
     * the requested state. Non-normal users are ignored silently. collectRequestState blocks
     * concurrent requests per asset and is always finished in finally.
     */
    private fun onCollectClick(artwork: ArtworkInfoData, newIsCollected: Boolean) {
        if (!isNormalUser) {
            return
        }
        val assetId = artwork.assetId.trim()
        if (assetId.isBlank()) {
            bridge.toast("操作失败，请稍后重试")
            return
        }
        if (!collectRequestState.begin(assetId)) {
            println("[ArtworkDetailPage] 收藏请求进行中，忽略重复点击 assetId=$assetId")
            return
        }

        lifecycleScope.launch {
            try {
                val loginSuccess = UserInfoHelper.ensureLoggedIn(bridge, "")
                if (!loginSuccess) {
                    return@launch
                }

                val identity = UserInfoHelper.getLocalCollectIdentity(bridge)
                // Without a valid identity nothing is requested, because the request needs
                // identity.userId.
                if (!RankingCollectActionStateHelper.hasValidIdentity(identity)) {
                    println("[ArtworkDetailPage] 收藏失败: 缺少用户身份 assetId=$assetId")
                    bridge.toast("登录信息获取失败，请稍后重试")
                    return@launch
                }

                val isCollected = !newIsCollected
                // The asset id is sent as rankingId, and the creative type follows the artwork's
                // media type.
                val result = collectRepository.setRankingCollect(
                    RankingCollectRequest(
                        rankingId = assetId,
                        creativeType = artworkCollectCreativeType(artwork),
                        collect = isCollected,
                        dayAggregation = 0,
                        date = "1970-01-01",
                        userId = identity.userId,
                    ),
                )

                if (!result.success) {
                    // A failed request leaves all state untouched and shows the server message, or
                    // a default that depends on the requested action.
                    bridge.toast(result.message.ifBlank { if (isCollected) "收藏失败" else "取消收藏失败" })
                    return@launch
                }

                // result.success is always true at this point, because failures returned above.
                val nextCollect = RankingCollectActionStateHelper.stateAfterResult(
                    current = newIsCollected,
                    updated = isCollected,
                    applyUpdate = result.success,
                )
                if (currentArtwork?.assetId == assetId) {
                    val source = currentArtwork ?: artwork
                    currentArtwork = source.copy(collect = nextCollect)
                }
                (artworkFeedRef?.view as? ArtworkFeedView)?.updateArtworkCollectState(assetId, nextCollect)
                notifyInspirationCollectMutation(assetId = assetId, isCollected = nextCollect)
                notifyAssetHomeCollectionMutation(artwork = artwork, collect = nextCollect)
            } finally {
                collectRequestState.finish(assetId)
            }
        }
    }

    /**
     * Both the enum string and a case-insensitive "video" count as video; everything else counts
     * as an image template.
     */
    private fun artworkCollectCreativeType(artwork: ArtworkInfoData): String {
        return if (artwork.assetType == "ASSET_TYPE_VIDEO" || artwork.assetType.equals("video", ignoreCase = true)) {
            "CREATIVE_TYPE_TEMPLATE"
        } else {
            "CREATIVE_TYPE_TEMPLATE_IMAGE"
        }
    }

    /**
     * The share description is the payload prompt, or a fixed default text when the prompt is
     * blank.
     */
    private fun artworkShareDescription(artwork: ArtworkInfoData): String {
        val prompt = artwork.extra?.parsePayloadPrompt().orEmpty()
        return prompt.ifBlank { "我在艾美乐给你分享了一个创意" }
    }

    /**
     * The thumbnail falls back from the cover image to the preview URL to the CDN URL.
     */
    private fun artworkShareThumbImage(artwork: ArtworkInfoData): String {
        return artwork.coverImageUrl.ifBlank { artwork.previewCdnUrl }.ifBlank { artwork.cdnUrl }
    }

    /**
     * The like broadcast goes out only for pages opened from the inspiration list. The collect
     * broadcast below always goes out.
     */
    private fun notifyInspirationLikeMutation(assetId: String, isLiked: Boolean, likeCount: String) {
        if (pageSource != "inspiration_list") return
        notify.postNotify(
            "miravik_inspiration_detail_like_changed",
            buildInspirationDetailLikeChangedPayload(
                assetId = assetId,
                isLiked = isLiked,
                likeCount = likeCount,
            ),
        )
    }

    private fun notifyInspirationCollectMutation(assetId: String, isCollected: Boolean) {
        notify.postNotify(
            "miravik_inspiration_detail_collect_changed",
            buildInspirationDetailCollectChangedPayload(
                assetId = assetId,
                isCollected = isCollected,
            ),
        )
    }

    /**
     * Tells asset home to refresh its collection tab in the matching media tab. An uncollected
     * item is removed from that tab.
     */
    private fun notifyAssetHomeCollectionMutation(artwork: ArtworkInfoData, collect: Boolean) {
        val assetId = artwork.assetId.trim()
        if (assetId.isBlank()) {
            return
        }
        notify.postNotify(
            "miravik_asset_home_navigate",
            buildAssetHomeNavigatePayload(
                action = if (collect) "collection_collected" else "collection_uncollected",
                assetId = assetId,
                topTab = AssetHomeTopTab.COLLECTION.key,
                mediaTab = assetHomeCollectionMediaTabForArtwork(artwork).key,
                forceRefresh = true,
                removeFromCurrentTab = !collect,
            ),
        )
    }

    private fun assetHomeCollectionMediaTabForArtwork(artwork: ArtworkInfoData): AssetHomeMediaTab {
        return if (artwork.assetType == "ASSET_TYPE_VIDEO" || artwork.assetType.equals("video", ignoreCase = true)) {
            AssetHomeMediaTab.VIDEO
        } else {
            AssetHomeMediaTab.IMAGE
        }
    }

    private fun artworkBrief(artwork: ArtworkInfoData): String = artwork.extra?.brief.orEmpty()

    /**
     * Only the exact ASSET_TYPE_VIDEO string maps to "video" here; a plain "video" maps to
     * "image".
     */
    private fun artworkMediaType(artwork: ArtworkInfoData): String {
        return if (artwork.assetType == "ASSET_TYPE_VIDEO") "video" else "image"
    }

    /**
     * This is the gate for the menu, edit and delete. Every action re-checks it, because ownership
     * can change while a panel is open.
     */
    private fun shouldShowMoreButton(): Boolean {
        return allowOwnerActions &&
            isOwnArtwork &&
            enterSource == ArtworkDetailEnterSource.ARTWORK_LIST.value
    }

    /**
     * Supplies a default message for EMPTY and ERROR; every other stage gets an empty string.
     */
    private fun singleShareFallbackMessage(stage: ArtworkSingleShareLoadStage): String {
        return when (stage) {
            ArtworkSingleShareLoadStage.EMPTY -> "暂无内容"
            ArtworkSingleShareLoadStage.ERROR -> "加载失败，请稍后重试"
            else -> ""
        }
    }

    /**
     * Maps the feed's load stages onto the overlay state: EMPTY and ERROR become EXCEPTION, and
     * any message is cleared on LOADING and SUCCESS. Calls outside single-share mode are ignored.
     */
    private fun onSingleShareLoadStateChange(
        stage: ArtworkSingleShareLoadStage,
        message: String,
    ) {
        if (!isSingleShareMode()) return
        when (stage) {
            ArtworkSingleShareLoadStage.EMPTY,
            ArtworkSingleShareLoadStage.ERROR,
            -> {
                singleSharePageState = ArtworkSingleSharePageState.EXCEPTION
                singleSharePageMessage = message.ifBlank { singleShareFallbackMessage(stage) }
            }

            ArtworkSingleShareLoadStage.LOADING -> {
                singleSharePageState = ArtworkSingleSharePageState.LOADING
                singleSharePageMessage = ""
            }

            ArtworkSingleShareLoadStage.SUCCESS -> {
                singleSharePageState = ArtworkSingleSharePageState.SUCCESS
                singleSharePageMessage = ""
            }
        }
        println(
            "[ArtworkDetailPage] onSingleShareLoadStateChange stage=$stage " +
                "state=$singleSharePageState message=$singleSharePageMessage",
        )
    }

    /**
     * The state switches to LOADING before the feed retries, so the overlay hides at once.
     */
    private fun retrySingleShareLoad() {
        if (!isSingleShareMode()) return
        println("[ArtworkDetailPage] retrySingleShareLoad")
        singleSharePageState = ArtworkSingleSharePageState.LOADING
        singleSharePageMessage = ""
        (artworkFeedRef?.view as? ArtworkFeedView)?.retrySingleShareLoad()
    }

    /**
     * The panel hides first. The artwork is read inside the coroutine, and the share count rises
     * only when the helper reports success. onShareMoment and onCopyLink follow the same pattern.
     */
    private fun onShareWechat() {
        println("[ArtworkDetailPage] 分享到微信")
        isSharePanelVisible = false
        lifecycleScope.launch {
            val artwork = currentArtworkOrToast() ?: return@launch
            val shared = ShareActionHelper.onShareWechat(
                module = bridge,
                repository = shareRepository,
                accountId = artwork.accountId,
                assetId = artwork.assetId,
                description = artworkShareDescription(artwork),
                thumbImage = artworkShareThumbImage(artwork),
                logger = { message ->
                    println("[ArtworkDetailPage] $message")
                },
            )
            if (shared) {
                incrementArtworkShareCount(artwork)
            }
        }
    }

    private fun onShareMoment() {
        println("[ArtworkDetailPage] 分享到朋友圈")
        isSharePanelVisible = false
        lifecycleScope.launch {
            val artwork = currentArtworkOrToast() ?: return@launch
            val shared = ShareActionHelper.onShareMoment(
                module = bridge,
                repository = shareRepository,
                accountId = artwork.accountId,
                assetId = artwork.assetId,
                description = artworkShareDescription(artwork),
                thumbImage = artworkShareThumbImage(artwork),
                logger = { message ->
                    println("[ArtworkDetailPage] $message")
                },
            )
            if (shared) {
                incrementArtworkShareCount(artwork)
            }
        }
    }

    private fun onCopyLink() {
        println("[ArtworkDetailPage] 复制链接")
        isSharePanelVisible = false
        lifecycleScope.launch {
            val artwork = currentArtworkOrToast() ?: return@launch
            val copied = ShareActionHelper.onCopyLink(
                module = bridge,
                repository = shareRepository,
                accountId = artwork.accountId,
                assetId = artwork.assetId,
                logger = { message ->
                    println("[ArtworkDetailPage] $message")
                },
            )
            if (copied) {
                incrementArtworkShareCount(artwork)
            }
        }
    }

    private fun dismissDeleteConfirm() {
        isDeleteConfirmVisible = false
    }

    /**
     * Builds the item for the publish page. Its id prefers the non-blank subTaskId, then the
     * assetId, then the taskId, and a blank title gets a default name.
     */
    private fun artworkPublishItem(artwork: ArtworkInfoData): AssetItemUiModel {
        return AssetItemUiModel(
            artwork.extra?.subTaskId?.takeIf { it.isNotBlank() } ?: artwork.assetId.ifBlank { artwork.taskId },
            artwork.title.ifBlank { "未命名资产" },
            artworkMediaType(artwork),
            AssetItemStatus.SUCCESS,
            artwork.coverImageUrl.ifBlank { artwork.previewCdnUrl }.ifBlank { artwork.cdnUrl },
            artwork.cdnUrl.ifBlank { artwork.previewCdnUrl },
            taskId = artwork.taskId,
            subTaskId = artwork.extra?.subTaskId?.takeIf { it.isNotBlank() },
            assetId = artwork.assetId.takeIf { it.isNotBlank() },
            accountId = artwork.accountId,
            taskType = artwork.extra?.taskType.orEmpty().ifBlank { artwork.taskType },
            subTaskType = artwork.extra?.taskSubType.orEmpty(),
            createdTime = artwork.createdAt,
            width = artwork.meta.width,
            height = artwork.meta.height,
            prompt = artwork.extra?.parsePayloadPrompt().orEmpty(),
            referImageUrl = artwork.extra?.parseReferImageUrl().orEmpty(),
            payloadJson = artwork.extra?.payloadInfo?.toString().orEmpty(),
            brief = artworkBrief(artwork),
            isShare = artwork.isShare,
        )
    }

    /**
     * Re-checks the owner gate and requires a current artwork with a non-blank asset id. It then
     * serializes the item with the page's json config and opens asset_publish.
     */
    private fun openEditArtworkPage() {
        if (!shouldShowMoreButton()) {
            return
        }
        val artwork = currentArtwork
        if (artwork == null) {
            bridge.toast("暂无可编辑内容")
            return
        }
        val item = artworkPublishItem(artwork)
        val assetId = item.assetId
        if (assetId.isNullOrBlank()) {
            bridge.toast("当前资源暂不可编辑")
            return
        }

        val publishData = AssetPublishPageData(
            source = "artwork_detail_page",
            itemJson = json.encodeToString(AssetItemUiModel.serializer(), item),
            initialBrief = item.brief,
            referImageUrl = item.referImageUrl,
        )
        val taskId = item.taskId
        val subTaskId = item.subTaskId.orEmpty()
        println("[ArtworkDetailPage] 打开编辑作品页 assetId=$assetId taskId=$taskId subTaskId=$subTaskId")

        val router = pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
        val params = JSONObject().apply {
            put("source", publishData.source)
            put("itemJson", publishData.itemJson)
            put("initialBrief", publishData.initialBrief)
            put("referImageUrl", publishData.referImageUrl)
        }
        router.openPage("asset_publish", params)
    }

    /**
     * The page closes only if the feed reports that it removed the artwork.
     */
    private fun removeDeletedArtwork(assetId: String) {
        val removed = (artworkFeedRef?.view as? ArtworkFeedView)?.removeArtwork(assetId) == true
        if (removed) {
            val router = pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
            router.closePage()
        }
    }

    /**
     * Deleting sets the asset's publish state to isShare=false. Only code 0 counts as success; it
     * triggers a forced refresh of asset home's works tab, removal from the feed and a success
     * toast.
     */
    private fun onDeleteConfirm() {
        isDeleteConfirmVisible = false
        if (!shouldShowMoreButton()) {
            return
        }
        lifecycleScope.launch {
            val artwork = currentArtwork
            if (artwork == null) {
                bridge.toast("当前资源暂不可删除")
                return@launch
            }
            val assetId = artwork.assetId.trim()
            if (assetId.isBlank()) {
                bridge.toast("当前资源暂不可删除")
                return@launch
            }
            println("[ArtworkDetailPage] 确认删除作品 assetId=$assetId")
            val body = shareRepository.updateAssetPublishState(
                assetId = assetId,
                isShare = false,
            )
            if (body.code != 0) {
                bridge.toast(body.message.ifBlank { "删除失败" })
                return@launch
            }
            notify.postNotify(
                "miravik_asset_home_navigate",
                buildAssetHomeNavigatePayload(
                    action = "deleted",
                    assetId = assetId,
                    topTab = AssetHomeTopTab.WORKS.key,
                    mediaTab = AssetHomeMediaTab.ALL.key,
                    forceRefresh = true,
                ),
            )
            removeDeletedArtwork(assetId)
            bridge.toast("删除成功")
        }
    }

    /**
     * Children are layered: the feed, then the single-share overlay at zIndex 90, the top bar
     * container at 100, and the share and operate panels at 150.
     */
    override fun body(): ViewContainer<*, *>.() -> Unit = {
        attr {
            flex(1f)
        }

        View {
            attr {
                flex(1f)
            }

            ArtworkFeed {
                ref { viewRef ->
                    artworkFeedRef = viewRef
                }
                attr {
                    // These attrs read observable fields, so later changes to followType,
                    // ownership or the collect gate reach the feed.
                    initialIndex = this@ArtworkDetailPage.initialIndex
                    enterSource = this@ArtworkDetailPage.enterSource
                    pageSource = this@ArtworkDetailPage.pageSource
                    shareKey = this@ArtworkDetailPage.shareKey
                    isSingleShareMode = this@ArtworkDetailPage.isSingleShareMode()
                    followType = this@ArtworkDetailPage.followType
                    isOwnArtwork = this@ArtworkDetailPage.isOwnArtwork
                    isOwnArtworkResolved = this@ArtworkDetailPage.isOwnArtworkResolved
                    showCollectButton = this@ArtworkDetailPage.shouldShowInspirationCollectButton()
                    mediaTab = this@ArtworkDetailPage.mediaTab
                    accountId = this@ArtworkDetailPage.accountId
                    initialItemsJson = this@ArtworkDetailPage.initialItemsJson
                    initialLoadedPage = this@ArtworkDetailPage.loadedPage
                    initialHasNext = this@ArtworkDetailPage.hasNext
                    pageViewWidth = this@ArtworkDetailPage.pager.pageData.pageViewWidth
                    pageViewHeight = this@ArtworkDetailPage.pager.pageData.pageViewHeight
                    repository = this@ArtworkDetailPage.artworkRepository
                    bridgeModule = this@ArtworkDetailPage.bridge
                }
                event {
                    onAvatarClick { artwork ->
                        this@ArtworkDetailPage.onAvatarClick(artwork)
                    }
                    onAvatarAddClick { artwork, followType ->
                        this@ArtworkDetailPage.onAvatarAddClick(artwork, followType)
                    }
                    onLikeClick { artwork, newIsLiked ->
                        this@ArtworkDetailPage.onLikeClick(artwork, newIsLiked)
                    }
                    onCollectClick { artwork, newIsCollected ->
                        this@ArtworkDetailPage.onCollectClick(artwork, newIsCollected)
                    }
                    onShareClick { artwork ->
                        this@ArtworkDetailPage.lifecycleScope.launch {
                            ShareActionHelper.handleArtworkShareClick(
                                bridge = this@ArtworkDetailPage.bridge,
                                shareDialogShowing = this@ArtworkDetailPage.isSharePanelVisible,
                                onToggleShareDialog = { visible ->
                                    this@ArtworkDetailPage.isSharePanelVisible = visible
                                },
                                repository = this@ArtworkDetailPage.shareRepository,
                                accountId = artwork.accountId,
                                assetId = artwork.assetId,
                                onResultMessage = { message ->
                                    println("[ArtworkDetailPage] $message")
                                },
                            )
                        }
                    }
                    // Updates currentArtwork first. While ownership is unresolved, every callback
                    // retries it. On a real switch to a new non-blank asset, the cached follow
                    // type and ownership are applied. Then detail is fetched for inspiration
                    // entries, and the statistic is requested for all others, forced only when the
                    // follow type cache missed.
                    onCurrentArtworkChange { artwork ->
                        val targetAssetId = artwork?.assetId.orEmpty()
                        val previousAssetId = this@ArtworkDetailPage.currentArtwork?.assetId.orEmpty()
                        this@ArtworkDetailPage.currentArtwork = artwork
                        // This runs even when the asset did not change, so a viewer who logs in
                        // later gets ownership resolved on the next callback.
                        if (!this@ArtworkDetailPage.isOwnArtworkResolved && targetAssetId.isNotBlank()) {
                            if (!this@ArtworkDetailPage.applyCachedOwnership(artwork)) {
                                this@ArtworkDetailPage.lifecycleScope.launch {
                                    this@ArtworkDetailPage.resolveIsOwnArtwork(artwork)
                                }
                            }
                        }
                        if (targetAssetId.isBlank() || targetAssetId == previousAssetId) {
                            return@onCurrentArtworkChange
                        }
                        val followTypeCacheHit = this@ArtworkDetailPage.applyCachedFollowType(artwork)
                        if (!followTypeCacheHit) {
                            println("[ArtworkDetailPage] followType cache miss on page switch, keep current value until statistic returns")
                        }
                        // Ownership is recomputed on every switch, because the resolved flag may
                        // still describe the previous item.
                        if (!this@ArtworkDetailPage.applyCachedOwnership(artwork)) {
                            this@ArtworkDetailPage.lifecycleScope.launch {
                                this@ArtworkDetailPage.resolveIsOwnArtwork(artwork)
                            }
                        }
                        if (this@ArtworkDetailPage.isEffectiveInspirationEntry(artwork)) {
                            this@ArtworkDetailPage.refreshArtworkDetail(artwork)
                        } else {
                            this@ArtworkDetailPage.requestUserStatistic(artwork, force = !followTypeCacheHit)
                        }
                    }
                    // Called with the items around the current one, so their authors' statistics
                    // are cached before the user swipes to them.
                    onCurrentArtworkContextChange { _, items ->
                        this@ArtworkDetailPage.prefetchNearbyUserStatistic(items)
                    }
                    onSingleShareLoadStateChange { stage, message ->
                        this@ArtworkDetailPage.onSingleShareLoadStateChange(stage, message)
                    }
                }
            }
        }

        vif({
            // The overlay covers the feed only in single-share mode after a failure. Its zIndex of
            // 90 keeps the top bar, and so the back button, above it.
            this@ArtworkDetailPage.isSingleShareMode() &&
                this@ArtworkDetailPage.singleSharePageState == ArtworkSingleSharePageState.EXCEPTION
        }) {
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    zIndex(90)
                    backgroundColor(Color(0xFF111111L))
                    alignItemsCenter()
                    justifyContentCenter()
                }

                Text {
                    attr {
                        // A blank message falls back to a default empty-content text.
                        text(this@ArtworkDetailPage.singleSharePageMessage.ifBlank { "暂无内容" })
                        fontSize(14f)
                        lineHeight(20f)
                        color(Color.WHITE)
                        textAlignCenter()
                    }
                }

                View {
                    attr {
                        marginTop(16f)
                        width(88f)
                        height(32f)
                        borderRadius(6f)
                        backgroundColor(Color(0x33FFFFFFL))
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    event {
                        click {
                            // Retry applies only in single-share mode; retrySingleShareLoad resets
                            // the overlay and asks the feed to load again.
                            this@ArtworkDetailPage.retrySingleShareLoad()
                        }
                    }

                    Text {
                        attr {
                            text("重试")
                            fontSize(13f)
                            lineHeight(18f)
                            color(Color.WHITE)
                        }
                    }
                }
            }
        }

        ArtworkSharePanel {
            attr {
                title = "分享"
                zIndex = 150
                // A lambda rather than a value, so the panel reads isSharePanelVisible each time
                // it re-evaluates.
                showActionSheet = { this@ArtworkDetailPage.isSharePanelVisible }
            }
            event {
                onClose {
                    this@ArtworkDetailPage.isSharePanelVisible = false
                }
                onShareWechat {
                    this@ArtworkDetailPage.onShareWechat()
                }
                onShareMoment {
                    this@ArtworkDetailPage.onShareMoment()
                }
                onCopyLink {
                    this@ArtworkDetailPage.onCopyLink()
                }
            }
        }

        ArtworkOperatePanel {
            attr {
                title = "操作"
                zIndex = 150
                showActionSheet = { this@ArtworkDetailPage.isOperatePanelVisible }
            }
            event {
                onClose {
                    this@ArtworkDetailPage.isOperatePanelVisible = false
                }
                // Delete and edit close the menu first and re-check the owner gate before acting.
                onDeleteClick {
                    this@ArtworkDetailPage.isOperatePanelVisible = false
                    if (this@ArtworkDetailPage.shouldShowMoreButton()) {
                        println("[ArtworkDetailPage] 点击删除作品")
                        this@ArtworkDetailPage.isDeleteConfirmVisible = true
                    }
                }
                onEditClick {
                    this@ArtworkDetailPage.isOperatePanelVisible = false
                    if (this@ArtworkDetailPage.shouldShowMoreButton()) {
                        println("[ArtworkDetailPage] 点击编辑作品")
                        this@ArtworkDetailPage.openEditArtworkPage()
                    }
                }
            }
        }

        ConfirmAlertDialog(
            visible = { isDeleteConfirmVisible },
            title = "确认删除作品",
            message = "你可以在资产中重新发布",
            cancelText = "取消",
            confirmText = "删除",
            onCancel = {
                this@ArtworkDetailPage.dismissDeleteConfirm()
            },
            onDismiss = {
                this@ArtworkDetailPage.dismissDeleteConfirm()
            },
            onConfirm = {
                this@ArtworkDetailPage.onDeleteConfirm()
            },
        )

        View {
            // The top bar sits above the feed and the overlay, so back stays reachable in every
            // state.
            attr {
                positionAbsolute()
                top(0f)
                left(0f)
                right(0f)
                zIndex(100)
            }

            ArtworkTopBar {
                ref { viewRef ->
                    topBarRef = viewRef
                    // Ownership may resolve before this ref exists, in which case the earlier
                    // syncTopBarMoreButton call found no view; syncing here pushes the current
                    // value.
                    syncTopBarMoreButton()
                }
                attr {
                    statusBarHeight = this@ArtworkDetailPage.pager.pageData.statusBarHeight
                    showMoreButton = this@ArtworkDetailPage.shouldShowMoreButton()
                }
                event {
                    onBackClick = {
                        val router = this@ArtworkDetailPage.pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
                        router.closePage()
                    }
                    // Reports the tap, closes any open share panel and opens the operate panel,
                    // but only while the owner gate holds.
                    onMoreClick = {
                        if (this@ArtworkDetailPage.shouldShowMoreButton()) {
                            println("[ArtworkDetailPage] 点击顶部更多按钮")
                            AppEventTracker.reportMoreClick(
                                bridgeModule = this@ArtworkDetailPage.bridge,
                                module = "artwork",
                                page = "artwork_detail",
                            )
                            this@ArtworkDetailPage.isSharePanelVisible = false
                            this@ArtworkDetailPage.isOperatePanelVisible = true
                        }
                    }
                }
            }
        }
    }
}
