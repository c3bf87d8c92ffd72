/*
 * Wraps another comparator and breaks its ties by ascending sourceIndex, so entries with equal
 * keys keep their source order.
 */
package com.miravik.kuikly.shared.repository

import kotlin.comparisons.compareValues

/** 先按给定比较器比较，相同时再按 sourceIndex 升序。 */
class CreatedTimeThenByComparator(
    private val thenBy: Comparator<AssetDomainRepository.CreatedTimeSortEntry>,
) : Comparator<AssetDomainRepository.CreatedTimeSortEntry> {
    override fun compare(
        a: AssetDomainRepository.CreatedTimeSortEntry,
        b: AssetDomainRepository.CreatedTimeSortEntry,
    ): Int {
        val t = thenBy.compare(a, b)
        if (t != 0) return t
        // Ties resolve by position, so sourceIndex 1 sorts before sourceIndex 3.
        return compareValues(a.sourceIndex, b.sourceIndex)
    }
}
