package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetNineGridAsset
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.ScrollerView
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class AssetPreviewPage : BasePager() {
    private val json = Json {
        configureJson(this)
    }

    private var source by observable("visual_task")
    private var selectedItemId by observable("")
    private var taskId by observable("")
    private var subTaskId by observable("")
    private var resourceId by observable("")
    private var initialIndex by observable(0)
    private var previewItemsJson by observable("")
    private var taskListJson by observable("")
    private var canDelete by observable(true)
    private var canEdit by observable(false)
    private var canShare by observable(true)
    private var items by observableList<AssetItemUiModel>()
    private var currentIndex by observable(0)
    private var isLoading by observable(true)
    private var isActionLoading by observable(false)
    private var errorMessage by observable("")
    private var isSharePanelVisible by observable(false)
    private var isInfoDrawerExpanded by observable(false)
    private var isInfoDrawerOverlayMounted by observable(false)
    private var isDeleteConfirmVisible by observable(false)
    private var pendingDeleteItemId by observable("")
    private var pageVisible by observable(false)
    private var activeItem by observable<AssetItemUiModel?>(null)
    private var activeImageScale by observable(1f)
    private var activeImageInteracting by observable(false)
    private var activeImagePointerCount by observable(0)
    private var infoDrawerDragOffset by observable(0f)
    private var infoDrawerPanStartOffset = 0f
    private var infoDrawerPanStartPageY = 0f
    private var pollingVersion = 0
    private var nineGridPageIndex by observable(0)
    private var nineGridHorizontalDragging by observable(false)
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private val nineGridPageRefs = mutableMapOf<Int, ViewRef<DivView>>()
    private val nineGridThumbScrollerRefs = mutableMapOf<Int, ViewRef<ScrollerView<*, *>>>()

    /**
     * Builds an image-to-image request from a source item. Its payload fields are copied first so
     * that the later puts override any copied key of the same name. "prompt" is never carried
     * over.
     */
    private fun buildImageToImagePayload(
        sourceItem: AssetItemUiModel,
        url: String,
        resourceId: String,
    ): String {
        val sourcePayload = parsePayloadObject(sourceItem.payloadJson)
        // Prefers the item's own size. If that is not positive, it falls back to the payload's
        // target size, which may be absent, and then the field is omitted.
        val width = if (sourceItem.width > 0) {
            sourceItem.width
        } else {
            sourcePayload.intValue("target_width")
        }
        val height = if (sourceItem.height > 0) {
            sourceItem.height
        } else {
            sourcePayload.intValue("target_height")
        }
        val referImage = buildJsonObject {
            put("url", JsonPrimitive(url))
            if (resourceId.isNotBlank()) {
                put("resource_id", JsonPrimitive(resourceId))
            }
            put("resource_type", JsonPrimitive("RESOURCE_TYPE_ASSET"))
            // The reference image takes its size only from the item. It does not use the payload
            // fallback above.
            if (sourceItem.width > 0) {
                put("width", JsonPrimitive(sourceItem.width))
            }
            if (sourceItem.height > 0) {
                put("height", JsonPrimitive(sourceItem.height))
            }
        }
        return buildJsonObject {
            sourcePayload?.forEach { (key, value) ->
                if (key != "prompt") {
                    put(key, value)
                }
            }
            // The literals 48 and 96 are used when the mapping has no entry for the name.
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
            // The `!= true` check also covers a null payload. In that case 4 is added. An existing
            // value, even 0, is kept.
            if (sourcePayload?.containsKey("generate_num") != true) {
                put("generate_num", JsonPrimitive(4))
            }
            put("refer_images", JsonArray(listOf(referImage)))
        }.toString()
    }

    /**
     * Nine-grid is checked before poster, so an item matching both gets the nine-grid payload.
     */
    private fun buildReferenceGenerationPayload(
        sourceItem: AssetItemUiModel,
        image: ReferenceGenerationImage,
    ): String {
        val sourcePayload = parsePayloadObject(sourceItem.payloadJson)
        if (isNineGridReferenceGenerationItem(sourceItem)) {
            return buildReferenceGenerationMetadataPayload(
                sourceItem = sourceItem,
                image = image,
                sourcePayload = sourcePayload,
                taskType = 48,
                taskSubType = 119,
                includeNineGridFields = true,
            )
        }
        if (isPosterReferenceGenerationItem(sourceItem)) {
            return buildReferenceGenerationMetadataPayload(
                sourceItem = sourceItem,
                image = image,
                sourcePayload = sourcePayload,
                taskType = 48,
                taskSubType = 121,
                includeNineGridFields = false,
            )
        }
        // This is the plain fallback. It has no fields from the source payload, only the task type
        // and the reference image.
        return buildJsonObject {
            put("task_type", JsonPrimitive(48))
            put("task_sub_type", JsonPrimitive(96))
            put("refer_images", JsonArray(listOf(image.toJsonObject())))
        }.toString()
    }

    private fun buildReferenceGenerationMetadataPayload(
        sourceItem: AssetItemUiModel,
        image: ReferenceGenerationImage,
        sourcePayload: JsonObject?,
        taskType: Int,
        taskSubType: Int,
        includeNineGridFields: Boolean,
    ): String {
        return buildJsonObject {
            // Keys listed in PREVIEW_REFERENCE_REPLACED_PAYLOAD_KEYS are dropped. Any key written
            // below overrides a copied one anyway.
            sourcePayload?.forEach { (key, value) ->
                if (key !in PREVIEW_REFERENCE_REPLACED_PAYLOAD_KEYS) {
                    put(key, value)
                }
            }
            if (includeNineGridFields) {
                // The payload's own value wins. The item-derived type is used only when that value
                // is blank or missing.
                put(
                    "nine_grid_type",
                    JsonPrimitive(
                        sourcePayload.stringValue("nine_grid_type")
                            .ifBlank { nineGridType(sourceItem) }
                    ),
                )
                // Only nine-grid requests repeat the reference id at the top level.
                put("resource_id", JsonPrimitive(image.assetId))
                put("resource_type", JsonPrimitive(image.resourceType))
            }
            put("task_type", JsonPrimitive(taskType))
            put("task_sub_type", JsonPrimitive(taskSubType))
            put("refer_images", JsonArray(listOf(image.toJsonObject())))
        }.toString()
    }

    /**
     * Needs exactly nine usable assets, or it returns "". With 10 assets the first 9 are used.
     * With 8, or with any blank id among the first 9, the result is "".
     */
    private fun nineGridEditImagesJson(sourceItem: AssetItemUiModel): String {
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
     * Candidates are searched in this order: the top level, then "payload", then
     * "payload"."payload_info". The first one that yields a result wins. An unparsable payload
     * returns "".
     */
    private fun nineGridReferImagesJson(sourceItem: AssetItemUiModel): String {
        val sourcePayload = parsePayloadObject(sourceItem.payloadJson) ?: return ""
        val sourceObjects = mutableListOf<JsonObject>()
        addNineGridCandidate(sourceObjects, sourcePayload)
        val wrapper = sourcePayload["payload"] as? JsonObject
        addNineGridCandidate(sourceObjects, wrapper)
        val payloadInfo = wrapper?.get("payload_info") as? JsonObject
        addNineGridCandidate(sourceObjects, payloadInfo)

        // First pass: the first candidate whose refer_images gives at least one entry with an id.
        // Entries that are not objects or have no id are dropped.
        for (sourceObject in sourceObjects) {
            val normalized = (sourceObject["refer_images"] as? JsonArray)
                ?.mapNotNull { element ->
                    val item = element as? JsonObject ?: return@mapNotNull null
                    // The id is taken from resource_id, then asset_id, then id. The first
                    // non-blank one is used.
                    val resourceId = item.stringValue("resource_id")
                        .ifBlank { item.stringValue("asset_id") }
                        .ifBlank { item.stringValue("id") }
                    if (resourceId.isBlank()) {
                        return@mapNotNull null
                    }
                    buildJsonObject {
                        put("resource_id", JsonPrimitive(resourceId))
                        put(
                            "resource_type",
                            JsonPrimitive(
                                item.stringValue("resource_type").ifBlank { "RESOURCE_TYPE_ASSET" }
                            ),
                        )
                    }
                }
                .orEmpty()
            if (normalized.isNotEmpty()) {
                return JsonArray(normalized).toString()
            }
        }

        // Second pass, reached only when no refer_images list produced an entry. The candidate
        // object's own id becomes a single reference.
        for (sourceObject in sourceObjects) {
            val id = sourceObject.stringValue("resource_id")
                .ifBlank { sourceObject.stringValue("asset_id") }
                .ifBlank { sourceObject.stringValue("id") }
            if (id.isNotBlank()) {
                return JsonArray(
                    listOf(
                        buildJsonObject {
                            put("resource_id", JsonPrimitive(id))
                            put(
                                "resource_type",
                                JsonPrimitive(
                                    sourceObject.stringValue("resource_type").ifBlank { "RESOURCE_TYPE_ASSET" }
                                ),
                            )
                        }
                    )
                ).toString()
            }
        }

        // Callers get "" when no candidate has any id.
        return ""
    }

    /**
     * Width and height are left out when not positive. The id, type and url are always written,
     * even when blank.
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

}
