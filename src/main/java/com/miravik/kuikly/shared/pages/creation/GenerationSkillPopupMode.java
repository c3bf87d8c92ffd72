/*
 * Enumerates the skill popup states of the generation page: none shown, or one of three popup
 * kinds.
 */
package com.miravik.kuikly.shared.pages.creation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GenerationSkillPopupMode {
   NONE,
   NINE_GRID,
   POSTER_STYLE,
   AI_POLISH;

   private static final EnumEntries<GenerationSkillPopupMode> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
