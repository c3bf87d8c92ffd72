package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.ScrollerView
import kotlinx.serialization.json.Json

internal class AssetPreviewPage : BasePager() {
    private val repository by lazy { AssetDomainRepository(createApiClient()) }
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val router by lazy { acquireModule<RouterModule>("KRRouterModule") }

    private var source by observable<String?>("asset_home")
    private var selectedItemId by observable<String?>(null)
    private var taskId by observable<String?>(null)
    private var subTaskId by observable<String?>(null)
    private var resourceId by observable<String?>(null)
    private var initialIndex by observable(0)
    private var previewItemsJson by observable<String?>(null)
    private var taskListJson by observable<String?>(null)
    private var canDelete by observable(true)
    private var canEdit by observable(true)
    private var canShare by observable(true)

    private val items by observableList<AssetItemUiModel>()
    /**
     * Other classes can read these fields, but only this page changes them.
     */
    internal var currentIndex by observable(0)
        private set
    private var isLoading by observable(true)
    internal var isActionLoading by observable(false)
        private set
    private var errorMessage by observable<String?>(null)
    internal var isSharePanelVisible by observable(false)
        private set
    internal var isInfoDrawerExpanded by observable(false)
        private set
    private var isInfoDrawerOverlayMounted by observable(false)
    internal var isDeleteConfirmVisible by observable(false)
        private set
    private var pendingDeleteItemId by observable<String?>(null)
    internal var pageVisible by observable(false)
        private set
    private var activeItem by observable<AssetItemUiModel?>(null)
    private var activeImageScale by observable(1f)
    private var activeImageInteracting by observable(false)
    private var activeImagePointerCount by observable(0)
    private var infoDrawerDragOffset by observable(0f)
    internal var nineGridPageIndex by observable(0)
        private set
    internal var nineGridHorizontalDragging by observable(false)
    private val nineGridPageRefs = mutableMapOf<Int, ViewRef<ListView<*, *>>>()
    private val nineGridThumbScrollerRefs = mutableMapOf<Int, ViewRef<ScrollerView<*, *>>>()

    private fun logPreviewState(tag: String) {
        // The upper bound is clamped at 0 so coerceIn keeps a valid range on an empty list. With 0
        // items the range is 0..0, the index becomes 0 and getOrNull returns null ("none").
        val indexedModel = items.getOrNull(currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
        val state = buildString {
            append(tag)
            append(" currentIndex=").append(currentIndex)
            append(" items=").append(items.size)
            append(" active=").append(activeItem?.let { previewItemDebugSummary(it) } ?: "none")
            append(" indexed=").append(indexedModel?.let { previewItemDebugSummary(it) } ?: "none")
        }
        previewDebugLog(state)
    }

    /**
     * Only the first 6 matching indexes are kept to keep log lines short; matches at 1, 4 and 9
     * give "[1, 4, 9]".
     */
    private fun debugMatchIndexes(list: List<AssetItemUiModel>, predicate: (AssetItemUiModel) -> Boolean): String = list
        .mapIndexedNotNull { index, item -> index.takeIf { predicate(item) } }
        .take(6)
        .joinToString(prefix = "[", postfix = "]")

    /**
     * Unlike debugMatchIndexes, this returns every matching index, with no cap.
     */
    private fun collectMatchIndexes(
        list: List<AssetItemUiModel>,
        predicate: (AssetItemUiModel) -> Boolean,
    ): List<Int> = list.mapIndexedNotNull { index, item -> index.takeIf { predicate(item) } }

    /**
     * The item marked for deletion, falling back to the current item when no id is pending
     * or the pending id is no longer in the list.
     */
    private fun pendingDeleteItem(): AssetItemUiModel? {
        val pendingId = pendingDeleteItemId
        // A blank id is treated like null and falls back to the current item.
        if (pendingId.isNullOrBlank()) {
            return currentItem()
        }
        // A pending id that no longer matches any item also falls back to the current item, so
        // this is null only when currentItem() is null.
        return items.firstOrNull { it.id == pendingId } ?: currentItem()
    }

    override fun created() {
        super.created()
        // Page data is read before the load coroutine is launched, so loadInitialItems sees the
        // values it sets.
        initFromPageData()
        lifecycleScope.launch {
            loadInitialItems()
        }
    }

    companion object {
        private val json = Json {
            // Extra fields in incoming JSON are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            // Properties still at their default values are written out too.
            encodeDefaults = true
        }
    }
}
