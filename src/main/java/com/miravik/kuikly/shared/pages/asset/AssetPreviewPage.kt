/*
 * Shows a full-screen, swipeable preview of generated assets. It decodes launch parameters and
 * fills an observable item list from embedded preview JSON, from an embedded task list, or from a
 * server lookup by ids. It then renders a paged list with a top bar, a bottom bar, an info drawer,
 * a share sheet and a delete dialog over it. currentIndex and activeItem form the shared cursor:
 * applyPreviewItems, changePage and the delete path each move it, then reset zoom, nine-grid and
 * drawer state together. While the current item is generating, a polling loop guarded by
 * pollingVersion and pageVisible refreshes it. Edit, reference generation, redraw and publish
 * build JSON from the item's payloadJson and open other pages through the router, while save and
 * delete go through the bridge and the repository behind isActionLoading.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.base.isAndroidPlatform
import com.miravik.kuikly.shared.components.asset.AssetPreviewOverlayActionButton
import com.miravik.kuikly.shared.components.asset.AssetPreviewShareSheet
import com.miravik.kuikly.shared.components.common.ConfirmAlertDialog
import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.miravik.kuikly.shared.components.common.ZoomableImage
import com.miravik.kuikly.shared.components.common.ZoomableImageState
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetNineGridAsset
import com.miravik.kuikly.shared.model.AssetPreviewPageData
import com.miravik.kuikly.shared.model.AssetPublishPageData
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.miravik.kuikly.shared.utils.ArtworkJumpHelper
import com.miravik.kuikly.shared.utils.ShareActionHelper
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.debugUrl
import com.miravik.kuikly.shared.utils.hasEffectiveIdentity
import com.miravik.kuikly.shared.utils.looksLikeHls
import com.miravik.kuikly.shared.utils.resolveAssetDisplaySource
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.toBoolean
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListAttr
import com.tencent.kuikly.core.views.PageListEvent
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.ScrollerEvent
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Extends BasePager, so created, pageDidAppear, pageDidDisappear and pageWillDestroy below run
 * inside the pager lifecycle. Most fields are observable delegates, so the vif and vbind blocks in
 * body re-evaluate when they change.
 */
internal class AssetPreviewPage : BasePager() {
    /**
     * One parser is shared by page-data decoding, payload parsing and GenerationPageData encoding.
     * configureJson, declared further down, is a plain method, so it can be called during this
     * property's initialization.
     */
    private val json = Json {
        configureJson(this)
    }


    /**
     * Builds the payload for an image-to-image edit. Width and height come from the item when
     * positive, otherwise from target_width/target_height in the item's payload. Example: an item
     * of width 0 whose payload holds target_width 768 produces target_width 768. When neither
     * source gives a number, the key is simply not written here.
     */
    private fun buildImageToImagePayload(
        sourceItem: AssetItemUiModel,
        url: String,
        resourceId: String,
    ): String {
        val sourcePayload = parsePayloadObject(sourceItem.payloadJson)
        val width = if (sourceItem.width > 0) {
            sourceItem.width
        } else {
            intValue(sourcePayload, "target_width")
        }
        val height = if (sourceItem.height > 0) {
            sourceItem.height
        } else {
            intValue(sourcePayload, "target_height")
        }
        // This is the single reference entry. A blank resourceId leaves resource_id out, and
        // width/height are taken only from the item, never from the payload fallback.
        val referImage = buildJsonObject {
            put("url", JsonPrimitive(url))
            if (resourceId.isNotBlank()) {
                put("resource_id", JsonPrimitive(resourceId))
            }
            put("resource_type", JsonPrimitive("RESOURCE_TYPE_ASSET"))
            if (sourceItem.width > 0) {
                put("width", JsonPrimitive(sourceItem.width))
            }
            if (sourceItem.height > 0) {
                put("height", JsonPrimitive(sourceItem.height))
            }
        }
        return buildJsonObject {
            // Every payload key except prompt is copied first. The put calls that follow replace
            // copied keys of the same name, so the old task_type, task_sub_type and refer_images
            // never survive.
            sourcePayload?.forEach { (key, value) ->
                if (key != "prompt") {
                    put(key, value)
                }
            }
            // If TaskTypeMapping has no number for the name, 48 is used; task_sub_type below falls
            // back to 96 the same way.
            put(
                "task_type",
                JsonPrimitive(
                    TaskTypeMapping.taskTypeStrToNum("TASK_TYPE_GEN_IMAGE")
                        ?: 48
                ),
            )
            put(
                "task_sub_type",
                JsonPrimitive(
                    TaskTypeMapping.taskSubTypeStrToNum("TASK_SUB_TYPE_IMAGE_GEN_IMAGE")
                        ?: 96
                ),
            )
            if (width != null) {
                put("target_width", JsonPrimitive(width))
            }
            if (height != null) {
                put("target_height", JsonPrimitive(height))
            }
            // generate_num becomes 4 only when the payload lacks the key entirely, so an existing
            // value of any kind is kept. A null payload also gets 4.
            if (sourcePayload?.containsKey("generate_num") != true) {
                put("generate_num", JsonPrimitive(4))
            }
            put("refer_images", JsonArray(listOf(referImage)))
        }.toString()
    }

    /**
     * Chooses one of three payload shapes for reference generation. Nine-grid items and poster
     * items keep their payload metadata under sub types 119 and 121. Any other item gets a bare
     * payload holding only the task numbers and the reference image. Nine-grid is tested first, so
     * an item matching both tests takes the nine-grid shape. referenceGenerationSubTaskType uses
     * the same order, so the payload and the page data agree.
     */
    private fun buildReferenceGenerationPayload(
        sourceItem: AssetItemUiModel,
        image: ReferenceGenerationImage,
    ): String {
        val sourcePayload = parsePayloadObject(sourceItem.payloadJson)
        if (sourceItem.isNineGridReferenceGenerationItem()) {
            return buildReferenceGenerationMetadataPayload(
                sourceItem = sourceItem,
                image = image,
                sourcePayload = sourcePayload,
                taskType = 48,
                taskSubType = 119,
                includeNineGridFields = true,
            )
        }
        if (sourceItem.isPosterReferenceGenerationItem()) {
            return buildReferenceGenerationMetadataPayload(
                sourceItem = sourceItem,
                image = image,
                sourcePayload = sourcePayload,
                taskType = 48,
                taskSubType = 121,
                includeNineGridFields = false,
            )
        }
        return buildJsonObject {
            put("task_type", JsonPrimitive(48))
            put("task_sub_type", JsonPrimitive(96))
            put("refer_images", JsonArray(listOf(image.toJsonObject())))
        }.toString()
    }

    /**
     * Copies the source payload minus every key in PREVIEW_REFERENCE_REPLACED_PAYLOAD_KEYS, so
     * image ids and URLs from the earlier run cannot sit next to the new reference. It then writes
     * the task numbers and a refer_images array holding only image. A null sourcePayload gives a
     * payload with only the written keys.
     */
    private fun buildReferenceGenerationMetadataPayload(
        sourceItem: AssetItemUiModel,
        image: ReferenceGenerationImage,
        sourcePayload: JsonObject?,
        taskType: Int,
        taskSubType: Int,
        includeNineGridFields: Boolean,
    ): String {
        return buildJsonObject {
            sourcePayload?.forEach { (key, value) ->
                if (key !in PREVIEW_REFERENCE_REPLACED_PAYLOAD_KEYS) {
                    put(key, value)
                }
            }
            // Nine-grid payloads also carry nine_grid_type, preferring the payload's own value and
            // otherwise using nineGridType, which supplies its default. They also repeat the
            // chosen image's id and type at the top level.
            if (includeNineGridFields) {
                put(
                    "nine_grid_type",
                    JsonPrimitive(
                        stringValue(sourcePayload, "nine_grid_type")
                            .ifBlank { nineGridType(sourceItem) }
                    ),
                )
                put("resource_id", JsonPrimitive(image.assetId))
                put("resource_type", JsonPrimitive(image.resourceType))
            }
            put("task_type", JsonPrimitive(taskType))
            put("task_sub_type", JsonPrimitive(taskSubType))
            put("refer_images", JsonArray(listOf(image.toJsonObject())))
        }.toString()
    }

    /**
     * Returns a JSON array of resource_id/RESOURCE_TYPE_ASSET objects for the grid's source
     * assets, or a blank string unless exactly nine are usable. Example: eight displayable assets,
     * or nine with one blank id, give a blank result. redrawAssetReference then returns null, so
     * no nine-grid redraw is offered.
     */
    private fun nineGridEditImagesJson(sourceItem: AssetItemUiModel): String {
        // nineGridSourceAssets has already dropped assets without a display URL, so a source image
        // lacking a URL counts as missing here.
        val assets = nineGridSourceAssets(sourceItem).take(9)
        if (assets.size != 9 || assets.any { it.assetId.trim().isBlank() }) {
            return ""
        }
        return JsonArray(
            assets.map { asset ->
                buildJsonObject {
                    put("resource_id", JsonPrimitive(asset.assetId.trim()))
                    put("resource_type", JsonPrimitive("RESOURCE_TYPE_ASSET"))
                }
            }
        ).toString()
    }

    /**
     * Searches up to three objects in order: the parsed payload, its payload object, and that
     * object's payload_info. Duplicates are added only once. The first object whose refer_images
     * gives at least one entry with an id wins. Failing that, the first object with its own id
     * becomes a one-entry array. Otherwise the result is blank, as it also is for an unparseable
     * payload.
     */
    private fun nineGridReferImagesJson(sourceItem: AssetItemUiModel): String {
        val sourcePayload = parsePayloadObject(sourceItem.payloadJson) ?: return ""
        val sourceObjects = mutableListOf<JsonObject>()
        addNineGridCandidate(sourceObjects, sourcePayload)
        val wrapper = sourcePayload["payload"] as? JsonObject
        addNineGridCandidate(sourceObjects, wrapper)
        val payloadInfo = wrapper?.get("payload_info") as? JsonObject
        addNineGridCandidate(sourceObjects, payloadInfo)

        for (sourceObject in sourceObjects) {
            val normalized = (sourceObject["refer_images"] as? JsonArray)
                ?.mapNotNull { element ->
                    val item = element as? JsonObject ?: return@mapNotNull null
                    // The id is looked up under resource_id, then asset_id, then id. Entries with
                    // none of these are dropped, and a missing resource_type becomes
                    // RESOURCE_TYPE_ASSET.
                    val resourceId = stringValue(item, "resource_id")
                        .ifBlank { stringValue(item, "asset_id") }
                        .ifBlank { stringValue(item, "id") }
                    if (resourceId.isBlank()) {
                        return@mapNotNull null
                    }
                    buildJsonObject {
                        put("resource_id", JsonPrimitive(resourceId))
                        put(
                            "resource_type",
                            JsonPrimitive(
                                stringValue(item, "resource_type").ifBlank { "RESOURCE_TYPE_ASSET" }
                            ),
                        )
                    }
                }
                .orEmpty()
            // An object whose refer_images list is missing, or whose entries all lack ids, falls
            // through to the next candidate rather than ending the search.
            if (normalized.isNotEmpty()) {
                return JsonArray(normalized).toString()
            }
        }

        // This second pass runs only when no candidate had usable refer_images. It uses the same
        // id and type fallbacks, read from the candidate object itself.
        for (sourceObject in sourceObjects) {
            val id = stringValue(sourceObject, "resource_id")
                .ifBlank { stringValue(sourceObject, "asset_id") }
                .ifBlank { stringValue(sourceObject, "id") }
            if (id.isNotBlank()) {
                return JsonArray(
                    listOf(
                        buildJsonObject {
                            put("resource_id", JsonPrimitive(id))
                            put(
                                "resource_type",
                                JsonPrimitive(
                                    stringValue(sourceObject, "resource_type").ifBlank { "RESOURCE_TYPE_ASSET" }
                                ),
                            )
                        }
                    )
                ).toString()
            }
        }

        return ""
    }

    /**
     * resource_id, resource_type and url are always written. width and height are written only
     * when positive, so a 0x0 reference carries no size keys.
     */
    private fun ReferenceGenerationImage.toJsonObject(): JsonObject {
        return buildJsonObject {
            put("resource_id", JsonPrimitive(assetId))
            put("resource_type", JsonPrimitive(resourceType))
            put("url", JsonPrimitive(imageUrl))
            if (width > 0) {
                put("width", JsonPrimitive(width))
            }
            if (height > 0) {
                put("height", JsonPrimitive(height))
            }
        }
    }

    /**
     * These are created on first use, not when the page object is built.
     */
    private val repository by lazy { AssetDomainRepository(createApiClient()) }
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val router by lazy { acquireModule<RouterModule>("KRRouterModule") }

    /**
     * source is filled once by initFromPageData together with the other launch parameters. It is
     * sent with tracking, redraw, publish and asset-change events. After the last item is deleted,
     * its value asset_home makes the page just close instead of navigating home.
     */
    private var source by observable("asset_home")
    private var selectedItemId by observable<String?>(null)
    private var taskId by observable<String?>(null)
    private var subTaskId by observable<String?>(null)
    private var resourceId by observable<String?>(null)
    /**
     * The legacy start position handed to repository.resolveInitialPreviewIndex when no unique
     * selectedItemId match exists.
     */
    private var initialIndex by observable(0)
    private var previewItemsJson by observable<String?>(null)
    private var taskListJson by observable<String?>(null)
    /**
     * Permission flags from the page data. canDelete gates handleDelete and handleDeleteConfirm.
     * canEdit gates edit, redraw and reference generation. canShare gates the share actions and,
     * together with canDelete, whether a failed item may open the share sheet.
     */
    private var canDelete by observable(true)
    private var canEdit by observable(true)
    private var canShare by observable(true)

