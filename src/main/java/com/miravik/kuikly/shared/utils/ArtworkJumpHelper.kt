/*
 * Turns an artwork record into the data for opening the creation generation page.
 * jumpToCreationFromArtwork calls buildCreationPageData, which resolves the numeric task and
 * sub-task types and builds the inner payload string through buildPayloadForArtwork. When a bridge
 * module is given, two tracking events are reported. The page data is then encoded with the shared
 * Json instance and handed to the router. Private helpers pick the reference image URL, the
 * reference resource id and the default sub-task type.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.GenerationPageData
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 作品跳转辅助对象：负责生成"创意（生成页）"跳转的 payload。
 */
object ArtworkJumpHelper {
  /**
   * encodeDefaults keeps properties that equal their defaults in the output, so fields such as an
   * empty templateId are still sent to the page.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  /**
   * 从作品数据中提取信息，构建用于跳转到生成页的 JSON 字符串 payload。
   */
  internal fun buildPayloadForArtwork(
    asset: ArtworkInfoData,
    taskType: Int?,
    subTaskType: Int?,
    rawTaskType: String,
    rawSubTaskType: String,
    enterSource: String,
  ): String {
    // When extra is absent this is null and no keys are copied below.
    val extra = asset.extra?.payloadObject()
    val isI2I = subTaskType == 119
    val isVideo = taskType == 49 || asset.assetType == "ASSET_TYPE_VIDEO"
    val prompt = asset.extra?.parsePayloadPrompt() ?: ""
    // A video keeps its prompt even when empty; other assets fall back to the title when the
    // prompt is blank.
    val resolvedPrompt = if (isVideo || prompt.isNotBlank()) prompt else asset.title
    val hasReferImages = extra?.containsKey("refer_images") == true
    val sourceImageUrl = artworkReferenceImageUrl(asset)
    val isInspirationSource =
      enterSource == ArtworkDetailEnterSource.INSPIRATION_OLD.value
    val isImageLocalEdit =
      isInspirationSource ||
        asset.extra?.taskSubType == "TASK_SUB_TYPE_MUSE_APP_IMAGE_LOCAL_EDIT"
    // Falls back to the asset's own id when the payload has no resource id at the top level or in
    // its first refer_images entry.
    val nineGridReferenceResourceId = nineGridReferenceResourceId(extra).ifBlank { asset.assetId }

    val payload = buildJsonObject {
      // Extra keys are copied first, so the puts below replace any keys of the same name; for
      // sub-task 119 source_image_urls is left out.
      extra?.forEach { (key, value) ->
        if (!(isI2I && key == "source_image_urls")) {
          put(key, value)
        }
      }
      if (resolvedPrompt.isNotBlank()) {
        put("prompt", resolvedPrompt)
      }
      when {
        isI2I -> {
          if (nineGridReferenceResourceId.isNotBlank()) {
            put("resource_id", nineGridReferenceResourceId)
          }
          put("resource_type", "RESOURCE_TYPE_ASSET")
        }
        // Adds a one-element refer_images list only when extra has none, so an existing list is
        // kept. With assetId "a1" and url "u" it writes [{resource_id:"a1",
        // resource_type:"RESOURCE_TYPE_ASSET", url:"u"}].
        isImageLocalEdit && !hasReferImages && (sourceImageUrl.isNotBlank() || asset.assetId.isNotBlank()) -> {
          put("refer_images", JsonArray(listOf(JsonObject(buildMap {
            if (asset.assetId.isNotBlank()) put("resource_id", JsonPrimitive(asset.assetId))
            put("resource_type", JsonPrimitive("RESOURCE_TYPE_ASSET"))
            if (sourceImageUrl.isNotBlank()) put("url", JsonPrimitive(sourceImageUrl))
          }))))
        }
      }
      // The raw string type wins; also returns that string, so the numeric type is written only
      // when the raw string is blank.
      rawTaskType.takeIf { it.isNotBlank() }?.also { put("task_type", it) }
        ?: taskType?.let { put("task_type", it) }
      rawSubTaskType.takeIf { it.isNotBlank() }?.also { put("task_sub_type", it) }
        ?: subTaskType?.let { put("task_sub_type", it) }
    }

    return json.encodeToString(JsonObject.serializer(), payload)
  }

  /**
   * 执行作品跳转：构建 GenerationPageData 并打开 creation_generation_page。
   * 若传入 [module]，会上报制同款（Make Same）及生成入口点击埋点。
   */
  internal fun jumpToCreationFromArtwork(
    asset: ArtworkInfoData,
    source: String,
    router: RouterModule,
    templateId: String = "",
    module: BridgeModule? = null,
  ) {
    val generationPageData = buildCreationPageData(asset, source, templateId)
    module?.let { bridge ->
      val makeSameSource = generationPageData.entrySource.ifBlank { source }
      InspirationTracker.reportMakeSameClick(
        bridgeModule = bridge,
        source = makeSameSource,
        assetId = asset.assetId,
        taskType = generationPageData.taskType,
      )
      AppEventTracker.reportGenerationEntryClick(
        bridgeModule = bridge,
        entryType = "asset_detail",
        subEntry = "make_same",
      )
    }
    val generationPayload = json.encodeToString(GenerationPageData.serializer(), generationPageData)
    // Re-parses the encoded string into the JSONObject type that openPage takes.
    val mutableMap = JSONObject(generationPayload)
    router.openPage("creation_generation_page", mutableMap)
  }

