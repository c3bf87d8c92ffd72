/*
 * Names the three display states for an avatar add button: add, check, or hidden.
 */
package com.miravik.kuikly.shared.components.artwork;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum ArtworkAvatarAddButtonState {
    ADD,
    CHECK,
    HIDDEN;
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