    /**
     * The PageList renders one page per entry of this list. applyPreviewItems, changePage and the
     * delete path keep currentIndex within 0..size-1, and at 0 when the list is empty.
     */
    private val items by observableList<AssetItemUiModel>()
    internal var currentIndex by observable(0)
        private set
    /**
     * isLoading starts true, so the loading view shows until one of the load paths in
     * loadInitialItems finishes.
     */
    private var isLoading by observable(true)
    /**
     * Set around save, delete, edit and reference generation. While it is true, those actions and
     * publish are refused, and primaryActionText shows the processing label.
     */
    internal var isActionLoading by observable(false)
        private set
    private var errorMessage by observable<String?>(null)
    internal var isSharePanelVisible by observable(false)
        private set
    internal var isInfoDrawerExpanded by observable(false)
        private set
    /**
     * Kept apart from isInfoDrawerExpanded. The overlay is mounted one tick before it expands and
     * stays mounted 240 ms after it collapses, so the enter and exit animations can run.
     */
    private var isInfoDrawerOverlayMounted by observable(false)
    internal var isDeleteConfirmVisible by observable(false)
        private set
    /**
     * handleDelete captures this id when the confirm dialog opens. The item removed is then the
     * one shown at that moment, even if the page has changed since.
     */
    private var pendingDeleteItemId by observable<String?>(null)
    internal var pageVisible by observable(false)
        private set
    /**
     * A snapshot of items[currentIndex], refreshed by syncActiveItem. currentItem and isActiveItem
     * read it instead of indexing the list.
     */
    private var activeItem by observable<AssetItemUiModel?>(null)
    /**
     * These hold the last zoom state reported by the active page's ZoomableImage.
     * isActiveImageZoomLocked reads them, and every page or list change resets them.
     */
    private var activeImageScale by observable(1f)
    private var activeImageInteracting by observable(false)
    private var activeImagePointerCount by observable(0)
    /**
     * How far the drawer sheet has been dragged down from fully expanded. handleInfoDrawerPan
     * clamps it to 0..drawerExpansionDistance.
     */
    private var infoDrawerDragOffset by observable(0f)
    /**
     * The page shown in the active item's nine-grid pager. Entry 0 holds the composed or display
     * image when one exists, and later entries hold the source assets.
     */
    internal var nineGridPageIndex by observable(0)
        private set
    /**
     * True between dragBegin and dragEnd of the nested nine-grid PageList.
     */
    internal var nineGridHorizontalDragging by observable(false)

    /**
     * The index is clamped the same way currentItem does, so an empty list logs none instead of
     * failing.
     */
    private fun logPreviewState(tag: String) {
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
     * Formats at most the first six matching indexes. Example: matches at 0, 3 and 7 give "[0, 3,
     * 7]".
     */
    private fun debugMatchIndexes(list: List<AssetItemUiModel>, predicate: (AssetItemUiModel) -> Boolean): String = list
        .mapIndexedNotNull { index, item -> index.takeIf { predicate(item) } }
        .take(6)
        .joinToString(prefix = "[", postfix = "]")

    /**
     * Unlike debugMatchIndexes this keeps every match, so resolveIncomingPreviewIndex can tell one
     * match from several.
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
        if (pendingId.isNullOrBlank()) {
            return currentItem()
        }
        return items.firstOrNull { it.id == pendingId } ?: currentItem()
    }

    /**
     * Page data is decoded synchronously before the load coroutine is launched, so
     * loadInitialItems already sees the launch parameters.
     */
    override fun created() {
        super.created()
        initFromPageData()
        lifecycleScope.launch {
            loadInitialItems()
        }
    }




    override fun pageDidAppear() {
        super.pageDidAppear()
        pageVisible = true
        logPreviewState("pageDidAppear(beforeSync)")
        // A 0 ms timeout defers the scroll until after this callback. If pageListRef is not bound
        // by then, syncCurrentPreviewPage does nothing.
        setTimeout(pagerId, 0) {
            syncCurrentPreviewPage(animated = false)
            logPreviewState("pageDidAppear(afterSync)")
        }
        // This resumes polling that pageDidDisappear stopped, if the current item is still
        // generating.
        restartPollingIfNeeded()
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        pageVisible = false
        // The bump makes a running polling loop exit at its next check. With pageVisible false,
        // restartPollingIfNeeded will not start a new loop.
        pollingVersion++
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        pageVisible = false
        // This is the same stop as in pageDidDisappear, for a page that is destroyed without
        // disappearing first.
        pollingVersion++
    }

    private fun initFromPageData() {
        // The local json holds the params text and shadows the Json field, which is why decoding
        // goes through this.json. Any decode failure falls back to a default AssetPreviewPageData
        // instead of throwing.
        val json = pager.pageData.params.toString()
        val data = runCatching {
            this.json.decodeFromString(AssetPreviewPageData.serializer(), json)
        }.getOrNull() ?: AssetPreviewPageData()
        this.source = data.source
        this.selectedItemId = data.selectedItemId
        this.taskId = data.taskId
        this.subTaskId = data.subTaskId
        this.resourceId = data.resourceId
        this.initialIndex = data.initialIndex
        this.previewItemsJson = data.previewItemsJson
        this.taskListJson = data.taskListJson
        this.canDelete = data.canDelete
        canEdit = data.canEdit
        canShare = data.canShare
    }