  /**
   * 构建用于跳转到生成页的 GenerationPageData 对象。
   */
  internal fun buildCreationPageData(
    asset: ArtworkInfoData,
    source: String,
    templateId: String
  ): GenerationPageData {
    val extra = asset.extra
    // A blank or TASK_TYPE_UNKNOWN type in extra falls back to the asset's own taskType.
    val taskTypeStr = extra?.taskType?.takeUnless { it.isBlank() || it == "TASK_TYPE_UNKNOWN" }
      ?: asset.taskType
    val subTypeStr: String = extra?.taskSubType ?: ""

    val isVideo = asset.assetType == "ASSET_TYPE_VIDEO"
    val taskTypeNum = TaskTypeMapping.taskTypeStrToNum(taskTypeStr)
    // Video assets always get 49; otherwise a type string with no mapping gets 48.
    val taskType = if (isVideo) 49 else taskTypeNum ?: 48
    val subTaskTypeNum = TaskTypeMapping.taskSubTypeStrToNum(subTypeStr)
    // For task 49 the mapped sub-type is ignored, and the default chosen from reference images is
    // used instead.
    val subTaskType = if (taskType == 49) {
      defaultArtworkSubTaskType(asset, taskType)
    } else {
      subTaskTypeNum ?: defaultArtworkSubTaskType(asset, taskType)
    }

    val taskId = asset.taskId.takeIf { it.isNotBlank() } ?: asset.assetId
    val payload = buildPayloadForArtwork(asset, taskType, subTaskType, taskTypeStr, subTypeStr, source)

    // takeIf yields null for the inspiration list source, so that source always gets
    // inspiration_list_make_same. Otherwise video-like assets get one of three names, and all
    // others get "". For example, source asset_preview with raw type "12" on a video gives
    // asset_preview_img2video_make_same.
    val needMakeSameButton = if (taskType == 49 || isVideo) {
      if (source == "asset_artwork_detail") {
        "asset_artwork_detail_make_same"
      } else if (source == "asset_preview" && taskTypeStr.trim() == "12") {
        "asset_preview_img2video_make_same"
      } else {
        "artwork_video_detail_make_same"
      }
    } else {
      ""
    }.takeIf { source != ArtworkDetailEnterSource.INSPIRATION_LIST.value }
      ?: "inspiration_list_make_same"

    return GenerationPageData(
      creationType = "asset",
      itemId = taskId,
      payloadJson = payload,
      taskType = taskType,
      subTaskType = subTaskType,
      rawTaskType = taskTypeStr,
      rawSubTaskType = subTypeStr,
      entrySource = needMakeSameButton,
      templateId = templateId,
      creatorId = asset.accountId
    )
  }

  /**
   * Gives 95 for any task other than 49; for 49, it gives 98 when extra reports an I2V reference
   * image and 97 otherwise.
   */
  private fun defaultArtworkSubTaskType(data: ArtworkInfoData, taskType: Int): Int {
    if (taskType != 49) {
      return 95
    }
    return if (data.extra?.hasI2VReferenceImage() == true) {
      98
    } else {
      97
    }
  }

  /**
   * Takes the first non-blank value among the parsed source image URL and the watermarked, cover
   * and preview URLs; cdnUrl is returned as is, even when blank.
   */
  private fun artworkReferenceImageUrl(data: ArtworkInfoData): String {
    val extra = data.extra
    return extra?.parseSourceImageUrl()
      ?.ifBlank { null }
      ?: data.watermarkedCdnUrl.ifBlank { null }
      ?: data.coverImageUrl.ifBlank { null }
      ?: data.previewCdnUrl.ifBlank { null }
      ?: data.cdnUrl
  }

  /**
   * Tries resource_id, asset_id, then id at the top level, then in the first refer_images element.
   * It returns "" when neither has one or the shapes do not match.
   */
  private fun nineGridReferenceResourceId(payload: JsonObject?): String {
    if (payload == null) return ""
    val top = payload.stringByKeys("resource_id", "asset_id", "id")
    if (top.isNotBlank()) return top
    val referImages = payload["refer_images"] as? JsonArray ?: return ""
    val first = referImages.firstOrNull() as? JsonObject ?: return ""
    return first.stringByKeys("resource_id", "asset_id", "id")
  }

  /**
   * Returns the first key whose primitive content is non-blank, or "" when none is.
   */
  private fun JsonObject.stringByKeys(vararg keys: String): String {
    for (key in keys) {
      val primitive = this[key]?.primitiveContent().orEmpty()
      if (primitive.isNotBlank()) return primitive
    }
    return ""
  }

  /**
   * JsonNull gives null content; for an object or array, jsonPrimitive throws and runCatching
   * turns that into null.
   */
  private fun JsonElement.primitiveContent(): String? =
    (this as? JsonPrimitive)?.contentOrNull
      ?: runCatching { this.jsonPrimitive.contentOrNull }.getOrNull()
}
