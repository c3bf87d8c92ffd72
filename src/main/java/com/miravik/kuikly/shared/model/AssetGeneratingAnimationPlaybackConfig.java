/*
 * Immutable value holding five settings for the generating page's tile animation: column count,
 * tile height, row gap, a maximum active count and overscan rows. The constructor sets the fields
 * once and they never change. toString, equals and hashCode all cover the same five fields, so two
 * configs with equal values behave as the same map key.
 */
package com.miravik.kuikly.shared.model;

/**
 * 生成页方块动效播放策略。
 */
public final class AssetGeneratingAnimationPlaybackConfig {

    private final int columnCount;
    private final float itemHeight;
    private final float rowGap;
    private final int maxActiveCount;
    private final int overscanRows;

    /**
     * Takes values as given with no range checks, so zero or negative counts are stored unchanged.
     */
    public AssetGeneratingAnimationPlaybackConfig(
            int columnCount,
            float itemHeight,
            float rowGap,
            int maxActiveCount,
            int overscanRows) {
        this.columnCount = columnCount;
        this.itemHeight = itemHeight;
        this.rowGap = rowGap;
        this.maxActiveCount = maxActiveCount;
        this.overscanRows = overscanRows;
    }

    public final int getColumnCount() {
        return this.columnCount;
    }

    public final float getItemHeight() {
        return this.itemHeight;
    }

    public final float getRowGap() {
        return this.rowGap;
    }

    public final int getMaxActiveCount() {
        return this.maxActiveCount;
    }

    public final int getOverscanRows() {
        return this.overscanRows;
    }

    @Override
    public String toString() {
        return "AssetGeneratingAnimationPlaybackConfig(columnCount=" + this.columnCount + ", itemHeight=" + this.itemHeight + ", rowGap=" + this.rowGap + ", maxActiveCount=" + this.maxActiveCount + ", overscanRows=" + this.overscanRows + ")";
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, and floats hash by bit pattern
        // to stay consistent with Float.compare in equals. For example, columnCount 2 with all
        // other fields zero gives 2, 62, 1922, 59582, 1847042.
        int result = Integer.hashCode(this.columnCount);
        result = result * 31 + Float.hashCode(this.itemHeight);
        result = result * 31 + Float.hashCode(this.rowGap);
        result = result * 31 + Integer.hashCode(this.maxActiveCount);
        result = result * 31 + Integer.hashCode(this.overscanRows);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AssetGeneratingAnimationPlaybackConfig)) {
            return false;
        } else {
            AssetGeneratingAnimationPlaybackConfig config = (AssetGeneratingAnimationPlaybackConfig)other;
            if (this.columnCount != config.columnCount) {
                return false;
            } else if (Float.compare(this.itemHeight, config.itemHeight) != 0) {
                return false;
            } else if (Float.compare(this.rowGap, config.rowGap) != 0) {
                return false;
            } else if (this.maxActiveCount != config.maxActiveCount) {
                return false;
            } else {
                return this.overscanRows == config.overscanRows;
            }
        }
    }
}