    /**
     * A selectedItemId that matches exactly one item decides the index. No match, or several
     * matches, fall through to the repository with taskId, subTaskId, resourceId and initialIndex.
     * Example: a selectedItemId matching items 2 and 5 is ambiguous, gets logged, and the
     * repository decides. Ids that hasEffectiveIdentity rejects are treated as absent. An empty
     * list returns 0.
     */
    private fun resolveIncomingPreviewIndex(list: List<AssetItemUiModel>): Int {
        if (list.isEmpty()) return 0
        val selectedId = selectedItemId?.takeIf { hasEffectiveIdentity(it) }
        val selectedMatches = selectedId
            ?.let { id -> collectMatchIndexes(list) { item -> item.id == id } }
            .orEmpty()
        val selectedPreview = selectedMatches.take(6).joinToString(prefix = "[", postfix = "]")
        subTaskId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            debugMatchIndexes(list) { item -> item.subTaskId == id || item.id == id }
        }
        resourceId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            debugMatchIndexes(list) { item -> item.assetId == id }
        }
        taskId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            debugMatchIndexes(list) { item -> item.taskId == id || item.id == id }
        }
        if (selectedMatches.size == 1) return selectedMatches.first()
        if (selectedMatches.size > 1) {
            previewDebugLog("resolveIncomingPreviewIndex skip ambiguous selectedItemId matches=$selectedPreview")
        }
        val fallbackIndex = repository.resolveInitialPreviewIndex(
            items = list,
            taskId = taskId,
            subTaskId = subTaskId,
            assetId = resourceId,
            legacyIndex = initialIndex,
        )
        previewDebugLog("resolveIncomingPreviewIndex fallbackResolvedIndex=$fallbackIndex")
        return fallbackIndex
    }

    /**
     * Replaces the whole list, then finds the anchor again in the filtered list, because dropping
     * generating items shifts indexes. Example: for [A (generating), B, C] with anchorIndex 0, the
     * anchor becomes B, the list becomes [B, C], and currentIndex becomes 0. If the anchor is not
     * found, the raw anchorIndex is used, clamped to the new size.
     */
    private fun applyPreviewItems(list: List<AssetItemUiModel>, anchorIndex: Int) {
        val anchorItem = resolveSwipeAnchorItem(list, anchorIndex)
        val sanitized = sanitizeSwipePreviewItems(list, anchorItem)
        items.clear()
        items.addAll(sanitized)
        val resolvedIndex = anchorItem
            ?.let { item -> sanitized.indexOfFirst { isSamePreviewItem(it, item) }.takeIf { it >= 0 } }
            ?: anchorIndex
        currentIndex = resolvedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Once the list is swapped, everything tied to the old current item is reset to match the
        // new one. That covers the active snapshot, the pager position, the zoom state, the
        // nine-grid page and the drawer.
        syncActiveItem()
        syncCurrentPreviewPage(animated = false)
        resetActiveImageZoomState()
        resetNineGridState()
        closeInfoDrawer(animated = false)
        previewDebugLog(
            "applyPreviewItems count=${items.size} currentIndex=$currentIndex " +
                "current=${currentItem()?.let(::previewItemDebugSummary) ?: "none"}",
        )
        logPreviewState("applyPreviewItems")
    }

    /**
     * Action buttons call this before launching their action, so the action's currentItem() call
     * returns the tapped item. An id that is not in the list leaves the page unchanged.
     */
    internal fun ensureCurrentItem(targetItem: AssetItemUiModel) {
        if (currentItem()?.id == targetItem.id) return
        val targetIndex = items.indexOfFirst { it.id == targetItem.id }
        if (targetIndex >= 0) changePage(targetIndex)
    }

    /**
     * Resolves the item to delete, closes the dialog, requires login, and deletes by subTaskId, or
     * by taskId when the item is a parent placeholder. On success the item leaves the list and
     * other screens are told through sendAssetChanged. The page then stays on a neighbouring item,
     * or, when the list is empty, closes or navigates home.
     */
    internal suspend fun handleDeleteConfirm() {
        // With no item at all, the dialog is only closed.
        val target = pendingDeleteItem() ?: return handleDeleteCancel()
        // The dialog stays open if deleting is not allowed or another action is running.
        if (!canDelete || isActionLoading) return
        // The dialog is closed before the login check and the request, so it does not stay up
        // while they run.
        handleDeleteCancel()
        if (!UserInfoHelper.ensureLoggedIn(bridge, "服务器连接失败，请稍后重试")) return

        // An item with neither a subTaskId nor a placeholder taskId cannot be deleted and only
        // gets a toast.
        val deleteId = when {
            !target.subTaskId.isNullOrBlank() -> target.subTaskId
            target.isParentPlaceholder -> target.taskId
            else -> null
        }
        if (deleteId.isNullOrBlank()) {
            bridge.toast("当前资源暂不可删除")
            return
        }

        // The flag covers only the network call. It blocks other actions and switches the primary
        // button to its processing state.
        isActionLoading = true
        val result = repository.deleteAsset(deleteId)
        isActionLoading = false
        if (result.code != 0) {
            bridge.toast("服务器连接失败，请稍后重试")
            return
        }

        closeInfoDrawer(animated = false)
        // The position is looked up again by id after the request. A missing id gives -1, which
        // leaves the list as it is.
        val targetIndex = items.indexOfFirst { it.id == target.id }
        if (targetIndex >= 0) {
            items.removeAt(targetIndex)
        }

        val deleteAction = bridge.sendAssetChanged(
            action = "deleted",
            assetId = target.assetId,
            taskId = target.taskId,
            subTaskId = target.subTaskId,
            source = source,
        )
        // handleActionFailure returns true on success; handleSave uses it the same way. Here both
        // failure toasts are turned off, so a failed notification is only logged and the deletion
        // stands.
        if (!UserInfoHelper.handleActionFailure(
                bridge,
                deleteAction,
                "同步资产变更失败",
                showFailureToast = false,
                showNeedLoginToast = false,
            )
        ) {
            previewDebugLog("sendAssetChanged unexpected result=$deleteAction")
        }

        if (items.isNotEmpty()) {
            // 被删除项在当前项之前时，当前下标前移一位
            currentIndex = when {
                // Example: with [A, B, C, D] and current 2 (C), deleting A at 0 gives [B, C, D],
                // and current becomes 1, still C. Deleting C itself keeps index 2, which is now D.
                // Deleting D at 3 while current is 3 leaves three items and clamps current to 2.
                targetIndex in 0..items.size && targetIndex < currentIndex -> currentIndex - 1
                else -> currentIndex.coerceAtMost(items.size - 1)
            }
            syncActiveItem()
            resetActiveImageZoomState()
            resetNineGridState()
            // The jump is not animated because the list has already changed under the pager.
            pageListRef?.view?.scrollToPageIndex(currentIndex, false)
            bridge.toast("删除成功")
            return
        }

        // Once the last item is gone, a page opened from the asset home just closes. Otherwise the
        // page asks the bridge to open the asset home and closes itself only when that call
        // reports failure.
        if (source == "asset_home") {
            router.closePage()
            return
        }

        val navigateResult = bridge.navigateToHome("asset")
        if (!UserInfoHelper.handleActionFailure(
                bridge,
                navigateResult,
                "服务器连接失败，请稍后重试",
                showNeedLoginToast = false,
            )
        ) {
            router.closePage()
        }
    }

    /**
     * Tries three sources in order and stops at the first non-empty one: previewItemsJson, then
     * taskListJson converted by the repository, then a server lookup by ids. Each path clears
     * isLoading and then calls restartPollingIfNeeded; loadByIdentity does both itself.
     */
    private suspend fun loadInitialItems() {
        isLoading = true
        errorMessage = null

        val decodedItems = repository.decodePreviewItems(previewItemsJson)
        decodedItems.forEachIndexed { index, item ->
            previewDebugLog(
                "loadInitialItems decoded[$index]: id=${item.id} taskId=${item.taskId} subTaskId=${item.subTaskId} assetId=${item.assetId} isShare=${item.isShare} " +
                    "title=${item.title} mediaUrl=${item.mediaUrl.take(60)} " +
                    "cdn_url=${item.cdnUrl} resource_url=${item.resourceUrl} thumbnailUrl=${item.thumbnailUrl}",
            )
        }
        previewDebugLog(
            "loadInitialItems selectedItemId=$selectedItemId taskId=$taskId subTaskId=$subTaskId resourceId=$resourceId initialIndex=$initialIndex",
        )
        if (decodedItems.isNotEmpty()) {
            // The start index comes from the launch identifiers, resolved against the decoded
            // list.
            applyPreviewItems(decodedItems, resolveIncomingPreviewIndex(decodedItems))
            isLoading = false
            restartPollingIfNeeded()
            return
        }

        val decodedTaskItems = repository.decodeTaskList(taskListJson)
        previewDebugLog("loadInitialItems decodedTaskItems=${decodedTaskItems.size}")
        if (decodedTaskItems.isNotEmpty()) {
            val previewItems = repository.buildPreviewItems(decodedTaskItems)
            previewDebugLog("loadInitialItems builtPreviewItems=${previewItems.size}")
            applyPreviewItems(previewItems, resolveIncomingPreviewIndex(previewItems))
            isLoading = false
            restartPollingIfNeeded()
            return
        }

        // This is reached only when neither embedded source yields any item.
        loadByIdentity()
    }

    /**
     * These hold the finger's pageY and the drag offset at pan start. Each move computes the new
     * offset from them, so the sheet follows the finger 1:1 from where the drag began.
     */
    private var infoDrawerPanStartPageY = 0f
    private var infoDrawerPanStartOffset = 0f

    /**
     * Failure or an empty result sets errorMessage. With items still empty, body then shows the
     * retry view. Success applies the server's initialIndex directly, without
     * resolveIncomingPreviewIndex. isLoading is cleared in both cases.
     */
    suspend fun loadByIdentity() {
        val result = repository.loadPreviewByIdentity(taskId, subTaskId, resourceId)
        previewDebugLog(
            "loadByIdentity success=${result.success} items=${result.items.size} initialIndex=${result.initialIndex} message=${result.message}"
        )
        if (!result.success || result.items.isEmpty()) {
            errorMessage = "服务器连接失败，请稍后重试"
        } else {
            applyPreviewItems(result.items, result.initialIndex)
            errorMessage = null
        }
        isLoading = false
        restartPollingIfNeeded()
    }

    /**
     * Two items match on the first identity they share: a non-blank id, then a subTaskId, then an
     * assetId. Two parent placeholders also match when taskId and type agree. Example: items with
     * different ids but the same assetId count as the same.
     */
    private fun isSamePreviewItem(left: AssetItemUiModel, right: AssetItemUiModel): Boolean {
        if (left.id.isNotBlank() && right.id.isNotBlank() && left.id == right.id) return true
        if (!left.subTaskId.isNullOrBlank() && left.subTaskId == right.subTaskId) return true
        if (!left.assetId.isNullOrBlank() && left.assetId == right.assetId) return true
        return left.isParentPlaceholder &&
            right.isParentPlaceholder &&
            left.taskId.isNotBlank() &&
            left.taskId == right.taskId &&
            left.type == right.type
    }

    /**
     * Removes generating items from the swipe list. If that leaves nothing, a single item is kept
     * instead: the anchor, or the first raw item. A non-empty input therefore never produces an
     * empty list. Example: three generating items with the anchor at index 1 give a one-item list
     * holding that item.
     */
    private fun sanitizeSwipePreviewItems(
        itemsToShow: List<AssetItemUiModel>,
        anchorItem: AssetItemUiModel?
    ): List<AssetItemUiModel> {
        val filtered = itemsToShow.filterNot { shouldSkipSwipePreviewItem(it) }
        if (filtered.isNotEmpty()) {
            val skipped = itemsToShow.size - filtered.size
            if (skipped > 0) {
                previewDebugLog(
                    "sanitizeSwipePreviewItems skipGenerating skipped=$skipped count=${filtered.size} anchor=${anchorItem?.let(::previewItemDebugSummary) ?: "none"}"
                )
            }
            return filtered
        }

        // The anchor is non-null whenever the input is non-empty, so take(1) is only reached for
        // an empty input.
        val fallback = anchorItem?.let(::listOf) ?: itemsToShow.take(1)
        fallback.firstOrNull()?.let { fallbackItem ->
            previewDebugLog(
                "sanitizeSwipePreviewItems keepFallback count=${fallback.size} rawCount=${itemsToShow.size} anchor=${previewItemDebugSummary(fallbackItem)}"
            )
        }
        return fallback
    }

    /**
     * Only GENERATING is skipped, so failed items stay in the swipe list.
     */
    private fun shouldSkipSwipePreviewItem(item: AssetItemUiModel): Boolean {
        return item.status == AssetItemStatus.GENERATING
    }

    /**
     * Starting at the clamped preferred index, returns the first non-generating item searching
     * forward, then backward. If every item is generating, the preferred one is returned. Example:
     * statuses [S, G, G, S] with preferred index 1 give index 3, and [S, G, G] with preferred
     * index 2 give index 0.
     */
    private fun resolveSwipeAnchorItem(
        itemsToShow: List<AssetItemUiModel>,
        preferredIndex: Int
    ): AssetItemUiModel? {
        if (itemsToShow.isEmpty()) return null
        val safeIndex = preferredIndex.coerceIn(0, itemsToShow.lastIndex)
        val preferredItem = itemsToShow[safeIndex]
        if (!shouldSkipSwipePreviewItem(preferredItem)) {
            return preferredItem
        }

        for (index in (safeIndex + 1) until itemsToShow.size) {
            val candidate = itemsToShow[index]
            if (!shouldSkipSwipePreviewItem(candidate)) {
                return candidate
            }
        }

        for (index in safeIndex - 1 downTo 0) {
            val candidate = itemsToShow[index]
            if (!shouldSkipSwipePreviewItem(candidate)) {
                return candidate
            }
        }

        return preferredItem
    }

    /**
     * A clamped lookup in items is used only when activeItem is null. After the list changes,
     * activeItem can still point to an old copy until syncActiveItem runs.
     */
    fun currentItem(): AssetItemUiModel? =
        activeItem ?: items.getOrNull(currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)))

    /**
     * The item's own statusText wins, and each status has a fixed fallback label. The when is
     * exhaustive, so a new AssetItemStatus value has to be handled here.
     */
    private fun currentStatusText(item: AssetItemUiModel?): String {
        item ?: return ""
        return item.statusText.ifBlank {
            when (item.status) {
                AssetItemStatus.GENERATING -> "生成中"
                AssetItemStatus.SUCCESS -> "已完成"
                AssetItemStatus.FAILED -> "生成失败"
            }
        }
    }

    private fun generationTypeText(item: AssetItemUiModel): String =
        if (item.isVideoItem()) "视频生成" else "图片生成"

    /**
     * Normalizes a timestamp to year.month.day with an optional time. T becomes a space, and a
     * trailing numeric zone offset, optionally followed by a zone word, is removed. Example: a
     * value shaped yyyy-MM-ddTHH:mm:ss +hhmm ZONE becomes yyyy.MM.dd HH:mm:ss. Blank input gives
     * "--". A value the pattern cannot match is returned after that normalization, unchanged
     * otherwise.
     */
    private fun formatCreatedTime(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return "--"
        val normalized = trimmed
            .replace('T', ' ')
            .replace(Regex("\\s+[+-]\\d{4}(?:\\s+\\w+)?$"), "")
        val match = Regex("""^(\d{4})[-/](\d{2})[-/](\d{2})(?:\s+(\d{2}:\d{2}:\d{2}))?""")
            .find(normalized)
        if (match != null) {
            val year = match.groupValues[1]
            val month = match.groupValues[2]
            val day = match.groupValues[3]
            // An unmatched optional group reads as an empty string, so a date without a time gets
            // no trailing space.
            val time = match.groupValues.getOrElse(4) { "" }
            return buildString {
                append(year)
                append(".")
                append(month)
                append(".")
                append(day)
                if (time.isNotBlank()) {
                    append(" ")
                    append(time)
                }
            }
        }
        return normalized
    }

    /**
     * Shows assetId, then id, then taskId, skipping blank values.
     */
    private fun drawerAssetId(item: AssetItemUiModel): String =
        item.assetId?.takeIf { it.isNotBlank() } ?: item.id.ifBlank { item.taskId }

    /**
     * A prompt always wins. Without one, failed items show their status text, generating items
     * show their title or status text, others show their title, and the fixed placeholder comes
     * last.
     */
    private fun drawerPromptText(item: AssetItemUiModel): String {
        return when {
            item.prompt.isNotBlank() -> item.prompt
            item.status == AssetItemStatus.FAILED -> currentStatusText(item)
            item.status == AssetItemStatus.GENERATING -> item.title.ifBlank { currentStatusText(item) }
            item.title.isNotBlank() -> item.title
            else -> "暂无创意描述"
        }
    }

    // 折叠态把描述压成单行：换行与连续空白合并为一个空格
    fun collapsedDrawerPromptText(item: AssetItemUiModel): String {
        val singleLine = drawerPromptText(item)
            .replace('\n', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
        // A prompt made only of whitespace collapses to nothing and falls back to the placeholder.
        return singleLine.ifBlank { "暂无创意描述" }
    }

    /**
     * Together with nonPreviewableMessage and nonPreviewableHint, this supplies the text for an
     * item shown without media. Each one prefers the item's own title or statusText and falls back
     * per status.
     */
    fun nonPreviewableTitle(item: AssetItemUiModel): String {
        return when (item.status) {
            AssetItemStatus.GENERATING -> item.title.ifBlank { currentStatusText(item) }
            AssetItemStatus.FAILED -> item.title.ifBlank { "生成失败" }
            AssetItemStatus.SUCCESS -> item.title.ifBlank { "当前资源暂不可预览" }
        }
    }

    fun nonPreviewableMessage(item: AssetItemUiModel): String {
        return when (item.status) {
            AssetItemStatus.GENERATING -> item.statusText.ifBlank { currentStatusText(item) }
            AssetItemStatus.FAILED -> item.statusText.ifBlank { "可尝试编辑参数后重新提交" }
            AssetItemStatus.SUCCESS -> item.statusText.ifBlank { "当前结果缺少可预览媒体，请稍后再试" }
        }
    }

    fun nonPreviewableHint(item: AssetItemUiModel): String? {
        return when (item.status) {
            // The failed-state hint points to the edit button and appears only when the item has a
            // taskId. A successful item gets no hint.
            AssetItemStatus.FAILED -> item.takeIf { it.taskId.isNotBlank() }?.let { "可点击底部编辑按钮调整参数" }
            AssetItemStatus.GENERATING -> "系统会自动刷新当前结果"
            AssetItemStatus.SUCCESS -> null
        }
    }

    /**
     * Call this after any change to currentIndex, or to the list entry at that position.
     * currentItem, isActiveItem and the active-only checks all read the snapshot.
     */
    private fun syncActiveItem() {
        activeItem = items.getOrNull(currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
        logPreviewState("syncActiveItem")
    }

    /**
     * Ids are compared, so a refreshed copy of the same item still counts as active.
     */
    fun isActiveItem(item: AssetItemUiModel): Boolean {
        return item.id == activeItem?.id
    }

    // 只预加载当前项及其前后相邻项
    fun shouldPreloadVideoItem(item: AssetItemUiModel): Boolean {
        // Example: with current index 0, items 0 and 1 qualify, because index -1 returns null.
        // With five items and current index 4, items 3 and 4 qualify.
        val safeIndex = currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        return items.getOrNull(safeIndex - 1)?.id == item.id ||
            items.getOrNull(safeIndex)?.id == item.id ||
            items.getOrNull(safeIndex + 1)?.id == item.id
    }

    fun isInfoDrawerVisible(): Boolean {
        return isInfoDrawerExpanded
    }

    /**
     * Called on every page or nine-grid change, so a zoom on the previous image does not carry
     * over to the next one.
     */
    private fun resetActiveImageZoomState() {
        activeImageScale = 1f
        activeImageInteracting = false
        activeImagePointerCount = 0
    }

    /**
     * Reports from non-active pages are ignored, so a neighbouring page's zoom cannot affect
     * isActiveImageZoomLocked.
     */
    fun updateActiveImageZoomState(item: AssetItemUiModel, state: ZoomableImageState) {
        if (!isActiveItem(item)) return
        activeImageScale = state.scale
        activeImageInteracting = state.isInteracting
        activeImagePointerCount = state.pointerCount
    }

    /**
     * A scale above 1.01 counts as zoomed, so 1.005 still counts as unzoomed. A pinch with two or
     * more pointers counts while it lasts, even before the scale changes.
     */
    fun isActiveImageZoomLocked(): Boolean {
        return activeImageScale > 1.01f || (activeImageInteracting && activeImagePointerCount >= 2)
    }

    /**
     * The sheet is 110 tall plus its content. Expanded content is drawerSheetHeight minus 110, and
     * dragging down shrinks it by infoDrawerDragOffset. Example: a sheet of 300 has content 190,
     * and a drag of 50 gives a sheet of 250.
     */
    private fun expandedDrawerContentHeight(item: AssetItemUiModel): Float =
        (drawerSheetHeight(item) - 110f).coerceAtLeast(0f)

    private fun currentDrawerContentHeight(item: AssetItemUiModel): Float {
        val expandedHeight = expandedDrawerContentHeight(item)
        return (expandedHeight - infoDrawerDragOffset).coerceIn(0f, expandedHeight)
    }

    private fun currentDrawerSheetHeight(item: AssetItemUiModel): Float =
        110f + currentDrawerContentHeight(item)

    /**
     * This is the drag range. A drag of the full content height reduces the sheet to its fixed
     * 110.
     */
    private fun drawerExpansionDistance(item: AssetItemUiModel): Float =
        expandedDrawerContentHeight(item).coerceAtLeast(0f)

    /**
     * The overlay is mounted first, and the expand flag is set on a later tick. Backdrop and sheet
     * render once in their collapsed look, then animate open. Drag state is zeroed so the drawer
     * always opens fully expanded.
     */
    fun openInfoDrawer() {
        currentItem() ?: return
        infoDrawerPanStartPageY = 0f
        infoDrawerPanStartOffset = 0f
        infoDrawerDragOffset = 0f
        isInfoDrawerOverlayMounted = true
        setTimeout(pagerId, 0) {
            isInfoDrawerExpanded = true
        }
    }

    /**
     * Source assets without a display URL are dropped here, so every count and index derived from
     * this list covers displayable assets only. An item without a relation gives an empty list.
     */
    private fun nineGridSourceAssets(item: AssetItemUiModel): List<AssetNineGridAsset> {
        return item.nineGridRelation?.sourceAssets
            ?.filter { it.displayUrl().isNotBlank() }
            .orEmpty()
    }

    private fun closeInfoDrawer(animated: Boolean = true) {
        infoDrawerPanStartPageY = 0f
        infoDrawerPanStartOffset = 0f
        infoDrawerDragOffset = 0f
        isInfoDrawerExpanded = false
        // The unanimated path unmounts at once. Page changes, list replacement and the share panel
        // use it, so the overlay never outlives its item.
        if (!animated) {
            isInfoDrawerOverlayMounted = false
            return
        }
        // 等收起动画结束后再卸载浮层，期间若又被展开则保留
        setTimeout(pagerId, 240) {
            if (!isInfoDrawerExpanded) {
                isInfoDrawerOverlayMounted = false
            }
        }
    }

    /**
     * Handles the start, move and end states of a pan on the drag handle; any other state is
     * ignored. On end, the drawer closes when the offset reaches a threshold of a third of the
     * drag range, capped at 24 and at least 8. Example: a range of 190 gives 24, 45 gives 14.85,
     * and 15 gives 8. A shorter drag springs back to fully expanded.
     */
    private fun handleInfoDrawerPan(action: String, pageY: Float) {
        val item = currentItem() ?: return
        // Pans that arrive while collapsed or collapsing are ignored.
        if (!isInfoDrawerExpanded) return
        when (action) {
            "start" -> {
                infoDrawerPanStartPageY = pageY
                infoDrawerPanStartOffset = infoDrawerDragOffset
            }
            "move" -> {
                // 下拉按 1:1 跟随，只计向下的位移。
                val delta = (pageY - infoDrawerPanStartPageY).coerceAtLeast(0f)
                infoDrawerDragOffset = (infoDrawerPanStartOffset + delta)
                    .coerceIn(0f, drawerExpansionDistance(item))
            }
            "end" -> {
                val collapseThreshold = minOf(24f, drawerExpansionDistance(item) * 0.33f).coerceAtLeast(8f)
                if (infoDrawerDragOffset >= collapseThreshold) {
                    closeInfoDrawer()
                } else {
                    infoDrawerPanStartPageY = 0f
                    infoDrawerPanStartOffset = 0f
                    infoDrawerDragOffset = 0f
                }
            }
        }
    }

    /**
     * True only on Android, for a successful video item with a media URL. drawerActions uses it
     * for the edit button's transparent look.
     */
    fun useFallbackBlurStyle(item: AssetItemUiModel): Boolean {
        return isAndroidPlatform() &&
            item.status == AssetItemStatus.SUCCESS &&
            item.isVideoItem() &&
            item.mediaUrl.isNotBlank()
    }

    private fun previewItemDebugSummary(item: AssetItemUiModel): String {
        return buildString {
            append("id=")
            append(item.id)
            append(" type=")
            append(item.type)
            append(" status=")
            append(item.status)
            append(" assetId=")
            append(item.assetId ?: "")
            append(" mediaUrl=")
            append(debugUrl(item.mediaUrl))
            append(" thumbnailUrl=")
            append(debugUrl(item.thumbnailUrl))
            append(" displayUrl=")
            append(debugUrl(previewImageUrl(item)))
            append(" size=")
            append(item.width)
            append("x")
            append(item.height)
            append(" looksLikeHls=")
            append(looksLikeHls(item.mediaUrl))
        }
    }


    //九宫格图片ref
    private val nineGridPageRefs = mutableMapOf<String, ViewRef<PageListView<*, *>>>()

    //九宫格预览条ref
    private val nineGridThumbScrollerRefs = mutableMapOf<String, ViewRef<ScrollerView<*, *>>>()

    /**
     * Delegates to resolveAssetDisplaySource. Debug summaries, nine-grid entry 0 and
     * redrawImageUrl all use this URL.
     */
    internal fun previewImageUrl(model: AssetItemUiModel): String = resolveAssetDisplaySource(model)

    //所有可预览九宫格资源条目
    private fun nineGridPreviewEntries(model: AssetItemUiModel): List<NineGridPreviewEntry> {
        // Entry 0 is the composed image URL, or the item's display URL when the composed one is
        // blank. It is built without a sourceIndex argument. Source assets follow, each with its
        // position in the filtered list as sourceIndex, skipping URLs already present. Example: a
        // composed image plus nine distinct sources gives ten entries. Without source assets the
        // list is empty, even when a composed image exists.
        val sourceAssets = nineGridSourceAssets(model)
        if (sourceAssets.isEmpty()) {
            return emptyList()
        }
        val entries = mutableListOf<NineGridPreviewEntry>()
        val composedAsset = model.nineGridRelation?.composedAsset
        val composedUrl = composedAsset?.displayUrl().orEmpty()
        val previewUrl = composedUrl.takeIf { it.isNotBlank() } ?: previewImageUrl(model)
        val normalizedPreviewUrl = previewUrl.trim()
        if (normalizedPreviewUrl.isNotBlank()) {
            // The composed asset's id is used when present, otherwise the item's assetId.
            entries += NineGridPreviewEntry(
                resourceAssetId = composedAsset?.assetId.orEmpty().takeIf { it.isNotBlank() } ?: model.assetId.orEmpty(),
                url = normalizedPreviewUrl,
            )
        }
        sourceAssets.forEachIndexed { index, asset ->
            val url = asset.displayUrl()
            // A source whose URL equals an earlier entry, including entry 0, is skipped, but index
            // still advances. Later entries therefore keep their original position as sourceIndex.
            if (url.isBlank() || entries.any { it.url == url }) {
                return@forEachIndexed
            }
            entries += NineGridPreviewEntry(
                resourceAssetId = asset.assetId.trim(),
                url = url,
                sourceIndex = index,
            )
        }
        return entries
    }

    /**
     * Needs a successful item and at least two entries. A composed image with one distinct source
     * therefore already counts as a nine-grid preview.
     */
    internal fun hasNineGridPreview(model: AssetItemUiModel): Boolean {
        return model.status == AssetItemStatus.SUCCESS && nineGridPreviewEntries(model).size > 1
    }

    //只在第一页展示九宫格标题，翻页预览时隐藏
    private fun shouldShowNineGridTitle(model: AssetItemUiModel?): Boolean {
        if (model == null) {
            return false
        }
        return hasNineGridPreview(model) && nineGridDisplayIndex(model) == 0
    }

    //当前九宫格展示的页index
    internal fun nineGridDisplayIndex(model: AssetItemUiModel): Int {
        // nineGridPageIndex belongs to the active item, so any other item always reports page 0.
        // The stored index is clamped to the current entry count.
        val maxIndex = (nineGridPreviewEntries(model).size - 1).coerceAtLeast(0)
        return if (isActiveItem(model)) nineGridPageIndex.coerceIn(0, maxIndex) else 0
    }

    /**
     * Refs are kept per item id, so each outer page addresses its own nested pager. This class
     * only adds or overwrites entries in both ref maps.
     */
    private fun bindNineGridPageRef(model: AssetItemUiModel, ref: ViewRef<PageListView<*, *>>) {
        nineGridPageRefs[model.id] = ref
    }

    /**
     * The offset is synced without animation as soon as the strip binds, so the thumbnail for the
     * current page is in view on first render.
     */
    private fun bindNineGridThumbScrollerRef(model: AssetItemUiModel, platformContentWidth: Float, ref: ViewRef<ScrollerView<*, *>>) {
        nineGridThumbScrollerRefs[model.id] = ref
        syncNineGridThumbnailOffset(model = model, platformContentWidth = platformContentWidth, animated = false)
    }

    private fun resetNineGridState() {
        nineGridPageIndex = 0
        nineGridHorizontalDragging = false
    }

    //切换到指定页，并同步分页和缩略图条
    private fun changeNineGridPage(model: AssetItemUiModel, index: Int, platformContentWidth: Float) {
        // When model was not current, this goes through changePage, which resets nineGridPageIndex
        // to 0. The tapped index is applied after that.
        ensureCurrentItem(model)
        val entries = nineGridPreviewEntries(model)
        if (entries.isEmpty()) {
            resetNineGridState()
            return
        }
        val nextIndex = index.coerceIn(0, entries.lastIndex)
        val indexChanged = nineGridPageIndex != nextIndex
        if (indexChanged) {
            nineGridPageIndex = nextIndex
            // The zoom is reset only on a real page change, so tapping the thumbnail of the page
            // already shown keeps the zoom.
            resetActiveImageZoomState()
        }
        // The nested pager jumps without animation, while the thumbnail strip animates to centre
        // the new page.
        nineGridPageRefs[model.id]?.view?.scrollToPageIndex(nextIndex, animated = false)
        syncNineGridThumbnailOffset(model = model, platformContentWidth = platformContentWidth, animated = true)
    }

    /**
     * Runs after the nested pager settles on a page. Reports from non-active items are ignored.
     * Unlike changeNineGridPage it does not scroll the pager, which already shows the page.
     */
    internal fun handleNineGridPageChanged(model: AssetItemUiModel, index: Int, platformContentWidth: Float) {
        if (!isActiveItem(model)) {
            return
        }
        val maxIndex = (nineGridPreviewEntries(model).size - 1).coerceAtLeast(0)
        val nextIndex = index.coerceIn(0, maxIndex)
        if (nineGridPageIndex != nextIndex) {
            nineGridPageIndex = nextIndex
            resetActiveImageZoomState()
        }
        syncNineGridThumbnailOffset(model = model, platformContentWidth = platformContentWidth, animated = true)
    }

    //九宫格条视图宽度
    internal fun nineGridThumbnailViewportWidth(platformContentWidth: Float): Float {
        // The strip is 16 narrower than the content, with a minimum of 48. Example: 375 gives 359.
        return (platformContentWidth - 16f).coerceAtLeast(48f)
    }

    private fun nineGridThumbnailVisibleWidth(platformContentWidth: Float): Float {
        // Subtracts the 40-wide fade over the strip's right edge, which
        // renderNineGridThumbnailStrip draws.
        return (nineGridThumbnailViewportWidth(platformContentWidth) - 40f).coerceAtLeast(48f)
    }

    //计算居中当前预览条偏移
    private fun nineGridThumbnailTargetOffset(index: Int, count: Int, platformContentWidth: Float): Float {
        // Centres the thumbnail at index in the visible part of the strip. 56 equals
        // THUMBNAIL_SIZE plus THUMBNAIL_GAP, and 24 equals half of THUMBNAIL_SIZE. Example: at
        // width 375 with ten entries, index 5 has its centre at 304. The visible width is 319 and
        // the maximum offset is 233, so the offset is 144.5. Index 9 clamps to 233 and index 0 to
        // 0.
        if (count <= 0) {
            return 0f
        }
        val safeIndex = index.coerceIn(0, count - 1)
        val targetCenter = safeIndex * 56f + 24f
        val viewportWidth = nineGridThumbnailVisibleWidth(platformContentWidth)
        val stripViewportWidth = nineGridThumbnailViewportWidth(platformContentWidth)
        // Content width plus 40 equals the scroller's real content: n cells with an 8 right margin
        // each, plus the 32 trailing spacer. That is n*56+32. Subtracting the strip width gives
        // the furthest scroll.
        val maxOffset = (
            nineGridThumbnailContentWidth(count) +
                40f -
                stripViewportWidth
            ).coerceAtLeast(0f)
        return (targetCenter - viewportWidth / 2f).coerceIn(0f, maxOffset)
    }

    /**
     * Does nothing when the item has no bound scroller yet. bindNineGridThumbScrollerRef repeats
     * the sync once it binds.
     */
    private fun syncNineGridThumbnailOffset(model: AssetItemUiModel, platformContentWidth: Float, animated: Boolean) {
        val count = nineGridPreviewEntries(model).size
        val targetOffset = nineGridThumbnailTargetOffset(nineGridDisplayIndex(model), count, platformContentWidth)
        nineGridThumbScrollerRefs[model.id]?.view?.setContentOffset(targetOffset, 0f, animated = animated)
    }

    /**
     * Strips the query and fragment for log output. Keys longer than 160 characters become their
     * first 157 plus three dots, exactly 160 in all.
     */
    internal fun debugUrlKey(url: String?): String {
        val value = url.orEmpty()
        if (value.isBlank()) {
            return "<empty>"
        }
        val clean = value.trim().substringBefore('?').substringBefore('#')
        return if (clean.length > 160) "${clean.take(157)}..." else clean
    }

    /**
     * Only an exact width/height ratio of 0.5625 takes this path: 1080x1920 qualifies, 1080x1921
     * does not.
     */
    private fun shouldUseFullscreenMediaLayout(model: AssetItemUiModel): Boolean {
        return model.width > 0 && model.height > 0 && model.width.toFloat() / model.height == 0.5625f
    }

    /**
     * There are three outcomes. Exact-ratio items fill the width and maxHeight with a false third
     * argument. Items without a known size fill the same box with true. All others fit the width,
     * with the height taken from the ratio.
     */
    internal fun previewMediaLayout(model: AssetItemUiModel, platformContentWidth: Float, maxHeight: Float): PreviewMediaLayout {
        if (shouldUseFullscreenMediaLayout(model)) {
            return PreviewMediaLayout(platformContentWidth, maxHeight, false)
        }
        // A zero or negative side makes the ratio unusable, so the full box is used.
        if (model.width <= 0 || model.height <= 0) {
            return PreviewMediaLayout(platformContentWidth, maxHeight, true)
        }

        // Height follows the aspect ratio, capped at maxHeight so contain shows a tall asset whole.
        // For example, a 1000x500 asset at width 375 gets height 187.5.
        val ratio = model.width.toFloat() / model.height
        val fitWidth = platformContentWidth
        val fitHeight = (fitWidth / ratio).coerceAtMost(maxHeight)

        return PreviewMediaLayout(fitWidth, fitHeight, true)
    }

    //渲染九宫格图片分页+底部缩略图预览条
    internal fun ViewContainer<*, *>.renderNineGridPreview(model: AssetItemUiModel, platformContentWidth: Float, mediaHeight: Float) {
        // The square nested pager sits statusBarHeight + 109 from the top, and the thumbnail strip
        // 16 below its bottom edge. Example: a status bar of 44 and width 375 put the pager at 153
        // and the strip at 544.
        val entries = nineGridPreviewEntries(model)
        val pageTop = pager.pageData.statusBarHeight + 109f
        val thumbnailTop = pageTop + platformContentWidth + 16f

        View {
            attr {
                width(platformContentWidth)
                height(mediaHeight)
            }

            PageList {
                ref { ref -> bindNineGridPageRef(model, ref) }
                attr {
                    positionAbsolute()
                    top(pageTop)
                    width(platformContentWidth)
                    height(platformContentWidth)
                    pageDirection(true)
                    pageItemWidth(platformContentWidth)
                    pageItemHeight(platformContentWidth)
                    // The pager is rebuilt from the active item's stored page, so a re-render
                    // shows the same nine-grid page.
                    defaultPageIndex(nineGridDisplayIndex(model))
                    showScrollerIndicator(false)
                }
                event {
                    pageIndexDidChanged {
                        // The raw index is forwarded and clamped in handleNineGridPageChanged.
                        val index = (it as JSONObject).optInt("index")
                        handleNineGridPageChanged(
                            model = model,
                            index = index,
                            platformContentWidth = platformContentWidth,
                        )
                    }
                    // The drag flag is a public, observable field and is left for other code to
                    // read. Nothing in this class reads it.
                    dragBegin {
                        nineGridHorizontalDragging = true
                    }
                    dragEnd {
                        nineGridHorizontalDragging = false
                    }
                }
                entries.forEach { entry ->
                    View {
                        attr {
                            width(platformContentWidth)
                            height(platformContentWidth)
                            alignItemsCenter()
                            justifyContentCenter()
                            backgroundColor(Color(0xFF111111))
                        }
                        ZoomableImage {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                // Each entry uses the item's thumbnail as placeholder and is shown
                                // cover-style in a square. updateActiveImageZoomState ignores
                                // reports from non-active items.
                                thumbUrl = model.thumbnailUrl
                                imageUrl = entry.url
                                resizeContain = false
                                displayWidth = platformContentWidth
                                displayHeight = platformContentWidth
                                minScale = 1f
                                maxScale = 4f
                                doubleTapScale = 2f
                            }
                            event {
                                onZoomStateChanged { state ->
                                    updateActiveImageZoomState(model, state)
                                }
                            }
                        }
                    }
                }
            }

            // The strip is absolutely positioned at thumbnailTop inside the same media container,
            // below the pager.
            renderNineGridThumbnailStrip(
                model = model,
                entries = entries,
                topOffset = thumbnailTop,
                platformContentWidth = platformContentWidth,
            )
        }
    }

    /**
     * Renders a horizontal scroller of thumbnails followed by a 32-wide spacer. A 40-wide gradient
     * at zIndex 12 fades the strip's right edge into the page background.
     * nineGridThumbnailTargetOffset adds the spacer and the fade back when it computes the maximum
     * offset.
     */
    private fun ViewContainer<*, *>.renderNineGridThumbnailStrip(
        model: AssetItemUiModel,
        entries: List<NineGridPreviewEntry>,
        topOffset: Float,
        platformContentWidth: Float,
    ) {
        Scroller {
            // Binding the ref also triggers the first, unanimated offset sync.
            ref { ref -> bindNineGridThumbScrollerRef(model, platformContentWidth, ref) }
            attr {
                positionAbsolute()
                top(topOffset)
                width(nineGridThumbnailViewportWidth(platformContentWidth))
                height(48f)
                flexDirectionRow()
                showScrollerIndicator(false)
            }
            entries.forEachIndexed { index, entry ->
                renderNineGridThumbnail(
                    model = model,
                    entry = entry,
                    index = index,
                    platformContentWidth = platformContentWidth,
                )
            }
            // The trailing spacer lets the last thumbnail scroll out from under the fade.
            View {
                attr {
                    width(32f.coerceAtLeast(0f))
                    height(48f)
                }
            }
        }

        // The fade sits outside the scroller, so it stays fixed while the thumbnails scroll under
        // it.
        View {
            attr {
                positionAbsolute()
                top(topOffset)
                right(0f)
                width(40f)
                height(48f)
                zIndex(12)
                backgroundLinearGradient(
                    Direction.TO_RIGHT,
                    ColorStop(Color(17, 17, 17, 0f), 0f),
                    ColorStop(Color(0xFF111111), 1f),
                )
            }
        }
    }

    /**
     * Wraps one cell in its own View so the cell extension can set the attributes and events on
     * it.
     */
    private fun ViewContainer<*, *>.renderNineGridThumbnail(
        model: AssetItemUiModel,
        entry: NineGridPreviewEntry,
        index: Int,
        platformContentWidth: Float,
    ) {
        View {
            renderNineGridThumbnailCell(model, index, platformContentWidth, entry)
        }
    }


    // Body of one nine-grid thumbnail cell; tapping it switches the preview to that page.
    private fun DivView.renderNineGridThumbnailCell(
        model: AssetItemUiModel,
        index: Int,
        itemWidth: Float,
        entry: NineGridPreviewEntry
    ) {
        // Uses the same 48 and 8 as nineGridThumbnailContentWidth, so the layout matches the
        // offset math.
        attr {
            width(THUMBNAIL_SIZE)
            height(THUMBNAIL_SIZE)
            marginRight(THUMBNAIL_GAP)
            borderRadius(5f)
            overflow(true)
            // The current page's thumbnail is drawn fully opaque and the others at 0.48. This
            // follows nineGridPageIndex because nineGridDisplayIndex reads it.
            opacity(if (nineGridDisplayIndex(model) == index) 1f else 0.48f)
        }
        event {
            click {
                // itemWidth here is the platform content width passed down from the strip, which
                // the offset math expects.
                changeNineGridPage(model, index, itemWidth)
            }
        }
        Image {
            attr {
                width(THUMBNAIL_SIZE)
                height(THUMBNAIL_SIZE)
                src(entry.url)
                resizeCover()
                borderRadius(4f)
            }
        }
    }

    // Estimates the prompt line count at 12px per character to size the drawer sheet.
    private fun drawerSheetHeight(model: AssetItemUiModel): Float {
        // Example: without a reference image the prompt area is 340 wide, or 28 characters per
        // line. A 100-character prompt takes 4 lines, a block of 88, and a sheet of 88+58+12+110 =
        // 268. With a reference image the area is 280 wide (23 per line) and the block is at least
        // 64. Content is capped at 246, so the sheet never exceeds 356.
        val promptText = drawerPromptText(model).replace('\n', ' ')
        val referenceBlank = resolveItemReferImageUrl(model).isBlank()
        // This is the same resolveItemReferImageUrl test drawerBody uses to decide whether it
        // shows the reference thumbnail.
        val contentWidth = if (!referenceBlank) 280f else 340f
        val promptCharsPerLine = (contentWidth / 12f).toInt().coerceAtLeast(1)
        val promptLines = ((promptText.length + promptCharsPerLine - 1) / promptCharsPerLine)
            .coerceAtLeast(1)
            .coerceAtMost(8)
        val referenceHeight = if (referenceBlank) 22f else 64f
        val promptBlockHeight = maxOf(22f * promptLines, referenceHeight)
        val actionHeight = 58f
        return (promptBlockHeight + actionHeight + 12f).coerceAtMost(246f) + 110f
    }

    /**
     * A generating item gets the refresh label, which primaryAssetAction turns into a server
     * reload. Other items get the save label, and the processing label wins while an action runs.
     */
    fun primaryActionText(model: AssetItemUiModel): String {
        if (isActionLoading) return "处理中"
        return when (model.status) {
            AssetItemStatus.GENERATING -> "刷新"
            AssetItemStatus.FAILED -> "保存"
            AssetItemStatus.SUCCESS -> "保存"
        }
    }

    /**
     * Failed items show the save label but are disabled. A successful item needs a media URL or an
     * assetId, the two inputs resolveSaveMediaSource can use.
     */
    fun primaryActionEnabled(model: AssetItemUiModel): Boolean {
        if (isActionLoading) return false
        return when (model.status) {
            AssetItemStatus.GENERATING -> true
            AssetItemStatus.FAILED -> false
            AssetItemStatus.SUCCESS -> model.mediaUrl.isNotBlank() || !model.assetId.isNullOrBlank()
        }
    }

    /**
     * Publishing needs a successful item with an assetId that is not already shared. handlePublish
     * uses isShare for its toast text when this returns false.
     */
    fun publishActionEnabled(model: AssetItemUiModel): Boolean {
        if (isActionLoading) return false
        if (model.status != AssetItemStatus.SUCCESS) return false
        return !model.assetId.isNullOrBlank() && !model.isShare.toBoolean()
    }

    /**
     * The default argument is evaluated on each call, so calls without an argument check the
     * current item at that moment.
     */
    private fun canShareCurrentItem(item: AssetItemUiModel? = currentItem()): Boolean {
        val target = item ?: return false
        return canShare && target.status == AssetItemStatus.SUCCESS
    }

    /**
     * Only an existing item that cannot be shared gets the toast. A null item returns null
     * silently.
     */
    private fun ensureShareableItemOrToast(item: AssetItemUiModel? = currentItem()): AssetItemUiModel? {
        val target = item ?: return null
        if (canShareCurrentItem(target)) return target
        bridge.toast("当前任务暂不可分享")
        return null
    }

    /**
     * Editing needs canEdit and a task type TaskTypeMapping allows. Failed items are always
     * editable and generating ones never. Successful items are editable, except that those for
     * which shouldForceImageToImageEdit holds must also be non-video with a redraw URL.
     */
    private fun canEditItem(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        if (!canEdit) return false
        if (!TaskTypeMapping.isMakeSameAllowedTaskType(target.taskType)) return false
        return when (target.status) {
            AssetItemStatus.FAILED -> true
            AssetItemStatus.SUCCESS -> {
                // The image-to-image path needs an image URL to reference, which handleEdit checks
                // again before building its payload.
                if (shouldForceImageToImageEdit(target)) {
                    !target.isVideoItem() && redrawImageUrl(target).isNotBlank()
                } else {
                    true
                }
            }

            AssetItemStatus.GENERATING -> false
        }
    }

    /**
     * redrawAssetReference depends on the shown nine-grid page. On page 0 of a grid it returns
     * null, so redraw is offered only while a source page is shown.
     */
    fun canRedrawItem(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        return canEdit &&
                target.status == AssetItemStatus.SUCCESS &&
                !target.isVideoItem() &&
                target.redrawAssetReference() != null
    }

    /**
     * referenceGenerationImage likewise returns null on page 0 of a grid and for grids with fewer
     * than two entries.
     */
    fun canReferenceGenerateItem(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        return canEdit &&
                target.status == AssetItemStatus.SUCCESS &&
                !target.isVideoItem() &&
                referenceGenerationImage(target) != null
    }

    fun canShowEditAction(item: AssetItemUiModel?): Boolean = canEditItem(item)

    /**
     * The share sheet also hosts delete, so a failed item may open it when either sharing or
     * deleting is allowed. A generating item never opens it.
     */
    fun canOpenSharePanel(item: AssetItemUiModel?): Boolean {
        val target = item ?: return false
        return when (target.status) {
            AssetItemStatus.SUCCESS -> canShare
            AssetItemStatus.FAILED -> canShare || canDelete
            AssetItemStatus.GENERATING -> false
        }
    }

    fun openSharePanel() {
        val item = currentItem() ?: return
        if (!canOpenSharePanel(item)) return
        previewDebugLog(
            "openSharePanel itemId=${item.id} assetId=${item.assetId.orEmpty()} status=${item.status}",
        )
        // The drawer is closed without animation, so the sheet does not open over a collapsing
        // drawer.
        closeInfoDrawer(false)
        isSharePanelVisible = true
    }

    /**
     * The sheet is hidden first. The coroutine then checks the current item again, because the
     * sheet can be opened for a failed item that cannot be shared. A blank prompt falls back to
     * fixed share text, and the cover prefers the thumbnail over the media URL.
     */
    private fun onShareWechat() {
        previewDebugLog("shareSheet action=wechat")
        isSharePanelVisible = false
        lifecycleScope.launch {
            // A non-shareable item ends here with a toast; sharing then does not run.
            val item = ensureShareableItemOrToast() ?: return@launch
            val shareText = item.prompt.ifBlank { "我在腾讯妙思给你分享了一个创意" }
            val coverUrl = item.thumbnailUrl.ifBlank { item.mediaUrl }
            ShareActionHelper.onShareWechat(
                module = bridge,
                repository = repository,
                accountId = item.accountId,
                assetId = item.assetId ?: item.id,
                description = shareText,
                thumbImage = coverUrl,
                loginRequiredMessage = "服务器连接失败，请稍后重试",
                logger = ::previewDebugLog
            )
        }
    }

    /**
     * Same flow as onShareWechat; only the ShareActionHelper target differs.
     */
    private fun onShareMoment() {
        previewDebugLog("shareSheet action=timeline")
        isSharePanelVisible = false
        lifecycleScope.launch {
            val item = ensureShareableItemOrToast() ?: return@launch
            val shareText = item.prompt.ifBlank { "我在腾讯妙思给你分享了一个创意" }
            val coverUrl = item.thumbnailUrl.ifBlank { item.mediaUrl }
            ShareActionHelper.onShareMoment(
                module = bridge,
                repository = repository,
                accountId = item.accountId,
                assetId = item.assetId ?: item.id,
                description = shareText,
                thumbImage = coverUrl,
                loginRequiredMessage = "服务器连接失败，请稍后重试",
                logger = ::previewDebugLog
            )
        }
    }

    /**
     * Copying a link needs only the account and asset ids, so no description or cover is resolved.
     */
    private fun onCopyLink() {
        previewDebugLog("shareSheet action=copyLink")
        isSharePanelVisible = false
        lifecycleScope.launch {
            val item = ensureShareableItemOrToast() ?: return@launch
            ShareActionHelper.onCopyLink(
                module = bridge,
                repository = repository,
                accountId = item.accountId,
                assetId = item.assetId ?: item.id,
                loginRequiredMessage = "服务器连接失败，请稍后重试",
                logger = ::previewDebugLog
            )
        }
    }


    /**
     * A generation counter for the polling loop. Each increment ends every loop that was started
     * with an older value.
     */
    private var pollingVersion = 0
    /**
     * bindPageList stores this ref. Until then it is null, and every scroll call goes through ?.
     * and does nothing.
     */
    private var pageListRef: ViewRef<PageListView<*, *>>? =
        null

    /**
     * Reloads the current item by its task, sub-task and asset ids. Items without a taskId are
     * skipped. With at most one item, the whole result replaces the list. Otherwise the repository
     * picks the matching result, falling back to the first, and only its slot is replaced.
     */
    private suspend fun refreshCurrentItemFromServer() {
        val current = currentItem() ?: return
        if (current.taskId.isBlank()) return
        val result =
            repository.loadPreviewByIdentity(
                taskId = current.taskId,
                subTaskId = current.subTaskId,
                assetId = current.assetId,
            )
        if (!result.success || result.items.isEmpty()) {
            return
        }
        // With one item or none, a full applyPreviewItems is used. It also drops generating
        // entries and resets the cursor and the per-item UI state.
        if (items.size <= 1) {
            applyPreviewItems(result.items, result.initialIndex)
            return
        }

        // A legacy index of 0 makes the first result the repository's fallback when no identity
        // matches.
        val resolvedIndex =
            repository.resolveInitialPreviewIndex(
                items = result.items,
                taskId = current.taskId,
                subTaskId = current.subTaskId,
                assetId = current.assetId,
                legacyIndex = 0,
            )
        val updated =
            result.items.getOrNull(resolvedIndex)
                ?: result.items.first()
        // The replacement goes into the slot of the item the request was made for, which is no
        // longer the current one if the user swiped meanwhile, so the list size and the current
        // index stay unchanged. It is skipped if that item is no longer in the list.
        val slot = items.indexOfFirst { it.id == current.id }
        if (slot >= 0) {
            items.removeAt(slot)
            items.add(slot, updated)
            syncActiveItem()
        }
    }

    /**
     * Each call supersedes earlier loops. A new loop starts only when the page is visible and the
     * current item is generating. Example: changePage to a finished item bumps the version and
     * starts nothing, so the old loop exits after its current wait without refreshing.
     */
    private fun restartPollingIfNeeded() {
        // Bumping the version makes any earlier polling loop stop.
        pollingVersion += 1
        val currentVersion = pollingVersion
        if (!pageVisible || currentItem()?.status != AssetItemStatus.GENERATING) {
            return
        }

        lifecycleScope.launch {
            // Status is checked before each 4000 ms wait, and visibility and version after it. A
            // page change or disappearance during the wait therefore stops the loop before the
            // request.
            while (pageVisible && currentVersion == pollingVersion) {
                val current = currentItem()
                if (current?.status != AssetItemStatus.GENERATING) {
                    return@launch
                }
                delay(4000)
                if (!pageVisible || currentVersion != pollingVersion) {
                    return@launch
                }
                refreshCurrentItemFromServer()
            }
        }
    }

    /**
     * Scrolls the outer pager to currentIndex, or does nothing while pageListRef is unbound.
     */
    private fun syncCurrentPreviewPage(animated: Boolean) {
        pageListRef?.view?.scrollToPageIndex(currentIndex, animated)
    }

    /**
     * Successful items for which shouldForceImageToImageEdit holds are edited image-to-image. That
     * path needs a reference URL and builds its own payload, while other items reuse
     * repository.resolveCreationPayload. Items whose taskType is "12" go to creation through
     * ArtworkJumpHelper. All others open creation_generation_page with GenerationPageData.
     */
    suspend fun handleEdit() {
        val item = currentItem() ?: return
        if (!canEditItem(item) || isActionLoading) {
            return
        }
        val enableImageToImageEdit = item.status == AssetItemStatus.SUCCESS && shouldForceImageToImageEdit(item)
        // Only items outside the taskType "12" branch report the re-edit entry click.
        val isVideoItem = item.taskType.trim() == "12"
        if (!isVideoItem) {
            AppEventTracker.reportGenerationEntryClick(bridge, "asset_detail", "re_edit")
        }
        // The trimmed asset id becomes the reference image's resource_id, and
        // buildImageToImagePayload omits it when blank.
        val trimmedAssetId = (item.assetId ?: "").trim()
        val referImageUrl = resolveItemReferImageUrl(item)
        // The missing-reference check runs before the login check, so a missing URL does not
        // trigger a login prompt.
        if (enableImageToImageEdit && referImageUrl.isBlank()) {
            bridge.toast("\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            return
        }
        if (!UserInfoHelper.ensureLoggedIn(bridge, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")) {
            return
        }
        isActionLoading = true
        val payloadJson = if (enableImageToImageEdit) {
            buildImageToImagePayload(item, referImageUrl, trimmedAssetId)
        } else {
            repository.resolveCreationPayload(item)
        }
        if (isVideoItem) {
            ArtworkJumpHelper.jumpToCreationFromArtwork(
                asset = item.toArtworkInfoData(payloadJson),
                source = "asset_preview",
                router = router,
                module = bridge,
            )
            isActionLoading = false
            return
        }

        // If TaskTypeMapping cannot map the item's types, 48 and 95 are used. A null payload from
        // the repository is sent as an empty string.
        val pageData = GenerationPageData(
            creationType = "asset",
            itemId = item.taskId.ifBlank { "" },
            payloadJson = payloadJson ?: "",
            taskType = editTaskType(item, enableImageToImageEdit) ?: 48,
            subTaskType = editSubTaskType(item, enableImageToImageEdit) ?: 95,
        )
        router.openPage("creation_generation_page", JSONObject(json.encodeToString(GenerationPageData.serializer(), pageData)))
        isActionLoading = false
    }

    /**
     * assetType is always ASSET_TYPE_VIDEO here; the only caller is the taskType "12" branch of
     * handleEdit. cdnUrl prefers mediaUrl. payloadInfo is null when the payload is blank,
     * unparseable or not an object.
     */
    private fun AssetItemUiModel.toArtworkInfoData(payloadJson: String?): ArtworkInfoData = ArtworkInfoData(
        assetId = assetId ?: "",
        assetType = "ASSET_TYPE_VIDEO",
        taskId = taskId,
        taskType = taskType,
        title = title,
        cdnUrl = mediaUrl.ifBlank { cdnUrl },
        previewCdnUrl = thumbnailUrl,
        coverImageUrl = thumbnailUrl,
        extra = ArtworkSourceExtra(
            taskId = taskId,
            subTaskId = subTaskId ?: "",
            taskType = taskType,
            payloadInfo = parsePayloadObject(payloadJson.orEmpty()),
        ),
    )

    /**
     * Sends the current item as a reference for a new generation. itemId falls back to assetId
     * when the taskId is blank. The sub type comes from referenceGenerationSubTaskType, in the
     * same order buildReferenceGenerationPayload uses. The reference image is also passed
     * separately as entryReferenceImageJson.
     */
    suspend fun handleReferenceGeneration() {
        val item = currentItem() ?: return
        if (!canReferenceGenerateItem(item) || isActionLoading) {
            return
        }
        AppEventTracker.reportGenerationEntryClick(bridge, "asset_detail", "reference_image")
        val referenceImage = referenceGenerationImage(item)
        if (referenceImage == null) {
            bridge.toast("\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            return
        }
        if (!UserInfoHelper.ensureLoggedIn(bridge, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")) {
            return
        }

        isActionLoading = true
        val pageData = GenerationPageData(
            creationType = "asset",
            itemId = item.taskId.ifBlank { item.assetId ?: "" },
            payloadJson = buildReferenceGenerationPayload(item, referenceImage),
            taskType = 48,
            subTaskType = item.referenceGenerationSubTaskType(),
            entryReferenceImageJson = referenceImage.toJsonObject().toString(),
        )
        router.openPage("creation_generation_page", JSONObject(json.encodeToString(GenerationPageData.serializer(), pageData)))
        isActionLoading = false
    }

    /**
     * Holds when the trimmed, upper-cased subTaskType is "117" or TASK_SUB_TYPE_IMAGE_EDITOR. It
     * also holds when the payload's task_sub_type reads as 117, or when the payload has a markers
     * key.
     */
    private fun shouldForceImageToImageEdit(item: AssetItemUiModel): Boolean {
        val normalizedSubTaskType = item.subTaskType.trim().uppercase()
        if (normalizedSubTaskType == "117" || normalizedSubTaskType == "TASK_SUB_TYPE_IMAGE_EDITOR") {
            return true
        }
        val payloadJson = parsePayloadObject(item.payloadJson)
        val taskSubType = intValue(payloadJson, "task_sub_type")
        return taskSubType == 117 || payloadJson?.containsKey("markers") == true
    }

    /**
     * Returns null when the mapping fails, and the caller then falls back to its own default. In
     * image-to-image mode the item's own types are ignored.
     */
    private fun editTaskType(item: AssetItemUiModel, enableImageToImageEdit: Boolean): Int? =
        if (enableImageToImageEdit) {
            TaskTypeMapping.taskTypeStrToNum("TASK_TYPE_GEN_IMAGE")
        } else {
            TaskTypeMapping.taskTypeStrToNum(item.taskType)
        }

    private fun editSubTaskType(item: AssetItemUiModel, enableImageToImageEdit: Boolean): Int? =
        if (enableImageToImageEdit) {
            TaskTypeMapping.taskSubTypeStrToNum("TASK_SUB_TYPE_IMAGE_GEN_IMAGE")
        } else {
            TaskTypeMapping.taskSubTypeStrToNum(item.subTaskType)
        }

    /**
     * The item's resourceUrl, trimmed, is preferred over the display URL.
     */
    private fun redrawImageUrl(item: AssetItemUiModel): String = item.resourceUrl.trim().ifBlank { previewImageUrl(item).trim() }

    /**
     * For nine-grid items the reference is the page shown in the nested pager, and only a source
     * page qualifies, never page 0. An item flagged as nine-grid only through its payload, with no
     * nine-grid preview, gets null. Other items use their own redraw URL and asset id. The item's
     * width and height are used in both cases.
     */
    private fun referenceGenerationImage(item: AssetItemUiModel): ReferenceGenerationImage? {
        if (item.isNineGridReferenceGenerationItem()) {
            if (!hasNineGridPreview(item) || isNineGridComposedEntrySelected(item)) {
                return null
            }
            val selected = selectedNineGridPreviewEntry(item)
            val url = selected?.url?.trim().orEmpty()
            val resourceAssetId = selected?.resourceAssetId?.trim().orEmpty()
            return if (url.isBlank() || resourceAssetId.isBlank()) {
                null
            } else {
                ReferenceGenerationImage(
                    imageUrl = url,
                    assetId = resourceAssetId,
                    width = item.width,
                    height = item.height,
                )
            }
        }

        // A blank URL or asset id gives null, which disables reference generation.
        val url = redrawImageUrl(item)
        val resourceId = item.assetId?.trim().orEmpty()
        return if (url.isBlank() || resourceId.isBlank()) {
            null
        } else {
            ReferenceGenerationImage(
                imageUrl = url,
                assetId = resourceId,
                width = item.width,
                height = item.height,
            )
        }
    }


    // ---- 九宫格参考图关系（从 payloadJson 解析）----

    private fun AssetItemUiModel.isNineGridReferenceGenerationItem(): Boolean {
        // An item counts as nine-grid when it shows a nine-grid preview, when its payload names a
        // nine_grid_type, or when its resolved sub type is 119.
        val payload = parsePayloadObject(payloadJson)
        val isNineGrid = hasNineGridPreview(this) || stringValue(payload, "nine_grid_type").isNotBlank()
        if (isNineGrid) return true
        val subTaskType = resolvedReferenceSubTaskType(payload)
        return subTaskType == 119
    }

    /**
     * An item counts as a poster when its payload has a user_style, or when its sub type is 121 or
     * 120. Both payload shapes then write 121.
     */
    private fun AssetItemUiModel.isPosterReferenceGenerationItem(): Boolean {
        val payload = parsePayloadObject(payloadJson)
        val subTaskType = resolvedReferenceSubTaskType(payload)
        return stringValue(payload, "user_style").isNotBlank() ||
            subTaskType == 121 ||
            subTaskType == 120
    }

    /**
     * The payload's task_sub_type string wins when TaskTypeMapping can map it; otherwise the
     * item's own subTaskType is mapped.
     */
    private fun AssetItemUiModel.resolvedReferenceSubTaskType(payload: JsonObject?): Int? {
        return TaskTypeMapping.taskSubTypeStrToNum(stringValue(payload, "task_sub_type"))
            ?: TaskTypeMapping.taskSubTypeStrToNum(subTaskType)
    }

    /**
     * Falls back to 96, the same sub type the bare payload in buildReferenceGenerationPayload
     * writes.
     */
    private fun AssetItemUiModel.referenceGenerationSubTaskType(): Int = when {
        isNineGridReferenceGenerationItem() -> 119
        isPosterReferenceGenerationItem() -> 121
        else -> 96
    }

    /**
     * For nine-grid previews the reference is the shown source page, with the grid type, its index
     * among the source assets, and the nine edit images and refer images. Page 0, a negative
     * sourceIndex, or fewer than nine usable sources give null. Other items use their redraw URL
     * and asset id.
     */
    private fun AssetItemUiModel.redrawAssetReference(): RedrawAssetReference? {
        if (hasNineGridPreview(this)) {
            if (isNineGridComposedEntrySelected(this)) return null
            val reference = selectedNineGridPreviewEntry(this) ?: return null
            val imageUrl = reference.url.trim()
            val assetId = reference.resourceAssetId.trim()
            if (imageUrl.isBlank() || assetId.isBlank()) return null
            val nineGridEditImagesJson = nineGridEditImagesJson(this)
            // Entries built without a sourceIndex argument, such as page 0, must not reach the
            // redraw page as a grid position.
            if (reference.sourceIndex < 0 || nineGridEditImagesJson.isBlank()) {
                return null
            }
            return RedrawAssetReference(
                imageUrl = imageUrl,
                assetId = assetId,
                nineGridType = nineGridType(this),
                nineGridSelectedIndex = reference.sourceIndex,
                nineGridEditImagesJson = nineGridEditImagesJson,
                nineGridReferImagesJson = nineGridReferImagesJson(this)
            )
        }

        val imageUrl = redrawImageUrl(this)
        val assetId = this.assetId.orEmpty().trim()
        if (imageUrl.isBlank() || assetId.isBlank()) return null
        return RedrawAssetReference(
            imageUrl = imageUrl,
            assetId = assetId
        )
    }

    /**
     * Page 0 counts as selected for any list of two or more entries. Lists of zero or one entry
     * return false.
     */
    private fun isNineGridComposedEntrySelected(item: AssetItemUiModel): Boolean {
        val entries = nineGridPreviewEntries(item)
        if (entries.size <= 1) return false
        return nineGridDisplayIndex(item).coerceIn(0, entries.lastIndex) == 0
    }

    /**
     * The same clamped index the pager shows, so the entry matches what the user sees.
     */
    private fun selectedNineGridPreviewEntry(item: AssetItemUiModel): NineGridPreviewEntry? {
        val entries = nineGridPreviewEntries(item)
        if (entries.isEmpty()) return null
        val displayIndex = nineGridDisplayIndex(item).coerceIn(0, entries.lastIndex)
        return entries.getOrNull(displayIndex)
    }

    /**
     * A nine-grid page is always saved as an image, whatever the item's own type.
     */
    private fun saveMediaType(item: AssetItemUiModel): String =
        if (hasNineGridPreview(item)) "image" else item.type

    /**
     * For ordinary items it tries the URL from repository.loadWatermarkedAssetUrl first, then
     * mediaUrl, then thumbnailUrl. For nine-grid items the selected page's asset id and URL are
     * used, with no thumbnail fallback. A null result means nothing can be saved.
     */
    private suspend fun resolveSaveMediaSource(item: AssetItemUiModel): String? {
        return if (!hasNineGridPreview(item)) {
            val assetId = item.assetId?.takeIf { it.isNotBlank() }
            assetId?.let { repository.loadWatermarkedAssetUrl(it) }
                ?.takeIf { it.isNotBlank() }
                ?: item.mediaUrl.takeIf { it.isNotBlank() }
                ?: item.thumbnailUrl.takeIf { it.isNotBlank() }
        } else {
            // With no entries, the save is refused rather than falling back to the item's own
            // media.
            val entry = selectedNineGridPreviewEntry(item) ?: return null
            val assetId = entry.resourceAssetId.takeIf { it.isNotBlank() }
            val watermarkedUrl =
                assetId?.let { repository.loadWatermarkedAssetUrl(it)?.takeIf(String::isNotBlank) }
            watermarkedUrl ?: entry.url.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Opens the partial redraw page for the current item. Width and height always come from the
     * item, even when a nine-grid page is the reference.
     */
    fun openRedrawPage() {
        val item = currentItem() ?: return
        if (!canRedrawItem(item) || isActionLoading) return

        AppEventTracker.reportGenerationEntryClick(bridge, "asset_detail", "partial_redraw")

        val redrawRefer = item.redrawAssetReference()
        if (redrawRefer == null) {
            bridge.toast("服务器连接失败，请稍后重试")
            return
        }

        router.openPage(
            "redraw_page",
            JSONObject().apply {
                put("source", source)
                put("resource_url", redrawRefer.imageUrl)
                put("width", item.width)
                put("height", item.height)
                put("assetId", redrawRefer.assetId)
                put("taskId", item.taskId)
                // The nine-grid keys are sent only when edit images exist, so ordinary redraws
                // carry just the basic fields.
                if (redrawRefer.nineGridEditImagesJson.isNotBlank()) {
                    put("nineGridType", redrawRefer.nineGridType)
                    put("nineGridSelectedIndex", redrawRefer.nineGridSelectedIndex)
                    put("nineGridEditImagesJson", redrawRefer.nineGridEditImagesJson)
                    put("nineGridReferImagesJson", redrawRefer.nineGridReferImagesJson)
                }
            }
        )
    }

    // ---- 九宫格参考图关系解析（供 openRedrawPage 传参使用）----

    private fun nineGridType(item: AssetItemUiModel): String {
        // Falls back to shop-nine-grid when the payload has no nine_grid_type.
        val payload = parsePayloadObject(item.payloadJson)
        return stringValue(payload, "nine_grid_type").ifBlank { "shop-nine-grid" }
    }

    /**
     * Blank text, invalid JSON, or JSON that is not an object all give null. runCatching keeps
     * parse errors from reaching the caller.
     */
    private fun parsePayloadObject(payloadJson: String): JsonObject? {
        if (payloadJson.isBlank()) return null
        return runCatching { json.parseToJsonElement(payloadJson) as? JsonObject }.getOrNull()
    }

    // 依次从 payload 的候选对象和九宫格关系中查找参考图地址
    fun resolveItemReferImageUrl(item: AssetItemUiModel): String {
        // A non-blank item.referImageUrl wins outright. Otherwise each distinct candidate is
        // checked in turn: the payload, its payload object, then that object's payload_info.
        // Within a candidate the order is refer_images, variable, then source_image_url, and the
        // first hit returns. The first nine-grid source asset and then the composed asset come
        // last, and a blank string means nothing was found.
        if (item.referImageUrl.isNotBlank()) return item.referImageUrl
        val payload = parsePayloadObject(item.payloadJson)
        if (payload == null) {
            println("[AssetPreview] resolveItemReferImageUrl id=${item.id} payloadJson empty or unparseable len=${item.payloadJson.length}")
            return ""
        }
        val candidates = mutableListOf<JsonObject>()
        fun addCandidate(obj: JsonObject?) {
            if (obj != null && !candidates.contains(obj)) candidates.add(obj)
        }
        addCandidate(payload)
        val innerPayload = payload["payload"] as? JsonObject
        addCandidate(innerPayload)
        addCandidate(innerPayload?.get("payload_info") as? JsonObject)

        for (candidate in candidates) {
            val referImages = candidate["refer_images"] as? JsonArray
            if (referImages != null) {
                val firstImage = referImages.firstOrNull() as? JsonObject
                if (firstImage != null) {
                    val url = REFER_IMAGE_URL_KEYS.firstNotNullOfOrNull { key ->
                        firstImage[key]?.jsonPrimitive?.contentOrNull
                            ?.takeIf { it != "null" && it.isNotBlank() }
                    }
                    if (url != null && url.isNotBlank()) return url
                }
            }

            // Only variable entries whose resource_type is I2V_VARIABLE_TYPE_IMAGE count, in the
            // object's key order.
            val variable = candidate["variable"] as? JsonObject
            if (variable != null) {
                for (key in variable.keys) {
                    val entry = variable[key] as? JsonObject ?: continue
                    val resourceType = entry["resource_type"]?.jsonPrimitive?.contentOrNull ?: ""
                    if (resourceType == "I2V_VARIABLE_TYPE_IMAGE") {
                        val url = entry["url"]?.jsonPrimitive?.contentOrNull?.takeIf { it != "null" } ?: ""
                        if (url.isNotBlank()) return url
                    }
                }
            }

            val sourceImageUrl =
                candidate["source_image_url"]?.jsonPrimitive?.contentOrNull?.takeIf { it != "null" } ?: ""
            if (sourceImageUrl.isNotBlank()) return sourceImageUrl
        }

        // Only the first source asset is tried, unfiltered. If its URL is blank the composed asset
        // is used next, not the other sources.
        val sourceAssets = item.nineGridRelation?.sourceAssets ?: emptyList()
        if (sourceAssets.isNotEmpty()) {
            val url = sourceAssets.first().displayUrl()
            if (url.isNotBlank()) {
                println("[AssetPreview] resolveItemReferImageUrl id=${item.id} found nineGridRelation sourceAsset url=${url.take(80)}")
                return url
            }
        }
        val composedUrl = item.nineGridRelation?.composedAsset?.displayUrl()
        if (composedUrl != null && composedUrl.isNotBlank()) return composedUrl
        return ""
    }

    /**
     * Objects, arrays and JSON null give an empty string. Numbers and booleans give their text, so
     * 117 reads as "117".
     */
    private fun stringValue(obj: JsonObject?, key: String): String {
        return (obj?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    /**
     * Parses the string form, so 768 and "768" both give 768, while 768.0 gives null.
     */
    private fun intValue(obj: JsonObject?, key: String): Int? {
        return stringValue(obj, key).toIntOrNull()
    }

    /**
     * Opens asset_publish for the current item. When publishing is not allowed, the toast says
     * whether the item is already published or just not publishable. The item goes over as
     * serialized JSON with its brief and its resolved reference image URL.
     */
    suspend fun handlePublish() {
        val item = currentItem() ?: return
        if (!publishActionEnabled(item)) {
            bridge.toast(if (item.isShare.toBoolean()) "该作品已发布" else "当前资源暂不可发布")
            return
        }
        // AssetPublishPageData is built positionally, and its fields are then read back into the
        // router's JSONObject.
        val data = AssetPublishPageData(
            source,
            json.encodeToString(AssetItemUiModel.serializer(), item),
            item.brief,
            resolveItemReferImageUrl(item)
        )
        router.openPage(
            "asset_publish",
            JSONObject().apply {
                put("source", data.source)
                put("itemJson", data.itemJson)
                put("initialBrief", data.initialBrief)
                put("referImageUrl", data.referImageUrl)
            }
        )
    }


    /**
     * Only successful items can be saved, and the processing flag covers both the media lookup and
     * the bridge call.
     */
    internal suspend fun handleSave() {
        val model = currentItem() ?: return
        if (isActionLoading) return
        if (model.status != AssetItemStatus.SUCCESS) return
        isActionLoading = true
        // Tracking is reported before the media source is resolved, so a save that finds no media
        // is still counted.
        AppEventTracker.reportAssetDownload(
            bridgeModule = bridge,
            assetId = model.assetId.orEmpty(),
            taskId = model.taskId,
            mediaType = saveMediaType(model),
            pageSource = source,
        )
        val mediaSource = resolveSaveMediaSource(model)?.takeIf { it.isNotBlank() }
        if (mediaSource == null) {
            isActionLoading = false
            bridge.toast("当前资源暂不可保存")
            return
        }
        val mediaType = saveMediaType(model)
        val response = bridge.saveMediaToAlbum(mediaSource, mediaType)
        isActionLoading = false
        // A true result means the bridge call succeeded. Failure and cancellation get their
        // fallback toasts inside handleActionFailure.
        if (UserInfoHelper.handleActionFailure(
                bridge = bridge,
                actionResult = response,
                failedFallback = "服务器连接失败，请稍后重试",
                cancelFallback = "已取消保存",
            )
        ) {
            bridge.toast("已保存到系统相册")
        }
    }

    /**
     * Opens the confirm dialog and pins the current item's id, which handleDeleteConfirm reads
     * through pendingDeleteItem.
     */
    internal fun handleDelete() {
        val currentItem = currentItem() ?: return
        if (!canDelete || isActionLoading) return
        pendingDeleteItemId = currentItem.id
        isDeleteConfirmVisible = true
    }

    /**
     * Clearing the id makes pendingDeleteItem fall back to the current item next time.
     */
    private fun handleDeleteCancel() {
        isDeleteConfirmVisible = false
        pendingDeleteItemId = null
    }

    /**
     * Clamps the index, refreshes the active snapshot, and clears all per-item UI state: zoom,
     * nine-grid page, drawer and share sheet. It then restarts polling for the new item. Example:
     * with five items a request for 9 lands on 4.
     */
    internal fun changePage(index: Int) {
        val previousIndex = currentIndex
        val safeIndex = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        previewDebugLog(
            "changePage requestIndex=$index safeIndex=$safeIndex previousIndex=$previousIndex items=${items.size}"
        )
        currentIndex = safeIndex
        syncActiveItem()
        resetActiveImageZoomState()
        resetNineGridState()
        closeInfoDrawer(animated = false)
        isSharePanelVisible = false
        logPreviewState("changePage")
        restartPollingIfNeeded()
    }

    /**
     * Shows one of three exclusive states: loading, an error with no items (with a retry button),
     * or the pager with its overlays. The share sheet and delete dialog sit outside that chain,
     * and their own visibility flags decide when they show. page is captured so nested builders
     * reach the page's members instead of their own receivers.
     */
    override fun body(): ViewBuilder {
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color(0xFF111111))
                }
                vif({ isLoading }) {
                    View {
                        attr {
                            flex(1f)
                            justifyContentCenter()
                            alignItemsCenter()
                        }
                        Text {
                            attr {
                                text("资源加载中...")
                                fontSize(16f)
                                color(Color(0x99FFFFFF))
                            }
                        }
                    }
                }
                // The error view shows only when there are no items. A failed reload with items
                // already present keeps the pager.
                velseif({ errorMessage != null && items.isEmpty() }) {
                    View {
                        attr {
                            flex(1f)
                            justifyContentCenter()
                            alignItemsCenter()
                            padding(left = 24f, right = 24f)
                        }
                        Text {
                            attr {
                                text("服务器连接失败，请稍后重试")
                                fontSize(15f)
                                color(Color(0xCCFFFFFF))
                            }
                        }
                        View {
                            attr {
                                marginTop(16f)
                                padding(10f, 16f, 10f, 16f)
                                borderRadius(14f)
                                backgroundColor(Color(0xFF17181B))
                                border(Border(1f, BorderStyle.SOLID, Color(0x1FFFFFFF)))
                            }
                            event {
                                click {
                                    // Retry runs in the page's lifecycle scope, so it ends with
                                    // the page.
                                    lifecycleScope.launch { retryLoad(page) }
                                }
                            }
                            Text {
                                attr {
                                    text("重试")
                                    fontSize(14f)
                                    color(Color.WHITE)
                                }
                            }
                        }
                    }
                }
                velse {
                    // Page view width and height size both the outer pager and the nine-grid title
                    // position.
                    val pageViewWidth = pager.pageData.pageViewWidth
                    val pageViewHeight = pager.pageData.pageViewHeight
                    PageList {
                        bindPageList(
                            page = page,
                            viewWidth = pageViewWidth,
                            viewHeight = pageViewHeight,
                            pageList = this,
                        )
                    }
                    // A top gradient at zIndex 8 darkens the area behind the top bar, which sits
                    // above it at zIndex 20.
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            height(pager.pageData.statusBarHeight + 92f)
                            zIndex(8)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(Color(17, 17, 17, 0.4f), 0f),
                                ColorStop(Color(17, 17, 17, 0f), 1f),
                            )
                        }
                    }
                    View {
                        attr { topBarAttr(this) }
                        PreviewTopIconButton("asset_preview_back.png") {
                            router.closePage()
                        }
                        // The nine-grid title shows only while the current item is on nine-grid
                        // page 0.
                        vif({ shouldShowNineGridTitle(currentItem()) }) {
                            nineGridTitle(pageViewWidth, this)
                        }
                    }
                    View {
                        bottomBarView(page, this)
                    }
                    View {
                        infoDrawerOverlay(page, this)
                    }
                }
                // Deleting from the sheet hides the sheet first, then launches the delete action
                // in the lifecycle scope.
                AssetPreviewShareSheet(
                    showActionSheet = { isSharePanelVisible },
                    showDelete = canDelete,
                    shareEnabled = canShareCurrentItem(),
                    onDismiss = { isSharePanelVisible = false },
                    onShareWechat = { onShareWechat() },
                    onShareMoment = { onShareMoment() },
                    onCopyLink = { onCopyLink() },
                    onDeleteItem = {
                        isSharePanelVisible = false
                        lifecycleScope.launch(DeleteCurrentItemAction(page))
                    },
                )
                // Cancel and dismiss both clear the pending id, and only confirm launches the
                // deletion.
                ConfirmAlertDialog(
                    visible = { isDeleteConfirmVisible },
                    title = "删除资产",
                    message = "删除后无法恢复，确定删除？",
                    cancelText = "取消",
                    confirmText = "确定",
                    horizontalMargin = 24f,
                    maxPanelWidth = 320f,
                    panelBackgroundColor = Color(0xFF1E1E1E),
                    messageColor = Color(255, 255, 255, 0.72f),
                    onCancel = { handleDeleteCancel() },
                    onDismiss = { handleDeleteCancel() },
                    onConfirm = {
                        lifecycleScope.launch(DeleteConfirmAction(page))
                    },
                )
            }
        }
    }


    /**
     * ignoreUnknownKeys lets payloads with extra fields decode. encodeDefaults writes
     * default-valued fields into GenerationPageData and the published item JSON. isLenient accepts
     * relaxed JSON such as unquoted strings.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.encodeDefaults = true
        builder.isLenient = true
    }

    // Adds each distinct candidate object once, in the order given.
    private fun addNineGridCandidate(candidates: MutableList<JsonObject>, candidate: JsonObject?) {
        if (candidate != null && candidate !in candidates) candidates.add(candidate)
    }

    /**
     * Hands the page's lifecycle scope to LoadByIdentityAction for the retry.
     */
    private suspend fun retryLoad(page: AssetPreviewPage) {
        LoadByIdentityAction(page)(page.lifecycleScope)
    }

    /**
     * Wires the outer pager. The ref goes into page.pageListRef for later scroll calls.
     * Configuration and the page-change listener receive the page. vforIndex builds one page per
     * entry of page.items and follows changes to that observable list.
     */
    private fun bindPageList(
        page: AssetPreviewPage,
        viewWidth: Float,
        viewHeight: Float,
        pageList: PageListView<PageListAttr, PageListEvent>,
    ) {
        pageList.ref(pageList) { page.pageListRef = it }
        pageList.attr(PageListConfigurer(viewWidth, viewHeight, page))
        pageList.event(PageIndexChangeListener(page))
        pageList.vforIndex({ page.items }, PreviewItemLoop(page, viewWidth, viewHeight))
    }

    /**
     * vbind is keyed on the current item and isActionLoading, so the bar rebuilds when either
     * changes. Without a current item nothing is rendered.
     */
    private fun bottomBarView(page: AssetPreviewPage, view: DivView) {
        view.vbind({ page.currentItem() to page.isActionLoading }) {
            page.currentItem()?.let { item -> View(ActionBarBuilder(page, item)) }
        }
    }

    /**
     * These wrappers run the edit and publish actions with this page in its lifecycle scope.
     */
    private suspend fun editAssetAction() = PreviewEditAction(this)(lifecycleScope)

    private suspend fun publishAssetAction() = PreviewPublishAction(this)(lifecycleScope)

    // The primary button reads "刷新" on a generating item, which reloads it, and "保存" otherwise.
    private suspend fun primaryAssetAction(model: AssetItemUiModel) {
        if (model.status == AssetItemStatus.GENERATING) {
            refreshCurrentItemFromServer()
        } else {
            PreviewSaveAction(model, this)(lifecycleScope)
        }
    }

    /**
     * The top padding follows the status bar height, so the back button clears it on every device.
     */
    private fun topBarAttr(attr: DivAttr) {
        attr.positionAbsolute()
        attr.top(0f)
        attr.left(0f)
        attr.right(0f)
        attr.padding(
            top = attr.getPager().pageData.statusBarHeight + 15f,
            left = 16f,
            bottom = 9f,
            right = 16f,
        )
        attr.flexDirectionRow()
        attr.justifyContentFlexStart()
        attr.alignItemsCenter()
        attr.zIndex(20)
    }

    /**
     * The 120-wide title is centred: its left edge is (width - 120) / 2, for example 127.5 at
     * width 375.
     */
    private fun nineGridTitle(screenWidth: Float, vifView: ConditionView) {
        vifView.Text {
            attr {
                positionAbsolute()
                top(getPager().pageData.statusBarHeight + 15f)
                left((screenWidth - 120f) / 2f)
                width(120f)
                height(24f)
                text("九图预览")
                fontSize(17f)
                lineHeight(24f)
                fontWeightMedium()
                color(Color(0xCCFFFFFF))
                textAlignCenter()
            }
        }
    }

    /**
     * Fills the screen with an absolute container. vbind on currentItem rebuilds the drawer
     * content whenever the item changes. The layers stack from the backdrop and tap-to-close layer
     * at zIndex 13, through the sheet at 14, to the footer at 15.
     */
    private fun infoDrawerOverlay(page: AssetPreviewPage, rootView: DivView) {
        rootView.attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
        }
        rootView.vbind({ page.currentItem() }) {
            // Without a current item the overlay stays empty.
            val item = page.currentItem() ?: return@vbind
            vif({ page.isInfoDrawerOverlayMounted }) {
                // Backdrop and sheet share the same vif lifetime.
                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        zIndex(13)
                        backgroundColor(Color(0xFF000000))
                        // Mount the backdrop transparent first, then fade it in when the drawer expands.
                        if (page.isInfoDrawerExpanded) {
                            opacity(0.35f)
                        } else {
                            opacity(0f)
                        }
                        animate(Animation.linear(0.24f), page.isInfoDrawerExpanded)
                    }
                }
                // The tap-to-close layer exists only while expanded, so during the collapse
                // animation taps reach the page again.
                vif({ page.isInfoDrawerExpanded }) {
                    // Transparent layer that closes the drawer on tap.
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            zIndex(13)
                            backgroundColor(Color(0L))
                        }
                        event {
                            click {
                                page.closeInfoDrawer()
                            }
                        }
                    }
                }
                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        bottom(0f)
                        // The height is recomputed from infoDrawerDragOffset on every pan move, so
                        // the sheet shrinks with the finger.
                        height(page.currentDrawerSheetHeight(item))
                        zIndex(14)
                        overflow(true)
                        borderRadius(12f, 12f, 0f, 0f)
                        backgroundColor(Color(0xFF1E1E1E))
                        // Mount the sheet fully below the viewport first, then animate it into its final layout.
                        if (page.isInfoDrawerExpanded) {
                            transform(Translate(0f, 0f))
                            opacity(1f)
                        } else {
                            transform(Translate(0f, 1f))
                            opacity(0f)
                        }
                        animate(Animation.easeInOut(0.24f), page.isInfoDrawerExpanded)
                    }
                    View {
                        attr {
                            flex(1f)
                            // The bottom padding of 110 matches the 110 added in
                            // currentDrawerSheetHeight, the space the footer covers.
                            padding(
                                top = 12f,
                                left = 16f,
                                bottom = 110f,
                                right = 16f,
                            )
                        }
                        // The handle row takes both tap and pan: a tap closes the drawer, and a
                        // pan feeds handleInfoDrawerPan.
                        View {
                            attr {
                                alignItemsCenter()
                                justifyContentCenter()
                                padding(bottom = 12f)
                            }
                            // The drag handle drives sheet pan and close.
                            event {
                                click {
                                    page.closeInfoDrawer()
                                }
                                pan { panEvent ->
                                    page.handleInfoDrawerPan(
                                        panEvent.state,
                                        panEvent.pageY,
                                    )
                                }
                            }
                            View {
                                attr {
                                    width(40f)
                                    height(4f)
                                    borderRadius(2f)
                                    backgroundColor(Color(255, 255, 255, 0.12f))
                                }
                            }
                        }
                        // This row shows generation type, created time and ID, separated by thin
                        // dividers.
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                marginBottom(12f)
                            }
                            page.run { generationTypeLabel(item) }
                            PreviewMetaDivider()
                            page.run { generateTimeText(item) }
                            PreviewMetaDivider()
                            page.run { drawerId(item) }
                        }
                        // Prompts longer than the estimated sheet height scroll inside this
                        // Scroller.
                        Scroller {
                            page.run { drawerScrollerContent(item) }
                        }
                    }
                }
                // The footer is a sibling of the sheet, so height changes during a drag do not
                // move it.
                View {
                    page.run { drawerFooter(item) }
                }
            }
        }
    }

    /**
     * Shows the video or image generation label, chosen by isVideoItem.
     */
    private fun DivView.generationTypeLabel(model: AssetItemUiModel) {
        Text {
            attr {
                text(generationTypeText(model))
                fontSize(12f)
                lineHeight(18f)
                color(Color(255, 255, 255, 0.6f))
            }
        }
    }

    private fun DivView.generateTimeText(model: AssetItemUiModel) {
        Text {
            attr {
                text(formatCreatedTime(model.createdTime))
                fontSize(12f)
                lineHeight(18f)
                color(Color(255, 255, 255, 0.6f))
            }
        }
    }

    private fun DivView.drawerId(model: AssetItemUiModel) {
        Text {
            attr {
                text("ID: ${drawerAssetId(model)}")
                fontSize(12f)
                lineHeight(18f)
                color(Color(255, 255, 255, 0.6f))
            }
        }
    }

    /**
     * flex(1) lets the scroller take whatever height is left in the sheet below the meta row.
     */
    private fun ScrollerView<ScrollerAttr, ScrollerEvent>.drawerScrollerContent(model: AssetItemUiModel) {
        attr {
            flex(1f)
        }
        View { drawerBody(model) }
    }

    /**
     * Its width is the page width minus the drawer's 16 side paddings on each side.
     */
    private fun DivView.drawerBody(model: AssetItemUiModel) {
        attr {
            width(pager.pageData.pageViewWidth - 32f)
            flexDirectionRow()
            alignItemsFlexStart()
            minHeight(64f)
        }

        // The thumbnail appears only when a reference URL exists, the same condition
        // drawerSheetHeight uses for its 280 or 340 width.
        val referImageUrl = resolveItemReferImageUrl(model)
        if (referImageUrl.isNotBlank()) {
            View { referenceThumbnail(64f, referImageUrl) }
        }
        View { drawerInfo(model) }
    }

    /**
     * The box is 16 taller than the image. Three layers sit 2 above its bottom edge: the image, a
     * darkening gradient, and the label.
     */
    private fun DivView.referenceThumbnail(size: Float, imageUrl: String) {
        attr {
            width(size)
            height(size + 16f)
            marginRight(12f)
            justifyContentCenter()
        }
        ReferencePreviewImage {
            attr {
                positionAbsolute()
                left(0f)
                bottom(2f)
                src(imageUrl)
                size(size, size)
                borderRadius(8f)
            }
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                bottom(2f)
                size(size, size)
                borderRadius(8f)
                backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(Color(0, 0, 0, 0f), 0f),
                        ColorStop(Color(0, 0, 0, 0.6f), 1f),
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                bottom(2f)
                size(size, size)
                justifyContentFlexEnd()
                alignItemsCenter()
            }
            Text {
                attr {
                    text("参考图")
                    fontSize(10f)
                    lineHeight(16f)
                    color(Color(255, 255, 255, 0.8f))
                }
            }
        }
    }

    /**
     * The full prompt is shown here, not the single-line collapsed text.
     */
    private fun DivView.drawerInfo(model: AssetItemUiModel) {
        attr {
            flex(1f)
        }
        Text {
            attr {
                text(drawerPromptText(model))
                fontSize(15f)
                lineHeight(22f)
                color(Color(255, 255, 255, 0.8f))
            }
        }
    }

    private fun DivView.drawerFooter(model: AssetItemUiModel) {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(0f)
            zIndex(15)
            padding(
                top = 16f,
                right = 16f,
                bottom = 42f,
                left = 16f,
            )
            backgroundColor(Color(0xFF1E1E1E))
            // The footer fades in and out instead of being removed. The animation is keyed on the
            // same flag, so the change runs over INFO_DRAWER_FADE_DURATION with easeInOut.
            opacity(if (isInfoDrawerExpanded) 1f else 0f)
            animate(Animation.easeInOut(INFO_DRAWER_FADE_DURATION), isInfoDrawerExpanded)
        }
        View { drawerActions(model) }
    }

    /**
     * Each button first makes model current and then launches its action, which reads currentItem.
     * The edit button appears only when canShowEditAction allows it, and only a successful item
     * shows the download icon.
     */
    private fun DivView.drawerActions(model: AssetItemUiModel) {
        attr {
            flexDirectionRow()
        }
        if (canShowEditAction(model)) {
            PreviewDrawerActionButton(
                iconSrc = "asset_preview_edit.png",
                enabled = !isActionLoading,
                transparentAppearance = useFallbackBlurStyle(model),
                showBorder = true,
                rightMargin = 8f,
            ) {
                ensureCurrentItem(model)
                lifecycleScope.launch { editAssetAction() }
            }
        }
        // The primary button's label, icon and enabled state follow the item's status and
        // isActionLoading.
        PreviewDrawerActionButton(
            text = primaryActionText(model),
            iconSrc = if (model.status == AssetItemStatus.SUCCESS) {
                "asset_preview_download.png"
            } else {
                null
            },
            enabled = primaryActionEnabled(model),
            rightMargin = 8f,
        ) {
            ensureCurrentItem(model)
            lifecycleScope.launch { primaryAssetAction(model) }
        }
        PreviewDrawerActionButton(
            text = "发布",
            iconSrc = "asset_preview_publish.png",
            primary = true,
            enabled = publishActionEnabled(model),
        ) {
            ensureCurrentItem(model)
            lifecycleScope.launch { publishAssetAction() }
        }
    }

    /**
     * 0.24 s equals the 240 ms unmount delay in closeInfoDrawer and the 0.24 s animations in
     * infoDrawerOverlay.
     */
    companion object {
        private const val INFO_DRAWER_FADE_DURATION = 0.24f
        private const val THUMBNAIL_SIZE = 48f
        private const val THUMBNAIL_GAP = 8f
    }

    /**
     * Counts n thumbnails and n-1 gaps. Example: 9 gives 9*48 + 8*8 = 496, and 0 or fewer gives 0.
     */
    private fun nineGridThumbnailContentWidth(itemCount: Int): Float {
        if (itemCount <= 0) {
            return 0f
        }
        return itemCount * THUMBNAIL_SIZE + (itemCount - 1) * THUMBNAIL_GAP
    }
}


