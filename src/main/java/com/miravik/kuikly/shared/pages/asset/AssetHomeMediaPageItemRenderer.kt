/*
 * Draws each item of a looped media list as a media card, using the loop directive's (view, item,
 * index, position) callback shape; card size comes from the shared section context.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.LoopDirectivesView

class AssetHomeMediaPageItemRenderer(
    private val context: AssetHomeMediaSectionContext,
    private val tabState: AssetHomeTabState,
    private val contentKey: AssetHomeContentKey,
) : (LoopDirectivesView, Any?, Int, Int) -> Unit {
    override fun invoke(view: LoopDirectivesView, item: Any?, index: Int, position: Int) {
        // Throws if an item is null or not an AssetItemUiModel; index and position go unused.
        val model = item as AssetItemUiModel
        view.renderMediaCard(
            context = context,
            state = tabState,
            model = model,
            width = context.cardWidth(),
            height = context.cardHeight(),
            autoPlayEnabled = { context.shouldPlayGeneratingAnimations(contentKey) },
        )
    }
}
