/*
 * Builds intents for the Kuikly render activity and for results sent back from it. Page data goes
 * inline as "pageData" unless KuiklyPageDataStore judges it too large. In that case only a store
 * key travels as "pageDataKey", and the receiver reads the text from the store.
 */
package com.miravik.kuikly.result

import android.content.Context
import android.content.Intent
import org.json.JSONObject

object KuiklyPageContract {
    fun createRenderIntent(
        context: Context,
        pageName: String,
        pageData: JSONObject = JSONObject(),
    ): Intent {
        return Intent().apply {
            setClassName(context, "com.miravik.kuikly.container.KuiklyRenderActivity")
            putExtra("pageName", pageName)
            val pageDataText = pageData.toString()
            if (KuiklyPageDataStore.shouldStore(pageDataText)) {
                putExtra("pageDataKey", KuiklyPageDataStore.put(pageDataText))
            } else {
                putExtra("pageData", pageDataText)
            }
        }
    }

    fun createFollowChangedResultIntent(accountId: String, isFollowing: Boolean): Intent {
        return Intent().apply {
            putExtra("kuiklyResultEvent", "follow_changed")
            putExtra("kuiklyResultAccountId", accountId)
            putExtra("kuiklyResultIsFollowing", isFollowing)
        }
    }
}
