package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeDataSource
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomePreviewPermission
import com.miravik.kuikly.shared.model.AssetHomeProfileUiModel
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetPublishSuccessPopupData
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.Job
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.ScrollerView
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

internal class AssetHomePageViewModel(
    private val pager: Pager,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    /**
     * Unknown keys in incoming JSON are skipped instead of failing the decode, and properties
     * still at their default values are written on encode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Lazy so modules are acquired on first use rather than at construction. apiClient and bridge
     * each acquire the same HRBridgeModule name.
     */
    private val apiClient: ApiClient by lazy { ApiClient(pager.acquireModule<BridgeModule>("HRBridgeModule")) }
    override val repository: AssetDomainRepository by lazy { AssetDomainRepository(apiClient) }
    private val artworkRepository: ArtworkRepository by lazy { ArtworkRepository(apiClient) }
    override val bridge: BridgeModule by lazy { pager.acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify: NotifyModule by lazy { pager.acquireModule<NotifyModule>("KRNotifyModule") }
    val router: RouterModule by lazy { pager.acquireModule<RouterModule>("KRRouterModule") }

    /**
     * Must be assigned before first read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: AssetHomeDataSource
    /**
     * Created eagerly with this while the constructor is still running, so properties declared
     * below are not yet set at that moment. identityManager is lazy, so it sees a fully built
     * object.
     */
    private val tabManager = AssetHomeTabManager(this)
    val identityManager: AssetHomeIdentityManager by lazy { AssetHomeIdentityManager(this) }
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order in which tabs were
     * added.
     */
    override val tabStates = LinkedHashMap<AssetHomeTopTab, AssetHomeTabData>()
    override val staleTabs = mutableSetOf<AssetHomeTopTab>()
    override val selectedMediaTabsByTopTab = LinkedHashMap<AssetHomeTopTab, AssetHomeMediaTab?>()
    override val pagerScope: Pager
        get() = pager
    /**
     * Null until the matching view reference is assigned.
     */
    private var outerScrollerRef: ViewRef<ScrollerView<*, *>>? = null
    private var pageListRef: ViewRef<ListView<*, *>>? = null
    private var pageRefreshRef: ViewRef<RefreshView>? = null

    private var assetHomeNavigateNotifyRef: String? = null
    private var loginStateChangedNotifyRef: String? = null
    private var profileInfoNotifyRef: String? = null
    private var hasPendingProfileInfoUpdate = false
    private var isPagePullRefreshing = false
    private var pageStateSyncJob: Job? = null
    private var pageViewportHeightOverride = 0f

    override var currentTopTab by observable(AssetHomeTopTab.WORKS)
    override var currentMediaTab by observable(AssetHomeMediaTab.ALL)
    var previewPermission by observable(AssetHomePreviewPermission())
    var pageListScrollParams by observable<ScrollParams?>(null)
    /**
     * Starts with the SELF tab set, matching the SELF default of _pageMode.
     */
    private var _availableTopTabs by observable(AssetHomeTopTab.tabsFor(AssetHomeMode.SELF))
    override val availableTopTabs: List<AssetHomeTopTab>
        get() = _availableTopTabs
    var isViewingSelfAsOther by observable(false)
    var unfollowConfirmVisible by observable(false)
    var profileAvatarLoadFailed by observable(false)
    var introExpanded by observable(false)
    var introCanExpand by observable(false)

    var _source by observable("home_tab")
    var _pageMode by observable(AssetHomeMode.SELF)
    var _targetUserId by observable("")

    var needResumeRefresh by observable(true)

    var sessionUserInfoState by observable(AssetUserInfoUiModel())
        private set

    var displayedProfileState by observable(AssetHomeProfileUiModel())
    var pageVisible by observable(false)
    var outerScrollOffset by observable(0f)
    var profileSectionHeight by observable(236f)
    var collapsedProfileSectionHeight by observable(236f)
    var expandedIntroHeight by observable(40f)
    var stickyTabsHeight by observable(89f)
    var nativeBottomOverlayHeight by observable(0f)
    var pagePullRefreshState by observable(RefreshViewState.IDLE)
    var pagePullRefreshText by observable("下拉刷新")
    var pagePullRefreshArrowRotation by observable(0F)
    var publishSuccessPopupMounted by observable(false)
    var publishSuccessPopupVisible by observable(false)
    var publishSuccessPopupData by observable(AssetPublishSuccessPopupData())
    var publishSuccessPopupAssetId by observable("")
    var publishSuccessPopupShareDescription by observable("我在腾讯妙思给你分享了一个创意")
    var publishSuccessPopupSharing by observable(false)
    var isActionLoading by observable(false)
    /**
     * Plain var, unlike its observable neighbours, so assigning it does not notify bound views.
     */
    var channelTypes: List<String> = emptyList()
    var collectionSource by observable(AssetHomeCollectionSource.default())
    var isSourceFilterVisible by observable(false)
    var sourceFilterLabel by observable("全部")
    private var lastAppliedChannelTypes: List<String> = emptyList()
    private var lastAppliedCollectionSource = AssetHomeCollectionSource.default()
    private var pollingVersion = 0
    private var suppressNextResumeContentRefresh = false
    private var publishSuccessPopupVersion = 0
    private var firstAppear = true
    private val queuedPageStateSyncJobs = mutableSetOf<Job>()
    /**
     * kotlinx Mutex is not reentrant: code already holding this lock must not lock it again, or it
     * suspends forever.
     */
    private val pageStateSyncLock = Mutex()

    private val refreshRequestGate = AssetHomeRefreshRequestGate()

}
