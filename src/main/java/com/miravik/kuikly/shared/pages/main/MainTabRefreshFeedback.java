/*
 * Tells a tab refresh whether to run silently or show the pull-to-refresh animation.
 */
package com.miravik.kuikly.shared.pages.main;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MainTabRefreshFeedback {
   SILENT,
   PULL_ANIMATION;

   private static final EnumEntries<MainTabRefreshFeedback> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
