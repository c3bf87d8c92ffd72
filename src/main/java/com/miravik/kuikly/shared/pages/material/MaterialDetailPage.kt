package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.miravik.kuikly.shared.utils.RankingCollectRequestState
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.VideoView
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json

class MaterialDetailPage : BasePager() {
    companion object {
        /**
         * Unknown keys in incoming JSON are skipped instead of failing, and properties left at
         * their defaults are still written out.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    private var pageItems by observableList<MaterialPageItemData>()
    private var currentPageIndex by observable(0)
    private var isSharePanelVisible by observable(false)
    private var isMorePanelVisible by observable(false)

    private var cardDataMap by observable<Map<String, Any>>(emptyMap())
    private var collectStateMap by observable<Map<String, Any>>(emptyMap())
    private var floatingZoneMap by observable<Map<String, Any>>(emptyMap())
    private var brandIntroMap by observable<Map<String, Any>>(emptyMap())

    private var isPageActive by observable(true)

    private var isVideoPaused by observable(false)
    private var isProgressDragging by observable(false)
    private var wasPlayingBeforeScrub by observable(false)
    private var currentVideoTime by observable(0f)
    private var totalVideoTime by observable(0f)
    private var progressTrackWidth by observable(0f)
    private var progressDragStartX by observable(0f)
    private var progressDragStartPos by observable(0f)
    private var seekVideoPosition by observable(0f)
    /**
     * Plain vars rather than observables, so updating them on every tick never triggers a
     * re-render.
     */
    private var progressLastTickMs = 0L
    private var progressPollRunning = false
    // -1 until a second has been logged
    private var progressLastLogSec = -1

    private var activeImageScale by observable(1f)
    private var activeImageInteracting by observable(false)
    private var activeImagePointerCount by observable(0)
    private var activeImageInitialScale by observable(1f)
    private var activeImageInitialScaleCaptured = false

    private val mediaViewRefs = mutableMapOf<String, ViewRef<DivView>>()
    private val videoZoomRefs = mutableMapOf<String, ViewRef<VideoView>>()
    private var mediaNativeRefMap by observable<Map<String, Any>>(emptyMap())

    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private var rankingItem: RankingItem? = null
    private var fromAssetCollection = false
    private val collectRequestState = RankingCollectRequestState()

    private var isNormalUser by observable(false)

    private val repository by lazy { InspirationRepository(createApiClient()) }
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify by lazy { acquireModule<NotifyModule>("KRNotifyModule") }

    /**
     * The page is passed in explicitly because inside with(pageList) `this` is the list, not the
     * page.
     */
    private fun pageListBody(
        page: MaterialDetailPage,
        pageWidth: Float,
        pageHeight: Float,
        itemWidth: Float,
        itemHeight: Float,
        pageList: PageListView<*, *>,
    ) {
        with(pageList) {
            // pageListRef stays null until the list view has been created.
            ref { page.pageListRef = it }
            attr {
                size(pageWidth, pageHeight)
                // Paging is switched off while an image gesture is active so the page swipe can't
                // compete with a pinch; because this reads an observable, the attribute is
                // re-evaluated when the gesture ends.
                scrollEnable(!page.activeImageInteracting)
            }
            event {
                pageIndexDidChanged {
                    // optInt falls back to 0 when the event has no "index", so a malformed event
                    // resets to the first page.
                    page.currentPageIndex = (it as JSONObject).optInt("index")
                }
            }
            vforIndex({ page.pageItems }) { _, _, _ ->
                View {
                    attr {
                        size(pageWidth, pageHeight)
                    }
                    View {
                        attr {
                            size(itemWidth, itemHeight)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null when pageItems is empty or currentPageIndex is past its end, so callers must handle a
     * missing item.
     */
    private val currentPageItem: MaterialPageItemData?
        get() = pageItems.getOrNull(currentPageIndex)
}
