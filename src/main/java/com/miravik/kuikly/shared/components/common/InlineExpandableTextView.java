/*
 * Binds a declarative view to its attribute and event types and to the native view name
 * KRInlineExpandableTextView.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.DeclarativeBaseView;

public final class InlineExpandableTextView extends DeclarativeBaseView<InlineExpandableTextAttr, InlineExpandableTextEvent> {
    /**
     * createAttr and createEvent each build a fresh object on every call, so no instance holds
     * shared state.
     */
    @Override
    public InlineExpandableTextAttr createAttr() {
        return new InlineExpandableTextAttr();
    }

    @Override
    public InlineExpandableTextEvent createEvent() {
        return new InlineExpandableTextEvent();
    }

    @Override
    public String viewName() {
        return "KRInlineExpandableTextView";
    }
}
