/*
 * Holds one optional no-argument callback for the top bar's back action.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function0;

/**
 * 模板详情页顶部导航栏事件。
 */
public final class InspirationTopBarViewEvent extends ComposeEvent {

    /**
     * Null until setOnBackClick runs, so getOnBackClick can return null.
     */
    private Function0 onBackClick;

    public final Function0 getOnBackClick() {
        return onBackClick;
    }

    public final void setOnBackClick(Function0 onBackClick) {
        this.onBackClick = onBackClick;
    }
}
