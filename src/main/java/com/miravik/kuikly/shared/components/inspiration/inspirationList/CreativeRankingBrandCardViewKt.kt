/*
 * Adds a CreativeRankingBrandCardView as a child of any container and configures it with the given
 * init block.
 */
@file:JvmName("CreativeRankingBrandCardViewKt")

package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.CreativeRankingBrandCard(
    init: CreativeRankingBrandCardView.() -> Unit
) {
    addChild(CreativeRankingBrandCardView(), init)
}
