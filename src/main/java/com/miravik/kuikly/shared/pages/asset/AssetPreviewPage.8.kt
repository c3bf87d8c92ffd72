package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetPublishPageData
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.tencent.kuikly.core.base.toBoolean
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class AssetPreviewPage : BasePager() {
    /**
     * Unknown keys are skipped, so payload parsing and item serialization tolerate extra fields.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ---- 九宫格参考图关系（从 payloadJson 解析）----

    private fun AssetItemUiModel.isNineGridReferenceGenerationItem(): Boolean {
        val payload = parsePayloadObject(payloadJson)
        // An item counts as nine-grid if it has a preview or the payload names a nine_grid_type.
        // Only then is the resolved sub task type compared.
        val isNineGrid = hasNineGridPreview(this) || stringValue(payload, "nine_grid_type").isNotBlank()
        if (isNineGrid) return true
        val subTaskType = resolvedReferenceSubTaskType(payload)
        return subTaskType == 119
    }

    private fun AssetItemUiModel.isPosterReferenceGenerationItem(): Boolean {
        val payload = parsePayloadObject(payloadJson)
        val subTaskType = resolvedReferenceSubTaskType(payload)
        return stringValue(payload, "user_style").isNotBlank() ||
            subTaskType == 121 ||
            subTaskType == 120
    }

    private fun AssetItemUiModel.resolvedReferenceSubTaskType(payload: JsonObject?): Int? {
        // The payload's task_sub_type wins over the model's subTaskType. The result is null when
        // neither maps to a number.
        return TaskTypeMapping.taskSubTypeStrToNum(stringValue(payload, "task_sub_type"))
            ?: TaskTypeMapping.taskSubTypeStrToNum(subTaskType)
    }

    /**
     * Order matters: an item matching both checks gets 119, because the nine-grid check runs
     * first. Anything else falls back to 96.
     */
    private fun AssetItemUiModel.referenceGenerationSubTaskType(): Int = when {
        isNineGridReferenceGenerationItem() -> 119
        isPosterReferenceGenerationItem() -> 121
        else -> 96
    }

    private fun AssetItemUiModel.redrawAssetReference(): RedrawAssetReference? {
        if (hasNineGridPreview(this)) {
            // With more than one entry, display index 0 is the composed image, which cannot be
            // redrawn. The null makes openRedrawPage show its toast.
            if (isNineGridComposedEntrySelected(this)) return null
            val reference = selectedNineGridPreviewEntry(this) ?: return null
            val imageUrl = reference.url.trim()
            val assetId = reference.resourceAssetId.trim()
            if (imageUrl.isBlank() || assetId.isBlank()) return null
            val nineGridEditImagesJson = nineGridEditImagesJson(this)
            // A negative sourceIndex or empty edit-images JSON rejects the reference.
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

    private fun isNineGridComposedEntrySelected(item: AssetItemUiModel): Boolean {
        val entries = nineGridPreviewEntries(item)
        // With zero or one entry, nothing counts as the composed entry.
        if (entries.size <= 1) return false
        // The index is clamped first: with 3 entries, index 5 becomes 2 and -1 becomes 0.
        return nineGridDisplayIndex(item).coerceIn(0, entries.lastIndex) == 0
    }

    private fun selectedNineGridPreviewEntry(item: AssetItemUiModel): NineGridPreviewEntry? {
        val entries = nineGridPreviewEntries(item)
        if (entries.isEmpty()) return null
        val displayIndex = nineGridDisplayIndex(item).coerceIn(0, entries.lastIndex)
        return entries.getOrNull(displayIndex)
    }

    /**
     * Nine-grid previews are always saved as images, whatever item.type says.
     */
    private fun saveMediaType(item: AssetItemUiModel): String =
        if (hasNineGridPreview(item)) "image" else item.type

    private suspend fun resolveSaveMediaSource(item: AssetItemUiModel): String? {
        // Plain items try the watermarked URL for the asset id, then mediaUrl, then thumbnailUrl.
        // The result is null only if all are blank.
        return if (!hasNineGridPreview(item)) {
            val assetId = item.assetId?.takeIf { it.isNotBlank() }
            assetId?.let { getRepository().loadWatermarkedAssetUrl(it) }
                ?.takeIf { it.isNotBlank() }
                ?: item.mediaUrl.takeIf { it.isNotBlank() }
                ?: item.thumbnailUrl.takeIf { it.isNotBlank() }
        } else {
            // Nine-grid items save the selected entry: its watermarked URL first, else its raw
            // url.
            val entry = selectedNineGridPreviewEntry(item) ?: return null
            val assetId = entry.resourceAssetId.takeIf { it.isNotBlank() }
            val watermarkedUrl =
                assetId?.let { getRepository().loadWatermarkedAssetUrl(it)?.takeIf(String::isNotBlank) }
            watermarkedUrl ?: entry.url.takeIf { it.isNotBlank() }
        }
    }

    fun openRedrawPage() {
        val item = currentItem() ?: return
        // A busy action or a non-redrawable item returns silently, before any tracking is sent.
        if (!canRedrawItem(item) || isActionLoading()) return

        AppEventTracker.reportGenerationEntryClick(getBridge(), "asset_detail", "partial_redraw")

        val redrawRefer = item.redrawAssetReference()
        if (redrawRefer == null) {
            getBridge().toast("服务器连接失败，请稍后重试")
            return
        }

        getRouter().openPage(
            "redraw_page",
            JSONObject().apply {
                put("source", getSource())
                put("resource_url", redrawRefer.imageUrl)
                put("width", item.width)
                put("height", item.height)
                put("assetId", redrawRefer.assetId)
                put("taskId", item.taskId)
                // The edit-images JSON is non-blank only on the nine-grid path, so plain redraws
                // never carry these keys.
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
        val payload = parsePayloadObject(item.payloadJson)
        return stringValue(payload, "nine_grid_type").ifBlank { "shop-nine-grid" }
    }

    private fun parsePayloadObject(payloadJson: String): JsonObject? {
        // Blank, malformed or non-object payloads all yield null.
        if (payloadJson.isBlank()) return null
        return runCatching { json.parseToJsonElement(payloadJson) as? JsonObject }.getOrNull()
    }

    // 依次从 payload 的候选对象和九宫格关系中查找参考图地址
    fun resolveItemReferImageUrl(item: AssetItemUiModel): String {
        // An explicit referImageUrl on the item always takes priority over the payload.
        if (item.referImageUrl.isNotBlank()) return item.referImageUrl
        val payload = parsePayloadObject(item.payloadJson)
        if (payload == null) {
            println("[AssetPreview] resolveItemReferImageUrl id=${item.id} payloadJson empty or unparseable len=${item.payloadJson.length}")
            return ""
        }
        val candidates = mutableListOf<JsonObject>()
        // Candidates are de-duplicated by equality, so an identical nested object is scanned only
        // once.
        fun addCandidate(obj: JsonObject?) {
            if (obj != null && !candidates.contains(obj)) candidates.add(obj)
        }
        // Candidates are searched in order: the top level, then "payload", then
        // "payload.payload_info".
        addCandidate(payload)
        val innerPayload = payload["payload"] as? JsonObject
        addCandidate(innerPayload)
        addCandidate(innerPayload?.get("payload_info") as? JsonObject)

        // In each candidate, the first refer_images element comes first, then image-type
        // variables, then source_image_url. The literal string "null" counts as absent.
        for (candidate in candidates) {
            val referImages = candidate["refer_images"] as? JsonArray
            if (referImages != null) {
                val firstImage = referImages.firstOrNull() as? JsonObject
                if (firstImage != null) {
                    // Key order in REFER_IMAGE_URL_KEYS sets the priority.
                    val url = REFER_IMAGE_URL_KEYS.firstNotNullOfOrNull { key ->
                        firstImage[key]?.jsonPrimitive?.contentOrNull
                            ?.takeIf { it != "null" && it.isNotBlank() }
                    }
                    if (url != null && url.isNotBlank()) return url
                }
            }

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

        // Nine-grid relations are used only after every payload candidate fails: first source
        // asset, then composed asset, else "".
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

    private fun stringValue(obj: JsonObject?, key: String): String {
        // Missing keys, JSON null and non-primitive values all give "".
        return (obj?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    private fun intValue(obj: JsonObject?, key: String): Int? {
        // Returns null when the value is missing or not a whole number.
        return stringValue(obj, key).toIntOrNull()
    }

    suspend fun handlePublish() {
        val item = currentItem() ?: return
        if (!publishActionEnabled(item)) {
            // The message differs for an item that is already shared.
            getBridge().toast(if (item.isShare.toBoolean()) "该作品已发布" else "当前资源暂不可发布")
            return
        }
        // The whole item is passed to the publish page as serialized JSON.
        val data = AssetPublishPageData(
            getSource(),
            json.encodeToString(AssetItemUiModel.serializer(), item),
            item.brief,
            resolveItemReferImageUrl(item)
        )
        getRouter().openPage(
            "asset_publish",
            JSONObject().apply {
                put("source", data.source)
                put("itemJson", data.itemJson)
                put("initialBrief", data.initialBrief)
                put("referImageUrl", data.referImageUrl)
            }
        )
    }

}
