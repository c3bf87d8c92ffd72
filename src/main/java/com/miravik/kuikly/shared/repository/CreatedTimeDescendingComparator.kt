/*
 * Orders entries newest first by swapping the arguments to compareValues on createdTimeMs.
 */
package com.miravik.kuikly.shared.repository

import kotlin.comparisons.compareValues

/** 创建时间降序（新在上）。 */
class CreatedTimeDescendingComparator : Comparator<AssetDomainRepository.CreatedTimeSortEntry> {
    override fun compare(
        a: AssetDomainRepository.CreatedTimeSortEntry,
        b: AssetDomainRepository.CreatedTimeSortEntry,
    ): Int = compareValues(b.createdTimeMs, a.createdTimeMs)
}
