/*
 * Enumerates what an inline tag in the generation prompt triggers: nothing, or opening one of two
 * pickers.
 */
package com.miravik.kuikly.shared.pages.creation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GenerationPromptInlineTagAction {
   NONE,
   OPEN_NINE_GRID_PICKER,
   OPEN_POSTER_STYLE_PICKER;

   private static final EnumEntries<GenerationPromptInlineTagAction> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