/**
 * These ids and URL keys are dropped from a copied payload before a new reference image is
 * written.
 */
private val PREVIEW_REFERENCE_REPLACED_PAYLOAD_KEYS = setOf(
    "refer_images",
    "source_image_urls",
    "resource_id",
    "asset_id",
    "id",
    "url",
    "cdn_url",
    "cdnUrl",
    "image_url",
    "imageUrl",
    "resource_url",
    "resourceUrl"
)

/**
 * Tried in this order on the first refer_images entry, so url wins over cdn_url and the rest.
 */
private val REFER_IMAGE_URL_KEYS = listOf(
    "url",
    "cdn_url",
    "cdnUrl",
    "image_url",
    "imageUrl",
    "resource_url",
    "resourceUrl"
)

/**
 * The trimmed cdnUrl is preferred, and the trimmed url is used when it is blank.
 */
internal fun AssetNineGridAsset.displayUrl(): String {
    return cdnUrl.trim().ifBlank { url.trim() }
}

/**
 * Trims the type and ignores case, so " Video " counts as a video.
 */
internal fun AssetItemUiModel.isVideoItem(): Boolean {
    return type.trim().equals("video", ignoreCase = true)
}

/**
 * Writes to standard output with a fixed prefix.
 */
internal fun previewDebugLog(message: String) {
    println("[AssetPreviewPage] $message")
}

