/*
 * Lists the three outcomes a refresh request on the asset home page can lead to: start it, skip
 * it, or queue a forced refresh.
 */
package com.miravik.kuikly.shared.pages.asset;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AssetHomeRefreshRequestDecision {
   START,
   SKIP,
   QUEUE_FORCE_REFRESH;

   private static final EnumEntries<AssetHomeRefreshRequestDecision> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
