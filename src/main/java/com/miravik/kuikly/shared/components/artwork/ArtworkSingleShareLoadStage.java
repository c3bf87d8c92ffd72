/*
 * Lists the four load outcomes for a single shared artwork: loading, success, error, or empty.
 */
package com.miravik.kuikly.shared.components.artwork;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ArtworkSingleShareLoadStage {
    LOADING,
    SUCCESS,
    ERROR,
    EMPTY;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
