/*
 * StaggeredGridLayoutManager fixed at one vertical span that reports no support for predictive
 * item animations, so RecyclerView runs none for it.
 */
package com.miravik.widget;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * 禁用了预测性条目动画的 StaggeredGridLayoutManager
 */
public final class NoRfStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    protected NoRfStaggeredGridLayoutManager() {
        super(1, VERTICAL);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
