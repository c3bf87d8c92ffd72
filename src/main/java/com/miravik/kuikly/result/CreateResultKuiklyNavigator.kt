/*
 * Builds and launches the render intent for the creation result page, using the same open →
 * createIntent → buildPageData path as the generation navigator. buildPageData also derives an
 * initial target width and height from the generation params JSON. Values nested under
 * payload_info are preferred, with the root object as the fallback. subTaskType and jumpType are
 * written only when present, so those keys may be absent.
 */
package com.miravik.kuikly.result

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject

object CreateResultKuiklyNavigator {
    const val PAGE_CREATION_RESULT = "creation_result_page"

    fun createIntent(
        context: Context,
        taskId: String? = null,
        taskType: Int,
        subTaskType: Int? = null,
        generationParamsJson: String? = null,
        assetGenerate: Boolean = false,
        jumpType: String? = null,
        flags: Int? = null,
    ): Intent =
        KuiklyPageContract
            .createRenderIntent(
                context = context,
                pageName = PAGE_CREATION_RESULT,
                pageData =
                    buildPageData(
                        taskId = taskId,
                        taskType = taskType,
                        subTaskType = subTaskType,
                        generationParamsJson = generationParamsJson,
                        assetGenerate = assetGenerate,
                        jumpType = jumpType,
                    ),
            ).apply {
                flags?.let { addFlags(it) }
                // This follows the same rule as the generation navigator: caller flags take
                // precedence, and NEW_TASK is added only for a non-Activity context with no flags.
                if (context !is Activity && flags == null) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

    fun open(
        context: Context,
        taskId: String? = null,
        taskType: Int,
        subTaskType: Int? = null,
        generationParamsJson: String? = null,
        assetGenerate: Boolean = false,
        jumpType: String? = null,
        flags: Int? = null,
    ) {
        context.startActivity(
            createIntent(
                context,
                taskId = taskId,
                taskType = taskType,
                subTaskType = subTaskType,
                generationParamsJson = generationParamsJson,
                assetGenerate = assetGenerate,
                jumpType = jumpType,
                flags = flags,
            ),
        )
    }

    fun buildPageData(
        taskId: String? = null,
        taskType: Int,
        subTaskType: Int? = null,
        generationParamsJson: String? = null,
        assetGenerate: Boolean = false,
        jumpType: String? = null,
    ): JSONObject {
        // Both values are 0 unless a positive width and a positive height were both found; a
        // single valid dimension is discarded.
        val (initialTargetWidth, initialTargetHeight) = resolveInitialTargetSize(generationParamsJson)
        return JSONObject().apply {
            put("taskId", taskId.orEmpty())
            put("taskType", taskType)
            put("assetGenerate", assetGenerate)
            put("generationParamsJson", generationParamsJson.orEmpty())
            put("initialTargetWidth", initialTargetWidth)
            put("initialTargetHeight", initialTargetHeight)
            // A null subTaskType leaves the key out entirely rather than writing a placeholder.
            if (subTaskType != null) put("subTaskType", subTaskType)
            // A null or blank jumpType is dropped, and only non-blank values are written.
            jumpType?.takeIf { it.isNotBlank() }?.let { put("jumpType", it) }
        }
    }

    /**
     * Example: {"payload_info":{"target_width":720},"target_height":"1280"} takes width 720 from
     * payload_info and height 1280 from the root string, giving 720 to 1280. A missing or
     * non-object payload_info makes every lookup use the root. Malformed JSON is caught by
     * runCatching and yields 0 to 0.
     */
    private fun resolveInitialTargetSize(generationParamsJson: String?): Pair<Int, Int> {
        if (generationParamsJson.isNullOrBlank()) return 0 to 0
        return runCatching {
            val root = JSONObject(generationParamsJson)
            val payloadInfo = root.optJSONObject("payload_info")
            val width =
                payloadInfo?.positiveInt("target_width") ?: root.positiveInt("target_width") ?: 0
            val height =
                payloadInfo?.positiveInt("target_height") ?: root.positiveInt("target_height") ?: 0
            if (width > 0 && height > 0) width to height else 0 to 0
        }.getOrDefault(0 to 0)
    }

    /**
     * Numbers are truncated with toInt, so 720.9 becomes 720. Strings are trimmed and parsed, so
     * "720.5" counts as 0. Any other type counts as 0. Values of 0 or less become null, which lets
     * the ?: chain fall through to the next source.
     */
    private fun JSONObject.positiveInt(name: String): Int? {
        val value =
            when (val raw = opt(name)) {
                is Number -> raw.toInt()
                is String -> raw.trim().toIntOrNull() ?: 0
                else -> 0
            }
        return value.takeIf { it > 0 }
    }
}
