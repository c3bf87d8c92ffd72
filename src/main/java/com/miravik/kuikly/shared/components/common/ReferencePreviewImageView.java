/*
 * Binds a declarative view to ReferencePreviewImageAttr and ReferencePreviewImageEvent and names
 * its native view HRReferencePreviewImageView.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.DeclarativeBaseView;

/**
 * Its event type extends Event directly, unlike the ComposeEvent subclasses used by the
 * compose-style components.
 */
public final class ReferencePreviewImageView extends DeclarativeBaseView<ReferencePreviewImageAttr, ReferencePreviewImageEvent> {
    @Override
    public ReferencePreviewImageAttr createAttr() {
        return new ReferencePreviewImageAttr();
    }

    @Override
    public ReferencePreviewImageEvent createEvent() {
        return new ReferencePreviewImageEvent();
    }

    @Override
    public String viewName() {
        return "HRReferencePreviewImageView";
    }
}
