/*
 * Turns an inspiration asset or an activity config into navigation to the creation generation
 * page. Each jump method maps the raw task type strings to numbers, falling back to fixed values.
 * If a bridge module is given, it reports click events. It then builds a payload JSON string,
 * wraps it with the IDs in GenerationPageData and opens the page through the router. For
 * inspiration sub type 119, the builder replaces the source image URL list with a resource
 * reference found in a fixed order. All encoding goes through one shared Json instance.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.ActivityConfig
import com.miravik.kuikly.shared.model.ActivityPayload
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.model.InspirationAsset
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object JumpHelper {

    /**
     * encodeDefaults makes fields left at their default values still appear in the encoded
     * ActivityPayload and GenerationPageData, so the opened page receives every field;
     * ignoreUnknownKeys only affects decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Returns the asset's payloadInfo fields as a JSON string, with the numeric task type and sub
     * type appended when they are non-null.
     */
    fun buildPayloadForInspiration(
        asset: InspirationAsset,
        taskType: Int?,
        taskSubType: Int?
    ): String {
        // If payloadInfo is missing or is not a JSON object, nothing is copied and only the added
        // keys appear.
        val payloadObject = asset.extra?.payloadInfo as? JsonObject
        // Sub type 119 sends a resource reference instead of the source image URLs
        val shouldReplaceWithReferenceResource = taskSubType == 119
        // Lookup order: payload resource_id, asset_id or id; then the same keys on the first
        // refer_images entry; then the first non-blank source asset ID; then assetId. Example:
        // payload {"refer_images":[{"id":"a1"}]} gives "a1". If all are blank the result is null.
        val referenceResourceId =
            payloadObject.nineGridReferenceResourceId()
                .takeIf { it.isNotBlank() }
                ?: asset.extra
                    ?.sourceAssetIds
                    ?.firstOrNull { it.isNotBlank() }
                    .orEmpty()
                    .takeIf { it.isNotBlank() }
                ?: asset.assetId.takeIf { it.isNotBlank() }

        // A later put with the same key replaces an earlier one, so task_type or task_sub_type
        // copied from the payload are overwritten by the arguments.
        val payload = buildJsonObject {
            payloadObject?.forEach { (key, value) ->
                if (!shouldReplaceWithReferenceResource || key != "source_image_urls") {
                    put(key, value)
                }
            }
            if (shouldReplaceWithReferenceResource) {
                // With a null reference, resource_id is left out but resource_type is still
                // written.
                referenceResourceId?.let { put("resource_id", it) }
                put("resource_type", "RESOURCE_TYPE_ASSET")
            }
            // When the argument is null, any task_type copied from the payload stays as it was.
            taskType?.let { put("task_type", it) }
            taskSubType?.let { put("task_sub_type", it) }
        }
        return json.encodeToString(JsonObject.serializer(), payload)
    }

    /**
     * Same merge as the inspiration builder, without the resource swap: the activity payload
     * fields come first, then task_type and task_sub_type.
     */
    fun buildPayloadForActivity(
        activity: ActivityConfig,
        taskType: Int?,
        taskSubType: Int?
    ): String {
        // The data class is encoded to a tree so that its fields can be copied key by key next to
        // the task numbers.
        val payloadElement = json.encodeToJsonElement(
            ActivityPayload.serializer(),
            activity.payload
        )

        val payloadObject = payloadElement as? JsonObject ?: JsonObject(emptyMap())

        val buildJsonElement = buildJsonObject {
            payloadObject.forEach { (key, value) ->
                put(key, value)
            }

            taskType?.let { put("task_type", it) }
            taskSubType?.let { put("task_sub_type", it) }
        }

        return json.encodeToString(JsonObject.serializer(), buildJsonElement)
    }

    /**
     * A null receiver gives an empty string, which the caller treats as "try the next source".
     */
    private fun JsonObject?.nineGridReferenceResourceId(): String {
        if (this == null) return ""
        return stringByKeys("resource_id", "asset_id", "id")
            .ifBlank { firstReferImageResourceId() }
    }

    /**
     * Returns the first key whose value is a non-blank primitive. Object, array and JSON null
     * values are skipped, and an empty string is returned if none match.
     */
    private fun JsonObject.stringByKeys(vararg keys: String): String {
        return keys.firstNotNullOfOrNull { key ->
            this[key]?.primitiveContent()?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    /**
     * Only the first array element is checked; if it is not an object or has no matching key,
     * later elements are ignored.
     */
    private fun JsonObject.firstReferImageResourceId(): String {
        val refs = this["refer_images"] as? JsonArray ?: return ""
        val firstRef = refs.firstOrNull() as? JsonObject ?: return ""
        return firstRef.stringByKeys("resource_id", "asset_id", "id")
    }

    private fun JsonElement.primitiveContent(): String? {
        // jsonPrimitive throws for objects and arrays; runCatching turns that into null so that
        // stringByKeys moves on to the next key.
        return runCatching { jsonPrimitive.contentOrNull }.getOrNull()
    }

    /**
     * Tracking runs only when a module is present; the payload build and navigation happen either
     * way.
     */
    internal fun jumpToCreationFromInspiration(
        asset: InspirationAsset,
        source: String,
        router: RouterModule,
        module: BridgeModule?
    ) {
        // A blank or missing extra task type falls back to the asset-level taskType. The sub type
        // has no such fallback and becomes an empty string.
        val taskTypeStr = asset.extra?.taskType?.ifBlank { null }
            ?: asset.taskType

        val taskSubTypeStr = asset.extra?.taskSubType
            .orEmpty()
        
        // Fallback numeric task type and sub type when the mapping is unknown
        val taskType = TaskTypeMapping.taskTypeStrToNum(taskTypeStr)
            ?: 48

        val taskSubType = TaskTypeMapping.taskSubTypeStrToNum(taskSubTypeStr)
            ?: 95

        module?.let {
            InspirationTracker.reportMakeSameClick(
                it,
                source,
                asset.assetId,
                taskType
            )
            AppEventTracker.reportGenerationEntryClick(
                bridgeModule = it,
                entryType = "inspiration_make_same",
                subEntry = source
            )
        }

        // The resolved numbers, including the fallbacks, are passed to the payload, so a sub type
        // of 119 triggers the resource replacement.
        val payload = buildPayloadForInspiration(
            asset,
            taskType,
            taskSubType
        )

        // The raw strings are kept next to the mapped numbers, and assetId serves as both the item
        // ID and the template ID.
        val pageData = GenerationPageData(
            creationType = "inspiration",
            itemId = asset.assetId,
            payloadJson = payload,
            taskType = taskType,
            subTaskType = taskSubType,
            rawTaskType = taskTypeStr,
            rawSubTaskType = taskSubTypeStr,
            entrySource = "inspiration_list_make_same",
            templateId = asset.assetId,
            creatorId = asset.accountId
        )

        router.openPage(
            "creation_generation_page", pageData.toJsonObject()
        )
    }

    /**
     * Unlike the inspiration path, the tracker's subEntry is a fixed value rather than the source,
     * and the page data carries no entry source, template or creator.
     */
    internal fun jumpToCreationFromActivity(
        activity: ActivityConfig,
        source: String,
        router: RouterModule,
        module: BridgeModule?
    ) {

        val taskType = TaskTypeMapping.taskTypeStrToNum(activity.taskType)
            ?: 48

        val taskSubType = TaskTypeMapping.taskSubTypeStrToNum(activity.taskSubType)
            ?: 95

        module?.let {
            InspirationTracker.reportMakeSameClick(
                it,
                source,
                activity.id,
                taskType
            )
            AppEventTracker.reportGenerationEntryClick(
                bridgeModule = it,
                entryType = "inspiration_make_same",
                subEntry = "inspiration_activity"
            )
        }

        val payload = buildPayloadForActivity(
            activity,
            taskType,
            taskSubType
        )

        // Fields not set here keep their data class defaults, which are still encoded because
        // encodeDefaults is on.
        val pageData = GenerationPageData(
            creationType = "activity",
            itemId = activity.id,
            payloadJson = payload,
            taskType = taskType,
            subTaskType = taskSubType,
            rawTaskType = activity.taskType,
            rawSubTaskType = activity.taskSubType
        )

        router.openPage(
            "creation_generation_page", pageData.toJsonObject()
        )
    }

    /**
     * Round-trips through a string to turn the kotlinx model into the Kuikly JSONObject that
     * openPage expects.
     */
    private fun GenerationPageData.toJsonObject(): JSONObject {
        return JSONObject(json.encodeToString(GenerationPageData.serializer(), this))
    }

}
