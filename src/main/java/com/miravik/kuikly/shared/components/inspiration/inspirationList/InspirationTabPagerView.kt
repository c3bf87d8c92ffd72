package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.module.ShakeModule
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.ScrollerView
import kotlinx.serialization.json.Json

/**
 * Holds the state for five feeds. Each feed keeps its own item list, loaded flag, page counter and
 * has-next flag, so paging one feed never touches another.
 */
internal class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, InspirationTabPagerEvent>(),
    InspirationListHost {

    private var mainTabSelected: Boolean = true

    /**
     * Lazy, so a host pager that is not a BasePager throws on first use rather than at
     * construction.
     */
    private val inspirationRepository by lazy {
        val pager = pager as? BasePager
            ?: throw IllegalStateException("InspirationTabPagerView 只能挂载在 BasePager 页面中")
        InspirationRepository(pager.createApiClient())
    }
    /**
     * Same check as the other repository. It runs on its own and makes its own createApiClient
     * call.
     */
    internal val artworkRepository by lazy {
        val pager = pager as? BasePager
            ?: throw IllegalStateException("InspirationTabPagerView 只能挂载在 BasePager 页面中")
        ArtworkRepository(pager.createApiClient())
    }
    /**
     * Lenient parsing: unknown keys are ignored, and a null or unknown enum value for a non-null
     * field falls back to that field's default.
     */
    private val json by lazy { Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true } }

    private val notify by lazy { pager.acquireModule<NotifyModule>("KRNotifyModule") }

    private var listInspImage: ObservableList<Any?> by observableList()
    private var listInspVideo: ObservableList<Any?> by observableList()
    private var listHotWxChannels: ObservableList<Any?> by observableList()
    private var listHotImage: ObservableList<Any?> by observableList()
    private var listHotVideo: ObservableList<Any?> by observableList()
    private var loadedInspImage by observable(false)
    private var loadedInspVideo by observable(false)
    private var loadedHotWxChannels by observable(false)
    private var loadedHotImage by observable(false)
    private var loadedHotVideo by observable(false)
    private var pageInspImage by observable(1)
    private var pageInspVideo by observable(1)
    private var pageHotWxChannels by observable(1)
    private var pageHotImage by observable(1)
    override var pageHotVideo by observable(1)
    override var hasNextInspImage by observable(true)
    override var hasNextInspVideo by observable(true)
    override var hasNextHotWxChannels by observable(true)
    override var hasNextHotImage by observable(true)
    override var hasNextHotVideo by observable(true)
    override var isLoadingMore by observable(false)
    override var isRefreshing by observable(false)
    /**
     * The dialog flag is observable and redraws on change. The triggered flag is a plain field, so
     * writing it never redraws.
     */
    var showShakeHintDialog by observable(false)
    var shakeHintTriggered: Boolean = false

    override var inspImageBottoms: List<Float> = emptyList()
    override var inspVideoBottoms: List<Float> = emptyList()
    override var hotWxChannelsBottoms: List<Float> = emptyList()
    override var hotImageBottoms: List<Float> = emptyList()
    override var hotVideoBottoms: List<Float> = emptyList()

    override var layoutStates = mutableMapOf<InspirationListType, InspirationPagerLayoutState>()
    var currentPrimaryTabIndex by observable(0)
    private var outerScrollerRef: ViewRef<ScrollerView<*, *>>? = null
    override var pageListRef: ViewRef<ListView<*, *>>? = null
    override var secondaryPageListRefs = mutableMapOf<InspirationListType, ViewRef<ListView<*, *>>>()
    override val pendingSecondaryPageIndexes = mutableMapOf<InspirationListType, Int>()
    override var listRefs = mutableMapOf<InspirationListType, ViewRef<ListView<*, *>>>()
    override var listOffsets = mutableMapOf<InspirationListType, Float>()
    override val firstPageLoadingIndexes = mutableSetOf<InspirationListType>()
    /**
     * Plain fields like these change without redrawing anything. Only the observable-delegated
     * ones drive the UI.
     */
    override var firstDataLoaded: Boolean = false
    override var inspirationTopViewHeight: Float = 0f
    internal var outerScrollOffsetY: Float = 0f
    var tabBarHeight: Float by observable(113f)
    var selectedSecondaryTabKeys: ObservableList<String?> by observableList()
    var firstPageEmptyRetried: Boolean = false

    /**
     * Separate instances, so image and video filter selections never share state.
     */
    private val imageFilterVm by lazy { InspirationFilterViewModel() }
    private val videoFilterVm by lazy { InspirationFilterViewModel() }

    var imageTemplateFilterParams by observable(TemplateFilterParams())
    var videoTemplateFilterParams by observable(TemplateFilterParams())

    val hotMaterialFilterVm by lazy { HomeHotMaterialFilterViewModel() }
    var hotMaterialFilterParams by observable(HotMaterialFilterParams())

    private var _isLoggedIn: Boolean by observable(false)

    private var loginChangedNotifyRef: String? = null
    private var sharedDataNotifyRef: String? = null
    private var likeChangedNotifyRef: String? = null
    private var collectChangedNotifyRef: String? = null

    /**
     * Starts at -1, before any shared-data version has been recorded.
     */
    private var lastSharedDataVersion: Int = -1

    private val shakeModule by lazy { pager.acquireModule<ShakeModule>("ShakeModule") }

}
