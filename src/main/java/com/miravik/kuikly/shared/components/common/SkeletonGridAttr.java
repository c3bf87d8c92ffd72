/*
 * Holds the layout inputs for a skeleton grid placeholder: column count, item count, item size,
 * container size, gaps, padding on four sides and corner radius. It only stores values and
 * computes no layout. No setter checks ranges, so zero or negative counts and sizes pass through
 * unchanged to whatever reads them.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.ComposeAttr;

public final class SkeletonGridAttr extends ComposeAttr {
    /**
     * Defaults to three columns, and a value of 0 or less is stored without complaint.
     */
    private int columnCount = 3;
    /**
     * Starts at 0 and is exposed only through getItemCount.
     */
    private int itemCount;
    /**
     * Item width and height start at 0 until set explicitly.
     */
    private float itemWidth;
    private float itemHeight;

    /**
     * The container size also starts at 0 until its setters are called.
     */
    private float containerWidth;

    private float containerHeight;

    /**
     * Both gaps default to 8 and every padding side defaults to 0, so with the defaults only the
     * gaps separate items and nothing insets them from the edges.
     */
    private float columnGap = 8.0F;

    private float rowGap = 8.0F;

    /**
     * Each padding side is set independently, so uneven insets such as left 16 and right 0 are
     * allowed.
     */
    private float paddingLeft;

    private float paddingRight;

    private float paddingTop;

    private float paddingBottom;

    /**
     * The corner radius defaults to 8, matching SkeletonBlockAttr, and has its own setter.
     */
    private float cornerRadius = 8.0F;

    public final float getContainerWidth() {
        return this.containerWidth;
    }

    public final void setContainerWidth(float containerWidth) {
        this.containerWidth = containerWidth;
    }

    public final float getContainerHeight() {
        return this.containerHeight;
    }

    public final void setContainerHeight(float containerHeight) {
        this.containerHeight = containerHeight;
    }

    public final int getColumnCount() {
        return this.columnCount;
    }

    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final float getItemWidth() {
        return this.itemWidth;
    }

    public final void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    public final float getItemHeight() {
        return this.itemHeight;
    }

    public final void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    public final float getColumnGap() {
        return this.columnGap;
    }

    public final void setColumnGap(float columnGap) {
        this.columnGap = columnGap;
    }

    public final float getRowGap() {
        return this.rowGap;
    }

    public final void setRowGap(float rowGap) {
        this.rowGap = rowGap;
    }

    public final float getPaddingLeft() {
        return this.paddingLeft;
    }

    public final void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public final float getPaddingRight() {
        return this.paddingRight;
    }

    public final void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public final float getPaddingTop() {
        return this.paddingTop;
    }

    public final void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public final float getPaddingBottom() {
        return this.paddingBottom;
    }

    public final void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public final float getCornerRadius() {
        return this.cornerRadius;
    }

    public final void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
