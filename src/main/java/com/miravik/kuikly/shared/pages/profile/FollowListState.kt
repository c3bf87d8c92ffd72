/*
 * Observable paging state for one follow list: its rows, page counters, loading flags and error,
 * so bound UI updates when any changes.
 */
package com.miravik.kuikly.shared.pages.profile

import com.miravik.kuikly.shared.model.ProfileFollowUserUiModel
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList

internal class FollowListState {
    val items: ObservableList<ProfileFollowUserUiModel> by observableList()
    var loadedPage by observable(0)
    var totalPages by observable(1)
    var isLoaded by observable(false)
    var isLoading by observable(false)
    var isLoadingMore by observable(false)
    var errorMessage by observable<String?>(null)
    var reachBottomContentHeight by observable(-1f)

    /**
     * Starts true (0 < 1), so an unloaded list always reports a next page.
     */
    val hasNext: Boolean
        get() = loadedPage < totalPages
}