/**
 * The tap area is 32 square, with a 24 icon from the common assets.
 */
internal fun ViewContainer<*, *>.PreviewTopIconButton(
    tintIcon: String,
    onClick: () -> Unit
) {
    View {
        attr {
            width(32f)
            height(32f)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click { _ ->
                onClick()
            }
        }
        Image {
            attr {
                src(ImageUri.commonAssets(tintIcon))
                width(24f)
                height(24f)
                resizeContain()
            }
        }
    }
}

/**
 * A disabled button is drawn at 30% opacity and ignores clicks.
 */
internal fun ViewContainer<*, *>.PreviewSideActionButton(
    label: String,
    icon: String,
    enabled: Boolean,
    top: Float,
    onClick: () -> Unit
) {
    View {
        attr {
            positionAbsolute()
            top(top)
            right(4f)
            minWidth(48f)
            height(42f)
            zIndex(18)
            alignItemsCenter()
            justifyContentCenter()
            opacity(if (enabled) 1f else 0.3f)
        }
        event {
            click { _ ->
                if (enabled) {
                    onClick()
                }
            }
        }
        Image {
            attr {
                src(ImageUri.commonAssets(icon))
                width(24f)
                height(24f)
                resizeContain()
            }
        }
        Text {
            attr {
                text(label)
                fontSize(12f)
                lineHeight(18f)
                fontWeightMedium()
                color(Color.WHITE)
                textShadow(0f, 1f, 2f, Color(0, 0, 0, 0.55f))
                textAlignCenter()
                lines(1)
            }
        }
    }
}

/**
 * Draws a 1x12 line with 8 space on each side.
 */
internal fun ViewContainer<*, *>.PreviewMetaDivider() {
    View {
        attr {
            width(1f)
            height(12f)
            backgroundColor(Color(255, 255, 255, 0.12f))
            marginLeft(8f)
            marginRight(8f)
        }
    }
}

/**
 * Arguments are forwarded by position, so their order must match AssetPreviewOverlayActionButton's
 * parameters.
 */
internal fun ViewContainer<*, *>.PreviewDrawerActionButton(
    text: String = "",
    iconSrc: String? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    transparentAppearance: Boolean = false,
    showBorder: Boolean = false,
    rightMargin: Float = 0f,
    onClick: () -> Unit
) {
    AssetPreviewOverlayActionButton(
        text,
        iconSrc,
        primary,
        enabled,
        transparentAppearance,
        showBorder,
        rightMargin,
        onClick
    )
}
