/*
 * Builds and launches the render intent for the creation generation page. open delegates to
 * createIntent. createIntent passes the page name and the JSON from buildPageData to
 * KuiklyPageContract.createRenderIntent, then adjusts the intent flags. buildPageData normalizes
 * missing values, so all five keys are always written.
 */
package com.miravik.kuikly.creation

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.miravik.kuikly.result.KuiklyPageContract
import org.json.JSONObject

object CreateGenerationKuiklyNavigator {
    const val PAGE_CREATION_GENERATION = "creation_generation_page"
    /**
     * NONE is the default creation type, and buildPageData also substitutes it for a blank
     * creationType.
     */
    const val CREATION_TYPE_NONE = "none"
    const val CREATION_TYPE_ACTIVITY = "activity"
    const val CREATION_TYPE_POSTER = "poster"
    const val CREATION_TYPE_INSPIRATION = "inspiration"
    const val CREATION_TYPE_ASSET = "asset"

    fun createIntent(
        context: Context,
        creationType: String = CREATION_TYPE_NONE,
        itemId: String? = null,
        payloadJson: String? = null,
        taskType: Int,
        subTaskType: Int,
        flags: Int? = null,
    ): Intent {
        return KuiklyPageContract
            .createRenderIntent(
                context = context,
                pageName = PAGE_CREATION_GENERATION,
                pageData =
                    buildPageData(
                        creationType = creationType,
                        itemId = itemId,
                        payloadJson = payloadJson,
                        taskType = taskType,
                        subTaskType = subTaskType,
                    ),
            ).apply {
                // Caller flags are added as given, and supplying any flags also suppresses the
                // automatic NEW_TASK below.
                flags?.let { addFlags(it) }
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                // It is added here only when the caller passed no flags at all.
                if (context !is Activity && flags == null) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
    }

    fun open(
        context: Context,
        creationType: String = CREATION_TYPE_NONE,
        itemId: String? = null,
        payloadJson: String? = null,
        taskType: Int,
        subTaskType: Int,
        flags: Int? = null,
    ) {
        context.startActivity(
            createIntent(
                context = context,
                creationType = creationType,
                itemId = itemId,
                payloadJson = payloadJson,
                taskType = taskType,
                subTaskType = subTaskType,
                flags = flags,
            ),
        )
    }

    fun buildPageData(
        creationType: String = CREATION_TYPE_NONE,
        itemId: String? = null,
        payloadJson: String? = null,
        taskType: Int,
        subTaskType: Int,
    ): JSONObject {
        return JSONObject().apply {
            // A blank or whitespace-only creationType falls back to none; for example, "  "
            // becomes "none".
            put("creationType", creationType.ifBlank { CREATION_TYPE_NONE })
            // A null itemId or payloadJson is written as an empty string, so these keys always
            // hold strings.
            put("itemId", itemId.orEmpty())
            put("payloadJson", payloadJson.orEmpty())
            put("taskType", taskType)
            put("subTaskType", subTaskType)
        }
    }
}
