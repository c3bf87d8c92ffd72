/*
 * Finds the KRRecyclerView tagged as the asset home outer scroller inside a container's view tree
 * and turns on pull-to-refresh bouncing for it. enable starts a retry loop on the container's
 * message queue, and each attempt runs a depth-first search. A match that already has children has
 * nested scrolling turned off and its bounce props set. With no ready match, the search repeats
 * every 32 ms up to 90 times. After that it falls back to the first KRRecyclerView in the tree, or
 * logs a warning if that has no children either.
 */
package com.miravik.kuikly.asset

import android.view.View
import android.view.ViewGroup
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.css.ktx.getViewData
import com.tencent.kuikly.core.render.android.expand.component.list.KRRecyclerView

internal object AssetHomeRefreshCompat {
    private const val ASSET_HOME_OUTER_SCROLLER_TAG = "asset_home_outer_scroller"
    /**
     * With the 32 ms delay, 90 retries limit the wait to about 2.9 s (90 × 32 ms) plus queue time
     * before the fallback runs.
     */
    private const val MAX_RETRY_COUNT = 90
    private const val RETRY_DELAY_MS = 32L

    fun enable(container: ViewGroup) {
        tryEnable(container = container, attempt = 0)
    }

    private fun tryEnable(
        container: ViewGroup,
        attempt: Int,
    ) {
        // Posting delays the search until queued layout work has run, so views that rendering adds
        // later can still be found.
        container.post {
            findAssetHomeOuterScroller(container)
                ?.takeIf { it.childCount > 0 }
                ?.also { recyclerView ->
                    enablePullRefresh(recyclerView = recyclerView, matchedByTag = true)
                } ?: run {
                // attempt starts at 0, so retries are scheduled from attempts 0 to 89 and the
                // fallback runs on attempt 90, which is the 91st search.
                if (attempt < MAX_RETRY_COUNT) {
                    container.postDelayed({ tryEnable(container, attempt + 1) }, RETRY_DELAY_MS)
                } else {
                    // The fallback ignores the tag and takes the first KRRecyclerView found
                    // depth-first, which still must have a child.
                    findRootRecyclerView(container)
                        ?.takeIf { recyclerView -> recyclerView.childCount > 0 }
                        ?.also { recyclerView ->
                            enablePullRefresh(recyclerView = recyclerView, matchedByTag = false)
                        }
                        ?: LogUtil.w(
                            "AssetHomeRefreshCompat",
                            "Failed to find asset_home outer KRRecyclerView after retries",
                        )
                }
            }
        }
    }

    private fun enablePullRefresh(
        recyclerView: KRRecyclerView,
        matchedByTag: Boolean,
    ) {
        // This and the two prop writes run only on a successful match.
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setProp("bouncesEnable", 1)
        recyclerView.setProp("limitHeaderBounces", 0)
        LogUtil.i(
            "AssetHomeRefreshCompat",
            "Enabled Android pull refresh compatibility for asset_home matchedByTag=$matchedByTag",
        )
    }

    /**
     * This is a pre-order, depth-first search in child order, so a tagged view closer to the root
     * wins over any tagged view nested inside it.
     */
    private fun findAssetHomeOuterScroller(view: View): KRRecyclerView? {
        if (view is KRRecyclerView && view.getViewData("testTag") == ASSET_HOME_OUTER_SCROLLER_TAG) {
            return view
        }
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) {
            val found = findAssetHomeOuterScroller(view.getChildAt(index))
            if (found != null) return found
        }
        return null
    }

    private fun findRootRecyclerView(view: View): KRRecyclerView? {
        // This returns the first KRRecyclerView reached, even when it contains other
        // KRRecyclerViews.
        if (view is KRRecyclerView) return view
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) {
            val found = findRootRecyclerView(view.getChildAt(index))
            if (found != null) return found
        }
        return null
    }
}
