/*
 * Three states of the single artwork share page, visible only inside this package.
 */
package com.miravik.kuikly.shared.pages.artwork;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum ArtworkSingleSharePageState {
    LOADING,
    SUCCESS,
    EXCEPTION;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
