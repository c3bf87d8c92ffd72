/*
 * Holds layout and styling attributes for a skeleton placeholder block with a shimmer effect: a
 * size, a corner radius, three colors, and shimmer timing and geometry. Only width, height and
 * corner radius have setters, so the colors and shimmer settings keep the defaults assigned at
 * construction.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.Color;
import com.tencent.kuikly.core.base.ComposeAttr;

public final class SkeletonBlockAttr extends ComposeAttr {

    /**
     * Width and height start at 0 until set, and nothing here rejects negative sizes.
     */
    private float blockWidth;

    private float blockHeight;

    /**
     * The corner radius defaults to 8, the same default that SkeletonGridAttr uses.
     */
    private float cornerRadius = 8.0F;

    /**
     * All three colors come from shared constants in SkeletonPrimitivesKt, so every block starts
     * with the same palette.
     */
    private Color baseColor = SkeletonPrimitivesKt.getSKELETON_BASE_COLOR();

    private Color shimmerSoftColor = SkeletonPrimitivesKt.getSKELETON_SHIMMER_SOFT_COLOR();

    private Color shimmerHighlightColor = SkeletonPrimitivesKt.getSKELETON_SHIMMER_HIGHLIGHT_COLOR();

    /**
     * The duration is in milliseconds, per its name, and is exposed only through its getter.
     */
    private int shimmerDurationMs = 800;

    /**
     * The band width ratio and the overscan have no setters and are read only through their
     * getters.
     */
    private float shimmerBandWidthRatio = 1.15F;

    private float shimmerOverscan = 24.0F;

    public final float getBlockWidth() {
        return this.blockWidth;
    }

    public final void setBlockWidth(float blockWidth) {
        this.blockWidth = blockWidth;
    }

    public final float getBlockHeight() {
        return this.blockHeight;
    }

    public final void setBlockHeight(float blockHeight) {
        this.blockHeight = blockHeight;
    }

    public final float getCornerRadius() {
        return this.cornerRadius;
    }

    public final void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public final Color getBaseColor() {
        return this.baseColor;
    }

    public final Color getShimmerSoftColor() {
        return this.shimmerSoftColor;
    }

    public final Color getShimmerHighlightColor() {
        return this.shimmerHighlightColor;
    }

    public final int getShimmerDurationMs() {
        return this.shimmerDurationMs;
    }

    public final float getShimmerBandWidthRatio() {
        return this.shimmerBandWidthRatio;
    }

    public final float getShimmerOverscan() {
        return this.shimmerOverscan;
    }
}
