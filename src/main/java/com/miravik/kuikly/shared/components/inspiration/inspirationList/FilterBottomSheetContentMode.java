/*
 * Names the three layouts the filter sheet body can show.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 筛选弹层主体展示模式：主列表、层级展开、宫格。
 */
public enum FilterBottomSheetContentMode {
    PRIMARY_LIST,
    HIERARCHY,
    GRID;

    /**
     * Read-only list of the constants in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
