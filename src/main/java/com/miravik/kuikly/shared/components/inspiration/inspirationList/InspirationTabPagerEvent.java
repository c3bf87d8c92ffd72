package com.miravik.kuikly.shared.components.inspiration.inspirationList;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function1;

/**
 * 灵感流瀑布流事件：透出卡片点击、做同款点击 与 列表滚动回调。
 */
public final class InspirationTabPagerEvent extends ComposeEvent {

    /**
     * This class has no setters, so each handler may be null; check before invoking.
     */
    private Function1 onCardClickHandler;
    private Function1 onCardMakeSameClickHandler;
    private Function1 onScrollHandler;

    public final Function1 getOnCardClickHandler$shared_release() {
        return onCardClickHandler;
    }

    public final Function1 getOnCardMakeSameClickHandler$shared_release() {
        return onCardMakeSameClickHandler;
    }

    public final Function1 getOnScrollHandler$shared_release() {
        return onScrollHandler;
    }
}
