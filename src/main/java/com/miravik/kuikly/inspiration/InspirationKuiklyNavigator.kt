/*
 * Turns optional inspiration-detail arguments into a cleaned-up JSON payload and starts the
 * "inspiration_detail" Kuikly render page with it. open only builds the intent through
 * createIntent and starts it. createIntent gets the render intent from KuiklyPageContract, passing
 * it the output of buildPageData, and then sets launch flags. buildPageData trims text values,
 * drops blank ones and fills in defaults, so the page always gets an index and a tabType.
 */
package com.miravik.kuikly.inspiration

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.miravik.kuikly.result.KuiklyPageContract
import org.json.JSONArray
import org.json.JSONObject

internal object InspirationKuiklyNavigator {

    fun open(
        context: Context,
        assetId: String? = null,
        tabType: String? = null,
        index: String? = null,
        assetIds: List<String>? = null,
        shareKey: String? = null,
        source: String? = null,
        initialItemsJson: String? = null,
        loadedPage: Int? = null,
        hasNext: Boolean? = null,
        flags: Int? = null,
    ) {
        val intent = createIntent(
            context = context,
            assetId = assetId,
            tabType = tabType,
            index = index,
            assetIds = assetIds,
            shareKey = shareKey,
            source = source,
            initialItemsJson = initialItemsJson,
            loadedPage = loadedPage,
            hasNext = hasNext,
            flags = flags,
        )
        context.startActivity(intent)
    }

    fun createIntent(
        context: Context,
        assetId: String?,
        tabType: String?,
        index: String?,
        assetIds: List<String>?,
        shareKey: String?,
        source: String?,
        initialItemsJson: String?,
        loadedPage: Int?,
        hasNext: Boolean?,
        flags: Int?,
    ): Intent {
        val intent = KuiklyPageContract.createRenderIntent(
            context = context,
            pageName = "inspiration_detail",
            pageData = buildPageData(
                assetId = assetId,
                tabType = tabType,
                index = index,
                assetIds = assetIds,
                shareKey = shareKey,
                source = source,
                initialItemsJson = initialItemsJson,
                loadedPage = loadedPage,
                hasNext = hasNext,
            ),
        )
        // Caller flags are added exactly as given. FLAG_ACTIVITY_NEW_TASK is added only when no
        // flags are passed and the context is not an Activity, because starting an activity from a
        // non-Activity context needs a new task.
        flags?.let(intent::addFlags)
        if (context !is Activity && flags == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }

    fun buildPageData(
        assetId: String?,
        tabType: String?,
        index: String?,
        assetIds: List<String>?,
        shareKey: String?,
        source: String?,
        initialItemsJson: String?,
        loadedPage: Int?,
        hasNext: Boolean?,
    ): JSONObject {
        val normalizedAssetId = assetId?.trim().orEmpty()
        // Ids are trimmed, blank ones are dropped and duplicates are removed with their first
        // order kept. If nothing is left, the single assetId is used instead. For example, [" a ",
        // "", "a"] gives ["a"], and a null list with assetId "b" gives ["b"].
        val normalizedAssetIds = assetIds.orEmpty()
            .mapNotNull { item -> item.trim().takeIf(String::isNotBlank) }
            .distinct()
            .ifEmpty {
                normalizedAssetId.takeIf(String::isNotBlank)?.let(::listOf) ?: emptyList()
            }
        return JSONObject().apply {
            // A missing or unparsable index becomes 0, and a negative one is raised to 0. For
            // example, " 7 " gives 7 and "-3" gives 0.
            put("index", index?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0)
            // A missing or blank tabType falls back to "all".
            put("tabType", tabType?.trim().takeUnless(String?::isNullOrBlank) ?: "all")
            if (normalizedAssetId.isNotBlank()) {
                put("assetId", normalizedAssetId)
            }
            if (normalizedAssetIds.isNotEmpty()) {
                // The ids are stored as one JSON array string, not as a nested array value.
                put("assetIds", JSONArray(normalizedAssetIds).toString())
            }
            shareKey?.trim()?.takeIf(String::isNotBlank)?.let { put("shareKey", it) }
            source?.trim()?.takeIf(String::isNotBlank)?.let { put("source", it) }
            // Unlike the other text values, initialItemsJson is passed through untrimmed and is
            // not parsed.
            initialItemsJson?.takeIf(String::isNotBlank)?.let { put("initialItemsJson", it) }
            // loadedPage is written only when it is positive, while hasNext is written whenever it
            // is non-null.
            loadedPage?.takeIf { it > 0 }?.let { put("loadedPage", it) }
            hasNext?.let { put("hasNext", it) }
        }
    }
}
