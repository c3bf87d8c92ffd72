/*
 * Lists the three states a single asset card can be in.
 */
package com.miravik.kuikly.shared.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 资产单卡状态。
 */
public enum AssetItemStatus {
    SUCCESS,
    FAILED,
    GENERATING;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
