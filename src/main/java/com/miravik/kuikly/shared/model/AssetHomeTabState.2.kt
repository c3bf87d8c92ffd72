package com.miravik.kuikly.shared.model

/**
 * Makes this list equal to [target] in place, moving existing entries that [isSame] matches
 * instead of re-inserting them.
 */
internal fun <T> MutableList<T>.syncInPlace(
    target: List<T>,
    isSame: (T, T) -> Boolean,
) {
    // Equal sizes with element-wise equal entries return before any write, so an unchanged list is
    // never mutated.
    val canMutateInPlace = size == target.size
    if (canMutateInPlace) {
        if (indices.all { index -> this[index] == target[index] }) {
            return
        }
    }

    // After each step, positions 0..targetIndex equal target, so only later positions are searched
    // for a match.
    target.forEachIndexed { targetIndex, item ->
        when {
            targetIndex >= size -> add(item)
            isSame(this[targetIndex], item) -> {
                if (this[targetIndex] != item) {
                    this[targetIndex] = item
                }
            }
            else -> {
                var matchedIndex: Int? = null
                for (currentIndex in targetIndex + 1 until size) {
                    if (isSame(this[currentIndex], item)) {
                        matchedIndex = currentIndex
                        break
                    }
                }
                if (matchedIndex != null) {
                    // Moves the first later entry that matches instead of inserting a copy;
                    // duplicates match in order.
                    add(targetIndex, removeAt(matchedIndex))
                    if (this[targetIndex] != item) {
                        this[targetIndex] = item
                    }
                } else {
                    add(targetIndex, item)
                }
            }
        }
    }

    // Whatever is left past target.size matched nothing in target.
    while (size > target.size) {
        removeAt(lastIndex)
    }
}
